/*
 * Hosts the bottom-navigation screens, picks the display language, asks the user to turn on
 * Bluetooth and grant storage and location permissions, and connects to BleService through a pair
 * of Messengers. Outgoing commands go through mService once binding completes. Replies come back
 * through mMessenger to IncomingHandler, which updates the connection state, the isConnected flag
 * and the "BluetoothStatus" preference, shows short toasts, or replaces the shared device list.
 * onCreate must run init before onStart binds, because init builds mServiceIntent. onDestroy
 * unregisters this client before it unbinds.
 */
package cn.com.obmemex.xbms;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import cn.com.obmemex.xbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to recognise the answer to the enable-Bluetooth prompt. The
     * permission request below also uses 1, but its result goes to a different callback.
     */
    private final int ENABLE_BT = 1;//蓝牙启动请求码

    /**
     * This Messenger is sent as replyTo with both MSG_REGISTER and MSG_UNREGISTER, so the service
     * can tell which client to add or remove.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));//来自BLE服务消息
    /**
     * Stays null until onServiceConnected succeeds, and is reset to null on disconnect or failure.
     * Each send first checks it for null.
     */
    private Messenger mService = null;//本地活跃消息
    private Intent mServiceIntent;

    private Button testButton;

    private BleService.State mState = BleService.State.UNKNOWN;

    public boolean isConnected;//蓝牙设备的连接状态

    public  static final String KEY_CHOOSE_DEVICE = "KEY_CHOOSE_DEVICE";
    public static final String KEY_ALARM_MODE="KEY_ALARM_MODE";
    public static final String KEY_RING_NUM = "KEY_RING_NUM";

    public int sendCount;
    public int receieveCount;

    public float soc;

    private List<String> mPermissionList = new ArrayList<>();

    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;    // 权限申请

    /**
     * Static, so one list is shared by every MainActivity instance. IncomingHandler replaces it
     * whenever the service reports found devices.
     */
    private static ArrayList<BleDevice> mAllDevices;

    private HomeMsgReceiver HomeReceiever;

    public View fragmentHomeView = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // Messenger和Service之间传递消息在mMessenger中。
            // 必须创建Messenger对象来关联服务
            mService = new Messenger(iservice);
            // Registration is the first message sent after binding. Without it, the service has no
            // replyTo Messenger for state or device updates.
            try {
                // 向BLE Service注册客户端
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    // Message.obtain returned nothing, so the binder is dropped and later sends
                    // are skipped instead of going to an unregistered client.
                    mService = null;
                }
            } catch (Exception e) {
                mService = null;//链接失败
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // 服务意外断开时将mService置空
            mService = null;
        }
    };



    /**
     * The steps run in this order: inflate the layout and navigation, set the window flags,
     * resolve the locale, reset the stored Bluetooth status, then init, which starts the
     * enable-Bluetooth prompt, and finally request permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);

        View decorView = getWindow().getDecorView();
        navView.getMenu();

        // setSystemUiVisibility replaces the whole flag set, so only the light-status-bar flag is
        // active afterwards.
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        //设置竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //设置语言
        Resources resources = getResources();//获得res资源对象
        Configuration config = resources.getConfiguration();//获得设置对象
        String language = PrefUtils.getString("language", "", this);
        //设置语言
        if (language.length() == 0) {
            if (config.locale.getLanguage().startsWith("zh")) {
                PrefUtils.putString("language", "cn", this);
            } else {
                PrefUtils.putString("language", "en", this);
            }
        }

        language = PrefUtils.getString("language", "", this);
        // Any stored value other than "cn" selects English.
        if (language.equals("cn")) {
            config.locale = Locale.SIMPLIFIED_CHINESE; // 简体中文
        } else {
            config.locale = Locale.ENGLISH; // 英文
        }
        // Each creation starts from "disconnected". stateChanged writes "connected" only after the
        // service reports CONNECTED.
        PrefUtils.putString("BluetoothStatus", "disconnected", this);
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        init();

        requestPermission();

    }

    private class HomeMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + type);
                if (type.equals("SOC")) {
                } else if (type.equals("ALARM")) {
                }
            }
        }
    }
    /**
     * 初始化
     */
    private void init() {
        mAllDevices = new ArrayList<BleDevice>();
        mServiceIntent = new Intent(this, BleService.class);
        enableBluetooth();
        updateBottomMenu();
    }

    public  void updateBottomMenu(){
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.nav_view);
        // Index 1 is the second menu item, so the menu needs at least two items or getItem throws.
        MenuItem item_ConfigDevice = navigation.getMenu().getItem(1);
        item_ConfigDevice.setTitle(this.getString(R.string.title_notifications));
    }
    /**
     * @function:请求开启蓝牙
     */
    private void enableBluetooth() {
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, ENABLE_BT);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        if (requestCode == ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("bluetooth enable", "RESULT_OK");
            } else {
                // If the user declines to turn Bluetooth on, the activity closes, because nothing
                // else here can work without it.
                finish(); // 未开启蓝牙则退出
            }
        } else { // 继续其他的请求
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startScan() {
        Message msg = Message.obtain(null, BleService.MSG_START_SCAN);
        if (msg != null) {
            try {
                if (mService != null)
                    mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    private void disconnect() {
        Message msg = Message.obtain(null, BleService.MSG_DEVICE_DISCONNECT);
        if (msg != null) {
            try {
                if (mService != null)
                    mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * The first timer shows the toast at once and then every 3000 ms, and the second timer cancels
     * both after cnt ms. With cnt = 1000, the toast is shown at 0 ms and cancelled at 1000 ms, so
     * it appears once. Every call in this class passes less than 3000, so each toast is shown once
     * and cut off early.
     */
    public void showMyToast(final Toast toast,final int cnt) {
        final Timer timer=new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        new Timer().schedule(new TimerTask() {
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);
    }

    // 处理各种蓝牙状态
    private void stateChanged(BleService.State newState) {
        mState = newState;
        switch (mState) {
            case SCANNING:
                Log.e("bluetooth", "MainActivity--------SCANNING");
                System.out.print("MainActivity--------SCANNING");
                break;
            case IDLE:
                Log.e("bluetooth", "MainActivity--------IDLE");
                System.out.print("MainActivity--------IDLE");
                break;
            case BLUETOOTH_OFF:
                // Bluetooth was turned off, so the system enable prompt is shown again. A refusal
                // still ends the activity through onActivityResult.
                enableBluetooth();
                Log.e("bluetooth", "MainActivity--------BLUETOOTH_OFF");
                System.out.print("MainActivity--------BLUETOOTH_OFF");
                break;
            case CONNECTED:
                Log.e("bluetooth", "MainActivity--------CONNECTED");
                System.out.print("MainActivity--------IDLE");
                // Mirrors the connection in both the public flag and the stored preference.
                // MSG_DEVICE_DISCONNECTED clears both.
                this.isConnected = true;
                PrefUtils.putString("BluetoothStatus", "connected", this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        // BIND_AUTO_CREATE starts BleService if it is not already running, and onServiceConnected
        // then registers this client.
        super.onStart();
        // Bound here and unbound in onDestroy.
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("bluetooth", "ungister");
        // Unregistering needs a live Messenger, so it is tried only when bound. The finally block
        // unbinds even if sending fails.
        if (mService != null) {
            try {
                // 从BLE Service注销客户端
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch (Exception e) {
                Log.e("bluetooth", "Error unregistering with BleService", e);
                mService = null;
            } finally {
                Log.e("bluetooth", "onstop unbindservice ");
                unbindService(mConnection);
            }
        } else {
            unbindService(mConnection);
        }
    }

    private String getLanguage() {
        String language = getSharedPreferences("configure", MODE_PRIVATE).getString("media", "en");
        return language;
    }

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a destroyed
     * activity alive. Messages that arrive after the activity has been collected are passed
     * straight to the base handler.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public IncomingHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case BleService.MSG_STATE_CHANGED:
                        // arg1 carries the ordinal of a BleService.State, so the enum order must
                        // match the sender's. An ordinal outside the range throws
                        // ArrayIndexOutOfBoundsException.
                        activity.stateChanged(BleService.State.values()[msg.arg1]);//更新蓝牙连接状态UI
                        break;
                    case BleService.MSG_DEVICE_FOUND:
                        Log.e("bluetooth", "更新设备列表界面");
                        Bundle bundle1 = msg.getData();

                        // The list is replaced only when the bundle carries the key. The old list
                        // is emptied first, so any other holder of that same object sees it become
                        // empty.
                        if (bundle1 != null && bundle1.containsKey("KEY_LIST_ALLDEVICES")) {
                            if (mAllDevices != null)
                                mAllDevices.clear();
                            mAllDevices = (ArrayList<BleDevice>) bundle1.getSerializable("KEY_LIST_ALLDEVICES");
                        }
                        break;
                    case BleService.MSG_LOCK_CONNECTFAIL:
                        activity.showMyToast(Toast.makeText(activity, "连接设备失败", Toast.LENGTH_LONG),1000);
                        break;
                    case BleService.MSG_LOCK_STARTCONNECT:
                        activity.showMyToast(Toast.makeText(activity, "开始连接", Toast.LENGTH_LONG),300);
                        break;
                    case BleService.MSG_DEVICE_DISCONNECTED:
                        activity.showMyToast(Toast.makeText(activity, "设备断开", Toast.LENGTH_LONG),2000);
                        // A disconnect reverses what stateChanged does for CONNECTED: it clears
                        // the flag and stores "disconnected".
                        activity.isConnected = false;
                        PrefUtils.putString("BluetoothStatus", "disconnected", activity);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }


    private void requestPermission() {

        // Runtime permissions exist only from API 23 (M) onwards, so on older devices nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The list is cleared first, so a repeated call does not ask for the same permission
            // twice.
            mPermissionList.clear();
            if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                // 判断是否已经赋予权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            } else {
                // 如果当前targetSdkVersion设置的小于23，需要使用兼容包检查授权情况
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
            // All collected permissions are requested in one dialog. An empty list means no
            // request is made.
            if (mPermissionList.size() > 0) {
                String[] permissions = new String[mPermissionList.size()];
                mPermissionList.toArray(permissions);
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }

    }

    /**
     * The home fragment stores its root view here, and getHomeView gives it back to other callers.
     * The reference is strong and is never cleared in this class.
     */
    public void setHomeView(View mView){
        this.fragmentHomeView = mView;
    }
    public View getHomeView(){
        return this.fragmentHomeView;
    }
}
