/*
 * Helpers for AMap location results. getLocationStr formats a result as multi-line text, and
 * getLocationLatLng turns it into a map coordinate.
 */
package com.prideren.client.utils;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;

/**
 * 定位结果处理工具
 * 
 */
public class TrackUtil {

	public static final int MSG_LOCATION_START = 0;

	public static final int MSG_LOCATION_FINISH = 1;

	public static final int MSG_LOCATION_STOP = 2;

	/**
	 * Returns null for a null location. Otherwise, the error code picks a success report or a
	 * failure report. The method is synchronized on TrackUtil.class and shares that lock with
	 * getLocationLatLng.
	 */
	public synchronized static String getLocationStr(AMapLocation location) {
		if (null == location) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
			sb.append("定位成功" + "\n");
			sb.append("定位类型: " + location.getLocationType() + "\n");
			sb.append("经    度    : " + location.getLongitude() + "\n");
			sb.append("纬    度    : " + location.getLatitude() + "\n");
			sb.append("精    度    : " + location.getAccuracy() + "米" + "\n");
			sb.append("提供者    : " + location.getProvider() + "\n");


			// The provider is compared with "gps" ignoring case. GPS results add speed, bearing
			// and satellite count, and other providers add the country-to-POI address fields.
			if (location.getProvider().equalsIgnoreCase(
					"gps")) {
				// 以下信息只有提供者是GPS时才会有
				sb.append("速    度    : " + location.getSpeed() + "米/秒" + "\n");
				sb.append("角    度    : " + location.getBearing() + "\n");
				// 获取当前提供定位服务的卫星个数
				sb.append("星    数    : "
						+ location.getSatellites() + "\n");
			} else {
				// 提供者是GPS时是没有以下信息的
				sb.append("国    家    : " + location.getCountry() + "\n");
				sb.append("省            : " + location.getProvince() + "\n");
				sb.append("市            : " + location.getCity() + "\n");
				sb.append("城市编码 : " + location.getCityCode() + "\n");
				sb.append("区            : " + location.getDistrict() + "\n");
				sb.append("区域 码   : " + location.getAdCode() + "\n");
				sb.append("地    址    : " + location.getAddress() + "\n");
				sb.append("兴趣点    : " + location.getPoiName() + "\n");
			}
		} else {
			// 定位失败
			sb.append("定位失败" + "\n");
			// A failure report lists the error code, the error info and the location detail.
			sb.append("错误码:" + location.getErrorCode() + "\n");
			sb.append("错误信息:" + location.getErrorInfo() + "\n");
			sb.append("错误描述:" + location.getLocationDetail() + "\n");
		}
		//解析定位结果
		return sb.toString();
	}


	/**
	 * Latitude goes first, as the LatLng constructor takes it. Unlike getLocationStr, this method
	 * has no null check on location.
	 */
	public synchronized static LatLng getLocationLatLng(AMapLocation location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
}
