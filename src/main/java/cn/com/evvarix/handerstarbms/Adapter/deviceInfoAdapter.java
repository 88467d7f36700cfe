/*
 * Shows rows of a name and a value string in a RecyclerView, with a right-hand arrow icon only on
 * row 8, and forwards row taps by position. Names come from addDevices and values from setColValue
 * or clearData, and every bind pairs deviceList entry n with colValue[n]. The listener set through
 * setOnItemClickListener receives the tapped position.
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

public class deviceInfoAdapter extends RecyclerView.Adapter {
    public int curPosition = -1;
    //存放数据的list
    private List<String> deviceList = new ArrayList<>();
    private Context mContext = null;
    private OnItemClickListener listener;

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Only the context is stored; rows stay empty until addDevices is called.
     */
    public deviceInfoAdapter(List<String> list, OnRecyclerItemClickListener listener, Context context) {
        mContext = context;
    }

    /**
     * One value per row, indexed like deviceList; with 100 slots, binding a row at position 100 or
     * later throws.
     */
    public String[] colValue = new String[100];
    public void setColValue(int index,String value)
    {
        colValue[index] = value;
    }
    //为外部提供更新数据的方法
    public void addDevices(List<String> list) {
        if (deviceList != null) {
            deviceList.clear();
        }

        for (String str : list) {
            deviceList.add(str);
        }
    }

    /**
     * Every slot becomes "0"; before this or setColValue a slot holds null and shows as empty
     * text.
     */
    public void clearData() {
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
         * The right-side text fields are not looked up and stay null; iconRight is the only
         * right-side view bound.
         */
        public Myholder(View view) {
            super(view);
            valueLeft =  view.findViewById(R.id.valueLeft);
            unitLeft =  view.findViewById(R.id.valueMiddle);
            iconLeft =  view.findViewById(R.id.imageViewIconLeft);
            iconRight =  (ImageView)view.findViewById(R.id.imageViewNext);

        }


    }

    //定义点击事件回调接口
    public interface OnItemClickListener {
        void onClick(int position);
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
        View view = inflater.inflate(R.layout.soclayout, parent, false);
        //3.生成并返回一个Holder对象
        Myholder holder = new Myholder(view);
        return holder;
    }

    //重写的第二个方法
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        //将数据和界面进行绑定的操作
        Myholder myHolder = (Myholder) holder;
        //拿到该postion位置的number值
        String number = deviceList.get(position);
        //将该值设置为 我们在adapter中自定义的 Myholder 中的 tv
        String str = "";
        str = colValue[position];
        // The left icon is hidden on every row.
        myHolder.iconLeft.setVisibility(View.INVISIBLE);

        myHolder.valueLeft.setText(number);
        myHolder.unitLeft.setText(str);
        // Reset before the position check because holders are reused: without it, a holder that
        // once showed row 8 would keep its arrow when rebound to another row.
        myHolder.iconRight.setVisibility(View.INVISIBLE);
        // Only row 8, the ninth row, shows the arrow.
        if(position==8) {
            myHolder.iconRight.setVisibility(View.VISIBLE);
        }

        //添加事件
        //如果点击事件回调接口不为空，就接收回调过来的事件


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    //重写的第三个方法
    @Override
    public int getItemCount() {
        // One row per name; there are only 100 value slots for them.
        return deviceList.size();

    }


}
