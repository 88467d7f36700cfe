package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParameterTest {
    /** Connects, taps the version row ten times and lets the screen read the 18 groups. */
    static ActivityController<WriteConfigActivity> open(MainActivity main) throws Exception {
        AppHost.connect(main);
        RecyclerView rows = SettingsJobsTest.settings(main);
        for (int i = 0; i < 10; i++) {
            rows.getChildAt(5).performClick();
        }
        ActivityController<WriteConfigActivity> config = Robolectric.buildActivity(WriteConfigActivity.class,
                SettingsJobsTest.started(main)).setup();
        AppHost.pass(9000);
        return config;
    }

    static EditText field(View child, int id) {
        return child.findViewById(id);
    }

    /** Taps a group's sync just after one of Home's 1-s polls: Home polls again once a read ends,
     *  and a poll sent between the chunks of a long frame would spoil that frame. */
    static void sync(MainActivity main, View child) throws Exception {
        int polls = main.sendCount;
        for (int ms = 0; ms < 1000 && main.sendCount == polls; ms += 100) {
            AppHost.pass(100);
        }
        child.findViewById(R.id.buttonSync).performClick();
        AppHost.pass(300);
    }

    @Test
    public void groupIsReadEditedWrittenAndReadBackThenHomePollsAgain() throws Exception {
        MainActivity main = AppHost.start().get();
        ActivityController<WriteConfigActivity> config = open(main);
        ExpandableListView list = config.get().findViewById(R.id.recycleDevicelist);

        // Left and back within a second while a read step waits: the read goes on once, so its
        // first step (0x231C) is not sent again.
        config.get().findViewById(R.id.buttonRefresh).performClick();
        AppHost.pass(1500);
        List<String> reads = new ArrayList<>();
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reads.add(intent.getStringExtra("DATA"));
            }
        }, new IntentFilter("com.handerstarBMS.BLE"));
        config.pause().stop();
        AppHost.pass(300);
        config.restart().resume();
        AppHost.pass(6000); // the last read step; Home still holds its polls
        assertTrue(reads.contains("0103230000084f88"));
        assertFalse(reads.contains("0103231c00048e4b"));
        AppHost.pass(1500);
        list.expandGroup(1);
        AppHost.pass(100);
        assertEquals("3100", field(list.getChildAt(2), R.id.valueTextfield1).getText().toString());
        field(list.getChildAt(2), R.id.valueTextfield1).setText("3000");
        sync(main, list.getChildAt(2));
        assertEquals(3000, AppHost.battery.registers[0x2310]);
        assertEquals("Parameters set successfully", SettingsJobsTest.dialogTitle());

        // Refresh reads everything again while Home (behind the Settings tab) holds its polls; the
        // open group is closed and reopened during the read.
        config.get().findViewById(R.id.buttonRefresh).performClick();
        AppHost.pass(1500);
        int polls = main.sendCount;
        list.collapseGroup(1);
        list.expandGroup(1);
        AppHost.pass(5000);
        assertEquals(polls, main.sendCount);
        AppHost.pass(3000);
        assertEquals("3000", field(list.getChildAt(2), R.id.valueTextfield1).getText().toString());
        assertTrue(main.sendCount > polls);

        // Closed in the middle of a read, the screen lets Home poll again too.
        config.get().findViewById(R.id.buttonRefresh).performClick();
        AppHost.pass(1500);
        polls = main.sendCount;
        config.get().findViewById(R.id.buttonExit).performClick();
        config.pause().stop().destroy();
        AppHost.pass(2500);
        assertTrue(main.sendCount > polls);
    }

    @Test
    @Config(qualifiers = "de")
    public void eachGroupAndSwitchWritesOnlyItsRegistersOnAGermanPhone() throws Exception {
        MainActivity main = AppHost.start().get();
        ExpandableListView list = open(main).get().findViewById(R.id.recycleDevicelist);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int[] expected = AppHost.battery.registers.clone();
        // group, child, field, typed as a German phone shows numbers, register, value it must hold
        Object[][] edits = {
                {0, 2, R.id.valueTextfield1, "15", 0x231C, 15},
                {0, 3, R.id.valueTextfield1, "120", 0x2318, 1200},
                {1, 0, R.id.valueTextfield5, "0,8", 0x2314, 8},
                {2, 0, R.id.valueTextfield1, "-4,5", 0x2320, 355},
                {3, 0, R.id.valueTextfield1, "46,5", 0x232D, 865},
                {4, 0, R.id.valueTextfield1, "3350", 0x2300, 3350},
                {5, 0, R.id.valueTextfield1, "3610", 0x2100, 3610},
                {6, 0, R.id.valueTextfield1, "2810", 0x2105, 2810},
                {7, 0, R.id.valueTextfield1, "57,7", 0x210A, 5770},
                {8, 0, R.id.valueTextfield1, "44,9", 0x210F, 4490},
                {9, 0, R.id.valueTextfield1, "61,5", 0x2114, 615},
                {10, 0, R.id.valueTextfield1, "111", 0x2119, 1110},
                {11, 0, R.id.valueTextfield1, "51,5", 0x211E, 915},
                {12, 0, R.id.valueTextfield1, "-2,5", 0x2123, 375},
                {13, 0, R.id.valueTextfield1, "56", 0x2128, 960},
                {14, 0, R.id.valueTextfield1, "-10,5", 0x212D, 295},
                {15, 0, R.id.valueTextfield1, "81", 0x2132, 1210},
                {16, 0, R.id.valueTextfield1, "210", 0x2137, 210},
                {17, 0, R.id.valueTextfield1, "21", 0x213C, 21},
        };
        for (Object[] e : edits) {
            View child = adapter.getChildView((int) e[0], (int) e[1], false, null, list);
            field(child, (int) e[2]).setText((String) e[3]);
            sync(main, child);
            expected[(int) e[4]] = (int) e[5];
            assertArrayEquals("group " + e[0], expected, AppHost.battery.registers);
        }
        assertEquals("Parameter erfolgreich gesetzt", SettingsJobsTest.dialogTitle());
        // Sleep, heating and balancing are on and cooling is off: each toggle writes one register.
        int[][] switches = {{1, 0x1103, 0x0a}, {2, 0x1103, 0x06}, {3, 0x1102, 0x07}, {4, 0x1103, 0x01}};
        for (int[] s : switches) {
            adapter.getChildView(s[0], 0, false, null, list).findViewById(R.id.switchFunction).performClick();
            AppHost.pass(300);
            assertEquals(s[2], AppHost.battery.registers[s[1]]);
        }
    }
}
