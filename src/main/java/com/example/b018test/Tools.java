package com.example.b018test;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.Locale;

public class Tools {

    /**
     * Device number used by SendData's frame builders. 0 is the plain B018 protocol (0x69 live
     * heart rate); any other value takes the "Plus" branches of ActivityTrackerManager. 6 is the
     * device whose live heart rate goes through 0x19 / 0x2c.
     */
    public static int DeviceType = 6;

    /** Seconds as "HH:mm:ss"; hours go past 24 rather than wrapping. */
    public static String sec2Time(int seconds) {
        // Negative input is clamped to 0. Example: 90061 gives "25:01:01".
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Name or text as UTF-8 for the device-7 frames (SendData sends up to 12 bytes in a 16-byte
     * frame, longer text as a longer frame). Never null: null gives an empty array.
     */
    public static byte[] getNameValue(String name) {
        if (name == null) {
            return new byte[0];
        }
        // The byte count can exceed the char count: each CJK character takes 3 bytes, so four of
        // them give 12.
        return name.getBytes(Charset.forName("UTF-8"));
    }

    /** Phone number as ASCII bytes. Never null: null gives an empty array. */
    public static byte[] getNumberValue(String phone) {
        if (phone == null) {
            return new byte[0];
        }
        // Characters outside ASCII become '?' bytes.
        return phone.getBytes(Charset.forName("US-ASCII"));
    }

    /**
     * Display name of the contact with this number, or null when there is none or the lookup is
     * not possible (no permission, no contacts provider).
     */
    public static String getPeople(String phone, Context context) {
        if (TextUtils.isEmpty(phone) || context == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Encoded, so "+" and spaces in the number stay within one path segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // When several contacts share the number, the first row wins.
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // SecurityException without READ_CONTACTS, or no provider.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
