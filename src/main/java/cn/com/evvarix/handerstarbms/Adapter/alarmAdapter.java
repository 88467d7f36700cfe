/*
 * Shows a list of names in a RecyclerView, each row pairing a name with a status string from the
 * colValue array and a green or red icon. Callers load names with addDevices and statuses with
 * setColValue or clearData, and each bind reads both stores by row position. When fewer than 20
 * names are loaded, that position is shifted by 23 before the status lookup. Both stores live only
 * in this adapter, so the RecyclerView must be notified after changes for rows to redraw.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class alarmAdapter extends RecyclerView.Adapter {
    public int curPosition = -1;
    /**
     * Status strings indexed by slot; any index used here or in binding must stay within 0..99, or
     * the array access throws.
     */
    public String[] colValue = new String[100];
    //存放数据的list
    private List<String> deviceList = new ArrayList<>();
    private OnItemClickListener listener;

    private Context mContext = null;

    /**
     * Only the context is stored; rows start empty until addDevices fills deviceList.
     */
    public alarmAdapter(List<String> list, OnRecyclerItemClickListener listener, Context context) {
        mContext = context;
    }

    public void setColValue(int index,String value)
    {
        // An index outside 0..99 throws ArrayIndexOutOfBoundsException.
        colValue[index] = value;
    }
    //为外部提供更新数据的方法
    public void addDevices(List<String> list) {
        if (deviceList != null) {
            deviceList.clear();
        }

        // Names are copied in order into this adapter's own list, so later changes to the caller's
        // list do not change the rows; a null list throws NullPointerException.
        for (String str : list) {
            deviceList.add(str);
        }
    }

    public void clearData() {
        // Resets every slot to "0", which binds as green. Until then, unset slots are null and
        // bind as red.
        for (int i=0;i<100;i++)
        {
            colValue[i] = "0";
        }
    }
    //创建ViewHolder
    class Myholder extends RecyclerView.ViewHolder {
        TextView valueLeft;
        TextView unitLeft;

        TextView valueRight;
        TextView unitRight;

        ImageView iconLeft;

        ImageView iconRight;



        /**
         * Only the left value, the middle value (held as unitLeft) and the left icon are looked
         * up; the right-side fields stay null.
         */
        public Myholder(View view) {
            super(view);
            valueLeft =  view.findViewById(R.id.valueLeft);
            unitLeft =  view.findViewById(R.id.valueMiddle);
            iconLeft =  view.findViewById(R.id.imageViewIconLeft);


        }


    }

    //定义点击事件回调接口
    public interface OnItemClickListener {
        void onClick(int position);
    }

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view,int position);
    }

    //将点击事件接口的实现与接口相关联
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    //重写的第一个方法
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //生成并返回一个ViewHolder
        //0、首先获得上下文对象
        Context context = parent.getContext();
        //1.得到LayoutInflater对象
        LayoutInflater inflater = LayoutInflater.from(context);
        //2.得到View
        View view = inflater.inflate(R.layout.alarmlayout, parent, false);
        //3.生成并返回一个Holder对象
        Myholder holder = new Myholder(view);
        return holder;
    }

    //重写的第二个方法
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //将数据和界面进行绑定的操作
        Myholder myHolder = (Myholder) holder;
        //拿到该postion位置的number值
        String number = deviceList.get(position);
        //将该值设置为 我们在adapter中自定义的 Myholder 中的 tv
        String str = "";
        // Default mapping: row n shows colValue[n].
        str = colValue[position];

        // With fewer than 20 names the status comes from 23 slots further on, e.g. row 2 reads
        // colValue[25]; with 20 or more names row 2 reads colValue[2].
        if(deviceList.size()<20)
        {
            str = colValue[position+23];
        }
        // Written as "0".equals(str) so a null slot gives red without throwing.
        if("0".equals(str))
        {
            myHolder.iconLeft.setImageResource(R.drawable.green);
        }else
        {
            myHolder.iconLeft.setImageResource(R.drawable.red);
        }
        myHolder.valueLeft.setText(number);
        myHolder.unitLeft.setText(str);

    }

    //重写的第三个方法
    @Override
    public int getItemCount() {
        return deviceList.size();

    }






}
