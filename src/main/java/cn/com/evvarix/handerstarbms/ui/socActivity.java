/*
 * Shows a six-row table of SOC figures that is refreshed every 2 s. A self-rescheduling Runnable
 * sends a "SOC" request to Home. SocMsgReceiver writes each value of a "SOC_DATA" reply into the
 * row with the same index, then redraws once. The row order built in onCreate must therefore match
 * the order of the reply. Unlike the log screen, the receiver is registered on the context as not
 * exported, so onDestroy undoes it with unregisterReceiver.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.socAdapter;
import cn.com.evvarix.handerstarbms.R;

import java.util.Arrays;
import java.util.List;

/**
 * SOC detail screen. It asks Home for the SOC data ("SOC" on "com.handstart.home") every 2 s and
 * shows the six values of the "SOC_DATA" reply: SOC, SOH, remaining, full and design capacity,
 * cycle count.
 */
public class socActivity extends AppCompatActivity {
    /**
     * Its rows are fixed by the six labels; only the column values change from one reply to the
     * next.
     */
    private socAdapter mSocadapter;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must use the same
     * instance.
     */
    private SocMsgReceiver SocReceiever;
    private Handler mHandler;
    private Runnable requestRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soc);
        Button exitButton = findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextview = findViewById(R.id.TextviewTitle);
        titleTextview.setText("SOC");

        // Row order follows the reply: soc, soh, available, full, factory capacity, cycle count.
        List<String> socList = Arrays.asList("SOC", "SOH",
                getString(R.string.Residual_capacity),
                getString(R.string.Full_capacity),
                getString(R.string.Battery_capicity),
                getString(R.string.Recycle_count));
        RecyclerView socRecyclerView = findViewById(R.id.recycleSocInfo);
        socRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mSocadapter = new socAdapter(socList, null, this);
        socRecyclerView.setAdapter(mSocadapter);
        mSocadapter.addDevices(socList);
        mSocadapter.clearData();

        SocReceiever = new SocMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aashop.homeya.broadcast");
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts with this action from reaching the
        // receiver.
        ContextCompat.registerReceiver(this, SocReceiever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mHandler = new Handler();
        requestRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.handstart.home");
                intent.putExtra("TYPE", "SOC");
                sendBroadcast(intent);
                // Reposts itself every 2000 ms after a first run at 100 ms, until onDestroy
                // removes it.
                mHandler.postDelayed(this, 2000);
            }
        };
        mHandler.postDelayed(requestRunnable, 100);
    }

    @Override
    public void onDestroy() {
        // Cancels the pending poll so no SOC request is sent after the screen is gone.
        mHandler.removeCallbacks(requestRunnable);
        // Pairs with the ContextCompat registration; LocalBroadcastManager is not involved here.
        unregisterReceiver(SocReceiever);
        super.onDestroy();
    }

    private class SocMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SOC_DATA".equals(intent.getStringExtra("TYPE"))) {
                // The reply must carry a Bundle under "bundle" that holds a List<String> under
                // "data"; the cast is unchecked.
                List<String> values = (List<String>) intent.getBundleExtra("bundle").getSerializable("data");
                // Value a goes to row a. For example, a reply of 85.0, 98.0, 85000, 100000,
                // 120000, 12.0 fills SOC, SOH, remaining, full and design capacity, and cycle
                // count, in that order.
                for (int a = 0; a < values.size(); a++) {
                    mSocadapter.setColValue(a, values.get(a));
                }
                // A single redraw after every value is set, rather than one per row.
                mSocadapter.notifyDataSetChanged();
            }
        }
    }
}
