/*
 * Calls the band library's ActivityTrackerManager directly against BandSimulator, checking the
 * exact frame written for each command and the callbacks its replies produce. One dynamic proxy
 * implements the connection callback and all six listener interfaces, turning each call into a
 * line in `heard`. After connecting, each test makes its calls, lets `settle` deliver the replies,
 * and compares the last written frame and the ordered `heard` list.
 */
package com.prideren.client.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.b018test.ActivityTrackerManager;
import com.example.b018test.minterface.ActivityAlarmListener;
import com.example.b018test.minterface.ActivityTrackerManagerCallback;
import com.example.b018test.minterface.BasicInfoListener;
import com.example.b018test.minterface.ClockListener;
import com.example.b018test.minterface.DeviceInfoListener;
import com.example.b018test.minterface.HeartRateSetListener;
import com.example.b018test.minterface.MotorVibrateListener;
import com.example.b018test.minterface.SendData;
import com.prideren.client.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Issue 4, job 7: the library's public calls that no screen makes. Each group writes its frames
 * to the band and hands the band's replies to its listener; one recorder listens to all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class BandLibraryTest extends AppTestSupport {
    private BandSimulator band;
    private ActivityTrackerManager manager;
    /**
     * Every callback in arrival order as "method arg arg"; the connect callback is removed in
     * `connect`, so tests see only their own.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        band = new BandSimulator();
        Object recorder = recorder();
        // The manager takes the connection callback in its constructor; each listener group is set
        // separately.
        manager = new ActivityTrackerManager(RuntimeEnvironment.getApplication(), (ActivityTrackerManagerCallback) recorder);
        manager.setBasicInfoListener((BasicInfoListener) recorder);
        manager.setHeartRateListener((HeartRateSetListener) recorder);
        manager.setActivityAlarmListener((ActivityAlarmListener) recorder);
        manager.setClockListener((ClockListener) recorder);
        manager.setMotorVibrateListener((MotorVibrateListener) recorder);
        manager.setDeviceInfoListener((DeviceInfoListener) recorder);
        manager.connectToDeviceAddress(BandSimulator.ADDRESS);
        settle();
        // The connect callback must come first; removing it leaves `heard` empty for the test.
        assertEquals("connectedCallback true", heard.remove(0));
    }

    /**
     * Most recent frame the band received with this command byte; it fails if none was written.
     */
    private byte[] last(int command) {
        List<byte[]> frames = band.written(command);
        return frames.get(frames.size() - 1);
    }

    @Test
    public void time() throws Exception {
        Calendar when = Calendar.getInstance();
        when.set(2025, Calendar.MARCH, 9, 7, 45, 30);
        manager.setTime(when);
        manager.getTime();
        settle();
        // Each date and time field is written as hex digits equal to its decimal value: 2025 →
        // 0x25, March → 0x03, 45 min → 0x45.
        assertArrayEquals(BandSimulator.frame(0x01, 0x25, 0x03, 0x09, 0x07, 0x45, 0x30), last(0x01));
        assertEquals(Arrays.asList("setTimeCallBack", "getTimeCallback 2025-03-09 07:45:30"), heard);
    }

    @Test
    public void personalData() throws Exception {
        manager.setPersonalInformation(true, 30, 175, 68, 70);
        manager.getPersonalInformation();
        settle();
        // The boolean is sent as 1; age, height and the other values follow unchanged.
        assertArrayEquals(BandSimulator.frame(0x02, 1, 30, 175, 68, 70), last(0x02));
        assertEquals(Arrays.asList("setPersonInfoCallback", "getPersonalInformationCallback true 30 175 68 70"), heard);
    }

    @Test
    public void timeAndPersonalDataWithoutABasicInfoListener() throws Exception {
        // With no basic-info listener, set calls must still write their frames, exactly once each.
        manager.setBasicInfoListener(null);
        manager.setTime(Calendar.getInstance());
        manager.setPersonalInformation(true, 30, 175, 68, 70);
        settle();
        assertEquals(1, band.written(0x01).size());
        assertEquals(1, band.written(0x02).size());
    }

    @Test
    public void longNotificationTextIsCutToTheFrame() throws Exception {
        // 14 characters are cut to the first 12, with 12 as the length byte. Both NotifyData
        // overloads must give this same frame.
        byte[] cut = BandSimulator.frame(0x4d, 1, 12, 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L');
        assertArrayEquals(cut, SendData.NotifyData("", 1, "ABCDEFGHIJKLMN"));
        assertArrayEquals(cut, SendData.NotifyData(3, 1, "ABCDEFGHIJKLMN"));
        manager.setClockText(1, "GET UP FOR WORK");
        settle();
        // A clock text is cut too: "GET UP FOR WORK" keeps its first 12 characters.
        assertArrayEquals(BandSimulator.frame(0x23, 1, 'G', 'E', 'T', ' ', 'U', 'P', ' ', 'F', 'O', 'R', ' ', 'W', 'O'),
                last(0x23));
    }

    @Test
    public void targetSteps() throws Exception {
        manager.setTargetSteps(0, 12000);
        manager.getTargetSteps(0);
        settle();
        // 12000 = 0x2EE0, written high byte first as 0x2e, 0xe0.
        assertArrayEquals(BandSimulator.frame(0x0b, 0, 0x2e, 0xe0), last(0x0b));
        assertEquals(Arrays.asList("setTargetStepsCallback", "getTargetStepsCallback 0 12000"), heard);
    }

    @Test
    public void activityAlarm() throws Exception {
        manager.setActivityAlarm(new int[]{9, 0, 18, 30, 0x7f, 60, 500});
        manager.getActivityAlarm();
        settle();
        // Hours and minutes are written as hex digits (18:30 → 0x18, 0x30). The 500 goes low byte
        // first (0x01F4 → 0xf4, 0x01), while 60 stays plain.
        byte[] set = BandSimulator.frame(0x25, 0x09, 0x00, 0x18, 0x30, 0x7f, 60, 0xf4, 0x01);
        assertArrayEquals(set, last(0x25));
        // The reply reported by `getActivityAlarm` is the set frame with command 0x26 and the
        // checksum at index 15 recomputed.
        set[0] = 0x26;
        set[15] = BandSimulator.checksum(set);
        assertEquals(Arrays.asList("setActivityAlarmCallBack", "getActivityAlarm " + Arrays.toString(set)), heard);
    }

    @Test
    public void clocks() throws Exception {
        manager.setClockText(2, "WAKE");
        manager.getClock(0, 2);
        settle();
        byte[] set = BandSimulator.frame(0x23, 2, 'W', 'A', 'K', 'E');
        assertArrayEquals(set, last(0x23));
        set[0] = 0x24;
        set[15] = BandSimulator.checksum(set);
        // Only the get produces a callback here: a reply equal to the set frame under command
        // 0x24, with a new checksum.
        assertEquals(Arrays.asList("getClock " + Arrays.toString(set)), heard);
    }

    @Test
    public void vibration() throws Exception {
        manager.setMotorVibrate(1, true, true, 12);
        settle();
        // The requested 12 is written as 10.
        assertArrayEquals(BandSimulator.frame(0x36, 1, 10, 1, 1, 1), last(0x36));
        // Cleared so that only the reply to the info request is compared.
        heard.clear();
        manager.getMotorVibrateInfo(1);
        settle();
        // The info reply arrives through the listener method named `setMotorVibrate`, and its
        // frame lacks the last 1.
        assertEquals(Arrays.asList("setMotorVibrate " + Arrays.toString(BandSimulator.frame(0x36, 1, 10, 1, 1))), heard);
    }

    @Test
    public void heartRanges() throws Exception {
        manager.setHeartRange(new int[]{50, 90, 120, 150, 180});
        manager.getHeartRange();
        manager.setMaxHeartRate(190);
        manager.getMaxHeartRate();
        manager.setStaticHeartRate(62);
        manager.getStaticHeartRate();
        settle();
        // `get(0)` is the first 0x64 and 0x68 frame, the one the set call wrote, since each set
        // precedes its get.
        assertArrayEquals(BandSimulator.frame(0x64, 1, 50, 90, 120, 150, 180), band.written(0x64).get(0));
        assertArrayEquals(BandSimulator.frame(0x68, 1, 190), band.written(0x68).get(0));
        assertArrayEquals(BandSimulator.frame(0x6c, 62), last(0x6c));
        assertEquals(Arrays.asList("setHeartRateRangeCallback", "getHeartRateRange [50, 90, 120, 150, 180]",
                "setMaxHeartRateCallback", "getMaxHeartRate 190", "setStaticHeartRateCallback", "getStaticHeartRate 62"), heard);
    }

    @Test
    public void deviceInfo() throws Exception {
        manager.getDeviceBattery();
        manager.getDeviceAddress();
        manager.getDeviceVersion();
        manager.setDeviceName("K-BAND-2\0\0\0\0\0\0".getBytes());
        manager.getDeviceName();
        settle();
        List<Integer> commands = new ArrayList<>();
        for (byte[] frame : band.written()) {
            commands.add(frame[0] & 0xff);
        }
        // Five calls give five frames, in call order.
        assertEquals(Arrays.asList(0x13, 0x22, 0x27, 0x3d, 0x3e), commands);
        assertEquals(Arrays.asList("getBattery " + Arrays.toString(BandSimulator.frame(0x13, 80)),
                "getAddress " + Arrays.toString(BandSimulator.frame(0x22, 0xd0, 0x39, 0x72, 0xb0, 0x18, 0x01)),
                "getVerSion " + Arrays.toString(BandSimulator.frame(0x27, 1, 0, 5)), "setNameCallBack",
                "getName " + Arrays.toString(BandSimulator.frame(0x3e, 'K', '-', 'B', 'A', 'N', 'D', '-', '2'))), heard);
    }

    /** Every listener at once: writes down each callback as "name arg arg". */
    private Object recorder() {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ActivityTrackerManagerCallback.class,
                BasicInfoListener.class, HeartRateSetListener.class, ActivityAlarmListener.class, ClockListener.class,
                MotorVibrateListener.class, DeviceInfoListener.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                StringBuilder line = new StringBuilder(method.getName());
                // No-argument methods get null `args`. Arrays are printed element by element and a
                // Calendar as `yyyy-MM-dd HH:mm:ss`; anything else uses `toString`.
                for (Object arg : args == null ? new Object[0] : args) {
                    line.append(' ').append(arg instanceof byte[] ? Arrays.toString((byte[]) arg)
                            : arg instanceof int[] ? Arrays.toString((int[]) arg)
                            : arg instanceof Calendar ? String.format("%tF %<tT", arg) : arg);
                }
                heard.add(line.toString());
                // Null is returned because the callbacks recorded here return nothing.
                return null;
            }
        });
    }
}
