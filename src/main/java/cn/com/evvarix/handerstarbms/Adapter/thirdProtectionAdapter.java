/*
 * A RecyclerView adapter where each row shows three protection messages chosen from 40 string
 * resources. deviceList is a flat list of decimal index strings read three at a time: row p uses
 * entries 3p, 3p+1 and 3p+2, and each is parsed to pick a message. addDevices replaces that list,
 * and getItemCount drops any one or two trailing entries that do not fill a row. The Context given
 * to the constructor is needed at bind time to load the messages, so it must not be null.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class thirdProtectionAdapter extends RecyclerView.Adapter{
    private List<String> deviceList = new ArrayList<>();
    private OnItemClickListener listener;
    public int curPosition = -1;
    public String[] colValue = new String[100];

    public interface OnItemClickListener {
        void onClick(int position);
    }

    private Context mContext = null;

    public thirdProtectionAdapter(List<String> deviceList, OnRecyclerItemClickListener onRecyclerItemClickListener, Context mContext) {
        this.mContext = mContext;
    }

    /**
     * position must be below 100, the array length, or the store throws.
     */
    public void setColValue(int position, String value){
        colValue[position] = value;
    }

    /**
     * Copies the elements, so the caller's list can change later without affecting rows; a length
     * that is a multiple of three shows every entry.
     */
    public void addDevices(List<String> deviceList){
        if(this.deviceList != null){
            this.deviceList.clear();
        }
        for(String device: deviceList){
            this.deviceList.add(device);
        }
    }

    public void clearData(){
        for(int i = 0; i < 100; i++){
            colValue[i] = "0";
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Myholder myholder = new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.thirdprotectionlayout, parent, false));
        return myholder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        Myholder Myholder = (Myholder) holder;

        // Rebuilt on each bind from the stored Context; an array position is the number that a
        // deviceList entry refers to, from 0 to 39.
        String[] info = new String[]{
                mContext.getString(R.string.protectInfo_0),
                mContext.getString(R.string.protectInfo_1),
                mContext.getString(R.string.protectInfo_2),
                mContext.getString(R.string.protectInfo_3),
                mContext.getString(R.string.protectInfo_4),
                mContext.getString(R.string.protectInfo_5),
                mContext.getString(R.string.protectInfo_6),
                mContext.getString(R.string.protectInfo_7),
                mContext.getString(R.string.protectInfo_8),
                mContext.getString(R.string.protectInfo_9),
                mContext.getString(R.string.protectInfo_10),
                mContext.getString(R.string.protectInfo_11),
                mContext.getString(R.string.protectInfo_12),
                mContext.getString(R.string.protectInfo_13),
                mContext.getString(R.string.protectInfo_14),
                mContext.getString(R.string.protectInfo_15),
                mContext.getString(R.string.protectInfo_16),
                mContext.getString(R.string.protectInfo_17),
                mContext.getString(R.string.protectInfo_18),
                mContext.getString(R.string.protectInfo_19),
                mContext.getString(R.string.protectInfo_20),
                mContext.getString(R.string.protectInfo_21),
                mContext.getString(R.string.protectInfo_22),
                mContext.getString(R.string.protectInfo_23),
                mContext.getString(R.string.protectInfo_24),
                mContext.getString(R.string.protectInfo_25),
                mContext.getString(R.string.protectInfo_26),
                mContext.getString(R.string.protectInfo_27),
                mContext.getString(R.string.protectInfo_28),
                mContext.getString(R.string.protectInfo_29),
                mContext.getString(R.string.protectInfo_30),
                mContext.getString(R.string.protectInfo_31),
                mContext.getString(R.string.protectInfo_32),
                mContext.getString(R.string.protectInfo_33),
                mContext.getString(R.string.protectInfo_34),
                mContext.getString(R.string.protectInfo_35),
                mContext.getString(R.string.protectInfo_36),
                mContext.getString(R.string.protectInfo_37),
                mContext.getString(R.string.protectInfo_38),
                mContext.getString(R.string.protectInfo_39),
        };
        // Example: with deviceList ["2", "0", "5", "7"], getItemCount is 1 and row 0 shows
        // info[2], info[0] and info[5], while "7" is never read. A non-numeric entry throws
        // NumberFormatException and a number outside 0 to 39 throws
        // ArrayIndexOutOfBoundsException.
        int xLeftValue = Integer.valueOf(deviceList.get(position*3)).intValue();
        int yMiddleValue = Integer.valueOf(deviceList.get(position*3+1)).intValue();
        int zRightValue = Integer.valueOf(deviceList.get(position*3+2)).intValue();
        String X_value = info[xLeftValue];
        String Y_value = info[yMiddleValue];
        String Z_value = info[zRightValue];

        Myholder.valueLeft.setText(X_value);
        Myholder.valueMiddle.setText(Y_value);
        Myholder.valueRight.setText(Z_value);
    }

    @Override
    public int getItemCount() {
        // Integer division: 7 entries give 2 rows and the seventh entry is ignored.
        int itemCount = deviceList.size()/3 ;
        return itemCount;
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView valueLeft,valueMiddle,valueRight;

        public Myholder(View itemView) {
            super(itemView);
            valueLeft = itemView.findViewById(R.id.valueLeft);
            valueMiddle = itemView.findViewById(R.id.valueMiddle);
            valueRight = itemView.findViewById(R.id.valueRight);
        }
    }

    //创建接口
    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }

}
