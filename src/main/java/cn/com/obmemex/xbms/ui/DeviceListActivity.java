/*
 * Lists nearby Bluetooth devices and starts a connection to the one tapped, talking to the rest of
 * the app only through broadcasts. On creation it asks for a scan, then fills the list from
 * DEVICE_LIST messages, which carry both the display strings and the matching BleDevice objects in
 * mAll. A tap sends CONNECT with that device's address and shows a spinner for 10 seconds. A
 * CONNECTED status closes the screen. On Android 6.0 and above it also requests coarse location
 * permission.
 */
package cn.com.obmemex.xbms.ui;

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
import cn.com.obmemex.xbms.BleDevice;
import cn.com.obmemex.xbms.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private deviceAdapter mDeviceAdapter;
    private List<String> deviceList;
    private Button exitButton;
    private DATAMsgReceiver BLEReceiever;
    private ProgressBar mProgressbar;
    /**
     * BleDevice list from the latest DEVICE_LIST message. The tapped row position indexes into it,
     * so its order must match deviceList.
     */
    private ArrayList<BleDevice> mAll = new ArrayList<>();
    private TextView titleTextview;
    /**
     * Request code sent with the location permission request.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent startIntent = new Intent("com.handerstarBMS.BLE");
        startIntent.putExtra("TYPE", "STARTSCAN");
        // Asks for a scan on com.handerstarBMS.BLE; the results come back as DEVICE_LIST on
        // com.handerstarBMS.DATA.
        sendBroadcast(startIntent);

        mProgressbar = (ProgressBar) findViewById(R.id.progressbar);
        exitButton = (Button) findViewById(R.id.buttonExit);
        titleTextview = (TextView) findViewById(R.id.TextviewTitle);
        titleTextview.setText(getString(R.string.bluetoothdevice));
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycleDevicelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // deviceList is still null here; each DEVICE_LIST message replaces it.
        mDeviceAdapter = new deviceAdapter(deviceList, new ItemClick(), this);

        recyclerView.setAdapter(mDeviceAdapter);

        mDeviceAdapter.setOnItemClickListener(new deviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                Intent connectIntent = new Intent("com.handerstarBMS.BLE");
                connectIntent.putExtra("TYPE", "CONNECT");
                // The position picks from mAll, not deviceList, to get the address.
                BleDevice device = mAll.get(position);
                connectIntent.putExtra("macAddress", device.getDeviceAddress());
                DeviceListActivity.this.sendBroadcast(connectIntent);

                mProgressbar.setVisibility(View.VISIBLE);
                // After 10000 ms a thread posts back to the UI thread to hide the spinner, whether
                // or not the connection succeeded.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mProgressbar.setVisibility(View.INVISIBLE);

                                    }
                                });
                            }
                        }).start();
                    }
                }, 10000);
            }
        });

        //Data Update
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter ReceiverFilter = new IntentFilter();
        ReceiverFilter.addAction("com.handerstarBMS.DATA");
        // Not exported, so only this app's broadcasts on com.handerstarBMS.DATA arrive.
        ContextCompat.registerReceiver(this, BLEReceiever, ReceiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        checkBluetoothPermission();
    }

    //Destroy
    @Override
    public void onDestroy() {
        unregisterReceiver(BLEReceiever);
        super.onDestroy();
    }

    //////////////////////////////////////////////Functions////////////////////////////////////////////////////
    class ItemClick implements deviceAdapter.OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View view, int item) {
        }
    }

    private class DATAMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getStringExtra("TYPE");
                Bundle mBundle = intent.getExtras();

                if ("DEVICE_LIST".equals(type)) {
                    // Both lists are replaced together from one message, keeping row positions and
                    // mAll indices in step.
                    deviceList = intent.getStringArrayListExtra("DEVICE_LIST");

                    mAll = (ArrayList<BleDevice>) mBundle.getSerializable("KEY_LIST_ALLDEVICES");

                    mDeviceAdapter.addDevices(deviceList);
                    mDeviceAdapter.notifyDataSetChanged();
                }
                //连接成功
                if ("CONNECT_STATUS_CHANGED".equals(type))
                {
                    String status = intent.getStringExtra("STATUS");
                    if ("CONNECTED".equals(status))
                    {
                        // A successful connection closes the list; any other STATUS leaves it open
                        // with the spinner timer still running.
                        DeviceListActivity.this.finish();
                    }
                }
            }
        }
    }

    /**
     * 判断是否有定位权限
     */
    private void checkBluetoothPermission() {
        // Below API 23, permissions are granted at install, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item closes the screen; the call still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
