/*
 * Records every polyline and marker drawn on an AMap and then passes each call to the real map, so
 * tests can read back what the app drew. clear() empties both records in place as well as the real
 * map; holders of the lists see them emptied. The reflector's direct calls reach the real methods
 * without re-entering this shadow.
 */
package com.prideren.client.track;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/** Keeps what the app drew on a real AMap (which renders nothing here), then calls the real map. */
@Implements(AMap.class)
public class ShadowAMap {
    @RealObject
    private AMap real;
    public final List<List<LatLng>> lines = new ArrayList<>();
    public final List<Marker> markers = new ArrayList<>();

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        // The points are copied when drawn, so later changes to the options leave the record
        // alone.
        lines.add(new ArrayList<>(options.getPoints()));
        return reflector(AMapReflector.class, real).addPolyline(options);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        // The real map's marker is kept, so getPosition() in tests returns the position it was
        // drawn at.
        Marker marker = reflector(AMapReflector.class, real).addMarker(options);
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected void clear() {
        lines.clear();
        markers.clear();
        reflector(AMapReflector.class, real).clear();
    }

    @ForType(AMap.class)
    interface AMapReflector {
        /**
         * Direct calls run the original method, not this shadow again, which would recurse
         * forever.
         */
        @Direct
        Polyline addPolyline(PolylineOptions options);

        @Direct
        Marker addMarker(MarkerOptions options);

        @Direct
        void clear();
    }
}
