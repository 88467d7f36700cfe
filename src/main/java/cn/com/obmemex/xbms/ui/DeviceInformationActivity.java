/*
 * Shows a 21-row battery information list and keeps it current by polling. A main-thread Runnable
 * broadcasts a DeviceInfo request every 2 seconds, and the receiver writes each returned value
 * into the adapter row with the same index. Tapping row 8 opens AlarmDetailActivity. Both the
 * receiver registration and the polling end in onDestroy.
 */
package cn.com.obmemex.xbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.deviceInfoAdapter;
import cn.com.obmemex.xbms.R;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class DeviceInformationActivity extends AppCompatActivity {
    private RecyclerView AlarmRecyclerView;
    private deviceInfoAdapter mSocadapter;
    private List<String> infoList;
    private Button exitButton;
    private float soc,soh;
    private BLEMsgReceiver BLEReceiever;
    private int batteryLoopCount;
    private int availableCapicity, fullCapicity,factoryCapicity;
    private TextView appTitleTextview;
    private Handler mHandler;
    private Runnable r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_information);

        exitButton = (Button) findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Row order is the index contract with the incoming deviceInfoList: value t fills row t,
        // so these 21 labels follow the sender's order. Position 8 is the battery status row
        // checked by the click listener.
        String[] alarmQueryType = { getString(R.string.Battery_capicity), getString(R.string.Residual_capacity),getString(R.string.batterygroupvoltage),getString(R.string.current),getString(R.string.Recycle_count),
                getString(R.string.averageVoltage),"SOC","SOH",getString(R.string.battereyStatus),getString(R.string.ChargeDischargestatus),
                getString(R.string.Strand_count),getString(R.string.temperaturesensorno),getString(R.string.Single_section_maximum_voltage),getString(R.string.Single_section_minimum_voltage),getString(R.string.Maximum_battery_temperature),
                getString(R.string.Minimum_battery_temperature),getString(R.string.mostemperature),getString(R.string.externaltemperature),getString(R.string.voltageDiff),getString(R.string.BatteryDiff),
                getString(R.string.batteryserialno)};

        infoList = Arrays.asList(alarmQueryType);
        AlarmRecyclerView = (RecyclerView) findViewById(R.id.recycleDeviceInfo);
        AlarmRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        mSocadapter = new deviceInfoAdapter(infoList, null,this);

        AlarmRecyclerView.setAdapter(mSocadapter);
        mSocadapter.addDevices(infoList);
        mSocadapter.clearData();
        mSocadapter.setOnItemClickListener(new deviceInfoAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                Log.e("click", "click" + position);
                // Only the battery status row, index 8, leads to the alarm detail screen; other
                // taps are only logged.
                if (position == 8)
                {
                    Intent intentNew = new Intent(DeviceInformationActivity.this, AlarmDetailActivity.class);
                    DeviceInformationActivity.this.startActivity(intentNew);
                }
            }
        });

        appTitleTextview = (TextView) findViewById(R.id.TextviewTitle);
        appTitleTextview.setText(getString(R.string.batteryinfo));

        BLEReceiever = new BLEMsgReceiver();
        IntentFilter ReceiverFilter = new IntentFilter();
        // Replies arrive on this action, which differs from the one the requests go out on.
        ReceiverFilter.addAction("com.handstart.home");
        //注册监听广播
        ContextCompat.registerReceiver(this, BLEReceiever, ReceiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The Handler runs on the main thread. The first request goes out after 100 ms, and each
        // run posts the next one 2000 ms later, until onDestroy removes it.
        mHandler = new Handler();
        r = new Runnable() {
            public void run() {
                // Requests are sent on com.handerstarBMS.DATA with TYPE DeviceInfo; the reply is
                // expected with TYPE DEVICEINFO_DATA.
                Intent infoIntent = new Intent("com.handerstarBMS.DATA");
                infoIntent.putExtra("TYPE", "DeviceInfo");
                DeviceInformationActivity.this.sendBroadcast(infoIntent);

                // Posting again from inside run leaves a 2000 ms gap after each send, rather than
                // running at a fixed rate.
                mHandler.postDelayed(this, 2000);
            }
        };
        mHandler.postDelayed(r, 100);
    }

    //Destroy
    @Override
    public void onDestroy() {
        unregisterReceiver(BLEReceiever);
        // Removing r ends the chain; without it the Handler would keep sending requests after the
        // screen closes.
        mHandler.removeCallbacks(r);
        super.onDestroy();
    }

    /**
     * Formats with at most two decimals and no trailing zeros: 3.456f gives 3.46, 2.5f gives 2.5,
     * and 4f gives 4.
     */
    private String decFormat(float floatValue)
    {
        DecimalFormat decimalFormat=new DecimalFormat("#.##");//格式化小数
        String numberStr = decimalFormat.format(floatValue);//返回字符串
        return numberStr;
    }

    private class BLEMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + type);

                if ("DEVICEINFO_DATA".equals(type)) {
                    Bundle mBundle = intent.getBundleExtra("bundle");
                    // A message without the bundle is ignored, so the rows keep their previous
                    // values.
                    if (mBundle == null) {
                        return;
                    }

                    List<String> dataList = (List) mBundle.getSerializable("deviceInfoList");

                    // Rows are matched by index only, so a shorter list leaves the later rows
                    // untouched by this message.
                    for (int t = 0; t < dataList.size(); t++) {
                        mSocadapter.setColValue(t, dataList.get(t));
                    }
                    mSocadapter.notifyDataSetChanged();
               }
            }
        }
    }
}
