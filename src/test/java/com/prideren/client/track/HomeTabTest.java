/*
 * Drives the home tab through Robolectric: a simulated band feeds live steps and day records,
 * simulated GPS fixes move the track map, and runs are started, stopped and uploaded into the
 * stub's store. The @Before step grants location permissions and enables GPS; track tests then
 * sign in and open the track sub-tab. fix() pushes a position through the LocationManager shadow
 * and waits until MainActivity rebroadcasts it, while walk() advances the main looper's clock so
 * chronometers and timers move. Expected distances, speeds and calories are recomputed from the
 * geometry ShadowAMap recorded, not hard-coded.
 */
package com.prideren.client.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.prideren.client.AppTestSupport;
import com.prideren.client.R;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.activity.TrackHistoryActivity;
import com.prideren.client.activity.TrackHistoryLineActivity;
import com.prideren.client.band.BandSimulator;
import com.prideren.client.fragment.TrackFragment;
import com.prideren.client.utils.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 6: the home tab, with live steps from the band, the GPS track, its runs and their history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps")
public class HomeTabTest extends AppTestSupport {
    private Application app;
    private LocationManager locationManager;
    private MainActivity main;
    /**
     * The signed-in account from openTrack(); its userid is compared with uploaded runs, and the
     * weight of 60 feeds the calorie check.
     */
    private JSONObject user;

    @Before
    public void gps() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // One system service instance, so fixes simulated on its shadow reach whatever the app
        // registered.
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // isSport is static, so it is reset before each test; a run left active by an earlier test
        // would otherwise change how fixes are handled.
        TrackFragment.isSport = false;
    }

    /** Signs in (a user of 60 kg) and opens the home tab's track sub-tab. */
    private void openTrack() throws Exception {
        user = account("13800138000", "123456");
        // The calorie formula checked later multiplies by this weight, so changing it changes the
        // expected kcal.
        user.put("weight", 60);
        main = signIn("13800138000", "123456");
        main.findViewById(R.id.fragment_home_title_track).performClick();
        settle();
        walk(10); // the location client is up and the GPS has settled
    }

    /**
     * Counts every TRACK_BROAD intent sent so far; fix() compares counts before and after to know
     * that its own position was passed on.
     */
    private int fixesSent() {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("TRACK_BROAD".equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    /** The device's GPS reports a position; waits until MainActivity has passed it on. */
    private void fix(double latitude, double longitude, float accuracy) throws Exception {
        final int before = fixesSent();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Time and elapsed-realtime are both filled so the fix is complete and current rather than
        // stale.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Polling for a higher count means the fix has gone all the way through MainActivity
        // before the test reads the map or text.
        waitFor(() -> fixesSent() > before);
        settle();
    }

    /** Lets the given seconds pass on the clock the chronometer reads. */
    private static void walk(int seconds) {
        // Idling the main looper for a duration moves Robolectric's SystemClock forward and runs
        // any tasks due in that window.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private ShadowAMap map(int mapId) {
        // Shadow.extract yields the ShadowAMap recording this map's drawing; each MapView id has
        // its own map and record.
        return Shadow.extract(((MapView) main.findViewById(mapId)).getMap());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void startStop() {
        main.findViewById(R.id.fragment_track_start).performClick();
    }

    /** A bound band in range when the app starts; returns once MainActivity is connected to it. */
    private BandSimulator signInWithBand() throws Exception {
        BandSimulator band = new BandSimulator();
        band.saveAsBound();
        account("13800138000", "123456");
        main = signIn("13800138000", "123456");
        // isConnect is static on MainActivity, so this waits on shared state rather than on the
        // band object.
        waitFor(() -> MainActivity.isConnect);
        return band;
    }

    private int bandIcon() {
        // getCreatedFromResId gives the resource id the current drawable was inflated from, so the
        // icon can be compared with R.drawable constants.
        return shadowOf(((ImageView) main.findViewById(R.id.activity_record_imagv)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void liveStepsFromTheBandAndTheBandIconConnectsAndDisconnects() throws Exception {
        BandSimulator band = signInWithBand();
        assertEquals(R.drawable.ico_blu_connect, bandIcon());
        band.walk(4321, 180.5f, 3.2f, 75);
        ShadowLooper.idleMainLooper();
        // The band's 4321 steps arrive as text unchanged; the fourth walk() argument, 75, is
        // expected to show as 01:15:00, that is 75 minutes.
        assertEquals("4321", text(R.id.fragment_sport_num));
        assertEquals("01:15:00", text(R.id.fragment_sport_time));
        assertEquals("3.2", text(R.id.fragment_sport_km));
        assertEquals("180.5", text(R.id.fragment_sport_cal));
        assertEquals("10000", text(R.id.goal_step));
        // The percentage is steps over the 10000 goal: 4321 / 10000 = 43.21%.
        assertEquals("43.21%", text(R.id.fragment_sport_keep));
        screenshot(main, "home_sport_live");

        View icon = main.findViewById(R.id.activity_record_imagv);
        // The icon toggles the connection: one click drops it, the next restores it, and both
        // sides, app and band, must agree.
        icon.performClick();
        waitFor(() -> !MainActivity.isConnect && !band.isConnected());
        assertEquals(R.drawable.ico_blu_disconnect, bandIcon());
        icon.performClick();
        waitFor(() -> MainActivity.isConnect && band.isConnected());
        assertEquals(R.drawable.ico_blu_connect, bandIcon());

        icon.performClick();
        waitFor(() -> !MainActivity.isConnect);
        // Clearing the saved device leaves nothing to reconnect to, so the next click shows a
        // toast and the band stays disconnected.
        SPUtil.setParam(main, "my_device", ""); // no band bound any more
        icon.performClick();
        settle();
        assertEquals("请前往个人中心绑定您的手环设备！", lastToast());
        assertTrue(!band.isConnected());
    }

    @Test
    public void stepDetailSyncsTheBandFirstThenOpensTheRunList() throws Exception {
        BandSimulator band = signInWithBand();
        // Two day records are queued: index 0 is today with 8000 steps and 5.6 km, index 1 the day
        // before.
        band.day(0, 8000, 320.5f, 5.6f, 70);
        band.day(1, 6000, 240f, 4.2f, 50);
        View detail = main.findViewById(R.id.goto_step_detail);
        detail.performClick();
        // The detail click syncs first; the activity is only started after the sync ends, so
        // waiting for it means the sync is complete.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The count of writes with this command byte matches the 30 rows stored, and today's row
        // carries the day-0 values.
        assertEquals(30, band.written(0x07).size());
        assertEquals(30, stub.store.table("rundatas").size());
        JSONObject today = stub.store.findOne("rundatas", "UserTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        assertEquals("8000", today.getString("Steps"));
        assertEquals("5.6", today.getString("Distance"));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://api.interface.html.fitclub.example/Run/RunList.aspx", web.getStringExtra("url"));

        main.findViewById(R.id.activity_record_imagv).performClick(); // the band goes away
        waitFor(() -> !MainActivity.isConnect);
        // With the band gone the click opens the list directly, and the unchanged count of 30
        // proves no new sync was tried.
        detail.performClick();
        assertEquals(MyWebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(30, band.written(0x07).size());
    }

    @Test
    public void trackTabShowsMapClockAndPositionWithWeakFixWarning() throws Exception {
        openTrack();
        // The clock label shows a full date and time, checked by shape only since its value
        // follows the wall clock.
        assertTrue(text(R.id.fragment_track_nowTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        ShadowAMap map = map(R.id.fragment_track_map);

        fix(30.0, 120.0, 10);
        assertEquals(1, map.markers.size());
        LatLng first = map.markers.get(0).getPosition();
        // The tolerance allows for the datum shift; 0.01 degree is roughly a kilometre.
        assertEquals(30.0, first.latitude, 0.01); // the map's datum shifts the device's fix a little
        assertEquals(120.0, first.longitude, 0.01);
        // At 10 m accuracy the weak-signal label stays hidden; the second fix at 80 m shows it
        // with that accuracy in its text.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_track_gps_status).getVisibility());

        walk(3);
        fix(30.001, 120.0, 80);
        // Still one marker after a move: the position marker is replaced, not added.
        assertEquals(1, map.markers.size());
        // 0.001 degree of latitude is about 111.2 m, so the marker followed the weak fix instead
        // of ignoring it.
        assertEquals(111.2, AMapUtils.calculateLineDistance(first, map.markers.get(0).getPosition()), 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_track_gps_status).getVisibility());
        assertEquals("GPS信号弱，当前精度为：80.0", text(R.id.fragment_track_gps_status));
        // Outside a run no line is drawn, however far the position moves.
        assertTrue(map.lines.isEmpty());
        screenshot(main, "track_weak_fix");
    }

    @Test
    public void aRunFollowsItsFixesAndReachesTheStubAndAStillRunIsRefused() throws Exception {
        openTrack();
        ShadowAMap map = map(R.id.fragment_track_map);
        fix(30.0, 120.0, 10);

        // Start then stop after 3 s with no new fix: the run is refused with a toast and nothing
        // reaches the runtrails table.
        startStop();
        walk(3);
        startStop();
        settle();
        assertEquals("没有检测到位置发生变化", lastToast());
        assertTrue(stub.store.table("runtrails").isEmpty());

        startStop();
        assertEquals("结束运动", ((Button) main.findViewById(R.id.fragment_track_start)).getText().toString());
        // Four fixes 5 s apart, each 0.001 degree further north, give three segments of about
        // 111.2 m.
        for (int i = 0; i < 4; i++) {
            walk(5);
            fix(30.0 + 0.001 * i, 120.0, 10);
        }
        assertEquals(3, map.lines.size());
        double metres = 0;
        for (int i = 0; i < 3; i++) {
            List<LatLng> line = map.lines.get(i);
            if (i > 0) {
                // Each segment starts where the previous one ended, so the route is continuous and
                // no distance is counted twice.
                assertEquals(map.lines.get(i - 1).get(1), line.get(0));
            }
            metres += AMapUtils.calculateLineDistance(line.get(0), line.get(1));
        }
        // 3 × 111.2 m = 333.6 m, with 2 m allowed for rounding and the datum shift.
        assertEquals(333.6, metres, 2);
        DecimalFormat two = new DecimalFormat("0.00");
        // The label reads 00:00:SS, so substring(6) is the seconds; four walks of 5 s make at
        // least 19 s once timing slack is allowed for.
        int seconds = Integer.parseInt(text(R.id.fragment_track_time).substring(6));
        assertTrue(text(R.id.fragment_track_time), text(R.id.fragment_track_time).startsWith("00:00:") && seconds >= 19);
        // Distance is shown in km rounded to two places and passed through Double, so 333.6 m
        // shows as 0.33.
        assertEquals(Double.parseDouble(two.format(metres / 1000)) + "", text(R.id.fragment_track_distance));
        assertEquals(Double.parseDouble(two.format(metres / seconds)) + "", text(R.id.fragment_track_speed));
        // Calories are km × 60 kg × 1.036: 0.3336 × 60 × 1.036 ≈ 20.74.
        assertEquals(Double.parseDouble(two.format(metres * 60 / 1000 * 1.036)) + "", text(R.id.fragment_track_kcal));
        screenshot(main, "track_running");
        String speed = text(R.id.fragment_track_speed);
        String kcal = text(R.id.fragment_track_kcal);
        String time = text(R.id.fragment_track_time);
        // A copy is needed because clearing the map empties the recorded list in place once the
        // upload succeeds.
        List<List<LatLng>> route = new ArrayList<>(map.lines);

        startStop();
        waitFor(() -> "上传成功".equals(lastToast()));
        assertEquals(1, stub.store.table("runtrails").size());
        JSONObject run = stub.store.table("runtrails").get(0);
        assertEquals(user.getString("userid"), run.getString("userid"));
        // The uploaded distance uses the same two-place km value, 0.33, as the screen.
        assertEquals("0.33", run.getString("distance"));
        assertEquals(time, run.getString("usetime"));
        assertEquals(speed, run.getString("averagespeed"));
        assertEquals(kcal, run.getString("calorie"));
        // lbs holds "lat:lon" points joined by '|'.
        String[] points = run.getString("lbs").split("\\|");
        assertEquals(4, points.length); // the run's first fix, then each segment's end
        // The stored points are the drawn map coordinates, not the raw device fix.
        assertEquals(route.get(0).get(0).latitude + ":" + route.get(0).get(0).longitude, points[0]);
        for (int i = 0; i < 3; i++) {
            LatLng end = route.get(i).get(1);
            assertEquals(end.latitude + ":" + end.longitude, points[i + 1]);
        }
        assertTrue(map.lines.isEmpty()); // the map is cleared after the upload, the position marker put back
        assertEquals("0.0", text(R.id.fragment_track_distance));
        assertEquals("开始运动", ((Button) main.findViewById(R.id.fragment_track_start)).getText().toString());
        // Only the position marker is back after the clear; the finished route's drawing is gone.
        assertEquals(1, map.markers.size());
    }

    @Test
    public void aSecondRunStartsAtItsOwnFirstFix() throws Exception {
        openTrack();
        System.setProperty("http.proxyPort", "1"); // plain http no longer reaches the stand-in
        // The run starts before any fix, so its first point is the 30.0 fix.
        startStop();
        walk(5);
        fix(30.0, 120.0, 10);
        walk(5);
        fix(30.001, 120.0, 10);
        startStop();
        waitFor(() -> stub.store.table("runtrails").size() == 1);
        walk(5);
        // This fix lands while no run is active, so it only moves the position.
        fix(30.01, 120.0, 10); // walked elsewhere between runs
        startStop();
        walk(5);
        // The second run's first fix is at 30.01, so only the step to 30.011, about 111 m or 0.11
        // km, is counted, not the 1 km jump between runs.
        fix(30.01, 120.0, 10);
        walk(5);
        fix(30.011, 120.0, 10);
        startStop();
        waitFor(() -> stub.store.table("runtrails").size() == 2);
        assertEquals("0.11", stub.store.table("runtrails").get(1).getString("distance"));
        // Two points: the second run's own first fix and the end of its single segment.
        assertEquals(2, stub.store.table("runtrails").get(1).getString("lbs").split("\\|").length);
    }

    @Test
    public void aRunOverAnHourKeepsItsSpeedAndAFailedUploadKeepsTheRun() throws Exception {
        openTrack();
        ShadowAMap map = map(R.id.fragment_track_map);
        startStop();
        walk(5);
        fix(30.0, 120.0, 10);
        // 5 s plus 3700 s makes 3705 s, just over an hour, with one segment of about 1112 m.
        walk(3700);
        fix(30.01, 120.0, 10);
        assertTrue(text(R.id.fragment_track_time), text(R.id.fragment_track_time).startsWith("00:1:01:"));
        double metres = AMapUtils.calculateLineDistance(map.lines.get(0).get(0), map.lines.get(0).get(1));
        // Speed stays metres over total seconds, about 1112 / 3705 ≈ 0.30, past the hour.
        assertEquals(metres / 3705, Double.parseDouble(text(R.id.fragment_track_speed)), 0.01);

        // With the stub stopped the upload fails and the run stays as it was.
        stub.stop(); // no network
        startStop();
        waitFor(() -> "上传失败".equals(lastToast()));
        // The failed run's points stay saved in preferences: the run's first fix and the segment
        // end.
        assertEquals(2, ((String) SPUtil.getParam(main, "lines", "")).split("\\|").length);
        // 0.01 degree ≈ 1112 m, shown as 1.11 km, and the route stays drawn.
        assertEquals("1.11", text(R.id.fragment_track_distance));
        assertEquals(1, map.lines.size());
    }

    /**
     * Counts the receivers registered for the action, which would grow if a tab registered again
     * on each view creation.
     */
    private int receivers(String action) {
        return shadowOf(app).getReceiversForIntent(new Intent(action)).size();
    }

    @Test
    public void homeTabsListenOnceWhenTheirViewsAreMadeAgain() throws Exception {
        openTrack();
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor must exist, or the tab registers no listener and the last count
        // would be 0 whatever the code does.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // The first top-level fragment is the home tab; its child fragments are the sub-tabs whose
        // views get rebuilt.
        FragmentManager home = main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager();
        for (int i = 0; i < 2; i++) {
            // Each tab is detached and reattached twice to rebuild its view; the list is copied
            // because the transactions can change it while being iterated.
            for (Fragment tab : new ArrayList<>(home.getFragments())) {
                home.beginTransaction().detach(tab).commitNow();
                home.beginTransaction().attach(tab).commitNow();
            }
        }
        // One receiver per action and one sensor listener after four view rebuilds per tab means
        // each registration replaces, not adds.
        assertEquals(1, receivers("TRACK_BROAD"));
        assertEquals(1, receivers("GET_SPORT_DATA_SUCCESS"));
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void historyListsTheStubsRunsAndDrawsOne() throws Exception {
        openTrack();
        JSONObject older = new JSONObject(true);
        // The runs belong to the signed-in user so the history request returns them.
        older.put("userid", user.getIntValue("userid"));
        older.put("starttime", "2024-05-01 07:00:00");
        older.put("endtime", "2024-05-01 07:20:00");
        older.put("usetime", "00:20:00");
        older.put("distance", "3.1");
        older.put("calorie", "192.7");
        older.put("averagespeed", "2.58");
        // The trailing '|' leaves three points once split, which the route screen draws as one
        // three-point line.
        older.put("lbs", "30.0:120.0|30.01:120.0|30.02:120.01|");
        stub.store.insert("runtrails", older);
        // The clone keeps userid, calorie, speed and lbs; only times and distance differ.
        JSONObject newer = (JSONObject) older.clone();
        newer.put("starttime", "2024-05-02 07:00:00");
        newer.put("endtime", "2024-05-02 07:30:00");
        newer.put("usetime", "00:30:00");
        newer.put("distance", "5.0");
        stub.store.insert("runtrails", newer);

        main.findViewById(R.id.fragment_track_history).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackHistoryActivity.class.getName(), open.getComponent().getClassName());
        TrackHistoryActivity history = Robolectric.buildActivity(TrackHistoryActivity.class, open).setup().get();
        final ListView list = history.findViewById(R.id.activity_trackhistory_lv);
        waitFor(() -> list.getAdapter() != null);
        // Both inserted runs are listed; the test expects position 1 to hold the older run.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The id is read from the older object after insert, which carries the row id assigned by
        // the store.
        assertEquals(" " + older.getString("id") + ".",
                ((TextView) row.findViewById(R.id.listitem_trackhistory_id)).getText().toString());
        assertEquals("开始时间2024-05-01 07:00:00",
                ((TextView) row.findViewById(R.id.listitem_trackhistory_start_time)).getText().toString());
        assertEquals("公里3.1", ((TextView) row.findViewById(R.id.listitem_trackhistory_distance)).getText().toString());
        assertEquals("用时00:20:00", ((TextView) row.findViewById(R.id.listitem_trackhistory_use_time)).getText().toString());
        screenshot(history, "track_history");

        // Clicking the older row opens its route with the row's data passed in the intent.
        shadowOf(list).performItemClick(1);
        Intent line = shadowOf(history).getNextStartedActivity();
        TrackHistoryLineActivity route = Robolectric.buildActivity(TrackHistoryLineActivity.class, line).setup().get();
        ShadowAMap map = Shadow.extract(((MapView) route.findViewById(R.id.activity_track_history_line_map)).getMap());
        assertEquals(1, map.lines.size());
        assertEquals(3, map.lines.get(0).size());
        assertEquals(new LatLng(30.0, 120.0), map.lines.get(0).get(0));
        assertEquals(new LatLng(30.02, 120.01), map.lines.get(0).get(2));
        // The route gets start and end markers at its first and last point.
        assertEquals(2, map.markers.size());
        assertEquals(new LatLng(30.0, 120.0), map.markers.get(0).getPosition());
        assertEquals(new LatLng(30.02, 120.01), map.markers.get(1).getPosition());
        assertEquals("00:20:00", ((TextView) route.findViewById(R.id.activity_track_history_use_time)).getText().toString());
        assertEquals("3.1", ((TextView) route.findViewById(R.id.activity_track_history_distance)).getText().toString());
        assertEquals("192.7", ((TextView) route.findViewById(R.id.activity_track_history_kcal)).getText().toString());
        assertEquals("2.58", ((TextView) route.findViewById(R.id.activity_track_history_speed)).getText().toString());
        screenshot(route, "track_history_line");
    }
}
