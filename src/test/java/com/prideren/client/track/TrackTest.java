package com.prideren.client.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.prideren.client.AppTestSupport;
import com.prideren.client.R;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.TrackHistoryActivity;
import com.prideren.client.activity.TrackHistoryLineActivity;
import com.prideren.client.fragment.TrackFragment;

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

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 6, jobs 3-5: the track sub-tab of the home tab, a GPS run and its history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps")
public class TrackTest extends AppTestSupport {
    private Application app;
    private LocationManager locationManager;
    private MainActivity main;
    private JSONObject user;

    @Before
    public void gps() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackFragment.isSport = false;
    }

    /** Signs in (a user of 60 kg) and opens the home tab's track sub-tab. */
    private void openTrack() throws Exception {
        user = account("13800138000", "123456");
        user.put("weight", 60);
        main = signIn("13800138000", "123456");
        main.findViewById(R.id.fragment_home_title_track).performClick();
        settle();
        walk(10); // the location client is up and the GPS has settled
    }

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
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        waitFor(() -> fixesSent() > before);
        settle();
    }

    /** Lets the given seconds pass on the clock the chronometer reads. */
    private static void walk(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private ShadowAMap map(int mapId) {
        return Shadow.extract(((MapView) main.findViewById(mapId)).getMap());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void startStop() {
        main.findViewById(R.id.fragment_track_start).performClick();
    }

    @Test
    public void trackTabShowsMapClockAndPositionWithWeakFixWarning() throws Exception {
        openTrack();
        assertTrue(text(R.id.fragment_track_nowTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        ShadowAMap map = map(R.id.fragment_track_map);

        fix(30.0, 120.0, 10);
        assertEquals(1, map.markers.size());
        LatLng first = map.markers.get(0).getPosition();
        assertEquals(30.0, first.latitude, 0.01); // the map's datum shifts the device's fix a little
        assertEquals(120.0, first.longitude, 0.01);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_track_gps_status).getVisibility());

        walk(3);
        fix(30.001, 120.0, 80);
        assertEquals(1, map.markers.size());
        assertEquals(111.2, AMapUtils.calculateLineDistance(first, map.markers.get(0).getPosition()), 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_track_gps_status).getVisibility());
        assertEquals("GPS信号弱，当前精度为：80.0", text(R.id.fragment_track_gps_status));
        assertTrue(map.lines.isEmpty());
        screenshot(main, "track_weak_fix");
    }

    @Test
    public void aRunFollowsItsFixesAndReachesTheStubAndAStillRunIsRefused() throws Exception {
        openTrack();
        ShadowAMap map = map(R.id.fragment_track_map);
        fix(30.0, 120.0, 10);

        startStop();
        walk(3);
        startStop();
        settle();
        assertEquals("没有检测到位置发生变化", lastToast());
        assertTrue(stub.store.table("runtrails").isEmpty());

        startStop();
        assertEquals("结束运动", ((Button) main.findViewById(R.id.fragment_track_start)).getText().toString());
        for (int i = 0; i < 4; i++) {
            walk(5);
            fix(30.0 + 0.001 * i, 120.0, 10);
        }
        assertEquals(3, map.lines.size());
        double metres = 0;
        for (int i = 0; i < 3; i++) {
            List<LatLng> line = map.lines.get(i);
            if (i > 0) {
                assertEquals(map.lines.get(i - 1).get(1), line.get(0));
            }
            metres += AMapUtils.calculateLineDistance(line.get(0), line.get(1));
        }
        assertEquals(333.6, metres, 2);
        DecimalFormat two = new DecimalFormat("0.00");
        int seconds = Integer.parseInt(text(R.id.fragment_track_time).substring(6));
        assertTrue(text(R.id.fragment_track_time), text(R.id.fragment_track_time).startsWith("00:00:") && seconds >= 19);
        assertEquals(Double.parseDouble(two.format(metres / 1000)) + "", text(R.id.fragment_track_distance));
        assertEquals(Double.parseDouble(two.format(metres / seconds)) + "", text(R.id.fragment_track_speed));
        assertEquals(Double.parseDouble(two.format(metres * 60 / 1000 * 1.036)) + "", text(R.id.fragment_track_kcal));
        screenshot(main, "track_running");
        String speed = text(R.id.fragment_track_speed);
        String kcal = text(R.id.fragment_track_kcal);
        String time = text(R.id.fragment_track_time);

        startStop();
        waitFor(() -> "上传成功".equals(lastToast()));
        assertEquals(1, stub.store.table("runtrails").size());
        JSONObject run = stub.store.table("runtrails").get(0);
        assertEquals(user.getString("userid"), run.getString("userid"));
        assertEquals("0.33", run.getString("distance"));
        assertEquals(time, run.getString("usetime"));
        assertEquals(speed, run.getString("averagespeed"));
        assertEquals(kcal, run.getString("calorie"));
        String[] points = run.getString("lbs").split("\\|");
        assertEquals(3, points.length);
        LatLng end = map.lines.isEmpty() ? null : map.lines.get(2).get(1);
        assertTrue(end == null); // the map is cleared after the upload
        assertEquals("0.0", text(R.id.fragment_track_distance));
        assertEquals("开始运动", ((Button) main.findViewById(R.id.fragment_track_start)).getText().toString());
        assertEquals(1, map.markers.size());
    }

    @Test
    public void aSecondRunStartsAtItsOwnFirstFix() throws Exception {
        openTrack();
        startStop();
        walk(5);
        fix(30.0, 120.0, 10);
        walk(5);
        fix(30.001, 120.0, 10);
        startStop();
        waitFor(() -> stub.store.table("runtrails").size() == 1);
        walk(5);
        fix(30.01, 120.0, 10); // walked elsewhere between runs
        startStop();
        walk(5);
        fix(30.01, 120.0, 10);
        walk(5);
        fix(30.011, 120.0, 10);
        startStop();
        waitFor(() -> stub.store.table("runtrails").size() == 2);
        assertEquals("0.11", stub.store.table("runtrails").get(1).getString("distance"));
        assertEquals(1, stub.store.table("runtrails").get(1).getString("lbs").split("\\|").length);
    }

    @Test
    public void historyListsTheStubsRunsAndDrawsOne() throws Exception {
        openTrack();
        JSONObject older = new JSONObject(true);
        older.put("userid", user.getIntValue("userid"));
        older.put("starttime", "2024-05-01 07:00:00");
        older.put("endtime", "2024-05-01 07:20:00");
        older.put("usetime", "00:20:00");
        older.put("distance", "3.1");
        older.put("calorie", "192.7");
        older.put("averagespeed", "2.58");
        older.put("lbs", "30.0:120.0|30.01:120.0|30.02:120.01|");
        stub.store.insert("runtrails", older);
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
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(" " + older.getString("id") + ".",
                ((TextView) row.findViewById(R.id.listitem_trackhistory_id)).getText().toString());
        assertEquals("开始时间2024-05-01 07:00:00",
                ((TextView) row.findViewById(R.id.listitem_trackhistory_start_time)).getText().toString());
        assertEquals("公里3.1", ((TextView) row.findViewById(R.id.listitem_trackhistory_distance)).getText().toString());
        assertEquals("用时00:20:00", ((TextView) row.findViewById(R.id.listitem_trackhistory_use_time)).getText().toString());
        screenshot(history, "track_history");

        shadowOf(list).performItemClick(1);
        Intent line = shadowOf(history).getNextStartedActivity();
        TrackHistoryLineActivity route = Robolectric.buildActivity(TrackHistoryLineActivity.class, line).setup().get();
        ShadowAMap map = Shadow.extract(((MapView) route.findViewById(R.id.activity_track_history_line_map)).getMap());
        assertEquals(1, map.lines.size());
        assertEquals(3, map.lines.get(0).size());
        assertEquals(new LatLng(30.0, 120.0), map.lines.get(0).get(0));
        assertEquals(new LatLng(30.02, 120.01), map.lines.get(0).get(2));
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
