/*
 * Holds the text of a location-service permission name as a constant in a nested permission class.
 */
package com.prideren.client;

public final class Manifest {
    public static final class permission {
        /**
         * 百度地图权限
         */
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
