package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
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
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, AppHost.bluetoothPrompt.getAction());
        assertEquals("en", PrefUtils.getString("language", "", main));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(shown(main) instanceof HomeFragment);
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
}
