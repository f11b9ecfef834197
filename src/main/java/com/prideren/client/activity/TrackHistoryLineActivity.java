/*
 * Shows one recorded track on an AMap map, taken from the TrackHistory passed in the "line" extra.
 * initData splits its lbs text into points, draws them as a blue line with start and end markers,
 * centres the camera on the first point and fills the summary text views. initContentView must run
 * before bindViews, because bindViews reads the map from mMapView, and initData needs both. The
 * lifecycle overrides pass each activity event on to the MapView.
 */
package com.prideren.client.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.prideren.client.R;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.TrackHistory;

import java.util.ArrayList;
import java.util.List;

public class TrackHistoryLineActivity extends BaseActivity {

    private ImageView mBack;
    private TextView mStartTime, mEndTime, mUseTime, mDistance, mKcal, mSpeed;
    private MapView mMapView;
    private AMap aMap = null;
    /**
     * Points parsed from the track in stored order; index 0 is the start and the last index is the
     * end.
     */
    private List<LatLng> mLatLngs = new ArrayList<>();

    private TrackHistory line;

    @Override
    protected void initData() {
        line = (TrackHistory) getIntent().getSerializableExtra("line");
        // The "|" is escaped because split takes a regex; "30.1:120.2|30.3:120.4" yields two
        // "lat:lng" pairs.
        String[] lngs = line.lbs.split("\\|");
        for(int i = 0; i < lngs.length;i++){
            String[] split = lngs[i].split(":");
            // The first number of each pair is the latitude. An empty or malformed pair makes
            // parseDouble or split[1] throw, so initData stops there.
            LatLng latLng = new LatLng(Double.parseDouble(split[0]),Double.parseDouble(split[1]));
            mLatLngs.add(latLng);
        }
        aMap.setMapTextZIndex(3);

        drawLineOnMap(mLatLngs);
        // This needs at least one parsed point; with two or more the line was already drawn.
        aMap.moveCamera(CameraUpdateFactory.newLatLng(mLatLngs.get(0)));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        mStartTime.setText(line.starttime);
        mEndTime.setText(line.endtime);
        mUseTime.setText(line.usetime);
        mDistance.setText(line.distance);
        mKcal.setText(line.calorie);
        mSpeed.setText(line.averagespeed);
    }

    @Override
    protected void bindListener() {
        mBack.setOnClickListener(this);
    }

    @Override
    protected void bindViews() {
        mBack = (ImageView) findViewById(R.id.activity_track_history_line_back);

        mStartTime = (TextView) findViewById(R.id.activity_track_history_start_time);
        mEndTime = (TextView) findViewById(R.id.activity_track_history_end_time);
        mUseTime = (TextView) findViewById(R.id.activity_track_history_use_time);
        mDistance = (TextView) findViewById(R.id.activity_track_history_distance);
        mKcal = (TextView) findViewById(R.id.activity_track_history_kcal);
        mSpeed = (TextView) findViewById(R.id.activity_track_history_speed);

        if (aMap == null) {
            aMap = mMapView.getMap();
        }
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_track_history_line);
        mMapView = (MapView) findViewById(R.id.activity_track_history_line_map);
        // The MapView needs its own onCreate with the saved state before getMap is used in
        // bindViews.
        mMapView.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_track_history_line_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mMapView.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState
        mMapView.onSaveInstanceState(outState);
    }

    public void drawLineOnMap(List<LatLng> list) {
        // One point or none draws neither a line nor any markers.
        if (list.size() > 1) {
            PolylineOptions polt = new PolylineOptions();
            for ( int i= 0; i < list.size(); i++) {
                polt.add(list.get(i));
                // Only index 0 gets the start marker and only the last index gets the end marker;
                // with 4 points, indexes 1 and 2 just extend the line.
                if (i == 0) {
                    drawMarkers(list.get(i), R.drawable.ic_track_history_start);
                } else if ((i == list.size() / 2 || i == list.size() / 2 + 0.5) && i != list.size() - 1) {
                } else if (i == list.size() - 1) {
                    drawMarkers(list.get(i), R.drawable.ic_track_history_end);
                }
            }
            // 20 px wide, geodesic and blue, added once after all points are in.
            polt.width(20).geodesic(true).color(Color.BLUE);
            aMap.addPolyline(polt);
        }
    }

    public void drawMarkers(LatLng latLng, int resource) {
        Marker marker = aMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(resource)));
        marker.showInfoWindow();
    }
}
