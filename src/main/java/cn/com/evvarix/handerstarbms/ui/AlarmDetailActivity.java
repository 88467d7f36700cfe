/*
 * Shows two lists of alarm labels, hardware faults and battery protection, in one RecyclerView,
 * and switches between them with two tab buttons that also toggle an indicator view under each
 * tab. onCreate builds both label lists from string resources, wires the buttons, registers a
 * local broadcast receiver and finally selects the battery tab. While the activity lives, each
 * matching broadcast carries a list of current values that is written into the adapter by index,
 * whichever label list is on screen. onDestroy unregisters the receiver that onCreate registered.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.alarmAdapter;
import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmDetailActivity extends AppCompatActivity{
    private List<String> alarmList;
    private List<String> batteryInfoList;
    private alarmAdapter mAlarmadapter;
    private RecyclerView AlarmRecyclerView;
    private Button hardwareButton;      //硬件
    private Button batteryButton;       //电池
    private Button exitButton;
    private TextView tvTitle;
    private TextView tvHardwaremessage;     //硬件信息
    private TextView tvBatteryInfo;         //电池保护信息
    private View hardwareInentify;
    private View batteryIdentify;
    /**
     * Holds the most recent realtime list from the receiver; it is replaced on each matching
     * broadcast.
     */
    private ArrayList<String> alarmRealtimeDataList;
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it only
     * receives broadcasts sent through that same local manager.
     */
    private BLEMsgReceiver PReceiever;      //接收返回数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);
        tvTitle=(TextView)findViewById(R.id.TextviewTitle);
        tvTitle.setText(getString(R.string.warningMessage));

        tvHardwaremessage=(TextView)findViewById(R.id.textViewHardwareerror);
        tvHardwaremessage.setText(getString(R.string.hardwareAlarm));

        tvBatteryInfo=(TextView)findViewById(R.id.textViewBatteryProtect);
        tvBatteryInfo.setText(getString(R.string.batteryAlarm));

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // 23 hardware fault labels; their order sets the row positions the adapter is given while
        // the hardware tab is shown.
        String[] arr1=new String[]{
                getString(R.string.ComError_AFE1),getString(R.string.ComError_AFE2),
                getString(R.string.ComError_Can),getString(R.string.ComError_E2P),
                getString(R.string.ComError_SPI),getString(R.string.ComError_Upper),
                getString(R.string.ComError_Client1),getString(R.string.ComError_Screen),
                getString(R.string.ComError_Wifi),getString(R.string.bluetoothdevice),
                getString(R.string.ComError_App),getString(R.string.short_circuit),
                getString(R.string.Error_StoreE2P),getString(R.string.Error_HSE),
                getString(R.string.Error_LSE),getString(R.string.Error_Flash),
                getString(R.string.Equilibrium),getString(R.string.Error_ADC),
                getString(R.string.Heating),getString(R.string.condensation),
                getString(R.string.Res5),getString(R.string.Res6),
                getString(R.string.Error_CBC_DSG),
        };

        // 13 battery protection labels, the list shown when the screen opens.
        String[] arr2=new String[]{
                getString(R.string.Single_section_overvoltage),getString(R.string.Single_low_pressure),
                getString(R.string.Total_pressure_overvoltage),getString(R.string.Total_pressure_low),
                getString(R.string.Charge_overcurrent),getString(R.string.Discharge_overcurrent),
                getString(R.string.Over_temperature_charging),getString(R.string.Charging_low_temperature),
                getString(R.string.Discharge_over_temperature),getString(R.string.Discharge_low_temperature),
                getString(R.string.Vdelta_0p),getString(R.string.Res),
                getString(R.string.MOS_over_temperature)
        };

        // Arrays.asList returns fixed-size lists backed by the arrays, so adding or removing items
        // would throw UnsupportedOperationException; here they are only read and passed to the
        // adapter.
        alarmList= Arrays.asList(arr1);
        batteryInfoList=Arrays.asList(arr2);

        //初始化列表
        AlarmRecyclerView = (RecyclerView)findViewById(R.id.recycleProtectInfo);
        //1.设置布局管理器
        AlarmRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        //2.创建适配器，并且设置
        mAlarmadapter = new alarmAdapter(alarmList,null,this);
        // The adapter is filled with the hardware labels and clearData is then called; the list
        // actually shown on open is chosen by the tab setup at the end of onCreate.
        AlarmRecyclerView.setAdapter(mAlarmadapter);
        mAlarmadapter.addDevices(alarmList);
        mAlarmadapter.clearData();
        //硬件
        hardwareInentify=findViewById(R.id.inditifyViewHardware);
        batteryIdentify=findViewById(R.id.inditifyViewBattery);
        // This state is overridden at the end of onCreate, where the battery tab becomes the
        // selected one.
        batteryIdentify.setVisibility(View.INVISIBLE);

        hardwareButton=(Button)findViewById(R.id.buttonHardwareError);
        // Selecting a tab swaps which indicator is visible and hands the matching label list to
        // the adapter; notifyDataSetChanged is needed so the RecyclerView redraws the new rows.
        hardwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hardwareInentify.setVisibility(View.VISIBLE);
                batteryIdentify.setVisibility(View.INVISIBLE);
                mAlarmadapter.addDevices(alarmList);        //使用硬件信息列表
                mAlarmadapter.notifyDataSetChanged();
            }
        });

        exitButton=(Button)findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmDetailActivity.this.finish();

            }
        });

        //电池
        batteryButton=(Button)findViewById(R.id.buttonBatteryError);
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hardwareInentify.setVisibility(View.INVISIBLE);
                batteryIdentify.setVisibility(View.VISIBLE);
                mAlarmadapter.addDevices(batteryInfoList);          //使用电池信息列表
                mAlarmadapter.notifyDataSetChanged();
            }
        });

        //接收广播
        PReceiever = new BLEMsgReceiver();
        IntentFilter filter = new IntentFilter();
        // Only intents carrying this action reach the receiver; the TYPE extra then decides how
        // each one is handled.
        filter.addAction("com.aashop.homeya.broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(PReceiever, filter);

        // The battery tab is selected on open, so the hardware list only appears after the
        // hardware button is clicked.
        hardwareInentify.setVisibility(View.INVISIBLE);
        batteryIdentify.setVisibility(View.VISIBLE);
        mAlarmadapter.addDevices(batteryInfoList);          //使用电池信息列表
        mAlarmadapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would keep writing into
        // the adapter of an activity that has finished.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(PReceiever);
        super.onDestroy();
    }

    private class BLEMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String intent_type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + intent_type);
                // Only the alarmRealtimeDataList type is handled; any other TYPE is logged and
                // ignored.
                if (intent_type.equals("alarmRealtimeDataList")) {
                    Bundle bundle = intent.getBundleExtra("bundle");
                    alarmRealtimeDataList = (ArrayList<String>) bundle.getSerializable("alarmRealtimeDataList");

                    // Index a of the received list is passed as the adapter position, e.g. a list
                    // of three values sends positions 0, 1 and 2; values are applied whichever
                    // label list is currently showing.
                    for (int a = 0; a < alarmRealtimeDataList.size(); a++) {
                        String tmpString = alarmRealtimeDataList.get(a);

                        mAlarmadapter.setColValue(a, tmpString);
                    }
                    mAlarmadapter.notifyDataSetChanged();
                }
            }
        }
    }
}
