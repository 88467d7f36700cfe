/*
 * Drives the home screen of a battery monitor. A one-second handler loop broadcasts a fixed query
 * string on the BLE action while connected. DATAMsgReceiver passes each returned hex frame to
 * updateUI, which decodes big-endian 16-bit fields into the fields below; refreshNewUI and
 * syncAlarmAdapter then redraw the gauges and status. HomeMsgReceiver answers requests from other
 * screens by broadcasting SOC, label, protection, device-info and log data built from those same
 * fields. Log lines go into a SQLite table opened by initSql, and connection state, SOC and the
 * Tx/Rx counters are shared with MainActivity.
 */
package cn.com.obmemex.xbms.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.alarmAdapter;
import cn.com.evvarix.handerstarbms.Adapter.cellAdapter;
import cn.com.obmemex.xbms.MainActivity;
import cn.com.obmemex.xbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.obmemex.xbms.ui.AlarmDetailActivity;
import cn.com.obmemex.xbms.ui.DeviceInformationActivity;
import cn.com.obmemex.xbms.ui.DeviceListActivity;
import cn.com.evvarix.handerstarbms.ui.home.HomeViewModel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the last decoded frame in plain fields that every display and broadcast method reads, so
 * their values are those of the most recent frame that passed the length check; before any frame
 * arrives, numeric fields keep Java's zero defaults.
 */
public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    private List<String> collectionList;
    private boolean isConnected;
    private TextView detailTextview;
    private int queryOrder = 0;
    private boolean viewIsVisible;
    private RecyclerView CollectionRecyclerView;
    private Button deviceStatusButton;
    private Button bluetoothButton;
    private int temperatureCount;
    private ArrayList<String> alarmRealtimeDataList;
    private int alarmData;
    private int protectionData;
    private int errorStatusData;
    private float soc;
    private float soh;
    private int availableCapicity;
    private int fullCapicity;
    private int factoryCapicity;
    private float batteryLoopCount;
    private float environmenTemperature2;
    private float environmenTemperature3;
    private float current;
    private float batteryHighTemperature;
    private float batteryLowTemperature;
    private float totalPressure;
    private int systemStatusData;
    /**
     * Per-probe temperatures in °C with 32 slots; updateUI clamps the probe count to this length,
     * so a larger count in a frame cannot index past it.
     */
    private float[] temperatureSensor = new float[32];
    /**
     * Per-cell voltages in mV; updateUI clamps serialCount to 32, so only slots 0 to serialCount-1
     * hold values from the current frame.
     */
    private int[] serialVoltage = new int[32];

    private HomeMsgReceiver HomeReceiever;
    private int VcellMax;
    private int Vcellmin;
    private int averageVoltage;
    private float environmentTemperature1;
    /**
     * One 0/1 balance flag per cell, filled from two 16-bit words: the bits of the first word
     * cover cells 0-15, and the bits of the second cover cells 16-31.
     */
    private int[] serialBalance = new int[32];
    private RecyclerView cellRecyclerView;
    private List<String> cellList;
    private AssetManager assetManager;
    private int differentialPressure;
    private ArrayList<String> deviceInfoDataList;
    private DATAMsgReceiver BLEReceiever;
    private cellAdapter mCelladapter;
    private alarmAdapter mAlarmadapter;
    /**
     * Set by updateUI on each full frame. currentChg holds the current when the charge flag bit is
     * set, and currentDsg holds it when the discharge flag bit is set; otherwise both stay 0.
     * Display code uses currentChg > 0 to choose the sign it shows.
     */
    float currentChg;
    float currentDsg;
    private MainActivity mActivity;
    private boolean cellDisplayOn = false;
    private Button alarmDetailbutton;
    private Button chargingStatusButton;
    private Button dischargingStatusButton;
    /**
     * A value of 0 selects the MOS label set in setTopSectionDisplayItems; any other value selects
     * the relay labels.
     */
    private int isRelayMode = 0;
    private MediaPlayer player = null;
    private TextView titleTextview;
    private Button switchButton;
    private Button protectButton;
    /**
     * Set when playback starts and cleared by the completion listener, so playSound does not
     * restart a clip that is still playing.
     */
    private boolean isPlayerplaying = false;
    private Handler mHandler;
    private Runnable queryRunnable;
    private boolean isMute;
    private Button mutebutton;
    private TextView tvBatteryStatusTitle;
    private TextView tvBatteryStatusValue;
    private TextView tvChargeSwitchTitle;
    private ImageView ivChargeSwitch;
    private TextView tvChargeSwitchValue;
    private TextView tvDischargeTitle;
    private ImageView ivDischargeSwitch;
    private TextView tvDischargeValue;
    private TextView tvDiffTitle;
    private TextView tvDiffValue;
    private TextView tvVoltageRangetitle;
    private TextView tvVoltageRangeValue;
    private Button socButton;
    private TextView tvCurrentTitle;
    private TextView tvCurrentValue;
    private TextView tvAvailableBatteryTitle;
    private TextView tvAvailableBatteryValue;
    private TextView tvTemperatureTitle;
    private TextView tvTemperature;
    private TextView tvVoltageTitle;
    private TextView tvVoltageValue;
    private TextView tvMore;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout statusLayout;
    private Button englishbutton;
    private Button chineseButton;
    private ImageView pointImageview;
    private ImageView imVoltage;
    private ImageView imTemperature;
    /**
     * Number of connected ticks between log writes. It is read from preferences in onResume,
     * stored as text, and parsed again on every loop tick.
     */
    private String logInterval;
    private List<String> logListArray;
    private SQLiteDatabase db ;
    private TextView tvSoc;
    private boolean hiddenPageShow;
    private String language;
    private List<String> protectionArray = new ArrayList<>();
    private String logStatus = "NO";
    private String soundStatus = "NO";
    /**
     * Counts connected ticks since the last log write and resets to 0 whenever it reaches
     * logInterval.
     */
    private int curLogCount = 0;
    /**
     * Set by a CLEARPROTECTION request and consumed by the next loop tick, which clears it and
     * schedules one extra write 500 ms later.
     */
    private boolean isNeedForClearProtectRecord = false;
    private boolean isSyncConfig = false;


    private int serialCount = 0;
    /**
     * Serial string taken from the 20 bytes at frame indices 207..226; it stays empty until the
     * first full frame arrives.
     */
    private String batterySn = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        // MainActivity keeps the inflated home view across fragment recreation, so the widgets are
        // reused. A cached view must first be detached from its old parent, because a view can
        // have only one parent.
        MainActivity mMainactivity = (MainActivity) getActivity();
        View root = mMainactivity.getHomeView();
        if (root != null) {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        } else {
            root = inflater.inflate(R.layout.fragment_home, container, false);
            mMainactivity.setHomeView(root);
            pointImageview = (ImageView) root.findViewById(R.id.imageViewPointer);
            tvSoc = (TextView) root.findViewById(R.id.textViewSOC);

            // Runs only on first inflation: one second later the pointer is set to -71 degrees,
            // the zero-SOC end of the dial (see updateUI). getWidth is 0 before layout, so calling
            // displaySoc at once would pivot at the corner. The null check drops the call if the
            // fragment has left its activity.
            Handler handler=new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            displaySoc(-71);
                        }
                    });
                }
            },1000);
        }
        ////////////////////////////////////BUTTONS/////////////////////////////////////////////////////////////////


        pointImageview = (ImageView) root.findViewById(R.id.imageViewPointer);
        // Looked up again because, when the cached view is reused, the branch above is skipped,
        // and these fields must point at that view's widgets.
        tvSoc = (TextView) root.findViewById(R.id.textViewSOC);

        bottomLayout = (ConstraintLayout) root.findViewById(R.id.constraintLayoutBottom);
        chineseButton = (Button) root.findViewById(R.id.buttonChinese);
        // Each language button stores the choice, swaps the resource locale, and then re-reads
        // every localized label through refreshUI. Both buttons start hidden.
        chineseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putString("language", "cn", getActivity());
                changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                refreshUI();
            }
        });
        chineseButton.setVisibility(View.INVISIBLE);
        englishbutton = (Button) root.findViewById(R.id.buttonEnglish);
        englishbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putString("language", "en", getActivity());
                changeAppLanguage(Locale.ENGLISH);
                refreshUI();
            }
        });
        englishbutton.setVisibility(View.INVISIBLE);


        statusLayout = (ConstraintLayout) root.findViewById(R.id.constraintLayoutStatus);
        // Tapping the status area, or the status button below, opens the alarm detail screen.
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentNew = new Intent(getActivity(), AlarmDetailActivity.class);
                startActivity(intentNew);
            }
        });
        imVoltage = (ImageView) root.findViewById(R.id.imageViewVoltage);
        // Both the voltage and temperature icons open the per-cell list; tapping any row closes it
        // again.
        imVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCellInfo();
            }
        });
        imTemperature = (ImageView) root.findViewById(R.id.imageViewTemperature);
        imTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCellInfo();
            }
        });

        bottomLayout.setVisibility(View.INVISIBLE);

        tvMore = (TextView) root.findViewById(R.id.textViewMore);
        tvMore.setText(getActivity().getString(R.string.click));

        tvTemperatureTitle = (TextView) root.findViewById(R.id.textViewTemperature);
        tvTemperatureTitle.setText(getActivity().getString(R.string.Temperature));
        tvCurrentTitle = (TextView) root.findViewById(R.id.textViewCurrent);


        tvAvailableBatteryTitle = (TextView) root.findViewById(R.id.textViewAvailBatteryTtile);
        tvAvailableBatteryTitle.setVisibility(View.INVISIBLE);
        tvAvailableBatteryTitle.setText(getActivity().getString(R.string.Residual_capacity));
        tvAvailableBatteryValue = (TextView) root.findViewById(R.id.textViewAvailBatteryValue);
        tvCurrentTitle.setText(getActivity().getString(R.string.current) + "(A)");
        tvTemperature = (TextView) root.findViewById(R.id.textViewTemperatureValue);

        tvTemperatureTitle.setVisibility(View.INVISIBLE);

        ivChargeSwitch = (ImageView) root.findViewById(R.id.imageViewChargeSwitch);
        ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));

        ivDischargeSwitch = (ImageView) root.findViewById(R.id.imageViewDischargeSwitch);
        ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));

        tvCurrentValue = (TextView) root.findViewById(R.id.textViewCurrentValue);
        tvCurrentTitle.setVisibility(View.INVISIBLE);
        tvVoltageValue = (TextView) root.findViewById(R.id.textViewVoltageValue);
        tvBatteryStatusValue = (TextView) root.findViewById(R.id.textViewBatteryStatusValue);
        tvVoltageRangeValue = (TextView) root.findViewById(R.id.textViewVoltageRangeValue);
        tvDiffValue = (TextView) root.findViewById(R.id.textViewVoltageDiffValue);
        tvVoltageTitle = (TextView) root.findViewById(R.id.textViewVoltage);
        tvVoltageTitle.setVisibility(View.INVISIBLE);
        tvVoltageTitle.setText(getActivity().getString(R.string.voltage) + "(V)");
        tvChargeSwitchTitle = (TextView) root.findViewById(R.id.textViewCharing);
        tvChargeSwitchTitle.setText(getActivity().getString(R.string.chargeSwitch));
        tvDischargeTitle = (TextView) root.findViewById(R.id.textViewDischarging);
        tvDischargeTitle.setText(getActivity().getString(R.string.dischargeSwitch));
        tvBatteryStatusTitle = (TextView) root.findViewById(R.id.textViewDeviceStatus);
        tvBatteryStatusTitle.setText(getActivity().getString(R.string.battereyStatus));
        tvVoltageRangetitle = (TextView) root.findViewById(R.id.textViewVoltageRangeTitle);
        tvVoltageRangetitle.setText(getActivity().getString(R.string.voltageRange));
        tvDiffTitle = (TextView) root.findViewById(R.id.textViewVoltageDiffTitle);
        tvDiffTitle.setText(getActivity().getString(R.string.differential_pressure));

        mutebutton = (Button) root.findViewById(R.id.buttonMute);


        chargingStatusButton = (Button) root.findViewById(R.id.buttonDeviceCharging);
        dischargingStatusButton = (Button) root.findViewById(R.id.buttonDischarging);
        // Both switch buttons start with the "on" background until the first full frame sets them
        // in refreshNewUI.
        chargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        dischargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);

        deviceStatusButton = (Button) root.findViewById(R.id.buttonStatus);
        deviceStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentNew = new Intent(getActivity(), AlarmDetailActivity.class);
                startActivity(intentNew);
            }
        });
        // Toggles mute and swaps the icon; playSound checks isMute before starting the clip.
        mutebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMute) {
                    isMute = true;
                } else {
                    isMute = false;
                }
                updateMuteIconStatus();
            }
        });

        titleTextview = (TextView) root.findViewById(R.id.TextviewTitle);
        detailTextview = (TextView) root.findViewById(R.id.textViewDetail);
        titleTextview.setText("");

        // Kept as a field so the loop and the receivers can update MainActivity's shared sendCount
        // and receieveCount counters.
        mActivity = (MainActivity) getActivity();
        alarmDetailbutton = (Button) root.findViewById(R.id.buttonAlarmDetail);
        alarmDetailbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentNew = new Intent(getActivity(), DeviceInformationActivity.class);
                startActivity(intentNew);
            }
        });
        alarmDetailbutton.setText(getActivity().getString(R.string.more));


        bluetoothButton = (Button) root.findViewById(R.id.buttonBluetooth);
        // Broadcasts a DISCONNECT request on the BLE action before opening the device list screen.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "DISCONNECT");
                getActivity().sendBroadcast(intent);

                Intent intentNew = new Intent(getActivity(), DeviceListActivity.class);
                startActivity(intentNew);
            }
        });
        // Connection state and the last SOC are copied from MainActivity, so a recreated fragment
        // starts with what the activity already holds; DATAMsgReceiver keeps isConnected current
        // after this.
        isConnected = mActivity.isConnected;
        soc = mMainactivity.soc;

        if (((MainActivity) getActivity()).isConnected) {
            bluetoothButton.setBackgroundResource(R.mipmap.btn_bluetooth);
        } else {
            bluetoothButton.setBackgroundResource(R.mipmap.graybluetoothicon);
        }

        switchButton = (Button) root.findViewById(R.id.buttonSwitch);
        // Toggles the per-cell list. When the list is shown, notifyDataSetChanged makes the rows
        // reflect the latest voltages and temperatures.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cellDisplayOn) {
                    cellDisplayOn = true;
                    cellRecyclerView.setVisibility(View.VISIBLE);
                    mCelladapter.notifyDataSetChanged();
                } else {
                    cellDisplayOn = false;
                    cellRecyclerView.setVisibility(View.INVISIBLE);
                }
            }
        });
        switchButton.setVisibility(View.INVISIBLE);

        // onCreateView can run more than once for the same fragment, so any older receiver is
        // unregistered first; otherwise two receivers would each run updateUI for every frame.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (BLEReceiever != null) getActivity().unregisterReceiver(BLEReceiever);
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.DATA");
        ContextCompat.registerReceiver(getActivity(), BLEReceiever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        ////////////////////////////////////LIST/////////////////////////////////////////////////////////////////
        cellRecyclerView = (RecyclerView) root.findViewById(R.id.recycleCell);
        cellRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is filled through its per-slot setters, both below and in updateUI, rather
        // than through the list passed here.
        mCelladapter = new cellAdapter(cellList, null, getActivity());
        cellRecyclerView.setAdapter(mCelladapter);
        // Tapping any cell row hides the list again.
        mCelladapter.setOnItemClickListener(new cellAdapter.OnItemClickListener() {

            public void onClick(int position) {
                cellDisplayOn = false;
                cellRecyclerView.setVisibility(View.INVISIBLE);

            }
        });


        collectionList = new ArrayList<String>();
        alarmRealtimeDataList = new ArrayList<String>();
        deviceInfoDataList = new ArrayList<String>();

        // Replaces the empty list created just above with the label set chosen by isRelayMode.
        setTopSectionDisplayItems();
        cellList = new ArrayList<String>();

        // Seeds all 32 adapter slots with zeros, so the list shows zeros rather than stale values
        // before the first frame.
        for (int t = 0; t < 32; t++) {
            mCelladapter.setSerialVoltage(t, "0");
            mCelladapter.setBalance(t, 0);
            mCelladapter.setSerialTemperature(t, 0);
        }

        // Stops any previous loop before starting a new one. Without this, a recreated view would
        // run two loops and send every query twice per second.
        if (mHandler != null) mHandler.removeCallbacks(queryRunnable);
        mHandler = new Handler();
        // Runs once per second on the main thread. Each tick counts a send in MainActivity (shown
        // as Tx), writes the query when connected, handles a pending protection-record clear,
        // counts toward the next log write, and then reschedules itself. The loop stops only when
        // onDestroy removes the callback.
        queryRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        String queryCommnd = "01030080007ac5c1";


                        // Incremented on every tick, whether connected or not; updateUI shows this
                        // count next to the number of frames received.
                        mActivity.sendCount++;

                        if (isConnected) {
                            final Intent intent = new Intent("com.handerstarBMS.BLE");
                            intent.putExtra("TYPE", "WRITE");
                            intent.putExtra("DATA", queryCommnd);
                            if(getActivity() != null) {
                                getActivity().sendBroadcast(intent);
                            }
                        }

                        // The flag is cleared before anything else, so the clear write goes out
                        // only once per request, 500 ms after this tick's query rather than
                        // alongside it.
                        if (isNeedForClearProtectRecord) {
                            isNeedForClearProtectRecord = false;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Intent intent = new Intent("com.handerstarBMS.BLE");
                                    intent.putExtra("TYPE", "WRITE");
                                    intent.putExtra("DATA", "0106100100011d0a");
                                    if (getActivity() != null) {
                                        getActivity().sendBroadcast(intent);
                                    }
                                }
                            }, 500);
                        }
                        // With the default interval of 5, a log line is written on every fifth
                        // connected tick, about once every five seconds. The counter resets even
                        // when logging is off, so turning logging on starts a fresh interval.
                        if (isConnected) {
                            curLogCount++;
                            Log.e("home", "curLogCount order:" + curLogCount + " logInterval：" + logInterval);
                            if (curLogCount >= Integer.valueOf(logInterval)) {
                                if (logStatus.equals("YES")) writeLog();//写log
                                curLogCount = 0;
                            }
                        }
                        // Cycles through 0, 1, 2, 3, 4 and back to 0.
                        queryOrder++;
                        if (queryOrder > 4) {
                            queryOrder = 0;
                        }

                        mHandler.postDelayed(this, 1000);
                    }
                };
        // The first tick runs one second after creation.
        mHandler.postDelayed(queryRunnable, 1000);

        // The database is opened here, before the loop's first possible log write, because that
        // tick is queued one second later on this same main thread.
        initSql();
        // Draws the initial status from the current alarm fields and broadcasts them. Before any
        // frame these are all zero, which shows OK.
        syncAlarmAdapter();


        deviceStatusButton.setText("");

        // Follows the same re-registration rule as the data receiver; this receiver answers
        // requests on the home action.
        if (HomeReceiever != null) getActivity().unregisterReceiver(HomeReceiever);
        HomeReceiever = new HomeMsgReceiver();
        IntentFilter msgFilter = new IntentFilter();
        msgFilter.addAction("com.handstart.home");
        ContextCompat.registerReceiver(getActivity(), HomeReceiever, msgFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Any previous player is released before a new one is built, so its native resources are
        // not held twice. The clip is read from the APK assets and prepared asynchronously; an
        // IOException leaves the player without a source.
        if (player != null) player.release();
        player = new MediaPlayer();
        assetManager = getResources().getAssets();
        try {
            AssetFileDescriptor fd = assetManager.openFd("bbb.wav");
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            asyncPrepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e("mp", "播放完成");
                isPlayerplaying = false;
            }

        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("mp", "播放错误");
                return false;
            }
        });

        // Preferences are read here and again in onResume, so changes made on other screens apply
        // when the fragment returns.
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());
        logStatus = PrefUtils.getString("isLogOn", "NO", getActivity());

           Log.e("home","create view");
        return root;

    }

    @Override
    public void onStop() {

        // Only marks the view as hidden; the query loop keeps running while stopped and is removed
        // in onDestroy.
        viewIsVisible = false;
          final Intent intent = new Intent("com.handerstarBMS.BLE");
          intent.putExtra("TYPE", "RESET_DATA");

        Log.e("home","stop");
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Tears down what onCreateView set up: both receivers, the player, the query loop and the
        // database.
        if (HomeReceiever != null) getActivity().unregisterReceiver(HomeReceiever);
        if (BLEReceiever != null) getActivity().unregisterReceiver(BLEReceiever);
        if (player != null) {
            player.release();
            player = null;
        }
        mHandler.removeCallbacks(queryRunnable);
        if (db != null) db.close();
        Log.e("home","destory");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        viewIsVisible = true;
        logStatus = PrefUtils.getString("isLogOn", "NO", getActivity());
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());
        // Defaults to 5 ticks when the preference was never set; the value is stored as text and
        // parsed by the loop on each tick.
        logInterval = String.valueOf(PrefUtils.getInt("TimeInterval", 5, getActivity()));
        super.onResume();
    }


    /**
     * Re-reads every localized label after changeAppLanguage, because text set earlier stays in
     * the old language. It also resets the title and the online/offline line, and refreshes the
     * alarm status through syncAlarmAdapter.
     */
    private void refreshUI() {
        tvTemperatureTitle.setText(getActivity().getString(R.string.Temperature));
        tvMore.setText(getActivity().getString(R.string.click));
        alarmDetailbutton.setText(getActivity().getString(R.string.more));
        tvAvailableBatteryTitle.setVisibility(View.INVISIBLE);
        tvAvailableBatteryTitle.setText(getActivity().getString(R.string.Residual_capacity));

        tvCurrentTitle.setText(getActivity().getString(R.string.current) + "(A)");

        tvTemperatureTitle.setVisibility(View.INVISIBLE);
        tvCurrentTitle.setVisibility(View.INVISIBLE);
        tvVoltageTitle.setVisibility(View.INVISIBLE);
        tvVoltageTitle.setText(getActivity().getString(R.string.voltage) + "(V)");

        tvChargeSwitchTitle.setText(getActivity().getString(R.string.chargeSwitch));

        tvDischargeTitle.setText(getActivity().getString(R.string.dischargeSwitch));
        tvBatteryStatusTitle.setText(getActivity().getString(R.string.battereyStatus));
        tvVoltageRangetitle.setText(getActivity().getString(R.string.voltageRange));
        tvDiffTitle.setText(getActivity().getString(R.string.differential_pressure));

        // Re-attaches the same toggle behaviour as in onCreateView.
        mutebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMute) {
                    isMute = true;
                } else {
                    isMute = false;
                }
                updateMuteIconStatus();
            }
        });

        titleTextview.setText(getString(R.string.title_home));
        mActivity = (MainActivity) getActivity();
        isConnected = mActivity.isConnected;
        if (isConnected) {
            detailTextview.setText(getString(R.string.online));
        } else {
            detailTextview.setText(getString(R.string.offline));
        }

        syncAlarmAdapter();
    }

    /**
     * Pushes the decoded fields onto the gauges; updateUI calls it only at the end of a
     * full-length frame.
     */
    private void refreshNewUI() {

        DecimalFormat df = new DecimalFormat("#.##");
        DecimalFormat df1 = new DecimalFormat("#.##");
        String ret = df.format(totalPressure);
        tvVoltageValue.setText(ret + "V");
        // Fahrenheit is derived rather than read from the frame: 25.0 °C gives 32 + 25 × 1.8 = 77
        // °F, formatted to at most two decimals.
        tvTemperature.setText(batteryHighTemperature + "℃" + " / " + df1.format(32 + batteryHighTemperature * 1.8f) + "℉");

        tvDiffValue.setText(differentialPressure + "mV");
        // The range shows the minimum cell voltage, then the maximum, e.g. 3280mV~3310mV;
        // tvDiffValue shows the 30 mV difference.
        tvVoltageRangeValue.setText(Vcellmin + "mV~" + VcellMax + "mV");
        // Switch states come from bit 1 (0x0002, charge) and bit 2 (0x0004, discharge) of the
        // 16-bit system status word, which is the low byte at frame index 28. Any non-zero masked
        // value means on: status 0x0006 shows both switches open, while 0x0002 shows only charge
        // open.
        int packStatus1 = systemStatusData;
        int chargeSwitchBit = (packStatus1 & 0x0002);
        int dischargeSwitchBit = (packStatus1 & 0x0004);

        int batteryChargingStatus;
        int batteryDischargingStatus;

        if (chargeSwitchBit < 1) {
            batteryChargingStatus = 0;
        } else {
            batteryChargingStatus = 1;
        }
        if (dischargeSwitchBit < 1) {
            batteryDischargingStatus = 0;
        } else {
            batteryDischargingStatus = 1;
        }

        if (batteryChargingStatus == 1) {
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));
            chargingStatusButton.setText(getActivity().getString(R.string.statusopen));
            chargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        } else {
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchoff));
            chargingStatusButton.setText(getActivity().getString(R.string.statusclose));
            chargingStatusButton.setBackgroundResource(R.mipmap.btn_off_left_pressed);
        }

        if (batteryDischargingStatus == 1) {
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));
            dischargingStatusButton.setText(getActivity().getString(R.string.statusopen));
            dischargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        } else {
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchoff));
            dischargingStatusButton.setText(getActivity().getString(R.string.statusclose));
            dischargingStatusButton.setBackgroundResource(R.mipmap.btn_off_left_pressed);
        }
        // current holds a magnitude, because updateUI decodes the discharge case without a sign,
        // so the sign is added here. It gets "+" when the charge bit was set and "-" otherwise,
        // and zero gets no sign; for example, 2.0 A while discharging shows -2A.
        if (current == 0) {
            tvCurrentValue.setText(decFormat(current) + "A");
        } else if (currentChg > 0) {
            tvCurrentValue.setText("+" + decFormat(current) + "A");
        } else {
            tvCurrentValue.setText("-" + decFormat(current) + "A");
        }

        tvAvailableBatteryValue.setText(availableCapicity + " mAh");

    }


    /**
     * Decodes one response frame passed as a hex string. Every multi-byte field is big-endian:
     * value = byte[i] × 256 + byte[i+1]. Any frame of 3 or more bytes is counted as received and
     * redraws the pointer with the previous SOC. Only frames of at least 227 bytes are decoded,
     * after which refreshNewUI shows the new values; shorter frames leave all fields unchanged.
     */
    private void updateUI(String myString) {

        Date date = new Date();

        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        byte[] result = Utils.hexToBytes(myString);
        int[] receieveData = new int[result.length];
        // Masking with 0xff turns signed Java bytes into 0..255; for example, byte -1 becomes 255.
        for (int t = 0; t < result.length; t++) {
            receieveData[t] = result[t] & 0x00ff;
        }
        if (receieveData.length < 3) {
            Log.e("data", "length <3");
            return;
        }

        // A sendCount of -1 marks a fresh connection (set by DATAMsgReceiver). The first frame
        // after that zeroes both counters instead of counting, so Tx and Rx start together.
        if (mActivity.sendCount == -1) {
            mActivity.sendCount = 0;
            mActivity.receieveCount = 0;
        } else {
            mActivity.receieveCount++;
        }
        // While connected, the two counters replace the online text, e.g. "Tx:120 Rx:118".
        if (isConnected && mActivity.sendCount != -1) {
            detailTextview.setText("Tx:" + mActivity.sendCount + " Rx:" + mActivity.receieveCount);
        }

        mCelladapter.notifyDataSetChanged();
        syncAlarmAdapter();

        // pointer angle: SOC 0..100 maps onto 228 degrees starting at -71
        float rate = soc / 100 * 228;
        // This uses soc from the previous frame. For example, soc 50 gives a rate of 114 and an
        // angle of 43 degrees, and soc 100 gives 157 degrees.
        Log.e("Home", "soc:" + soc);
        displaySoc((int) ((double) rate - 71));

        ///////////////////////////Data section/////////////////////////////////
        if (receieveData.length < 207 + 20) {
            Log.e("data", "length too short: " + receieveData.length);
            return;
        }
        // Index 226 is the last byte read (the serial number spans 207..226), so the 227-byte
        // check covers every fixed index below. Total voltage is raw × 10 / 1000; raw 5320 gives
        // 53.2 V.
        int infoVoltage = receieveData[5] & 0x00ff;
        infoVoltage *= 256;
        infoVoltage += receieveData[6] & 0x00ff;
        totalPressure = infoVoltage;
        totalPressure *= 10;
        totalPressure /= 1000;

        // Raw current uses the same scale and is read as unsigned here; raw 250 gives 2.5 A. For
        // discharge, it is decoded again further down.
        int infoCurrent = receieveData[3] & 0x00ff;
        infoCurrent *= 256;
        infoCurrent += receieveData[4] & 0x00ff;
        current = infoCurrent;
        current *= 10;
        current /= 1000;

        // SOC is the raw value taken as a percentage. It is copied to MainActivity so a recreated
        // fragment starts from it.
        int infoSOC = receieveData[7] & 0x00ff;
        infoSOC *= 256;
        infoSOC += receieveData[8] & 0x00ff;
        soc = infoSOC;
        MainActivity mMainacitivty = (MainActivity) getActivity();
        mMainacitivty.soc = soc;
        int infoSOH = receieveData[9] & 0x00ff;
        infoSOH *= 256;
        infoSOH += receieveData[10] & 0x00ff;
        soh = infoSOH;

        // Capacities are raw × 10 in mAh; raw 1000 gives 10000 mAh.
        int infoAvailCapicity = receieveData[11] & 0x00ff;
        infoAvailCapicity *= 256;
        infoAvailCapicity += receieveData[12] & 0x00ff;
        infoAvailCapicity *= 10;
        availableCapicity = infoAvailCapicity;

        int infoFullCapicity = receieveData[13] & 0x00ff;
        infoFullCapicity *= 256;
        infoFullCapicity += receieveData[14] & 0x00ff;
        infoFullCapicity *= 10;
        fullCapicity = infoFullCapicity;

        int infoFactoryCapicity = receieveData[15] & 0x00ff;
        infoFactoryCapicity *= 256;
        infoFactoryCapicity += receieveData[16] & 0x00ff;
        infoFactoryCapicity *= 10;
        factoryCapicity = infoFactoryCapicity;

        int infoLoop = receieveData[17] & 0x00ff;
        infoLoop *= 256;
        infoLoop += receieveData[18] & 0x00ff;
        batteryLoopCount = infoLoop;

        // The alarm, protection and error words are bit fields; syncAlarmAdapter expands each one
        // into 16 flags.
        int infoAlarmData = receieveData[21] & 0x00ff;
        infoAlarmData *= 256;
        infoAlarmData += receieveData[22] & 0x00ff;
        alarmData = infoAlarmData;

        int infoProtectionData = receieveData[23] & 0x00ff;
        infoProtectionData *= 256;
        infoProtectionData += receieveData[24] & 0x00ff;
        protectionData = infoProtectionData;

        int infoErrorStatusData = receieveData[25] & 0x00ff;
        infoErrorStatusData *= 256;
        infoErrorStatusData += receieveData[26] & 0x00ff;
        errorStatusData = infoErrorStatusData;

        int infoSystemStatusData = receieveData[27] & 0x00ff;
        infoSystemStatusData *= 256;
        infoSystemStatusData += receieveData[28] & 0x00ff;
        systemStatusData = infoSystemStatusData;


        ////////////////////////////////////TEMPERATURE/////////////////////////////////////////////////////////////////////////////////////////

        int infoTemperatureSensor2 = receieveData[49] & 0x00ff;
        infoTemperatureSensor2 *= 256;
        infoTemperatureSensor2 += receieveData[50] & 0x00ff;
        environmenTemperature2 = infoTemperatureSensor2;
        // Temperatures are signed tenths of a degree. A raw value above 60000 is taken as
        // negative, and getOnesComplementCode finds its magnitude: raw 65526 gives 10, so -10 / 10
        // = -1.0 °C. A raw value of 253 gives 25.3 °C.
        if (environmenTemperature2 > 60000) {
            infoTemperatureSensor2 = receieveData[49] & 0x00ff;
            infoTemperatureSensor2 *= 256;
            infoTemperatureSensor2 += receieveData[50] & 0x00ff;
            environmenTemperature2 = getOnesComplementCode(infoTemperatureSensor2);
            environmenTemperature2 = -environmenTemperature2;
        }
        environmenTemperature2 /= 10;


        int infoTemperatureSensor3 = receieveData[51] & 0x00ff;
        infoTemperatureSensor3 *= 256;
        infoTemperatureSensor3 += receieveData[52] & 0x00ff;
        environmenTemperature3 = infoTemperatureSensor3;
        // Uses the same signed decoding as the sensor above, read from bytes 51-52.
        if (environmenTemperature3 > 60000) {
            infoTemperatureSensor3 = receieveData[51] & 0x00ff;
            infoTemperatureSensor3 *= 256;
            infoTemperatureSensor3 += receieveData[52] & 0x00ff;
            environmenTemperature3 = getOnesComplementCode(infoTemperatureSensor3);
            environmenTemperature3 = -environmenTemperature3;
        }
        environmenTemperature3 /= 10;

        //充电电流
        currentChg = 0;
        currentDsg = 0;
        // The charge and discharge flags are bits 0 and 1 of the high byte of the system status
        // word (frame index 27). The switch bits in refreshNewUI come from the low byte instead.
        int flag = receieveData[27] & 0x00ff;
        int bit0 = (flag & 0x0001);
        int bit1 = (flag & 0x0002);
        if (bit0 > 0) {
            currentChg = current;
        }
        //放电电流
        if (bit1 > 0) {
            // The discharge current is decoded as a negative 16-bit value and reduced to its
            // magnitude: raw 65336 gives 200, and 200 × 10 / 1000 = 2.0 A. current keeps this
            // positive magnitude, and refreshNewUI adds the minus sign.
            infoCurrent = receieveData[3] & 0x00ff;
            infoCurrent *= 256;
            infoCurrent += receieveData[4] & 0x00ff;
            currentDsg = current = getOnesComplementCode(infoCurrent);

            current *= 10;
            current /= 1000;
            currentDsg = current;
        }

        // Battery high and low temperatures, at bytes 45-46 and 47-48, use the same signed tenths
        // decoding.
        int infoBatteryHighTemperature = receieveData[45] & 0x00ff;
        infoBatteryHighTemperature *= 256;
        infoBatteryHighTemperature += receieveData[46] & 0x00ff;
        batteryHighTemperature = infoBatteryHighTemperature;
        if (batteryHighTemperature > 60000) {
            infoBatteryHighTemperature = receieveData[45] & 0x00ff;
            infoBatteryHighTemperature *= 256;
            infoBatteryHighTemperature += receieveData[46] & 0x00ff;
            batteryHighTemperature = getOnesComplementCode(infoBatteryHighTemperature);
            batteryHighTemperature = -batteryHighTemperature;
        }
        batteryHighTemperature /= 10;

        int infoBatteryLowTemperature = receieveData[47] & 0x00ff;
        infoBatteryLowTemperature *= 256;
        infoBatteryLowTemperature += receieveData[48] & 0x00ff;
        batteryLowTemperature = infoBatteryLowTemperature;

        if (batteryLowTemperature > 60000) {
            infoBatteryLowTemperature = receieveData[47] & 0x00ff;
            infoBatteryLowTemperature *= 256;
            infoBatteryLowTemperature += receieveData[48] & 0x00ff;
            batteryLowTemperature = getOnesComplementCode(infoBatteryLowTemperature);
            batteryLowTemperature = -batteryLowTemperature;
        }
        batteryLowTemperature /= 10;


        // Reset before summing so the average covers only this frame's cells.
        averageVoltage = 0;

        // The cell and probe counts are clamped to the 32-slot arrays, so a count of 40 reads only
        // 32 cells.
        serialCount = receieveData[37] & 0x00ff;
        serialCount *= 256;
        serialCount += receieveData[38] & 0x00ff;
        serialCount = Math.min(serialCount, serialVoltage.length);


        temperatureCount = receieveData[43] & 0x00ff;
        temperatureCount *= 256;
        temperatureCount += receieveData[44] & 0x00ff;
        temperatureCount = Math.min(temperatureCount, temperatureSensor.length);


        // Cell t sits at index (0x9b - 128) × 2 + 3 + 2t = 57 + 2t, so cell 0 uses bytes 57-58 and
        // cell 31 uses bytes 119-120. The average uses integer division: 3300, 3310 and 3305 mV
        // sum to 9915, giving 3305.
        for (int t = 0; t < serialCount; t++) {
            int voltage = receieveData[((0x009b - 128) * 2) + 3 + t * 2] & 0x00ff;
            voltage *= 256;
            voltage += receieveData[((0x009b - 128) * 2) + 3 + t * 2 + 1] & 0x00ff;
            serialVoltage[t] = voltage;
            mCelladapter.setSerialVoltage(t, String.valueOf(serialVoltage[t]));
            averageVoltage += voltage;
        }
        // Guards the division when the frame reports zero cells; the average then stays 0.
        if (serialCount > 0) {
            averageVoltage /= serialCount;
        }

        int infoVcellMax = receieveData[39] & 0x00ff;
        infoVcellMax *= 256;
        infoVcellMax += receieveData[40] & 0x00ff;
        VcellMax = infoVcellMax;

        int infoVcellMin = receieveData[41] & 0x00ff;
        infoVcellMin *= 256;
        infoVcellMin += receieveData[42] & 0x00ff;
        Vcellmin = infoVcellMin;

        // Uses the max and min words reported in the frame, not the decoded cells; 3310 and 3280
        // give 30 mV.
        differentialPressure = VcellMax - Vcellmin;

        // Probe t sits at (0xbb - 128) × 2 + 3 + 2t = 121 + 2t, so probes span bytes 121..184 at
        // most. Each probe uses the signed tenths decoding described above.
        for (int t = 0; t < temperatureCount; t++) {
            long temp = receieveData[((0x00bb - 128) * 2) + 3 + t * 2] & 0x00ff;
            temp *= 256;
            temp += receieveData[((0x00bb - 128) * 2) + 3 + t * 2 + 1] & 0x00ff;
            if (temp > 60000) {
                temp = getOnesComplementCode((int) temp);
                temp = -temp;
            }
            temperatureSensor[t] = temp;
            temperatureSensor[t] /= 10;
            mCelladapter.setSerialTemperature(t, temperatureSensor[t]);

        }
        // Adapter slots 6, 7 and 8 are overwritten after the loop with the environment readings,
        // replacing any probe values decoded for those indices.
        mCelladapter.setSerialTemperature(6, environmentTemperature1);
        mCelladapter.setSerialTemperature(7, environmenTemperature2);
        mCelladapter.setSerialTemperature(8, environmenTemperature3);


        // Balance words sit at bytes 147-148 (cells 0-15) and 149-150 (cells 16-31). Bit t of each
        // word sets one cell's flag; for example, info0 = 0x0005 marks cells 0 and 2.
        int bit = 1;
        int info0 = receieveData[147] & 0x00ff;
        info0 *= 256;
        info0 += receieveData[148] & 0x00ff;

        int info1 = receieveData[149] & 0x00ff;
        info1 *= 256;
        info1 += receieveData[150] & 0x00ff;

        for (int t = 0; t < 16; t++) {
            serialBalance[t] = ((info0 & bit) > 0) ? 1 : 0;
            mCelladapter.setBalance(t, serialBalance[t]);
            bit <<= 1;
        }
        bit = 1;
        for (int t = 0; t < 16; t++) {
            serialBalance[t + 16] = ((info1 & bit) > 0) ? 1 : 0;
            mCelladapter.setBalance(t + 16, serialBalance[t + 16]);
            bit <<= 1;
        }

        // The 20 serial bytes at indices 207..226 become a string decoded with the platform
        // default charset.
        byte[] snBytes = new byte[20];
        for (int t = 0; t < 20; t++) {
            snBytes[t] = (byte) (receieveData[207 + t] & 0x00ff);
        }
//获得电池序列号
        batterySn = new String(snBytes);
        mCelladapter.notifyDataSetChanged();
        refreshNewUI();
    }



    /**
     * Expands the three status words into 48 "0"/"1" strings in a fixed order: entries 0-15 are
     * alarmData bits 0-15, entries 16-31 are errorStatusData, and entries 32-47 are
     * protectionData. For alarmData 0x0003, the first two entries are "1". The list goes out as a
     * local broadcast. The status label is then chosen with protection or error first, alarm
     * second and OK last; each check returns early, so only one label is set.
     */
    private void syncAlarmAdapter() {
        alarmRealtimeDataList.clear();

        int bit = 0x01;
        for (int t = 0; t < 16; t++) {
            int status = ((alarmData & bit) > 0) ? 1 : 0;
            alarmRealtimeDataList.add(String.valueOf(status));
            bit <<= 1;
        }
        bit = 0x01;
        for (int t = 0; t < 16; t++) {
            int status = ((errorStatusData & bit) > 0) ? 1 : 0;
            alarmRealtimeDataList.add(String.valueOf(status));
            bit <<= 1;
        }
        bit = 0x01;
        for (int t = 0; t < 16; t++) {
            int status = ((protectionData & bit) > 0) ? 1 : 0;
            alarmRealtimeDataList.add(String.valueOf(status));
            bit <<= 1;
        }
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "alarmRealtimeDataList");
        String[] ss = {String.valueOf(soc), String.valueOf(soh), String.valueOf(availableCapicity), String.valueOf(fullCapicity), String.valueOf(factoryCapicity), String.valueOf(batteryLoopCount)};


        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmRealtimeDataList", alarmRealtimeDataList);
        intent.putExtra("bundle", bundle);

        // This is a local broadcast, so only receivers registered with LocalBroadcastManager in
        // this process get the list, not the global receivers in this class.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        // Any non-zero protection or error word shows the protection label, even when alarms are
        // also set.
        if ((protectionData + errorStatusData) > 0) {
            tvBatteryStatusValue.setText(getActivity().getString(R.string.proection));
            deviceStatusButton.setText(getActivity().getString(R.string.proection));
            deviceStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_2);

            return;
        }

        if (alarmData > 0) {
            tvBatteryStatusValue.setText(getActivity().getString(R.string.statusERROR));
            deviceStatusButton.setText(getActivity().getString(R.string.statusERROR));
            deviceStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_1);

            return;
        }

        tvBatteryStatusValue.setText(getActivity().getString(R.string.statusOK));
        deviceStatusButton.setText(getActivity().getString(R.string.statusOK));
        deviceStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
    }

    /**
     * Builds 21 display strings in a fixed order, where each position stands for one quantity.
     * They are broadcast globally on the home action with TYPE DEVICEINFO_DATA; this class's own
     * HomeMsgReceiver also receives it but has no branch for that type. It is triggered by a
     * DeviceInfo message on the data action.
     */
    private void syncDeviceInfo() {
        deviceInfoDataList.clear();
        deviceInfoDataList.add(String.valueOf(fullCapicity) + "mAh");
        deviceInfoDataList.add(String.valueOf(availableCapicity) + "mAh");
        deviceInfoDataList.add(String.valueOf(totalPressure) + "V");
        // Applies the same sign rule as refreshNewUI but uses the plain float text, e.g. "-2.0A".
        if (current == 0) {
            deviceInfoDataList.add(String.valueOf(current) + "A");
        } else if (currentChg > 0) {
            deviceInfoDataList.add("+" + String.valueOf(current) + "A");
        } else {
            deviceInfoDataList.add("-" + String.valueOf(current) + "A");
        }

        deviceInfoDataList.add(String.valueOf((int) batteryLoopCount));
        deviceInfoDataList.add(String.valueOf(averageVoltage) + "mV");
        deviceInfoDataList.add(String.valueOf(soc + "%"));
        deviceInfoDataList.add(String.valueOf(soh) + "%");
        // Copies the label that syncAlarmAdapter last set, so it is in the current language.
        deviceInfoDataList.add(String.valueOf(tvBatteryStatusValue.getText().toString()));

        // Error overrides charge, and charge overrides the default of discharge; with zero current
        // and no error, it still reads discharge.
        String chargeStatus = getActivity().getString(R.string.discharge);
        if (currentChg > 0) {
            chargeStatus = getActivity().getString(R.string.charge);
        }
        if (errorStatusData > 0) {
            chargeStatus = getActivity().getString(R.string.systemerror);
        }
        deviceInfoDataList.add(String.valueOf(chargeStatus));
        deviceInfoDataList.add(String.valueOf(serialCount));
        deviceInfoDataList.add(String.valueOf(temperatureCount));
        deviceInfoDataList.add(String.valueOf(VcellMax) + "mV");
        deviceInfoDataList.add(String.valueOf(Vcellmin) + "mV");
        deviceInfoDataList.add(String.valueOf(batteryHighTemperature) + "℃");
        deviceInfoDataList.add(String.valueOf(batteryLowTemperature) + "℃");
        deviceInfoDataList.add(String.valueOf(environmenTemperature2) + "℃");
        deviceInfoDataList.add(String.valueOf(environmenTemperature3) + "℃");
        deviceInfoDataList.add(String.valueOf(differentialPressure) + "mV");

        // Spread between the battery's high and low temperatures, shown with at most one decimal:
        // 30.5 - 22.0 gives "8.5℃".
        DecimalFormat df = new DecimalFormat("#.#");
        String ret = df.format(batteryHighTemperature - batteryLowTemperature);

        deviceInfoDataList.add(String.valueOf(ret) + "℃");

        //get device sn
        deviceInfoDataList.add(batterySn);

        Intent intentInfo = new Intent("com.handstart.home");
        intentInfo.putExtra("TYPE", "DEVICEINFO_DATA");

        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceInfoList", deviceInfoDataList);
        intentInfo.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intentInfo);
    }


    /**
     * Chooses the label list that sendAlarmData later broadcasts: 16 labels with three MOS entries
     * when isRelayMode is 0, otherwise 17 labels with four relay entries. The isAdded check guards
     * getString, which needs an attached context. Arrays.asList returns a fixed-size list, so
     * nothing can be added to it.
     */
    private void setTopSectionDisplayItems() {
        if (!isAdded()) {
            return;
        }
        if (isRelayMode == 0) {
            String[] collectionQueryType = {"SOC", getString(R.string.total_voltage), getString(R.string.current), getString(R.string.Startup),
                    getString(R.string.prefill_MOS),
                    getString(R.string.charge_MOS),
                    getString(R.string.discharge_MOS), getString(R.string.differential_pressure), getString(R.string.Single_section_maximum_voltage), getString(R.string.Single_section_minimum_voltage), getString(R.string.No_of_single_highest_voltage_cell), getString(R.string.No_of_single_lowest_voltage_cell), getString(R.string.Maximum_battery_temperature), getString(R.string.Minimum_battery_temperature), getString(R.string.Residual_capacity), getString(R.string.Full_capacity)};
            collectionList = Arrays.asList(collectionQueryType);
        } else {
            String[] collectionQueryType = {"SOC", getString(R.string.total_voltage), getString(R.string.current), getString(R.string.Startup),
                    getString(R.string.pre_Relay),
                    getString(R.string.main_Relay),
                    getString(R.string.charge_Relay),
                    getString(R.string.discharge_Relay),
                    getString(R.string.differential_pressure), getString(R.string.Single_section_maximum_voltage), getString(R.string.Single_section_minimum_voltage), getString(R.string.No_of_single_highest_voltage_cell), getString(R.string.No_of_single_lowest_voltage_cell), getString(R.string.Maximum_battery_temperature), getString(R.string.Minimum_battery_temperature), getString(R.string.Residual_capacity), getString(R.string.Full_capacity)};
            collectionList = Arrays.asList(collectionQueryType);
        }
    }


    /**
     * Builds one log line: a timestamp, each cell numbered from 1 in mV, total voltage, charge and
     * discharge current, SOC, residual capacity, each probe numbered from 0 in °C, and then the
     * two environment readings, ending in a newline. All values come from the last full frame. The
     * isAdded check guards the getString calls.
     */
    private void writeLog() {
        if (!isAdded()) {
            return;
        }
        String coreVoltage = "[" + getCurtime() + "] ";

        for (int t = 0; t < serialCount; t++) {
            coreVoltage += " " + getString(R.string.the) + (t + 1) + ": " + serialVoltage[t] + "mV";
        }

        coreVoltage += " " + getString(R.string.total_voltage) + " " + totalPressure + "V " + getString(R.string.chargeCurrent) + ":" + currentChg + "A " + getString(R.string.dischargeCurrent) + ":" + currentDsg + "A ";

        coreVoltage += " SOC:" + soc + "% " + getString(R.string.Residual_capacity) + ":" + availableCapicity + "mAh ";

        for (int t = 0; t < temperatureCount; t++) {
            coreVoltage += " " + getString(R.string.Temperature_probes) + t + ": " + temperatureSensor[t] + "℃";
        }
        coreVoltage += " " + getString(R.string.mostemperature) + ": " + environmenTemperature2 + "℃";
        coreVoltage += " " + getString(R.string.externaltemperature) + ": " + environmenTemperature3 + "℃";

        coreVoltage += "\n";
        insertLogData(coreVoltage);
        Log.e("home", "writelog" + coreVoltage);

    }

    //打开数据库，并创建表
    private void initSql() {

       // Opens bms.db in the app's database directory, creating the directory if it is missing;
       // any earlier handle is closed first, so recreating the view does not leave one open. The
       // table holds an autoincrement id, the log text and its time string. It is created only
       // when absent, so existing logs survive.
       File file = getActivity().getDatabasePath("bms.db");
        File dbParentDir = file.getParentFile();
        if (!dbParentDir.exists()) {
            dbParentDir.mkdirs();
        }
        if (db != null) db.close();
        db = SQLiteDatabase.openOrCreateDatabase(dbParentDir.getPath() + "/bms.db", null);
        String sql = "create table if not exists logData(_id integer primary key autoincrement,"
                + "logDataItem text ,"
                + "logTime varchar(30))";
        db.execSQL(sql);
    }

    /**
     * 添加一条日志记录到数据库表
     */
    private void insertLogData(String logItem) {
        // The values are bound as arguments, so quotes inside the log text need no escaping.
        String sql = "insert into logData(logDataItem, logTime) values(?,?)";
        Date date = new Date();

        // logTime uses a fixed-width, zero-padded, year-first pattern, so sorting the text by
        // logTime in queryLogFileList matches time order.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        String sim = simpleDateFormat.format(date);
        Log.e("md", "时间sim为： " + sim);
        Object[] mValue = new Object[]{logItem, sim};
        Log.e("insert", sql);

        db.execSQL(sql, mValue);
    }

    private void delete() {
        // Empties the table but keeps it, so later inserts work without calling initSql again;
        // AUTOINCREMENT ids continue from where they were.
        String sql = "delete from logData";

        Log.e("delete", sql);
        db.execSQL(sql);

    }


    /**
     * Reads at most the 500 newest rows by logTime and sends only their log text (column 1) as a
     * local broadcast with TYPE RETURNLOGDATA. The list is rebuilt on every call. It runs when a
     * LOG request arrives.
     */
    public void queryLogFileList() {

        logListArray = new ArrayList<String>();

        String sql = "select * from logData ORDER BY logTime DESC limit 500   ";

        Cursor cursor = db.rawQuery(sql, null);
        Log.e("查询", "开始查询");
        // moveToFirst returns false for an empty table, which leaves the list empty, but the
        // broadcast is still sent.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int id = cursor.getInt(0);
                String logSTR = cursor.getString(1);
                logListArray.add(logSTR);
            }
        }
        cursor.close();
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "RETURNLOGDATA");

        String[] ss = {String.valueOf(soc), String.valueOf(soh), String.valueOf(availableCapicity), String.valueOf(fullCapicity), String.valueOf(factoryCapicity), String.valueOf(batteryLoopCount)};


        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) logListArray);
        intent.putExtra("bundle", bundle);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Formats with at most two decimals and no trailing zeros: 2.0 gives "2", 2.5 gives "2.5", and
     * 2.456 gives "2.46".
     */
    private String decFormat(float data) {
        DecimalFormat df = new DecimalFormat("#.##");
        String ret = df.format(data);
        return ret;
    }


    /**
     * Broadcasts six strings in a fixed order: SOC, SOH, available capacity, full capacity,
     * factory capacity and cycle count. It is sent globally, unlike the alarm list and log data,
     * which go through LocalBroadcastManager.
     */
    private void sendSocData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "SOC_DATA");
        String[] ss = {String.valueOf(soc), String.valueOf(soh), String.valueOf(availableCapicity), String.valueOf(fullCapicity), String.valueOf(factoryCapicity), String.valueOf(batteryLoopCount)};
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) Arrays.asList(ss));
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Sends the label list from setTopSectionDisplayItems, not the alarm bit values.
     */
    private void sendAlarmData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_ARARM");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) collectionList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    private void sendProtectionData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_PROTECTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) protectionArray);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Starts the alarm clip unless it is muted, already playing or released. The completion
     * listener clears isPlayerplaying, so each start covers one full play.
     */
    private void playSound() {
        if (isMute) {
            return;
        }
        if (isPlayerplaying) {
            return;
        }
        if (player == null) {
            return;
        }
        isPlayerplaying = true;
        Log.e("home", "play sound start");
        player.start();
    }


    /**
     * prepareAsync returns at once and finishes preparing in the background; setDataSource must
     * have been called first, as onCreateView does.
     */
    private void asyncPrepare() {
        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            }
        });
    }

    private void updateMuteIconStatus() {
        // getResources needs an attached fragment, hence the isAdded check.
        if (!isAdded()) {
            return;
        }
        if (!isMute) {
            mutebutton.setBackground(getResources().getDrawable(R.drawable.audio));
        } else {
            mutebutton.setBackground(getResources().getDrawable(R.drawable.mute));
        }
    }

    /**
     * Uses a 24-hour clock with second precision. This text starts each log line and is separate
     * from the logTime that insertLogData stores.
     */
    private String getCurtime() {
        Date date = new Date();
        String time = date.toLocaleString();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sim = simpleDateFormat.format(date);
        return sim;
    }


    /**
     * Answers requests that other screens send on the home action. Each TYPE maps to one reply or
     * flag, and unmatched types are ignored. The checks are separate ifs, but a given TYPE matches
     * at most one of them.
     */
    private class HomeMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + type);

                if (type.equals("SOC")) {
                    sendSocData();
                }

                //alarm list
                if (type.equals("ALARM")) {
                    sendAlarmData();
                }

                if (type.equals("LOG")) {
                    queryLogFileList();
                }

                if (type.equals("PROTECTION")) {
                    sendProtectionData();

                }

                if (type.equals("CLEARLOG")) {
                    delete();
                }

                // Only sets the flag; the next loop tick sends the clear write.
                if (type.equals("CLEARPROTECTION")) {
                    isNeedForClearProtectRecord = true;

                }
                // Sets isSyncConfig on the start message and clears it on the end message.
                if (type.equals("SYNC_CONFIG_START")) {
                    isSyncConfig = true;
                }
                if (type.equals("SYNC_CONFIG_END")) {
                    isSyncConfig = false;
                }


            }
        }
    }

    /**
     * Handles traffic from the BLE bridge on the data action. Frames go to updateUI, DeviceInfo
     * requests go to syncDeviceInfo, and connection changes update isConnected, which gates the
     * loop's writes and log counting.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getStringExtra("TYPE");

                if (type.equals("DID_UPDATE_DATA")) {
                    String newData = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + newData);
                    updateUI(newData);
                }

                if (type.equals("DeviceInfo")) {
                    syncDeviceInfo();
                }


                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String status = intent.getStringExtra("STATUS");
                    // Setting sendCount to -1 flags the new connection, so updateUI zeroes both
                    // counters on the first frame.
                    if (status.equals("CONNECTED")) {
                        String deviceName = intent.getStringExtra("NAME");
                        Log.e("ble", "device connected");
                        // The UI changes only while the fragment is attached, but isConnected is
                        // updated regardless, so the loop's writes follow the connection even
                        // without a view.
                        if (isAdded()) {
                            detailTextview.setText(getString(R.string.online));
                            bluetoothButton.setBackgroundResource(R.mipmap.btn_bluetooth);
                        }
                        isConnected = true;
                        mActivity.sendCount = -1;
                        mActivity.receieveCount = 0;
                        // Without a device name, the title stays as it was.
                        if (deviceName != null && isAdded()) {
                            titleTextview.setText(deviceName);
                        }
                    }

                    if (status.equals("DISCONNECTED")) {
                        Log.e("ble", "device disconnected");
                        isConnected = false;
                        if (isAdded()) {
                            detailTextview.setText(getString(R.string.offline));
                            titleTextview.setText(getString(R.string.Config_device));
                            bluetoothButton.setBackgroundResource(R.mipmap.graybluetoothicon);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rotates the pointer about its centre to the given angle in degrees and prints soc using its
     * float text, e.g. "50.0%". Width and height are 0 before layout, which would put the pivot at
     * the corner.
     */
    private void displaySoc(int angle) {
        pointImageview.setPivotX(pointImageview.getWidth() / 2);
        pointImageview.setPivotY(pointImageview.getHeight() / 2);
        pointImageview.setRotation(angle);

        tvSoc.setText(soc+"%");
    }

    private void setCellRecyclerViewPosition() {
    }

    /**
     * Swaps the locale on the fragment's Resources so later getString calls return the target
     * language; labels already on screen keep their text until refreshUI sets them again. From API
     * 17 it uses setLocale, and below that the locale field.
     */
    public void changeAppLanguage(Locale target) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(target);
        } else {
            configuration.locale = target;
        }
        getResources().updateConfiguration(configuration, metrics);
    }


    /**
     * Does the same as the show branch of the switch button: it marks the list as shown, makes it
     * visible and refreshes its rows.
     */
    private void showCellInfo() {
        cellDisplayOn = true;
        cellRecyclerView.setVisibility(View.VISIBLE);
        mCelladapter.notifyDataSetChanged();
    }

    /**
     * Flips each digit of trueCode's binary text, which has no leading zeros, and adds 1. For the
     * 16-bit value 65526 (1111111111110110), the flipped digits are 1001 = 9, so it returns 10.
     * Callers negate the result when they need the sign.
     */
    public static long getOnesComplementCode(long trueCode) {
        // 返回码
        long ones = 0;

        StringBuilder str = new StringBuilder();

        String trueCodeBinary = Long.toBinaryString(trueCode);

        if (!TextUtils.isEmpty(trueCodeBinary)) {
            // split("") yields one string per digit, and anything other than 0 or 1 is skipped.
            String[] strings = trueCodeBinary.split("");

            for (int i = 0;i < strings.length; i++) {
                String s = strings[i];

                if (s.equals("0")) {
                    str.append("1");
                } else if (s.equals("1")) {
                    str.append("0");
                }

            }

            String codeByte = str.toString();

            if (!TextUtils.isEmpty(codeByte)) {
                ones = Long.valueOf(codeByte, 2);
            }
        }

        return ones+1;
    }
}
