/*
 * Reads a device's configuration through broadcasts exchanged with a BLE layer and shows it in an
 * expandable list of setting groups. A Handler chain sends one hex read command per second for
 * steps 0 to 6, and marks the start and end of the sync on a separate action. Replies come back
 * through DATAMsgReceiver into updateUI, which routes each frame by its third byte and by
 * queryOrder, the step counter it shares with the chain. Decoded numbers go straight into the
 * adapter, raw reply strings are kept and handed over together at step 7, and write replies raise
 * a success or failure dialog.
 */
package cn.com.evvarix.handerstarbms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.com.evvarix.handerstarbms.Adapter.MyExpandableListViewAdapter;
import cn.com.evvarix.handerstarbms.Utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class WriteConfigActivity extends AppCompatActivity {

    private Button exitButton, refreshButton;
    private TextView titleTextview;
    private ExpandableListView mExpandableListView = null;
    private MyExpandableListViewAdapter mAdapter = null;
    private List<String> mGroupNameList = null;
    private List<List<String>> mItemNameList = null;
    /**
     * isReadSafteyData turns true once the first 0x82 frame is decoded; viewIsVisible gates every
     * step of the query chain.
     */
    private boolean isReadSafteyData, viewIsVisible;

    /**
     * Latest values decoded from reply frames; each new frame overwrites them before they are
     * passed to the adapter.
     */
    private int sleepMode, balanceMode, coolMode, heatMode,
            serialCount, resistanceValue, resistanceCount, preChargeDischargeTime,batteryCapacity,loopCount;

    private Handler mHandler;

    private Runnable queryRunnable;
    private DATAMsgReceiver BLEReceiever;
    /**
     * 0 means no chain is running; 1 to 7 is the next step to run, which updateUI also uses to
     * tell which command a reply answers.
     */
    private int queryOrder = 0;
    public ProgressBar mProgressBar;
    /**
     * Raw hex of each reply kind, kept until step 7 passes all seven to the adapter; any reply
     * that never came is still null then.
     */
    String bleData42,bleData44,bleData45,bleData46,bleData47,bleData34,bleData41 ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 退出按钮
        exitButton = findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
//刷新按钮
        refreshButton = findViewById(R.id.buttonRefresh);
        titleTextview = findViewById(R.id.TextviewTitle);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an idle chain is restarted, so repeated taps cannot run two chains on the
                // shared counter.
                if (queryOrder == 0){
                    refresh();
                }

            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //初始化列表
        this.mExpandableListView = (ExpandableListView) this.findViewById(R.id.recycleDevicelist);
        // 去掉默认带的箭头
        this.mExpandableListView.setGroupIndicator(null);
        // 初始化数据
        initData();
        // 创建adapter
        mAdapter = new MyExpandableListViewAdapter(this, mGroupNameList, mItemNameList);
        mExpandableListView.setAdapter(mAdapter);

        // 设置点击事件
        this.mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean ret;
                final String selected = mGroupNameList.get(groupPosition);
                if (selected.isEmpty()) {
                    ret = true;
                } else {
                    ret = false;
                }
                return ret;
            }
        });
        // 设置点击事件
        this.mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning false leaves child clicks to the list's default handling.
                return false;
            }
        });
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter filterData = new IntentFilter();
        filterData.addAction("com.handerstarBMS.DATA");
        // Not exported, so broadcasts from other apps do not reach this receiver; it is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, BLEReceiever, filterData, ContextCompat.RECEIVER_NOT_EXPORTED);

        isReadSafteyData = false;
        mHandler = new Handler();
        // Each run performs one step of the sync, then reposts itself one second later until step
        // 7 is done.
        queryRunnable = new Runnable() {
            @Override
            public void run() {
                // While the screen is hidden the step does nothing and is not reposted, so the
                // chain halts with queryOrder left at its current step.
                if (viewIsVisible)
                {
                    Log.e("query","query older" + queryOrder);
                    String bleSataString = "";
                    switch (queryOrder){
                        case 0:
                            bleSataString = "0103231c00048e4b";
                            // Step 0 also announces the start of the sync on the home action.
                            Intent intentCMD = new Intent("com.handstart.home");
                            intentCMD.putExtra("TYPE", "SYNC_CONFIG_START");
                            sendBroadcast(intentCMD);
                            break;
                        case 1:
                            bleSataString = "0103d115000c6d37" ;
                            break;
                        case 2:
                            bleSataString = "010323180004cf8a";
                            break;
                        case 3:
                            bleSataString = "0103210000418fc6";
                            break;
                        case 4:
                            bleSataString = "0103232000184f8e";
                            break;
                        case 5:
                            bleSataString = "0103231000084e4d";
                            break;
                        case 6:
                            bleSataString = "0103230000084f88";
                            break;
                        case 7:
                            // Step 7 sends no command; it hands every stored reply to the adapter
                            // and announces the end of the sync.
                            mAdapter.setStringdata(bleData46,bleData34,bleData45,bleData41,bleData47,bleData44,bleData42);
                            mAdapter.notifyDataSetChanged();
                            Intent intentEnd = new Intent("com.handstart.home");
                            intentEnd.putExtra("TYPE", "SYNC_CONFIG_END");
                            sendBroadcast(intentEnd);
                            break;
                        default:
                            bleSataString = "0103d0000026fcd0" ;

                            break;

                    }

                    // Only steps 0 to 6 send a read command.
                    if (queryOrder < 7) {
                        Intent intent = new Intent("com.handerstarBMS.BLE");
                        intent.putExtra("TYPE", "WRITE");
                        intent.putExtra("DATA", bleSataString);
                        sendBroadcast(intent);
                    }
                    queryOrder++;

                    // After step 7 the counter reaches 8 and is reset to 0, which ends the chain
                    // and unlocks the list; with refresh's first delay the last step runs about
                    // eight seconds after refresh.
                    if (queryOrder > 7) {
                        queryOrder = 0;
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mExpandableListView.setEnabled(true);
                    }else {
                        // wait 1 second before the next query
                        mHandler.postDelayed(this, 1000);
                    }

                }
            }
        };

        mProgressBar = findViewById(R.id.progressbar);
        // The list stays disabled until a full chain has completed.
        mExpandableListView.setEnabled(false);
    }

    /**
     * Builds 18 group titles and 18 child lists at matching indexes; the first group has eight
     * items and each other group has one.
     */
    private void initData() {
        this.mGroupNameList = new ArrayList<String>();
        this.mGroupNameList.add(getString(R.string.basic_setting));
        this.mGroupNameList.add(getString(R.string.Dormancy_function));
        this.mGroupNameList.add(getString(R.string.Heating_function));
        this.mGroupNameList.add(getString(R.string.Condensation_function));
        this.mGroupNameList.add(getString(R.string.Equilibrium_function));
        this.mGroupNameList.add(getString(R.string.Single_section_overvoltage));
        this.mGroupNameList.add(getString(R.string.Single_low_pressure));
        this.mGroupNameList.add(getString(R.string.Total_pressure_overvoltage));
        this.mGroupNameList.add(getString(R.string.Total_pressure_low));
        this.mGroupNameList.add(getString(R.string.Charge_overcurrent));
        this.mGroupNameList.add(getString(R.string.Discharge_overcurrent));
        this.mGroupNameList.add(getString(R.string.Over_temperature_charging));
        this.mGroupNameList.add(getString(R.string.Charging_low_temperature));
        this.mGroupNameList.add(getString(R.string.Discharge_over_temperature));
        this.mGroupNameList.add(getString(R.string.Discharge_low_temperature));
        this.mGroupNameList.add(getString(R.string.MOS_over_temperature));
        this.mGroupNameList.add(getString(R.string.Pressure_difference_is_too_large));
        this.mGroupNameList.add(getString(R.string.Low_electricity_consumption));


        this.mItemNameList = new ArrayList<List<String>>();

        List<String> childList = new ArrayList<String>();
        childList.add("mos继电器设置");
        childList.add("电池设置");
        childList.add("串数");
        childList.add("电池包容量");
        childList.add("循环次数");
        childList.add("预充时间");
        childList.add("采样电阻阻值");
        childList.add("采样电阻数量");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("休眠功能");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("加热功能");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("冷凝功能");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("均衡功能");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("单节过压");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("单节低压");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("总压过压");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("总压低压");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("充电过流");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("放电过流");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("充电过温");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("充电低温");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("放电过温");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("放电低温");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("MOS过温");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("压差过大");
        this.mItemNameList.add(childList);

        childList = new ArrayList<String>();
        childList.add("电量过低");
        this.mItemNameList.add(childList);
    }

    @Override
    public void onDestroy() {
        // Sends the end-of-sync notice even when the chain already finished or was halted.
        unregisterReceiver(BLEReceiever);
        // 停止同步配置数据
        Intent intentCMD = new Intent("com.handstart.home");
        intentCMD.putExtra("TYPE", "SYNC_CONFIG_END");
        sendBroadcast(intentCMD);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Halts the chain at its next scheduled step.
        viewIsVisible = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        viewIsVisible = true;
        // The chain restarts from the current queryOrder, which is 0 on first start or after a
        // finished chain, and otherwise the step where onStop halted it.
        refresh();
        super.onResume();
    }

    private void refresh(){
        // Old values are cleared so the list does not show data from a previous read while the new
        // one runs.
        mAdapter.clearData();

        mProgressBar.setVisibility(View.VISIBLE);
        titleTextview.setText(getString(R.string.Config_device));
        // A step still queued from before the screen was left is dropped, so one chain runs.
        mHandler.removeCallbacks(queryRunnable);
        mHandler.postDelayed(queryRunnable, 1000);
    }

    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only DID_UPDATE_DATA frames are decoded; connection changes are ignored.
            if (!(intent == null)) {
                intent.getAction();
                String type = intent.getStringExtra("TYPE");
                if (type.equals("DID_UPDATE_DATA")) {
                    String bledata = intent.getStringExtra("DATA");
                    updateUI(bledata);
                    Log.e("data", "Read data2: " + bledata);
                } else if (type.equals("CONNECT_STATUS_CHANGED")) {
                    // connection state changes need no handling here
                }
            }
        }
    }

    //update UI
    private void updateUI(String data) {
        // Each byte is masked to 0 to 255 so that 0xFF reads as 255, not -1.
        byte[] bytes = Utils.hexToBytes(data);
        int[] datas = new int[bytes.length];
        for(int i=0; i<bytes.length; i++) {
            datas[i] = bytes[i] & 0xff;
        }
        int dataLen = datas.length;
        // Frames shorter than three bytes are dropped, since every branch below reads the third
        // byte.
        if (dataLen < 3) return;

        // Needs 133 bytes: 13 rows of 10 bytes from offset 3, each holding five big-endian 16-bit
        // values; row 1, col 2 reads bytes 17 and 18, so 0x01, 0xF4 gives 500.
        if(datas[2] == 0x82 && dataLen >= 3 + 13 * 10){ //安全阀数据
            for (int row = 0; row < 13; row++) {
                for (int col = 0; col < 5; col++) {
                    int index = 3 + row * 10 + col * 2;
                    int value = datas[index] * 256 + datas[index+1];

                    mAdapter.setSafteValue(row,col,value);
                }
            }
            bleData41 = data;
            if (isReadSafteyData == false)
            {
                isReadSafteyData = true;
            }

        }


        // Neither this branch nor the 0x82 branch returns, so such frames still reach the
        // write-reply checks at the end.
        if(datas[2] == 24 && dataLen >= 9){ //处理器模式
            int h =  datas[3];
            int l=  datas[4];

            int mode0 = datas[7] * 256  + datas[8];

            // Each mode keeps its masked bit rather than 0 or 1; for mode0 0x0260, sleep is
            // 0x0200, cool 0x0040, heat 0x0020 and balance 0.
            sleepMode = mode0 & 0x0200;
            balanceMode = mode0 & 0x08000;
            coolMode = mode0& 0x0040;
            heatMode = mode0& 0x0020;

            mAdapter.setMode(sleepMode,balanceMode,coolMode,heatMode);
            bleData34 = data;
            Log.e("data", "read bledata34");
        }

        // queryOrder is raised right after a command is sent, so a reply that arrives within the
        // one-second gap is seen with the next step's number: step 0's reply at 1, step 2's at 3,
        // step 5's at 6 and step 6's at 7.
        if(datas[2] == 48){
            bleData47 = data;
            Log.e("data", "read bledata47");
            return;
        }else if(datas[2] == 16 && queryOrder == 6){
            bleData44 = data;
            Log.e("data", "read bledata44");
            return;
        }else if(datas[2] == 16 && queryOrder == 7){
            bleData42 = data;
            Log.e("data", "read bledata42");
            return;
        } else if( datas[2] == 8 && queryOrder == 1){
            // Four big-endian words at bytes 3 to 10 need 11 bytes; bytes 0x00, 0x10 give a serial
            // count of 16.
            if (dataLen < 11) return;
            serialCount = datas[3] * 256 + datas[4];
            resistanceValue = datas[5] * 256 + datas[6];
            resistanceCount = datas[7] * 256 + datas[8];
            preChargeDischargeTime = datas[9] * 256 + datas[10];

            mAdapter.set46(serialCount,resistanceValue,resistanceCount,preChargeDischargeTime);
            bleData46 = data;
            Log.e("data", "read bledata46");
            return;
        }else if(datas[2] == 8 && queryOrder == 3){
            if (dataLen < 7) return;
            // Integer division drops the remainder: 0x03, 0xE7 is 999, stored as 99.
            batteryCapacity = (datas[3] * 256 + datas[4])/10;
            loopCount = datas[5] * 256 + datas[6];
            mAdapter.set45(batteryCapacity,loopCount);
            bleData45 = data;
            Log.e("data", "read bledata45");
            return;
        }


        // write responses: success or error function codes
        if (datas[1] == 0x10 || datas[1] == 0x06){
            String[] items = {getString(R.string.Confirm)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Parameter_setting_succeeded));
            // The single item's handler is empty; tapping it just closes the dialog.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }else if(datas[1] == 0x90 || datas[1] == 0x86){
            String[] items = {getString(R.string.Confirm)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Parameter_setting_failed));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }

    }
}
