/*
 * Builds a fixed six-row settings list in a RecyclerView, titled from the LanguageSetting,
 * Logonoff, LogInterval, ViewLog, Alarm_onoff and version strings. Rows 1 and 4 carry switches
 * that read and write "YES" or "NO" through PrefUtils under the keys isLogOn and isSoundOn. Row 2
 * shows the stored TimeInterval value. Binding depends only on position, so the names given to
 * addDevices do not change what is shown. Row taps go by position to the listener set with
 * setOnItemClickListener.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class settingAdapter extends RecyclerView.Adapter {
    public int curPosition = -1;
    //存放数据的list
    private List<String> deviceList;
    private Context mContext = null;
    private OnItemClickListener listener;
    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);

    }
    /**
     * The context is kept because every bind needs it for strings and preferences; a null context
     * makes binding throw.
     */
    public settingAdapter(List<String> list,OnRecyclerItemClickListener listener,Context context) {
        mContext = context;
        deviceList = new ArrayList<>();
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

    //创建ViewHolder
    class Myholder extends RecyclerView.ViewHolder {
        TextView subjectTitle;
        TextView valueLeft;

        ImageView arrawImage;
        Switch switchRiht;
        TextView detailTextview;


        public Myholder(View view) {
            super(view);
            valueLeft = (TextView) view.findViewById(R.id.textViewTitleLeft);
            switchRiht = (Switch) view.findViewById(R.id.switchRight);
            arrawImage = (ImageView)view.findViewById(R.id.imageViewArrow);
            detailTextview = (TextView)view.findViewById(R.id.textViewDetail);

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
        View view = inflater.inflate(R.layout.settinglayout, parent, false);
        //3.生成并返回一个Holder对象
        Myholder holder = new Myholder(view);
        return holder;
    }

    //重写的第二个方法
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        //将数据和界面进行绑定的操作
        Myholder myHolder = (Myholder) holder;

        // Each case sets the title, the detail text, the switch visibility and the arrow
        // visibility, so a reused holder carries nothing over from the row it showed before.
        switch (position)
        {
            case 0:
                myHolder.valueLeft.setText(mContext.getString(R.string.LanguageSetting));

                myHolder.switchRiht.setVisibility(View.INVISIBLE);
                myHolder.detailTextview.setText("");
                myHolder.arrawImage.setVisibility(View.VISIBLE);
                break;
            case 1:
                myHolder.valueLeft.setText(mContext.getString(R.string.Logonoff));
                myHolder.arrawImage.setVisibility(View.INVISIBLE);
                String isLogon = PrefUtils.getString("isLogOn","NO",mContext);
                // The old listener is removed before setChecked so restoring the stored state does
                // not fire it and write back; a fresh listener is attached afterwards.
                myHolder.switchRiht.setOnCheckedChangeListener(null);
                // Any stored value other than "YES", including the default "NO", leaves the switch
                // off.
                if(isLogon.equals("YES")) {
                    myHolder.switchRiht.setChecked(true);
                }else
                {
                    myHolder.switchRiht.setChecked(false);
                }
                // Each toggle writes "YES" or "NO" at once, and the next bind of this row reads
                // that value.
                myHolder.switchRiht.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            if(b)
                            {
                                PrefUtils.putString("isLogOn","YES",mContext);
                            }else
                            {
                                PrefUtils.putString("isLogOn","NO",mContext);
                            }
                    }
                });
                myHolder.detailTextview.setText("");
                myHolder.switchRiht.setVisibility(View.VISIBLE);
                break;
            case 2:
                myHolder.valueLeft.setText(mContext.getString(R.string.LogInterval));
                // When nothing is stored the default 5 is used, shown as "5 s".
                Integer timeInterval = PrefUtils.getInt("TimeInterval",5,mContext);
                myHolder.detailTextview.setText(timeInterval+" s");
                myHolder.arrawImage.setVisibility(View.INVISIBLE);
                myHolder.switchRiht.setVisibility(View.INVISIBLE);
                break;
            case 3:
                myHolder.valueLeft.setText(mContext.getString(R.string.ViewLog));
                myHolder.switchRiht.setVisibility(View.INVISIBLE);
                myHolder.detailTextview.setText("");
                myHolder.arrawImage.setVisibility(View.VISIBLE);
                break;
            case 4:
                myHolder.valueLeft.setText(mContext.getString(R.string.Alarm_onoff));
                myHolder.arrawImage.setVisibility(View.INVISIBLE);
                String isSoundOn = PrefUtils.getString("isSoundOn","NO",mContext);
                // Same order as row 1: the listener is removed, the stored flag is restored, then
                // a new listener is attached.
                myHolder.switchRiht.setOnCheckedChangeListener(null);
                // Only an exact "YES" turns the switch on; the default is "NO".
                if(isSoundOn.equals("YES")) {
                    myHolder.switchRiht.setChecked(true);
                }else
                {
                    myHolder.switchRiht.setChecked(false);
                }
                myHolder.switchRiht.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        // The new state is saved straight away under isSoundOn.
                        if (b) {
                            PrefUtils.putString("isSoundOn", "YES", mContext);
                        } else {
                            PrefUtils.putString("isSoundOn", "NO", mContext);
                        }
                    }
                });
                myHolder.detailTextview.setText("");
                myHolder.switchRiht.setVisibility(View.VISIBLE);
                break;
            case 5:
                // The version text is fixed in code, not read from the package.
                String displayStr = "1.0.1";
                myHolder.valueLeft.setText(mContext.getString(R.string.version) + " "+displayStr);
                myHolder.detailTextview.setText("");
                myHolder.switchRiht.setVisibility(View.INVISIBLE);
                myHolder.arrawImage.setVisibility(View.INVISIBLE);
                break;
        }






        //添加事件
        //如果点击事件回调接口不为空，就接收回调过来的事件


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps made before a listener is set are ignored; otherwise the position
                        // of this bind is reported.
                        if (listener != null){
                            listener.onClick(position);
                        }
                    }
                });
    }

    //重写的第三个方法
    @Override
    public int getItemCount() {
        // The row count is fixed at six, matching cases 0 through 5 above.
        return 6;

    }


}
