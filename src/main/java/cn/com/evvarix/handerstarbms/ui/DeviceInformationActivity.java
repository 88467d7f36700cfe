/*
 * Shows a list of battery information rows and keeps it updated by polling: a Handler broadcasts a
 * DeviceInfo request every two seconds, and a receiver registered for a separate action writes the
 * returned values into the adapter by index. The label order in arr fixes the row positions, and a
 * click on position 8 opens AlarmDetailActivity. onDestroy unregisters the receiver and removes
 * the pending poll, so no request is sent after the activity ends.
 */
package cn.com.evvarix.handerstarbms.ui;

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
import cn.com.evvarix.handerstarbms.R;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class DeviceInformationActivity extends AppCompatActivity {
    private List<String> infoList;
    private deviceInfoAdapter mSocadapter;
    private RecyclerView AlarmRecyclerView;
    private Button exitButton;
    private TextView titleTextview;     //电池信息

    private BLEMsgReceiver BLEReceiever;
    private Handler mHandler;

    private float soc,soh;                  //SOC,SOH
    private int fullCapicity;               //满容量
    private int factoryCapicity;            //标称容量
    private int availableCapicity;          //剩余容量
    private int batteryLoopCount;            //循环次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_information);
        exitButton=(Button)findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInformationActivity.this.finish();
            }
        });

        // 19 labels; position 8 is the battery status label, which the click handler below depends
        // on, so inserting or reordering labels before it changes which row opens the alarm
        // screen.
        String[] arr=new String[]{
                getString(R.string.Battery_capicity),      //电池容量
                getString(R.string.Residual_capacity),      //剩余电量
                getString(R.string.batterygroupvoltage),        //电池组电压
                getString(R.string.current),      //电池组电流
                getString(R.string.Recycle_count),       //循环次数
                getString(R.string.averageVoltage),      //平均电压

                "SOC",
                "SOH",

                getString(R.string.battereyStatus),        //电池状态
                getString(R.string.ChargeDischargestatus),
                getString(R.string.Strand_count),
                getString(R.string.temperaturesensorno),
                getString(R.string.Single_section_maximum_voltage),
                getString(R.string.Single_section_minimum_voltage),
                getString(R.string.Maximum_battery_temperature),
                getString(R.string.Minimum_battery_temperature),
                getString(R.string.voltageDiff),
                getString(R.string.BatteryDiff),
                getString(R.string.batteryserialno)
        };

        infoList= Arrays.asList(arr);
        //初始化列表
        AlarmRecyclerView = (RecyclerView)findViewById(R.id.recycleDeviceInfo);
        //1.设置布局管理器
        AlarmRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        //2.创建适配器，并且设置
        mSocadapter = new deviceInfoAdapter(infoList,null,this);
        AlarmRecyclerView.setAdapter(mSocadapter);
        // Labels are handed to the adapter before clearData; values arrive later through
        // setColValue in the receiver.
        mSocadapter.addDevices(infoList);
        mSocadapter.clearData();

        mSocadapter.setOnItemClickListener(new deviceInfoAdapter.OnItemClickListener() {
            @Override
            public void onClick(int i) {
                Log.e("click", "click" + i);
                //保护状态
                if (i == 8) {
                    // Opens the alarm detail screen for the battery status row; clicks on any
                    // other position are only logged.
                    Intent intent = new Intent(DeviceInformationActivity.this, AlarmDetailActivity.class);
                    startActivity(intent);
                }
            }
        });

        //定义TextView
        titleTextview=(TextView)findViewById(R.id.TextviewTitle);
        titleTextview.setText(getString(R.string.batteryinfo));

        //接收广播
        BLEReceiever = new BLEMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handstart.home");
        // Registered as not exported, so only broadcasts from within this app are delivered; the
        // TYPE extra then selects the handling.
        ContextCompat.registerReceiver(this, BLEReceiever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // request device info periodically
        mHandler = new Handler();
        // The first request goes out after 100 ms. The runnable then reposts itself every 2000 ms:
        // 100, 2100, 4100 ms, and so on, until onDestroy removes it.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                 Intent intent = new Intent("com.handerstarBMS.DATA");
                 intent.putExtra("TYPE", "DeviceInfo");
                 // setPackage limits delivery of the request to receivers inside this app's own
                 // package.
                 intent.setPackage(getPackageName());
                 sendBroadcast(intent);
                 mHandler.postDelayed(this, 2000);
            }
         },100);
    }


    @Override
    public void onDestroy() {
        unregisterReceiver(BLEReceiever);
        // Passing null removes every pending callback on this handler, which is what stops the
        // self-reposting poll; without it requests would keep going out after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class BLEMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String intent_type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + intent_type);
                // Values are written by position: entry a of deviceInfoList goes to row a, so a
                // list of 19 values covers each label exactly once.
                if (intent_type.equals("DEVICEINFO_DATA")) {
                    Bundle bundle = intent.getBundleExtra("bundle");
                    List<String> arrayList= (List<String>) bundle.getSerializable("deviceInfoList");

                    for (int a=0;a<arrayList.size();a++)
                    {
                        String tmpString = arrayList.get(a);
                        mSocadapter.setColValue(a, tmpString);
                    }
                    mSocadapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Formats with at most two decimals and no trailing zeros, e.g. 12.5f gives "12.5" and 3.0f
     * gives "3".
     */
    private String decFormat(float mydouble){
        DecimalFormat df = new DecimalFormat("#.##");
        String fnum = df.format(mydouble);
        return fnum;
    }
}
