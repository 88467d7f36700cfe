/*
 * Shows live readings from a battery pack's monitoring device on the home screen. It polls the
 * device once a second through broadcasts to a BLE layer and decodes the hex frames that come
 * back. A Handler runnable sends one of five fixed query strings per tick, and DATAMsgReceiver
 * hands each reply to updateUI. updateUI checks the frame's CRC, picks the frame kind by the byte
 * at index 2, fills shared fields and then pushes them into the collection, cell and alarm views.
 * HomeMsgReceiver answers requests from other screens with SOC, alarm, protection and log data,
 * and can pause polling or queue a clear-protection write. Snapshots go into a local SQLite table
 * on a counter driven by the poll, and an alarm sound can play while any protection flag is set.
 */
package cn.com.evvarix.handerstarbms.ui.home;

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
import cn.com.evvarix.handerstarbms.Adapter.myCollectionAdapter;
import cn.com.evvarix.handerstarbms.MainActivity;
import cn.com.evvarix.handerstarbms.ProtectActivity;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.ui.AlarmDetailActivity;
import cn.com.evvarix.handerstarbms.ui.DeviceInformationActivity;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import cn.com.evvarix.handerstarbms.ui.socActivity;

import com.yzq.zxinglibrary.android.CaptureActivity;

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
 * Receivers, the poll runnable, the media player and the database handle are created in
 * onCreateView and released in onDestroy. All parsed values live in fields, so a frame of one kind
 * is shown together with values left by earlier frames of other kinds.
 */
public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    private ConstraintLayout bottomLayout;
    private TextView detailTextview;
    private TextView titleTextview;
    /**
     * Receives "com.handerstarBMS.DATA" broadcasts that carry reply frames, device info requests
     * and connection changes.
     */
    private DATAMsgReceiver BLEReceiever;
    /**
     * Receives "com.handstart.home" requests sent by other screens.
     */
    private HomeMsgReceiver HomeReceiever;
    /**
     * Runs the once-a-second poll; the runnable held in r reschedules itself on this handler.
     */
    private Handler mHandler;
    private TextView tvVoltageValue;
    private TextView tvTemperature;
    private TextView tvDiffValue;
    private TextView tvBatteryStatusValue;
    private TextView tvVoltageRangeValue;
    private TextView tvAvailableBatteryValue;
    private TextView tvChargeSwitchValue;
    private TextView tvDischargeValue;
    private TextView tvCurrentValue;
    /**
     * Charge and discharge current in amps from the status frame; the raw value is divided by ten,
     * so a raw 123 becomes 12.3.
     */
    float currentDsg;
    float currentChg;
    private TextView tvSoc;
    private TextView tvVoltageTitle;
    private TextView tvCurrentTitle;
    private TextView tvTemperatureTitle;
    private TextView tvAvailableBatteryTitle;
    private TextView tvMore;
    private TextView tvChargeSwitchTitle;
    private TextView tvDischargeTitle;
    private TextView tvBatteryStatusTitle;
    private TextView tvVoltageRangetitle;
    private TextView tvDiffTitle;
    private ImageView ivChargeSwitch;
    private ImageView ivDischargeSwitch;
    private ImageView pointImageview;
    private ImageView imVoltage;
    private ImageView imTemperature;
    private ImageView imageViewAlarmStatus;
    private Button alarmDetailbutton;
    private Button bluetoothButton;
    private Button switchButton;
    private Button deviceStatusButton;
    private Button protectButton;
    private Button mutebutton;
    private Button chargingStatusButton;
    private Button dischargingStatusButton;
    private Button chineseButton;
    private Button englishbutton;
    private Button socButton;

    private ConstraintLayout statusLayout;

    private MainActivity mActivity;
    private boolean hiddenPageShow;

    private TextView textViewAlarmStatus;
    /**
     * Filled by queryLogFileList with up to 500 stored log lines just before they are broadcast.
     */
    private List<String> logListArray;
    /**
     * Labels for the top list; its order decides which label each setColValue index lines up with,
     * and it switches between the MOS and relay layouts.
     */
    private List<String> collectionList;
    private List<String> alarmList;
    private alarmAdapter mAlarmadapter;
    /**
     * Thirty-six flag values as strings, rebuilt in a fixed order by syncAlarmAdapter; whoever
     * receives the list reads it by position.
     */
    private ArrayList<String> alarmRealtimeDataList;
    /**
     * Nineteen formatted entries built by syncDeviceInfo in a fixed order.
     */
    private ArrayList<String> deviceInfoDataList;

    /**
     * Copied from MainActivity.isConnected when the view is created, then kept current by
     * CONNECT_STATUS_CHANGED broadcasts; queries and log counting only happen while it is true.
     */
    private boolean isConnected;

    /**
     * Index of the next query in the poll, cycling 0 to 4, so each of the five queries goes out
     * once every five seconds.
     */
    private int queryOrder = 0;

    //======cell==
    private List<String> cellList;
    private cellAdapter mCelladapter;
    /**
     * Six probe temperatures in °C; a reading of -40 or lower is left out when finding the high
     * and low and when counting probes.
     */
    private float[] temperatureSensor = new float[6];

    /**
     * Ambient readings from the status frame, stored after the same (raw - 400) / 10 conversion
     * the probes use.
     */
    private float environmentTemperature1;
    private float environmenTemperature2;
    private float environmenTemperature3;


    private float mosHighTemperature;
    private float mosLowTemperature;
    /**
     * Thirty-two cell voltages in mV from the cell voltage frame, indexed by cell number minus
     * one.
     */
    private int[] serialVoltage = new int[32];

    /**
     * Per-cell balancing flags, 1 or 0, taken bit by bit from the status frame.
     */
    private int[] serialBalance = new int[32];
    /**
     * True while the per-cell overlay is shown; the SOC button ignores taps in that state.
     */
    private boolean cellDisplayOn = false;
    private int isRelayMode = 0;// 0: MOS mode, 1: relay mode
    /**
     * Plays the bundled alarm sound; it is created with the view, prepared asynchronously and
     * released in onDestroy.
     */
    private MediaPlayer player = null;
    /**
     * Set when playback starts and cleared by the completion listener, so an alarm reported on
     * every frame does not restart the sound mid-play.
     */
    private boolean isPlayerplaying = false;
    /**
     * Twelve values from the last alarm frame, handed out on a PROTECTION request.
     */
    private List<String> protectionArray = new ArrayList<>();
    /**
     * "YES" or "NO" read from preferences and read again in onResume; logging and sound act only
     * on the exact string "YES".
     */
    private String logStatus = "NO";
    private String soundStatus = "NO";
    /**
     * Poll ticks counted while connected; a log entry is due once the count passes logInterval.
     */
    private int curLogCount = 0;
    /**
     * The seconds-between-logs preference kept as a string and parsed again on every tick;
     * onResume sets it, with a default of 5.
     */
    private String logInterval;
    private RecyclerView cellRecyclerView;
    private RecyclerView CollectionRecyclerView;
    private myCollectionAdapter mCollectionAdapter;

    /**
     * Alarm-frame values, each the whole byte at its position in the frame, passed on unchanged in
     * the alarm list.
     */
    private int AFE1;
    private int AFE2;
    private int CAN;
    private int EEPcommunicate;
    private int SPI;
    private int Upper;
    private int Client1;
    private int LCD;
    private int Wifi;
    private int BLE;
    private int APP;
    private int cbc_CHG;
    private int EEPstorage;
    private int HSE;
    private int LSE;
    private int FLASH;
    private int BALANCE;
    private int ADC;
    private int socCalib;
    private int res5;
    private int res6;
    private int cbc_DSG;
    /**
     * Protection flags, 0 or 1, taken from bits of the two bytes at indices 47 and 48 of the
     * status frame.
     */
    private int Vcell_OV;
    private int Vcell_UV;
    private int Vbat_OV;
    private int Vbat_UV;
    private int CHG_OC;
    private int DSG_OC;
    private int Cellchg_OT;
    private int Cellchg_UT;
    private int Celldsg_OT;
    private int Celldsg_UT;
    private int Vdelta_OP;
    private int res;
    private int SOC_low_p;
    private int Tmos_OTP;

    private int HEAT;
    private int COOL;


    /**
     * Switch states, 0 or 1, decoded from single bits of one byte in the switch state frame.
     */
    private int startUp;
    private int preMOS;
    private int preRelay;
    private int chgMOS;
    private int chgRelay;
    private int dsgMOS;
    private int dsgRelay;
    private int mainRelay;
    /**
     * Cell voltage spread in mV and pack voltage in V, both from the cell voltage frame.
     */
    private int differentialPressure;
    private float totalPressure;
    private int Vcellmin;
    private int VcellMax;
    private int VcellminPosition;
    private int VcellMaxPosition;
    private float batteryHighTemperature;
    private float batteryLowTemperature;
    /**
     * Capacities in mAh after the raw value is multiplied by ten, so a raw 500 is shown as
     * 5000mAh.
     */
    private int fullCapicity;
    private int factoryCapicity;
    private int availableCapicity;
    private int averageVoltage;
    private int batteryColumns;
    /**
     * A magnitude: the charge current when that is above zero, otherwise the discharge current.
     * The sign is added only when displayed, based on currentChg.
     */
    private float current;
    /**
     * Raw status-frame values used directly as percentages; soc also sets the pointer angle.
     */
    private float soc;
    private float soh;
    private float batteryLoopCount;
    /**
     * Raw bytes at indices 47 and 48 of the status frame; their bits set the protection flags.
     */
    private int thirdSafeystatus;
    private int thirdSafeystatusSecondbyte;
    private AssetManager assetManager;
    /**
     * Set by a CLEARPROTECTION request and cleared by the next poll tick that runs, which
     * schedules one extra write 500 ms after its query.
     */
    private boolean isNeedForClearProtectRecord=false;
    private String currentStrategy;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
//========================Language word===========================================
        bottomLayout = (ConstraintLayout) root.findViewById(R.id.constraintLayoutBottom);
        // The language buttons store "cn" or "en" under "language", switch the resource locale and
        // then reload every visible string; both buttons start invisible.
        chineseButton = (Button) root.findViewById(R.id.buttonChinese);
        chineseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putString("language", "cn", HomeFragment.this.getActivity());
                changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                refreshUI();
            }
        });
        chineseButton.setVisibility(View.INVISIBLE);

        englishbutton = (Button) root.findViewById(R.id.buttonEnglish);
        englishbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putString("language", "en", HomeFragment.this.getActivity());
                changeAppLanguage(Locale.ENGLISH);
                refreshUI();
            }
        });
        englishbutton.setVisibility(View.INVISIBLE);

        // Tapping the status area and tapping the status button both open the alarm detail screen.
        statusLayout = (ConstraintLayout) root.findViewById(R.id.constraintLayoutStatus);

        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
                startActivity(intent);
            }
        });

        // The voltage icon and the temperature icon both open the per-cell overlay, which closes
        // again when any of its rows is tapped.
        imVoltage = (ImageView) root.findViewById(R.id.imageViewVoltage);
        imVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCellInfo();
            }
        });

        imTemperature = (ImageView) root.findViewById(R.id.imageViewTemperature);
        imTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCellInfo();
            }
        });

        bottomLayout.setVisibility(View.INVISIBLE);
        tvSoc = (TextView) root.findViewById(R.id.textViewSOC);

        tvMore = (TextView) root.findViewById(R.id.textViewMore);
        tvMore.setText(getActivity().getString(R.string.click));

        tvTemperatureTitle = (TextView) root.findViewById(R.id.textViewTemperature);
        tvTemperatureTitle.setText(getActivity().getString(R.string.Temperature));
        tvCurrentTitle = (TextView) root.findViewById(R.id.textViewCurrent);
        tvAvailableBatteryTitle = (TextView) root.findViewById(R.id.textViewAvailBatteryTtile);
        // The voltage, current, temperature and capacity titles get text but stay invisible; only
        // the value fields show.
        tvAvailableBatteryTitle.setVisibility(View.INVISIBLE);


        tvAvailableBatteryTitle.setText(getActivity().getString(R.string.Residual_capacity));
        tvAvailableBatteryValue = (TextView) root.findViewById(R.id.textViewAvailBatteryValue);
        tvCurrentTitle.setText(getActivity().getString(R.string.current) + "(A)");
        tvTemperature = (TextView) root.findViewById(R.id.textViewTemperatureValue);
        tvTemperatureTitle.setVisibility(View.INVISIBLE);
        ivChargeSwitch = (ImageView) root.findViewById(R.id.imageViewChargeSwitch);
        // Both switches are drawn as on until the first switch state frame says otherwise.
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
        chargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        dischargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        deviceStatusButton = (Button) root.findViewById(R.id.buttonStatus);
        deviceStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
                startActivity(intent);
            }
        });
        // Mute only flips the flag and the icon; playSound checks the flag before each start, so a
        // sound already playing runs to its end.
        mutebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMute == false) {
                    isMute = true;
                } else {
                    isMute = false;
                }
                updateMuteIconStatus();

            }
        });
        protectButton = (Button) root.findViewById(R.id.buttonProtection);
        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProtectActivity.class);
                startActivity(intent);
            }
        });
        protectButton.setVisibility(View.INVISIBLE);
        pointImageview = (ImageView) root.findViewById(R.id.imageViewPointer);

        titleTextview = (TextView) root.findViewById(R.id.TextviewTitle);
        detailTextview = (TextView) root.findViewById(R.id.textViewDetail);
        titleTextview.setText(getString(R.string.title_home));


        // The host must be MainActivity, whose isConnected flag and send and receive counters this
        // fragment reads and writes.
        mActivity = (MainActivity) getActivity();
        isConnected = mActivity.isConnected;
        if (isConnected) {
            detailTextview.setText(getString(R.string.online));

        } else {
            detailTextview.setText(getString(R.string.offline));
        }
        alarmDetailbutton = (Button) root.findViewById(R.id.buttonAlarmDetail);
        alarmDetailbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DeviceInformationActivity.class);
                startActivity(intent);
            }
        });
        alarmDetailbutton.setText(getActivity().getString(R.string.more));
        bluetoothButton = (Button) root.findViewById(R.id.buttonBluetooth);
        // Sends DISCONNECT to the BLE layer first, then opens the device list with an empty target
        // name, so picking a device always starts from a dropped link.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent("com.handerstarBMS.BLE");
                intent1.putExtra("TYPE", "DISCONNECT");
                getActivity().sendBroadcast(intent1);
                Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                String deviceName = "";
                intent.putExtra("targetDeviceName", deviceName);
                startActivity(intent);
            }
        });
        if (((MainActivity) getActivity()).isConnected) {
            bluetoothButton.setBackgroundResource(R.mipmap.btn_bluetooth);
        } else {
            bluetoothButton.setBackgroundResource(R.mipmap.graybluetoothicon);

        }

        switchButton = (Button) root.findViewById(R.id.buttonSwitch);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(intent, 99);
            }
        });
        // A view created again on this fragment replaces the receivers, poll, player and database
        // handle of the one before.
        if (BLEReceiever != null) {
            getActivity().unregisterReceiver(BLEReceiever);
        }
        // Registered as not exported, so only broadcasts sent from inside this app reach it;
        // HomeMsgReceiver is registered the same way below.
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        //============recycleView=================
        CollectionRecyclerView = (RecyclerView) root.findViewById(R.id.recyclerViewCollection);
        CollectionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // On first creation the list field is still null at this point; the labels reach the
        // adapter later through addDevices in setTopSectionDisplayItems.
        mCollectionAdapter = new myCollectionAdapter(collectionList, new ItemClick(), getActivity());
        socButton = (Button) root.findViewById(R.id.buttonSoc);
        socButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The SOC screen opens only while the cell overlay is closed.
                if (cellDisplayOn == true) {
                    return;
                }
                Intent intent = new Intent(getActivity(), socActivity.class);
                startActivity(intent);
            }
        });
        CollectionRecyclerView.setAdapter(mCollectionAdapter);

        cellRecyclerView = (RecyclerView) root.findViewById(R.id.recycleCell);
        cellRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCelladapter = new cellAdapter(cellList, null, getActivity());
        cellRecyclerView.setAdapter(mCelladapter);
        mCelladapter.setOnItemClickListener(new cellAdapter.OnItemClickListener() {
            @Override
            public void onClick(int pos) {
                cellDisplayOn = false;
                cellRecyclerView.setVisibility(View.INVISIBLE);
            }
        });


        // The lists are created after the adapters exist, and setTopSectionDisplayItems must come
        // after mCollectionAdapter is built because it calls addDevices on it.
        collectionList = new ArrayList<>();

        alarmList = new ArrayList<>();
        alarmRealtimeDataList = new ArrayList<String>();
        deviceInfoDataList = new ArrayList<String>();
        setTopSectionDisplayItems();


        //=====CELL
        cellList = new ArrayList<>();
        // Seeds all 32 cell rows with zero voltage, no balancing and 0 °C so the overlay has
        // content before any frame arrives.
        for (int i = 0; i < 32; i++) {
            mCelladapter.setSerialVoltage(i, "0");
            mCelladapter.setBalance(i, 0);
            mCelladapter.setSerialTemperature(i, 0);
        }


        // All nineteen value slots start as "--"; the MOS layout later fills 16 of them and the
        // relay layout 17.
        for(int i = 0; i < 19;i++) {
            mCollectionAdapter.setColValue(i, "--");
        }

        // Removes the runnable of an earlier view from its handler before the handler is replaced;
        // otherwise two polls would each send a query every second.
        if (mHandler != null) {
            mHandler.removeCallbacks(r);
        }
        mHandler = new Handler();
        r = new Runnable() {
            public void run() {

                // While a config sync runs, no query, clear-protection write or log entry happens.
                // The runnable still reschedules itself, so polling resumes on the first tick
                // after SYNC_CONFIG_END.
                if(isSyncConfig==false)
                {


                    String orderString;


                    // Each tick picks the next of five fixed hex command strings; out-of-range
                    // indexes fall back to the first one.
                    switch (queryOrder) {
                        case 0:
                            orderString = "0103d0000026fcd0";
                            break;
                        case 1:
                            orderString = "0103d02600195d0b";
                            break;
                        case 2:
                            orderString = "0103d115000c6d37";
                            break;
                        case 3:
                            orderString = "0103d1000015bd39";
                            break;
                        case 4:
                            orderString = "0103231c00048e4b";
                            break;
                        default:
                            orderString = "0103d0000026fcd0";
                            break;
                    }

                    // The send counter grows on every tick that is not paused, even while
                    // disconnected; the first valid frame after a connect resets it through
                    // updateUI.
                    mActivity.sendCount += 1;

                    // getActivity is checked because the runnable can still fire after the
                    // fragment is detached.
                    if (isConnected == true) {
                        Intent intent = new Intent("com.handerstarBMS.BLE");
                        intent.putExtra("TYPE", "WRITE");
                        intent.putExtra("DATA", orderString);
                        if (getActivity()!=null){
                            getActivity().sendBroadcast(intent);
                        }


                    }
                    // The flag is cleared before scheduling, so one request produces exactly one
                    // clear-protection write. That write goes out 500 ms after this tick's query.
                    if(isNeedForClearProtectRecord==true){
                        isNeedForClearProtectRecord=false;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent2 = new Intent("com.handerstarBMS.BLE");
                                intent2.putExtra("TYPE", "WRITE");
                                intent2.putExtra("DATA", "0106100100011d0a");
                                if (getActivity()!=null){
                                    getActivity().sendBroadcast(intent2);
                                }

                            }
                        }, 500);
                    }

                    // With the default interval of 5, the counter must reach 6 before an entry is
                    // due, so a log line is written about every six seconds. The counter resets
                    // whether or not logging is on.
                    if(isConnected == true){
                        curLogCount += 1;
                        if (curLogCount > Integer.valueOf(logInterval)){

                            if(logStatus.equals("YES"))
                            {
                                writeLog();
                            }

                            curLogCount = 0;
                        }
                    }


                    queryOrder += 1;
                    if (queryOrder > 4) {
                        queryOrder = 0;
                    }
                }

                // Rescheduling at the end of the run keeps ticks about one second apart.
                mHandler.postDelayed(this, 1000);
            }
        };
        // The first tick runs one second after the view is created.
        mHandler.postDelayed(r, 1000);


        // The database must be open before any log write and before HomeMsgReceiver can deliver
        // LOG or CLEARLOG, so it is opened before that receiver is registered.
        initSql();
        // Builds the alarm list and the status text from the all-zero flags, so the screen shows a
        // normal state before data arrives.
        syncAlarmAdapter();

        deviceStatusButton.setText("");
        if (HomeReceiever != null) {
            getActivity().unregisterReceiver(HomeReceiever);
        }
        HomeReceiever = new HomeMsgReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.handstart.home");
        ContextCompat.registerReceiver(getActivity(), HomeReceiever, intentFilter1, ContextCompat.RECEIVER_NOT_EXPORTED);
        // A player left by an earlier view is released before a new one loads the asset.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        //============播放声音=======
        assetManager = getResources().getAssets();
        try {

            // Loads bbb.wav from the assets using its offset and length within the asset file
            // descriptor, then prepares in the background so view creation does not wait.
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd("bbb.wav");
            player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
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

        // Returning false makes MediaPlayer also call the completion listener, which clears
        // isPlayerplaying after an error.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("mp", "播放错误");
                return false;
            }
        });
        // The sound and log switches are read here once; onResume reads them again every time the
        // fragment resumes.
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());
        logStatus = PrefUtils.getString("isLogOn", "NO", getActivity());
        Log.e("home", "create view");
        //soc初始指针调整
        Handler handlest = new Handler(Looper.getMainLooper());
        // The first pointer placement waits 500 ms because displaySoc centres the pivot using the
        // view's width and height, which stay zero until layout has run. -71 is the 0% angle.
        handlest.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 执行延时操作
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        displaySoc(-71);
                    }
                });
            }
        }, 500);

        return root;
    }

    @Override
    public void onStop() {
        viewIsVisible = false;
        // Every time the home screen stops, it asks the BLE layer to reset its data.
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "RESET_DATA");
        getActivity().sendBroadcast(intent);
        Log.e("home", "stop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreateView set up: both receivers, the player, the pending poll and the
        // database handle.
        if (HomeReceiever != null) {
            getActivity().unregisterReceiver(HomeReceiever);
        }
        if (BLEReceiever != null) {
            getActivity().unregisterReceiver(BLEReceiever);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Removing r ends the self-rescheduling loop; otherwise ticks would keep firing after the
        // fragment is gone.
        mHandler.removeCallbacks(r);
        if (db != null) {
            db.close();
        }
        Log.e("home", "destory");
        super.onDestroy();
    }

    private boolean viewIsVisible;

    @Override
    public void onResume() {
        // True from resume until stop.
        viewIsVisible = true;
        logStatus = PrefUtils.getString("isLogOn", "NO", getActivity());
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());
        // TimeInterval is stored as an int, but it is kept as a string here and parsed back on
        // each poll tick.
        logInterval = String.valueOf(PrefUtils.getInt("TimeInterval", 5, getActivity()));
        super.onResume();
    }

    //语言切换更新数据
    private void refreshUI() {

        // Runs after a language switch and reads every string set in onCreateView again from
        // resources, which now use the new locale. The click listeners are reattached with the
        // same behaviour.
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

        mutebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMute == false) {
                    isMute = true;
                } else {
                    isMute = false;
                }
                updateMuteIconStatus();

            }
        });


        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProtectActivity.class);
                startActivity(intent);
            }
        });

        titleTextview.setText(getString(R.string.title_home));


        // The connection text is taken from MainActivity again rather than from the local flag.
        mActivity = (MainActivity) getActivity();
        isConnected = mActivity.isConnected;
        if (isConnected) {
            detailTextview.setText(getString(R.string.online));

        } else {
            detailTextview.setText(getString(R.string.offline));
        }


        // Rebuilds the status text in the new language.
        syncAlarmAdapter();
    }

    /**
     * Writes the summary fields from whatever the latest frames left in the fields. It runs at the
     * end of every updateUI, so a frame of one kind still redraws values that came from other
     * kinds.
     */
    private void refreshNewUI() {

        DecimalFormat decf = new DecimalFormat("#.##");
        DecimalFormat decf1 = new DecimalFormat("#.##");

        String strVoltage = decf.format(totalPressure);

        tvVoltageValue.setText(strVoltage + "V");

        // Example: 25.0 °C gives 25.0 * 1.8 + 32 = 77 °F, shown as "25.0℃ / 77℉".
        float fahrenheit = batteryHighTemperature * 1.8f + 32;
        String strFahrenheit = decf1.format(fahrenheit);
        tvTemperature.setText(batteryHighTemperature + "℃ / " + strFahrenheit + "℉");
        tvDiffValue.setText(differentialPressure + "mV");
        tvVoltageRangeValue.setText(Vcellmin + "mV~" + VcellMax + "mV");
        // Charging shows as on when either the charge MOS bit or the charge relay bit is set;
        // discharging also counts the main relay bit.
        if (chgMOS == 1 || chgRelay == 1) {
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));
            chargingStatusButton.setText(getActivity().getString(R.string.statusopen));
            chargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        } else {
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchoff));
            chargingStatusButton.setText(getActivity().getString(R.string.statusclose));
            chargingStatusButton.setBackgroundResource(R.mipmap.btn_off_left_pressed);
        }

        if (dsgMOS == 1 || dsgRelay == 1 || mainRelay == 1) {
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));
            dischargingStatusButton.setText(getActivity().getString(R.string.statusopen));
            dischargingStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);
        } else {
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchoff));
            dischargingStatusButton.setText(getActivity().getString(R.string.statusclose));
            dischargingStatusButton.setBackgroundResource(R.mipmap.btn_off_left_pressed);
        }

        // Zero shows without a sign; otherwise the sign follows currentChg, so 12.3 A of charge
        // reads "+12.3A" and 4.5 A of discharge reads "-4.5A".
        if (current == 0) {
            tvCurrentValue.setText(decFormat(current ) + "A");
        } else {
            if (currentChg > 0) {
                tvCurrentValue.setText("+" + decFormat(current ) +  "A");
            } else {
                tvCurrentValue.setText("-" + decFormat(current ) + "A");
            }
        }

        tvAvailableBatteryValue.setText(availableCapicity + "");

    }

    /**
     * Checks and decodes one reply frame given as a hex string, then refreshes every view from the
     * fields. Each frame kind updates only its own fields; all others keep the values from earlier
     * frames.
     */
    private void updateUI(String data) {
        Date d = new Date();
        SimpleDateFormat sim = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        String date = sim.format(d);
        Log.e("HOME", data);

        // Bytes are widened to 0–255 ints so that high * 256 + low gives unsigned results; the
        // byte 0xE4 would otherwise count as -28.
        byte[] bytes = Utils.hexToBytes(data);
        // 判断 CRC校验码
        int[] rz = new int[bytes.length];
        int i;
        for (i = 0; i < bytes.length; i++) {
            rz[i] = bytes[i] & 0xff;
        }
        // Frames shorter than three bytes are dropped. This also guarantees rz[2] exists for the
        // later checks, which join their tests with & and so read rz[2] even when the length test
        // fails.
        if (rz.length < 3) {
            Log.e("data", "length <3");
            return;
        }
        // The CRC starts at 0xFFFF and runs over every byte except the last two, which carry the
        // expected value.
        int Crc = 0xFFFF;
        //====CRC计算 (CRC-16, polynomial 0xA001)
        for (int x = 0; x < rz.length - 2; x++) {
            Crc ^= (rz[x] & 0xFF);
            for (int Y = 0; Y < 8; Y++) {
                if ((Crc & 0x01) == 1) {
                    Crc = (Crc >> 1) ^ 0xA001;

                } else {
                    Crc = Crc >> 1;
                }
            }
        }
        // The frame carries the CRC low byte first. For a computed 0x1234, the second-to-last byte
        // must be 0x34 and the last 0x12, or the frame is ignored.
        int hCrc = Crc / 256;
        int lCrc = Crc - hCrc * 256;
        if ((hCrc != (rz[rz.length - 1] & 0xff)) | (lCrc != (rz[rz.length - 2] & 0xff))) {
            Log.e("Main", "crc error");
            return;
        }
        // A sendCount of -1 marks a fresh connection: the first frame that passes the CRC zeroes
        // both counters, and each later one adds to the receive count.
        if (mActivity.sendCount == -1) {
            mActivity.sendCount = 0;
            mActivity.receieveCount = 0;
        } else {
            mActivity.receieveCount += 1;
        }


        // Replaces the online text with the running counts, for example "Tx:25 Rx:24".
        if ((isConnected == true) & (mActivity.sendCount != -1)) {
            detailTextview.setText("Tx:" + mActivity.sendCount + " Rx:" + mActivity.receieveCount);

        }

        // alarm frame
        if ((rz[2] == 0x2A) & (rz.length > 41)) {
            // Each alarm value is one byte, taken from indices 21 to 41 in field order.
            AFE1 = rz[21];
            AFE2 = rz[22];
            CAN = rz[23];
            EEPcommunicate = rz[24];
            SPI = rz[25];
            Upper = rz[26];
            Client1 = rz[27];
            LCD = rz[28];
            Wifi = rz[29];
            BLE = rz[30];
            APP = rz[31];
            cbc_CHG = rz[32];
            EEPstorage = rz[33];
            HSE = rz[34];
            LSE = rz[35];
            FLASH = rz[36];
            BALANCE = rz[37];
            ADC = rz[38];
            HEAT = rz[39];
            COOL = rz[40];
            cbc_DSG = rz[41];

            // The twelve bytes at 9–20 are read as three runs of four and reordered by position
            // within each run: 9, 13, 17, then 10, 14, 18, and so on.
            protectionArray.clear();
            protectionArray.add(String.valueOf(rz[9]));
            protectionArray.add(String.valueOf(rz[13]));
            protectionArray.add(String.valueOf(rz[17]));
            protectionArray.add(String.valueOf(rz[10]));
            protectionArray.add(String.valueOf(rz[14]));
            protectionArray.add(String.valueOf(rz[18]));
            protectionArray.add(String.valueOf(rz[11]));
            protectionArray.add(String.valueOf(rz[15]));
            protectionArray.add(String.valueOf(rz[19]));
            protectionArray.add(String.valueOf(rz[12]));
            protectionArray.add(String.valueOf(rz[16]));
            protectionArray.add(String.valueOf(rz[20]));

        }

        // cell voltage frame
        if ((rz[2] == 0x4C) & (rz.length > 78)) {
            // The bytes at 75–76 give the spread in mV. totalPressure is first read from 77–78 as
            // a plain number, then replaced by the same bytes scaled by 10 / 1000, so a raw 5120
            // becomes 51.2 V.
            i = 75;
            differentialPressure = rz[i++] * 256 + rz[i++];
            totalPressure = rz[i++] * 256 + rz[i++];
            int Pmax = rz[77];
            int Pmin = rz[78];
            Pmax = (Pmax << 8) + Pmin;
            totalPressure = Pmax * 10.0f / 1000;
            // Max and min cell voltage and their cell numbers follow at 67–74, each a two-byte
            // value with the high byte first.
            i = 67;
            VcellMax = rz[i++] * 256 + rz[i++];
            Vcellmin = rz[i++] * 256 + rz[i++];
            VcellMaxPosition = rz[i++] * 256 + rz[i++];
            VcellminPosition = rz[i++] * 256 + rz[i++];
            averageVoltage = 0;
            int realNumber = 0;
            // Cell i sits at indices 3 + 2i and 4 + 2i, so the 32 cells fill 3–66; the bytes 0x0C,
            // 0xE4 read as 3300 mV.
            for (i = 0; i < 32; i++) {
                int basicNumber = 3 + 2 * i;
                int voltage = (rz[basicNumber] & 0xff) * 256 + (rz[basicNumber + 1]);
                serialVoltage[i] = voltage;
                mCelladapter.setSerialVoltage(i, String.valueOf(serialVoltage[i]));
                // values of 60000 mV and above mark unused cells
                if (voltage < 60000) {
                    realNumber += 1;
                    averageVoltage += voltage;
                }

            }
            // Integer average over the real cells only: for example, 16 cells totalling 52805 mV
            // give 3300 mV. With no real cells the average stays 0.
            if (realNumber > 0) {
                averageVoltage = averageVoltage / realNumber;
            }
            mCelladapter.notifyDataSetChanged();
        }
        // status frame
        if ((rz.length > 52) & (rz[2] == 0x32)) {
            Log.e("data", "data32");
            // Two 16-bit words at 49–52 hold the balancing bits. Bit n of the first word is cell n
            // + 1 and bit n of the second is cell n + 17, so 0x0005 in the first word marks cells
            // 1 and 3.
            int lowByte = rz[49] * 256 + rz[50];
            int highByte = rz[51] * 256 + rz[52];
            int bitPosition = 1;
            for (i = 0; i < 16; i++) {
                if ((lowByte & bitPosition) > 0) {
                    serialBalance[i] = 1;
                } else {
                    serialBalance[i] = 0;
                }
                mCelladapter.setBalance(i, serialBalance[i]);
                bitPosition = bitPosition << 1;
            }

            bitPosition = 1;
            for (i = 0; i < 16; i++) {
                if ((highByte & bitPosition) > 0) {
                    serialBalance[i + 16] = 1;
                } else {
                    serialBalance[i + 16] = 0;
                }
                mCelladapter.setBalance(i + 16, serialBalance[i + 16]);
                bitPosition = bitPosition << 1;
            }
            // soc and soh are raw 16-bit values from 31–34, used directly as percentages.
            soc = rz[31] * 256 + rz[32];
            soh = rz[33] * 256 + rz[34];

            i = 15;
            // Ambient readings at 15–20 use the same offset and scale as the probes: a raw 650
            // becomes (650 - 400) / 10 = 25.0 °C.
            environmentTemperature1 = (rz[i++] * 256 + rz[i++]);
            environmenTemperature2 = (rz[i++] * 256 + rz[i++]);
            environmenTemperature3 = (rz[i++] * 256 + rz[i++]);
            float maxTemperature = environmentTemperature1 > environmenTemperature2 ? environmentTemperature1 : environmenTemperature2;
            maxTemperature = environmenTemperature3 > maxTemperature ? environmenTemperature3 : maxTemperature;

            float minTemperature = environmentTemperature1 < environmenTemperature2 ? environmentTemperature1 : environmenTemperature2;
            minTemperature = environmenTemperature3 < minTemperature ? environmenTemperature3 : minTemperature;
            environmentTemperature1 = (environmentTemperature1 - 400) / 10;
            environmenTemperature2 = (environmenTemperature2 - 400) / 10;
            environmenTemperature3 = (environmenTemperature3 - 400) / 10;
            i = 3;
            batteryHighTemperature = 0;
            batteryLowTemperature = 0;
            boolean lowFound = false;
            boolean highFound = false;
            // Six probes sit at 3–14. A probe reading -40 °C or lower (a raw value of 0 or less)
            // is left out of the high and low; if all six are left out, both stay 0.
            for (int k = 0; k < 6; k++) {
                int itemp = rz[i++] * 256 + rz[i++];

                temperatureSensor[k] = (itemp - 400) / 10.0f;
                // The found flags let the first real probe set both the high and the low, so
                // readings below zero still work. For example, probes of 21.5, -40 and 23.0 give a
                // high of 23.0 and a low of 21.5.
                if (temperatureSensor[k] > -40 && (!highFound || temperatureSensor[k] > batteryHighTemperature)) {
                    batteryHighTemperature = temperatureSensor[k];
                    highFound = true;
                }
                if (temperatureSensor[k] > -40 && (!lowFound || temperatureSensor[k] < batteryLowTemperature)) {
                    batteryLowTemperature = temperatureSensor[k];
                    lowFound = true;
                }
                mCelladapter.setSerialTemperature(k, temperatureSensor[k]);
            }
            // In the cell adapter, temperature rows 0–5 are the probes and rows 6–8 the ambient
            // readings.
            mCelladapter.setSerialTemperature(6, environmentTemperature1);
            mCelladapter.setSerialTemperature(7, environmenTemperature2);
            mCelladapter.setSerialTemperature(8, environmenTemperature3);
            // Capacities come from 35–40 and are scaled by ten; the cycle count comes from 41–42
            // unscaled.
            i = 35;
            availableCapicity = rz[i++] * 256 + rz[i++];
            availableCapicity *= 10;
            fullCapicity = rz[i++] * 256 + rz[i++];
            fullCapicity *= 10;
            factoryCapicity = rz[i++] * 256 + rz[i++];
            factoryCapicity *= 10;
            batteryLoopCount = rz[i++] * 256 + rz[i++];
            // Currents at 27–30 are in tenths of an amp; when both are zero the displayed current
            // is 0.
            i = 27;
            currentChg = rz[i++] * 256 + rz[i++];

            currentChg = currentChg * 1.0f / 10;
            currentDsg = rz[i++] * 256 + rz[i++];
            currentDsg = currentDsg * 1.0f / 10;
            // The charge current wins whenever it is non-zero, so current is always a magnitude
            // and the direction comes from currentChg.
            current = currentDsg;
            if (currentChg > 0) {
                current = currentChg;
            }


            // Bits 0–7 of the second byte give Vcell_OV through Celldsg_OT as listed below; bits
            // 0–5 of the first byte give the remaining six flags.
            i = 47;
            thirdSafeystatus = rz[i++] & 0xff;
            thirdSafeystatusSecondbyte = rz[i++] & 0xff;
//                    "Vcell_OV",
            Vcell_OV = (thirdSafeystatusSecondbyte & 0x01) > 0 ? 1 : 0;

//                    "Vcell_UV",
            Vcell_UV = (thirdSafeystatusSecondbyte & 0x02) > 0 ? 1 : 0;

//                    "Vbat_OV",
            Vbat_OV = (thirdSafeystatusSecondbyte & 0x04) > 0 ? 1 : 0;

//                    "Vbat_UV",
            Vbat_UV = (thirdSafeystatusSecondbyte & 0x08) > 0 ? 1 : 0;

//                    "CHG_OC",
            CHG_OC = (thirdSafeystatusSecondbyte & 0x10) > 0 ? 1 : 0;

//                    "DSG_OC",
            DSG_OC = (thirdSafeystatusSecondbyte & 0x20) > 0 ? 1 : 0;

//                    "Cellchg_OT",
            Cellchg_OT = (thirdSafeystatusSecondbyte & 0x40) > 0 ? 1 : 0;
//                    "Celldsg_OT"
            Celldsg_OT = (thirdSafeystatusSecondbyte & 0x80) > 0 ? 1 : 0;



//                    "Cellchg_UT",
            Cellchg_UT = (thirdSafeystatus & 0x01) > 0 ? 1 : 0;
//                    "Celldsg_UT",
            Celldsg_UT = (thirdSafeystatus & 0x02) > 0 ? 1 : 0;
//                            "Vdelta_OP",
            Vdelta_OP = (thirdSafeystatus & 0x04) > 0 ? 1 : 0;
//                            "Res",
            res = (thirdSafeystatus & 0x08) > 0 ? 1 : 0;
//                            "SOC_low_p",
            SOC_low_p = (thirdSafeystatus & 0x10) > 0 ? 1 : 0;
//                            "Tmos_OTP"
            Tmos_OTP = (thirdSafeystatus & 0x20) > 0 ? 1 : 0;


        }

        // switch state frame
        if ((rz[2] == 0x18) & (rz.length > 4)) {
            // Byte 3 is read and then overwritten; the switch bits come from byte 4.
            i = 3;
            int tempe = rz[i++];

            tempe = rz[i++];
            startUp = (tempe & 0x01) > 0 ? 1 : 0;
            preMOS = (tempe & 0x02) > 0 ? 1 : 0;
            chgMOS = (tempe & 0x04) > 0 ? 1 : 0;
            dsgMOS = (tempe & 0x08) > 0 ? 1 : 0;
            preRelay = (tempe & 0x10) > 0 ? 1 : 0;
            chgRelay = (tempe & 0x20) > 0 ? 1 : 0;
            dsgRelay = (tempe & 0x40) > 0 ? 1 : 0;
            mainRelay = (tempe & 0x80) > 0 ? 1 : 0;

            // Any MOS bit set means MOS mode and none means relay mode. Labels are rebuilt only
            // when the mode changes, because the two layouts have different labels and value
            // slots.
            if ((preMOS + chgMOS + dsgMOS) > 0) {

                if (isRelayMode == 1) {
                    isRelayMode = 0;
                    setTopSectionDisplayItems();
                }
                isRelayMode = 0;
            } else {

                if (isRelayMode == 0) {
                    isRelayMode = 1;
                    setTopSectionDisplayItems();
                }
                isRelayMode = 1;
            }

        }
        // A further frame kind carries the value stored in batteryColumns at bytes 3–4.
        if ((rz[2] == 0x08) & (rz.length > 4)) {
            i = 3;
            batteryColumns = rz[i++] * 256 + rz[i++];


        }
        // Every valid frame, whatever its kind, refreshes the values in the layout for the current
        // mode.
        if (isRelayMode == 1) {
            syncCollectionAdapterRelayMode();
        }
        if (isRelayMode == 0) {
            syncCollectionAdapter();
        }
        mCelladapter.notifyDataSetChanged();
        mCollectionAdapter.notifyDataSetChanged();
        // Runs on every frame, so the alarm list is rebroadcast and the alarm-sound check runs
        // again each time.
        syncAlarmAdapter();

        // pointer angle: -71 degrees at 0% SOC, sweeping 228 degrees up to 100%
        float mf = soc / 100 * 228;

        // For example, soc 50 gives 50 / 100 * 228 = 114, and 114 - 71 = 43 degrees; soc 100 gives
        // 157 degrees.
        double mf1 = -71.0;
        double mftotal = mf + mf1;
        displaySoc((int) mftotal);
        refreshNewUI();

    }

    /**
     * MOS layout: fills value slots 0–15 in the same order as the sixteen MOS labels from
     * setTopSectionDisplayItems, so changing either order means changing both.
     */
    private void syncCollectionAdapter() {
        Log.e("home", "syncCollectionAdapter");
        mCollectionAdapter.setColValue(0, "" + soc + "%");
        DecimalFormat decf = new DecimalFormat("#.##");
        String strVoltage = decf.format(totalPressure);

        mCollectionAdapter.setColValue(1, "" + strVoltage + "V");

        mCollectionAdapter.setColValue(2, decFormat(current ) + "A");
        mCollectionAdapter.setColValue(3, "" + startUp);
        mCollectionAdapter.setColValue(4, "" + preMOS);
        mCollectionAdapter.setColValue(5, "" + chgMOS);
        mCollectionAdapter.setColValue(6, "" + dsgMOS);
        mCollectionAdapter.setColValue(7, "" + differentialPressure + "mV");
        mCollectionAdapter.setColValue(8, "" + VcellMax + "mV");
        mCollectionAdapter.setColValue(9, "" + Vcellmin + "mV");
        mCollectionAdapter.setColValue(10, "" + VcellMaxPosition);
        mCollectionAdapter.setColValue(11, "" + VcellminPosition);
        mCollectionAdapter.setColValue(12, "" + batteryHighTemperature + "℃");
        mCollectionAdapter.setColValue(13, "" + batteryLowTemperature + "℃");
        mCollectionAdapter.setColValue(14, "" + availableCapicity + "mAh");
        mCollectionAdapter.setColValue(15, "" + fullCapicity + "mAh");


    }

    /**
     * Relay layout: the four relay states take slots 4–7, which shifts every later value up by one
     * to fill slots 0–16.
     */
    private void syncCollectionAdapterRelayMode() {
        Log.e("home", "syncCollectionAdapterRelayMode");
        mCollectionAdapter.setColValue(0, "" + soc + "%");
        DecimalFormat decf = new DecimalFormat("#.##");
        String strVoltage = decf.format(totalPressure);
        mCollectionAdapter.setColValue(1, "" + strVoltage + "V");
        mCollectionAdapter.setColValue(2, decFormat(current ) + "A");
        mCollectionAdapter.setColValue(3, "" + startUp);
        mCollectionAdapter.setColValue(4, "" + preRelay);
        mCollectionAdapter.setColValue(5, "" + mainRelay);
        mCollectionAdapter.setColValue(6, "" + chgRelay);
        mCollectionAdapter.setColValue(7, "" + dsgRelay);
        mCollectionAdapter.setColValue(8, "" + differentialPressure + "mV");
        mCollectionAdapter.setColValue(9, "" + VcellMax + "mV");
        mCollectionAdapter.setColValue(10, "" + Vcellmin + "mV");
        mCollectionAdapter.setColValue(11, "" + VcellMaxPosition);
        mCollectionAdapter.setColValue(12, "" + VcellminPosition);
        mCollectionAdapter.setColValue(13, "" + batteryHighTemperature + "℃");
        mCollectionAdapter.setColValue(14, "" + batteryLowTemperature + "℃");
        mCollectionAdapter.setColValue(15, "" + availableCapicity + "mAh");


        mCollectionAdapter.setColValue(16, "" + fullCapicity + "mAh");
    }

    /**
     * Rebuilds the 36 flag strings and broadcasts them locally. It then sets the status text from
     * the protection flags and may start the alarm sound.
     */
    private void syncAlarmAdapter() {
        alarmRealtimeDataList.clear();
        alarmRealtimeDataList.add(""+AFE1);
        alarmRealtimeDataList.add(""+AFE2);
        alarmRealtimeDataList.add(""+CAN);
        alarmRealtimeDataList.add(""+EEPcommunicate);
        alarmRealtimeDataList.add(""+SPI);
        alarmRealtimeDataList.add(""+Upper);
        alarmRealtimeDataList.add(""+Client1);
        alarmRealtimeDataList.add(""+LCD);
        alarmRealtimeDataList.add(""+Wifi);
        alarmRealtimeDataList.add(""+BLE);
        alarmRealtimeDataList.add(""+APP);
        alarmRealtimeDataList.add(""+cbc_CHG);
        alarmRealtimeDataList.add(""+EEPstorage);
        alarmRealtimeDataList.add(""+HSE);
        alarmRealtimeDataList.add(""+LSE);
        alarmRealtimeDataList.add(""+FLASH);
        alarmRealtimeDataList.add(""+BALANCE);
        alarmRealtimeDataList.add(""+ADC);
        alarmRealtimeDataList.add(""+HEAT);
        alarmRealtimeDataList.add(""+COOL);
        alarmRealtimeDataList.add(""+res5);
        alarmRealtimeDataList.add(""+res6);
        alarmRealtimeDataList.add(""+cbc_DSG);
        alarmRealtimeDataList.add(""+Vcell_OV);
        alarmRealtimeDataList.add(""+Vcell_UV);
        alarmRealtimeDataList.add(""+Vbat_OV);
        alarmRealtimeDataList.add(""+Vbat_UV);
        alarmRealtimeDataList.add(""+CHG_OC);
        alarmRealtimeDataList.add(""+DSG_OC);
        alarmRealtimeDataList.add(""+Cellchg_OT);
        alarmRealtimeDataList.add(""+Cellchg_UT);
        alarmRealtimeDataList.add(""+Celldsg_OT);
        alarmRealtimeDataList.add(""+Celldsg_UT);
        alarmRealtimeDataList.add(""+Vdelta_OP);
        alarmRealtimeDataList.add(""+res);
        alarmRealtimeDataList.add(""+Tmos_OTP);

        // Sent through LocalBroadcastManager, so only receivers registered with it inside this app
        // get the list.
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "alarmRealtimeDataList");
        String soc2 = String.valueOf(soc);
        String soh2 = String.valueOf(soh);
        String capacity = String.valueOf(availableCapicity);
        String fullcapacity = String.valueOf(fullCapicity);
        String dc = String.valueOf(factoryCapicity);
        String lc = String.valueOf(batteryLoopCount);
        Bundle bundle = new Bundle();

        bundle.putSerializable("alarmRealtimeDataList", alarmRealtimeDataList);
        intent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        //============获取保护状态=============

        boolean isAlarm;
        // Protection is shown when any of these thirteen flags is above zero; for example, CHG_OC
        // alone at 1 turns the status into the protection text.
        if ((
                (Vcell_OV <= 0) &
                (Vcell_UV + 0 <= 0) &
                (Vbat_OV + 0 <= 0) &
                (Vbat_UV + 0 <= 0) &
                (CHG_OC + 0 <= 0) &
                (DSG_OC + 0 <= 0) &
                (Cellchg_OT + 0 <= 0) &
                (Cellchg_UT + 0 <= 0) &
                (Celldsg_OT + 0 <= 0) &
                (Celldsg_UT + 0 <= 0) &
                (Vdelta_OP + 0 <= 0) &
                (res + 0 <= 0) &
                (Tmos_OTP + 0 <= 0)

        ) == true) {   //没有出现保护

            isAlarm = false;
        } else {
            isAlarm = true;
        }

        if (isAlarm == true) {
            String tempeStatus=getActivity().getString(R.string.proection);
            tvBatteryStatusValue.setText(tempeStatus);
            deviceStatusButton.setText(tempeStatus);

            deviceStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_2);
        } else {

            String tempeStatus=getActivity().getString(R.string.statusOK);
            tvBatteryStatusValue.setText(tempeStatus);
            deviceStatusButton.setText(tempeStatus);
            deviceStatusButton.setBackgroundResource(R.mipmap.btn_right_togglekey_3);

        }

        // The sound starts only when sound is enabled and a protection is active. The mute button
        // is made visible at that point, and playSound still respects isMute.
        if ((isAlarm == true) &
                (soundStatus.equals("YES") == true)) {
            updateMuteIconStatus();
            mutebutton.setVisibility(View.VISIBLE);
            playSound();
        }
    }

    /**
     * Flipped by the mute button and checked by playSound before each start.
     */
    private boolean isMute = false;
    /**
     * True between SYNC_CONFIG_START and SYNC_CONFIG_END; while it is set, the poll sends nothing.
     */
    private boolean isSyncConfig=false;

    /**
     * Runs on a DeviceInfo broadcast and builds nineteen display strings in a fixed order for the
     * device information screen. They are sent as DEVICEINFO_DATA on the "com.handstart.home"
     * action.
     */
    private void syncDeviceInfo() {
        deviceInfoDataList.clear();
        deviceInfoDataList.add(factoryCapicity + "mAh");//1
        deviceInfoDataList.add(availableCapicity + "mAh");//2
        deviceInfoDataList.add(totalPressure + "V");//3
        if (currentChg > 0) {
            deviceInfoDataList.add("+" + current  + "A");
        } else {
            deviceInfoDataList.add("-" + current  + "A");
        }
        deviceInfoDataList.add((int) batteryLoopCount + "");
        deviceInfoDataList.add(averageVoltage + "mV");
        deviceInfoDataList.add(soc + "%");
        deviceInfoDataList.add(soh + "%");
        // The status is copied from the view, so it is already in the current language.
        deviceInfoDataList.add(tvBatteryStatusValue.getText().toString());
        String currentDirectiontext = getActivity().getString(R.string.discharge);
        if (currentChg > 0) {
            currentDirectiontext = getActivity().getString(R.string.charge);
        }
        deviceInfoDataList.add(currentDirectiontext);
        deviceInfoDataList.add("" + batteryColumns);
        // Counts probes above -40 °C as present; for example, two unplugged probes out of six give
        // 4.
        int realTemperatureNUm = 0;
        for (int i = 0; i < 6; i++) {
            if (temperatureSensor[i] > -40) {
                realTemperatureNUm++;
            }
        }
        deviceInfoDataList.add(String.valueOf(realTemperatureNUm));
        deviceInfoDataList.add(String.valueOf(VcellMax) + "mV");
        deviceInfoDataList.add(String.valueOf(Vcellmin) + "mV");
        deviceInfoDataList.add(String.valueOf(batteryHighTemperature) + "℃");
        deviceInfoDataList.add(String.valueOf(batteryLowTemperature) + "℃");
        deviceInfoDataList.add(String.valueOf(differentialPressure) + "mV");
        // Temperature spread between probes; for example, a high of 23.0 and a low of 21.5 give
        // 1.5.
        deviceInfoDataList.add(String.valueOf(batteryHighTemperature - batteryLowTemperature) + "℃");
        deviceInfoDataList.add("-");

        Intent intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE", "DEVICEINFO_DATA");
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceInfoList", deviceInfoDataList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);

    }

    /**
     * Replaces the collection labels with the list for the current mode. isAdded guards getString,
     * which needs an attached fragment, because a late frame can trigger this.
     */
    private void setTopSectionDisplayItems() {
        if (isAdded() == false) {
            return;
        }
        if (isRelayMode == 0) {
            collectionList = Arrays.asList(
                    "SOC",
                    getString(R.string.total_voltage),
                    getString(R.string.current),
                    getString(R.string.Startup),
                    getString(R.string.prefill_MOS),
                    getString(R.string.charge_MOS),
                    getString(R.string.discharge_MOS),
                    getString(R.string.differential_pressure),
                    getString(R.string.Single_section_maximum_voltage),
                    getString(R.string.Single_section_minimum_voltage),
                    getString(R.string.No_of_single_highest_voltage_cell),
                    getString(R.string.No_of_single_lowest_voltage_cell),
                    getString(R.string.Maximum_battery_temperature),
                    getString(R.string.Minimum_battery_temperature),
                    getString(R.string.Residual_capacity),
                    getString(R.string.Full_capacity)
            );
            mCollectionAdapter.addDevices(collectionList);
        } else {
            collectionList = Arrays.asList(
                    "SOC",
                    getString(R.string.total_voltage),
                    getString(R.string.current),
                    getString(R.string.Startup),
                    getString(R.string.pre_Relay),
                    getString(R.string.main_Relay),
                    getString(R.string.charge_Relay),
                    getString(R.string.discharge_Relay),
                    getString(R.string.differential_pressure),
                    getString(R.string.Single_section_maximum_voltage),
                    getString(R.string.Single_section_minimum_voltage),
                    getString(R.string.No_of_single_highest_voltage_cell),
                    getString(R.string.No_of_single_lowest_voltage_cell),
                    getString(R.string.Maximum_battery_temperature),
                    getString(R.string.Minimum_battery_temperature),
                    getString(R.string.Residual_capacity),
                    getString(R.string.Full_capacity)
            );
            mCollectionAdapter.addDevices(collectionList);
        }

    }

    /**
     * Builds one text line from the current fields and stores it. Labels come from resources, so
     * log lines follow the app language.
     */
    private void writeLog() {
        if (isAdded() == false) {
            return;
        }
        String str2 = "";
        // All 32 slots are written, including slots whose voltage marks an unused cell.
        for (int i = 0; i < 32; i++) {

            str2 = str2 + " cell " + (i + 1) + ": " + serialVoltage[i] + "mV";

        }
        String str = getCurtime() + " CBC_chg:" + cbc_CHG + " CBC_dsg:" + cbc_DSG + " " + str2;
        str += getString(R.string.total_voltage) + " " + totalPressure + "V";
        str += " charge current: " + currentChg + "A discharge current:" + currentDsg + "A ";

        str += " SOC:" + soc + "% " + getString(R.string.Residual_capacity) + ":" + availableCapicity + "mAh ";
        str += getString(R.string.prefill_MOS) + ": " + preMOS + " " + getString(R.string.charge_MOS) + ": " + chgMOS + " " + getString(R.string.discharge_MOS) + ": " + dsgMOS;


        for (int i = 0; i < 6; i++) {
            str += " " + getString(R.string.Temperature_probes) + i + ": " + temperatureSensor[i] + "℃";
        }
        str += " " + getString(R.string.ambient_temperature) + "1" + ": " + environmentTemperature1 + "℃";
        str += " " + getString(R.string.ambient_temperature) + "2" + ": " + environmenTemperature2 + "℃";
        str += " " + getString(R.string.ambient_temperature) + "3" + ": " + environmenTemperature3 + "℃";
        str += " " + getString(R.string.MOS_the_highest_temperature) + ": " + mosHighTemperature + "℃";
        str += " " + getString(R.string.The_lowest_temperature_of_MOS) + ": " + mosLowTemperature + "℃";

        str += " " + getString(R.string.Single_section_overvoltage) + ": " + Vcell_OV + " " + getString(R.string.Single_low_pressure) + ": " + Vcell_UV + " " + getString(R.string.Total_pressure_overvoltage) + ": " + Vbat_OV + " " + getString(R.string.Total_pressure_low) + ": " + Vbat_UV + " " +
                getString(R.string.Charge_overcurrent) + ": " + CHG_OC + " " + getString(R.string.Discharge_overcurrent) + ": " + DSG_OC + " " + getString(R.string.Over_temperature_charging) + ": " + Cellchg_OT + " " + getString(R.string.Charging_low_temperature) + ": " + Cellchg_UT + " " + getString(R.string.Discharge_over_temperature) + ": " + Celldsg_OT + " " + getString(R.string.Discharge_low_temperature) + ": " + Celldsg_UT + " " +
                getString(R.string.Vdelta_0p) + ": " + Vdelta_OP + " " + getString(R.string.Res) + ": " + res + " " + getString(R.string.MOS_over_temperature) + ": " + Tmos_OTP + " " + getString(R.string.SOC_over_low_temperature) + ": " + SOC_low_p;


        str += "\n";

        // Stored with its own insert-time timestamp in addition to the time at the start of the
        // line.
        insertLogData(str);
        Log.e("home", "writelog" + str);
    }

    /**
     * Opened by initSql and closed in onDestroy; every log read and write goes through this handle
     * on the main thread.
     */
    private SQLiteDatabase db;

    /**
     * Creates the databases directory if needed, opens bms.db there and makes sure the logData
     * table exists. Any earlier handle is closed first, so creating the view again leaves only one
     * handle open.
     */
    private void initSql() {
        File dbParentDir = getActivity().getDatabasePath("bms.db").getParentFile();
        if (!dbParentDir.exists()) {
            boolean mkdirs = dbParentDir.mkdirs();
        }

        String pathString = dbParentDir.getPath() + "/" + "bms.db";
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.openOrCreateDatabase(pathString, null);
        String sql = "create table if not exists logData(_id integer primary key autoincrement,logDataItem text ,logTime varchar(30))";
        db.execSQL(sql);
    }

    /**
     * The log line and a timestamp string are bound as parameters, so quotes in the text cannot
     * break the statement.
     */
    private void insertLogData(String dataStr) {
        Date d = new Date();
        SimpleDateFormat sim = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        String date = sim.format(d);
        Log.e("md", "时间sim为： " + date);

        Object[] bindArgs = {dataStr, date};
        String sql = "insert into logData(logDataItem, logTime) values(?,?)";
        Log.e("insert", sql);
        db.execSQL(sql, bindArgs);
    }

    /**
     * Removes every stored log row when a CLEARLOG request arrives.
     */
    private void delete() {
        String sql = "delete from logData";
        Log.e("delete", sql);
        db.execSQL(sql);
    }


    /**
     * Reads at most the first 500 rows, keeps only the log text column and broadcasts the list
     * locally as RETURNLOGDATA.
     */
    public void queryLogFileList() {

        logListArray = new ArrayList<>();

        String sql = "select * from logData limit 500 OFFSET 0 ";
        Cursor cursor = db.rawQuery(sql, null);
        Log.e("查询", "开始查询");


        // moveToFirst returns false when there are no rows, in which case an empty list is sent.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int id = cursor.getInt(0);
                String address = cursor.getString(1);
                logListArray.add(address);
            }
        }
        cursor.close();

        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "RETURNLOGDATA");
        String soc2 = String.valueOf(soc);
        String soh2 = String.valueOf(soh);
        String capacity = String.valueOf(availableCapicity);
        String fullcapacity = String.valueOf(fullCapicity);
        String dc = String.valueOf(factoryCapicity);
        String lc = String.valueOf(batteryLoopCount);
        Bundle bundle = new Bundle();

        bundle.putSerializable("data", (Serializable) logListArray);
        intent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * At most two decimals and no trailing zeros: 12.3 becomes "12.3" and 5.0 becomes "5".
     */
    private String decFormat(float a) {
        DecimalFormat decf = new DecimalFormat("#.##");
        String ordinateString = decf.format(a);
        return ordinateString;
    }

    /**
     * Sends six strings in this order: soc, soh, available capacity, full capacity, factory
     * capacity and cycle count.
     */
    private void sendSocData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "SOC_DATA");
        String soc2 = String.valueOf(soc);
        String soh2 = String.valueOf(soh);
        String capacity = String.valueOf(availableCapicity);
        String fullcapacity = String.valueOf(fullCapicity);
        String dc = String.valueOf(factoryCapicity);
        String lc = String.valueOf(batteryLoopCount);

        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) (Arrays.asList(soc2, soh2, capacity, fullcapacity, dc, lc)));
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Sends the current label list, not the values.
     */
    private void sendAlarmData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_ARARM");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) collectionList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Sends the twelve values from the last alarm frame; the list is empty before the first one
     * arrives.
     */
    private void sendProtectionData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_PROTECTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) protectionArray);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Starts the sound only when not muted, not already playing and a player exists.
     */
    private void playSound() {

        if (isMute == true) {
            return;
        }
        if (isPlayerplaying == true) {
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
     * Preparation runs in the background, and the prepared listener takes no action.
     */
    private void asyncPrepare() {

        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {


            }
        });
    }

    /**
     * The isAdded guard is there because getResources needs an attached fragment.
     */
    private void updateMuteIconStatus() {
        if (isAdded() == false) {
            return;
        }
        if (isMute == false) {
            mutebutton.setBackground(getResources().getDrawable(R.drawable.audio));
        } else {
            mutebutton.setBackground(getResources().getDrawable(R.drawable.mute));
        }
    }

    /**
     * Returns local time as "yyyy-MM-dd HH:mm:ss", used at the start of each log line.
     */
    private String getCurtime() {

        Date mData = new Date();//获取当前时间
        String sysTime = mData.toLocaleString();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(mData);
        return dateString;
    }

    /**
     * Rotates the pointer about its centre to the given angle in degrees and shows soc followed by
     * a percent sign.
     */
    private void displaySoc(int angle) {
        pointImageview.setPivotX(pointImageview.getWidth() / 2);
        pointImageview.setPivotY(pointImageview.getHeight() / 2);
        pointImageview.setRotation(angle);

        String dstr = soc + "%";
        tvSoc.setText(dstr);

    }

    /**
     * Every intent on this action is expected to carry a TYPE extra; the branches are separate
     * ifs, but each type string matches only one of them.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getStringExtra("TYPE");
                // DATA holds a reply frame as a hex string for updateUI.
                if (type.equals("DID_UPDATE_DATA")) {
                    String data = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + data);
                    updateUI(data);
                }
                if (type.equals("DeviceInfo")) {
                    syncDeviceInfo();
                }

                // CONNECTED and DISCONNECTED always update the flag, but they touch views only
                // while the fragment is added.
                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String status = intent.getStringExtra("STATUS");
                    if (status.equals("CONNECTED")) {
                        String deviceN = intent.getStringExtra("NAME");
                        Log.e("ble","device connected");
                        if (isAdded()){
                            detailTextview.setText(getString(R.string.online));
                            bluetoothButton.setBackgroundResource(R.mipmap.btn_bluetooth);
                        }
                        isConnected = true;
                        // -1 tells updateUI to zero both counters on the first valid frame of this
                        // connection.
                        mActivity.sendCount = -1;
                        mActivity.receieveCount = 0;

                        if (deviceN != null) {
                            if (isAdded()) {
                                titleTextview.setText(deviceN);
                            }
                        }
                    }
                    if (status.equals("DISCONNECTED")) {
                        Log.e("ble","device disconnected");
                        isConnected = false;
                        if (isAdded()){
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
     * Handles requests from other screens. The first five types either broadcast data or clear the
     * log, while the last three only set flags that the poll reads.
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

                // The actual write happens on the next poll tick that is not paused.
                if (type.equals("CLEARPROTECTION")) {
                    isNeedForClearProtectRecord=true;
                }

                if (type.equals("SYNC_CONFIG_START")) {
                    isSyncConfig=true;
                }

                if (type.equals("SYNC_CONFIG_END")) {
                    isSyncConfig=false;
                }


            }
        }
    }

    /**
     * Changes the app's resource locale in place, using setLocale on API 17 and above and the
     * locale field below that. Strings already on screen change only when refreshUI reads them
     * again.
     */
    public void changeAppLanguage(Locale aLocale) {
        DisplayMetrics dm = getResources().getDisplayMetrics();//获取屏幕信息
        /*     获取res资源下的Configuration信息，Configuration是手机设备信息配置对象*/
        Configuration config = getResources().getConfiguration();
        /*
         * 这是区域设置类，Api 17支持使用setLocale修改区域
         * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(aLocale);
        } else {
            // 小于 API 17, 还是使用原来的获取方式
            config.locale = aLocale;
        }
        /*
         * 当Configuration 中的 locale 改变时，通过调用 updateConfiguration 函数更新配置
         * 使应用程序更新语言
         */
        getResources().updateConfiguration(config, dm);
    }

    /**
     * Shows the per-cell list over the screen; tapping any of its rows closes it.
     */
    private void showCellInfo() {
        cellDisplayOn = true;
        cellRecyclerView.setVisibility(View.VISIBLE);
        mCelladapter.notifyDataSetChanged();

    }
    /**
     * Assigned in onCreateView and kept so the same instance can be removed from the handler.
     */
    private Runnable r;
    private void setCellRecyclerViewPosition(){
    }



    /**
     * A tap on a row of the collection list only writes a log line.
     */
    class ItemClick implements myCollectionAdapter.OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View view, int postion) {
            Log.e("home", "click");

        }
    }
}
