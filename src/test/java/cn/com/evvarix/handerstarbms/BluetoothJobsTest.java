/*
 * Runs the app end to end in Robolectric: AppHost grants permissions, binds BleService and starts
 * Home, and AppHost.connect taps through the device list to link to the battery. Each test then
 * lets app time pass with AppHost.pass so Home's polls and their replies run, and asserts on
 * screen texts, on the adapter data or on AppHost.battery.registers. Writing to the static
 * registers array changes what the battery answers, so a change shows only after a later poll;
 * that is why most checks follow a pass of several seconds. The helpers read views, capture whole
 * frames, and send requests on the action the tests use for writes.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import cn.com.evvarix.handerstarbms.Adapter.myCollectionAdapter;
import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import standin.StandInBattery;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * The view must be a TextView; any other view type makes the cast throw.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's bitmap was created from, so rows can be compared
     * against R.mipmap ids; the drawable must be a BitmapDrawable.
     */
    static int icon(View row, int id) {
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /**
     * Returns Home already linked to the battery, with AppHost.connect having waited until the
     * device list has finished.
     */
    static MainActivity connected() throws Exception {
        MainActivity main = AppHost.start().get();
        AppHost.connect(main);
        return main;
    }

    /** What BleService hands on as whole frames (DID_UPDATE_DATA). */
    static List<String> frames(MainActivity main) {
        // The receiver adds to this list as broadcasts arrive while the main looper runs, so
        // callers read it only after an AppHost.pass.
        List<String> frames = new ArrayList<>();
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("DID_UPDATE_DATA".equals(intent.getStringExtra("TYPE"))) {
                    frames.add(intent.getStringExtra("DATA"));
                }
            }
        }, new IntentFilter("com.handerstarBMS.DATA"));
        return frames;
    }

    /**
     * TYPE selects the kind of write. The later tests send WRITE with DATA exactly as given, and
     * WRITECRC with DATA whose last four hex digits are replaced by a computed CRC.
     */
    static void send(MainActivity main, String type, String data) {
        main.sendBroadcast(new Intent("com.handerstarBMS.BLE").putExtra("TYPE", type).putExtra("DATA", data));
    }

    @Test
    public void scanListsTheBatteryAndATapConnectsIt() throws Exception {
        MainActivity main = AppHost.start().get();
        ActivityController<DeviceListActivity> list = AppHost.connect(main);
        RecyclerView devices = list.get().findViewById(R.id.recycleDevicelist);
        // The scan lists exactly one device, and the tap on it made DeviceListActivity finish.
        assertEquals(1, devices.getAdapter().getItemCount());
        assertEquals(StandInBattery.NAME, text(list.get(), R.id.textViewTitleLeft));
        assertTrue(list.get().isFinishing());
        assertEquals(StandInBattery.NAME, text(main, R.id.TextviewTitle));
        assertTrue(main.isConnected);
        // One second is enough for Home's next poll and its reply to update the Tx/Rx line.
        AppHost.pass(1000); // Home's next poll and its answer
        assertTrue(text(main, R.id.textViewDetail).startsWith("Tx:"));
    }

    @Test
    public void homeShowsTheBatteryLiveAndFollowsItsRegisters() throws Exception {
        MainActivity main = connected();
        // Six seconds lets several poll cycles complete, so every block of registers has been read
        // at least once.
        AppHost.pass(6000);
        assertEquals("85.0%", text(main, R.id.textViewSOC));
        assertEquals("52.85V", text(main, R.id.textViewVoltageValue));
        assertEquals("-12.5A", text(main, R.id.textViewCurrentValue));
        assertEquals("26.1℃ / 78.98℉", text(main, R.id.textViewTemperatureValue));
        assertEquals("3297mV~3310mV", text(main, R.id.textViewVoltageRangeValue));
        assertEquals("13mV", text(main, R.id.textViewVoltageDiffValue));
        assertEquals("ON", text(main, R.id.buttonDeviceCharging));
        assertEquals("ON", text(main, R.id.buttonDischarging));
        assertEquals("Normal", text(main, R.id.buttonStatus));
        assertTrue(text(main, R.id.textViewDetail).matches("Tx:\\d+ Rx:\\d+"));
        RecyclerView grid = main.findViewById(R.id.recyclerViewCollection);
        // Unlike Home's current field, which reads "-12.5A", the grid shows the current without
        // its sign as "12.5A".
        assertEquals(Arrays.asList("85.0%", "52.85V", "12.5A", "1", "0", "1", "1", "13mV", "3310mV", "3297mV",
                "4", "13", "26.1℃", "24.8℃", "85000mAh", "100000mAh"),
                Arrays.asList(((myCollectionAdapter) grid.getAdapter()).colValue).subList(0, 16));

        // Changed while connected; the new SOC and charge state appear only after the following 6
        // s of polls.
        AppHost.battery.registers[0xD034] = 60;
        AppHost.battery.registers[0xD115] = 0x0009;
        AppHost.pass(6000);
        assertEquals("60.0%", text(main, R.id.textViewSOC));
        assertEquals("OFF", text(main, R.id.buttonDeviceCharging));
    }

    @Test
    public void voltageIconOpensTheCellDetailWithItsChartAndExitClosesIt() throws Exception {
        MainActivity main = connected();
        AppHost.pass(6000);
        RecyclerView cells = main.findViewById(R.id.recycleCell);
        main.findViewById(R.id.imageViewVoltage).performClick();
        AppHost.pass(100);
        assertEquals(View.VISIBLE, cells.getVisibility());
        // The cell detail list has ten rows, and row 0 is a header that holds the highest and
        // lowest cell voltage.
        assertEquals(10, cells.getAdapter().getItemCount());
        View header = cells.getChildAt(0);
        assertEquals("3310", ((TextView) header.findViewById(R.id.textViewLeftValueContent)).getText().toString());
        assertEquals("3297", ((TextView) header.findViewById(R.id.textViewRightValueContent)).getText().toString());
        // Row 2 runs right to left: cell 6 (not balancing) on the left, cell 4 (balancing) on the right.
        assertEquals(R.mipmap.cueoint_pop_unbalance, icon(cells.getChildAt(2), R.id.imageViewBalanceModeLeft));
        assertEquals(R.mipmap.cuepoint_pop_balance, icon(cells.getChildAt(2), R.id.imageViewBalanceModeRight));
        // Brings the row that holds the bar chart into view so it is bound and laid out before it
        // is looked up.
        cells.scrollToPosition(7);
        AppHost.pass(100);
        BarChart chart = cells.findViewById(R.id.hBarChart);
        assertEquals(16, chart.getData().getDataSets().get(0).getEntries().size());
        assertEquals("2.34℉", ((TextView) cells.findViewById(R.id.textViewMiddleValueF)).getText().toString());
        // In winter every probe reads below zero: -5 to -10 degC.
        for (int i = 0; i < 6; i++) {
            // The raw value is degC times 10 plus 400, so i = 0 gives 350 (-5.0 degC) and i = 5
            // gives 300 (-10.0 degC).
            AppHost.battery.registers[0xD026 + i] = 350 - 10 * i;
        }
        AppHost.pass(7000);
        // After the 7 s of polls the first probe, T1, shows its new below-zero reading.
        assertEquals("T1", ((TextView) cells.findViewById(R.id.textViewLeftTitleCount)).getText().toString());
        assertEquals("-5.0℃", ((TextView) cells.findViewById(R.id.textViewLeftValueTitle)).getText().toString());
        // Dragged to the top and, after a poll redraws the list, down again: rows 4 and 5 take
        // holders that the one-cell last row used.
        for (int step = 0; step < 7; step++) {
            // Seven upward steps of 150 px scroll back to the top of the list.
            cells.scrollBy(0, -150);
        }
        // 2.5 s is longer than one poll interval, so at least one redraw happens while the list
        // sits at the top.
        AppHost.pass(2500);
        for (int step = 0; step < 4; step++) {
            // Four downward steps of 150 px bring rows 4 and 5 back, and they are bound again from
            // recycled holders.
            cells.scrollBy(0, 150);
        }
        // Each of these four icons must stay visible in rows 4 and 5, even when the holder last
        // showed the single-cell last row.
        for (int row = 4; row <= 5; row++) {
            for (int id : new int[] {R.id.imageTemperatureLeft, R.id.imageViewBalanceModeLeft, R.id.imageViewBatteryMiddle, R.id.imageViewBalanceModeMiddle}) {
                assertEquals(View.VISIBLE, cells.findViewHolderForAdapterPosition(row).itemView.findViewById(id).getVisibility());
            }
        }
        cells.scrollToPosition(0);
        AppHost.pass(100);
        // The exit button sits in the header row, so the list is scrolled back to position 0
        // before it is clicked.
        cells.getChildAt(0).findViewById(R.id.imageButtonExit).performClick();
        assertEquals(View.INVISIBLE, cells.getVisibility());
    }

    @Test
    public void scannedCodeConnectsThatBatteryByItself() throws Exception {
        // Scanning takes the place of the device list tap; no call to AppHost.connect is made.
        MainActivity main = AppHost.start().get();
        main.findViewById(R.id.buttonSwitch).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The capture screen's content is a LinearLayout: child 0 is the text field and child 1
        // confirms it.
        LinearLayout screen = (LinearLayout) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(0)).setText(StandInBattery.NAME);
        screen.getChildAt(1).performClick();
        // The capture result is delivered back to Home, which answers by starting the device list
        // with the scanned name.
        shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(StandInBattery.NAME, listIntent.getStringExtra("targetDeviceName"));
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        // No tap is made; within 4 s the list finds the named device, connects it and finishes
        // itself.
        AppHost.pass(4000);
        assertTrue(list.isFinishing());
        assertEquals(StandInBattery.NAME, text(main, R.id.TextviewTitle));
    }

    @Test
    public void droppedLinkTurnsHomeOffline() throws Exception {
        MainActivity main = connected();
        // A second client of the service hears the drop as well.
        List<Integer> heard = new ArrayList<>();
        // Records the what field of each message the service sends to this second client, on the
        // main looper.
        Messenger second = new Messenger(new Handler(Looper.getMainLooper(), m -> heard.add(m.what)));
        main.bindService(new Intent(main, BleService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // MSG_REGISTER with replyTo set adds the second Messenger as a client of the
                // service.
                Message register = Message.obtain(null, BleService.MSG_REGISTER);
                register.replyTo = second;
                try {
                    new Messenger(binder).send(register);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppHost.pass(100);
        // The link drops just after a long write went out: its later chunks are dropped with it.
        send(main, "WRITECRC", "01102310000810" + "0".repeat(32) + "0000");
        // pass(0) skips the sleep loop and only runs pending main-looper work, so the first chunk
        // is sent before the drop.
        AppHost.pass(0);
        AppHost.battery.dropLink();
        AppHost.pass(300);
        // The drop alone, with no further tap, turns Home offline and resets its title within 300
        // ms.
        assertEquals("Offline", text(main, R.id.textViewDetail));
        assertEquals(main.getString(R.string.Config_device), text(main, R.id.TextviewTitle));
        // The second client was sent a message with what 4 when the link dropped.
        assertTrue(heard.contains(4));

        // A module by the same name with a battery service but no UART service connects, and
        // nothing breaks.
        shadowOf(AppHost.battery.device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(StandInBattery.ADDRESS));
        });
        // Reconnecting must still finish the device list and set Home's title without any
        // exception.
        AppHost.connect(main);
        assertEquals(StandInBattery.NAME, text(main, R.id.TextviewTitle));
    }

    @Test
    public void homeIgnoresAFrameWithAWrongCrc() throws Exception {
        MainActivity main = connected();
        AppHost.pass(6000);
        // Kept so the check below can confirm the Tx/Rx counters did not move for the bad frame.
        String rx = text(main, R.id.textViewDetail);
        // a whole SOC frame (0x32 bytes) with its last CRC byte wrong
        StringBuilder frame = new StringBuilder("010332");
        // 25 two-byte words make 50 bytes, which is 0x32, so the header length matches; only word
        // 14 is non-zero.
        for (int i = 0; i < 25; i++) {
            frame.append(i == 14 ? "0014" : "0000");
        }
        main.sendBroadcast(new Intent("com.handerstarBMS.DATA").putExtra("TYPE", "DID_UPDATE_DATA")
                .putExtra("DATA", frame.append("0000").toString()));
        AppHost.pass(100);
        // SOC keeps its earlier value, so the frame's contents were not applied.
        assertEquals("85.0%", text(main, R.id.textViewSOC));
        assertEquals(rx, text(main, R.id.textViewDetail));
    }

    @Test
    public void writesReachTheBatteryAndTheirEchoesComeBackWhole() throws Exception {
        MainActivity main = connected();
        List<String> frames = frames(main);
        // Home stops polling, as the parameter screen has it do, so no read lands between chunks.
        main.sendBroadcast(new Intent("com.handstart.home").putExtra("TYPE", "SYNC_CONFIG_START"));
        // 0x06 with its CRC as given, then a 23-register 0x10 write (55 bytes, three chunks) whose
        // CRC BleService fills in
        send(main, "WRITE", "0106100100011d0a");
        // The single-register write is applied within 300 ms.
        AppHost.pass(300);
        assertEquals(1, AppHost.battery.registers[0x1001]);
        // With the 7-byte head, 23 two-byte values and the 2-byte CRC the frame is 55 bytes; the
        // values are 100 to 122 in hex.
        StringBuilder write = new StringBuilder("0110232000172e");
        for (int i = 0; i < 23; i++) {
            write.append(String.format("%04x", 100 + i));
        }
        send(main, "WRITECRC", write.append("0000").toString());
        AppHost.pass(600);
        // Registers 0x2320 to 0x2336 must hold 100 to 122 in order.
        int[] written = Arrays.copyOfRange(AppHost.battery.registers, 0x2320, 0x2320 + 23);
        int[] expected = new int[23];
        Arrays.setAll(expected, i -> 100 + i);
        assertArrayEquals(expected, written);
        // Each echo reaches DID_UPDATE_DATA as one whole frame, not as separate chunks.
        assertTrue(frames.contains("0106100100011d0a"));
        assertTrue(frames.stream().anyMatch(f -> f.startsWith("011023200017")));

        // An 8-register write (25 bytes) goes out as 20 bytes, then the last 5, and nothing after.
        StringBuilder eight = new StringBuilder("01102310000810");
        // Values 200 to 207 go to registers 0x2310 to 0x2317, so the last one holds 207.
        for (int i = 0; i < 8; i++) {
            eight.append(String.format("%04x", 200 + i));
        }
        send(main, "WRITECRC", eight.append("0000").toString());
        AppHost.pass(600);
        assertEquals(207, AppHost.battery.registers[0x2317]);
        List<BluetoothGatt> links = shadowOf(AppHost.battery.device).getBluetoothGatts();
        // The last bytes written on the newest GATT link are the 5-byte tail, so nothing was sent
        // after it.
        assertEquals(5, shadowOf(links.get(links.size() - 1)).getLatestWrittenBytes().length);
    }

    @Test
    public void relaySwitchesTurnTheGridToRelayMode() throws Exception {
        MainActivity main = connected();
        // With this value the grid gains one column: the flags at indexes 3 to 7 read "1", "13mV"
        // moves from index 7 to 8, and "100000mAh" moves from 15 to 16.
        AppHost.battery.registers[0xD115] = 0x00F1;
        AppHost.pass(6000);
        myCollectionAdapter grid = (myCollectionAdapter) ((RecyclerView) main.findViewById(R.id.recyclerViewCollection)).getAdapter();
        assertEquals(Arrays.asList("1", "1", "1", "1", "1", "13mV"), Arrays.asList(grid.colValue).subList(3, 9));
        assertEquals("100000mAh", grid.colValue[16]);
        assertEquals("ON", text(main, R.id.buttonDeviceCharging));
    }
}
