/*
 * Lets the user pick a Bluetooth device to connect to. onCreate broadcasts a scan request, reads
 * an optional target name from the launching intent and registers a receiver; device lists
 * arriving there refresh the adapter and, if a name equals the target, trigger a connect
 * automatically. A connect sends the chosen device's address, shows a progress bar and blocks
 * further connects for 10 seconds, and the activity finishes once a CONNECTED status is received.
 * Permission checks for Bluetooth scanning and coarse location run at the end of onCreate.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.deviceAdapter;
import cn.com.evvarix.handerstarbms.BleDevice;
import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity {
    private List<String> deviceList;
    /**
     * Name to connect to automatically, taken from the launching intent's targetDeviceName extra.
     */
    private String targetDeviceName;
    /**
     * Set while a connect is in progress so repeated taps or incoming lists do not send a second
     * connect; cleared 10 seconds later.
     */
    private boolean isConnecting = false;
    private Button exitButton;
    private TextView titleTextview;
    private RecyclerView recyclerView;
    private deviceAdapter mDeviceAdapter;
    /**
     * Devices matching deviceList by position; startConnect reads the address from here using the
     * same index the name list uses.
     */
    private ArrayList<BleDevice> mAll = new ArrayList<>();
    private ProgressBar mProgressbar;
    private DATAMsgReceiver BLEReceiever;
    private static final int REQUEST_BLUETOOTH_SCAN = 1;
    private List<String> mPermissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The scan is requested before the permission checks at the end of onCreate;
        // requestBluetoothScanPermissions may send the same request again.
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "STARTSCAN");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);


        Intent intentparameter = getIntent();
        targetDeviceName = intentparameter.getStringExtra("targetDeviceName");

        mProgressbar = (ProgressBar) findViewById(R.id.progressbar);

        exitButton = (Button) findViewById(R.id.buttonExit);
        titleTextview = (TextView) findViewById(R.id.TextviewTitle);
        titleTextview.setText(getString(R.string.bluetoothdevice));
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceListActivity.this.finish();
            }
        });

        //初始化列表
        recyclerView = (RecyclerView) findViewById(R.id.recycleDevicelist);
        //1.设置布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //2.创建适配器，并且设置
        mDeviceAdapter = new deviceAdapter(deviceList, new ItemClick(), this);
        recyclerView.setAdapter(mDeviceAdapter);

        mDeviceAdapter.setOnItemClickListener(new deviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int i) {
                // Taps go through this listener, so the tapped position is used directly as an
                // index into mAll.
                startConnect(i);
            }
        });

        //接收广播
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.DATA");
        ContextCompat.registerReceiver(this, BLEReceiever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        checkBluetoothPermission();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(BLEReceiever);
        super.onDestroy();
    }

    /**
     * Passed to the adapter constructor; its onItemClick is empty, so taps are handled by the
     * listener set in onCreate.
     */
    class ItemClick implements deviceAdapter.OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View view, int position) {

        }
    }

    private void startConnect(int position) {
        // Only one connect runs at a time; while the flag is set the call returns without sending
        // anything.
        if (isConnecting == true) return;
        isConnecting = true;

        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE","CONNECT");
        // position must be valid in mAll, which is replaced on each DEVICE_LIST broadcast.
        intent.putExtra("macAddress", mAll.get(position).getDeviceAddress());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        mProgressbar.setVisibility(View.VISIBLE);

        // After 10000 ms on the main looper, a short-lived thread posts back to the UI thread,
        // which hides the progress bar and clears isConnecting; view changes must run on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressbar.setVisibility(View.INVISIBLE);
                                isConnecting = false;
                            }
                        });
                    }
                }).start();
            }
        }, 10000/*延迟的时间*/);
    }

    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String intent_type = intent.getStringExtra("TYPE");
                Bundle bundle = intent.getExtras();
                // A DEVICE_LIST intent replaces both the name list and the device list together,
                // which keeps their positions aligned for startConnect.
                if (intent_type.equals("DEVICE_LIST")) {
                    deviceList = intent.getStringArrayListExtra("DEVICE_LIST");
                    mAll = (ArrayList<BleDevice>) bundle.getSerializable("KEY_LIST_ALLDEVICES");
                    mDeviceAdapter.addDevices(deviceList);
                    mDeviceAdapter.notifyDataSetChanged();
                    // Auto-connects to the first name equal to targetDeviceName, e.g. with names A
                    // and B and target B, f is 1 and startConnect(1) sends the address of mAll
                    // entry 1; returning skips the status check below.
                    if (deviceList.size() > 0 & targetDeviceName.length() > 0) {
                        for (int f = 0; f < deviceList.size(); f++) {
                            if (deviceList.get(f).equals(targetDeviceName)) {
                                startConnect(f);
                                return;
                            }
                        }
                    }
                }

                // Reached for any TYPE that did not return above; a CONNECTED status closes the
                // list screen.
                if (intent_type.equals("CONNECT_STATUS_CHANGED")) {
                    String action_type = intent.getStringExtra("STATUS");
                    if (action_type.equals("CONNECTED")) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * API 31+ only. If either permission is missing, it requests both permissions with
     * REQUEST_BLUETOOTH_SCAN; when a rationale should be shown, it re-sends STARTSCAN first.
     */
    public void requestBluetoothScanPermissions() { //Android 12+, check and/or request BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN);
                if (shouldShowPermissionRationale) {
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    intent.putExtra("TYPE", "STARTSCAN");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_SCAN);
                } else {
                    Log.w(getClass().getName(), "requestBluetoothPermissions() BLUETOOTH_SCAN AND BLUETOOTH_CONNECT permissions needed => requesting them...");
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_SCAN);
                }
            }
        }
    }

    private void checkBluetoothPermission() {
        // Bluetooth permissions are requested first; the coarse location request below follows on
        // Marshmallow and later when it is not yet granted.
        requestBluetoothScanPermissions();

        // Android version >= Marshmallow?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if ACCESS_COARSE_LOCATION permission is not granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }
    }

    /**
     * Static constant, usable above even though it is declared after checkBluetoothPermission.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home (up) button closes the screen; super is still called afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
