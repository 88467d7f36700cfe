package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import standin.StandInBattery;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsTheBatteryAndATapConnectsIt() throws Exception {
        MainActivity main = AppHost.start().get();
        ActivityController<DeviceListActivity> list = AppHost.connect(main);
        RecyclerView devices = list.get().findViewById(R.id.recycleDevicelist);
        assertEquals(1, devices.getAdapter().getItemCount());
        assertEquals(StandInBattery.NAME, ((TextView) devices.getChildAt(0).findViewById(R.id.textViewTitleLeft)).getText().toString());
        assertTrue(list.get().isFinishing());
        assertEquals(StandInBattery.NAME, text(main, R.id.TextviewTitle));
        assertTrue(main.isConnected);
        AppHost.pass(3000);
        System.out.println(AppHost.screen(main));
    }
}
