/*
 * Shows a two-tab list of battery alarm, error and protection states. One adapter holds either the
 * 32 hardware labels or the 16 protection labels, and values from a local broadcast are written
 * into it. Each received list is kept in alarmRealtimeDataList, so a tab switch can apply it again
 * without waiting for the next broadcast. The visibility of batteryIdentify also records which tab
 * is showing, and the receiver reads it to pick the index mapping. The screen opens on the battery
 * tab, and the receiver is unregistered in onDestroy.
 */
package cn.com.obmemex.xbms.ui;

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
import cn.com.obmemex.xbms.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmDetailActivity extends AppCompatActivity {

    private TextView tvTitle;
    private RecyclerView AlarmRecyclerView;
    private alarmAdapter mAlarmadapter;
    private List<String> alarmList;
    private BLEMsgReceiver PReceiever;
    private Button exitButton;
    /**
     * Last list received; it stays null until the first broadcast arrives, which is why both tab
     * loops check it.
     */
    private ArrayList<String> alarmRealtimeDataList;
    private List<String> batteryInfoList;
    private TextView tvHardwaremessage;
    private TextView tvBatteryInfo;
    private Button hardwareButton;
    private Button batteryButton;
    /**
     * Tab markers. Only one is visible at a time, and batteryIdentify's visibility decides how
     * list entries map to adapter slots.
     */
    private View hardwareInentify;
    private View batteryIdentify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);

        tvTitle = (TextView) findViewById(R.id.TextviewTitle);
        tvTitle.setText(getString(R.string.warningMessage));
        tvHardwaremessage = (TextView) findViewById(R.id.textViewHardwareerror);
        tvHardwaremessage.setText(getString(R.string.hardwareAlarm));
        tvBatteryInfo = (TextView) findViewById(R.id.textViewBatteryProtect);
        tvBatteryInfo.setText(getString(R.string.proection));

        Intent intent = getIntent();
        Bundle bundle=getIntent().getExtras();

        // The 32 rows of the hardware tab: the 16 alarm labels come first, then 16 error labels,
        // matching list entries 0 to 31.
        String[] alarmQueryType = { getString(R.string.alarmbit0),getString(R.string.alarmbit1),getString(R.string.alarmbit2),getString(R.string.alarmbit3),getString(R.string.alarmbit4),
                getString(R.string.alarmbit5),getString(R.string.alarmbit6),getString(R.string.alarmbit7),getString(R.string.alarmbit8),getString(R.string.alarmbit9),
                getString(R.string.alarmbit10),getString(R.string.alarmbit11),getString(R.string.alarmbit12),getString(R.string.alarmbit13),getString(R.string.alarmbit14),
                getString(R.string.alarmbit15),getString(R.string.errorbit0),getString(R.string.errorbit1),getString(R.string.errorbit2),getString(R.string.errorbit3),
                getString(R.string.errorbit4),getString(R.string.errorbit5),getString(R.string.errorbit6),getString(R.string.errorbit7),getString(R.string.errorbit8),
                getString(R.string.errorbit6),getString(R.string.errorbit6),getString(R.string.errorbit6),getString(R.string.errorbit6),getString(R.string.errorbit6),
                getString(R.string.errorbit6),getString(R.string.errorbit9)};

        // 16 battery protection labels, one for each of values 32 to 47 of the incoming list.
        String[] alarmQueryBattery = {getString(R.string.protectionbit0),getString(R.string.protectionbit1),getString(R.string.protectionbit2),getString(R.string.protectionbit3),getString(R.string.protectionbit4),
                                      getString(R.string.protectionbit5),getString(R.string.protectionbit6),getString(R.string.protectionbit7),getString(R.string.protectionbit8),getString(R.string.protectionbit9),
                                      getString(R.string.protectionbit10),getString(R.string.protectionbit11),getString(R.string.protectionbit12),getString(R.string.protectionbit13),getString(R.string.protectionbit14),
                                      getString(R.string.protectionbit15) };

        // Arrays.asList gives fixed-size lists backed by the two arrays.
        alarmList = Arrays.asList(alarmQueryType);
        batteryInfoList = Arrays.asList(alarmQueryBattery);
        AlarmRecyclerView = (RecyclerView) findViewById(R.id.recycleProtectInfo);
        AlarmRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts on the hardware labels; the battery labels replace them at the end of
        // onCreate.
        mAlarmadapter = new alarmAdapter(alarmList, null,this);

        AlarmRecyclerView.setAdapter(mAlarmadapter);
        mAlarmadapter.addDevices(alarmList);
        mAlarmadapter.clearData();

        hardwareInentify = (View)findViewById(R.id.inditifyViewHardware);
        batteryIdentify= (View)findViewById(R.id.inditifyViewBattery);
        batteryIdentify.setVisibility(View.INVISIBLE);

        hardwareButton = (Button)findViewById(R.id.buttonHardwareError);
        hardwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both tabs share one adapter, so the label list is swapped and the values are
                // written again for the tab now showing.
                hardwareInentify.setVisibility(View.VISIBLE);
                batteryIdentify.setVisibility(View.INVISIBLE);
                mAlarmadapter.addDevices(alarmList);
                // Index t maps straight to row t, so entry 5 fills the sixth hardware row.
                for (int t = 0; alarmRealtimeDataList != null && t < alarmRealtimeDataList.size(); t++) {
                    mAlarmadapter.setColValue(t, alarmRealtimeDataList.get(t));
                }
                mAlarmadapter.notifyDataSetChanged();
            }
        });

        exitButton = (Button) findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        batteryButton = (Button)findViewById(R.id.buttonBatteryError);
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hardwareInentify.setVisibility(View.INVISIBLE);
                batteryIdentify.setVisibility(View.VISIBLE);
                mAlarmadapter.addDevices(batteryInfoList);
                // Starting at 32 skips the alarm and error values. For example, entry 35 lands in
                // slot 26, the fourth battery row.
                for (int t = 32; alarmRealtimeDataList != null && t < alarmRealtimeDataList.size(); t++) {
                    mAlarmadapter.setColValue(t - 9, alarmRealtimeDataList.get(t));
                }
                mAlarmadapter.notifyDataSetChanged();
            }
        });

        PReceiever = new BLEMsgReceiver();
        IntentFilter PReceiverFilter = new IntentFilter();
        PReceiverFilter.addAction("com.aashop.homeya.broadcast");
        // LocalBroadcastManager only delivers broadcasts sent through the same manager in this
        // process, so the sender must use it with this action.
        LocalBroadcastManager.getInstance(this).registerReceiver(PReceiever, PReceiverFilter);

        // Opens on the battery tab, the same state batteryButton sets but with no values, since
        // none have arrived yet.
        hardwareInentify.setVisibility(View.INVISIBLE);
        batteryIdentify.setVisibility(View.VISIBLE);

        mAlarmadapter.addDevices(batteryInfoList);
        mAlarmadapter.notifyDataSetChanged();
    }

    //Destroy
    @Override
    public void onDestroy() {
        // Unregistering here stops broadcasts from writing into the adapter of a closed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(PReceiever);

        super.onDestroy();
    }

    //Data Receiver
    private class BLEMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // TYPE selects the message kind; only alarmRealtimeDataList is handled.
                String type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + type);

                if (type.equals("alarmRealtimeDataList")) {
                    Bundle mBundle = intent.getBundleExtra("bundle");

                    // The list is stored as well as shown so the tab buttons can apply it again
                    // later.
                    alarmRealtimeDataList = (ArrayList) mBundle.getSerializable("alarmRealtimeDataList");
                    // The list holds 16 alarm, 16 error and 16 protection values. Entry t goes into
                    // slot t for the hardware tab's 32 rows. The battery tab has fewer than 20 rows,
                    // so alarmAdapter reads it from slot 23 on: while it shows, protection values
                    // 32 to 47 go to slots 23 to 38.
                    boolean battery = batteryIdentify.getVisibility() == View.VISIBLE;
                    for (int t = battery ? 32 : 0; t < alarmRealtimeDataList.size(); t++) {
                        String value = alarmRealtimeDataList.get(t);

                        mAlarmadapter.setColValue(battery ? t - 9 : t, value);
                    }
                    // One full refresh after every slot for the current tab has been written.
                    mAlarmadapter.notifyDataSetChanged();
                }
            }
        }
    }
}
