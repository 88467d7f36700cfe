/*
 * Launches the app with Robolectric and checks its first state: the Bluetooth enable prompt, the
 * stored default language, a bound service, Home shown offline, and the six Settings rows. A
 * second test relaunches with the Bluetooth connect and scan permissions denied and follows the
 * request flow: the connect permission is asked first, the enable prompt comes only after it is
 * granted, and the device list asks for scanning again when a rationale is due. shown() finds the
 * visible tab as the primary navigation fragment of the nav host.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import cn.com.evvarix.handerstarbms.ui.home.HomeFragment;
import cn.com.evvarix.handerstarbms.ui.notifications.NotificationsFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void opensOnHomeWithServiceBoundAndSettingsShowsItsRows() throws Exception {
        MainActivity main = AppHost.start().get();
        // Starting the app must ask the user to switch Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, AppHost.bluetoothPrompt.getAction());
        // A first launch stores "en" as the language on an English configuration.
        assertEquals("en", PrefUtils.getString("language", "", main));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(shown(main) instanceof HomeFragment);
        // Before any connection Home's screen begins with its title and then "Offline".
        assertTrue(AppHost.screen(main).startsWith("Home\nOffline\n"));

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Settings", nav.getMenu().getItem(1).getTitle().toString());
        nav.findViewById(R.id.navigation_notifications).performClick();
        AppHost.pass(100);
        assertTrue(shown(main) instanceof NotificationsFragment);
        RecyclerView rows = main.findViewById(R.id.recycleSetting);
        assertEquals(6, rows.getAdapter().getItemCount());
        assertTrue(AppHost.screen(main).contains("Language\n"));
    }

    @Test
    public void bluetoothPromptFollowsTheConnectGrantAndTheListAsksAgainForScan() throws Exception {
        AppHost.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A first launch before the user allows Bluetooth connections
        app.denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The denied launch must ask for the connect permission, which Robolectric shows as an
        // ACTION_REQUEST_PERMISSIONS activity.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // That request is the only one queued: no enable prompt comes before the grant.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A new int array holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // Scanning was denied once, so a rationale is due: the device list asks again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        // With the scan rationale flag set, building the device list must request BLUETOOTH_SCAN
        // again.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(list).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));
    }
}
