/*
 * A RecyclerView adapter that lists one row per string in deviceList, showing that string beside
 * the colValue entry at the same index. Rows come only from addDevices, which replaces the list
 * contents, and values come from setColValue or clearData. None of these methods notify the
 * adapter, so the caller has to do it. Tapping a row passes the position it was bound with to the
 * OnItemClickListener, if one is set at the moment of the tap.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class socAdapter extends RecyclerView.Adapter{
    private List<String> deviceList = new ArrayList<>();
    private OnItemClickListener listener;
    public int curPosition = -1;
    /**
     * Indexed by row position, so at most 100 rows can have a value; entries stay null until
     * setColValue or clearData writes them.
     */
    public String[] colValue = new String[100];

    public interface OnItemClickListener {
        void onClick(int position);
    }

    private Context mContext = null;

    public socAdapter(List<String> deviceList, OnRecyclerItemClickListener onRecyclerItemClickListener, Context mContext) {
        this.mContext = mContext;
    }

    public void setColValue(int position, String value){
        colValue[position] = value;
    }

    /**
     * Copies the elements instead of keeping the caller's list, so later changes to that list do
     * not show until this is called again; a null argument throws in the loop.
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
        Myholder myholder = new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.soclayout, parent, false));
        return myholder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        Myholder Myholder = (Myholder) holder;
        String X_value = deviceList.get(position);
        String Y_value = colValue[position];

        // INVISIBLE keeps the icon's space in the row layout, unlike GONE.
        Myholder.iconLeft.setVisibility(View.INVISIBLE);

        Myholder.valueLeft.setText(X_value);
        Myholder.unitLeft.setText(Y_value);

        //点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        int itemCount = deviceList.size() ;
        return itemCount;
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView valueLeft,unitLeft,valueRight,unitRight;
        ImageView iconLeft,iconRight;

        public Myholder(View itemView) {
            super(itemView);
            valueLeft = itemView.findViewById(R.id.valueLeft);
            // unitLeft is read from the middle view; valueRight, unitRight and iconRight are never
            // looked up and stay null.
            unitLeft = itemView.findViewById(R.id.valueMiddle);
            iconLeft = itemView.findViewById(R.id.imageViewIconLeft);
        }
    }

    //创建接口
    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }

}
