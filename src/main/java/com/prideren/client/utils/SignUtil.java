/*
 * Builds the query suffix that request bodies end with. The suffix holds the app type 1, the app
 * version name (or "1.0" if it cannot be read), a millisecond timestamp and an MD5 sign.
 */
package com.prideren.client.utils;

import android.content.pm.PackageInfo;

import com.prideren.client.application.MyApplication;

public class SignUtil {

	public static String getSin() {
		String versionName = "1.0";
        try {
            PackageInfo pinfo = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
        }
		// The same time value goes into both the signed input and the timestamp field, so the two
		// always match.
		long time = System.currentTimeMillis();
		String input = time + "YOUR_SIGN_SALT" + MyApplication.getContext().getUserID();
		return "&appType=1&version=" + versionName + "&timestamp=" + time + "&sign=" + MD5Util.encode(input);
	}
}
