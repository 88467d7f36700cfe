/*
 * Shows the battery's protection records and polls for them. Every 2 s it broadcasts
 * "com.handstart.home" with TYPE "PROTECTION". Replies arrive on "com.aashop.homeya.broadcast"
 * with TYPE "GET_PROTECTION" and a list of strings under "data" in a bundle, and that list is
 * handed to the adapter. The reset button broadcasts "CLEARPROTECTION" on the same action.
 * onDestroy unregisters the receiver and stops the polling.
 */
package cn.com.evvarix.handerstarbms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.thirdProtectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProtectActivity extends AppCompatActivity {

	/**
	 * Adapter for the record list. The receiver passes it each reply's list and then has it
	 * redraw.
	 */
	private thirdProtectionAdapter mSocadapter;
	private int fullCapicity;
	private int availableCapicity;
	private int factoryCapicity;
	private int batteryLoopCount;
	private List<String> protectionList;
	private RecyclerView AlarmRecyclerView;
	private ProtectMsgReceiver PReceiever;
	private Handler mHandler;
	private Button exitButton;
	private Button clearButton;
	private TextView titleTextview;
	private TextView firstProtectionTextview;
	private TextView secondProtectionTextview;
	private TextView thirdProtectionTextview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protect);
		clearButton = findViewById(R.id.buttonReset);
		clearButton.setText(getString(R.string.resetProtection));
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.handstart.home");
				intent.putExtra("TYPE","CLEARPROTECTION");
				sendBroadcast(intent);
			}
		});
		titleTextview = findViewById(R.id.TextviewTitle);
		titleTextview.setText(getString(R.string.ProtectionRecord));
		firstProtectionTextview = (TextView) findViewById(R.id.textViewFirstProtectionTextview);
		secondProtectionTextview = (TextView) findViewById(R.id.textViewSecondProtectionTextview);
		thirdProtectionTextview = (TextView) findViewById(R.id.textViewThirdProtectionTextview);
		firstProtectionTextview.setText(getString(R.string.firstProtection));
		secondProtectionTextview.setText(getString(R.string.secondProtection));
		thirdProtectionTextview.setText(getString(R.string.thirdProtection));
		exitButton = findViewById(R.id.buttonExit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		protectionList = new ArrayList<>();
		AlarmRecyclerView = (RecyclerView) findViewById(R.id.recycleProtectInfo);
		AlarmRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts on the still-empty protectionList. Records reach it only through
		// ProtectMsgReceiver.
		mSocadapter = new thirdProtectionAdapter(protectionList,null,this);
		AlarmRecyclerView.setAdapter(mSocadapter);
		mSocadapter.addDevices(protectionList);
		mSocadapter.clearData();
		PReceiever = new ProtectMsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.aashop.homeya.broadcast");
		//注册这个我自定义的广播接收器
		ContextCompat.registerReceiver(this, PReceiever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		mHandler = new Handler();
		// The first request goes out after 100 ms. The runnable then posts itself again every 2000
		// ms, until onDestroy removes it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent("com.handstart.home");
				intent.putExtra("TYPE","PROTECTION");
				sendBroadcast(intent); //获取保护记录

				mHandler.postDelayed(this,2000);
			}
		},100);
	}

	@Override
	public void onDestroy (){
		// The receiver is removed and every pending callback dropped before super, so the runnable
		// that reposts itself cannot keep broadcasting after the screen is gone.
		unregisterReceiver(PReceiever);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	private class ProtectMsgReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent!=null){
				String type = intent.getStringExtra("TYPE");
				Log.e("intent","intent:"+type);
				// Putting the constant first means a broadcast without a TYPE extra is simply
				// ignored.
				if ("GET_PROTECTION".equals(type)){//保护记录
					Bundle bundle = intent.getBundleExtra("bundle");
					List<String> values;
					// Expects the "bundle" extra to be present and to hold a serializable list of
					// strings under "data". notifyDataSetChanged then redraws the rows.
					values = (List<String>) bundle.getSerializable("data");
					mSocadapter.addDevices(values);
					mSocadapter.notifyDataSetChanged();
				}
			}
		}
	}
}
