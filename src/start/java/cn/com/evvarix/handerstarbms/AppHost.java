package cn.com.evvarix.handerstarbms;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import standin.StandInBattery;

/**
 * Hosts the app in Robolectric the way Android would: the permissions the manifest asks for are
 * granted, Bluetooth is on, BleService is created and handed to bindService, the stand-in battery
 * is in range, and the launcher activity starts. Used by the start command and by the tests.
 */
public final class AppHost {
    public static StandInBattery battery;
    /** The Bluetooth prompt the app showed at its start, if any. */
    public static Intent bluetoothPrompt;

    private AppHost() {
    }

    public static ActivityController<MainActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowApp.grantPermissions(info.requestedPermissions);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        // Robolectric's media player plays what it is told the length of: bbb.wav lasts 0.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        battery = new StandInBattery(adapter);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The user allows the Bluetooth prompt (it is already on).
        bluetoothPrompt = shadowOf(main.get()).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main.get()).getNextStartedActivityForResult().intent;
        if (bluetoothPrompt != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(bluetoothPrompt.getAction())) {
            shadowOf(main.get()).receiveResult(bluetoothPrompt, Activity.RESULT_OK, null);
        }
        pass(500);
        return main;
    }

    /** The user taps Home's Bluetooth button, waits for the battery in the device list and taps it. */
    public static ActivityController<DeviceListActivity> connect(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.buttonBluetooth).performClick();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView devices = list.get().findViewById(R.id.recycleDevicelist);
        for (int t = 0; t < 50 && devices.getChildCount() == 0; t++) {
            pass(100);
        }
        devices.getChildAt(0).performClick();
        for (int t = 0; t < 50 && !list.get().isFinishing(); t++) {
            pass(100);
        }
        pass(500);
        return list;
    }

    /** Lets ms of app time pass on the main looper, and as much real time for the app's Timer threads. */
    public static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The texts of the visible views, one per line. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
