/*
 * Runs Bluetooth Low Energy work for the app as a bound Android service: it scans for peripherals
 * whose names contain either of two substrings, connects to one by MAC address over GATT, enables
 * notifications on one characteristic and writes hex commands to another. Commands arrive two
 * ways: broadcasts on com.handerstarBMS.BLE carrying a TYPE extra, and Messenger messages handled
 * by IncomingHandler. Results go out as broadcasts on com.handerstarBMS.DATA (device list,
 * connection status, reassembled data) and as Messages to each registered client Messenger. The
 * scan callback fills mDevices and mRSSIs, filterConnect rebuilds mAll from them, and connect must
 * follow a scan because it only looks up devices found there. Service discovery sets
 * mWriteCharacteristic and mSystemCharacteristic; writeData, writeDataCrc and queryDevice do
 * nothing until then, and the disconnect callback clears them along with mGatt.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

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

import cn.com.evvarix.handerstarbms.BleDevice;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.ReadRssiResponse;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.Utility.VibratorUtil;

import androidx.core.content.ContextCompat;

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

/**
 * The service itself is the legacy scan callback: startScan, connect and onDestroy pass this
 * instance to startLeScan and stopLeScan, and each result lands in onLeScan.
 */
public class BleService extends Service implements BluetoothAdapter.LeScanCallback {
    public static final String TAG = "BleService";
    /**
     * Message codes shared with bound clients, so their values must match on both sides.
     * IncomingHandler acts on MSG_REGISTER, MSG_UNREGISTER, MSG_START_SCAN, MSG_DEVICE_CONNECT,
     * MSG_DEVICE_DISCONNECT, MSG_WRITEDATA and MSG_QUERY; the service's own methods build
     * MSG_STATE_CHANGED, MSG_RETURN_BATTERY, MSG_DEVICE_DISCONNECTED, MSG_DEVICE_VERIFIED_SUCCESS
     * and MSG_DEVICE_SETPASS_SUCCESS.
     */
    public static final int MSG_REGISTER = 1;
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
    public static final int MSG_DEVICE_DISCONNECTED = 72;
    public static final int MSG_DEVICE_SETPASS_SUCCESS = 74;
    public static final int MSG_DEVICE_VERIFIED_SUCCESS = 75;

    public static final int MSG_CLICK_SUCCESS = 73;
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

    public static final String ACTION_RECEIVER = "com.femtoapp.lock.RECEIVER";
    public static final String KEY_DEVICE_ADDRESS = "KEY_DEVICE_ADDRESS";
    public static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    public static final String KEY_DEVICE_CODE = "KEY_DEVICE_CODE";
    public static final String KEY_MAC_ADDRESSES = "KEY_MAC_ADDRESSES";
    /**
     * Bundle key under which the whole mAll list travels, as a Serializable, in device-list
     * broadcasts.
     */
    public static final String KEY_LIST_ALLDEVICES = "KEY_LIST_ALLDEVICES";
    public static final String KEY_RETURN_BATTERY = "KEY_RETURN_BATTERY";
    public static final String KEY_ALARM_MODE = "KEY_ALARM_MODE";
    public static final String KEY_IS_SHAKE = "KEY_IS_SHAKE";
    public static final String KEY_DISTANCE_LOCK = "KEY_DISTANCE_LOCK";
    public static final String KEY_CHOOSE_RING = "KEY_CHOOSE_RING";
    public static final String KEY_RING_NUM = "KEY_RING_NUM";

    public static final String KEY_LOCK_MODE_ISSUCCESS = "KEY_LOCK_MODE_ISSUCCESS";


    /**
     * Last device chosen through MSG_DEVICE_CONNECT. It is static, so it outlives any one service
     * instance and is shared by all of them.
     */
    private static BleDevice mChooseDevice;
    private static int mPosition;
    private static final byte[] TRYVALUE = {-1, -1, -1, -1, -86};
    private static final byte[] REMOVEVALUE = {-1, -1, -1, -1, -123};
    private static final byte[] NEWVALUE = {1, 2, 3, 4, -53};
    private ReadRssiResponse rssiResponse;
    private boolean isReceivedDataAfterSendAA;
    private boolean isReceivedDataAfterSendCB;
    private Timer sendAAtimer;
    private Timer sendCBtimer;
    private Timer timer;
    private String mRadomCodeString;

    /**
     * Write and notify characteristics sit under the same service UUID, so both service lookups in
     * discoverChartacteristic find the same service.
     */
    private static final UUID UUID_WRITE_SERVICE = UUID
            .fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_NOTIFY_SERVICE = UUID
            .fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_WRITE_CHAR = UUID
            .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_NOTIFY_CHAR = UUID
            .fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final long SCAN_PERIOD = 2000;
    /**
     * Scan filter: a peripheral is kept when its advertised name contains either of these
     * substrings anywhere in it.
     */
    private static final String DEVICE_NAME = "LYW";
    private static final String DEVICE_NAME_VB = "BT";
    private static final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<>();
    private static boolean sIsWriting = false;
    private BluetoothGattService mWriteService;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mSystemCharacteristic;
    private BluetoothGattService mReadService;
    private BluetoothDevice mCurrentConnectBluetoothDevice;
    private Vibrator vibrator;
    private boolean isVerified;
    private int klRssi;
    private int Rssi;
    private String chooseMedia;
    private MediaPlayer mPlayer;

    private List<BluetoothGatt> gattList = new ArrayList<BluetoothGatt>();

    /**
     * Messengers added by MSG_REGISTER and removed by MSG_UNREGISTER or by a failed send; every
     * status Message goes to each of them.
     */
    private final List<Messenger> mClients = new LinkedList<>();
    /**
     * Devices found in the current scan, keyed by MAC address. connect can only reach devices in
     * this map, and startScan empties it.
     */
    private final Map<String, BluetoothDevice> mDevices = new HashMap<>();
    /**
     * Signal strength per MAC, stored as a decimal string when the device is first seen; later
     * advertisements from the same device are skipped in onLeScan, so the value is not refreshed
     * during a scan.
     */
    private final Map<String, String> mRSSIs = new HashMap<>();
    private final Map<String, String> mPasswordHistorys = new HashMap<>();
    private ArrayList<BleDevice> mAlreadySaveDevices = new ArrayList<BleDevice>();
    private ArrayList<BleDevice> mNewDevices = new ArrayList<BleDevice>();
    /**
     * List broadcast to the UI and checked by the CONNECT broadcast; filterConnect clears and
     * refills it from mNewDevices on each newly found device.
     */
    private ArrayList<BleDevice> mAll = new ArrayList<BleDevice>();
    private boolean isNoUnind = true;
    /**
     * Handle of the current GATT connection, or null. connect replaces it on a Timer thread, and
     * the disconnect callback and onDestroy close and null it.
     */
    private BluetoothGatt mGatt = null;
    private int isLessThan = 0;
    private boolean isAutoLockPerformed = false;
    private boolean isAutoUnlockPerformed = false;

    /**
     * Reassembly state for notification frames: dataLength is the expected byte count, or -1 while
     * no frame is open; tempDataLength counts bytes received so far and wholeData holds their hex
     * text.
     */
    private int dataLength = -1;
    private int tempDataLength = 0;
    private String wholeData = "";

    public BleService() {

    }

    /**
     * Handles app-internal broadcasts on com.handerstarBMS.BLE. The TYPE extra selects the action;
     * each check is separate, but only one can match a given value.
     */
    private class BLEMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent != null) {
                action = intent.getAction();
                String TYPE = intent.getStringExtra("TYPE");
                if (TYPE.equals("STARTSCAN")) {
                    startScan();
                }
                if (TYPE.equals("CONNECT")) {
                    String address = intent.getStringExtra("macAddress");
                    // Only tried once a scan has listed at least one device; connect then looks
                    // the address up in mDevices and does nothing if it is absent.
                    if (mAll.size() > 0) {
                        connect(address);
                        Log.e(TAG, "接收来自Activity的消息 开始连接");
                    }
                }
                if (TYPE.equals("WRITE")) {
                    String data = intent.getStringExtra("DATA");
                    writeData(data);
                }
                if (TYPE.equals("WRITECRC")) {
                    String data = intent.getStringExtra("DATA");
                    writeDataCrc(data);
                }
                // Drops any partly collected frame, so the next notification whose first byte is
                // 0x01 opens a new one.
                if (TYPE.equals("RESET_DATA")) {
                    tempDataLength = 0;
                    dataLength = -1;
                    wholeData = "";
                }
                if (TYPE.equals("DISCONNECT")) {
                    disConnect();
                }
                // Replies with the current list on com.handerstarBMS.Devicelist, a different
                // action from the com.handerstarBMS.DATA that filterConnect uses, so listeners for
                // this reply need that action.
                if (TYPE.equals("GET_DEVICE_LIST")) {
                    Intent returnIntent = new Intent("com.handerstarBMS.Devicelist");
                    ArrayList<String> arrayList = new ArrayList<String>();
                    for (int i = 0; i < mAll.size(); i++) {
                        arrayList.add(mAll.get(i).getDeviceName());
                    }
                    returnIntent.putStringArrayListExtra("DEVICE_LIST", arrayList);
                    returnIntent.putExtra("TYPE", "DEVICE_LIST");
                    Bundle bundled = new Bundle();
                    bundled.putSerializable(KEY_LIST_ALLDEVICES, mAll);
                    returnIntent.putExtras(bundled);
                    sendBroadcast(returnIntent);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        BLEReceiever = new BLEMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.BLE");
        // The receiver is registered as not exported, so only this app's broadcasts reach it. Below
        // API 33, ContextCompat guards it with the app's own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(BLEReceiever, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        super.onCreate();
    }

    /**
     * Kept as a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private BLEMsgReceiver BLEReceiever;

    private BluetoothAdapter mBluetooth = null;

    /**
     * Handles Messenger traffic from bound clients. The service is held by a weak reference so
     * queued messages do not keep a destroyed service reachable; once it is collected, incoming
     * messages are ignored.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BleService> mService;

        public IncomingHandler(BleService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BleService bleService = mService.get();
            if (bleService != null) {
                switch (msg.what) {
                    // msg.replyTo is the client's own Messenger; every later state or status
                    // message is sent to it until it unregisters or a send to it fails.
                    case MSG_REGISTER:
                        bleService.mClients.add(msg.replyTo);
                        Log.e(TAG, "Registered");
                        break;
                    case MSG_UNREGISTER:
                        bleService.mClients.remove(msg.replyTo);
                        Log.e(TAG, "Unegistered");
                        break;
                    case MSG_START_SCAN:
                        bleService.startScan();
                        Log.e(TAG, "Start Scan!");
                        break;
                    case MSG_DEVICE_CONNECT:
                        Bundle data = msg.getData();
                        if (data != null) {
                            // The bundle must carry a BleDevice under KEY_CHOOSE_DEVICE; its
                            // address is then looked up in mDevices just like a broadcast CONNECT.
                            mChooseDevice = (BleDevice) data.getSerializable("KEY_CHOOSE_DEVICE");
                            bleService.connect(mChooseDevice.getDeviceAddress());
                            Log.e(TAG, "接收来自Activity的消息 开始连接");
                        }
                        break;
                    case MSG_DEVICE_DISCONNECT:
                        bleService.disConnect();
                        break;
                    case MSG_WRITEDATA:
                        msg.getData();
                        break;
                    case MSG_QUERY:
                        // count picks one query code: 0 gives 0x0b, 1 gives 9, 2 gives 0x15, 3
                        // gives 0x21, 4 gives 0x0c, 5 to 8 give the same number, and 9 gives 0x0a.
                        // A missing key reads as 0 and sends the 0x0b query; any other count sends
                        // nothing.
                        int count = msg.getData().getInt("count");
                        if (count == 0) {
                            bleService.queryDevice(0, 0xb, 0);
                        }
                        if (count == 1) {
                            bleService.queryDevice(0, 9, 0);
                        }
                        if (count == 2) {
                            bleService.queryDevice(0, 0x15, 0);
                        }
                        if (count == 3) {
                            bleService.queryDevice(0, 0x21, 0);
                        }
                        if (count == 4) {
                            bleService.queryDevice(0, 0xc, 0);
                        }
                        if (count == 5) {
                            bleService.queryDevice(0, 5, 0);
                        }
                        if (count == 6) {
                            bleService.queryDevice(0, 6, 0);
                        }
                        if (count == 7) {
                            bleService.queryDevice(0, 7, 0);
                        }
                        if (count == 8) {
                            bleService.queryDevice(0, 8, 0);
                        }
                        if (count == 9) {
                            bleService.queryDevice(0, 0xa, 0);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the service, which for an Android service is the main thread.
     */
    private final IncomingHandler mHandler = new IncomingHandler(this);
    private final Messenger mMessenger = new Messenger(mHandler);

    /**
     * Clients receive mState.ordinal() in arg1 of MSG_STATE_CHANGED, so the order of these
     * constants is part of the message format: CONNECTED is 5 and DISCONNECTED is 7.
     */
    public enum State {
        UNKNOWN,
        IDLE,
        SCANNING,
        BLUETOOTH_OFF,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Every bind returns the same Messenger binder; a client gets replies only after it sends
     * MSG_REGISTER with its own replyTo.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("bluetooth", "service binded");
        return mMessenger.getBinder();
    }

    /**
     * Changed only through setState, which notifies clients when the value actually changes.
     */
    private State mState = State.UNKNOWN;

    /**
     * GATT events for the connection opened in connect. These callbacks run on a Bluetooth binder
     * thread, while the same fields are also changed by Timer threads and by runnables on the main
     * looper.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(TAG, "Connection State Changed: " + (newState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));
            Log.e(TAG, "Connection State Changed: " + newState + ",0");
            // Disconnected: the UI hears it by broadcast and by MSG_DEVICE_DISCONNECTED, and the
            // characteristics are cleared so later writes are dropped until a new connection
            // finishes discovery.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Intent returnIntent = new Intent("com.handerstarBMS.DATA");
                returnIntent.putExtra("TYPE", "CONNECT_STATUS_CHANGED");
                returnIntent.putExtra("STATUS", "DISCONNECTED");
                sendBroadcast(returnIntent);
                mWriteService = null;
                mSystemCharacteristic = null;
                mWriteCharacteristic = null;
                mGatt.close();
                mGatt = null;
                setState(State.DISCONNECTED);
                mCurrentConnectBluetoothDevice = null;
                disableUI();
                Log.e(TAG, "断开处理，isverify= " + isVerified + "");
                if (isVerified) {
                    Log.e(TAG, "disconnect ararm!!!!: ");
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected: listeners are told at once, but no write can succeed until
                // discoverServices finishes and onServicesDiscovered fills in the characteristics.
                Intent returnIntent = new Intent("com.handerstarBMS.DATA");
                returnIntent.putExtra("TYPE", "CONNECT_STATUS_CHANGED");
                returnIntent.putExtra("STATUS", "CONNECTED");
                returnIntent.putExtra("NAME", gatt.getDevice().getName());
                sendBroadcast(returnIntent);
                setState(State.CONNECTED);
                gatt.discoverServices();
            } else {
                // Connecting and disconnecting states reported by the stack both map to IDLE.
                setState(State.IDLE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery leaves both characteristics null, so writes stay no-ops on this
            // connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "ServicesDiscovered: " + status);
                writeByFilter(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicWrite: " + Utils.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorWrite: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "读到蓝牙硬件版本返回: " + characteristic.getStringValue(0));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications from any other characteristic are ignored.
            if (characteristic.getUuid().equals(UUID_NOTIFY_CHAR)) {
                byte[] value = characteristic.getValue();
                String data = Utils.bytesToHexFun(value);
                // Notifications may arrive in fragments; collect them until the expected frame length is reached
                if (value[0] == 0x1 && dataLength == -1) {
                    // A lone 0x01 byte sets an expected length of 8 bytes, counting that byte
                    // itself.
                    if (value.length == 1) {
                        dataLength = 8;
                        wholeData = "";
                    } else if (value[1] == 0x3) {
                        dataLength = (value[2] & 0xff);
                        dataLength = dataLength + 5;
                    }
                }
                // While no frame is open, fragments are discarded; only a first byte of 0x01 can
                // open one.
                if (dataLength > 0) {
                    wholeData = wholeData + data;
                    tempDataLength = tempDataLength + value.length;
                    // The frame is sent once at least the expected count has arrived; any extra
                    // bytes in the last fragment stay in the broadcast text, and the state then
                    // resets for the next frame.
                    if (tempDataLength >= dataLength) {
                        Intent returnIntent = new Intent("com.handerstarBMS.DATA");
                        returnIntent.putExtra("TYPE", "DID_UPDATE_DATA");
                        returnIntent.putExtra("DATA", wholeData);
                        sendBroadcast(returnIntent);
                        tempDataLength = 0;
                        dataLength = -1;
                        wholeData = "";
                    }
                }
            }
        }
    };

    /**
     * Keeps only named devices whose name contains either filter substring and that are not yet
     * known; each new one triggers a full rebuild and broadcast of the list. BluetoothDevice
     * equality is by address, so the containsValue check skips repeat advertisements.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.e(TAG, "found " + device.getName() + ": " + device.getAddress() + "   " + rssi);
        if ((device != null && !mDevices.containsValue(device) && device.getName() != null && device.getName().contains(DEVICE_NAME))
                || (device != null && !mDevices.containsValue(device) && device.getName() != null && device.getName().contains(DEVICE_NAME_VB))) {
            mDevices.put(device.getAddress(), device);
            mRSSIs.put(device.getAddress(), String.valueOf(rssi));
            filterConnect(mDevices);
            Log.e(TAG, "Added " + device.getName() + ": " + device.getAddress() + "   " + rssi);
        }
    }

    /**
     * Rebuilds mAll from every device in the map, not only the newest, marking each unbound with
     * its stored RSSI, then broadcasts the names plus the full list. Entries with an empty address
     * or name are left out because setDevice returns null for them.
     */
    private void filterConnect(Map<String, BluetoothDevice> map) {
        if (mNewDevices != null) {
            mNewDevices.clear();
        }
        if (mAlreadySaveDevices != null) {
            mAlreadySaveDevices.clear();
        }
        for (String mac : map.keySet()) {
            BluetoothDevice device = map.get(mac);
            String address = device.getAddress();
            String name = device.getName();
            String rssi = mRSSIs.get(mac);
            PrefUtils.getString(address, "", this);
            BleDevice bleDevice = setDevice(address, name, false, rssi);
            if (bleDevice != null) {
                mNewDevices.add(bleDevice);
                Log.e(TAG, "发现设备:" + bleDevice.getDeviceName() + "");
            }
        }
        if (mAll != null) {
            mAll.clear();
        }
        mAll.addAll(mNewDevices);
        Intent returnIntent = new Intent("com.handerstarBMS.DATA");
        ArrayList<String> stringArrayList = new ArrayList<String>();
        for (int j = 0; j < mAll.size(); j++) {
            stringArrayList.add(mAll.get(j).getDeviceName());
        }
        returnIntent.putStringArrayListExtra("DEVICE_LIST", stringArrayList);
        returnIntent.putExtra("TYPE", "DEVICE_LIST");
        Bundle bundled = new Bundle();
        bundled.putSerializable(KEY_LIST_ALLDEVICES, mAll);
        returnIntent.putExtras(bundled);
        sendBroadcast(returnIntent);
    }

    /**
     * Only requests a disconnect; mGatt stays set until onConnectionStateChange reports the
     * disconnect and closes it.
     */
    private void disConnect() {
        if (mGatt != null) {
            Log.e(TAG, "主动断开连接");
            mGatt.disconnect();
        }
    }

    /**
     * The fifth byte is the level, so value must hold at least five bytes. It is read as a signed
     * byte: a raw 0x64 reports 100, but 0xC8 would report -56.
     */
    private void returnBattery(byte[] value) {
        if (value != null) {
            byte batterger = value[4];
            Log.e(TAG, "电量值是---" + batterger + "");
            Message message = Message.obtain(null, MSG_RETURN_BATTERY);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_RETURN_BATTERY, batterger);
            message.setData(bundle);
            sendMessage(message);
        } else {
            Log.e(TAG, "电量值为空--returnBattery");
        }
    }

    /**
     * Notifies every registered client with MSG_DEVICE_SETPASS_SUCCESS and no data.
     */
    private void sendDeviceSetPassSuccessMessage() {
        Message message = Message.obtain(null, MSG_DEVICE_SETPASS_SUCCESS);
        if (message != null) {
            sendMessage(message);
        }
    }

    /**
     * Ignored while connected or connecting. Otherwise the found-device collections are emptied,
     * the state becomes SCANNING, and the adapter is fetched once and cached in mBluetooth; with
     * no adapter or Bluetooth off, the state becomes BLUETOOTH_OFF instead.
     */
    private void startScan() {
        Log.e(TAG, "当前设备状态：" + mState);
        if (mState != State.CONNECTED && mState != State.CONNECTING) {
            mNewDevices.clear();
            if (mDevices != null) {
                mDevices.clear();
            }
            setState(State.SCANNING);
            if (mBluetooth == null) {
                mBluetooth = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            }

            if (mBluetooth != null && mBluetooth.isEnabled()) {
                // Any running scan is stopped first and a new one starts 500 ms later on a
                // one-shot Timer thread, which cancels itself after starting it. No scan period
                // ends it here; connect and onDestroy stop it.
                mBluetooth.stopLeScan(this);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mBluetooth.startLeScan(BleService.this);
                        Log.e(TAG, "开始扫描???");
                        timer.cancel();
                    }
                }, 500);
            } else {
                setState(State.BLUETOOTH_OFF);
            }
        }
    }

    /**
     * Works only for an address found in the current scan; an unknown address sets
     * mCurrentConnectBluetoothDevice to null and returns. It relies on mBluetooth, which startScan
     * sets.
     */
    public void connect(String macAddress) {
        BluetoothDevice device = mDevices.get(macAddress);
        mCurrentConnectBluetoothDevice = device;
        if (device != null) {
            isVerified = false;
            // The old link is asked to disconnect and scanning stops; 1000 ms later a Timer thread
            // closes any remaining handle and opens a new one with autoConnect false, so one
            // direct attempt is made.
            disConnect();
            mBluetooth.stopLeScan(this);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }
                    mGatt = device.connectGatt(getApplicationContext(), false, mGattCallback);
                    Log.e(TAG, "开始连接" + device.getAddress());
                    timer.cancel();
                }
            }, 1000);
            Timer timer1 = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (mState == State.DISCONNECTED) {
                        Log.e(TAG, "连接设备超时，断开连接");
                    }
                }
            };
            // The time-out task is never scheduled, so its Timer thread is ended at once.
            timer1.cancel();
        }
    }

    /**
     * Restarts a repeating timer that calls the no-argument readRssi at once and then every 1000
     * ms; an earlier timer is cancelled first so only one runs.
     */
    private void startReadRSSI() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readRssi();
            }
        }, 0, 1000);
    }

    private void readRssi() {
    }

    private void saveCode(BluetoothGatt gatt) {
    }

    /**
     * Called from onServicesDiscovered after a successful discovery.
     */
    private void writeByFilter(BluetoothGatt gatt) {
        discoverChartacteristic(gatt, TRYVALUE);
    }

    private void bindDevice(BluetoothGatt gatt) {
        for (String name : mDevices.keySet()) {
            Log.e(TAG, name + "----" + mDevices.get(name).getName());
        }
    }

    /**
     * Only a real change reaches clients, so setting the same state twice sends one message.
     */
    private void setState(State newState) {
        if (mState != newState) {
            mState = newState;
            Message msg = getStateMessage();
            if (msg != null) {
                sendMessage(msg);
            }
        }
    }

    /**
     * The state travels as its ordinal in arg1, e.g. SCANNING as 2.
     */
    private Message getStateMessage() {
        Message msg = Message.obtain(null, MSG_STATE_CHANGED);
        if (msg != null) {
            msg.arg1 = mState.ordinal();
        }
        return msg;
    }


    /**
     * Walks from the end so that removing a failed client does not shift the ones still to visit.
     */
    private void sendMessage(Message msg) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Messenger client = mClients.get(i);
            // A client whose Messenger throws RemoteException is dropped from the list and gets no
            // further messages.
            // Each client gets its own copy: a Message can be queued only once.
            if (!sendMessage(client, Message.obtain(msg))) {
                mClients.remove(client);
            }
        }
    }

    /**
     * Returns true when the message was handed over and false only on RemoteException, which the
     * caller treats as a lost client.
     */
    private boolean sendMessage(Messenger messenger, Message msg) {
        try {
            messenger.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Lost connection to client", e);
        }
        return false;
    }

    /**
     * Sends the hex command as one write with no CRC and no splitting. Nothing happens when no
     * write characteristic is set, and the characteristic value is still overwritten when mGatt is
     * null.
     */
    private void writeData(String command) {
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic
                    .setValue(Utils.hexToBytes(command));
            if (mGatt != null) {
                Log.e("bluetooth", "write " + command);
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }

    private void writeDataCrc(String command) {
        byte[] value = Utils.hexToBytes(command);

        // CRC-16/MODBUS over all but the last two bytes, written low byte first into those two
        int wCRCin = 0xFFFF;
        for (int i = 0; i < value.length - 2; i++) {
            wCRCin ^= value[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((wCRCin & 0x0001) == 1) {
                    wCRCin = (wCRCin >> 1) ^ 0xA001;
                } else {
                    wCRCin = wCRCin >> 1;
                }
            }
        }

        // Splits the 16-bit result: a CRC of 0x1234 gives h 0x12 and l 0x34, stored as 34 12 at
        // the end of the frame.
        int h = wCRCin / 256;
        int l = wCRCin - h * 256;
        value[value.length - 2] = (byte) l;
        value[value.length - 1] = (byte) h;
        if (mWriteCharacteristic != null) {
            // Frames of up to 20 bytes go out in a single write.
            if (value.length <= 20) {
                mWriteCharacteristic.setValue(value);
                if (mGatt != null) {
                    mGatt.writeCharacteristic(mWriteCharacteristic);
                }
            } else {
                Log.e("writeDateWithCRC", "length:" + value.length);
                // Longer frames are cut into chunks: a 30-byte frame into 20 and 10, a 45-byte
                // frame into 20, 20 and 5. All bytes past the fortieth go to the third chunk, so a
                // 70-byte frame sends 20, 20 and 30.
                byte[] tempData1 = new byte[20];
                final byte[] tempData2 = new byte[value.length <= 40 ? value.length - 20 : 20];
                final byte[] tempData3 = new byte[value.length <= 40 ? 20 : value.length - 40];
                for (int i = 0; i < value.length; i++) {
                    if (i < 20) {
                        tempData1[i] = value[i];
                    } else if (i < 40) {
                        tempData2[i - 20] = value[i];
                    } else {
                        tempData3[i - 40] = value[i];
                    }
                }
                mWriteCharacteristic.setValue(tempData1);
                if (mGatt != null) {
                    mGatt.writeCharacteristic(mWriteCharacteristic);
                    // Each further chunk is written 100 ms after the previous one on the main
                    // looper. The delayed writes use mGatt and mWriteCharacteristic as they are
                    // when they run, and are dropped once the link is gone.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGatt == null || mWriteCharacteristic == null) {
                                return;
                            }
                            mWriteCharacteristic.setValue(tempData2);
                            mGatt.writeCharacteristic(mWriteCharacteristic);
                            // A third chunk exists only for frames longer than 40 bytes.
                            if (value.length <= 40) {
                                return;
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mGatt == null || mWriteCharacteristic == null) {
                                        return;
                                    }
                                    mWriteCharacteristic.setValue(tempData3);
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
     * Builds a seven-byte frame with AIMCODE in the third byte and a checksum in the fifth:
     * AIMCODE plus statuCode plus statuCode bytes from index 4, keeping the low eight bits. With
     * statuCode 0, as every call here passes, the loop does not run and the fifth byte equals
     * AIMCODE; for AIMCODE 0x15 the frame is AA 55 15 00 15 0A 0D.
     */
    private void queryDevice(int type, int AIMCODE, int statuCode) {
        byte[] value = {(byte) 0xAA, (byte) 0x55, (byte) AIMCODE, (byte) 0x00, (byte) 0x02, (byte) 0x0a, (byte) 0x0d};
        int header = AIMCODE + statuCode;
        for (int i = 4; i < 4 + statuCode; i++) {
            header = header + value[i];
        }
        value[4] = (byte) (header & 0xff);
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(value);
            if (mGatt != null) {
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }

    /**
     * setCharacteristicNotification only turns on local delivery; the peripheral starts sending
     * after a descriptor write. Every descriptor of the characteristic gets the enable or disable
     * value, and each write result is only logged.
     */
    private void enableNotify(BluetoothGatt gatt,
                              BluetoothGattCharacteristic characteristic, boolean enable) {
        Log.e(TAG, "enable " + characteristic.getUuid());
        boolean success = gatt.setCharacteristicNotification(characteristic,
                enable);
        if (success) {
            List<BluetoothGattDescriptor> list = characteristic
                    .getDescriptors();
            if (list != null && list.size() > 0) {
                for (final BluetoothGattDescriptor dp : list) {
                    if (dp.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                            && gatt.writeDescriptor(dp)) {
                        Log.e("enableNotify",
                                "enable notify success..........");
                    }
                }
            }
        } else {
            Log.e("enableNotify", "enable notify fail..........");
        }
    }

    /**
     * Reads the services from mGatt, the handle stored by connect. Notifications are enabled only
     * when both the write and the notify characteristic are found.
     */
    private void discoverChartacteristic(BluetoothGatt gatt, byte[] showValue) {
        Log.e(TAG, "查找服务");
        mWriteService = mGatt.getService(UUID_WRITE_SERVICE);
        mReadService = mGatt.getService(UUID_NOTIFY_SERVICE);
        mGatt.getServices();

        // Write and notify share one service UUID. Without that service the characteristics stay
        // null and nothing can be written on this connection.
        if (mReadService == null || mWriteService == null) {
            return;
        }
        mSystemCharacteristic = mGatt.getService(UUID_NOTIFY_SERVICE).getCharacteristic(UUID_NOTIFY_CHAR);
        mWriteCharacteristic = mWriteService.getCharacteristic(UUID_WRITE_CHAR);

        if (mWriteCharacteristic != null && mSystemCharacteristic != null) {
            Log.e(TAG, "found notify characteristic： " + mWriteCharacteristic);
            enableNotify(mGatt, mSystemCharacteristic, true);
        }
    }

    /**
     * Sends the same MSG_DEVICE_DISCONNECTED code as disableUI; the alarm preference, default
     * true, is read only for the log line.
     */
    private void doAlarm() {
        Message message = Message.obtain(null, MSG_DEVICE_DISCONNECTED);
        if (message != null) {
            sendMessage(message);
        }
        Log.e(TAG, "isaram : " + PrefUtils.getBoolean(BleService.KEY_ALARM_MODE, true, this));
    }

    /**
     * Tells clients the device was verified, with no data attached.
     */
    private void enableUI() {
        Message message = Message.obtain(null, MSG_DEVICE_VERIFIED_SUCCESS);
        if (message != null) {
            sendMessage(message);
        }
    }

    /**
     * Called from the disconnect callback, so clients hear every reported disconnect through this
     * message.
     */
    private void disableUI() {
        Message message = Message.obtain(null, MSG_DEVICE_DISCONNECTED);
        if (message != null) {
            sendMessage(message);
        }
    }

    /**
     * Stops any playing ring and its vibration first so only one player is active, passes a
     * vibration pattern to VibratorUtil when asked, then creates and starts a new player. Any
     * exception is caught and printed, so the return value may be null or a player that never
     * started.
     */
    public MediaPlayer playRing(int rawId, boolean looping, boolean vibrate) {
        System.out.println("s= playing");
        try {
            if (isPlaying()) {
                mPlayer.stop();
                mPlayer = null;
                VibratorUtil.cancelVibrate();
            }
            if (vibrate) {
                VibratorUtil.Vibrate(BleService.this, new long[]{500, 2000, 500, 2000}, false);//震动
            }
            mPlayer = MediaPlayer.create(this, getRaw(rawId));
            mPlayer.setLooping(looping);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPlayer;
    }

    private int getRaw(int rawId) {
        return -1;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * This getter and the two below all read the int under media in the configureText preferences,
     * giving 0 when it is unset.
     */
    private int getMedia() {
        return getSharedPreferences("configureText", Context.MODE_PRIVATE).getInt("media", 0);
    }

    private int getAlarmState() {
        return getSharedPreferences("configureText", Context.MODE_PRIVATE).getInt("media", 0);
    }

    private int getVibrateState() {
        return getSharedPreferences("configureText", Context.MODE_PRIVATE).getInt("media", 0);
    }

    /**
     * The setting is stored as a positive number and returned negated: the default 80 gives -80.
     */
    private int getSeekBarVal() {
        int hunjingVal = getSharedPreferences("configureText", Context.MODE_PRIVATE).getInt("seekbarValue", 80);
        return hunjingVal * -1;
    }


    /**
     * Returns null when the MAC or name is empty, which filterConnect uses to skip the entry.
     */
    private BleDevice setDevice(String mac, String name, boolean isBind, String rssi) {
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(name)) {
            return null;
        }
        BleDevice device = new BleDevice();
        device.setDeviceName(name);
        device.setDeviceAddress(mac);
        device.setBind(isBind);
        device.setRSSI(rssi);
        return device;
    }

    /**
     * Same as the other overload, but also stores the code string on the device.
     */
    private BleDevice setDevice(String mac, String name, String code, boolean isBind, String rssi) {
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(name)) {
            return null;
        }
        BleDevice device = new BleDevice();
        device.setDeviceName(name);
        device.setDeviceAddress(mac);
        device.setCode(code);
        device.setBind(isBind);
        device.setRSSI(rssi);
        return device;
    }

    /**
     * Keeps the callback in rssiResponse and asks the stack for the RSSI of the current link; with
     * no connection only the callback is stored.
     */
    private void readRssi(ReadRssiResponse callback) {
        rssiResponse = callback;
        if (mGatt != null) {
            mGatt.readRemoteRssi();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "bluetooth onDestory");

        // A disconnect is requested and the handle is closed straight after it. The scan and the
        // receiver registered in onCreate end with the service.
        disConnect();
        if (mBluetooth != null) {
            mBluetooth.stopLeScan(this);
        }
        // Each registration needs exactly one matching unregister; this one pairs with the
        // registration in onCreate.
        unregisterReceiver(BLEReceiever);

        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        super.onDestroy();
    }
}
