/*
 * Shows one battery pack's status as a RecyclerView list with four kinds of row: a header with the
 * highest and lowest cell voltage and their spread, rows of up to three cells laid out as a
 * back-and-forth chain, a chart row with a temperature summary and a per-cell voltage bar chart,
 * and rows of up to three temperature sensors. Callers put raw readings in through the setters.
 * getItemCount turns them into the compacted final* arrays, the extremes and the row total.
 * getItemViewType and onBindViewHolder read that state to choose and fill each row, so new
 * readings appear only once getItemCount has run again. Both methods work out the chart row's
 * position from serialCount in the same way, and that must stay consistent with the total that
 * getItemCount returns.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Row order: position 0 is the header, then ceil(serialCount/3) cell rows, then the chart row,
 * then the temperature rows. With 16 present cells the header is at 0, the cell rows at 1–6, the
 * chart at 7 and the temperature rows at 8 and 9.
 */
public class cellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplies the strings, bitmaps and colours used in binding, and chartviewolder's constructor
     * reads it too, so it has to be set before any holder is created; the adapter's constructor
     * sets it.
     */
    private Context mContext = null;
    public interface OnRecyclerItemClickListener{
        void onItemClick(View v, int position);
    }
    /**
     * Receives the header exit button's tap as onClick(9999); it stays null until
     * setOnItemClickListener is called.
     */
    private OnItemClickListener listener;
    /**
     * Balance flags of the present cells in compacted order, parallel to finalserialVoltageValue
     * and finalserialVoltageCount; getItemCount rewrites it.
     */
    private int [] finalserialBalance = new int[32];
    /**
     * Raw sensor readings in degrees Celsius, indexed by sensor number minus one; only indexes 0
     * to 5 are read, and a value at or below -40 is shown as N/A.
     */
    private float serialTemperature[]= new float[32];
    /**
     * Index is the cell number minus one (0 to 31 by array size, but only 0 to 27 are read). Zero
     * shows the unbalanced icon and any other value shows the balancing icon, once getItemCount
     * next runs.
     */
    public void setBalance(int index, int value) {
        serialBalance[index] = value;
    }
    /**
     * The value must be a decimal integer in millivolts, because getItemCount parses each of
     * indexes 0 to 27 with Integer.valueOf; null or non-numeric text there throws
     * NumberFormatException. A value of 61000 or more marks the cell as absent.
     */
    public void setSerialVoltage(int index, String value) {
        serialVoltage[index] = value;
    }
    /**
     * Degrees Celsius for sensor index+1; getItemCount and the chart row read only indexes 0 to 5.
     */
    public void setSerialTemperature(int index, float value) {
        serialTemperature[index] = value;
    }
    private void initChart() {
    }
    /**
     * Only the context is kept here; the listener that the header's exit button calls is supplied
     * separately through setOnItemClickListener.
     */
    public cellAdapter(List<String> dvs, OnRecyclerItemClickListener listener, Context context) {
        mContext = context;
        deviceList = new ArrayList<>();
    }
    /**
     * Must be called before the user taps the header's exit button, because the click handler
     * calls this listener with no null check; calling it after the header exists still works,
     * since the field is read at tap time.
     */
    public void setOnItemClickListener(OnItemClickListener itemclickListener) {
        this.listener = itemclickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType: 2 for cell rows, 3 for temperature rows and 4 for
        // the chart row. The header's type 1, like any other value, falls through to the title-bar
        // layout.
        if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.strandlayout, parent, false);
            Myholder myHolder = new Myholder(view);
            return myHolder;
        }
        else if (3 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.strandlayouttemperature, parent, false);
            temperatureViewolder myHolder = new temperatureViewolder(view);
            return myHolder;
        }
        else if(4 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.strandlayout_temperature_with_titlebar, parent, false);
            chartviewolder myHolder = new chartviewolder(view);
            return myHolder;
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.strandlayout_with_titlebar, parent, false);
            firstLinehviewolder myHolder = new firstLinehviewolder(view);
            return myHolder;
        }
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Cell rows hold three cells each; the chart row follows the header and the cell rows
        int chartPosition = 0;
        // The number of cell rows is serialCount/3 rounded up: 16 cells give 6 rows, so the chart
        // is at 7, and 15 cells give 5 rows, so the chart is at 6. getItemViewType uses the same
        // formula, and the holder casts below rely on both agreeing.
        if (serialCount % 3 == 0) {
            chartPosition = serialCount / 3;
        } else
            chartPosition = serialCount / 3 + 1;
        chartPosition = 1 + chartPosition;
        // The header shows the maxVoltage and minVoltage from the last getItemCount with their
        // 1-based cell numbers, and diff with an mV suffix.
        if (position == 0) {
            firstLinehviewolder mFlviewholder = (firstLinehviewolder)viewHolder;
            mFlviewholder.tvFirstlineTitle.setText(mContext.getString(R.string.batteryVoltage));
            mFlviewholder.tvFirstlineLeft.setText(mContext.getString(R.string.max));
            mFlviewholder.tvFirstlineLeftCellCount.setText(mContext.getString(R.string.the) + " " + maxCell);
            mFlviewholder.tvFirstlineLeftvalue.setText(String.valueOf(maxVoltage));
            mFlviewholder.tvFirstlineMiddle.setText(mContext.getString(R.string.differential_pressure));
            mFlviewholder.tvFirstlineMiddleCellvalue.setText(String.valueOf(diff) + "mV");
            mFlviewholder.tvFirstlineRight.setText(mContext.getString(R.string.min));
            mFlviewholder.tvFirstlineRightCellCount.setText(mContext.getString(R.string.the) + " " + minCell);
            mFlviewholder.tvFirstlineRightCellvalue.setText(String.valueOf(minVoltage));
        }
        else if (position < chartPosition) {
            // Cell row. Compacted cells (position-1)*3 to (position-1)*3+2 fill its three slots,
            // so row 3 shows indexes 6, 7 and 8.
            Myholder mHolder = (Myholder) viewHolder;
            String hookUp = "";
            // Odd rows run forward ("right") and even rows run reversed ("left"): row 1 forward,
            // row 2 reversed, row 3 forward. Row 1 is odd, so the position==1 override leaves it
            // forward.
            if (position % 2 == 0) {
                hookUp = "left";
            } else
                hookUp = "right";
            if (position == 1) {
                hookUp = "right";
            }
            // Reversed rows show the left-down and right-up hooks, forward rows the left-up and
            // right-down ones. Row 1's right-down hook and row 2's right-up hook then meet on the
            // right, and row 2's left-down and row 3's left-up meet on the left, making the snake.
            if (hookUp.equals("left")) {
                mHolder.imBatteryLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_icon_left));
                mHolder.imBatteryMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_icon_left));
                mHolder.imBatteryRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_icon_left));
                mHolder.imHookLeftup.setVisibility(View.INVISIBLE);
                mHolder.imHookLeftdown.setVisibility(View.VISIBLE);
                mHolder.imHookRightDown.setVisibility(View.INVISIBLE);
                mHolder.imHookRightUp.setVisibility(View.VISIBLE);
            }
            else {
                mHolder.imBatteryLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_right_left));
                mHolder.imBatteryMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_right_left));
                mHolder.imBatteryRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.battery_right_left));
                mHolder.imHookLeftup.setVisibility(View.VISIBLE);
                mHolder.imHookLeftdown.setVisibility(View.INVISIBLE);
                mHolder.imHookRightUp.setVisibility(View.INVISIBLE);
                mHolder.imHookRightDown.setVisibility(View.VISIBLE);
            }
            String count = "";
            String value = "";
            String modestring = "";
            count = finalserialVoltageCount[(position - 1) * 3];
            value = finalserialVoltageValue[(position - 1) * 3];
            if (0 == finalserialBalance[(position - 1) * 3])
                modestring = mContext.getString(R.string.Unbalance);
            else
                modestring = mContext.getString(R.string.Balancing);
            mHolder.textviewCountLeft.setText("");
            mHolder.textviewCountMiddle.setText("");
            mHolder.textviewCountRight.setText("");
            count = "";
            value = "";
            modestring = "";
            // Holders are recycled, so every count and voltage label is blanked and every battery
            // and balance icon shown first. Slots past serialCount then stay empty instead of
            // keeping a previous row's cell.
            mHolder.textviewCountLeft.setText("");
            mHolder.textviewCountMiddle.setText("");
            mHolder.textviewCountRight.setText("");
            mHolder.voltageLeft.setText("");
            mHolder.voltageMiddle.setText("");
            mHolder.voltageRight.setText("");
            mHolder.imBatteryLeft.setVisibility(View.VISIBLE);
            mHolder.imBatteryMiddle.setVisibility(View.VISIBLE);
            mHolder.imBatteryRight.setVisibility(View.VISIBLE);
            mHolder.imModeLeft.setVisibility(View.VISIBLE);
            mHolder.imModeMiddle.setVisibility(View.VISIBLE);
            mHolder.imModeRight.setVisibility(View.VISIBLE);
            // Forward row: the group's first cell goes in the left slot, the second in the middle
            // and the third on the right.
            if (hookUp.equals("right")) {
                count = finalserialVoltageCount[(position - 1) * 3];
                value = finalserialVoltageValue[(position - 1) * 3];
                mHolder.textviewCountLeft.setText(mContext.getString(R.string.the) + " " + count);
                mHolder.voltageLeft.setText(value + "mV");
                if (finalserialBalance[(position - 1) * 3] == 0) {
                    mHolder.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
                } else
                    mHolder.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
                // All four connectors are hidden first and shown again only for cells that exist,
                // so a partial last row has no link into an empty slot.
                mHolder.imageViewLeftConnectRight.setVisibility(View.INVISIBLE);
                mHolder.imageViewRightConnectMiddle.setVisibility(View.INVISIBLE);
                mHolder.imageViewMiddleConnectRight.setVisibility(View.INVISIBLE);
                mHolder.imageViewRightConnectLeft.setVisibility(View.INVISIBLE);
                // A slot is filled only if its compacted index is below serialCount. With 14
                // cells, row 5 (forward) has base 12: index 13 fills the middle slot, and since 14
                // < 14 fails, the right slot's battery and mode icons are hidden.
                if (((position - 1) * 3 + 1) < serialCount) {
                    if (0 == finalserialBalance[((position - 1) * 3 + 1)])
                        modestring = mContext.getString(R.string.Unbalance);
                    else
                        modestring = mContext.getString(R.string.Balancing);
                    count = finalserialVoltageCount[((position - 1) * 3 + 1)];
                    value = finalserialVoltageValue[((position - 1) * 3 + 1)];
                    mHolder.textviewCountMiddle.setText(mContext.getString(R.string.the) + " " + count);
                    mHolder.voltageMiddle.setText(value + "mV");
                    if (finalserialBalance[((position - 1) * 3 + 1)] == 0) {
                        mHolder.imModeMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
                    } else
                        mHolder.imModeMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
                    // These two connectors join the left and middle slots, so they show only when
                    // a second cell exists.
                    mHolder.imageViewLeftConnectRight.setVisibility(View.VISIBLE);
                    mHolder.imageViewRightConnectMiddle.setVisibility(View.VISIBLE);
                } else {
                    mHolder.imBatteryMiddle.setVisibility(View.INVISIBLE);
                    mHolder.imModeMiddle.setVisibility(View.INVISIBLE);
                }
                if (((position - 1) * 3 + 2) < serialCount) {
                    if (0 == finalserialBalance[((position - 1) * 3 + 2)])
                        modestring = mContext.getString(R.string.Unbalance);
                    else
                        modestring = mContext.getString(R.string.Balancing);
                    count = finalserialVoltageCount[((position - 1) * 3 + 2)];
                    value = finalserialVoltageValue[((position - 1) * 3 + 2)];
                    mHolder.textviewCountRight.setText(mContext.getString(R.string.the) + " " + count);
                    mHolder.voltageRight.setText(value + "mV");
                    if (finalserialBalance[((position - 1) * 3 + 2)] == 0) {
                        mHolder.imModeRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
                    } else
                        mHolder.imModeRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
                    // These join the middle and right slots and show only when a third cell
                    // exists.
                    mHolder.imageViewMiddleConnectRight.setVisibility(View.VISIBLE);
                    mHolder.imageViewRightConnectLeft.setVisibility(View.VISIBLE);
                } else {
                    mHolder.imBatteryRight.setVisibility(View.INVISIBLE);
                    mHolder.imModeRight.setVisibility(View.INVISIBLE);
                }
            }
            // Reversed row: the slots are mirrored, so row 2 (base 3) puts index 3 on the right, 4
            // in the middle and 5 on the left, keeping the cell chain continuous with the hook at
            // the row's right end.
            if (hookUp.equals("left")) {
                count = finalserialVoltageCount[(position - 1) * 3];
                value = finalserialVoltageValue[(position - 1) * 3];
                // The group's first cell fills the right slot of a reversed row.
                mHolder.textviewCountRight.setText(mContext.getString(R.string.the) + " " + count);
                mHolder.voltageRight.setText(value + "mV");
                if (finalserialBalance[(position - 1) * 3] == 0) {
                    mHolder.imModeRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
                } else
                    mHolder.imModeRight.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
                // Reset as in forward rows; each pair is shown again below only when the cell
                // beside it exists.
                mHolder.imageViewLeftConnectRight.setVisibility(View.INVISIBLE);
                mHolder.imageViewRightConnectMiddle.setVisibility(View.INVISIBLE);
                mHolder.imageViewMiddleConnectRight.setVisibility(View.INVISIBLE);
                mHolder.imageViewRightConnectLeft.setVisibility(View.INVISIBLE);
                if (((position - 1) * 3 + 1) < serialCount) {
                    if (0 == finalserialBalance[((position - 1) * 3 + 1)])
                        modestring = mContext.getString(R.string.Unbalance);
                    else
                        modestring = mContext.getString(R.string.Balancing);
                    count = finalserialVoltageCount[((position - 1) * 3 + 1)];
                    value = finalserialVoltageValue[((position - 1) * 3 + 1)];
                    mHolder.textviewCountMiddle.setText(mContext.getString(R.string.the) + " " + count);
                    mHolder.voltageMiddle.setText(value + "mV");
                    if (finalserialBalance[((position - 1) * 3 + 1)] == 0) {
                        mHolder.imModeMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
                    } else
                        mHolder.imModeMiddle.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
                    // In a reversed row the second cell sits between the right and middle slots,
                    // so the connectors on that side go with it.
                    mHolder.imageViewMiddleConnectRight.setVisibility(View.VISIBLE);
                    mHolder.imageViewRightConnectLeft.setVisibility(View.VISIBLE);
                } else {
                    mHolder.imBatteryMiddle.setVisibility(View.INVISIBLE);
                    mHolder.imModeMiddle.setVisibility(View.INVISIBLE);
                }
                // The third cell of a reversed row fills the left slot.
                if (((position - 1) * 3 + 2) < serialCount) {
                    if (0 == finalserialBalance[((position - 1) * 3 + 2)])
                        modestring = mContext.getString(R.string.Unbalance);
                    else
                        modestring = mContext.getString(R.string.Balancing);
                    count = finalserialVoltageCount[((position - 1) * 3 + 2)];
                    value = finalserialVoltageValue[((position - 1) * 3 + 2)];
                    mHolder.textviewCountLeft.setText(mContext.getString(R.string.the) + " " + count);
                    mHolder.voltageLeft.setText(value + "mV");
                    if (finalserialBalance[((position - 1) * 3 + 2)] == 0) {
                        mHolder.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
                    } else
                        mHolder.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
                    // The connectors between the middle and left slots go with the third cell.
                    mHolder.imageViewLeftConnectRight.setVisibility(View.VISIBLE);
                    mHolder.imageViewRightConnectMiddle.setVisibility(View.VISIBLE);
                } else {
                    // With 16 cells, row 6 (reversed, base 15) fills only the right slot, so the
                    // middle and left slots are both hidden.
                    mHolder.imBatteryLeft.setVisibility(View.INVISIBLE);
                    mHolder.imModeLeft.setVisibility(View.INVISIBLE);
                }
            }
            // The first cell row has no row above it, so both left hooks are hidden. This runs
            // after the direction branches so that it overrides them.
            if(position == 1) {
                mHolder.imHookLeftdown.setVisibility(View.INVISIBLE);
                mHolder.imHookLeftup.setVisibility(View.INVISIBLE);
            }
            // Logs every cell-row bind at error level with the row position and chartPosition.
            Log.e("cell", "cell positon:"+ position + ":" + chartPosition);
            // This runs after both direction branches, so it sets the left mode icon from the cell
            // in the left slot: the group's first cell, or its third in reversed rows.
            if (finalserialBalance[(position - 1) * 3 + (hookUp.equals("left") ? 2 : 0)] == 0)
                mHolder.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cueoint_pop_unbalance));
            else
                mHolder.imModeLeft.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.cuepoint_pop_balance));
            // The last cell row (row 6 with 16 cells) has no row below it, so the hooks that would
            // lead onward are hidden for either direction.
            if ((position == (chartPosition - 1))) {
                if (hookUp.equals("right")) {
                    mHolder.imHookLeftdown.setVisibility(View.INVISIBLE);
                    mHolder.imHookRightDown.setVisibility(View.INVISIBLE);
                    mHolder.imHookRightUp.setVisibility(View.INVISIBLE);
                }
                if (hookUp.equals("left")) {
                    mHolder.imHookLeftdown.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            // Chart row: a temperature summary for sensors T1 to T6 above a bar chart of every
            // present cell's voltage.
            if (position == chartPosition) {
                chartviewolder mHolder = (chartviewolder) viewHolder;
                int mMaxTemperatureSerial = 0;
                int mMinTemperatureSEeial = 0;
                // The minimum starts at 99999 and the maximum at -40. If no sensor reads above -40,
                // both stay there and both labels read T0.
                float mMinTemperature = 99999, mMaxTemperature = -40;
                // Readings at or below -40 are treated as missing sensors
                for(int i=0;i<6;i++) {
                    if(serialTemperature[i] > -40.0f){
                        if (serialTemperature[i] < mMinTemperature) {
                            mMinTemperature = serialTemperature[i];
                            // Sensor numbers are 1-based, so the labels read T1 to T6. Because the
                            // comparisons are strict, the lowest-numbered sensor wins ties.
                            mMinTemperatureSEeial = i+1;
                        }
                        if (serialTemperature[i] > mMaxTemperature) {
                            mMaxTemperature = serialTemperature[i];
                            mMaxTemperatureSerial = i+1;
                        }
                    }
                }
                float mTemperatureDiff = 0;
                // Example: with a maximum of 31.5 and a minimum of 24.0 the spread is 7.5 ℃, which
                // shows as 13.5 ℉.
                mTemperatureDiff = mMaxTemperature - mMinTemperature;
                mHolder.tvChartTitle.setText(mContext.getString(R.string.voltage));
                mHolder.tvChartXAxisLabel.setText(mContext.getString(R.string.batteryNo));
                mHolder.tvFirstlineTitle.setText(mContext.getString(R.string.batteryTemperature));
                mHolder.tvFirstlineLeft.setText(mContext.getString(R.string.max));
                mHolder.tvBanalced.setText(mContext.getString(R.string.balanced));
                mHolder.tvUnbalanced.setText(mContext.getString(R.string.Unbalance));
                // Fahrenheit is Celsius × 1.8 + 32, so 25 ℃ becomes 77, which temperatureString
                // prints as 77.
                float tempFinalTemperature = mMaxTemperature *1.8f + 32;
                mHolder.tvFirstlineLeftvalue.setText(temperatureString(tempFinalTemperature) + "℉");
                mHolder.textViewLeftTitleCount.setText("T" + mMaxTemperatureSerial);
                // The Celsius text uses String.valueOf, so it keeps the float's own digits, such
                // as 25.0, while the Fahrenheit text goes through temperatureString with at most
                // two decimals.
                mHolder.tvFirstlineLeftCellCount.setText(String.valueOf(mMaxTemperature) + "℃");
                mHolder.tvFirstlineMiddle.setText(mContext.getString(R.string.temperatureDiff));
                mHolder.tvFirstlineMiddleCellvalue.setText(temperatureString(mTemperatureDiff) + "℃");
                // A temperature difference scales by 1.8 without the +32 offset, because the
                // offsets cancel.
                float tempFinalDifference = mTemperatureDiff*1.8f;
                mHolder.textViewMiddleValueF.setText(temperatureString(tempFinalDifference) + "℉");
                mHolder.tvFirstlineRight.setText(mContext.getString(R.string.min));
                mHolder.textViewRightTitleCount.setText("T" + mMinTemperatureSEeial);
                tempFinalTemperature = mMinTemperature *1.8f + 32;
                mHolder.tvFirstlineRightCellvalue.setText(temperatureString(tempFinalTemperature) + "℉");
                mHolder.tvFirstlineRightCellCount.setText(String.valueOf(mMinTemperature) + "℃");
                // All three summary blocks are made visible again first, since the holder may be
                // reused. They are hidden when exactly one sensor reads above -30; that count uses
                // -30, while the min/max loop above uses -40.
                mHolder.leftLayout.setVisibility(View.VISIBLE);
                mHolder.middleLayout.setVisibility(View.VISIBLE);
                mHolder.rightLayout.setVisibility(View.VISIBLE);
                if (responseTemperatureCount == 1) {
                    mHolder.leftLayout.setVisibility(View.INVISIBLE);
                    mHolder.middleLayout.setVisibility(View.INVISIBLE);
                    mHolder.rightLayout.setVisibility(View.INVISIBLE);
                }
                // One bar per present cell at x equal to its compacted index. The millivolt text
                // is divided by 1000, so "3287" becomes a bar of 3.287 V.
                ArrayList<BarEntry> yValues = new ArrayList<>();
                for (int i = 0; i < serialCount; i++) {
                    float val1 = Float.valueOf(finalserialVoltageValue[i]) / 1000;
                    yValues.add(new BarEntry(i, val1));
                }
                BarDataSet set1;
                set1 = new BarDataSet(yValues, "");
                set1.setDrawValues(true);
                set1.setColor(mContext.getColor(R.color.barcolor));
                set1.setBarBorderColor(Color.WHITE);
                set1.setBarBorderWidth(0.5f);
                set1.setValueTextColor(Color.WHITE);
                // Bar labels go through voltageString, so 3.287 reads 3.287V.
                set1.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return voltageString(value);
                    }
                });
                BarData data = new BarData(set1);
                data.setBarWidth(0.5f); // set custom bar width
                mHolder.mBarChart.setData(data);
                mHolder.mBarChart.getAxisLeft().setDrawAxisLine(true);
                Description description = new Description();
                description.setXOffset(50);
                description.setYOffset(0);
                description.setText("");
                description.setTextColor(Color.WHITE);
                mHolder.mBarChart.setDescription(description);
                XAxis xAxis = mHolder.mBarChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                // Maps a bar's compacted index back to its real cell number: if cell 4 is absent,
                // bar 3 is labelled 5. The cast truncates the float x value to an index. The label
                // count below matches the bar count.
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return finalserialVoltageCount[(int) value];
                    }
                });
                xAxis.setLabelRotationAngle(0);
                xAxis.setTextColor(Color.WHITE);
                xAxis.setTextSize(8f);
                xAxis.setAxisLineColor(Color.WHITE);
                xAxis.setAxisLineWidth(2f);
                xAxis.setLabelCount(serialCount);

                // The right axis is switched off. The left axis is fixed from 0 to 5 V with five
                // labels, each String.valueOf(value) plus V, such as 2.0V.
                YAxis lefty = mHolder.mBarChart.getAxisRight();
                lefty.setEnabled(false);
                lefty = mHolder.mBarChart.getAxisLeft();
                lefty.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return String.valueOf(value) +"V";
                    }
                });
                lefty.setAxisMinimum(0f);
                lefty.setAxisMaximum(5f);
                lefty.setAxisLineColor(Color.WHITE);
                lefty.setTextColor(Color.WHITE);
                lefty.setTextSize(8f);
                lefty.setDrawAxisLine(true);
                lefty.setAxisLineWidth(2f);
                lefty.setDrawGridLines(true);
                lefty.setLabelCount(5);
                // Scaling is turned off, so the fixed 0–5 V range and the one-label-per-bar layout
                // stay as configured.
                mHolder.mBarChart.setScaleEnabled(false);
            }
            else {
                // Temperature row. TemperaturePosition is the index of its first sensor: with the
                // chart at 7, row 8 gives 0 (T1–T3) and row 9 gives 3 (T4–T6).
                temperatureViewolder mTempholder = (temperatureViewolder) viewHolder;
                int TemperaturePosition = (position - chartPosition - 1)*3;
                mTempholder.tvTitleLeft.setText("T" + finalTemperatureCount[TemperaturePosition]);
                // Every value is reset to "-" and the middle and right slots are hidden before the
                // checks below, because a reused holder may still show another row's sensors.
                mTempholder.tvTemperatureValueLeft.setText("-");
                mTempholder.tvTemperatureValueMiddle.setText("-");
                mTempholder.tvTemperatureValueRight.setText("-");
                mTempholder.tvTemperatureValueLeftF.setText("-");
                mTempholder.tvTemperatureValueMiddleF.setText("-");
                mTempholder.tvTemperatureValueRightF.setText("-");
                mTempholder.tvTitleMiddle.setVisibility(View.INVISIBLE);
                mTempholder.tvTemperatureValueMiddle.setVisibility(View.INVISIBLE);
                mTempholder.tvTemperatureValueMiddleF.setVisibility(View.INVISIBLE);
                mTempholder.imageTemperatureMiddle.setVisibility(View.INVISIBLE);
                mTempholder.imageTemperatureRight.setVisibility(View.INVISIBLE);
                mTempholder.textViewMiddleIcon.setVisibility(View.INVISIBLE);
                mTempholder.textViewMiddleIconF.setVisibility(View.INVISIBLE);
                mTempholder.textViewRightIcon.setVisibility(View.INVISIBLE);
                mTempholder.textViewRightIconF.setVisibility(View.INVISIBLE);
                float mTemperatureF = 0;
                // The left slot is always filled; a reading at or below -40 is shown as "N/A " in
                // both units.
                if(serialTemperature[TemperaturePosition] > -40.0f) {
                    mTempholder.tvTemperatureValueLeft.setText(String.valueOf(serialTemperature[TemperaturePosition]));
                    mTemperatureF = serialTemperature[TemperaturePosition] *1.8f + 32;
                    mTempholder.tvTemperatureValueLeftF.setText(temperatureString(mTemperatureF));
                }
                else {
                    mTempholder.tvTemperatureValueLeft.setText("N/A ");
                    mTempholder.tvTemperatureValueLeftF.setText("N/A ");
                }

                // The middle slot appears only if its index is below temperatureCount, which
                // getItemCount sets to 6, so both temperature rows come out full.
                if ((TemperaturePosition + 1) < temperatureCount) {
                    mTempholder.textViewMiddleIcon.setVisibility(View.VISIBLE);
                    mTempholder.textViewMiddleIconF.setVisibility(View.VISIBLE);
                    mTempholder.tvTitleMiddle.setVisibility(View.VISIBLE);
                    mTempholder.tvTemperatureValueMiddle.setVisibility(View.VISIBLE);
                    mTempholder.tvTemperatureValueMiddleF.setVisibility(View.VISIBLE);
                    mTempholder.imageTemperatureMiddle.setVisibility(View.VISIBLE);
                    mTempholder.tvTitleMiddle.setText("T" + finalTemperatureCount[TemperaturePosition + 1]);
                    if(serialTemperature[TemperaturePosition+1] > -40.0f) {
                        mTempholder.tvTemperatureValueMiddle.setText(String.valueOf(serialTemperature[TemperaturePosition + 1]));
                        mTemperatureF = serialTemperature[TemperaturePosition + 1] * 1.8f + 32;
                        mTempholder.tvTemperatureValueMiddleF.setText(temperatureString(mTemperatureF));
                    }
                    else {
                        mTempholder.tvTemperatureValueMiddle.setText("N/A ");
                        mTempholder.tvTemperatureValueMiddleF.setText("N/A ");
                    }
                }
                // The right slot's title and values are hidden here rather than in the reset
                // above, and are shown again only if a third sensor index exists.
                mTempholder.tvTitleRight.setVisibility(View.INVISIBLE);
                mTempholder.tvTemperatureValueRight.setVisibility(View.INVISIBLE);
                mTempholder.tvTemperatureValueRightF.setVisibility(View.INVISIBLE);
                if ((TemperaturePosition + 2) < temperatureCount) {
                    mTempholder.textViewRightIcon.setVisibility(View.VISIBLE);
                    mTempholder.textViewRightIconF.setVisibility(View.VISIBLE);
                    mTempholder.tvTitleRight.setVisibility(View.VISIBLE);
                    mTempholder.imageTemperatureRight.setVisibility(View.VISIBLE);
                    mTempholder.tvTemperatureValueRight.setVisibility(View.VISIBLE);
                    mTempholder.tvTemperatureValueRightF.setVisibility(View.VISIBLE);
                    mTempholder.tvTitleRight.setText("T" + finalTemperatureCount[TemperaturePosition + 2]);
                    if(serialTemperature[TemperaturePosition+2] > -40.0f) {
                        mTempholder.tvTemperatureValueRight.setText(String.valueOf(serialTemperature[TemperaturePosition + 2]));
                        mTemperatureF = serialTemperature[TemperaturePosition + 2] * 1.8f + 32;
                        mTempholder.tvTemperatureValueRightF.setText(temperatureString(mTemperatureF));
                    }
                    else {
                        mTempholder.tvTemperatureValueRight.setText("N/A ");
                        mTempholder.tvTemperatureValueRightF.setText("N/A ");
                    }
                }
            }
        }
    }

    /**
     * Besides returning the row count, this recomputes every derived field: the compacted cell
     * arrays, serialCount, the voltage extremes, diff and the temperature counts. getItemViewType
     * and onBindViewHolder read those fields, so readings from the setters take effect only after
     * this runs.
     */
    @Override
    public int getItemCount() {
        // Starting values: if no cell is present, nothing replaces them, so the header shows a
        // maximum of 0, a minimum of 9999 at cell 999, and a diff of -9999.
        serialCount = 0;
        minVoltage = 9999;
        maxVoltage = 0;
        minCell = 999;
        maxCell = 0;
        // Voltages of 61000 or more mark cells that are not present
        for (int i = 0; i < 28; i++) {
            int n = 0;
            // Each of the 28 entries is parsed before the presence test, so every one of them must
            // hold integer text.
            n = Integer.valueOf(serialVoltage[i]);
            if(n < 61000) {
                // Present cells are packed to the front in raw order. If cells 1–3 and 5 are
                // present and cell 4 is not, index 3 holds number "5" with cell 5's voltage and
                // balance flag.
                finalserialVoltageCount[serialCount] = String.valueOf(i + 1);
                finalserialVoltageValue[serialCount] = serialVoltage[i];
                finalserialBalance[serialCount] = serialBalance[i];
                n = Integer.valueOf(serialVoltage[i]);
                // The strict comparisons keep the lowest-numbered cell when several cells share
                // the extreme voltage.
                if (n > maxVoltage) {
                    maxVoltage = n;
                    maxCell = i + 1;
                }
                if (n < minVoltage) {
                    minVoltage = n;
                    minCell = i + 1;
                }
                serialCount++;
            }
        }
        temperatureCount = 0;
        responseTemperatureCount = 0;
        // All six sensors are copied whatever they read, so temperatureCount ends at 6. Only
        // readings above -30 count towards responseTemperatureCount.
        for(int i=0;i<6;i++) {
            finalserialTemperature[temperatureCount] = serialTemperature[i];
            finalTemperatureCount[temperatureCount] = i+1;
            temperatureCount++;
            if (serialTemperature[i] > -30.0f)
                responseTemperatureCount++;
        }
        // Spread in millivolts between the highest and lowest present cell.
        diff = maxVoltage - minVoltage;
        int temp = 0;
        // Temperature rows: one for up to three sensors, otherwise the integer count/3. With six
        // sensors that gives 2; integer division would also give 1 for four or five sensors.
        if (temperatureCount <= 3)
            temp = 1;
        else
            temp = temperatureCount/3;
        // Header + cell rows + chart + temperature rows. With 15 cells: 1+5+1+2 = 9; with 16:
        // 2+5+1+2 = 10; with none: 1+0+1+2 = 4, so the chart sits at position 1.
        if (serialCount % 3 == 0) {
            return  1 + serialCount/3 + 1 + temp;
        }
        else {
            return  2 + serialCount/3 + 1 + temp;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header (type 1). onCreateViewHolder sends that type to its default
        // title-bar layout.
        if(0 == position)
            return 1;
        int chartPosition = 0;
        if (serialCount % 3 == 0) {
            chartPosition = serialCount / 3;
        } else
            chartPosition = serialCount / 3 + 1;
        chartPosition = 1 + chartPosition;
        // The chart position is worked out exactly as in onBindViewHolder; everything after it is
        // a temperature row and everything before it a cell row.
        if(position == chartPosition)
            return 4;
        else if (position > chartPosition)
            return 3;
        else
            return 2;
    }
    /**
     * Holds one cell row's three slots (number, millivolt text, battery and balance icons) plus
     * the four end hooks and the four connectors between slots that onBindViewHolder switches per
     * row.
     */
    class Myholder extends RecyclerView.ViewHolder {
        TextView voltageLeft, textviewCountLeft;
        ImageView imModeLeft;
        TextView voltageMiddle, textviewCountMiddle;
        ImageView imModeMiddle;
        TextView voltageRight, textviewCountRight;
        ImageView imModeRight;
        ImageView imHookLeftdown, imHookLeftup, imHookRightUp, imHookRightDown;
        ImageView imBatteryLeft, imBatteryMiddle, imBatteryRight;
        ImageView imageViewRightConnectMiddle, imageViewMiddleConnectRight, imageViewRightConnectLeft,imageViewLeftConnectRight;
        public Myholder(View view) {
            super(view);
            voltageLeft = view.findViewById(R.id.voltageLeft);
            textviewCountLeft = view.findViewById(R.id.tvTitleLeft);
            imModeLeft = view.findViewById(R.id.imageViewBalanceModeLeft);
            voltageMiddle = view.findViewById(R.id.voltageMiddle);
            textviewCountMiddle = view.findViewById(R.id.countMiddle);
            imModeMiddle = view.findViewById(R.id.imageViewBalanceModeMiddle);
            voltageRight = view.findViewById(R.id.voltageRight);
            textviewCountRight = view.findViewById(R.id.countRight);
            imModeRight = view.findViewById(R.id.imageViewBalanceModeRight);
            imHookLeftdown = view.findViewById(R.id.imageViewLeftConnectDown );
            imHookLeftup = view.findViewById(R.id.imageViewLeftConnectUp);
            imHookRightUp = view.findViewById(R.id.imageViewRightConnectUp);
            imHookRightDown = view.findViewById(R.id.imageViewRightConnectDown);
            imBatteryLeft = view.findViewById(R.id.imageTemperatureLeft);
            imBatteryMiddle = view.findViewById(R.id.imageViewBatteryMiddle);
            imBatteryRight = view.findViewById(R.id.imageViewbatteryRight);
            imageViewRightConnectMiddle = view.findViewById(R.id.imageViewRightConnectMiddle);
            imageViewMiddleConnectRight = view.findViewById(R.id.imageViewMiddleConnectRight);
            imageViewRightConnectLeft = view.findViewById(R.id.imageViewRightConnectLeft);
            imageViewLeftConnectRight = view.findViewById(R.id.imageViewLeftConnectRight);
        }
    }
    /**
     * Header holder; its exit button is the only source of OnItemClickListener calls in this
     * adapter.
     */
    class firstLinehviewolder extends RecyclerView.ViewHolder {
        TextView tvFirstlineTitle;
        TextView tvFirstlineLeft;
        TextView tvFirstlineLeftCellCount;
        TextView tvFirstlineLeftvalue;
        TextView tvFirstlineMiddle;
        TextView tvFirstlineMiddleCellvalue;
        TextView tvFirstlineRight;
        TextView tvFirstlineRightCellCount;
        TextView tvFirstlineRightCellvalue;
        TextView tvFirstlineMiddleCellCount;
        TextView voltageLeft, textviewCountLeft;
        ImageView imModeLeft;
        TextView voltageMiddle, textviewCountMiddle;
        ImageView imModeMiddle;
        TextView voltageRight, textviewCountRight;
        ImageView imModeRight;
        ImageView imHookLeftdown, imHookLeftup, imHookRightUp, imHookRightDown;
        ImageView imBatteryLeft, imBatteryMiddle, imBatteryRight;
        ImageButton exitButton;
        public firstLinehviewolder(View view) {
            super(view);
            tvFirstlineTitle = view.findViewById(R.id.firstlineTitle);
            tvFirstlineLeft = view.findViewById(R.id.textViewLeftTitle);
            tvFirstlineLeftCellCount = view.findViewById(R.id.textViewLeftValueTitle);
            tvFirstlineLeftvalue = view.findViewById(R.id.textViewLeftValueContent);
            tvFirstlineMiddle = view.findViewById(R.id.textViewMiddleTitle);
            tvFirstlineMiddleCellvalue = view.findViewById(R.id.textViewMiddleValue);
            tvFirstlineRight = view.findViewById(R.id.textViewRightTitle);
            tvFirstlineRightCellCount = view.findViewById(R.id.textViewRightValueTitle);
            tvFirstlineRightCellvalue = view.findViewById(R.id.textViewRightValueContent);
            exitButton = view.findViewById(R.id.imageButtonExit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends 9999 rather than a list position, so the receiver can tell the exit
                    // tap apart from a row index.
                    listener.onClick(9999);
                }
            });
        }
    }
    /**
     * Chart row holder; its constructor already fills the legend and chart captions from mContext,
     * and binding sets them again together with the summary values and the bar chart.
     */
    class chartviewolder extends RecyclerView.ViewHolder {
        TextView tvFirstlineTitle;
        TextView tvFirstlineLeft;
        TextView tvFirstlineLeftCellCount;
        TextView tvFirstlineLeftvalue;
        TextView tvFirstlineMiddle;
        TextView tvFirstlineMiddleCellvalue;
        TextView tvFirstlineRight;
        TextView tvFirstlineRightCellCount;
        TextView tvFirstlineRightCellvalue;
        TextView tvFirstlineMiddleCellCount;
        TextView tvBanalced, tvUnbalanced;
        TextView voltageLeft, textviewCountLeft;
        ImageView imModeLeft;
        TextView voltageMiddle, textviewCountMiddle;
        ImageView imModeMiddle;
        TextView voltageRight, textviewCountRight;
        ImageView imModeRight;
        ImageView imHookLeftdown, imHookLeftup, imHookRightUp, imHookRightDown;
        ImageView imBatteryLeft, imBatteryMiddle, imBatteryRight;
        ImageButton exitButton;
        public TextView tvChartTitle, tvChartXAxisLabel;
        BarChart mBarChart;
        public TextView textViewMiddleValueF, textViewLeftTitleCount, textViewRightTitleCount;
        ConstraintLayout leftLayout, middleLayout, rightLayout;
        public chartviewolder(View view) {
            super(view);
            tvFirstlineTitle = view.findViewById(R.id.firstlineTitle);
            tvFirstlineLeft = view.findViewById(R.id.textViewLeftTitle);
            tvFirstlineLeftCellCount = view.findViewById(R.id.textViewLeftValueTitle);
            tvFirstlineLeftvalue = view.findViewById(R.id.textViewLeftValueContent);
            tvFirstlineMiddle = view.findViewById(R.id.textViewMiddleTitle);
            tvFirstlineMiddleCellvalue = view.findViewById(R.id.textViewMiddleValue);
            tvFirstlineRight = view.findViewById(R.id.textViewRightTitle);
            tvFirstlineRightCellCount = view.findViewById(R.id.textViewRightValueTitle);
            tvFirstlineRightCellvalue = view.findViewById(R.id.textViewRightValueContent);
            tvBanalced = view.findViewById(R.id.textViewBalance);
            tvUnbalanced = view.findViewById(R.id.textViewUnbalance);
            tvBanalced.setText(mContext.getString(R.string.balanced));
            tvUnbalanced.setText(mContext.getString(R.string.Unbalance));
            tvChartTitle = view.findViewById(R.id.textViewChartTitle);
            tvChartXAxisLabel = view.findViewById(R.id.textViewVoltagecount);
            tvChartTitle.setText(mContext.getString(R.string.voltage));
            tvChartXAxisLabel.setText(mContext.getString(R.string.batteryNo));
            mBarChart = view.findViewById(R.id.hBarChart);
            textViewMiddleValueF = view.findViewById(R.id.textViewMiddleValueF);
            textViewLeftTitleCount = view.findViewById(R.id.textViewLeftTitleCount);
            textViewRightTitleCount = view.findViewById(R.id.textViewRightTitleCount);
            leftLayout = view.findViewById(R.id.titleLayoutLeft);
            middleLayout = view.findViewById(R.id.titleLayoutMiddle);
            rightLayout = view.findViewById(R.id.titleLayoutRight);
        }
    }
    /**
     * Temperature row holder with three sensor slots, each having a title, a Celsius value, a
     * Fahrenheit value and their icons.
     */
    class temperatureViewolder extends RecyclerView.ViewHolder {
        TextView tvTitleLeft;
        TextView tvTemperatureValueLeft,tvTemperatureValueLeftF;
        TextView tvTitleMiddle;
        TextView tvTemperatureValueMiddle,tvTemperatureValueMiddleF;
        TextView tvTitleRight;
        TextView tvTemperatureValueRight,tvTemperatureValueRightF;
        ImageView imageTemperatureLeft, imageTemperatureMiddle, imageTemperatureRight;
        TextView textViewLeftIcon, textViewLeftIconF, textViewRightIcon, textViewRightIconF,textViewMiddleIcon, textViewMiddleIconF;
        ImageButton exitButton;
        public temperatureViewolder(View view) {
            super(view);
            tvTitleLeft = view.findViewById(R.id.tvTitleLeft);
            tvTemperatureValueLeft = view.findViewById(R.id.tvTemperatureValueLeft);
            tvTemperatureValueLeftF = view.findViewById(R.id.tvTemperatureValueLeftF);
            tvTitleMiddle = view.findViewById(R.id.tvTitleMiddle);
            tvTemperatureValueMiddle = view.findViewById(R.id.tvTemperatureValueMiddle);
            tvTemperatureValueMiddleF = view.findViewById(R.id.tvTemperatureValueMiddleF);
            tvTitleRight = view.findViewById(R.id.tvTitleRight);
            tvTemperatureValueRight = view.findViewById(R.id.tvTemperatureValueRight);
            tvTemperatureValueRightF = view.findViewById(R.id.tvTemperatureValueRightF);
            imageTemperatureLeft = view.findViewById(R.id.imageTemperatureLeft);
            imageTemperatureMiddle = view.findViewById(R.id.imageTemperatureMiddle);
            imageTemperatureRight = view.findViewById(R.id.imageTemperatureRight);
            textViewLeftIcon = view.findViewById(R.id.textViewLeftIcon);
            textViewLeftIconF = view.findViewById(R.id.textViewLeftIconF);
            textViewRightIcon = view.findViewById(R.id.textViewRightIcon);
            textViewRightIconF = view.findViewById(R.id.textViewRightIconF);
            textViewMiddleIcon = view.findViewById(R.id.textViewMiddleIcon);
            textViewMiddleIconF = view.findViewById(R.id.textViewMiddleIconF);
        }
    }
    /**
     * Formats with at most four decimals plus "V": 3.2875 becomes 3.2875V and 3.3 becomes 3.3V. A
     * DecimalFormat built from a pattern uses the default locale, so the decimal separator follows
     * the device.
     */
    private String voltageString(float input) {
        DecimalFormat df = new DecimalFormat("#.####");
        String string = df.format(input) + "V";
        return string;
    }
    /**
     * Formats with at most two decimals and no unit: 77.0 becomes 77 and 98.60001 becomes 98.6.
     * The same default-locale separator applies.
     */
    private String temperatureString(float input) {
        DecimalFormat df = new DecimalFormat("#.##");
        String string = df.format(input);
        return string;
    }
    private List<String> deviceList;
    /**
     * Raw millivolt text for each cell, indexed by cell number minus one; filled by
     * setSerialVoltage, and indexes 0 to 27 are parsed by getItemCount.
     */
    private String[] serialVoltage = new String[32];
    /**
     * Raw balance flags by cell number minus one, copied into finalserialBalance for present
     * cells.
     */
    private int[] serialBalance = new int[32];
    /**
     * Receives the header exit button's tap; 9999 is the only value passed in this adapter.
     */
    public interface OnItemClickListener {
        void onClick(int position);
    }
    private float finalserialTemperature[] = new float[32];
    /**
     * Sensor numbers 1 to 6 in display order, used for the T labels in the temperature rows.
     */
    private int finalTemperatureCount[] = new int[32];
    /**
     * Millivolt text of the present cells in compacted order, read by the cell rows and the bar
     * chart.
     */
    private String[] finalserialVoltageValue = new String[32];
    /**
     * Real 1-based cell numbers of the present cells, as text, in compacted order; they label the
     * cell slots and the chart's x axis.
     */
    private String[] finalserialVoltageCount = new String[32];
    /**
     * Number of sensor slots laid out in temperature rows; getItemCount sets it to 6.
     */
    private int temperatureCount = 0;
    /**
     * The maximum, minimum and diff are in millivolts, and maxCell and minCell are 1-based cell
     * numbers, all from the last getItemCount.
     */
    private int maxVoltage;
    private int minVoltage;
    private int maxCell;
    private int minCell;
    private int diff;
    /**
     * Number of present cells among the first 28; it fixes the number of cell rows and the chart
     * row's position.
     */
    private int serialCount;
    /**
     * Number of sensors reading above -30; when it equals 1, the chart row hides its temperature
     * summary.
     */
    private int responseTemperatureCount;
}
