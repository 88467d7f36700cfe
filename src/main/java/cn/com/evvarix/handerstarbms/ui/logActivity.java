/*
 * Shows the log lines that Home keeps, as a list that is refreshed on a timer. A self-rescheduling
 * Runnable on the main-thread Handler sends a "LOG" request every 2 s, starting 100 ms after
 * onCreate. LogMsgReceiver replaces the list with each "RETURNLOGDATA" reply. Requests go out as
 * ordinary broadcasts, but replies are heard only through LocalBroadcastManager. onDestroy must
 * both cancel the Runnable and unregister the receiver, because each holds the activity alive.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Log viewer. It asks Home for the logged lines ("LOG" on "com.handstart.home") every 2 s; Home
 * answers "RETURNLOGDATA" through LocalBroadcastManager. The clear button sends "CLEARLOG".
 */
public class logActivity extends AppCompatActivity {
    /**
     * Backs the ListView; each reply replaces its whole contents rather than appending to them.
     */
    private ArrayAdapter<String> logAdapter;
    /**
     * Must be the same instance in onCreate and onDestroy, because LocalBroadcastManager
     * unregisters by identity.
     */
    private LogMsgReceiver LogReceiever;
    /**
     * Created on the main thread in onCreate, so the polling Runnable and the list updates run on
     * the UI thread.
     */
    private Handler mHandler;
    /**
     * Kept in a field so onDestroy can pass the same object to removeCallbacks; an anonymous copy
     * could not be cancelled.
     */
    private Runnable requestRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        Button exitButton = findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextview = findViewById(R.id.TextviewTitle);
        titleTextview.setText(getString(R.string.ViewLog));
        logAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView logListView = findViewById(R.id.listViewLog);
        logListView.setAdapter(logAdapter);
        Button clearButton = findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.handstart.home");
                intent.putExtra("TYPE", "CLEARLOG");
                sendBroadcast(intent);
                // Empties the view at once; it stays empty until the next reply arrives within
                // about 2 s.
                logAdapter.clear();
            }
        });

        LogReceiever = new LogMsgReceiver();
        // Only broadcasts sent through LocalBroadcastManager with this action reach the receiver;
        // global sendBroadcast calls with the same action do not.
        LocalBroadcastManager.getInstance(this).registerReceiver(LogReceiever, new IntentFilter("com.aashop.homeya.broadcast"));
        mHandler = new Handler();
        requestRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.handstart.home");
                intent.putExtra("TYPE", "LOG");
                sendBroadcast(intent);
                // Reposting itself keeps the poll going: requests go out at 100 ms, 2100 ms, 4100
                // ms and so on, until onDestroy removes it.
                mHandler.postDelayed(this, 2000);
            }
        };
        mHandler.postDelayed(requestRunnable, 100);
    }

    @Override
    public void onDestroy() {
        // Without this the Runnable keeps reposting after the screen closes and goes on sending
        // LOG requests.
        mHandler.removeCallbacks(requestRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LogReceiever);
        super.onDestroy();
    }

    private class LogMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other TYPE values sent on the same action are ignored.
            if ("RETURNLOGDATA".equals(intent.getStringExtra("TYPE"))) {
                // The reply must carry a Bundle under "bundle" that holds a List<String> under
                // "data"; the cast is unchecked.
                List<String> lines = (List<String>) intent.getBundleExtra("bundle").getSerializable("data");
                // clear followed by addAll replaces the list, so lines the source has dropped also
                // disappear here.
                logAdapter.clear();
                logAdapter.addAll(lines);
            }
        }
    }
}
