/*
 * Main screen of the app, with bottom navigation and a UI language taken from preferences or, on
 * first run, from the system locale. Next it requests the runtime permissions and then shows the
 * prompt to turn Bluetooth on. onStart binds to BleService and onServiceConnected registers
 * mMessenger, so the service's replies arrive in IncomingHandler: state changes, the found-device
 * list and connect or disconnect events. The "BluetoothStatus" preference is set to "disconnected"
 * on create, to "connected" on a CONNECTED state and back on a disconnect message. onDestroy
 * unregisters from the service and then unbinds. A QR result in onActivityResult asks for a
 * disconnect and opens DeviceListActivity.
 */
package cn.com.evvarix.handerstarbms;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

	/**
	 * Request code for the single combined permission request, whatever permissions it holds.
	 * onRequestPermissionsResult matches on it.
	 */
	private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
	private HomeMsgReceiver HomeReceiever;
	private int REQUEST_CODE_SCAN =99;
	/**
	 * Shares the value 1 with the permission request code, but one arrives in onActivityResult and
	 * the other in onRequestPermissionsResult, so they never meet.
	 */
	private final int ENABLE_BT = 1;

	/**
	 * Static so that the static IncomingHandler can swap in the service's list. init resets it to
	 * an empty list on every onCreate.
	 */
	private static ArrayList<BleDevice> mAllDevices;
	private Intent mServiceIntent;
	public int sendCount;
	public int receieveCount;
	/**
	 * Messenger to BleService. It is set in onServiceConnected and set to null when registration
	 * fails or the service disconnects. Every send checks it first.
	 */
	private Messenger mService = null;
	/**
	 * Last state the service reported. It stays UNKNOWN until the first MSG_STATE_CHANGED arrives.
	 */
	private BleService.State mState = BleService.State.UNKNOWN;
	public boolean isConnected;  //如果连接上了，我就置为true,默认为false
	private Button testButton;
	/**
	 * Filled by requestPermission. onRequestPermissionsResult reads it to learn whether
	 * BLUETOOTH_CONNECT was part of the request.
	 */
	private List<String> mPermissionList = new ArrayList<>();

	public static final String KEY_CHOOSE_DEVICE= "KEY_CHOOSE_DEVICE";
	public static final String KEY_RING_NUM= "KEY_RING_NUM";
	public static final String KEY_ALARM_MODE= "KEY_ALARM_MODE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		BottomNavigationView navView = findViewById(R.id.nav_view);
		NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
		NavigationUI.setupWithNavController(navView, navController);

		View decorView = getWindow().getDecorView();
		navView.getMenu();
		//浅色状态栏
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		//屏幕手机旋转
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		/**
		 * 设置语言**/
		Resources resources = getResources();//获得res资源对象
		Configuration config = resources.getConfiguration();//获得设置对象

		// An empty value means first run. The language is then derived from the system locale and
		// stored, so later launches skip detection.
		String sLanguage = PrefUtils.getString("language","",this);
		//设置语言
		Toast.makeText(this,"["+ config.locale.getLanguage()+ "]",Toast.LENGTH_SHORT).show();
		// Matches on the locale's language prefix. For example, "zh" is stored as "cn" and later
		// becomes SIMPLIFIED_CHINESE, while any language other than zh, de, ja or fr is stored as
		// "en".
		if(sLanguage.length() == 0)
		{
			if(config.locale.getLanguage().startsWith("zh"))
			{
				PrefUtils.putString("language","cn",this);
				sLanguage = "cn";
			}
			else if(config.locale.getLanguage().startsWith("de"))
			{
				PrefUtils.putString("language","de",this);
				sLanguage = "de";
			}
			else if(config.locale.getLanguage().startsWith("ja"))
			{
				PrefUtils.putString("language","ja",this);
				sLanguage = "ja";
			}else if(config.locale.getLanguage().startsWith("fr"))
			{
				PrefUtils.putString("language","fr",this);
				sLanguage = "fr";
			}
			else
			{
				PrefUtils.putString("language","en",this);
				sLanguage = "en";
			}
		}

		// Maps the stored code to a Locale and applies it to the resources, so later getString
		// calls use that language. Any value not listed, including an unexpected stored one, falls
		// through to English.
		if(sLanguage.equals("cn")){
			config.locale = Locale.SIMPLIFIED_CHINESE;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
		else if(sLanguage.equals("de")){
			//设置成德语
			config.locale = Locale.GERMAN;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
		else if(sLanguage.equals("ja")){
			//设置成日语
			config.locale = Locale.JAPANESE;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
		else if(sLanguage.equals("fr")) {
			//设置成法语
			config.locale = Locale.FRANCE;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
		else
		{
			//设置成英语
			config.locale = Locale.ENGLISH;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}

		// Resets the shared connection flag on every creation. stateChanged and the disconnect
		// message update it afterwards.
		PrefUtils.putString("BluetoothStatus","disconnected",this);
		//设置语言结束
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		// Runs after the locale is applied, so the menu title that updateBottomMenu sets comes
		// from the chosen language.
		init();
		// 申请权限
		requestPermission();

	}

	/**
	 * Creates the empty device list and the intent that onStart uses to bind BleService.
	 */
	private void init() {
		mAllDevices = new ArrayList<>();
		mServiceIntent = new Intent(this, BleService.class);
		// 动态更新工具栏上的文本
		updateBottomMenu();
	}


	/**
	 * 为了在各个语种动态更新工具栏上对应的文本
	 */
	public void updateBottomMenu() {
		BottomNavigationView navView = findViewById(R.id.nav_view);
		// Only the item at index 1 is retitled. The menu must have at least two items, or getItem
		// throws.
		navView.getMenu().getItem(1).setTitle(getString(R.string.title_notifications));
	}
	private void enableBluetooth() {
		Intent intent1 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// From Android 12 the prompt needs BLUETOOTH_CONNECT: it is shown once that is granted,
		// here or from onRequestPermissionsResult. Older versions have no such permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			// 没有连接权限时不请求开启蓝牙
			return;
		}
		// The answer comes back to onActivityResult with ENABLE_BT, where a refusal finishes the
		// activity.
		startActivityForResult(intent1, ENABLE_BT);

	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// When requestPermission had to ask for BLUETOOTH_CONNECT, the enable prompt follows its grant.
		if (requestCode == REQUEST_CODE_ACCESS_COARSE_LOCATION && mPermissionList.contains(Manifest.permission.BLUETOOTH_CONNECT)) {
			enableBluetooth();
		}
	}
	//响应二维码的返回结果（蓝牙开启与二维码读取之后）
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the user refuses to turn Bluetooth on, the main activity closes.
		if (requestCode == ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				//用户打开了蓝牙
				Log.e("bluetooth enable","RESULT_OK");
			}else{
				// 结束APP
				finish();
			}
		}else {
			// Any other request code is treated as a QR scan whose text is in the "codedContent"
			// extra. A missing intent is ignored.
			if (resultCode == RESULT_OK) {
				if(data==null){
					return;
				}
				//处理扫描结果
				String scanResult = data.getStringExtra("codedContent");
				Log.e("QR Code:",scanResult);
				// The current connection is dropped first, so that DeviceListActivity starts with
				// the scanned name as its target device.
				Intent intent = new Intent("com.handerstarBMS.BLE");
				intent.putExtra("TYPE","DISCONNECT");
				sendBroadcast(intent);
				//可以启动设备列表了
				Intent mIntent = new Intent(this, DeviceListActivity.class);
				mIntent.putExtra("targetDeviceName", scanResult);
				startActivity(mIntent);
			}
			else{
				super.onActivityResult(requestCode,resultCode,data);
			}
		}
	}

	// 接收service发来的消息
	private final Messenger mMessenger = new Messenger(new MainActivity.IncomingHandler(this));


	/**
	 * 通过Messaeger发送信号至service扫描设备
	 *
	 */
	private void startScan() {
		// 发送消息至服务      启动扫描

		Message msg = Message.obtain(null, BleService.MSG_START_SCAN);
		if (msg != null) {
			try {
				// If the service is not bound, the message is dropped without any notice.
				if (mService != null)
					mService.send(msg);
			} catch (RemoteException e) {
				// 服务链接可能被破坏，不需处理
			}
		}
	}
	/**
	 * 通知service断开蓝牙连接
	 *
	 */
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
	 * Reads the TYPE extra from a broadcast. The SOC and ALARM branches do nothing.
	 */
	private class HomeMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			//用来接收监听果
			if (intent!=null){
				String type = intent.getStringExtra("TYPE");
				Log.e("intent","intent:"+type);
				if(type.equals("SOC")){
					;
				}
				else if(type.equals("ALARM")){
					;
				}
			}
		}
	}
	/* Show the Toast repeatedly for cnt milliseconds */
	public void showMyToast(final Toast toast, final int cnt) {
		// One timer shows the toast at once and again every 3000 ms on a background thread. A
		// second timer cancels the toast and both timers after cnt ms. With cnt = 2000, the toast
		// shows once at 0 ms and is cancelled at 2000 ms.
		final Timer timer =new Timer();
		timer.schedule(new TimerTask(){
			public void run() {
				toast.show();
			}
		}, 0, 3000);
		Timer timer2 = new Timer();
		timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				toast.cancel();
				timer.cancel();
				timer2.cancel();

			}
		}, cnt);
	}
	/**
	 * Static and holding only a WeakReference, so queued messages do not keep a destroyed activity
	 * alive. Once the activity is collected, messages are passed on without being handled.
	 */
	private static class IncomingHandler extends Handler {
		private final WeakReference<MainActivity> mActivity;

		public IncomingHandler(MainActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle ;
			MainActivity activity = mActivity.get();
			if (activity != null) {

				switch (msg.what) {
					//状态改变
				case BleService.MSG_STATE_CHANGED:
					// arg1 carries the ordinal of BleService.State, so the service and this code
					// must use the same enum order.
					activity.stateChanged(BleService.State.values()[msg.arg1]);
					break;
				// 设备列表
				case BleService.MSG_DEVICE_FOUND:
					Log.e("bluetooth", "更新设备列表界面");
					bundle = msg.getData();
					if(bundle!=null){
						// The old list is cleared and then replaced by the one deserialized from
						// the Bundle. A Bundle without the key leaves the list as it was.
						if (bundle.containsKey("KEY_LIST_ALLDEVICES")) {
							if (mAllDevices != null) {
								mAllDevices.clear();
							}
							mAllDevices = (ArrayList<BleDevice>) bundle.getSerializable("KEY_LIST_ALLDEVICES");
						}
					}
					break;
				case BleService.MSG_DEVICE_DISCONNECTED: //断开连接
					// All three durations here (2000, 300 and 1000 ms) are shorter than the 3000
					// ms repeat, so each toast shows only once before it is cancelled.
					activity.showMyToast(Toast.makeText(activity, "设备断开", Toast.LENGTH_LONG),2000);
					activity.isConnected = false;
					PrefUtils.putString("BluetoothStatus","disconnected",activity);
					break;
				case BleService.MSG_LOCK_STARTCONNECT: //开始连接
					activity.showMyToast(Toast.makeText(activity, "开始连接", Toast.LENGTH_LONG),300);
					break;
				case BleService.MSG_LOCK_CONNECTFAIL: //连接失败
					activity.showMyToast(Toast.makeText(activity, "连接设备失败", Toast.LENGTH_LONG),1000);
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);

		}
	}

	/**
	 * Stores the new state. Only CONNECTED changes any other field, setting isConnected and the
	 * shared "BluetoothStatus" preference. The other states are only logged.
	 */
	private void stateChanged(BleService.State newState) {
		mState = newState;
		switch (mState) {
			case SCANNING:
				Log.e("bluetooth","MainActivity--------SCANNING");
				System.out.print("MainActivity--------SCANNING");
				break;
			case BLUETOOTH_OFF:
				Log.e("bluetooth","MainActivity--------BLUETOOTH_OFF");
				System.out.print("MainActivity--------BLUETOOTH_OFF");
				break;
			case IDLE:
				Log.e("bluetooth","MainActivity--------IDLE");
				System.out.print("MainActivity--------IDLE");
				break;
			case CONNECTED:
				Log.e("bluetooth","MainActivity--------CONNECTED");
				System.out.print("MainActivity--------IDLE");
				isConnected = true;
				PrefUtils.putString("BluetoothStatus","connected",MainActivity.this);
				break;
			default:
				break;
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE starts the service if it is not running. Registration happens later in
		// onServiceConnected. onStop does not unbind, which leaves the binding to onDestroy.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("bluetooth","ungister");
		// Unregisters first so the service stops replying to mMessenger. The finally block unbinds
		// even when the send fails. Without a connected service the binding is still released.
		if (mService != null) {
			try {
				// 注销服务端监听
				Message msg;
				msg = Message.obtain(null, BleService.MSG_UNREGISTER);
				if (msg != null) {
					msg.replyTo = mMessenger;
					mService.send(msg);
				}

			} catch (Exception e) {
				// 服务退出
				Log.e("bluetooth", "Error unregistering with BleService", e);
				mService = null;
			}finally {
				// 解除服务绑定
				Log.e("bluetooth", "onstop unbindservice ");
				unbindService(mConnection);
			}
		} else {
			unbindService(mConnection);
		}
	}
	private String getLanguage() {
		SharedPreferences prefs = getSharedPreferences("configure", MODE_PRIVATE);
		return  prefs.getString("media", "en");
	}
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Wraps the binder so that messages can be sent. The register message carries
			// mMessenger as replyTo, and the service replies to that.
			mService = new Messenger(service);

			try {
				//发送消息至service，参数msg，2种： 1-注册 2-解除
				Message msg = Message.obtain(null, BleService.MSG_REGISTER);
				if (msg != null) {
					msg.replyTo = mMessenger;
					mService.send(msg);
				} else {
					// When no message could be obtained, registration does not happen, so mService
					// is cleared and later sends are skipped.
					mService = null;
				}

			} catch (Exception e) {
				mService = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service process dies. Clearing the reference stops further sends.
			mService = null;
		}
	};
	//申请所需的权限
	private void requestPermission() {
		// Cleared first so that a repeated call does not keep permissions from an earlier run.
		mPermissionList.clear();
		// With targetSdkVersion 23 or above, denied permissions are collected. If
		// BLUETOOTH_CONNECT is already granted, or the system has no such permission (before
		// Android 12), the enable prompt is shown at once; otherwise that permission is requested
		// with the rest.
		if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.CAMERA);
			}

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.NEARBY_WIFI_DEVICES);
			}

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
			}else{
				enableBluetooth();
			}

		} else {
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.CAMERA);
			}
		}
		// All missing permissions go out in one request under REQUEST_CODE_ACCESS_COARSE_LOCATION.
		// When nothing is missing, no request and no callback happen.
		if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
			String[] permissions = new String[mPermissionList.size()];
			mPermissionList.toArray(permissions);//把权限塞进数组
			ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ACCESS_COARSE_LOCATION);
		}
	}
}
