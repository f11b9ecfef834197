package com.prideren.client.band;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.example.b018test.BleService;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.utils.SPUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A fitness band for Robolectric tests, reached through the shadow Bluetooth stack as the app
 * reaches a real one: it advertises to the app's LE scan, connects when the app calls connectGatt
 * (after a looper turn, as a real link does), offers one service with a notify and a write
 * characteristic, keeps every 16-byte frame the app writes, and answers each as the band does
 * (frame layouts: shared/analysis/band.md §7). What it answers comes from what it holds: its
 * live counts, day totals, sleep detail, heart readings, and whatever the app set (time,
 * personal data, target, alarms, clocks, vibration, heart ranges, name).
 *
 * Make it before the app binds BleService (before MainActivity or an ActivityTrackerManager is
 * created): it enables Bluetooth LE, grants the permissions and gives the service's binder.
 */
public class BandSimulator {
    /**
     * Also the name the band reports to 0x3e until the app writes a new one with 0x3d.
     */
    public static final String NAME = "J-B018";
    /**
     * Each hex pair becomes one byte of the 0x22 reply. For example, "D0" becomes 0xd0.
     */
    public static final String ADDRESS = "D0:39:72:B0:18:01";
    static final UUID SERVICE = UUID.fromString("b0180001-7a11-4c3e-9f00-5a5e0000b018");
    static final UUID NOTIFY = UUID.fromString("b0180002-7a11-4c3e-9f00-5a5e0000b018");
    static final UUID WRITE = UUID.fromString("b0180003-7a11-4c3e-9f00-5a5e0000b018");
    /**
     * The standard Client Characteristic Configuration descriptor, which the app writes to turn on
     * notifications.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    /**
     * Connection is posted here, so it happens only when the main looper next runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inRange = true;
    /**
     * Every write is kept, including ones that are not 16 bytes. Only 16-byte frames get an
     * answer.
     */
    private final List<byte[]> written = new ArrayList<>();

    // what the band holds
    private int steps, minutes;
    private float kcal, km;
    private boolean live, heartOn;
    /**
     * Keyed by days ago; holds {steps, kcal, km, minutes}. A day never set is answered with zeros.
     */
    private final Map<Integer, float[]> days = new HashMap<>();
    /**
     * Frames are kept in the order they were added and are all sent back in that order on 0x43.
     */
    private final Map<Integer, List<byte[]>> sleep = new HashMap<>();
    /**
     * One reading is taken from the front for each 0x2c request.
     */
    private final LinkedList<Integer> heartRates = new LinkedList<>();
    /**
     * Set frames are keyed by their set code (0x02, 0x0b, 0x25). 0x64 and 0x68 hold their five
     * values, and 0x6c holds one byte.
     */
    private final Map<Integer, byte[]> stored = new HashMap<>();
    /**
     * Keyed by the index in byte 1 of a 0x23 write. A 0x24 read looks it up by its byte 2.
     */
    private final Map<Integer, byte[]> clocks = new HashMap<>();
    private final Map<Integer, byte[]> vibrations = new HashMap<>();
    /**
     * This is the JVM's time until the app sends 0x01. It never ticks on its own.
     */
    private Calendar clock = Calendar.getInstance();
    private String name = NAME;

    public BandSimulator() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // LocalBroadcastManager and MainActivity's band fields outlive a test in this JVM: start
        // each band with none of an earlier test's receivers or links.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity.isConnect = false;
        MainActivity.manager = null;
        // One service per band: every bind to BleService during the test gets this instance's
        // binder.
        BleService bleService = Robolectric.buildService(BleService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, BleService.class),
                new ComponentName(context, BleService.class), bleService.onBind(null));

        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The notify characteristic needs this descriptor so the app has something to write when
        // it enables notifications.
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        // Runs each time the app calls connectGatt on this device.
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                link(newGatt);
            }
        });
    }

    /** Saves this band as the app's bound one (SPUtil "my_device"), as DeviceScanActivity does. */
    public void saveAsBound() {
        SPUtil.setParam(RuntimeEnvironment.getApplication(), "my_device_name", NAME);
        SPUtil.setParam(RuntimeEnvironment.getApplication(), "my_device", ADDRESS);
    }

    /** One advertisement heard by every LE scan the app is running. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // An empty scan record: the app sees only the device and the rssi.
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Out of range the band neither connects nor stays connected. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && isConnected()) {
            // The disconnect reaches the app through Link's onConnectionStateChange.
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
    }

    /** Every frame the app wrote, oldest first. */
    public List<byte[]> written() {
        // A copy of the list, so later writes do not change what a caller holds. The frames
        // themselves are shared.
        return new ArrayList<>(written);
    }

    /** The frames the app wrote with this command code. */
    public List<byte[]> written(int command) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : written) {
            // The mask compares the code as unsigned. For example, a first byte of (byte) 0xff is
            // -1, but masked it is 255.
            if ((frame[0] & 0xff) == command) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** A frame from the band, then the main looper runs so the app has taken it. */
    public void send(byte[] frame) {
        // notifyApp calls the app synchronously. Idling then runs whatever the app posted in
        // response.
        notifyApp(frame);
        ShadowLooper.idleMainLooper();
    }

    /** Today's counts go up; in real-time mode the band reports them at once (0x09). */
    public void walk(int steps, float kcal, float km, int minutes) {
        this.steps = steps;
        this.kcal = kcal;
        this.km = km;
        this.minutes = minutes;
        // live is set by 0x09 and cleared by 0x0a or a new link. Otherwise the counts are only
        // kept, for 0x48 or the next 0x09.
        if (live && isConnected()) {
            notifyApp(counts(0x09));
        }
    }

    /** Totals of a day (0 today, 1 yesterday ...), answered to 0x07. */
    public void day(int daysAgo, int steps, float kcal, float km, int minutes) {
        days.put(daysAgo, new float[]{steps, kcal, km, minutes});
    }

    /** One 15-minute slot (0-95) of a day's sleep detail with up to 8 quality samples, answered to 0x43. */
    public void sleep(int daysAgo, int slot, int... samples) {
        // Layout: 43, days ago, yy, mm, dd (BCD), slot, ff, then samples in bytes 7 to 14.
        Calendar date = date(daysAgo);
        byte[] frame = frame(0x43, daysAgo, bcd(date.get(Calendar.YEAR) % 100), bcd(date.get(Calendar.MONTH) + 1),
                bcd(date.get(Calendar.DATE)), slot, 0xff);
        // Bytes 7 to 14 hold eight samples, so any after the eighth are dropped.
        for (int i = 0; i < samples.length && i < 8; i++) {
            frame[7 + i] = (byte) samples[i];
        }
        // frame() summed the bytes before the samples were written in, so the checksum is computed
        // again.
        frame[15] = checksum(frame);
        if (!sleep.containsKey(daysAgo)) {
            sleep.put(daysAgo, new ArrayList<byte[]>());
        }
        sleep.get(daysAgo).add(frame);
    }

    /** Heart readings the band will measure, one per 0x2c request. */
    public void heartRates(int... bpm) {
        // Worked out before the new readings are added. If heart mode is on and the queue had run
        // dry, the band sends 0x19 01 once, as it does after a reading while more remain.
        boolean resume = heartOn && heartRates.isEmpty() && isConnected();
        for (int b : bpm) {
            heartRates.add(b);
        }
        if (resume) {
            notifyApp(frame(0x19, 1));
        }
    }

    /** A 16-byte frame: the given leading bytes, zeros, and the checksum in byte 15. */
    public static byte[] frame(int... bytes) {
        byte[] frame = new byte[16];
        // At most bytes 0 to 14 are set, and each keeps only its low 8 bits. For example, 300
        // becomes 0x2c.
        for (int i = 0; i < bytes.length && i < 15; i++) {
            frame[i] = (byte) bytes[i];
        }
        frame[15] = checksum(frame);
        return frame;
    }

    /**
     * The low byte of the sum of bytes 0 to 14. Summing signed bytes gives the same low byte as
     * summing unsigned ones: 0xff plus 0x02 gives 0x01.
     */
    static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }

    /**
     * Valid for 0 to 99. For example, 59 becomes 5 * 16 + 9 = 0x59.
     */
    static int bcd(int value) {
        return (value / 10) * 16 + value % 10;
    }

    /**
     * The inverse of bcd: 0x59 becomes 5 * 10 + 9 = 59.
     */
    private static int unbcd(byte b) {
        return (b & 0xff) / 16 * 10 + (b & 0x0f);
    }

    /**
     * Counts back from the JVM's today, not from the time the app set on the band.
     */
    private static Calendar date(int daysAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -daysAgo);
        return date;
    }

    /** The app opened a GATT client to the band: wrap its callback, offer the service, connect. */
    private void link(final BluetoothGatt newGatt) {
        // A later connectGatt replaces this one. The earlier link's posted connect then sees
        // newGatt != gatt and does nothing.
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        // The app's own callback is kept in app so notifyApp can reach it. Link forwards
        // everything to it and also sees the writes.
        shadow.setGattCallback(new Link(app));
        shadow.addDiscoverableService(service);
        // Allows notifications on the notify characteristic, so the app can turn them on.
        shadow.allowCharacteristicNotification(notify);
        // A new link starts with real-time counts and heart mode off until the app asks again.
        live = false;
        heartOn = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped if the band went out of range, another connectGatt took over, or the app
                // closed this GATT before the looper ran.
                if (inRange && newGatt == gatt && !shadow.isClosed()) {
                    shadow.notifyConnection(ADDRESS);
                }
            }
        });
    }

    private void notifyApp(byte[] frame) {
        // The clone keeps stored frames, such as sleep frames that are sent again, safe from
        // changes the app makes to the array it receives.
        byte[] value = frame.clone();
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value);
    }

    private byte[] counts(int command) {
        // Values are sent in hundredths: 12.345 kcal is sent as 1235.
        int kcal100 = Math.round(kcal * 100);
        int km100 = Math.round(km * 100);
        // Bytes 1-3 hold steps, 4-6 are zero, 7-9 kcal, 10-12 km and 13-14 minutes. For example,
        // 70000 steps is 01 11 70.
        return frame(command, steps >> 16, steps >> 8, steps, 0, 0, 0, kcal100 >> 16, kcal100 >> 8, kcal100,
                km100 >> 16, km100 >> 8, km100, minutes >> 8, minutes);
    }

    /** The band's answer to each frame the app writes. */
    private void answer(byte[] w) {
        int command = w[0] & 0xff;
        switch (command) {
            case 0x01: // set time
                clock = Calendar.getInstance();
                // Bytes 1 to 6 are BCD yy mm dd hh mm ss, with the year counted from 2000.
                // Calendar months start at 0, hence the minus one.
                clock.set(2000 + unbcd(w[1]), unbcd(w[2]) - 1, unbcd(w[3]), unbcd(w[4]), unbcd(w[5]), unbcd(w[6]));
                notifyApp(frame(0x01));
                break;
            case 0x41:
                notifyApp(frame(0x41, bcd(clock.get(Calendar.YEAR) % 100), bcd(clock.get(Calendar.MONTH) + 1),
                        bcd(clock.get(Calendar.DATE)), bcd(clock.get(Calendar.HOUR_OF_DAY)),
                        bcd(clock.get(Calendar.MINUTE)), bcd(clock.get(Calendar.SECOND))));
                break;
            case 0x02: // personal data, target steps, activity alarm: kept and read back
            case 0x0b:
            case 0x25:
                stored.put(command, w.clone());
                notifyApp(frame(command));
                break;
            case 0x42:
            case 0x4b:
            case 0x26:
                // Maps each read code to its set code: 0x42 to 0x02, 0x4b to 0x0b, 0x26 to 0x25. A
                // value never set is answered with zeros.
                byte[] kept = stored.get(command == 0x42 ? 0x02 : command == 0x4b ? 0x0b : 0x25);
                byte[] reply = kept == null ? frame(command) : kept.clone();
                // The kept frame is sent back with the read code in byte 0, so the checksum is
                // computed again.
                reply[0] = (byte) command;
                reply[15] = checksum(reply);
                notifyApp(reply);
                break;
            case 0x09:
                live = true;
                notifyApp(counts(0x09));
                break;
            case 0x0a:
                live = false;
                break;
            case 0x48:
                notifyApp(counts(0x48));
                break;
            case 0x07: {
                // A signed byte, so days ago from 0 to 127 can be asked for.
                int day = w[1];
                float[] t = days.containsKey(day) ? days.get(day) : new float[4];
                int s = (int) t[0], k = Math.round(t[1] * 100), d = Math.round(t[2] * 100), m = (int) t[3];
                Calendar date = date(day);
                // The answer is two frames. Frame 0 carries steps and kcal. Frame 1 carries the
                // date, km and minutes.
                notifyApp(frame(0x07, 0, day, 0, 0, 0, s >> 16, s >> 8, s, 0, 0, 0, k >> 16, k >> 8, k));
                notifyApp(frame(0x07, 1, day, bcd(date.get(Calendar.YEAR) % 100), bcd(date.get(Calendar.MONTH) + 1),
                        bcd(date.get(Calendar.DATE)), d >> 16, d >> 8, d, m >> 8, m));
                break;
            }
            case 0x43: {
                // With no frames for that day the band sends nothing at all.
                List<byte[]> frames = sleep.get((int) w[1]);
                if (frames != null) {
                    for (byte[] frame : frames) {
                        notifyApp(frame);
                    }
                }
                break;
            }
            case 0x19: // device 6 live heart rate on (1) / off (0)
                // Only exactly 1 turns heart mode on. Any other value turns it off.
                heartOn = w[1] == 1;
                notifyApp(frame(0x19, w[1]));
                break;
            case 0x2c:
                // With no readings queued, 0x2c gets no answer.
                if (!heartRates.isEmpty()) {
                    notifyApp(frame(0x2c, heartRates.poll()));
                    if (heartOn && !heartRates.isEmpty()) {
                        notifyApp(frame(0x19, 1));
                    }
                }
                break;
            case 0x64: // heart zones: 64 01 z1..z5 sets, 64 reads
            case 0x68: // max heart rate: 68 01 max sets, 68 reads
                // A set keeps bytes 2 to 6. A read returns them in the same bytes, or zeros if
                // never set.
                if (w[1] == 1) {
                    stored.put(command, Arrays.copyOfRange(w, 2, 7));
                    notifyApp(frame(command, 1, 0));
                } else {
                    byte[] values = stored.containsKey(command) ? stored.get(command) : new byte[5];
                    byte[] out = frame(command);
                    System.arraycopy(values, 0, out, 2, 5);
                    out[15] = checksum(out);
                    notifyApp(out);
                }
                break;
            case 0x6c: // resting heart rate
                stored.put(0x6c, new byte[]{w[1]});
                notifyApp(frame(0x6c));
                break;
            case 0x6d:
                notifyApp(frame(0x6d, stored.containsKey(0x6c) ? stored.get(0x6c)[0] : 0));
                break;
            case 0x23: // a clock: 23 index ...
                // Stored by the index in byte 1, but a read gives the index in byte 2. An unknown
                // index echoes the type and index back.
                clocks.put((int) w[1], w.clone());
                notifyApp(frame(0x23));
                break;
            case 0x24: { // read clock: 24 type index
                byte[] out = clocks.containsKey((int) w[2]) ? clocks.get((int) w[2]).clone() : frame(0x24, w[1], w[2]);
                out[0] = 0x24;
                out[15] = checksum(out);
                notifyApp(out);
                break;
            }
            case 0x36: { // vibration: 36 kind time main open 1 sets, 36 kind .. 0 reads
                // Byte 5 equal to 1 means set. Both set and read are answered with the stored
                // frame with byte 5 cleared, so the two replies look alike.
                if (w[5] == 1) {
                    vibrations.put((int) w[1], w.clone());
                }
                byte[] out = vibrations.containsKey((int) w[1]) ? vibrations.get((int) w[1]).clone() : frame(0x36, w[1]);
                out[5] = 0;
                out[15] = checksum(out);
                notifyApp(out);
                break;
            }
            case 0x6e:
            case 0x62:
                notifyApp(frame(command, w[1]));
                break;
            case 0x13:
                notifyApp(frame(0x13, 80));
                break;
            case 0x22: {
                String[] parts = ADDRESS.split(":");
                byte[] out = frame(0x22);
                for (int i = 0; i < 6; i++) {
                    out[i + 1] = (byte) Integer.parseInt(parts[i], 16);
                }
                out[15] = checksum(out);
                notifyApp(out);
                break;
            }
            case 0x27:
                notifyApp(frame(0x27, 1, 0, 5));
                break;
            case 0x3e: {
                byte[] out = frame(0x3e);
                // Uses the default charset, and bytes past 14 are cut off.
                byte[] chars = name.getBytes();
                System.arraycopy(chars, 0, out, 1, Math.min(chars.length, 14));
                out[15] = checksum(out);
                notifyApp(out);
                break;
            }
            case 0x3d: {
                int end = 1;
                // The name runs from byte 1 to the first zero or to byte 14. A zero in byte 1
                // gives an empty name.
                while (end < 15 && w[end] != 0) {
                    end++;
                }
                name = new String(w, 1, end - 1);
                notifyApp(frame(0x3d));
                break;
            }
            case 0x0f: // distance unit, time mode, language, factory and MCU mode: acknowledged
            case 0x37:
            case 0x70:
            case 0x12:
            case 0x2e:
                notifyApp(frame(command));
                break;
            // Codes not listed here get no answer, but they are still recorded in written.
            default: // 0x4d call and message alerts are shown, not answered
                break;
        }
    }

    /** The app's GATT callback, with the band listening in on its writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // A copy is recorded, so later changes to the characteristic's value do not alter the
            // log.
            byte[] frame = c.getValue().clone();
            written.add(frame);
            // The app sees its write complete first, and only then does the band reply.
            app.onCharacteristicWrite(g, c, status);
            // answer reads fixed positions up to byte 15, so only full frames are answered.
            if (frame.length == 16) {
                answer(frame);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }
    }
}
