/*
 * Lists names as single-title rows in a RecyclerView and reports a tapped row by its position.
 * addDevices replaces the names, onBindViewHolder writes each name into the row's title, and a tap
 * forwards the position to the listener set through setOnItemClickListener, if one is set.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class deviceAdapter extends RecyclerView.Adapter {
    public int curPosition = -1;
    //存放数据的list
    private List<String> deviceList=new ArrayList<>();
    private OnItemClickListener listener;
    public interface OnRecyclerItemClickListener
    {
        void onItemClick(View view,int position);

    }
    /**
     * None of the arguments is kept; rows start empty until addDevices fills deviceList.
     */
    public deviceAdapter(List<String> list,OnRecyclerItemClickListener listener,Context context) {

    }
    //为外部提供更新数据的方法
    public void addDevices(List<String> list){
        if(deviceList != null){
            deviceList.clear();
        }

        // Each call replaces the previous names in order; duplicates become separate rows, and a
        // null list throws NullPointerException.
        for( String str : list){
            deviceList.add(str);
        }
    }
    //创建ViewHolder
    class Myholder extends RecyclerView.ViewHolder
    {
        TextView subjectTitle;


        public Myholder(View view)
        {

            super(view);
            subjectTitle = (TextView)view.findViewById(R.id.textViewTitleLeft);




        }


    }

    //定义点击事件回调接口
    public interface OnItemClickListener{
        void onClick(int position);
    }

    //将点击事件接口的实现与接口相关联
    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener=listener;
    }

    //重写的第一个方法
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //生成并返回一个ViewHolder
        //0、首先获得上下文对象
        Context context=parent.getContext();
        //1.得到LayoutInflater对象
        LayoutInflater inflater=LayoutInflater.from(context);
        //2.得到View
        View view=inflater.inflate(R.layout.devicelistlayout,parent,false);
        //3.生成并返回一个Holder对象
        Myholder holder=new Myholder(view);
        return holder;
    }

    //重写的第二个方法
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        //将数据和界面进行绑定的操作
        Myholder myHolder=(Myholder)holder;
        //拿到该postion位置的number值
        String number=deviceList.get(position);
        //将该值设置为 我们在adapter中自定义的 Myholder 中的 tv
        myHolder.subjectTitle.setText(number);
        //添加事件
        //如果点击事件回调接口不为空，就接收回调过来的事件


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps made before a listener is set are ignored.
                        if (listener != null){
                            listener.onClick(position);
                        }
                    }
                });
    }

    //重写的第三个方法
    @Override
    public int getItemCount() {
        // Row count equals the number of names; no names gives an empty list.
        return deviceList.size();

    }

}
