/*
 * Lays out a flat list of names as rows of three cells, each cell a title, a value from colValue
 * and an icon, and reports taps by row position. Names come from addDevices and values from
 * setColValue, indexed like the names, so row r reads items 3r, 3r+1 and 3r+2. The last row shows
 * fewer cells, and icons are picked by row number from one of two fixed sets. Exactly 17 names
 * selects the first set, which covers 17 cells; any other count selects the second, which covers
 * 16.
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

public class myCollectionAdapter extends RecyclerView.Adapter {
    public int curPosition = -1;
    //存放数据的list
    private List<String> deviceList=new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Value indexes run 0..18, so binding a row that reaches past item 18 throws.
     */
    public String[] colValue = new String[19];

    public interface OnRecyclerItemClickListener
    {
        void onItemClick(View view,int position);

    }
    /**
     * Nothing is stored; rows stay empty until addDevices is called.
     */
    public myCollectionAdapter(List<String> list, OnRecyclerItemClickListener listener, Context context) {

    }
    //为外部提供更新数据的方法
    public void addDevices(List<String> list){
        if(deviceList != null){
            deviceList.clear();
        }

        for( String str : list){
            deviceList.add(str);
        }
    }

    /**
     * The index counts cells across rows, e.g. index 4 is the middle cell of row 1.
     */
    public void setColValue(int index,String str)
    {
        colValue[index] = str;
    }

    //创建ViewHolder
    class Myholder extends RecyclerView.ViewHolder
    {
        TextView leftTitle;
        TextView middleTitle;

        TextView rightTitle;

        TextView leftValue;

        TextView middleValue;
        TextView rightValue;
        ImageView leftImage;
        ImageView middleImage;
        ImageView rightImage;

        /**
         * All nine views are looked up; the right value is bound to the view with id
         * textviewStatus.
         */
        public Myholder(View view)
        {

            super(view);

            leftTitle = (TextView)view.findViewById(R.id.textViewTitleLeft);
            middleTitle = (TextView)view.findViewById(R.id.textViewTitleMiddle);
            rightTitle = (TextView)view.findViewById(R.id.textViewTitleRight);

            leftImage = (ImageView)view.findViewById(R.id.imageViewIconLeft);
            middleImage  = (ImageView)view.findViewById(R.id.imageViewIconMiddle);
            rightImage = (ImageView)view.findViewById(R.id.imageViewRight);

            leftValue = (TextView)view.findViewById(R.id.valueLeft);
            middleValue = (TextView)view.findViewById(R.id.valueMiddle);
            rightValue = (TextView)view.findViewById(R.id.textviewStatus);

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
        View view=inflater.inflate(R.layout.collectionlistlayout,parent,false);
        //3.生成并返回一个Holder对象
        Myholder holder=new Myholder(view);
        return holder;
    }

    //重写的第二个方法
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        //将数据和界面进行绑定的操作
        Myholder myHolder=(Myholder)holder;
        String leftTitleName = "";

        String middleTitleName = "";
        String rightTitileName = "";
        //每行显示三项，最后一行只显示剩余的项
        if(position< deviceList.size()/3) {

            leftTitleName = deviceList.get(position * 3);
            middleTitleName = deviceList.get(position * 3 + 1);
            rightTitileName = deviceList.get(position * 3 + 2);



            //将该值设置为 我们在adapter中自定义的 Myholder 中的 tv
            myHolder.leftTitle.setText(leftTitleName);
            myHolder.leftValue.setText(colValue[position * 3]);
            myHolder.middleValue.setText(colValue[position * 3 + 1]);
            myHolder.rightValue.setText(colValue[position * 3 + 2]);
            myHolder.middleTitle.setText(middleTitleName);
            myHolder.rightTitle.setText(rightTitileName);

            // Full rows make the middle and right cells visible again, because a reused holder may
            // have had them hidden as a last row.
            myHolder.middleValue.setVisibility(View.VISIBLE);
            myHolder.middleTitle.setVisibility(View.VISIBLE);
            myHolder.middleImage.setVisibility(View.VISIBLE);
            myHolder.rightValue.setVisibility(View.VISIBLE);
            myHolder.rightTitle.setVisibility(View.VISIBLE);
            myHolder.rightImage.setVisibility(View.VISIBLE);
        }else
        {
            // Last row: only the left cell is shown by default, and the middle and right cells are
            // hidden.
            leftTitleName = deviceList.get(position * 3);



            //将该值设置为 我们在adapter中自定义的 Myholder 中的 tv
            myHolder.leftTitle.setText(leftTitleName);
            myHolder.leftValue.setText(colValue[position * 3]);
            myHolder.middleValue.setVisibility(View.INVISIBLE);
            myHolder.middleTitle.setVisibility(View.INVISIBLE);
            myHolder.middleImage.setVisibility(View.INVISIBLE);
            myHolder.rightValue.setVisibility(View.INVISIBLE);
            myHolder.rightTitle.setVisibility(View.INVISIBLE);
            myHolder.rightImage.setVisibility(View.INVISIBLE);

            // With 17 names the last row holds items 15 and 16, so its middle cell is shown as
            // well; with any other size only the left cell shows, e.g. 16 names leave item 15
            // alone in row 5.
            if(deviceList.size() == 17)
            {
                middleTitleName = deviceList.get(position * 3 + 1);
                myHolder.middleTitle.setText(middleTitleName);
                myHolder.middleValue.setText(colValue[position * 3 + 1]);
                myHolder.middleValue.setVisibility(View.VISIBLE);
                myHolder.middleTitle.setVisibility(View.VISIBLE);
                myHolder.middleImage.setVisibility(View.VISIBLE);
            }

        }

        // The icon set depends on the count: 17 names use the set with prechgrelay, mainrelay,
        // chargerelay and dsgrelay, and any other count uses the set with prechsmos, chargemos and
        // dsgmos.
        if(deviceList.size()==17) {
            switch (position) {
                case 0:
                    myHolder.leftImage.setImageResource(R.drawable.soc);
                    myHolder.middleImage.setImageResource(R.drawable.voltage);
                    myHolder.rightImage.setImageResource(R.drawable.current);
                    break;
                case 1:
                    myHolder.leftImage.setImageResource(R.drawable.startup);
                    myHolder.middleImage.setImageResource(R.drawable.prechgrelay);
                    myHolder.rightImage.setImageResource(R.drawable.mainrelay);
                    break;
                case 2:
                    myHolder.leftImage.setImageResource(R.drawable.chargerelay);
                    myHolder.middleImage.setImageResource(R.drawable.dsgrelay);
                    myHolder.rightImage.setImageResource(R.drawable.leveldifference);
                    break;
                case 3:
                    myHolder.leftImage.setImageResource(R.drawable.highcell);
                    myHolder.middleImage.setImageResource(R.drawable.lowestvoltage);
                    myHolder.rightImage.setImageResource(R.drawable.highcellnumber);
                    break;
                case 4:
                    myHolder.leftImage.setImageResource(R.drawable.lowcellnumber);
                    myHolder.middleImage.setImageResource(R.drawable.highbatterytemp);
                    myHolder.rightImage.setImageResource(R.drawable.lowbatterytemp);
                    break;
                // Row 5 sets only the left and middle icons, matching the two cells shown for 17
                // names.
                case 5:
                    myHolder.leftImage.setImageResource(R.drawable.availblecapaity);
                    myHolder.middleImage.setImageResource(R.drawable.fullcapicity);
                    break;
            }
        }else
        {
            // From leveldifference on, this set keeps the same order as the 17-name set but sits
            // one cell earlier, so its 16 cells end with fullcapicity alone in row 5. Rows past 5
            // match no case and keep the icons of the reused holder.
            switch (position) {
                case 0:
                    myHolder.leftImage.setImageResource(R.drawable.soc);
                    myHolder.middleImage.setImageResource(R.drawable.voltage);
                    myHolder.rightImage.setImageResource(R.drawable.current);
                    break;
                case 1:
                    myHolder.leftImage.setImageResource(R.drawable.startup);
                    myHolder.middleImage.setImageResource(R.drawable.prechsmos);
                    myHolder.rightImage.setImageResource(R.drawable.chargemos);
                    break;
                case 2:
                    myHolder.leftImage.setImageResource(R.drawable.dsgmos);
                    myHolder.middleImage.setImageResource(R.drawable.leveldifference);
                    myHolder.rightImage.setImageResource(R.drawable.highcell);
                    break;
                case 3:
                    myHolder.leftImage.setImageResource(R.drawable.lowestvoltage);
                    myHolder.middleImage.setImageResource(R.drawable.highcellnumber);
                    myHolder.rightImage.setImageResource(R.drawable.lowcellnumber);
                    break;
                case 4:
                    myHolder.leftImage.setImageResource(R.drawable.highbatterytemp);
                    myHolder.middleImage.setImageResource(R.drawable.lowbatterytemp);
                    myHolder.rightImage.setImageResource(R.drawable.availblecapaity);
                    break;
                // Only the left icon is set, since that is the only cell shown in row 5 for this
                // set.
                case 5:
                    myHolder.leftImage.setImageResource(R.drawable.fullcapicity);
                    break;
            }
        }


        //添加事件
        //如果点击事件回调接口不为空，就接收回调过来的事件


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null){
                            listener.onClick(position);
                        }
                    }
                });
    }

    //重写的第三个方法
    @Override
    public int getItemCount() {
        // One row per three names, the last row taking what is left. Both 17 and 16 names give 6
        // rows.
        return (deviceList.size() + 2)/3 ;

    }



}
