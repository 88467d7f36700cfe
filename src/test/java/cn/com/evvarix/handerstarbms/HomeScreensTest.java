/*
 * Opens the screens that Home leads to and checks them against the battery while it is connected.
 * Each test starts the app through AppHost, often sets registers in AppHost.battery first, taps a
 * Home button, and builds the next screen from the Intent Home started. It then lets polls run
 * with AppHost.pass and reads the rows. The tall h1400dp configuration lets every row of these
 * lists be laid out as a child, which column and red depend on. Closed screens are checked by
 * counting later request broadcasts with requests.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.evvarix.handerstarbms.Adapter.myCollectionAdapter;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.ui.AlarmDetailActivity;
import cn.com.evvarix.handerstarbms.ui.DeviceInformationActivity;
import cn.com.evvarix.handerstarbms.ui.socActivity;

/** The screens Home feeds, opened from the start against the stand-in battery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class HomeScreensTest {
    /** Builds the screen from the Intent the app started from the given activity. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Fails unless the last Intent that from started targets exactly this screen class.
        return build(from, screen).get();
    }

    static <T extends Activity> ActivityController<T> build(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(new ComponentName(from, screen), intent.getComponent());
        // setup drives the activity through create, start and resume, so its polling has begun by
        // the time it returns.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Counts the broadcasts with this action and TYPE from now on. */
    static int[] requests(Activity context, String action, String type) {
        // A one-element array so the anonymous receiver can increment a count that the caller
        // still holds.
        int[] count = {0};
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts on the same action with any other TYPE are not counted.
                count[0] += type.equals(intent.getStringExtra("TYPE")) ? 1 : 0;
            }
        }, new IntentFilter(action));
        return count;
    }

    /** The text of view id in each row of the list. */
    static List<String> column(RecyclerView rows, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows that are laid out are children, so every row must fit on screen for the count
        // to be complete.
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The positions of the rows whose icon is red. */
    static List<Integer> red(RecyclerView rows) {
        List<Integer> red = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ImageView icon = rows.getChildAt(i).findViewById(R.id.imageViewIconLeft);
            // Compares the resource the drawable was created from, not the pixels.
            if (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.red) {
                red.add(i);
            }
        }
        return red;
    }

    static boolean playsWithin(MediaPlayer player, int ms) throws InterruptedException {
        // Checks every 100 ms of app time and returns at the first moment the player is playing;
        // otherwise it returns false after ms.
        for (int t = 0; t < ms; t += 100) {
            AppHost.pass(100);
            if (player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmDetailFromStatusListsBothTabsAndColoursEachRowFromTheLiveFlags() throws Exception {
        MainActivity main = AppHost.start().get();
        // Set before connecting, so the flags are already present in the first frames the screens
        // read.
        AppHost.battery.registers[0xD109] = 0x0100; // AFE1 communication error (hardware row 0)
        AppHost.battery.registers[0xD03C] = 0x0040; // Cellchg_OT (protection row 6, alarm slot 29)
        AppHost.connect(main);
        main.findViewById(R.id.buttonStatus).performClick();
        AlarmDetailActivity alarm = open(main, AlarmDetailActivity.class);
        AppHost.pass(6000);
        RecyclerView rows = alarm.findViewById(R.id.recycleProtectInfo);
        List<String> labels = column(rows, R.id.valueLeft);
        assertEquals(13, labels.size());
        assertEquals("Cell overvoltage", labels.get(0));
        assertEquals("MOS over-temp.", labels.get(12));
        // Of the 13 protection rows only row 6 is red.
        assertEquals(Arrays.asList(6), red(rows));

        // Switching tabs reuses the same RecyclerView, so the rows are read again from rows.
        alarm.findViewById(R.id.buttonHardwareError).performClick();
        AppHost.pass(100);
        labels = column(rows, R.id.valueLeft);
        assertEquals(23, labels.size());
        assertEquals("AFE1 comm. error", labels.get(0));
        assertEquals("Discharge short circuit", labels.get(22));
        assertEquals(Arrays.asList(0), red(rows));
    }

    @Test
    public void batteryInformationFromMoreFillsItsRowsEveryTwoSecondsAndRow8OpensAlarmDetail() throws Exception {
        MainActivity main = AppHost.start().get();
        AppHost.connect(main);
        main.findViewById(R.id.buttonAlarmDetail).performClick();
        ActivityController<DeviceInformationActivity> screen = build(main, DeviceInformationActivity.class);
        DeviceInformationActivity info = screen.get();
        // 7.5 s covers several 2 s polls, so all 19 rows have values.
        AppHost.pass(7500);
        RecyclerView rows = info.findViewById(R.id.recycleDeviceInfo);
        List<String> values = column(rows, R.id.valueMiddle);
        assertEquals(19, values.size());
        assertEquals(Arrays.asList("100000mAh", "85000mAh", "52.85V", "-12.5A", "12", "3303mV", "85.0%", "98.0%",
                "Normal", "Discharging", "16", "6", "3310mV", "3297mV", "26.1℃", "24.8℃", "13mV"), values.subList(0, 17));

        AppHost.battery.registers[0xD034] = 80; // SOC
        // Probes 1-6: 30.0, 18.5, 20.0, 21.0 degC, then two missing probes at raw 0 (-40 degC).
        System.arraycopy(new int[] {700, 585, 600, 610, 0, 0}, 0, AppHost.battery.registers, 0xD026, 6);
        AppHost.pass(7500);
        values = column(rows, R.id.valueMiddle);
        assertEquals("80.0%", values.get(6));
        // With the two probes at raw 0 left out, the count is 4, the highest is 30.0, the lowest
        // 18.5, and the spread is 30.0 - 18.5 = 11.5.
        assertEquals(Arrays.asList("4", "30.0℃", "18.5℃", "11.5℃"),
                Arrays.asList(values.get(11), values.get(14), values.get(15), values.get(17)));
        // Home's grid shows the same lowest temperature, 18.5, at index 13.
        assertEquals("18.5℃", ((myCollectionAdapter) ((RecyclerView) main.findViewById(R.id.recyclerViewCollection))
                .getAdapter()).colValue[13]);

        // In winter: probes at -5.0 and -12.5 degC, the rest missing.
        System.arraycopy(new int[] {350, 275, 0, 0, 0, 0}, 0, AppHost.battery.registers, 0xD026, 6);
        AppHost.pass(7500);
        values = column(rows, R.id.valueMiddle);
        // Two probes are counted; the highest is -5.0, the lowest -12.5, and the spread is -5.0 -
        // (-12.5) = 7.5.
        assertEquals(Arrays.asList("2", "-5.0℃", "-12.5℃", "7.5℃"),
                Arrays.asList(values.get(11), values.get(14), values.get(15), values.get(17)));

        // Row 8 is the status row, and clicking it starts AlarmDetailActivity.
        rows.getChildAt(8).performClick();
        open(info, AlarmDetailActivity.class);
        // Closed, the screen asks for no more device info.
        int[] asked = requests(main, "com.handerstarBMS.DATA", "DeviceInfo");
        screen.pause().stop().destroy();
        // 4.1 s spans two poll intervals, so any poll still running would have been counted.
        AppHost.pass(4100);
        assertEquals(0, asked[0]);
    }

    @Test
    public void protectionRecordsShowTheBatteryCodesAndResetWritesRegister1001() throws Exception {
        MainActivity main = AppHost.start().get();
        AppHost.connect(main);
        // Built directly rather than opened from Home, so no started Intent is checked.
        ActivityController<ProtectActivity> screen = Robolectric.buildActivity(ProtectActivity.class).setup();
        ProtectActivity records = screen.get();
        AppHost.pass(7500);
        // 0xD103..0xD108 hold codes 1, 13 | 22, 0 | 4, 16 | 31, 0 | 34, 0 | 0, 0; each row is one
        // record's levels 1, 2 and 3.
        assertTrue(AppHost.screen(records).endsWith("Level 3\nCell OV L1\nCell UV L1\nVolt. diff. L1\n"
                + "Charge OC L1\nDischarge OC L1\nNo protection\nCharge UT L1\nMOS OT L1\nNo protection\n"
                + "No protection\nNo protection\nNo protection\n"));

        assertEquals(0, AppHost.battery.registers[0x1001]);
        records.findViewById(R.id.buttonReset).performClick();
        AppHost.pass(2000);
        // The reset write sets register 0x1001 to 1 within 2 s.
        assertEquals(1, AppHost.battery.registers[0x1001]);

        // Closed, the screen asks for no more records.
        int[] asked = requests(main, "com.handstart.home", "PROTECTION");
        screen.pause().stop().destroy();
        AppHost.pass(4100);
        assertEquals(0, asked[0]);
    }

    @Test
    public void socButtonOpensTheSocScreenWithTheSixValuesOfTheReplyInOrder() throws Exception {
        MainActivity main = AppHost.start().get();
        // A raw 12000 shows as 120000, which differs from the full capacity of 100000, so the two
        // rows can be told apart.
        AppHost.battery.registers[0xD038] = 12000; // factory capacity apart from the full one
        AppHost.connect(main);
        main.findViewById(R.id.buttonSoc).performClick();
        socActivity soc = open(main, socActivity.class);
        AppHost.pass(7500);
        // The six values appear in the order of the row labels: SOC, SOH, remaining, full, design
        // capacity, cycle count.
        assertEquals(Arrays.asList("85.0", "98.0", "85000", "100000", "120000", "12.0"),
                column(soc.findViewById(R.id.recycleSocInfo), R.id.valueMiddle));
    }

    @Test
    public void protectionSoundsTheAlarmWhileItLastsAndMuteSilencesIt() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps hold of the MediaPlayer the app creates so its playing state can be checked.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // The sound setting is stored before the app starts, so Home reads it as already on.
        PrefUtils.putString("isSoundOn", "YES", RuntimeEnvironment.getApplication());
        MainActivity main = AppHost.start().get();
        View mute = main.findViewById(R.id.buttonMute);
        // The mute button stays hidden until there is a protection.
        assertEquals(View.INVISIBLE, mute.getVisibility());
        AppHost.battery.registers[0xD03C] = 0x0004; // Vbat_OV: pack overvoltage
        AppHost.connect(main);
        assertTrue(playsWithin(player[0], 6000));
        assertEquals("Protection", BluetoothJobsTest.text(main, R.id.textViewBatteryStatusValue));
        assertEquals(View.VISIBLE, mute.getVisibility());
        // Each clip lasts 0.5 s, so after 600 ms it has stopped, and the next playback shows a
        // fresh frame started it again.
        AppHost.pass(600);
        assertTrue(playsWithin(player[0], 1000)); // again, on the next frame

        mute.performClick();
        AppHost.pass(600);
        // After mute, no playback starts for 2 s, even though the protection flag is still set.
        assertFalse(playsWithin(player[0], 2000));
    }

    @Test
    public void eachProtectionFlagCountsAsProtection() throws Exception {
        MainActivity main = AppHost.start().get();
        AppHost.connect(main);
        // Register 0xD03C: the low byte's eight flags and the high byte's Cellchg_UT, Celldsg_UT,
        // Vdelta_OP, res and Tmos_OTP (the condition leaves SOC_low_p 0x1000 out).
        for (int flag : new int[] {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80,
                0x0100, 0x0200, 0x0400, 0x0800, 0x2000, 0}) {
            AppHost.battery.registers[0xD03C] = flag;
            // Home's own read of the status block, through BleService and the battery.
            main.sendBroadcast(new Intent("com.handerstarBMS.BLE").putExtra("TYPE", "WRITE")
                    .putExtra("DATA", "0103d02600195d0b"));
            // 100 ms is enough for the reply to the read to reach Home and update the status text.
            AppHost.pass(100);
            assertEquals("flag 0x" + Integer.toHexString(flag), flag == 0 ? "Normal" : "Protection",
                    BluetoothJobsTest.text(main, R.id.textViewBatteryStatusValue));
        }
    }
}
