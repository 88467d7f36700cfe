/*
 * Drives the Settings tab of the running MainActivity through Robolectric and checks what each row
 * does: the language picker, the logging switch and its interval dialog, the log viewer, the alarm
 * sound switch and the hidden entry to the parameter screen. Rows are reached by position (0
 * language, 1 logging, 2 interval, 3 log viewer, 4 sound, 5 version), so reordering the list
 * breaks every test here. The helpers are shared: settings() switches tabs, started() empties the
 * queue of started activities, typeInterval() fills the interval dialog and logLines() reads the
 * log table straight from the app database.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.ui.FirmwareActivity;
import cn.com.evvarix.handerstarbms.ui.SyncSettingActivity;
import cn.com.evvarix.handerstarbms.ui.logActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /** The user taps the Settings tab; its six rows. */
    static RecyclerView settings(MainActivity main) throws Exception {
        // The tab is tapped through its menu view, and AppHost.pass(100) runs before the list is
        // looked up so the fragment's RecyclerView exists when found.
        main.findViewById(R.id.navigation_notifications).performClick();
        AppHost.pass(100);
        return main.findViewById(R.id.recycleSetting);
    }

    static void home(MainActivity main) throws Exception {
        main.findViewById(R.id.navigation_home).performClick();
        AppHost.pass(100);
    }

    /** The latest activity the app started since the previous call (or null); drops older ones. */
    static Intent started(Activity activity) {
        // The first intent popped is kept and the empty loop discards every one still queued, so a
        // later call sees only activities started after this one; with nothing queued the result
        // is null.
        Intent latest = shadowOf(activity).getNextStartedActivity();
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return latest;
    }

    static String dialogTitle() {
        // Reads whichever AlertDialog was shown last, so a dialog left over from an earlier step
        // can still match.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static void typeInterval(RecyclerView rows, String typed) {
        // Row 2 opens the interval dialog, whose content view is the EditText typed into.
        rows.getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the caller
        // checks prefs or the screen.
        shadowOf(getMainLooper()).idle();
    }

    static List<String> logLines(Activity activity) {
        List<String> lines = new ArrayList<>();
        // Opens bms.db read-only at the app's own database path; try-with-resources closes the
        // cursor and the database, and an empty table gives an empty list.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("bms.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select logDataItem from logData", null)) {
            while (c.moveToNext()) {
                lines.add(c.getString(0));
            }
        }
        return lines;
    }

    @Test
    public void eachLanguageRetitlesSettingsAndTheStoredOneStartsTheNextLaunch() throws Exception {
        MainActivity main = AppHost.start().get();
        RecyclerView rows = settings(main);
        // The three arrays line up by index with the items of the language dialog, so item i must
        // store codes[i] and show titles[i] and firstRows[i].
        String[] codes = {"cn", "en", "de", "ja", "fr"};
        String[] titles = {"设置", "Settings", "Einstellungen", "設定", "Paramètres"};
        String[] firstRows = {"语言设置", "Language", "Sprache", "言語設定", "Langue"};
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        for (int i = 0; i < codes.length; i++) {
            rows.getChildAt(0).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            AppHost.pass(100);
            assertEquals(codes[i], PrefUtils.getString("language", "", main));
            assertTrue(AppHost.screen(main).startsWith(titles[i] + "\n" + firstRows[i] + "\n"));
            // Menu item 1 is the Settings tab, so its title must follow the chosen language too.
            assertEquals(titles[i], nav.getMenu().getItem(1).getTitle().toString());
        }
        // The next launch: a new process on an English phone starts in the stored French.
        RuntimeEnvironment.setQualifiers("en");
        // The loop ended on item 4, so "fr" is stored; the new activity must start in French even
        // though the configuration now says English.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings(next);
        assertTrue(AppHost.screen(next).startsWith("Paramètres\nLangue\nJournalisation\n"));
    }

    @Test
    public void loggingSwitchAndIntervalMakeHomeWriteLinesWhileConnected() throws Exception {
        MainActivity main = AppHost.start().get();
        AppHost.connect(main);
        RecyclerView rows = settings(main);
        // Row 1's switch turns logging on before the interval is set to 1 s.
        rows.getChildAt(1).findViewById(R.id.switchRight).performClick();
        typeInterval(rows, "1");
        assertEquals("YES", PrefUtils.getString("isLogOn", "", main));
        assertTrue(AppHost.screen(main).contains("Log interval\n1 s\n"));
        home(main);
        AppHost.pass(5000);
        // A line every 2 s (interval + 1); the default 5 s would give at most one.
        List<String> lines = logLines(main);
        assertTrue(lines.size() >= 2);
        // 3301 and 3305 mV are the first two cell registers of the connected battery.
        assertTrue(lines.get(0).contains(" cell 1: 3301mV cell 2: 3305mV"));
    }

    @Test
    public void intervalDialogRejectsTextAndZeroWithItsErrorDialog() throws Exception {
        MainActivity main = AppHost.start().get();
        RecyclerView rows = settings(main);
        // Both a non-number and zero must raise the error dialog and leave TimeInterval unstored,
        // so the default -1 comes back and the row still shows 5 s.
        for (String typed : new String[] {"abc", "0"}) {
            typeInterval(rows, typed);
            assertEquals("Invalid interval: enter a positive number", dialogTitle());
            assertEquals(-1, PrefUtils.getInt("TimeInterval", -1, main));
        }
        assertTrue(AppHost.screen(main).contains("Log interval\n5 s\n"));
    }

    @Test
    public void logViewerListsTheLoggedLinesAndClearEmptiesTheLog() throws Exception {
        // Logging is stored as on with a 1 s interval before launch, so Home writes lines as soon
        // as it connects.
        PrefUtils.putString("isLogOn", "YES", RuntimeEnvironment.getApplication());
        PrefUtils.putInt("TimeInterval", 1, RuntimeEnvironment.getApplication());
        MainActivity main = AppHost.start().get();
        AppHost.connect(main);
        AppHost.pass(3000);
        // Row 3 only starts the log activity; started() hands over its intent so the activity can
        // be built with it.
        settings(main).getChildAt(3).performClick();
        Intent intent = started(main);
        assertEquals(logActivity.class.getName(), intent.getComponent().getClassName());
        logActivity log = Robolectric.buildActivity(logActivity.class, intent).setup().get();
        AppHost.pass(2500);
        ListView list = log.findViewById(R.id.listViewLog);
        List<String> lines = logLines(main);
        assertTrue(lines.size() >= 1);
        // The viewer's list must hold exactly one item per row of the logData table.
        assertEquals(lines.size(), list.getAdapter().getCount());
        assertTrue(AppHost.screen(log).contains(lines.get(0)));

        // Clear must empty both the shown list and the table itself.
        log.findViewById(R.id.buttonClear).performClick();
        AppHost.pass(2500);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, logLines(main).size());
    }

    @Test
    public void alarmSoundSwitchIsFollowedByHomeOnAProtection() throws Exception {
        MainActivity main = AppHost.start().get();
        // Set before connecting, so the first poll already sees the protection.
        AppHost.battery.registers[0xD03C] = 1; // cell overvoltage protection
        AppHost.connect(main);
        AppHost.pass(5500);
        // Sound is off by default, so the mute button stays hidden despite the protection.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.buttonMute).getVisibility());
        RecyclerView rows = settings(main);
        rows.getChildAt(4).findViewById(R.id.switchRight).performClick();
        assertEquals("YES", PrefUtils.getString("isSoundOn", "", main));
        // New intervals redraw the list, and its rows move between holders; the sound stays on.
        for (String typed : new String[] {"2", "3", "4"}) {
            typeInterval(rows, typed);
            AppHost.pass(100);
        }
        assertEquals("YES", PrefUtils.getString("isSoundOn", "", main));
        home(main);
        AppHost.pass(5500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonMute).getVisibility());
    }

    @Test
    public void tenthTapOnVersionOpensParametersOnlyWhenConnected() throws Exception {
        MainActivity main = AppHost.start().get();
        RecyclerView rows = settings(main);
        // Nine taps must do nothing; the tenth, while offline, shows only the not-connected
        // dialog.
        for (int i = 0; i < 9; i++) {
            rows.getChildAt(5).performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rows.getChildAt(5).performClick();
        assertEquals("Device not connected", dialogTitle());

        home(main);
        AppHost.connect(main);
        rows = settings(main);
        // Drains intents started so far, so the null check after nine taps sees only new ones.
        started(main);
        for (int i = 0; i < 9; i++) {
            rows.getChildAt(5).performClick();
        }
        assertNull(started(main));
        rows.getChildAt(5).performClick();
        assertEquals(WriteConfigActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void firmwareAndSyncSettingScreensOpenWithTheirTitleBar() {
        // Both screens are built without an intent; each must still have its action bar.
        assertNotNull(Robolectric.buildActivity(FirmwareActivity.class).setup().get().getSupportActionBar());
        assertNotNull(Robolectric.buildActivity(SyncSettingActivity.class).setup().get().getSupportActionBar());
    }
}
