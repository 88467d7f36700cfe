/*
 * Backs an expandable settings list for a battery management device. Group rows show a title and
 * an open/close arrow. Each child row is built from cached device frames and adapter fields, and
 * its Sync button encodes the edited values into a byte frame and broadcasts it as hex. Cached hex
 * frames arrive through setStringdata, numeric settings through setMode, set45, set46 and
 * setSafteValue, and clearData wipes them all. getChildView picks the layout and decoding by group
 * position: group 0 holds single values, groups 1 to 4 are function blocks with an on/off switch,
 * and groups above 4 are five-value protection levels read from SafetySetting. After each sync the
 * handler writes the sent values back into the matching cache or field, so the next rebuild shows
 * them, and every frame leaves through an Intent with action com.handerstarBMS.BLE, TYPE WRITECRC
 * and the hex frame as DATA.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.Utils;

import java.util.List;

/**
 * getChildView never reads the strings in mItemList. That list only supplies the child count of
 * each group through getChildrenCount and the values returned by getChild; what a child row shows
 * depends only on its group and child position.
 */
public class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

    /**
     * The context is used to inflate layouts, look up strings, build dialogs and send every
     * broadcast. The two lists are kept by reference, so changes the caller makes to them show up
     * at the next count or get call without a new adapter.
     */
    private Context mContext = null;
    private List<String> mGroupList = null;
    private List<List<String>> mItemList = null;

    /**
     * These are the switch states for the sleep, balance, cooling and heating blocks. Any value
     * above 0 shows the switch on. Toggling a switch stores 1 or 0 here, so a row rebuilt later
     * keeps the state the user chose.
     */
    private int sleepMode, balanceMode, coolMode,heatMode;
    /**
     * These are the single settings shown in group 0, children 2 to 7. A sync replaces the
     * matching field with the typed value after the frame is sent, so the row shows that value
     * again when it is rebuilt.
     */
    private int serialCount, resistanceValue, resistanceCount, preChargeDischargeTime;
    private int batteryCapacity, loopCount;
    private int fillTime;

    private int totalSendFrame;

    private boolean isReadSafteyData;
    private int startSendOneFrame;

    /**
     * Protection levels for groups 5 to 17 are kept here, one row per group at index groupPosition
     * - 5. Columns 0 to 3 hold the four level values and column 4 holds the delay, all as raw
     * integers in the scale the sync frames use. Temperatures, for example, are tenths of a degree
     * plus 400. The 13 rows cover exactly groups 5 to 17.
     */
    private int  [][]SafetySetting = new int[13][5];


    public MyExpandableListViewAdapter(Context context, List<String> groupList, List<List<String>> itemList) {
        mContext = context;
        mGroupList = groupList;
        mItemList = itemList;
    }

    /**
     * Stores one raw value at row i, which is group i + 5, and column j. The array access throws
     * unless i is 0..12 and j is 0..4. The value appears the next time that group's child row is
     * built.
     */
    public void setSafteValue(int i,int j,int var){
        SafetySetting[i][j] = var;
    }

    /**
     * Zeros every SafetySetting cell and every numeric setting, and drops all cached frames. Later
     * rebuilds then show 0s and skip the frame-decoding blocks guarded by null checks. The sync
     * handlers of groups 1 to 4 and writePara read the frames directly, so setStringdata must run
     * again before any of them is used.
     */
    public void clearData() {

        for(int i=0;i<13;i++){
            for (int j=0;j<5;j++){
                SafetySetting[i][j] = 0;
            }
        }
        batteryCapacity = 0;

        loopCount = 0;
        fillTime = 0;

        resistanceCount = 0;
        resistanceValue = 0;
        preChargeDischargeTime = 0;
        serialCount = 0;
        sleepMode = 0;
        balanceMode = 0;
        heatMode = 0;
        coolMode = 0;
        bleData47 = null;
        bleData46 = null;
        bleData45 = null;
        bleData44 = null;
        bleData42 = null;
        bleData41 = null;
        bleData34 = null;
    }

    /**
     * These are cached device frames as hex text, two characters per byte. Decoding skips the
     * first three bytes (six characters) and reads big-endian 16-bit values from byte 3 on. Each
     * sync splices its new register text into the frame, so later syncs and rebuilds start from
     * the updated copy.
     */
    String bleData47,bleData44,bleData46,bleData45,bleData42,bleData41,bleData34;

    /**
     * The parameter order is not numeric: 46, 34, 45, 41, 47, 44, 42. Callers must pass the frames
     * in exactly this order, because each one lands in a different field with no check of content.
     */
    public void setStringdata(String data46,String data34,String data45,String data41,String data47,String data44,String data42){
        bleData34 = data34;
        bleData41 = data41;
        bleData42 = data42;
        bleData44 = data44;
        bleData45 = data45;
        bleData46 = data46;
        bleData47 = data47;
    }

    public void setMode(int sleepModeVar,int balanceModeVar,int coolModeVar,int heatModeVar){
        sleepMode = sleepModeVar;
        balanceMode = balanceModeVar;
        coolMode = coolModeVar;
        heatMode = heatModeVar;
    }

    /**
     * The arguments follow the register order 0x1C, 0x1D, 0x1E, 0x1F that writePara uses for the
     * bleData46 block: serialCount, resistanceValue, resistanceCount, preChargeDischargeTime.
     */
    public void set46(int serialCountVar,int  resistanceValueVar,int  resistanceCountVar,int  preChargeDischargeTimeVar){
        serialCount = serialCountVar;
        resistanceValue = resistanceValueVar;
        resistanceCount = resistanceCountVar;
        preChargeDischargeTime = preChargeDischargeTimeVar;
    }
    /**
     * These values sync to registers 0x18 and 0x19 in the bleData45 block. The capacity is stored
     * here as typed but sent multiplied by 10.
     */
    public void set45(int batteryCapacityVar,int loopCountVar){
        batteryCapacity = batteryCapacityVar;
        loopCount = loopCountVar;
    }


    public int getGroupCount() {
        return mGroupList.size();
    }

    /**
     * mItemList must hold one inner list per group; a group position without an entry makes
     * List.get throw IndexOutOfBoundsException.
     */
    public int getChildrenCount(int groupPosition) {
        return mItemList.get(groupPosition).size();
    }

    public String getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    public String getChild(int groupPosition, int childPosition) {
        return mItemList.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are just positions. Child ids restart at 0 in every group, so a child id is only unique
     * together with its group id.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reuses convertView when the list supplies one. The holder stored as its tag saves the
     * findViewById calls, and only the arrow icon and the title are set for each position.
     */
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder groupHolder = null;

        // convertView为null时绑定控件并设置tag
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.expendlist_group, null);
            groupHolder = new GroupHolder();
            groupHolder.groupNameTv = (TextView) convertView
                    .findViewById(R.id.groupname_tv);
            groupHolder.groupImg = (ImageView) convertView
                    .findViewById(R.id.group_img);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }

        // The arrow is set on every call, not just after inflating, because a reused view may come
        // from a row that was in the other expanded state.
        if (isExpanded) {
            groupHolder.groupImg.setImageResource(R.drawable.group_open);
        } else {
            groupHolder.groupImg.setImageResource(R.drawable.group_close);
        }

        groupHolder.groupNameTv.setText(mGroupList.get(groupPosition));

        return convertView;
    }

    /**
     * Builds a fresh child view on every call and ignores convertView; every branch inflates its
     * own layout. Because nothing is recycled, each build reads the current fields and caches, and
     * the listeners created here capture this build's positions and views. Groups 0 to 4 each have
     * their own branch, and all higher groups share the protection-level branch.
     */
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ItemHolder itemHolder = null;




        // Group 0 uses a separate layout per child. Children 0 and 1 are option pages whose Sync
        // button only shows a dialog, and every child from 2 up is a single-value editor that
        // writes one register.
        if(groupPosition == 0){

            if(childPosition == 0){
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.basicsetting_layout, null);
            itemHolder = new ItemHolder();

            itemHolder.radio1 = (RadioButton) convertView.findViewById(R.id.radioButtonBatteryternary);
            itemHolder.radio2 = (RadioButton) convertView.findViewById(R.id.radioButtonBatteryLi);
            itemHolder.radio3 = (RadioButton) convertView.findViewById(R.id.radioButtonRelayall);
            itemHolder.radio4 = (RadioButton) convertView.findViewById(R.id.radioButtonRelaysplit);

                itemHolder.radio1.setText(mContext.getString(R.string.MOS_same_port));
                itemHolder.radio2.setText(mContext.getString(R.string.MOS_split_port));
                itemHolder.radio3.setText(mContext.getString(R.string.Relay_same_port));
                itemHolder.radio4.setText(mContext.getString(R.string.Relay_split_port));

            itemHolder.syncButton = (Button) convertView.findViewById(R.id.buttonSync);

            // The dialog has a title and one Confirm entry whose handler is empty. Picking the
            // entry dismisses the dialog and sends nothing.
            itemHolder.syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] categorys = {mContext.getString(R.string.Confirm)};
                    AlertDialog.Builder builder=new   AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.not_availabele));
                    builder.setItems(categorys, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();

                }
            });

            return convertView;



           }
            // This is a separate if, not an else-if. Child 0 has already returned, so only
            // children 1 and up reach it, and every child from 2 up falls into the else.
            if (childPosition == 1){
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.batterysetting_layout, null);
                itemHolder = new ItemHolder();

                itemHolder.radio1 = (RadioButton) convertView.findViewById(R.id.radioButtonBatteryternary);
                itemHolder.radio2 = (RadioButton) convertView.findViewById(R.id.radioButtonBatteryLi);

                itemHolder.radio1.setText(mContext.getString(R.string.Battery_type_ternary_battery));
                itemHolder.radio2.setText(mContext.getString(R.string.Battery_type_lithium_iron_phosphate));

                itemHolder.syncButton = (Button) convertView.findViewById(R.id.buttonSync);
                itemHolder.syncButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] categorys = {mContext.getString(R.string.Confirm)};
                        AlertDialog.Builder builder=new   AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.not_availabele));
                        builder.setItems(categorys, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();

                    }
                });


                return convertView;
            }
            else{
                // Single-value editor with one title, one unit and one number field. Which setting
                // it shows and which register its Sync writes both depend on childPosition.
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.singvalueedit_layout, null);
                itemHolder = new ItemHolder();
                itemHolder.nameTv = (TextView) convertView
                        .findViewById(R.id.titleLabel);
                itemHolder.unitTv = (TextView) convertView
                        .findViewById(R.id.unitLabel1);
                itemHolder.valueEt = (EditText) convertView
                        .findViewById(R.id.valueTextfield1);

                // This final local reference lets the click listener read whatever the user typed
                // at click time, not the starting text set below.
                final EditText valueEditText = convertView
                        .findViewById(R.id.valueTextfield1);



                itemHolder.syncButton = (Button) convertView.findViewById(R.id.buttonSync);
                itemHolder.syncButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("adapater","sync" + childPosition);
                        // Integer.valueOf throws NumberFormatException for empty or non-integer
                        // text and nothing catches it. In that case no frame is sent and the field
                        // is not updated.
                        String str = valueEditText.getText().toString();

                        // Each child maps to one register. Child 2 writes 0x1C, child 6 writes
                        // 0x1D, child 7 writes 0x1E and child 5 writes 0x1F in the bleData46
                        // block; child 3 writes 0x18 and child 4 writes 0x19 in the bleData45
                        // block. The field is assigned only after writePara returns.
                        if(childPosition == 2){
                            writePara(0x23,0x1C,getHighByte(Integer.valueOf(str)),getLowByte(Integer.valueOf(str)));
                            serialCount = Integer.valueOf(str);
                        }
                        if(childPosition == 3){
                            // Capacity is sent in tenths. Typing 100 sends 1000, which splits into
                            // high byte 3 and low byte 232 (0x03 0xE8), while batteryCapacity
                            // keeps 100 for display.
                            writePara(0x23,0x18,getHighByte(Integer.valueOf(str)*10),getLowByte(Integer.valueOf(str)*10));
                            batteryCapacity = Integer.valueOf(str);
                        }
                        if(childPosition == 4){
                            writePara(0x23,0x19,getHighByte(Integer.valueOf(str)),getLowByte(Integer.valueOf(str)));
                            loopCount = Integer.valueOf(str);
                        }
                        if(childPosition == 5){
                            writePara(0x23,0x1F,getHighByte(Integer.valueOf(str)),getLowByte(Integer.valueOf(str)));
                            preChargeDischargeTime = Integer.valueOf(str);
                        }
                        if(childPosition == 6){
                            writePara(0x23,0x1D,getHighByte(Integer.valueOf(str)),getLowByte(Integer.valueOf(str)));
                            resistanceValue = Integer.valueOf(str);
                        }
                        if(childPosition == 7){
                            writePara(0x23,0x1E,getHighByte(Integer.valueOf(str)),getLowByte(Integer.valueOf(str)));
                            resistanceCount = Integer.valueOf(str);
                        }


                    }
                });


                // The title, unit and starting value come from the fields named above. Positions
                // above 7 match none of these branches, so their labels and value are left as
                // inflated and their Sync sends nothing.
                if(childPosition == 2){
                    itemHolder.nameTv.setText(mContext.getString(R.string.Strand_count));
                    itemHolder.unitTv.setText("");
                    itemHolder.valueEt.setText(String.valueOf(serialCount));
                }
                else if(childPosition == 3){
                    itemHolder.nameTv.setText(mContext.getString(R.string.Battery_capicity));
                    itemHolder.unitTv.setText("Ah");
                    itemHolder.valueEt.setText(String.valueOf(batteryCapacity));
                }
                else if(childPosition == 4){
                    itemHolder.nameTv.setText(mContext.getString(R.string.Recycle_count));
                    itemHolder.unitTv.setText("");
                    itemHolder.valueEt.setText(String.valueOf(loopCount));
                }
                else if(childPosition == 5){
                    itemHolder.nameTv.setText(mContext.getString(R.string.Prefill_time));
                    itemHolder.unitTv.setText(mContext.getString(R.string.seconds));
                    itemHolder.valueEt.setText(String.valueOf(preChargeDischargeTime));
                }
                else if(childPosition == 6){
                    itemHolder.nameTv.setText(mContext.getString(R.string.Sampling_resistance));
                    itemHolder.unitTv.setText("mΩ");
                    itemHolder.valueEt.setText(String.valueOf(resistanceValue));
                }
                else  if(childPosition == 7){
                    itemHolder.nameTv.setText(mContext.getString(R.string.Number_of_sampling_resistors));
                    itemHolder.unitTv.setText("");
                    itemHolder.valueEt.setText(String.valueOf(resistanceCount));
                }

                convertView.setTag(itemHolder);

                return convertView;
            }


        }
        // Group 1 is the sleep block. It shows seven values decoded from bleData44 and hides rows
        // 8 and 9.
        if(groupPosition == 1){
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.function_layout, null);

            // getItemHolderElements binds the title and rows 1 to 9 of function_layout. The same
            // layout serves groups 1 to 4, which differ only in labels, visible rows, the cached
            // frame used and the encoding.
            final ItemHolder itemHolder1 = getItemHolderElements(convertView, new ItemHolder());



            Switch sl1 = (Switch) (convertView
                    .findViewById(R.id.switchFunction));


            itemHolder1.syncButton = (Button) convertView.findViewById(R.id.buttonSync);
            itemHolder1.syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fields are parsed at click time. For fields 5 and 6 a comma is accepted in
                    // place of the decimal point, because String.format below uses the default
                    // locale and may display a comma.
                    int v1 = Integer.parseInt(itemHolder1.valueTextfield1.getText().toString());
                    int v2 = Integer.parseInt(itemHolder1.valueTextfield2.getText().toString());
                    int v3 = Integer.parseInt(itemHolder1.valueTextfield3.getText().toString());
                    int v4 = Integer.parseInt(itemHolder1.valueTextfield4.getText().toString());
                    float vf5 = Float.valueOf(itemHolder1.valueTextfield5.getText().toString().replace(',', '.'));

                    float vf6 = Float.valueOf(itemHolder1.valueTextfield6.getText().toString().replace(',', '.'));
                    int v7 = Integer.parseInt(itemHolder1.valueTextfield7.getText().toString());
                    int v8 = Integer.parseInt(itemHolder1.valueTextfield8.getText().toString());
                    int v9 = Integer.parseInt(itemHolder1.valueTextfield9.getText().toString());

                    // Fields 5 and 6 go out in tenths and are truncated toward zero by the int
                    // cast. For example, 2.5 becomes 25 and 2.57 also becomes 25.
                    int v5 = (int)(vf5*10);
                    int v6 = (int)(vf6*10);
                    // The outgoing frame starts from the cached bleData44, so any register this
                    // block does not edit keeps its cached value. This requires bleData44 to hold
                    // at least 19 bytes (38 hex characters) for the copy and the substring below.
                    byte[] mbyteData = Utils.hexToBytes(bleData44);

                    String bleSync = bleData44.substring(0,6);



                    // The frame has seven fixed bytes, then 16 payload bytes (eight 16-bit
                    // registers) at indexes 7 to 22, then two bytes left zero, for 25 bytes in
                    // all.
                    byte [] mbyteSync = new byte[25];
                    mbyteSync[0] = (byte) 0x01;
                    mbyteSync[1] = (byte) 0x10;
                    mbyteSync[2] = (byte) 0x23;
                    mbyteSync[3] = (byte) 0x10;
                    mbyteSync[4] = (byte) 0x00;
                    mbyteSync[5] = (byte) 0x08;
                    mbyteSync[6] = (byte) 0x10;



                    // Cached byte 3 + i lines up with payload byte 7 + i, because the cached
                    // values start at byte 3 and the outgoing payload starts at byte 7.
                    for(int i=0;i<16;i++){
                        mbyteSync[7+i] = mbyteData[3+i];
                    }

                    // Only the first seven registers (bytes 7 to 20) are overwritten from the
                    // fields. Bytes 21 and 22 keep the cached eighth register.
                    mbyteSync[7] = (byte)getHighByte(v1);
                    mbyteSync[8] = (byte)getLowByte(v1);
                    mbyteSync[9] = (byte)getHighByte(v2);
                    mbyteSync[10] = (byte)getLowByte(v2);
                    mbyteSync[11] = (byte)getHighByte(v3);
                    mbyteSync[12] = (byte)getLowByte(v3);
                    mbyteSync[13] = (byte)getHighByte(v4);
                    mbyteSync[14] = (byte)getLowByte(v4);

                    mbyteSync[15] = (byte)getHighByte(v5);
                    mbyteSync[16] = (byte)getLowByte(v5);
                    mbyteSync[17] = (byte)getHighByte(v6);
                    mbyteSync[18] = (byte)getLowByte(v6);
                    mbyteSync[19] = (byte)getHighByte(v7);
                    mbyteSync[20] = (byte)getLowByte(v7);

                    // Rebuilds the cached hex text. The first six characters are kept, then the
                    // eight payload registers are appended at four hex characters each, so 6 + 8 ×
                    // 4 = 38, and the old text from character 38 on is kept as the tail.
                    for(int i=0;i<8;i++){
                        byte[] tempByte = new byte[2];
                        tempByte[0] = mbyteSync[7 + 2*i];
                        tempByte[1] = mbyteSync[7 + 2*i + 1];
                        bleSync = bleSync + Utils.bytesToHexString(tempByte);
                    }
                    String backStr = bleData44.substring(38,bleData44.length());

                    String newStr = bleSync +backStr;

                    Log.e("adapter",bleData44);
                    Log.e("adapter",newStr);

                    // Saving the spliced text means the next rebuild and the next sync of this
                    // block start from the values just sent rather than from the last device
                    // reading.
                    bleData44 = newStr;


                    // The whole 25-byte frame, trailing zeros included, is turned into hex text
                    // and handed to whatever receives the com.handerstarBMS.BLE broadcast.
                    String hexStr = Utils.bytesToHexString(mbyteSync);
                    Intent intentSend = new Intent("com.handerstarBMS.BLE");
                    intentSend.putExtra("TYPE", "WRITECRC");
                    intentSend.putExtra("DATA", hexStr);
                    Log.e("tempdata", hexStr);

                    mContext.sendBroadcast(intentSend);

                }
            });



            // The switch state is set before the listener is attached. In the other order, this
            // setChecked call would fire the listener and broadcast a command every time the row
            // is built.
            if(sleepMode > 0) {
                sl1.setChecked(true);
            }
            else{
                sl1.setChecked(false);
            }
            // Each toggle stores the new state and sends one of two fixed command strings as they
            // stand. The sleep, heating, cooling and balance switches each use their own pair of
            // strings.
            sl1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    sleepMode = b ? 1 : 0;
                    if(b==true){
                        String tempstr = "01061102000a0000";
                        Intent intentSend = new Intent("com.handerstarBMS.BLE");
                        intentSend.putExtra("TYPE", "WRITECRC");
                        intentSend.putExtra("DATA", tempstr);
                        mContext.sendBroadcast(intentSend);

                    }
                    else
                    {
                        String tempstr = "01061103000a0000";
                        Intent intentSend = new Intent("com.handerstarBMS.BLE");
                        intentSend.putExtra("TYPE", "WRITECRC");
                        intentSend.putExtra("DATA", tempstr);
                        mContext.sendBroadcast(intentSend);
                    }
                }
            });



            // Function_layout has nine value rows and the sleep block uses seven, so rows 8 and 9
            // are hidden. Because each view is freshly inflated, every group sets these
            // visibilities itself.
            itemHolder1.titleLabel9.setVisibility(View.GONE);
            itemHolder1.unitLabel9.setVisibility(View.GONE);
            itemHolder1.valueTextfield9.setVisibility(View.GONE);


            // These lookups return the same row-8 views that getItemHolderElements already bound.
            itemHolder1.titleLabel8 = (TextView) (convertView
                    .findViewById(R.id.titleLabel8));
            itemHolder1.unitLabel8 = (TextView) (convertView
                    .findViewById(R.id.unitLabel8));
            itemHolder1.valueTextfield8 = (EditText) (convertView
                    .findViewById(R.id.valueTextfield8));

            itemHolder1.titleLabel8.setVisibility(View.GONE);
            itemHolder1.unitLabel8.setVisibility(View.GONE);
            itemHolder1.valueTextfield8.setVisibility(View.GONE);

            itemHolder1.titleLabel.setText(mContext.getString(R.string.Dormancy_function));
            itemHolder1.titleLabel1.setText(mContext.getString(R.string.Normal_sleep_voltage));
            itemHolder1.titleLabel2.setText(mContext.getString(R.string.Normal_sleep_time));
            itemHolder1.titleLabel3.setText(mContext.getString(R.string.Over_discharge_sleep_voltage));
            itemHolder1.titleLabel4.setText(mContext.getString(R.string.Overdischarge_sleep_time));
            itemHolder1.titleLabel5.setText(mContext.getString(R.string.Charging_current_filtering));
            itemHolder1.titleLabel6.setText(mContext.getString(R.string.Discharge_current_filtration));
            itemHolder1.titleLabel7.setText(mContext.getString(R.string.RTC_wake_up_interval));

            itemHolder1.unitLabel1.setText("mV");
            itemHolder1.unitLabel2.setText(mContext.getString(R.string.minute));
            itemHolder1.unitLabel3.setText("mV");
            itemHolder1.unitLabel4.setText(mContext.getString(R.string.minute));
            itemHolder1.unitLabel5.setText("A");
            itemHolder1.unitLabel6.setText("A");
            itemHolder1.unitLabel7.setText(mContext.getString(R.string.minute));
            itemHolder1.unitLabel8.setText(mContext.getString(R.string.minute));



            float  v1 , v2 , v3, v4 , v5 , v6 , v7 ;





            // Values are filled in only when a frame is cached. Otherwise this code leaves the
            // fields unset, but the Sync handler still reads bleData44.
            if(bleData44 != null){
                byte[] mbyteData = Utils.hexToBytes(bleData44);
                int[] iArray = new int[mbyteData.length];
                for (int i = 0; i < mbyteData.length; i++) {
                    // Masking with 0xFF turns Java's signed bytes into 0 to 255, so high × 256 +
                    // low gives the unsigned 16-bit register. Without the mask, a byte of 0x9C
                    // would be read as -100.
                    int value = (int) mbyteData[i] & 0xFF;
                    iArray[i] = value;
                }
                // Example: bytes 3 and 4 of 0x0C 0xE4 give 12 × 256 + 228 = 3300, which is shown
                // as 3300 with the mV unit.
                v1 = iArray[3]*256 + iArray[4];
                v2 = iArray[5]*256 + iArray[6];
                v3 = iArray[7]*256 + iArray[8];
                v4 = iArray[9]*256 + iArray[10];
                // Registers 5 and 6 hold tenths. A raw value of 25 shows as 2.5 A, and the sync
                // multiplies it back to 25.
                v5 = ( iArray[11]*256 + iArray[12] ) / 10f;
                v6 = ( iArray[13]*256 + iArray[14])  / 10f;
                v7 = iArray[15]*256 + iArray[16];

                itemHolder1.valueTextfield1.setText(String.valueOf((int)v1));
                itemHolder1.valueTextfield2.setText(String.valueOf((int)v2));
                itemHolder1.valueTextfield3.setText(String.valueOf((int)v3));
                itemHolder1.valueTextfield4.setText(String.valueOf((int)v4));
                itemHolder1.valueTextfield5.setText(String.format("%.1f",v5));
                itemHolder1.valueTextfield6.setText(String.format("%.1f",v6));
                itemHolder1.valueTextfield7.setText(String.valueOf((int)v7));

            }





        }
        // Group 2 is the heating block. It shows nine values from bleData47 data bytes 3 to 20,
        // with both rows 8 and 9 visible.
        if(groupPosition == 2){
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.function_layout, null);
            final ItemHolder itemHolder1 = getItemHolderElements(convertView, new ItemHolder());
            itemHolder1.syncButton = (Button) convertView.findViewById(R.id.buttonSync);
            itemHolder1.syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Temperatures 1 to 6 go out as tenths plus 400. For example, -12.5 becomes
                    // -125 + 400 = 275, sent as 0x01 0x13, and the display below subtracts 400 and
                    // divides by 10 to get -12.5 back.
                    int v1 = (int) (Float.valueOf(itemHolder1.valueTextfield1.getText().toString().replace(',', '.'))*10 + 400);
                    int v2 = (int) (Float.valueOf(itemHolder1.valueTextfield2.getText().toString().replace(',', '.'))*10 + 400);
                    int v3 = (int) (Float.valueOf(itemHolder1.valueTextfield3.getText().toString().replace(',', '.'))*10 + 400);
                    int v4 = (int) (Float.valueOf(itemHolder1.valueTextfield4.getText().toString().replace(',', '.'))*10 + 400);
                    int v5 = (int) (Float.valueOf(itemHolder1.valueTextfield5.getText().toString().replace(',', '.'))*10 + 400);
                    int v6 = (int) (Float.valueOf(itemHolder1.valueTextfield6.getText().toString().replace(',', '.'))*10 + 400);
                    // Currents 7 and 8 are plain tenths with no offset. Field 9 is multiplied by
                    // 1, so Float.valueOf accepts 30 or 30.0 and the cast drops any fraction.
                    int v7 = (int) (Float.valueOf(itemHolder1.valueTextfield7.getText().toString().replace(',', '.'))*10);
                    int v8 = (int) (Float.valueOf(itemHolder1.valueTextfield8.getText().toString().replace(',', '.'))*10);
                    int v9 = (int) (Float.valueOf(itemHolder1.valueTextfield9.getText().toString().replace(',', '.'))*1);

                    // Only the first three bytes of the cached text are kept at the front. The
                    // nine edited registers follow, then the old frame from character 42 on.
                    String shellHex = bleData47.substring(0,6);

                    byte[] mbyteData = Utils.hexToBytes(bleData47);




                    // The frame is 57 bytes: seven fixed bytes, 48 payload bytes (24 registers)
                    // copied from cached bytes 3 to 50, and two bytes left zero. bleData47 must
                    // therefore hold at least 51 bytes.
                    byte [] mbyteSync = new byte[57];

                    mbyteSync[0] = (byte) 0x01;
                    mbyteSync[1] = (byte) 0x10;
                    mbyteSync[2] = (byte) 0x23;
                    mbyteSync[3] = (byte) 0x20;
                    mbyteSync[4] = (byte) 0x00;
                    mbyteSync[5] = (byte) 0x18;
                    mbyteSync[6] = (byte) 0x30;


                    for(int i=0;i<48;i++){
                        mbyteSync[7+i] = mbyteData[3+i];
                    }



                    // Registers 1 to 9 land at bytes 7 to 24. Bytes 25 to 54 stay as cached, and
                    // these include the condensation values that group 3 edits.
                    mbyteSync[7] = (byte)getHighByte(v1);
                    mbyteSync[8] = (byte)getLowByte(v1);
                    mbyteSync[9] = (byte)getHighByte(v2);
                    mbyteSync[10] = (byte)getLowByte(v2);

                    mbyteSync[11] = (byte)getHighByte(v3);
                    mbyteSync[12] = (byte)getLowByte(v3);
                    mbyteSync[13] = (byte)getHighByte(v4);
                    mbyteSync[14] = (byte)getLowByte(v4);

                    mbyteSync[15] = (byte)getHighByte(v5);
                    mbyteSync[16] = (byte)getLowByte(v5);
                    mbyteSync[17] = (byte)getHighByte(v6);
                    mbyteSync[18] = (byte)getLowByte(v6);

                    mbyteSync[19] = (byte)getHighByte(v7);
                    mbyteSync[20] = (byte)getLowByte(v7);
                    mbyteSync[21] = (byte)getHighByte(v8);
                    mbyteSync[22] = (byte)getLowByte(v8);

                    mbyteSync[23] = (byte)getHighByte(v9);
                    mbyteSync[24] = (byte)getLowByte(v9);

                    // Nine registers at four hex characters each plus the six kept characters
                    // gives 42, which is where the kept tail starts.
                    for(int i=0;i<9;i++){
                        byte[] tempByte = new byte[2];
                        tempByte[0] = mbyteSync[7 + 2*i];
                        tempByte[1] = mbyteSync[7 + 2*i + 1];
                        shellHex = shellHex + Utils.bytesToHexString(tempByte);
                    }
                    String backStr = bleData47.substring(42,bleData47.length());

                    String newStr = shellHex +backStr;

                    Log.e("adapter",bleData47);
                    Log.e("adapter",newStr);

                    // Group 3 builds its frame from bleData47 too. Storing the spliced text here
                    // lets a condensation sync made afterwards carry these heating values rather
                    // than the old ones.
                    bleData47 = newStr;





                    String hexStr = Utils.bytesToHexString(mbyteSync);
                    Intent intentSend = new Intent("com.handerstarBMS.BLE");
                    intentSend.putExtra("TYPE", "WRITECRC");
                    intentSend.putExtra("DATA", hexStr);
                    Log.e("tempdata", hexStr);

                    mContext.sendBroadcast(intentSend);



                }
            });

            Switch sl1 = (Switch) (convertView
                    .findViewById(R.id.switchFunction));

            // As in the sleep block, the state is set before the listener is attached, so building
            // the row sends nothing.
            if(heatMode > 0) {
                sl1.setChecked(true);
            }
            else{
                sl1.setChecked(false);
            }
            sl1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    heatMode = b ? 1 : 0;
                    if(b==true){
                        String tempstr = "0106110200060000";
                        Intent intentSend = new Intent("com.handerstarBMS.BLE");
                        intentSend.putExtra("TYPE", "WRITECRC");
                        intentSend.putExtra("DATA", tempstr);
                        mContext.sendBroadcast(intentSend);
                    }
                    else
                    {
                        String tempstr = "0106110300060000";
                        Intent intentSend = new Intent("com.handerstarBMS.BLE");
                        intentSend.putExtra("TYPE", "WRITECRC");
                        intentSend.putExtra("DATA", tempstr);
                        mContext.sendBroadcast(intentSend);
                    }
                }
            });
            getItemHolderElements(convertView, itemHolder1);


            // Heating is the only function block that shows rows 8 and 9. They are made visible
            // explicitly because each inflate starts from the layout's own visibility.
            itemHolder1.titleLabel9.setVisibility(View.VISIBLE);
            itemHolder1.unitLabel9.setVisibility(View.VISIBLE);
            itemHolder1.valueTextfield9.setVisibility(View.VISIBLE);

            itemHolder1.titleLabel8 = (TextView) (convertView
                    .findViewById(R.id.titleLabel8));
            itemHolder1.unitLabel8 = (TextView) (convertView
                    .findViewById(R.id.unitLabel8));
            itemHolder1.valueTextfield8 = (EditText) (convertView
                    .findViewById(R.id.valueTextfield8));

            itemHolder1.titleLabel8.setVisibility(View.VISIBLE);
            itemHolder1.unitLabel8.setVisibility(View.VISIBLE);
            itemHolder1.valueTextfield8.setVisibility(View.VISIBLE);

            itemHolder1.titleLabel.setText(mContext.getString(R.string.Heating_function));
            itemHolder1.titleLabel1.setText(mContext.getString(R.string.Stop_heating_temperature_during_discharge));
            itemHolder1.titleLabel2.setText(mContext.getString(R.string.Allowable_discharge_temperature));
            itemHolder1.titleLabel3.setText(mContext.getString(R.string.Heating_temperature_before_discharge));
            itemHolder1.titleLabel4.setText(mContext.getString(R.string.Stop_heating_temperature_during_charging));
            itemHolder1.titleLabel5.setText(mContext.getString(R.string.Allowable_charging_temperature));
            itemHolder1.titleLabel6.setText(mContext.getString(R.string.Start_heating_temperature_before_charging));
            itemHolder1.titleLabel7.setText(mContext.getString(R.string.Heating_maximum_limiting_current));
            itemHolder1.titleLabel8.setText(mContext.getString(R.string.Heating_minimum_limiting_current));
            itemHolder1.titleLabel9.setText(mContext.getString(R.string.heating_time));

            float  v1 , v2 , v3, v4 , v5 , v6 , v7 ,v8 ,v9;

            if(bleData47 != null){

                byte[] mbyteData = Utils.hexToBytes(bleData47); // 转换为字节数组

                int[] iArray = new int[mbyteData.length];
                for (int i = 0; i < mbyteData.length; i++) {
                    int value = (int) mbyteData[i] & 0xFF;
                    iArray[i] = value;
                }



                // This inverts the sync encoding. Raw 650 gives (650 - 400) / 10 = 25.0 ℃ and raw
                // 275 gives -12.5 ℃; the float division keeps one decimal for the "%.1f" text.
                v1 = (iArray[3]*256 + iArray[4] - 400) / 10f ;
                v2 = (iArray[5]*256 + iArray[6] - 400) / 10f ;
                v3 = (iArray[7]*256 + iArray[8] - 400) / 10f ;
                v4 = (iArray[9]*256 + iArray[10] - 400) / 10f ;
                v5 = (iArray[11]*256 + iArray[12]- 400) / 10f ;
                v6 = (iArray[13]*256 + iArray[14]- 400) / 10f ;
                // Currents are tenths without an offset, and v9 is a whole number of minutes.
                v7 = (iArray[15]*256 + iArray[16]) / 10f ;
                v8 = (iArray[17]*256 + iArray[18]) / 10f ;
                v9 = (iArray[19]*256 + iArray[20]);

                itemHolder1.valueTextfield1.setText(String.format("%.1f",v1));
                itemHolder1.valueTextfield2.setText(String.format("%.1f",v2));
                itemHolder1.valueTextfield3.setText(String.format("%.1f",v3));
                itemHolder1.valueTextfield4.setText(String.format("%.1f",v4));
                itemHolder1.valueTextfield5.setText(String.format("%.1f", v5));
                itemHolder1.valueTextfield6.setText(String.format("%.1f",v6));
                itemHolder1.valueTextfield7.setText(String.format("%.1f",v7));
                itemHolder1.valueTextfield8.setText(String.format("%.1f",v8));
                itemHolder1.valueTextfield9.setText(String.valueOf((int)v9));


            }

            itemHolder1.unitLabel1.setText("℃");
            itemHolder1.unitLabel2.setText("℃");
            itemHolder1.unitLabel3.setText("℃");
            itemHolder1.unitLabel4.setText("℃");
            itemHolder1.unitLabel5.setText("℃");
            itemHolder1.unitLabel6.setText("℃");
            itemHolder1.unitLabel7.setText("A");
            itemHolder1.unitLabel8.setText("A");
            itemHolder1.unitLabel9.setText(mContext.getString(R.string.minute));



        }
        // Group 3 is the condensation block. It shows seven values from bleData47 data bytes 29 to
        // 42 and hides rows 8 and 9.
        if(groupPosition == 3){
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.function_layout, null);
            final ItemHolder itemHolder1 = getItemHolderElements(convertView, new ItemHolder());
            itemHolder1.syncButton = (Button) convertView.findViewById(R.id.buttonSync);
            itemHolder1.syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int v1 = (int) (Float.valueOf(itemHolder1.valueTextfield1.getText().toString().replace(',', '.'))*10 + 400);
                    int v2 = (int) (Float.valueOf(itemHolder1.valueTextfield2.getText().toString().replace(',', '.'))*10 + 400);
                    int v3 = (int) (Float.valueOf(itemHolder1.valueTextfield3.getText().toString().replace(',', '.'))*10 + 400);
                    int v4 = (int) (Float.valueOf(itemHolder1.valueTextfield4.getText().toString().replace(',', '.'))*10 + 400);
                    // Currents 5 and 6 are sent in tenths without the +400 offset, and field 7 is
                    // sent as a whole number.
                    int v5 = (int) (Float.valueOf(itemHolder1.valueTextfield5.getText().toString().replace(',', '.'))*10);
                    int v6 = (int) (Float.valueOf(itemHolder1.valueTextfield6.getText().toString().replace(',', '.'))*10);
                    int v7 = (int) (Float.valueOf(itemHolder1.valueTextfield7.getText().toString().replace(',', '.'))*1);

                    // cached hex up to the condensation registers (data bytes 29..42)
                    String shellHex = bleData47.substring(0,58);

                    // bleData47 must hold at least 51 bytes for the copy below and 86 hex
                    // characters for the tail substring.
                    byte[] mbyteData = Utils.hexToBytes(bleData47);




                    byte [] mbyteSync = new byte[57];

                    mbyteSync[0] = (byte) 0x01;
                    mbyteSync[1] = (byte) 0x10;
                    mbyteSync[2] = (byte) 0x23;
                    mbyteSync[3] = (byte) 0x20;
                    mbyteSync[4] = (byte) 0x00;
                    mbyteSync[5] = (byte) 0x18;
                    mbyteSync[6] = (byte) 0x30;


                    // The full 48-byte payload is copied, so the heating registers at bytes 7 to
                    // 24 go out unchanged with this write.
                    for(int i=0;i<48;i++){
                        mbyteSync[7+i] = mbyteData[3+i];
                    }
                    // Outgoing byte 33 corresponds to cached byte 29 (33 - 7 + 3), which is the
                    // first register the display code reads for this block.
                    mbyteSync[33] = (byte)getHighByte(v1);
                    mbyteSync[34] = (byte)getLowByte(v1);
                    mbyteSync[35] = (byte)getHighByte(v2);
                    mbyteSync[36] = (byte)getLowByte(v2);

                    mbyteSync[37] = (byte)getHighByte(v3);
                    mbyteSync[38] = (byte)getLowByte(v3);
                    mbyteSync[39] = (byte)getHighByte(v4);
                    mbyteSync[40] = (byte)getLowByte(v4);

                    mbyteSync[41] = (byte)getHighByte(v5);
                    mbyteSync[42] = (byte)getLowByte(v5);
                    mbyteSync[43] = (byte)getHighByte(v6);
                    mbyteSync[44] = (byte)getLowByte(v6);

                    mbyteSync[45] = (byte)getHighByte(v7);
                    mbyteSync[46] = (byte)getLowByte(v7);


                    // The kept prefix is 58 characters, and seven registers at four characters
                    // each make 58 + 28 = 86, so the kept tail starts at character 86.
                    for(int i=0;i<7;i++){
                        byte[] tempByte = new byte[2];
                        tempByte[0] = mbyteSync[33 + 2*i];
                        tempByte[1] = mbyteSync[33 + 2*i + 1];
                        shellHex = shellHex + Utils.bytesToHexString(tempByte);
                    }
                    String backStr = bleData47.substring(86,bleData47.length());

                    String newStr = shellHex +backStr;

                    Log.e("adapter",bleData47);
                    Log.e("adapter",newStr);

                    bleData47 = newStr;





                    String hexStr = Utils.bytesToHexString(mbyteSync);
                    Intent intentSend = new Intent("com.handerstarBMS.BLE");
                    intentSend.putExtra("TYPE", "WRITECRC");
                    intentSend.putExtra("DATA", hexStr);
                    Log.e("tempdata", hexStr);

                    mContext.sendBroadcast(intentSend);

                }
            });



            Switch sl1 = (Switch) (convertView
                    .findViewById(R.id.switchFunction));

            // As in the other blocks, the state is set before the listener is attached, so a
            // rebuild sends nothing.
            if(coolMode > 0) {
                sl1.setChecked(true);
            }
            else{
                sl1.setChecked(false);
            }
            sl1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    coolMode = b ? 1 : 0;
                    if(b==true){
                        String tempstr = "0106110200070000";
                        Intent intentSend = new Intent("com.handerstarBMS.BLE");
                        intentSend.putExtra("TYPE", "WRITECRC");
                        intentSend.putExtra("DATA", tempstr);
                        mContext.sendBroadcast(intentSend);

                    }
                    else
                    {
                        String tempstr = "0106110300070000";
                        Intent intentSend = new Intent("com.handerstarBMS.BLE");
                        intentSend.putExtra("TYPE", "WRITECRC");
                        intentSend.putExtra("DATA", tempstr);
                        mContext.sendBroadcast(intentSend);
                    }
                }
            });

            getItemHolderElements(convertView, itemHolder1);

            itemHolder1.titleLabel9.setVisibility(View.GONE);
            itemHolder1.unitLabel9.setVisibility(View.GONE);
            itemHolder1.valueTextfield9.setVisibility(View.GONE);


            itemHolder1.titleLabel8 = (TextView) (convertView
                    .findViewById(R.id.titleLabel8));
            itemHolder1.unitLabel8 = (TextView) (convertView
                    .findViewById(R.id.unitLabel8));
            itemHolder1.valueTextfield8 = (EditText) (convertView
                    .findViewById(R.id.valueTextfield8));

            itemHolder1.titleLabel8.setVisibility(View.GONE);
            itemHolder1.unitLabel8.setVisibility(View.GONE);
            itemHolder1.valueTextfield8.setVisibility(View.GONE);

            itemHolder1.titleLabel.setText(mContext.getString(R.string.Condensation_function));
            itemHolder1.titleLabel1.setText(mContext.getString(R.string.Starting_condensation_temperature_at_discharge));
            itemHolder1.titleLabel2.setText(mContext.getString(R.string.Stop_condensing_temperature_during_discharge));
            itemHolder1.titleLabel3.setText(mContext.getString(R.string.Starting_condensation_temperature_at_charging));
            itemHolder1.titleLabel4.setText(mContext.getString(R.string.Stop_condensation_temperature_during_charging));
            itemHolder1.titleLabel5.setText(mContext.getString(R.string.Condensation_maximum_limiting_current));
            itemHolder1.titleLabel6.setText(mContext.getString(R.string.Condensation_minimum_limiting_current));
            itemHolder1.titleLabel7.setText(mContext.getString(R.string.Condensation_time));


            float  v1 , v2 , v3, v4 , v5 , v6 , v7 ,v8,v9 ;




            if(bleData47 != null){

                byte[] mbyteData = Utils.hexToBytes(bleData47); // 转换为字节数组

                int[] iArray = new int[mbyteData.length];
                for (int i = 0; i < mbyteData.length; i++) {
                    int value = (int) mbyteData[i] & 0xFF;
                    iArray[i] = value;
                }

                // Decoding mirrors the sync. Raw 450 at bytes 29 and 30 gives (450 - 400) / 10 =
                // 5.0 ℃; registers 5 and 6 are tenths of an ampere and register 7 is whole
                // minutes.
                v1 = (iArray[29]*256 + iArray[30] - 400) / 10f ;
                v2 = (iArray[31]*256 + iArray[32] - 400) / 10f ;
                v3 = (iArray[33]*256 + iArray[34] - 400) / 10f ;
                v4 = (iArray[35]*256 + iArray[36]- 400) / 10f ;
                v5 = (iArray[37]*256 + iArray[38]) / 10f ;

                v6 = (iArray[39]*256 + iArray[40]) / 10f ;

                // v8 and v9 fill the hidden rows 8 and 9. Reading byte 46 requires a cached frame
                // of at least 47 bytes.
                v7 = iArray[41]*256 + iArray[42];
                v8 = iArray[43]*256 + iArray[44];
                v9 = iArray[45]*256 + iArray[46];

                itemHolder1.valueTextfield1.setText(String.format("%.1f",v1));
                itemHolder1.valueTextfield2.setText(String.format("%.1f",v2));
                itemHolder1.valueTextfield3.setText(String.format("%.1f",v3));
                itemHolder1.valueTextfield4.setText(String.format("%.1f",v4));
                itemHolder1.valueTextfield5.setText(String.format("%.1f",v5));
                itemHolder1.valueTextfield6.setText(String.format("%.1f",v6));
                itemHolder1.valueTextfield7.setText(String.valueOf((int)v7));
                itemHolder1.valueTextfield8.setText(String.valueOf((int)v8));
                itemHolder1.valueTextfield9.setText(String.valueOf((int)v9));


            }

            itemHolder1.unitLabel1.setText("℃");
            itemHolder1.unitLabel2.setText("℃");
            itemHolder1.unitLabel3.setText("℃");
            itemHolder1.unitLabel4.setText("℃");
            itemHolder1.unitLabel5.setText("A");
            itemHolder1.unitLabel6.setText("A");
            itemHolder1.unitLabel7.setText(mContext.getString(R.string.minute));
            itemHolder1.unitLabel8.setText("");
            itemHolder1.unitLabel9.setText("");

        }
        // Group 4 is the balancing block. It shows seven whole-number values from bleData42 and
        // hides rows 8 and 9.
        if(groupPosition == 4){
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.function_layout, null);
            final ItemHolder itemHolder1 = getItemHolderElements(convertView, new ItemHolder());
            itemHolder1.syncButton = (Button) convertView.findViewById(R.id.buttonSync);
            itemHolder1.syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every field here is parsed as an integer. A decimal or empty entry makes
                    // Integer.parseInt throw NumberFormatException, and then nothing is sent.
                    int v1 = Integer.parseInt(itemHolder1.valueTextfield1.getText().toString());
                    int v2 = Integer.parseInt(itemHolder1.valueTextfield2.getText().toString());
                    int v3 = Integer.parseInt(itemHolder1.valueTextfield3.getText().toString());
                    int v4 = Integer.parseInt(itemHolder1.valueTextfield4.getText().toString());
                    int v5 = Integer.parseInt(itemHolder1.valueTextfield5.getText().toString());

                    int v6 = Integer.parseInt(itemHolder1.valueTextfield6.getText().toString());
                    int v7 = Integer.parseInt(itemHolder1.valueTextfield7.getText().toString());
                    int v8 = Integer.parseInt(itemHolder1.valueTextfield8.getText().toString());
                    int v9 = Integer.parseInt(itemHolder1.valueTextfield9.getText().toString());

                    byte[] mbyteData = Utils.hexToBytes(bleData42);

                    String bleSync = bleData42.substring(0,6);



                    // This uses the same 25-byte layout as the sleep frame, but byte 3 is 0x00
                    // instead of 0x10. The 16 payload bytes come from bleData42 bytes 3 to 18.
                    byte [] mbyteSync = new byte[25];
                    mbyteSync[0] = (byte) 0x01;
                    mbyteSync[1] = (byte) 0x10;
                    mbyteSync[2] = (byte) 0x23;
                    mbyteSync[3] = (byte) 0x00;
                    mbyteSync[4] = (byte) 0x00;
                    mbyteSync[5] = (byte) 0x08;
                    mbyteSync[6] = (byte) 0x10;



                    for(int i=0;i<16;i++){
                        mbyteSync[7+i] = mbyteData[3+i];
                    }

                    mbyteSync[7] = (byte)getHighByte(v1);
                    mbyteSync[8] = (byte)getLowByte(v1);
                    mbyteSync[9] = (byte)getHighByte(v2);
                    mbyteSync[10] = (byte)getLowByte(v2);
                    mbyteSync[11] = (byte)getHighByte(v3);
                    mbyteSync[12] = (byte)getLowByte(v3);
                    mbyteSync[13] = (byte)getHighByte(v4);
                    mbyteSync[14] = (byte)getLowByte(v4);

                    mbyteSync[15] = (byte)getHighByte(v5);
                    mbyteSync[16] = (byte)getLowByte(v5);
                    mbyteSync[17] = (byte)getHighByte(v6);
                    mbyteSync[18] = (byte)getLowByte(v6);
                    mbyteSync[19] = (byte)getHighByte(v7);
                    mbyteSync[20] = (byte)getLowByte(v7);

                    // Only seven registers are re-encoded into the text. That gives 6 + 7 × 4 =
                    // 34, so the kept tail starts at character 34 and the eighth register keeps
                    // its cached text.
                    for(int i=0;i<7;i++){
                        byte[] tempByte = new byte[2];
                        tempByte[0] = mbyteSync[7 + 2*i];
                        tempByte[1] = mbyteSync[7 + 2*i + 1];
                        bleSync = bleSync + Utils.bytesToHexString(tempByte);
                    }
                    String backStr = bleData42.substring(34,bleData42.length());

                    String newStr = bleSync +backStr;

                    Log.e("adapter",bleData42);
                    Log.e("adapter",newStr);

                    bleData42 = newStr;


                    String hexStr = Utils.bytesToHexString(mbyteSync);
                    Intent intentSend = new Intent("com.handerstarBMS.BLE");
                    intentSend.putExtra("TYPE", "WRITECRC");
                    intentSend.putExtra("DATA", hexStr);
                    Log.e("tempdata", hexStr);

                    mContext.sendBroadcast(intentSend);



                }
            });

            Switch sl1 = (Switch) (convertView
                    .findViewById(R.id.switchFunction));

            // The switch state is set before the listener is attached, so building the row sends
            // no balance command.
            if(balanceMode > 0) {
                sl1.setChecked(true);
            }
            else{
                sl1.setChecked(false);
            }
            sl1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    balanceMode = b ? 1 : 0;
                    if(b==true){
                        String tempstr = "0106110200010000";
                        Intent intentSend = new Intent("com.handerstarBMS.BLE");
                        intentSend.putExtra("TYPE", "WRITECRC");
                        intentSend.putExtra("DATA", tempstr);
                        mContext.sendBroadcast(intentSend);
                    }
                    else
                    {
                        String tempstr = "0106110300010000";
                        Intent intentSend = new Intent("com.handerstarBMS.BLE");
                        intentSend.putExtra("TYPE", "WRITECRC");
                        intentSend.putExtra("DATA", tempstr);
                        mContext.sendBroadcast(intentSend);
                    }
                }
            });

            getItemHolderElements(convertView, itemHolder1);



            itemHolder1.titleLabel9.setVisibility(View.GONE);
            itemHolder1.unitLabel9.setVisibility(View.GONE);
            itemHolder1.valueTextfield9.setVisibility(View.GONE);


            itemHolder1.titleLabel8 = (TextView) (convertView
                    .findViewById(R.id.titleLabel8));
            itemHolder1.unitLabel8 = (TextView) (convertView
                    .findViewById(R.id.unitLabel8));
            itemHolder1.valueTextfield8 = (EditText) (convertView
                    .findViewById(R.id.valueTextfield8));

            itemHolder1.titleLabel8.setVisibility(View.GONE);
            itemHolder1.unitLabel8.setVisibility(View.GONE);
            itemHolder1.valueTextfield8.setVisibility(View.GONE);




            itemHolder1.titleLabel.setText(mContext.getString(R.string.Equilibrium_function));
            itemHolder1.titleLabel1.setText(mContext.getString(R.string.Equalizing_the_opening_voltage));
            itemHolder1.titleLabel2.setText(mContext.getString(R.string.Equalizing_opening_differential_pressure));
            itemHolder1.titleLabel3.setText(mContext.getString(R.string.Equalizing_closing_differential_pressure1));
            itemHolder1.titleLabel4.setText(mContext.getString(R.string.Equalizing_closing_differential_pressure2));
            itemHolder1.titleLabel5.setText(mContext.getString(R.string.Opening_time_of_odd_string));
            itemHolder1.titleLabel6.setText(mContext.getString(R.string.Even_string_on_time));
            itemHolder1.titleLabel7.setText(mContext.getString(R.string.MOS_on_time));

            itemHolder1.unitLabel1.setText("mV");
            itemHolder1.unitLabel2.setText("mV");
            itemHolder1.unitLabel3.setText("mV");
            itemHolder1.unitLabel4.setText("mV");
            itemHolder1.unitLabel5.setText(mContext.getString(R.string.Seconds));
            itemHolder1.unitLabel6.setText(mContext.getString(R.string.Seconds));
            itemHolder1.unitLabel7.setText(mContext.getString(R.string.Seconds));
            itemHolder1.unitLabel8.setText("");
            itemHolder1.unitLabel9.setText("");

            float  v1 , v2 , v3, v4 , v5 , v6 , v7 ;



            if(bleData42 != null){
                byte[] mbyteData = Utils.hexToBytes(bleData42);
                int[] iArray = new int[mbyteData.length];
                for (int i = 0; i < mbyteData.length; i++) {
                    int value = (int) mbyteData[i] & 0xFF;
                    iArray[i] = value;
                }
                // Values are shown as unsigned 16-bit whole numbers. For example, bytes 0x00 0x1E
                // show as 30.
                v1 = iArray[3]*256 + iArray[4];
                v2 = iArray[5]*256 + iArray[6];
                v3 = iArray[7]*256 + iArray[8];
                v4 = iArray[9]*256 + iArray[10];
                v5 = iArray[11]*256 + iArray[12];
                v6 = iArray[13]*256 + iArray[14];
                v7 = iArray[15]*256 + iArray[16];

                itemHolder1.valueTextfield1.setText(String.valueOf((int)v1));
                itemHolder1.valueTextfield2.setText(String.valueOf((int)v2));
                itemHolder1.valueTextfield3.setText(String.valueOf((int)v3));
                itemHolder1.valueTextfield4.setText(String.valueOf((int)v4));
                itemHolder1.valueTextfield5.setText(String.valueOf((int)v5));
                itemHolder1.valueTextfield6.setText(String.valueOf((int)v6));
                itemHolder1.valueTextfield7.setText(String.valueOf((int)v7));


            }






        }
        // Groups 5 to 17 share thirdlevel_layout, which has five rows: three levels, a recovery
        // point and a delay. Each group reads row groupPosition - 5 of SafetySetting, so a group
        // of 18 or more would index past the 13 rows.
        if(groupPosition > 4){
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.thirdlevel_layout, null);
            itemHolder = new ItemHolder();
            // getThirdItemHolderElements binds only the title and rows 1 to 5.
            // getItemHolderElements is run on the same holder further down, before the Sync
            // handler is set.
            itemHolder = getThirdItemHolderElements(convertView, itemHolder);



            // Each row title is the group name, a space, and the level string, so every level row
            // names the group it belongs to.
            itemHolder.titleLabel1.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Frist_level));
            itemHolder.titleLabel2.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Second_level));

            itemHolder.titleLabel3.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Third_level));
            itemHolder.titleLabel4.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Recovery_point));
            itemHolder.titleLabel5.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Delay_point));

            // The display scaling for each group must match the multipliers in the Sync handler.
            // Groups 5, 6 and 16 are raw mV, 7 and 8 are hundredths of a volt, 9 and 10 are tenths
            // of an ampere, 11 to 15 are tenths of a degree plus 400, and 17 is a raw percent. The
            // fifth column is the delay as a whole count in 10 ms units.
            if(groupPosition == 5 ){
                itemHolder.unitLabel1.setText("mV");
                itemHolder.unitLabel2.setText("mV");
                itemHolder.unitLabel3.setText("mV");
                itemHolder.unitLabel4.setText("mV");
                itemHolder.unitLabel5.setText("10ms");
                itemHolder.valueTextfield1.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][0]));
                itemHolder.valueTextfield2.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][1]));
                itemHolder.valueTextfield3.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][2]));
                itemHolder.valueTextfield4.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][3]));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));


            }
            if(groupPosition == 6 ){
            	itemHolder.unitLabel1.setText("mV");
                itemHolder.unitLabel2.setText("mV");
                itemHolder.unitLabel3.setText("mV");
                itemHolder.unitLabel4.setText("mV");
                itemHolder.unitLabel5.setText("10ms");
                itemHolder.valueTextfield1.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][0]));
                itemHolder.valueTextfield2.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][1]));
                itemHolder.valueTextfield3.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][2]));
                itemHolder.valueTextfield4.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][3]));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));

            }
            if(groupPosition == 7){
                itemHolder.unitLabel1.setText("V");
                itemHolder.unitLabel2.setText("V");
                itemHolder.unitLabel3.setText("V");
                itemHolder.unitLabel4.setText("V");
                itemHolder.unitLabel5.setText("10ms");

                // Example: raw 365 shows as 3.65 V, and typing 3.65 sends (int)(3.65 × 100) = 365
                // back.
                itemHolder.valueTextfield1.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][0]/100f));
                itemHolder.valueTextfield2.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][1]/100f));
                itemHolder.valueTextfield3.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][2]/100f));
                itemHolder.valueTextfield4.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][3]/100f));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));

            }
            if(groupPosition == 8){
                itemHolder.unitLabel1.setText("V");
                itemHolder.unitLabel2.setText("V");
                itemHolder.unitLabel3.setText("V");
                itemHolder.unitLabel4.setText("V");
                itemHolder.unitLabel5.setText("10ms");

                itemHolder.valueTextfield1.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][0]/100f));
                itemHolder.valueTextfield2.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][1]/100f));
                itemHolder.valueTextfield3.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][2]/100f));
                itemHolder.valueTextfield4.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][3]/100f));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
            }
            if(groupPosition == 9){
                itemHolder.unitLabel1.setText("A");
                itemHolder.unitLabel2.setText("A");
                itemHolder.unitLabel3.setText("A");
                itemHolder.unitLabel4.setText("A");
                itemHolder.unitLabel5.setText("10ms");

                // Currents are tenths. Raw 1000 shows as 100.0 A, and the sync multiplies by 10 to
                // send it back.
                itemHolder.valueTextfield1.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][0]/10f));
                itemHolder.valueTextfield2.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][1]/10f));
                itemHolder.valueTextfield3.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][2]/10f));
                itemHolder.valueTextfield4.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][3]/10f));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
            }
            if(groupPosition == 10){
                itemHolder.unitLabel1.setText("A");
                itemHolder.unitLabel2.setText("A");
                itemHolder.unitLabel3.setText("A");
                itemHolder.unitLabel4.setText("A");
                itemHolder.unitLabel5.setText("10ms");

                itemHolder.valueTextfield1.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][0]/10f));
                itemHolder.valueTextfield2.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][1]/10f));
                itemHolder.valueTextfield3.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][2]/10f));
                itemHolder.valueTextfield4.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][3]/10f));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
            }
            if(groupPosition == 11){
                itemHolder.unitLabel1.setText("℃");
                itemHolder.unitLabel2.setText("℃");
                itemHolder.unitLabel3.setText("℃");
                itemHolder.unitLabel4.setText("℃");
                itemHolder.unitLabel5.setText("10ms");

                // Raw 850 shows as (850 - 400) / 10 = 45.0 ℃.
                itemHolder.valueTextfield1.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][0]-400)/10f));
                itemHolder.valueTextfield2.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][1]-400)/10f));
                itemHolder.valueTextfield3.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][2]-400)/10f));
                itemHolder.valueTextfield4.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][3]-400)/10f));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
            }
            // Groups 12 to 15 share group 11's temperature scale. The single & evaluates both
            // comparisons but gives the same result as && here.
            if(groupPosition >= 12 & groupPosition <= 15){
                itemHolder.unitLabel1.setText("℃");
                itemHolder.unitLabel2.setText("℃");
                itemHolder.unitLabel3.setText("℃");
                itemHolder.unitLabel4.setText("℃");
                itemHolder.unitLabel5.setText("10ms");

                itemHolder.valueTextfield1.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][0]-400)/10f));
                itemHolder.valueTextfield2.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][1]-400)/10f));
                itemHolder.valueTextfield3.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][2]-400)/10f));
                itemHolder.valueTextfield4.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][3]-400)/10f));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
            }
            
                       
            if(groupPosition == 16){
                itemHolder.unitLabel1.setText("mV");
                itemHolder.unitLabel2.setText("mV");
                itemHolder.unitLabel3.setText("mV");
                itemHolder.unitLabel4.setText("mV");
                itemHolder.unitLabel5.setText("10ms");
                // Groups 16 and 17 show raw integers, so the Sync handler's Integer.parseInt
                // accepts the shown text unchanged.
                itemHolder.valueTextfield1.setText(String.valueOf((SafetySetting[groupPosition-5][0])));
                itemHolder.valueTextfield2.setText(String.valueOf((SafetySetting[groupPosition-5][1])));
                itemHolder.valueTextfield3.setText(String.valueOf((SafetySetting[groupPosition-5][2])));
                itemHolder.valueTextfield4.setText(String.valueOf((SafetySetting[groupPosition-5][3])));
                itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
            }
            if(groupPosition == 17){
                itemHolder.unitLabel1.setText("%");
                itemHolder.unitLabel2.setText("%");
                itemHolder.unitLabel3.setText("%");
                itemHolder.unitLabel4.setText("%");
                itemHolder.unitLabel5.setText("10ms");
                itemHolder.valueTextfield1.setText(String.valueOf((SafetySetting[groupPosition-5][0])));
                itemHolder.valueTextfield2.setText(String.valueOf((SafetySetting[groupPosition-5][1])));
                itemHolder.valueTextfield3.setText(String.valueOf((SafetySetting[groupPosition-5][2])));
                itemHolder.valueTextfield4.setText(String.valueOf((SafetySetting[groupPosition-5][3])));
                itemHolder.valueTextfield5.setText(String.valueOf((SafetySetting[groupPosition-5][4])));
            }

            itemHolder = getItemHolderElements(convertView, itemHolder);
            itemHolder.syncButton = (Button) convertView.findViewById(R.id.buttonSync);
            // A final copy of the holder lets the click listener read the five fields of this
            // build when the button is pressed.
            final ItemHolder finalItemHolder = itemHolder;
            itemHolder.syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int v1 ,v2 ,v3 ,v4 ,v5;

                    // Encoding is the inverse of the display scaling above. Temperatures are
                    // multiplied by 10 here and offset in the switch, so 45.0 becomes 450 and then
                    // 850.
                    if(groupPosition >= 11 & groupPosition <= 15){
                        v1 = (int)(Float.valueOf(finalItemHolder.valueTextfield1.getText().toString().replace(',', '.')) * 10);
                        v2 = (int)(Float.valueOf(finalItemHolder.valueTextfield2.getText().toString().replace(',', '.')) * 10);
                        v3 = (int)(Float.valueOf(finalItemHolder.valueTextfield3.getText().toString().replace(',', '.')) * 10);
                        v4 = (int)(Float.valueOf(finalItemHolder.valueTextfield4.getText().toString().replace(',', '.')) * 10);
                        v5 = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                    }
                    else if(groupPosition >= 7 & groupPosition <= 8){

                        v1 = (int)(Float.valueOf(finalItemHolder.valueTextfield1.getText().toString().replace(',', '.')) * 100);
                        v2 = (int)(Float.valueOf(finalItemHolder.valueTextfield2.getText().toString().replace(',', '.')) * 100);
                        v3 = (int)(Float.valueOf(finalItemHolder.valueTextfield3.getText().toString().replace(',', '.')) * 100);
                        v4 = (int)(Float.valueOf(finalItemHolder.valueTextfield4.getText().toString().replace(',', '.')) * 100);
                        v5 = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                    }
                    else if(groupPosition >= 9 & groupPosition <= 10){
                        v1 = (int)(Float.valueOf(finalItemHolder.valueTextfield1.getText().toString().replace(',', '.')) * 10);
                        v2 = (int)(Float.valueOf(finalItemHolder.valueTextfield2.getText().toString().replace(',', '.')) * 10);
                        v3 = (int)(Float.valueOf(finalItemHolder.valueTextfield3.getText().toString().replace(',', '.')) * 10);
                        v4 = (int)(Float.valueOf(finalItemHolder.valueTextfield4.getText().toString().replace(',', '.')) * 10);
                        v5 = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                    }
                    else{
                        // Groups 5, 6, 16 and 17 take whole numbers only. A decimal entry makes
                        // Integer.parseInt throw and nothing is sent.
                        v1 = Integer.parseInt(finalItemHolder.valueTextfield1.getText().toString());
                        v2 = Integer.parseInt(finalItemHolder.valueTextfield2.getText().toString());
                        v3 = Integer.parseInt(finalItemHolder.valueTextfield3.getText().toString());
                        v4 = Integer.parseInt(finalItemHolder.valueTextfield4.getText().toString());
                        v5 = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                    }



                    // The frame is 19 bytes: seven fixed bytes, five registers (10 bytes) at
                    // indexes 7 to 16, and two bytes left zero.
                    byte [] mbyteSync = new byte[19];
                    mbyteSync[0] = (byte) 0x01;
                    mbyteSync[1] = (byte) 0x10;
                    mbyteSync[2] = (byte) 0x21;
                    mbyteSync[3] = (byte) 0x00;
                    mbyteSync[4] = (byte) 0x00;
                    mbyteSync[5] = (byte) 0x05;
                    mbyteSync[6] = (byte) 0x0a;

                    // temperature groups (11..15) are sent with a +400 offset
                    switch (groupPosition){
                        // Byte 3 selects the register block. Each group owns five consecutive
                        // registers, so the value is 5 × (groupPosition - 5); for example, group 9
                        // gives 20 (0x14).
                        case 5:mbyteSync[3] = 0;
                            break;
                        case 6:mbyteSync[3] = 0x05;
                            break;
                        case 7:mbyteSync[3] = 0x0a;
                            break;
                        case 8:mbyteSync[3] = 0x0f;
                            break;
                        case 9:mbyteSync[3] = 0x14;
                            break;
                        case 10:mbyteSync[3] = 0x19;
                            break;
                        case 11:mbyteSync[3] = 0x1e;
                            v1 += 400;
                            v2 += 400;
                            v3 += 400;
                            v4 += 400;
                            break;
                        case 12:mbyteSync[3] = 0x23;
                            v1 += 400;
                            v2 += 400;
                            v3 += 400;
                            v4 += 400;
                            break;
                        case 13:mbyteSync[3] = 0x28;
                            v1 += 400;
                            v2 += 400;
                            v3 += 400;
                            v4 += 400;
                            break;
                        case 14:mbyteSync[3] = 0x2d;
                            v1 += 400;
                            v2 += 400;
                            v3 += 400;
                            v4 += 400;
                            break;
                        case 15:mbyteSync[3] = 0x32;
                            v1 += 400;
                            v2 += 400;
                            v3 += 400;
                            v4 += 400;
                            break;
                        case 16:mbyteSync[3] = 0x37;
                            break;
                        case 17:mbyteSync[3] = 0x3c;
                            break;

                    }

                    // Each value is split big-endian into its two bytes. The delay goes to bytes
                    // 15 and 16.
                    mbyteSync[7] = (byte)getHighByte(v1);
                    mbyteSync[8] = (byte)getLowByte(v1);
                    mbyteSync[9] = (byte)getHighByte(v2);
                    mbyteSync[10] = (byte)getLowByte(v2);

                    mbyteSync[11] = (byte)getHighByte(v3);
                    mbyteSync[12] = (byte)getLowByte(v3);
                    mbyteSync[13] = (byte)getHighByte(v4);
                    mbyteSync[14] = (byte)getLowByte(v4);

                    mbyteSync[15] = (byte)getHighByte(v5);
                    mbyteSync[16] = (byte)getLowByte(v5);

                    // The encoded values are stored back, including the +400 for temperatures,
                    // which is the raw form the display code decodes on the next rebuild. This
                    // happens before the broadcast.
                    SafetySetting[groupPosition - 5][0] = v1;
                    SafetySetting[groupPosition - 5][1] = v2;
                    SafetySetting[groupPosition - 5][2] = v3;
                    SafetySetting[groupPosition - 5][3] = v4;
                    SafetySetting[groupPosition - 5][4] = v5;

                    String hexStr = Utils.bytesToHexString(mbyteSync);
                    Intent intentSend = new Intent("com.handerstarBMS.BLE");
                    intentSend.putExtra("TYPE", "WRITECRC");
                    intentSend.putExtra("DATA", hexStr);
                    Log.e("tempdata", hexStr);

                    mContext.sendBroadcast(intentSend);




                }
            });




        }
        // Groups 1 and up fall through to this return. Group 0 returns inside its own branch.
        return convertView;
    }






    /**
     * Binds the title and the nine label, unit and value rows of function_layout into the holder
     * by id, then returns the same holder. Callers can pass either a new holder or one that is
     * already filled.
     */
    private ItemHolder getItemHolderElements(View convertView, ItemHolder itemHolder) {

        itemHolder.titleLabel = (TextView) (convertView
                .findViewById(R.id.titleLabel));
        itemHolder.titleLabel1 = (TextView) (convertView
                .findViewById(R.id.titleLabel1));
        itemHolder.unitLabel1 = (TextView) convertView
                .findViewById(R.id.unitLabel1);
        itemHolder.valueTextfield1 = (EditText) (convertView
                .findViewById(R.id.valueTextfield1));

        itemHolder.titleLabel2 = (TextView) convertView
                .findViewById(R.id.titleLabel2);
        itemHolder.unitLabel2 = (TextView) convertView
                .findViewById(R.id.unitLabel2);
        itemHolder.valueTextfield2 = (EditText) convertView
                .findViewById(R.id.valueTextfield2);

        itemHolder.titleLabel3 = (TextView) convertView
                .findViewById(R.id.titleLabel3);
        itemHolder.unitLabel3 = (TextView) convertView
                .findViewById(R.id.unitLabel3);
        itemHolder.valueTextfield3 = (EditText) convertView
                .findViewById(R.id.valueTextfield3);

        itemHolder.titleLabel4 = (TextView) convertView
                .findViewById(R.id.titleLabel4);
        itemHolder.unitLabel4 = (TextView) convertView
                .findViewById(R.id.unitLabel4);
        itemHolder.valueTextfield4 = (EditText) convertView
                .findViewById(R.id.valueTextfield4);

        itemHolder.titleLabel5 = (TextView) (convertView
                .findViewById(R.id.titleLabel5));
        itemHolder.unitLabel5 = (TextView) (convertView
                .findViewById(R.id.unitLabel5));
        itemHolder.valueTextfield5 = (EditText) (convertView
                .findViewById(R.id.valueTextfield5));

        itemHolder.titleLabel6 = (TextView) (convertView
                .findViewById(R.id.titleLabel6));
        itemHolder.unitLabel6 = (TextView) (convertView
                .findViewById(R.id.unitLabel6));
        itemHolder.valueTextfield6 = (EditText) (convertView
                .findViewById(R.id.valueTextfield6));

        itemHolder.titleLabel7 = (TextView) (convertView
                .findViewById(R.id.titleLabel7));
        itemHolder.unitLabel7 = (TextView) (convertView
                .findViewById(R.id.unitLabel7));
        itemHolder.valueTextfield7 = (EditText) (convertView
                .findViewById(R.id.valueTextfield7));


        itemHolder.titleLabel8 = (TextView) (convertView
                .findViewById(R.id.titleLabel8));
        itemHolder.unitLabel8 = (TextView) (convertView
                .findViewById(R.id.unitLabel8));
        itemHolder.valueTextfield8 = (EditText) (convertView
                .findViewById(R.id.valueTextfield8));

        itemHolder.titleLabel9 = (TextView) (convertView
                .findViewById(R.id.titleLabel9));
        itemHolder.unitLabel9 = (TextView) (convertView
                .findViewById(R.id.unitLabel9));
        itemHolder.valueTextfield9 = (EditText) (convertView
                .findViewById(R.id.valueTextfield9));


        return itemHolder;
    }

    /**
     * Holds the view references for one built row. Each child layout fills only the members it
     * has, and the rest stay null.
     */
    class ItemHolder {

        public ImageView iconImg;
        public TextView nameTv,titleLabel,titleLabel1,titleLabel2,titleLabel3,titleLabel4,titleLabel5;
        public TextView titleLabel6,titleLabel7,titleLabel8,titleLabel9,unitTv, unitLabel1, unitLabel2, unitLabel3, unitLabel4, unitLabel5,unitLabel6, unitLabel7, unitLabel8, unitLabel9, unitLabel10;


        public RadioButton radio1, radio2,radio3, radio4;
        public EditText valueEt;
        public Button syncButton;
        public EditText valueTextfield1,valueTextfield2,valueTextfield3,valueTextfield4,valueTextfield5;
        public EditText valueTextfield7,valueTextfield6,valueTextfield8,valueTextfield9,valueTextfield10;
    }

    /**
     * This is the tag object for group views, so a reused view skips the findViewById calls.
     */
    class GroupHolder {

        public ImageView groupImg;
        public TextView groupNameTv;

    }



    /**
     * Java casts x to int before dividing, and int division truncates toward zero, so 300 gives 1
     * and 65535 gives 255. Inputs from 0 to 65535 give a high part that fits in one byte.
     */
    private int getHighByte (long x){
        return (int)x/256;
    }

    /**
     * x - x / 256 × 256 is the remainder of x divided by 256. For example, 300 gives 44, so 300
     * splits into 0x01 0x2C.
     */
    private int getLowByte(long x){
        return (int) (x-x/256*256);
    }




    /**
     * Writes one register of a four-register block. Registers 0x1C to 0x1F are rebuilt from
     * bleData46, 0x18 to 0x1B from bleData45, and any other cmd/reg pair sends nothing. The
     * payload is the cached 8 bytes with the target register replaced by hi/lo, and the cached hex
     * is patched in the same place, so the next write in that block carries this value.
     */
    private void writePara(int cmd,int reg ,int hi,int lo){

        // The single & operators evaluate all three comparisons, but the result is the same as
        // with &&.
        if(reg >= 0x1C & reg <= 0x1F & cmd == 0x23) {
            byte[] mbyteData = Utils.hexToBytes(bleData46);

            // The frame is 17 bytes: seven fixed bytes, eight payload bytes copied from cached
            // bytes 3 to 10, and two bytes left zero. The cached frame must hold at least 11
            // bytes.
            byte[] mbyteSync = new byte[17];
            mbyteSync[0] = (byte) 0x01;
            mbyteSync[1] = (byte) 0x10;
            mbyteSync[2] = (byte) cmd;
            mbyteSync[3] = (byte) 0x1C;
            mbyteSync[4] = (byte) 0x00;
            mbyteSync[5] = (byte) 0x04;
            mbyteSync[6] = (byte) 0x08;


            for (int i = 0; i < 8; i++) {
                mbyteSync[7 + i] = mbyteData[3 + i];
            }

            // The register offset k = reg - 0x1C selects bytes 7 + 2k and 8 + 2k. For example, reg
            // 0x1D gives bytes 9 and 10.
            mbyteSync[7 + (reg - 0x1C) * 2] = (byte) hi;
            mbyteSync[7 + (reg - 0x1C) * 2 + 1] = (byte) lo;

            String hexStr = Utils.bytesToHexString(mbyteSync);
            // Re-reads the pair just written so the patch text is the same two bytes the frame
            // carries, as four hex characters.
            byte[] tempByte = new byte[2];
            tempByte[0] = mbyteSync[7 + (reg - 0x1C) * 2];
            tempByte[1] = mbyteSync[7 + (reg - 0x1C) * 2 + 1];
            String subStr = Utils.bytesToHexString(tempByte);
            // In the hex text, register k starts at character 6 + 4k: six characters for the three
            // leading bytes, then four per register. For reg 0x1D, characters 10 to 13 are
            // replaced and everything else is kept.
            bleData46 = bleData46.substring(0, 7 + 4 * (reg - 0x1C) - 1) +
                    subStr + bleData46.substring(7 + 4 * (reg - 0x1C) - 1 + 4, bleData46.length());
            Intent intentSend = new Intent("com.handerstarBMS.BLE");
            intentSend.putExtra("TYPE", "WRITECRC");
            intentSend.putExtra("DATA", hexStr);
            mContext.sendBroadcast(intentSend);

        }
        else if(reg >= 0x18 & reg <= 0x1B & cmd == 0x23) {
            // Same steps for the 0x18 block taken from bleData45. Reg 0x18 patches characters 6 to
            // 9, and reg 0x19 patches characters 10 to 13.
            byte[] mbyteData = Utils.hexToBytes(bleData45);

            byte[] mbyteSync = new byte[17];
            mbyteSync[0] = (byte) 0x01;
            mbyteSync[1] = (byte) 0x10;
            mbyteSync[2] = (byte) cmd;
            mbyteSync[3] = (byte) 0x18;
            mbyteSync[4] = (byte) 0x00;
            mbyteSync[5] = (byte) 0x04;
            mbyteSync[6] = (byte) 0x08;


            for (int i = 0; i < 8; i++) {
                mbyteSync[7 + i] = mbyteData[3 + i];
            }

            mbyteSync[7 + (reg - 0x18) * 2 ] = (byte) hi;
            mbyteSync[7 + (reg - 0x18) * 2 + 1] = (byte) lo;

            String hexStr = Utils.bytesToHexString(mbyteSync);
            byte[] tempByte = new byte[2];
            tempByte[0] = mbyteSync[7 + (reg - 0x18) * 2];
            tempByte[1] = mbyteSync[7 + (reg - 0x18) * 2 + 1];
            String subStr = Utils.bytesToHexString(tempByte);
            bleData45 = bleData45.substring(0, 7 + 4 * (reg - 0x18) - 1) +
                    subStr + bleData45.substring(7 + 4 * (reg - 0x18) - 1 + 4, bleData45.length());
            Intent intentSend = new Intent("com.handerstarBMS.BLE");
            intentSend.putExtra("TYPE", "WRITECRC");
            intentSend.putExtra("DATA", hexStr);
            mContext.sendBroadcast(intentSend);
        }

    }



    /**
     * Like getItemHolderElements, but binds only the title and rows 1 to 5 that thirdlevel_layout
     * uses.
     */
    private ItemHolder getThirdItemHolderElements(View convertView, ItemHolder itemHolder) {

        itemHolder.titleLabel = (TextView) (convertView
                .findViewById(R.id.titleLabel));
        itemHolder.titleLabel1 = (TextView) (convertView
                .findViewById(R.id.titleLabel1));
        itemHolder.unitLabel1 = (TextView) convertView
                .findViewById(R.id.unitLabel1);
        itemHolder.valueTextfield1 = (EditText) (convertView
                .findViewById(R.id.valueTextfield1));

        itemHolder.titleLabel2 = (TextView) convertView
                .findViewById(R.id.titleLabel2);
        itemHolder.unitLabel2 = (TextView) convertView
                .findViewById(R.id.unitLabel2);
        itemHolder.valueTextfield2 = (EditText) convertView
                .findViewById(R.id.valueTextfield2);

        itemHolder.titleLabel3 = (TextView) convertView
                .findViewById(R.id.titleLabel3);
        itemHolder.unitLabel3 = (TextView) convertView
                .findViewById(R.id.unitLabel3);
        itemHolder.valueTextfield3 = (EditText) convertView
                .findViewById(R.id.valueTextfield3);

        itemHolder.titleLabel4 = (TextView) convertView
                .findViewById(R.id.titleLabel4);
        itemHolder.unitLabel4 = (TextView) convertView
                .findViewById(R.id.unitLabel4);
        itemHolder.valueTextfield4 = (EditText) convertView
                .findViewById(R.id.valueTextfield4);

        itemHolder.titleLabel5 = (TextView) (convertView
                .findViewById(R.id.titleLabel5));
        itemHolder.unitLabel5 = (TextView) (convertView
                .findViewById(R.id.unitLabel5));
        itemHolder.valueTextfield5 = (EditText) (convertView
                .findViewById(R.id.valueTextfield5));


        return itemHolder;
    }
    
    
    
}
