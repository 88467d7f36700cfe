// Stand-in for the battery, a device these machines lack (stubs/): a small Modbus RTU slave
// (address 1) behind the Nordic UART service, on Robolectric's Bluetooth shadows. It advertises
// while the app scans, answers 0x03 reads from its register table, applies 0x06/0x10 writes and
// echoes them, and ignores frames whose CRC is wrong.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class StandInBattery {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "BT-BMS-0001";
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The battery's state: one 16-bit value per register address. */
    public final int[] registers = new int[0x10000];
    public final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    /** Puts the battery in range of the adapter: it advertises every 500 ms while anyone scans. */
    public StandInBattery(BluetoothAdapter adapter) {
        loadTable();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothAdapter.LeScanCallback scanner : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scanner.onLeScan(device, -60, new byte[0]);
                }
                main.postDelayed(this, 500);
            }
        });
    }

    /** Drops the Bluetooth link, as when the battery goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** A new GATT connection: offer the UART service, watch what the app writes, report connected. */
    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        notifying = false;
        incoming.reset();
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // The link comes up once connectGatt has returned to the app.
        main.post(() -> shadowOf(newGatt).notifyConnection(ADDRESS));
    }

    /** Collects written chunks into one RTU frame and answers it when it is whole. */
    private void receive(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] f = incoming.toByteArray();
        if (f[0] != 1) {
            incoming.reset();
            return;
        }
        if (f.length < 8 || (f[1] == 0x10 && f.length < 9 + (f[6] & 0xff))) {
            return;
        }
        incoming.reset();
        int n = f[1] == 0x10 ? 9 + (f[6] & 0xff) : 8;
        if (f.length != n || crc(f, n - 2) != ((f[n - 2] & 0xff) | (f[n - 1] & 0xff) << 8)) {
            return;
        }
        int address = word(f, 2);
        int count = word(f, 4);
        if (f[1] == 0x03) {
            byte[] answer = new byte[5 + 2 * count];
            answer[0] = 1;
            answer[1] = 3;
            answer[2] = (byte) (2 * count);
            for (int k = 0; k < count; k++) {
                answer[3 + 2 * k] = (byte) (registers[address + k] >> 8);
                answer[4 + 2 * k] = (byte) registers[address + k];
            }
            send(answer);
        } else if (f[1] == 0x06) {
            registers[address] = count;
            send(f);
        } else if (f[1] == 0x10) {
            for (int k = 0; k < count; k++) {
                registers[address + k] = word(f, 7 + 2 * k);
            }
            send(Arrays.copyOf(f, 8));
        }
    }

    /** Sends a frame with its CRC: a read answer in notifications of at most 20 bytes, a write
     *  echo as a lone 01 and then the other 7 bytes. */
    private void send(byte[] frame) {
        int c = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) c;
        frame[frame.length - 1] = (byte) (c >> 8);
        int first = frame[1] == 0x03 ? 20 : 1;
        main.postDelayed(() -> {
            for (int from = 0; from < frame.length && notifying; from += from == 0 ? first : 20) {
                notify.setValue(Arrays.copyOfRange(frame, from, Math.min(frame.length, from + (from == 0 ? first : 20))));
                app.onCharacteristicChanged(gatt, notify);
            }
        }, 30);
    }

    private static int word(byte[] f, int at) {
        return (f[at] & 0xff) << 8 | (f[at + 1] & 0xff);
    }

    /** CRC-16/MODBUS of the first n bytes. */
    public static int crc(byte[] f, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= f[i] & 0xff;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /** Cell voltages in mV, cells 1..16 of a 16s LiFePO4 100 Ah pack. */
    private static final int[] CELLS = {3301, 3305, 3298, 3310, 3302, 3307, 3299, 3304,
            3306, 3300, 3303, 3308, 3297, 3305, 3302, 3301};

    /** The battery's initial state. Temperatures are 400 + 10 * degC, so 653 is 25.3 degC. */
    private void loadTable() {
        // 0xD000..0xD025: cells 1..32 in mV (65535 = unused), then max, min, max cell, min cell
        // (numbered from 1), max - min in mV, total in 10 mV.
        Arrays.fill(registers, 0xD000, 0xD020, 65535);
        int max = 0, min = 65535, maxAt = 0, minAt = 0, sum = 0;
        for (int i = 0; i < CELLS.length; i++) {
            registers[0xD000 + i] = CELLS[i];
            sum += CELLS[i];
            if (CELLS[i] > max) { max = CELLS[i]; maxAt = i + 1; }
            if (CELLS[i] < min) { min = CELLS[i]; minAt = i + 1; }
        }
        put(0xD020, max, min, maxAt, minAt, max - min, (sum + 5) / 10);
        // 0xD026..0xD03E: probes 1-6, ambient 1-3, MOS 1-3 (the app reads no MOS word); charge
        // and discharge current in 0.1 A; SOC, SOH %; available, full, factory capacity in
        // 10 mAh; cycles; two unused words; protection status bits; balancing cells 1-16, 17-32.
        put(0xD026, 653, 650, 648, 661, 655, 659, 640, 645, 638, 686, 679, 672,
                0, 125, 85, 98, 8500, 10000, 10000, 12, 0, 0, 0, 1 << 3, 0);
        // 0xD103..0xD108: protection records, one code (protectInfo_<code>) per byte.
        // Hardware alarm bytes (0xD109..0xD113) stay 0.
        put(0xD103, 0x010D, 0x1600, 0x0410, 0x1F00, 0x2200, 0x0000);
        // 0xD115 low byte: startUp, chgMOS, dsgMOS on. 0xD117: functions enabled, balancing
        // 0x8000, sleep 0x0200, heating 0x0020 (cooling 0x0040 off).
        put(0xD115, 0x0D, 0, 0x8220);
        // 0x2100..0x2140: 13 protection groups of level 1, 2, 3, recovery, delay (10 ms).
        put(0x2100,
                3600, 3650, 3700, 3400, 200,     // cell overvoltage, mV
                2800, 2700, 2600, 3000, 200,     // cell undervoltage, mV
                5760, 5840, 5920, 5440, 200,     // pack overvoltage, 10 mV
                4480, 4320, 4160, 4800, 200,     // pack undervoltage, 10 mV
                600, 800, 1000, 500, 100,        // charge overcurrent, 0.1 A
                1100, 1500, 2000, 1000, 50,      // discharge overcurrent, 0.1 A
                900, 950, 1000, 850, 500,        // charge over-temp: 50, 55, 60, 45 degC
                420, 400, 350, 450, 500,         // charge under-temp: 2, 0, -5, 5 degC
                950, 1000, 1050, 900, 500,       // discharge over-temp: 55, 60, 65, 50 degC
                300, 250, 200, 350, 500,         // discharge under-temp: -10, -15, -20, -5 degC
                1200, 1300, 1400, 1100, 500,     // MOS over-temp: 80, 90, 100, 70 degC
                200, 300, 500, 150, 1000,        // cell voltage difference, mV
                20, 10, 5, 25, 500);             // low SOC, %
        // 0x2300..0x2307 balancing: start voltage, start diff, stop diffs 1 and 2 (mV); odd
        // cells, even cells, MOS on-time (s).
        put(0x2300, 3300, 12, 5, 3, 10, 10, 2, 0);
        // 0x2310..0x2317 sleep: voltage (mV), delay (min), over-discharge voltage (mV), delay
        // (min), charge and discharge current filters (0.1 A), RTC wake-up interval (min).
        put(0x2310, 3100, 60, 2600, 5, 5, 5, 240, 0);
        // 0x2318: capacity in 0.1 Ah, cycles. 0x231C: cells in series, shunt mOhm, shunt count,
        // pre-charge time (s).
        put(0x2318, 1000, 12, 0, 0, 16, 1, 4, 3);
        // 0x2320..0x2328 heating: stop (discharge) -5, allowed (discharge) -15, start (discharge)
        // -20, stop (charge) 10, allowed (charge) 5, start (charge) 2 degC; max, min current
        // (0.1 A); time (min). 0x232D..0x2333 cooling: start, stop (discharge) 45, 40; start,
        // stop (charge) 45, 40 degC; max, min current (0.1 A); time (min).
        put(0x2320, 350, 250, 200, 500, 450, 420, 100, 10, 60);
        put(0x232D, 850, 800, 850, 800, 100, 10, 30);
    }

    private void put(int address, int... values) {
        System.arraycopy(values, 0, registers, address, values.length);
    }
}
