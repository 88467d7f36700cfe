/*
 * Scans for Bluetooth LE devices whose names contain "CMT" or "BT", broadcasts the list found,
 * connects to one chosen by MAC address, finds a fixed GATT service with a write and a notify
 * characteristic, and turns notifications on. Commands come in two ways: Messenger messages
 * handled by IncomingHandler (client registration, scan, connect, disconnect, query frames) and
 * in-package broadcasts read by BLEMsgReceiver (scan, connect, raw write, write with CRC, reset,
 * disconnect, device list). State changes and UI events go out to registered Messengers through
 * sendMessage. Connection changes, device lists and reassembled notification frames go out as
 * broadcasts limited to this package. mGatt, the two characteristics and the frame counters are
 * shared by the main thread, Timer threads and the GATT callback thread.
 */
package cn.com.obmemex.xbms.Bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.com.obmemex.xbms.BleDevice;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.ReadRssiResponse;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.obmemex.xbms.Utility.VibratorUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleService extends Service implements BluetoothAdapter.LeScanCallback {
    public static final String ACTION_RECEIVER = "com.femtoapp.lock.RECEIVER";

    public static final String KEY_CHOOSE_RING = "KEY_CHOOSE_RING";
    public static final String KEY_LOCK_MODE_ISSUCCESS = "KEY_LOCK_MODE_ISSUCCESS";
    /**
     * Bundle key under which filterConnect and the GET_DEVICE_LIST reply put the serialized mAll
     * list.
     */
    public static final String KEY_LIST_ALLDEVICES = "KEY_LIST_ALLDEVICES";
    public static final String KEY_DISTANCE_LOCK = "KEY_DISTANCE_LOCK";
    public static final String KEY_IS_SHAKE = "KEY_IS_SHAKE";
    public static final String KEY_RING_NUM = "KEY_RING_NUM";
    public static final String KEY_ALARM_MODE = "KEY_ALARM_MODE";
    public static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    public static final String KEY_DEVICE_ADDRESS = "KEY_DEVICE_ADDRESS";
    public static final String KEY_DEVICE_CODE = "KEY_DEVICE_CODE";
    /**
     * Bundle key for the int battery value that returnBattery sends with MSG_RETURN_BATTERY.
     */
    public static final String KEY_RETURN_BATTERY = "KEY_RETURN_BATTERY";

    // Debugging
    public static final String TAG = "BleService";

    // Scanner
    private static final long SCAN_PERIOD = 2000;

    // Message types sent from the BluetoothService Handler
    public static final int MSG_REGISTER = 1;
    /**
     * These codes are the protocol with bound clients, so a changed value must change on both
     * sides. IncomingHandler acts on MSG_REGISTER, MSG_UNREGISTER, MSG_START_SCAN,
     * MSG_DEVICE_CONNECT, MSG_DEVICE_DISCONNECT, MSG_WRITEDATA and MSG_QUERY. The service itself
     * sends MSG_STATE_CHANGED, MSG_DEVICE_DISCONNECTED, MSG_DEVICE_VERIFIED_SUCCESS,
     * MSG_RETURN_BATTERY and MSG_DEVICE_SETPASS_SUCCESS.
     */
    public static final int MSG_UNREGISTER = 2;
    public static final int MSG_START_SCAN = 3;
    public static final int MSG_STATE_CHANGED = 4;
    public static final int MSG_DEVICE_FOUND = 5;
    public static final int MSG_DEVICE_CONNECT = 6;
    public static final int MSG_DEVICE_DISCONNECT = 7;
    public static final int MSG_TEST = 8;
    public static final int MSG_REFRESH_LIST = 9;
    public static final int MSG_beg_BATTERY = 10;
    public static final int MSG_RETURN_BATTERY = 11;
    public static final int MSG_SHOW_UI = 12;
    public static final int MSG_CHOOSE_RING = 71;
    public static final int MSG_DEVICE_DISCONNECTED = 72;
    public static final int MSG_CLICK_SUCCESS = 73;//可以点击
    public static final int MSG_DEVICE_SETPASS_SUCCESS = 74;
    public static final int MSG_WRITEDATA = 31;
    public static final int MSG_QUERY = 32;
    public static final int MSG_READ = 33;
    public static final int MSG_UNLOCK = 34;
    public static final int MSG_LOGIN_FINGER = 35;
    public static final int MSG_DEL_FINGER = 36;
    public static final int MSG_CALL = 37;
    public static final int MSG_RECORD = 38;
    public static final int MSG_UNBIND_UI = 39;
    public static final int MSG_UNLOCK_SUCCESS = 40;
    public static final int MSG_SETTING_SUCCESS = 41;
    public static final int MSG_FINGER_SUCCESS = 42;
    public static final int MSG_FINGER_DEL_SUCCESS = 43;
    public static final int MSG_LOCK_SUCCESS = 44;
    public static final int MSG_LOCK = 45;
    public static final int MSG_FINGER_SUCCESS_AFTER = 46;
    public static final int MSG_DEVICE_VERIFIED_SUCCESS = 75;
    public static final int MSG_LOCK_ERROR = 76;
    public static final int MSG_LOCK_QUERYDEVICE = 77;
    public static final int MSG_LOCK_STARTCONNECT = 78;
    public static final int MSG_LOCK_STARTBIND = 79;
    public static final int MSG_LOCK_CONNECTSUCCESS = 80;
    public static final int MSG_LOCK_QUERYFAIL = 81;
    public static final int MSG_LOCK_BINDFAIL = 82;
    public static final int MSG_LOCK_DISCONNECTED = 83;
    public static final int MSG_LOCK_CONNECTFAIL = 84;
    public static final int MSG_SET_AUT_MT_SUCCESS = 85;
    public static final int MSG_LOCK_BINDBYOTHER = 214;
    private static final byte[] TRYVALUE = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xAA};
    private static final byte[] REMOVEVALUE = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x85};
    private static final byte[] NEWVALUE = {(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0xCB};
    private static final String DEVICE_NAME = "CMT";
    /**
     * The write and notify service UUIDs are equal, so mWriteService and mReadService resolve to
     * the same GATT service; only the characteristic UUIDs differ.
     */
    private static final UUID UUID_WRITE_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_NOTIFY_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_WRITE_CHAR = UUID.fromString("0000FFE9-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_NOTIFY_CHAR = UUID.fromString("0000FFE4-0000-1000-8000-00805f9b34fb");
    private static final String DEVICE_NAME_VB = "BT";
    /**
     * Static, so it outlives any one service instance; set from the bundle of each
     * MSG_DEVICE_CONNECT.
     */
    private static BleDevice mChooseDevice;
    private static int mPosition;
    private static final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<Object>();

    private static boolean sIsWriting = false;
    private List<BluetoothGatt> gattList = new ArrayList<>();
    // clients stuff
    private final List<Messenger> mClients = new LinkedList<Messenger>();
    /**
     * Keyed by MAC address. startScan clears it, onLeScan fills it, and connect accepts only an
     * address present here.
     */
    private final Map<String, BluetoothDevice> mDevices = new HashMap<>();
    /**
     * RSSI as a string per address, taken from the scan result in which the device was first
     * added.
     */
    private final Map<String, String> mRSSIs = new HashMap<>();
    private final Map<String, String> mPasswordHistorys = new HashMap<>();
    /**
     * mNewDevices is rebuilt from every entry of mDevices on each new device, and mAll is then set
     * to a copy of it. mAll is what gets broadcast, and the CONNECT broadcast is ignored while it
     * is empty.
     */
    private ArrayList<BleDevice> mAlreadySaveDevices = new ArrayList<>();
    private ArrayList<BleDevice> mNewDevices = new ArrayList<>();
    private ArrayList<BleDevice> mAll = new ArrayList<>();
    /**
     * The one active connection. connect's timer replaces it, the disconnect callback closes and
     * nulls it, and so does onDestroy.
     */
    private BluetoothGatt mGatt = null;
    private int klRssi;
    private int Rssi;
    private boolean isNoUnind = true;
    private BLEMsgReceiver BLEReceiever;
    private Timer sendCBtimer;
    private Timer sendAAtimer;
    private boolean isReceivedDataAfterSendCB;
    private boolean isReceivedDataAfterSendAA;
    private int isLessThan = 0;
    private boolean isAutoLockPerformed = false;
    private boolean isAutoUnlockPerformed = false;
    private String chooseMedia;
    /**
     * A value of -1 means no frame is in progress. The three reassembly fields are always reset
     * together: after a complete frame, and on the RESET_DATA broadcast.
     */
    private int dataLength = -1;// 记录将要传送过来数据的长度
    private int tempDataLength = 0;// 临时数据长度量，当记录数据长度后每过来一段数据就在此之中累积数据长度，直到超过dataLength后停止累积
    private String wholeData = "";// 存储从设备返回统一时刻过来的数据
    // Currently connected device
    private BluetoothDevice mCurrentConnectBluetoothDevice;
    private BluetoothAdapter mBluetooth = null;
    private MediaPlayer mPlayer;
    private Timer timer;
    /**
     * Changed only through setState, which tells clients about each real change. startScan refuses
     * to run while this is CONNECTED or CONNECTING.
     */
    private State mState = State.UNKNOWN;
    private boolean isVerified;
    private String mRadomCodeString;
    private Vibrator vibrator;
    private ReadRssiResponse rssiResponse;
    private BluetoothGattService mWriteService;
    private BluetoothGattService mReadService;
    private BluetoothGattCharacteristic mSystemCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * GATT callbacks arrive on a Bluetooth binder thread, not the main thread, so the fields they
     * touch can change under the handler and the timers.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /*
             * (non-Javadoc)
             *
             * @see
             * android.bluetooth.BluetoothGattCallback#onConnectionStateChange(
             * android.bluetooth.BluetoothGatt, int, int)
             */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(TAG, "Connection State Changed: "
                    + (newState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));
            Log.e(TAG, "Connection State Changed: " + newState + ",0");
            // On disconnect the found characteristics are cleared, so writeData and writeDataCrc
            // do nothing until services are discovered again on a new connection.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Intent intent = new Intent("com.handerstarBMS.DATA");
                intent.putExtra("TYPE", "CONNECT_STATUS_CHANGED");
                intent.putExtra("STATUS", "DISCONNECTED");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                mWriteService = null;
                mSystemCharacteristic = null;
                mWriteCharacteristic = null;

                // Closing releases the client connection. Nulling it makes the next connect build
                // a fresh one instead of reusing this object.
                mGatt.close();
                mGatt = null;
                // Clients get MSG_STATE_CHANGED first, then MSG_DEVICE_DISCONNECTED from
                // disableUI.
                setState(State.DISCONNECTED);
                mCurrentConnectBluetoothDevice = null;
                disableUI();
                Log.e(TAG, "断开处理，isverify= " + isVerified);
                if (isVerified) {
                    Log.e(TAG, "disconnect ararm!!!!: ");
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The CONNECTED broadcast carries the remote device name, read from the gatt that
                // reported the change.
                Intent intent = new Intent("com.handerstarBMS.DATA");
                intent.putExtra("TYPE", "CONNECT_STATUS_CHANGED");
                intent.putExtra("STATUS", "CONNECTED");
                intent.putExtra("NAME", gatt.getDevice().getName());
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                // The state is set before discovery starts; the result comes back later in
                // onServicesDiscovered.
                setState(State.CONNECTED);
                // 连接后立刻查找服务
                gatt.discoverServices();
            } else {
                // Any other state, such as connecting or disconnecting, is reported as IDLE.
                setState(State.IDLE);
            }
        }

        /*
             * (non-Javadoc)
             *
             * @see
             * android.bluetooth.BluetoothGattCallback#onServicesDiscovered(
             * android.bluetooth.BluetoothGatt, int)
             */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery looks up the characteristics. On failure they stay null
            // and every write is skipped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "ServicesDiscovered: " + status);
                writeByFilter(gatt);
            }
        }

        /*
             * (non-Javadoc)
             *
             * @see
             * android.bluetooth.BluetoothGattCallback#onCharacteristicWrite(
             * android.bluetooth.BluetoothGatt,
             * android.bluetooth.BluetoothGattCharacteristic, int)
             */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            // Completion is only logged. Writes are not chained on this callback; writeDataCrc
            // spaces its pieces with fixed delays instead.
            Log.e(TAG, "onCharacteristicWrite: " + Utils.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorWrite: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Logs the read value decoded as a string from offset 0.
            Log.e(TAG, "读到蓝牙硬件版本返回: " + characteristic.getStringValue(0));
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.bluetooth.BluetoothGattCallback#onCharacteristicChanged(android
         * .bluetooth.BluetoothGatt,
         * android.bluetooth.BluetoothGattCharacteristic)
         */

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Rebuilds one frame from several notification packets, as hex text in wholeData. For
            // example, a first packet 01 03 0A ... sets dataLength to 10 + 5 = 15. If that packet
            // is 8 bytes long, tempDataLength becomes 8 and the frame waits. A second 8-byte
            // packet makes it 16, which is at least 15, so all 16 bytes are broadcast as one
            // frame.
            byte[] bytes = characteristic.getValue();
            if (characteristic.getUuid().equals(UUID_NOTIFY_CHAR)) {
                String largerString = Utils.bytesToHexFun(bytes);

                // A frame starts only on a packet whose first byte is 0x01 while no frame is in
                // progress. A one-byte packet sets a fixed length of 8. A longer packet needs 0x03
                // in byte 1, or dataLength stays -1 and the packet is dropped, like any packet
                // that arrives with no frame open.
                if (bytes[0] == 0x01 && dataLength == -1) {
                    if (bytes.length == 1) {//说明仅有一个校验字段需要填充
                        dataLength = 8;
                        wholeData = "";
                    } else {
                        if (bytes[1] == 0x03) {
                            // Masking with 0xff reads the length byte as unsigned, so 0xC8 gives
                            // 200 rather than -56; 5 is then added to that count.
                            dataLength = (bytes[2] & 0xff);
                            dataLength = dataLength + 5;
                        }
                    }
                }

                // Every packet, the first included, counts toward tempDataLength. The frame goes
                // out as soon as the count reaches dataLength, including any bytes by which the
                // last packet overshoots.
                if (dataLength > 0) {
                    wholeData = wholeData + largerString;
                    tempDataLength = tempDataLength + bytes.length;

                    if (tempDataLength >= dataLength) {
                        int temp1 = tempDataLength;
                        int temp2 = dataLength;
                        Intent intent = new Intent("com.handerstarBMS.DATA");
                        intent.putExtra("TYPE", "DID_UPDATE_DATA");
                        intent.putExtra("DATA", wholeData);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        // The reset lets the next 0x01 packet open a new frame, and drops nothing
                        // that was not already sent.
                        tempDataLength = 0;
                        dataLength = -1;
                        wholeData = "";
                    }
                }
            }
        }

    };

    /**
     * 注册接收来自Activity的广播
     */

    @Override
    public void onCreate() {
        // The receiver must exist before any "com.handerstarBMS.BLE" command can arrive.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action; below API 33
        // ContextCompat does the same with a permission that only this app holds.
        BLEReceiever = new BLEMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.BLE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(BLEReceiever, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, BLEReceiever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.e("bluetooth", "service binded");
        // Clients receive replies only after sending MSG_REGISTER with replyTo set through this
        // binder.
        return mMessenger.getBinder();
    }

    /**
     * 主动断开连接
     */
    private void disConnect() {
        // Only asks for a disconnect. Closing and clearing happen later, when
        // onConnectionStateChange reports STATE_DISCONNECTED.
        if (mGatt != null) {
            Log.e(TAG, "主动断开连接");
            mGatt.disconnect();
        }
    }

    /**
     * start scanning
     */
    private void startScan() {
        Log.e(TAG, "当前设备状态：" + mState);
        // Refused while a link is up or being made, because a scan clears mDevices, which connect
        // looks addresses up in.
        if (mState == State.CONNECTED || mState == State.CONNECTING)
            return;
        // Clearing mDevices lets devices seen before be reported again, since onLeScan skips any
        // device already held.
        mNewDevices.clear();
        if (mDevices != null) {
            mDevices.clear();
        }
        setState(State.SCANNING);

        // Get the adapter if not yet available
        if (mBluetooth == null) {
            // The adapter is looked up once and kept for later scans and connects.
            final BluetoothManager bluetoothMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetooth = bluetoothMgr.getAdapter();
        }

        // If there is no adapter or it is switched off, the state becomes BLUETOOTH_OFF and
        // nothing is scanned.
        if (mBluetooth != null && mBluetooth.isEnabled()) {
            // Start Scanning
            mBluetooth.stopLeScan(this);
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    mBluetooth.startLeScan(BleService.this);
                    Log.e(TAG, "开始扫描???");
                }
            };
            timer.schedule(task, 500);
        } else {
            // Bluetooth is turned off
            setState(State.BLUETOOTH_OFF);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,
                         final byte[] scanRecord) {
        // Because && binds tighter than ||, each side is a full check: not null, a non-null name
        // containing "CMT" (or "BT" on the second side), and not already a value in mDevices.
        // BluetoothDevice equality is by address, so a device that advertises again is skipped.
        // For example, "BT-01" passes the second side.
        if (device != null && !mDevices.containsValue(device) && device.getName() != null && device.getName().contains("CMT")
                || device != null && !mDevices.containsValue(device) && device.getName() != null && device.getName().contains("BT")) {
            mDevices.put(device.getAddress(), device);
            mRSSIs.put(device.getAddress(), String.valueOf(rssi));
            // The whole list is rebuilt and broadcast on each new device, so listeners see it grow
            // as the scan goes on.
            filterConnect(mDevices);
            Log.e(TAG, "Added " + device.getName() + ": " + device.getAddress() + "   " + rssi);
        }
    }

    /**
     * 筛选出已存锁和新锁
     *
     * @param devices 扫描到的装有锁的hashmap
     */
    private void filterConnect(Map<String, BluetoothDevice> devices) {
        // Both lists are cleared and rebuilt from every entry in the map. setDevice returns null
        // for an empty name or address, so such devices are left out.
        if (mNewDevices != null) {
            mNewDevices.clear();
        }
        if (mAlreadySaveDevices != null) {
            mAlreadySaveDevices.clear();
        }
        for (String key : devices.keySet()) {
            BluetoothDevice device = devices.get(key);
            String deviceMac = device.getAddress();
            String deviceName = device.getName();
            String RSSI = mRSSIs.get(key);
            PrefUtils.getString(deviceMac,
                    "", this);
            // 查找到的device
            BleDevice bleDevice = setDevice(deviceMac, deviceName, false, RSSI);
            if (bleDevice != null){
                mNewDevices.add(bleDevice);
                Log.e(TAG, "发现设备:"+bleDevice.getDeviceName());
            }
        }
        if (mAll != null) {
            mAll.clear();
        }
        // mAll is made equal to mNewDevices, and it is the list that connect requests and
        // GET_DEVICE_LIST read.
        mAll.addAll(mNewDevices);
        // The broadcast carries the device names under DEVICE_LIST and the serialized BleDevice
        // list under KEY_LIST_ALLDEVICES. setPackage limits delivery to this app.
        Intent intent = new Intent("com.handerstarBMS.DATA");
        ArrayList<String> sendDeviceList = new ArrayList<String>();
        for (int t = 0; t < mAll.size(); t++) {
            BleDevice device = mAll.get(t);
            String nameAndDetail = device.getDeviceName();
            sendDeviceList.add(nameAndDetail);
        }
        intent.putStringArrayListExtra("DEVICE_LIST", sendDeviceList);
        intent.putExtra("TYPE", "DEVICE_LIST");
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_LIST_ALLDEVICES, mAll);
        intent.putExtras(bundle);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

    }

    /**
     * connect to the chosen bluetoothdevice
     *
     * @param macAddress
     */
    public void connect(String macAddress) {
        // An address not found by the last scan leaves mCurrentConnectBluetoothDevice null and
        // does nothing else.
        final BluetoothDevice device = mDevices.get(macAddress);
        mCurrentConnectBluetoothDevice = device;
        if (device != null) {
            isVerified = false;
            // 断开连接避免重连
            disConnect();
            //停止搜索蓝牙 避免干扰
            mBluetooth.stopLeScan(this);
            //延迟1s开始连接确保断开连接成功
            Timer timerConnect = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread one second later. Any earlier gatt is closed before
                    // connectGatt, so only one connection object is held. autoConnect is false, so
                    // this is a direct connection attempt.
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }
                    mGatt = device.connectGatt(getApplicationContext(), false,
                            mGattCallback);
                    Log.e(TAG, "开始连接" + device.getAddress());
                }
            };
            timerConnect.schedule(task, 1000);
            //超时处理（未调度）
            Timer mTimer = new Timer();
            TimerTask mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (mState == State.DISCONNECTED) {
                        Log.e(TAG, "连接设备超时，断开连接");
                    }
                }
            };
        }
    }

    /**
     * start monitor RSSI
     */
    private void startReadRSSI() {
        // Cancels any earlier RSSI timer, then calls the no-argument readRssi at once and every
        // 1000 ms after that.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readRssi();
            }
        }, 0, 1000);
    }

    /**
     * 通知UI设备已断开，并记录报警模式
     */
    private void doAlarm() {
        // Sends MSG_DEVICE_DISCONNECTED to clients. The alarm-mode preference is read, defaulting
        // to true, and only logged.
        Message msg = Message.obtain(null, MSG_DEVICE_DISCONNECTED);
        if (msg != null) {
            sendMessage(msg);
        }
        boolean isAlarm;
        isAlarm = PrefUtils.getBoolean(KEY_ALARM_MODE, true, this);
        Log.e(TAG, "isaram : " + isAlarm);

    }

    /**
     * 锁解锁成功发消息到UI线程
     */
    private void enableUI() {
        // Tells clients with MSG_DEVICE_VERIFIED_SUCCESS.
        Message msg = Message.obtain(null, MSG_DEVICE_VERIFIED_SUCCESS);
        if (msg != null) {
            sendMessage(msg);
        }
    }

    /**
     * 锁断开连接
     */
    private void disableUI() {
        // Called from the disconnect callback, after the state message has gone out.
        Message msg = Message.obtain(null, MSG_DEVICE_DISCONNECTED);
        if (msg != null) {
            sendMessage(msg);
        }
    }

    private void returnBattery(byte[] value) {
        if (value != null) {
            // Needs at least 5 bytes. Byte 4 is used as a signed byte, so 0x50 gives 80.
            int battery = value[4];
            Log.e(TAG, "电量值是---" + battery);
            //发送消息
            Message msg = Message.obtain(null, MSG_RETURN_BATTERY);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_RETURN_BATTERY, battery);
            msg.setData(bundle);
            sendMessage(msg);
        } else {
            Log.e(TAG, "电量值为空--returnBattery");
        }
    }

    /**
     * 通知UI设置密码成功
     */
    private void sendDeviceSetPassSuccessMessage() {
        Message msg = Message.obtain(null, MSG_DEVICE_SETPASS_SUCCESS);
        if (msg != null) {
            sendMessage(msg);
        }
    }

    /**
     * 查找读写特征并开启通知
     *
     * @param gatt
     */
    private void writeByFilter(BluetoothGatt gatt) {
        // Called from onServicesDiscovered, so the characteristics are set up only after discovery
        // succeeds.
        discoverChartacteristic(gatt, TRYVALUE);
    }

    /**
     * 打印已发现的设备
     *
     * @param gatt
     */
    private void bindDevice(BluetoothGatt gatt) {
        // Logs each scanned address with its device name; the gatt argument is not read.
        for (String key : mDevices.keySet()) {
            BluetoothDevice device = mDevices.get(key);
            Log.e(TAG, key + "----" + device.getName());
        }
    }


    private void saveCode(BluetoothGatt gatt) {
    }

    /**
     * Converts the hex text with Utils.hexToBytes and sends it as one write of any length, without
     * splitting as writeDataCrc does. Nothing is written until discovery has found the write
     * characteristic, or after a disconnect has cleared it.
     */
    private void writeData(String data) {
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(Utils.hexToBytes(data));
            if (mGatt != null) {
                Log.e("bluetooth", "write " + data);
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }

    /**
     * 计算CRC后分段发送数据
     *
     * @param ss
     */
    private void writeDataCrc(String ss) {
        // This is the CRC-16/MODBUS scheme: start value 0xFFFF and reflected polynomial 0xA001,
        // applied bit by bit.
        int CRC = 0xFFFF;     			//16位crc寄存器预置
        int CRC_count = 0;
        final byte[] tempData = Utils.hexToBytes(ss);
        // The last two input bytes are placeholders. The CRC covers every byte before them and
        // then overwrites them, so callers must send two spare bytes at the end.
        for (CRC_count = 0; CRC_count < tempData.length - 2; CRC_count++) {
            CRC ^= (((int) tempData[CRC_count]) & 0xFF);
            int inner;
            for (inner = 0; inner < 8; inner++) {
                if ((CRC & 0x0001) == 1)
                    CRC = (CRC >> 1) ^ 0XA001;
                else
                    CRC = CRC >> 1;
            }
        }
        int temp1;
        // temp1 is the high byte and temp2 the low byte, and the low byte is stored first. For
        // example, a CRC of 0x1234 gives temp1 0x12 and temp2 0x34, so the data ends 34 12.
        temp1 = CRC / 256;
        int temp2;
        temp2 = CRC - (temp1 * 256);
        tempData[tempData.length - 2] = (byte) temp2;
        tempData[tempData.length - 1] = (byte) temp1;
        if (mWriteCharacteristic != null) {
            // Up to 20 bytes go out as a single write.
            if (tempData.length <= 20) {
                mWriteCharacteristic.setValue(tempData);
                if (mGatt != null) {
                    mGatt.writeCharacteristic(mWriteCharacteristic);
                }
            } else {
                Log.e("writeDateWithCRC", "length:" + tempData.length);
                final byte[] tempDataFirst20Bytes = new byte[20];
                final byte[] tempDataSecond20Bytes;
                final byte[] tempDataThird20Bytes;
                // The split holds at most 60 bytes in three pieces. For 30 bytes, the second piece
                // is 10 bytes and the third goes unused. For 50 bytes, the second piece is 20
                // bytes and the third is 10.
                if (tempData.length <= 40) {
                    tempDataSecond20Bytes = new byte[tempData.length - 20];
                    tempDataThird20Bytes = new byte[20];
                } else {
                    tempDataSecond20Bytes = new byte[20];
                    tempDataThird20Bytes = new byte[tempData.length - 40];
                }
                for (int t = 0; t < tempData.length; t++) {
                    if (t < 20) {
                        tempDataFirst20Bytes[t] = tempData[t];
                    } else if (t < 40) {
                        tempDataSecond20Bytes[t - 20] = tempData[t];
                    } else {
                        tempDataThird20Bytes[t - 40] = tempData[t];
                    }
                }
                // Pieces go out 100 ms apart on the main looper: the first at once, the second
                // after 100 ms, the third, only for data over 40 bytes, after 200 ms. Android
                // allows one outstanding GATT write, and every piece reuses the same characteristic
                // value. Without the delay, a later piece would overwrite or be refused before the
                // earlier one is sent.
                mWriteCharacteristic.setValue(tempDataFirst20Bytes);
                if (mGatt != null) {
                    mGatt.writeCharacteristic(mWriteCharacteristic);
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A disconnect during the delay clears mGatt and the characteristic,
                            // and then the remaining pieces are dropped.
                            if (mGatt == null || mWriteCharacteristic == null) return;
                            mWriteCharacteristic.setValue(tempDataSecond20Bytes);
                            mGatt.writeCharacteristic(mWriteCharacteristic);
                            // Data of 40 bytes or less ends after the second piece.
                            if (tempData.length <= 40) return;
                            Handler hh = new Handler(Looper.getMainLooper());
                            hh.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mGatt == null || mWriteCharacteristic == null) return;
                                    mWriteCharacteristic.setValue(tempDataThird20Bytes);
                                    mGatt.writeCharacteristic(mWriteCharacteristic);
                                }
                            }, 100);
                        }
                    }, 100);
                }

            }

        }

    }

    /**
     * Builds a fixed 7-byte frame around the type byte; no is not read. With lenght 0 the loop
     * doesn't run, so the sum is just the type and replaces the 2 at index 4. For example, type
     * 0x0B sends AA 55 0B 00 0B 0A 0D.
     */
    private void queryDevice(int no, int type, int lenght) {
        //组合成数据发送到蓝牙锁
        byte[] data = {(byte) 0xAA, 0x55, (byte) type, 0, 2, 0x0A, 0x0D};
        int crc = type + lenght;
        for (int i = 4; i < lenght + 4; i++) {
            crc += data[i];
        }
        data[4] = (byte) ((crc) & 0xff);
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(data);
            if (mGatt != null) {
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }

    /**
     * Enable or disable notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    private void enableNotify(BluetoothGatt gatt,
                              BluetoothGattCharacteristic characteristic, boolean enabled) {
        // setCharacteristicNotification only turns on local delivery. Writing
        // ENABLE_NOTIFICATION_VALUE to the descriptors asks the remote device to send. If local
        // registration fails, no descriptor is written.
        Log.e(TAG, "enable " + characteristic.getUuid());
        if (gatt.setCharacteristicNotification(characteristic, enabled)) {
            List<BluetoothGattDescriptor> descriptorList = characteristic
                    .getDescriptors();
            if (descriptorList != null && descriptorList.size() > 0) {
                for (BluetoothGattDescriptor descriptor : descriptorList) {
                    if (descriptor
                            .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        if (gatt.writeDescriptor(descriptor))
                            Log.e("enableNotify", "enable notify success..........");
                    }
                }
            }
        } else {
            Log.e("enableNotify", "enable notify fail..........");
        }
    }

    /**
     * Finds the write and notify characteristics and enables notification
     * on the notify characteristic
     */
    private void discoverChartacteristic(BluetoothGatt gatt, byte[] value) {
        // Notifications are enabled only when the service and both characteristics are found.
        // Without them onCharacteristicChanged never fires and writes are dropped.
        Log.e(TAG, "查找服务");
        // Reads the services from mGatt rather than the gatt argument. Both come from the same
        // connection, because mGatt is the object connectGatt returned.
        mWriteService = mGatt.getService(UUID_WRITE_SERVICE);
        mReadService = mGatt.getService(UUID_NOTIFY_SERVICE);
        mGatt.getServices();
        BluetoothGattService mSystemService = mGatt.getService(UUID_NOTIFY_SERVICE);
        // If the service is missing, the characteristics keep their current values; after a
        // disconnect those are null.
        if (mWriteService == null || mSystemService == null) return;
        mSystemCharacteristic = mSystemService.getCharacteristic(UUID_NOTIFY_CHAR);
        mWriteCharacteristic = mWriteService.getCharacteristic(UUID_WRITE_CHAR);
        if (mWriteCharacteristic != null && mSystemCharacteristic != null) {
            Log.e(TAG, "found notify characteristic： " + mWriteCharacteristic);
            // Only the notify characteristic gets notifications; the write characteristic is only
            // stored for later writes.
            enableNotify(mGatt, mSystemCharacteristic, true);
        }
    }

    /**
     * Any ring that is playing is stopped and its vibration cancelled before a new one starts.
     * Exceptions are caught, so on failure this returns whatever mPlayer holds, which may be null.
     */
    public MediaPlayer playRing(int position, boolean isLooping, boolean isShock) {
        System.out.println("s= playing");
        try {
            if (isPlaying()) {
                mPlayer.stop();
                mPlayer = null;
                //try to cancel vibrate
                VibratorUtil.cancelVibrate();
            }
            if (isShock) {// 开启则震动
                VibratorUtil.Vibrate(this, new long[]{500, 2000, 500, 2000}, false);
            }
            mPlayer = MediaPlayer.create(BleService.this,
                    getRaw(position));
            mPlayer.setLooping(isLooping);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPlayer;
    }

    private int getRaw(int position) {
        return -1;
    }

    public boolean isPlaying() {
        // False when no player exists, so callers don't need a null check.
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Set the current State of the connection
     *
     * @param state current state of the service
     */
    private void setState(State state) {
        // A message goes out only on a real change, so two DISCONNECTED reports in a row notify
        // clients once.
        if (mState != state) {
            mState = state;
            Message msg = getStateMessage();
            if (msg != null)
                sendMessage(msg);
        }
    }

    private Message getStateMessage() {
        Message msg = Message.obtain(null, MSG_STATE_CHANGED);
        // Clients receive the State as its ordinal in arg1, so reordering the enum changes what
        // they decode.
        if (msg != null)
            msg.arg1 = mState.ordinal();
        return msg;
    }

    private void sendMessage(Message msg) {
        // Walking backward means removing a failed client doesn't shift the clients still to be
        // visited.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Messenger messenger = mClients.get(i);
            // Each client gets its own copy; one Message cannot be queued twice.
            final boolean hasSent = sendMessage(messenger, Message.obtain(msg));
            if (!hasSent)
                mClients.remove(messenger);
        }
    }

    /**
     * Returns false on RemoteException, which happens when the client's process is gone, and the
     * caller then drops that client.
     */
    private boolean sendMessage(Messenger messenger, Message msg) {
        boolean isSent = false;
        try {
            messenger.send(msg);
            isSent = true;
        } catch (RemoteException e) {
            Log.w(TAG, "Lost connection to client", e);
        }
        return isSent;
    }

    /**
     * set one device.
     *
     * @return
     */
    private BleDevice setDevice(String mac, String name, boolean isBind,
                                String RSSI) {
        // TextUtils.isEmpty also treats null as empty, so a missing name or address returns null.
        // The BleDevice allocated first is then discarded.
        BleDevice device = new BleDevice();
        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(name)) {
            device.setDeviceName(name);
            device.setDeviceAddress(mac);
            device.setBind(isBind);
            device.setRSSI(RSSI);
            return device;
        }
        return null;
    }

    /**
     * set one device.
     *
     * @return
     */
    private BleDevice setDevice(String mac, String name, String code,
                                boolean isBind, String RSSI) {
        // Same as the overload above, but also stores code on the device.
        BleDevice device = new BleDevice();
        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(name)) {
            device.setDeviceName(name);
            device.setDeviceAddress(mac);
            device.setCode(code);
            device.setBind(isBind);
            device.setRSSI(RSSI);
            return device;
        }
        return null;
    }

    private void readRssi() {
    }

    /**
     * Reads the int "media" from the private "configureText" preferences, 0 if it is unset.
     */
    private int getMedia() {
        SharedPreferences sp = getSharedPreferences("configureText", MODE_PRIVATE);
        int mediaChoose = sp.getInt("media", 0);
        return mediaChoose;
    }

    /**
     * Returns the stored "media" value, 0 if it is unset.
     */
    private int getAlarmState() {
        SharedPreferences sp = getSharedPreferences("configureText", MODE_PRIVATE);
        int mediaChoose = sp.getInt("media", 0);
        return mediaChoose;
    }

    private int getVibrateState() {
        SharedPreferences sp = getSharedPreferences("configureText", MODE_PRIVATE);
        int mediaChoose = sp.getInt("media", 0);
        return mediaChoose;
    }

    private int getSeekBarVal() {
        SharedPreferences sp = getSharedPreferences("configureText", MODE_PRIVATE);
        // The stored value is returned negated, so the default of 80 becomes -80.
        int seekbarValue = sp.getInt("seekbarValue", 80);
        return seekbarValue * (-1);
    }

    /**
     * Read the RSSI for a connected remote device.
     */
    private void readRssi(ReadRssiResponse res) {
        // Stores res and asks for the remote RSSI only while a connection object exists.
        rssiResponse = res;
        if (mGatt != null) {
            mGatt.readRemoteRssi();
        }
    }

    /**
     * name Service state
     */
    public enum State {
        /**
         * Ordinals go to clients in MSG_STATE_CHANGED, so the order of these constants is part of
         * the client protocol.
         */
        UNKNOWN, IDLE, SCANNING, BLUETOOTH_OFF, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread, so client messages are handled there.
     */
    private final IncomingHandler mHandler = new IncomingHandler(this);

    /**
     * Target we publish for clients to send messages
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    @Override
    public void onDestroy() {
        // Asks for a disconnect, then closes at once, so the disconnect callback may never arrive.
        // The receiver is unregistered and any scan stopped before the service goes.
        Log.e(TAG, "bluetooth onDestory");
        disConnect();
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        unregisterReceiver(BLEReceiever);
        if (mBluetooth != null) mBluetooth.stopLeScan(this);
        super.onDestroy();
    }

    /**
     * Holds the service weakly so that queued messages don't keep a destroyed service alive;
     * messages that arrive after it is collected are ignored.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BleService> mService;

        public IncomingHandler(BleService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final BleService service = mService.get();
            if (service != null) {

                switch (msg.what) {
                    case MSG_REGISTER:
                        // Adding the same replyTo twice makes that client receive every message
                        // twice.
                        service.mClients.add(msg.replyTo);
                        Log.e(TAG, "Registered");
                        break;
                    case MSG_UNREGISTER:
                        service.mClients.remove(msg.replyTo);
                        Log.e(TAG, "Unegistered");
                        break;
                    case MSG_START_SCAN:
                        // MSG_START_SCAN is received when the user wants to
                        // search bluetooth equipment
                        service.startScan();
                        Log.e(TAG, "Start Scan!");
                        break;
                    case MSG_DEVICE_CONNECT:
                        // Expects a serialized BleDevice under KEY_CHOOSE_DEVICE; only its address
                        // is used to connect.
                        Bundle data = msg.getData();
                        if (data != null) {
                            mChooseDevice = (BleDevice) data
                                    .getSerializable("KEY_CHOOSE_DEVICE");
                            service.connect(mChooseDevice.getDeviceAddress());
                            Log.e(TAG, "接收来自Activity的消息 开始连接");
                        }
                        break;
                    case MSG_DEVICE_DISCONNECT:
                        // MSG_DEVICE_DISCONNECT is received when the user wants to
                        // disconnect from the device
                        service.disConnect();
                        break;
                    case MSG_WRITEDATA:
                        msg.getData();
                        break;
                    case MSG_QUERY:
                        // Counts 0 to 9 each choose one type byte for queryDevice, and any other
                        // count sends nothing. For example, count 2 sends type 0x15, giving the
                        // frame AA 55 15 00 15 0A 0D.
                        int queryno = msg.getData().getInt("count");
                        if (queryno == 0) {
                            service.queryDevice(0, 0x0B, 0);
                        }
                        if (queryno == 1) {
                            service.queryDevice(0, 0x09, 0);
                        }
                        if (queryno == 2) {
                            service.queryDevice(0, 0x15, 0);
                        }
                        if (queryno == 3) {
                            service.queryDevice(0, 0x21, 0);
                        }
                        if (queryno == 4) {
                            service.queryDevice(0, 0x0c, 0);
                        }
                        if (queryno == 5) {
                            service.queryDevice(0, 0x05, 0);
                        }
                        if (queryno == 6) {
                            service.queryDevice(0, 0x06, 0);
                        }
                        if (queryno == 7) {
                            service.queryDevice(0, 0x07, 0);
                        }
                        if (queryno == 8) {
                            service.queryDevice(0, 0x08, 0);
                        }
                        if (queryno == 9) {
                            service.queryDevice(0, 0x0A, 0);
                        }
                        break;
                    default:
                        // Unknown codes go to the default Handler handling.
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * 接收来自Activity发送给扫描service的消息
     */
    private class BLEMsgReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread. Every broadcast must carry a TYPE extra. The checks are
         * separate ifs, but TYPE is one string, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                intent.getAction();
                String type = intent.getStringExtra("TYPE");

                //开始扫描设备
                if (type.equals("STARTSCAN")) {
                    startScan();
                }
                //连接设备
                if (type.equals("CONNECT")) {
                    String macAddress = intent.getStringExtra("macAddress");
                    // CONNECT is honored only after a scan has listed at least one device. connect
                    // then looks the address up in mDevices.
                    if (mAll.size() > 0) {
                        connect(macAddress);
                        Log.e(TAG, "接收来自Activity的消息 开始连接");
                    }
                }
                //写入数据
                if (type.equals("WRITE")) {
                    String data = intent.getStringExtra("DATA");
                    // DATA is hex text sent as-is. For WRITECRC the text must end with two spare
                    // bytes for the CRC.
                    writeData(data);
                }
                if (type.equals("WRITECRC")) {
                    String data = intent.getStringExtra("DATA");
                    writeDataCrc(data);
                }
                //重置读取数据
                if (type.equals("RESET_DATA")) {
                    // Drops any partial frame, so the next packet starting with 0x01 opens a new
                    // one.
                    tempDataLength = 0;
                    dataLength = -1;
                    wholeData = "";
                }
                //断开连接
                if (type.equals("DISCONNECT")) {
                    disConnect();
                }
                //获得设备列表
                if (type.equals("GET_DEVICE_LIST")) {
                    // The reply uses a separate device-list action, but carries the same extras as
                    // the list that filterConnect broadcasts.
                    Intent deviceListIntent = new Intent("com.handerstarBMS.Devicelist");
                    ArrayList<String> sendDeviceList = new ArrayList<String>();
                    for (int t = 0; t < mAll.size(); t++) {
                        BleDevice device = mAll.get(t);
                        String nameAndDetail = device.getDeviceName();
                        sendDeviceList.add(nameAndDetail);
                    }
                    deviceListIntent.putStringArrayListExtra("DEVICE_LIST", sendDeviceList);
                    deviceListIntent.putExtra("TYPE", "DEVICE_LIST");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_LIST_ALLDEVICES, mAll);
                    deviceListIntent.putExtras(bundle);
                    deviceListIntent.setPackage(getPackageName());
                    sendBroadcast(deviceListIntent);
                }
            }
        }
    }


}
