/*
 * Exercises the band through the real screens, with BandSimulator playing the Bluetooth LE band,
 * by advertising, accepting connections, recording frames written to it per command byte, and
 * replying. Each test gets a fresh simulator and account from `setUpBand`. Tests that need a live
 * link use `signInBound`, which saves the band as bound before sign-in so MainActivity connects on
 * start. Robolectric's looper is idled by exact amounts to reach the connect and scan timeouts.
 * Results are then checked on screen, in broadcasts, in frames the band received, and in rows the
 * stub server stored.
 */
package com.prideren.client.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prideren.client.AppTestSupport;
import com.prideren.client.R;
import com.prideren.client.activity.DeviceScanActivity;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.entity.DeviceMessage;
import com.prideren.client.utils.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Issue 4, jobs 1-6: the band through the screens that use it, with BandSimulator as the band. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BandJobsTest extends AppTestSupport {
    /**
     * Robolectric's application, used for system services, broadcasts and SPUtil preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BandSimulator band;
    private JSONObject user;

    @Before
    public void setUpBand() throws Exception {
        // A new simulator for each test, so frames recorded by earlier tests never leak into
        // `written`.
        band = new BandSimulator();
        user = account("13800138004", "band123");
    }

    /** Signs in with the band already bound, so MainActivity connects to it at start. */
    private MainActivity signInBound() throws Exception {
        // Must run before `signIn`, because MainActivity reads the bound device only when it
        // starts.
        band.saveAsBound();
        MainActivity main = signIn("13800138004", "band123");
        settle();
        assertTrue(band.isConnected() && MainActivity.isConnect);
        return main;
    }

    /**
     * Returns the local date `daysAgo` days back in `yyyy-MM-dd` form (0 gives today), matching
     * the date strings the uploads carry.
     */
    private static String day(int daysAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    @Test
    public void job1_scanBindHoldAndForget() throws Exception {
        signIn("13800138004", "band123");
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Two advertisements from the same band must still give a single row in the list.
        band.advertise(-58);
        band.advertise(-61);
        ListView list = (ListView) scan.findViewById(R.id.listView2);
        assertEquals(1, list.getAdapter().getCount());
        screenshot(scan, "band_scan_list");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(BandSimulator.NAME, ((TextView) row.findViewById(R.id.device_name)).getText().toString());

        list.performItemClick(row, 0, 0);
        // 300 ms of looper time lets the delayed connect start before `settle` finishes it.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        settle();
        assertTrue(band.isConnected() && MainActivity.isConnect);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View bound = scan.findViewById(R.id.activity_device_bind_list);
        assertEquals(View.VISIBLE, bound.getVisibility());
        assertEquals(BandSimulator.NAME, ((TextView) scan.findViewById(R.id.activity_device_scan_name)).getText().toString());
        assertEquals(BandSimulator.ADDRESS, ((TextView) scan.findViewById(R.id.activity_device_scan_address)).getText().toString());
        // 25 s is past the 20 s connect timeout, so a timeout left armed after success would show
        // up here.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertTrue("the 20 s timeout must not drop a made connection", band.isConnected());
        screenshot(scan, "band_bound");

        // Tapping the bound panel forgets the band: the link drops and `my_device` is saved as an
        // empty string. The `"x"` default proves the key was written and not merely absent.
        bound.performClick();
        settle();
        assertFalse(band.isConnected() || MainActivity.isConnect);
        assertEquals(View.GONE, bound.getVisibility());
        assertEquals("", SPUtil.getParam(app, "my_device", "x"));
    }

    @Test
    public void job1_unreachableBandTimesOutAndScansAgain() throws Exception {
        signIn("13800138004", "band123");
        // Out of range, the connection attempt never completes.
        band.setInRange(false);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        band.advertise(-80);
        ((ListView) scan.findViewById(R.id.listView2)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No scan callbacks are left while the attempt runs, so scanning is stopped during a
        // connect.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // After 20 s more the attempt times out. The dialog closes, nothing is kept as bound, and
        // exactly one scan callback shows scanning resumed.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || band.isConnected() || MainActivity.isConnect);
        assertEquals("scanning again", 1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals("not kept as bound", "", SPUtil.getParam(app, "my_device", "x"));
        assertEquals(View.GONE, scan.findViewById(R.id.activity_device_bind_list).getVisibility());
    }

    @Test
    public void job1_scanStartsWhenBluetoothIsTurnedOnAndSkipsEmptyNames() throws Exception {
        signIn("13800138004", "band123");
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With Bluetooth off and no always-on LE scan, the screen has to ask the user to enable it
        // before any scan.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        // Approving the request with RESULT_OK is what starts the scan; the callbacks exist only
        // after this.
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_OK, null);
        BluetoothDevice blank = adapter.getRemoteDevice("D0:39:72:B0:18:02");
        shadowOf(blank).setName("");
        // A device with an empty name is fed to every registered callback, then the band
        // advertises. Only the band may be listed.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(blank, -70, new byte[0]);
        }
        band.advertise(-58);
        assertEquals(1, ((ListView) scan.findViewById(R.id.listView2)).getAdapter().getCount());
    }

    @Test
    public void job2_watchesListBindAndUnbind() throws Exception {
        // One bind belongs to the signed-in user and one to user 999. The list must show only the
        // user's row.
        JSONObject mine = new JSONObject();
        mine.put("deviceid", "860000000000001");
        mine.put("userid", user.getIntValue("userid"));
        stub.store.insert("devicebinds", mine);
        JSONObject other = new JSONObject();
        other.put("deviceid", "860000000000009");
        other.put("userid", 999);
        stub.store.insert("devicebinds", other);
        signIn("13800138004", "band123");
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        final ListView watches = (ListView) scan.findViewById(R.id.activity_device_scan_watch);
        scan.findViewById(R.id.btn_gps).performClick();
        waitFor(count(watches, 1));

        ((EditText) scan.findViewById(R.id.gps_name)).setText("860000000000002");
        // Binding device ID ending 002 adds a second row both on screen and in the stub.
        scan.findViewById(R.id.bangding).performClick();
        waitFor(count(watches, 2));
        assertEquals(2, stub.store.find("devicebinds", "userid", user.getIntValue("userid")).size());
        screenshot(scan, "band_watches");

        // Tapping row 0 unbinds device 001 and leaves 002. The other user's bind stays untouched.
        watches.performItemClick(null, 0, 0);
        waitFor(count(watches, 1));
        assertEquals("860000000000002", ((DeviceMessage) watches.getAdapter().getItem(0)).deviceid);
        assertEquals(1, stub.store.find("devicebinds", "userid", user.getIntValue("userid")).size());
        assertEquals(1, stub.store.find("devicebinds", "userid", 999).size());
    }

    /**
     * Poll condition that turns true once the list's adapter holds exactly `rows` entries.
     */
    private static Callable<Boolean> count(final ListView list, final int rows) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        };
    }

    @Test
    public void job3_liveStepsReachSportData() throws Exception {
        final List<Intent> sport = new ArrayList<>();
        // Registered before sign-in, so broadcasts sent while connecting are captured as well;
        // only the last one is checked.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sport.add(intent);
            }
        }, new IntentFilter("com.prideren.client.sport_data"));
        MainActivity main = signInBound();
        // An activity time of 65 is shown as 01:05:00, that is, 65 minutes as 1 h 5 min.
        band.walk(1234, 56.78f, 0.91f, 65);
        settle();
        Intent last = sport.get(sport.size() - 1);
        assertEquals(0, last.getIntExtra("TYPE", -1));
        assertEquals(1234, last.getIntExtra("steps", 0));
        assertEquals(56.78f, last.getFloatExtra("cal", 0), 0.001);
        assertEquals(0.91f, last.getFloatExtra("km", 0), 0.001);
        assertEquals(65, last.getIntExtra("activityTime", 0));
        assertEquals("1234", ((TextView) main.findViewById(R.id.fragment_sport_num)).getText().toString());
        assertEquals("01:05:00", ((TextView) main.findViewById(R.id.fragment_sport_time)).getText().toString());
        screenshot(main, "band_live_steps");
    }

    @Test
    public void job4_sportAndSleepSyncReachStubWithDates() throws Exception {
        // Day 0 is today and day 1 is yesterday. The three sleep calls give yesterday two frames
        // and today one.
        band.day(0, 4321, 123.45f, 2.5f, 40);
        band.day(1, 8000, 300f, 5.2f, 75);
        band.sleep(1, 90, 1, 2, 3);
        band.sleep(1, 91, 4, 5);
        band.sleep(0, 2, 6);
        final MainActivity main = signInBound();
        main.findViewById(R.id.goto_step_detail).performClick();
        // The sync runs before the web page opens, so this waits for a started activity.
        // `peekNextStartedActivity` leaves it queued for the class check below.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        JSONObject today = runOf(day(0));
        assertEquals("4321", today.getString("Steps"));
        assertEquals("123.45", today.getString("Calories"));
        assertEquals("2.5", today.getString("Distance"));
        // A run time of 40 is uploaded as 00:40:00.
        assertEquals("00:40:00", today.getString("RunTime"));
        assertEquals("8000", runOf(day(1)).getString("Steps"));
        assertEquals(MyWebActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.tab_health).performClick();
        settle();
        main.findViewById(R.id.sleep_measure).performClick();
        // A full minute of looper time lets the sleep sync's delayed steps run. The stub then ends
        // with one row per date, two in all.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stub.store.table("sleepdatas").size() == 2;
            }
        });
        JSONObject yesterday = stub.store.findOne("sleepdatas", "date", day(1));
        assertEquals(2, yesterday.getJSONArray("frames").size());
        assertEquals(1, stub.store.findOne("sleepdatas", "date", day(0)).getJSONArray("frames").size());
        assertEquals(user.getIntValue("userid"), yesterday.getIntValue("userid"));
    }

    /**
     * Finds the uploaded run row whose UserTime equals `date`, failing with the whole table in the
     * message when none matches.
     */
    private JSONObject runOf(String date) {
        for (JSONObject run : stub.store.table("rundatas")) {
            if (date.equals(run.getString("UserTime"))) {
                return run;
            }
        }
        throw new AssertionError("no upload for " + date + " in " + stub.store.table("rundatas"));
    }

    @Test
    public void job5_liveHeartRateStartReadingsStop() throws Exception {
        // Queued readings the band reports once heart-rate monitoring is started.
        band.heartRates(72, 75, 80);
        final MainActivity main = signInBound();
        main.findViewById(R.id.tab_health).performClick();
        settle();
        final TextView start = (TextView) main.findViewById(R.id.tv_health_start);
        start.performClick();
        settle();
        // Byte 1 of the first 0x19 frame is 1 when starting; the last one carries 0 after
        // stopping. Three 0x2c writes match the three queued readings.
        assertEquals(1, band.written(0x19).get(0)[1]);
        assertEquals(3, band.written(0x2c).size());
        assertEquals("80", ((TextView) main.findViewById(R.id.tv_health_num)).getText().toString());
        assertEquals("停止监测", start.getText().toString());
        screenshot(main, "band_heart_rate");

        start.performClick();
        // After stopping, the screen shows 76, the rounded mean of 72, 75 and 80 (227 / 3 ≈ 75.7).
        // The stub stores the readings joined by "|".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "76".equals(((TextView) main.findViewById(R.id.tv_health_num)).getText().toString());
            }
        });
        List<byte[]> heart = band.written(0x19);
        assertEquals(0, heart.get(heart.size() - 1)[1]);
        assertEquals("72|75|80", stub.store.findOne("heartrates", "userid", user.getIntValue("userid")).getString("heartrate"));
    }

    @Test
    public void job6_incomingCallSendsCallerToBand() throws Exception {
        signInBound();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony shadow and the broadcast both carry the ringing state and number, so
        // either source the app reads sees the call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13912345678");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13912345678"));
        settle();
        List<byte[]> calls = band.written(0x4d);
        assertEquals(1, calls.size());
        // One 0x4d frame is expected: type 0, then 11, the length of the number, then its eleven
        // digits.
        assertArrayEquals(BandSimulator.frame(0x4d, 0, 11, '1', '3', '9', '1', '2', '3', '4', '5', '6', '7', '8'),
                calls.get(0));
    }
}
