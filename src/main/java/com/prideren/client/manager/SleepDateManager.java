package com.prideren.client.manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the band's 0x43 detail frames per day until they are uploaded (UploadSleepData sends
 * getDate4JSON() as "sleepdatas").
 *
 * Frame layout read here (16 bytes): byte 0 = 0x43, bytes 2-4 = date as BCD yy mm dd, byte 5 =
 * slot of the day (0-95, 15 minutes each). The whole frame is kept as hex, one per slot, so a day
 * fetched again replaces its frames instead of adding copies.
 */
public class SleepDateManager {

    private static SleepDateManager instance;

    /** "yyyy-MM-dd" to (slot to frame as hex), both in ascending order. */
    private final TreeMap<String, TreeMap<Integer, String>> days = new TreeMap<String, TreeMap<Integer, String>>();

    /** What getDate4JSON handed out, kept until clearJSON. */
    private JSONArray json;

    /**
     * Created on first use; synchronized so concurrent callers share one instance.
     */
    public static synchronized SleepDateManager getInstance() {
        if (instance == null) {
            instance = new SleepDateManager();
        }
        return instance;
    }

    /** Stores one 0x43 frame as received in HistoryDataListener.getOneDayHistoryData. */
    public synchronized void addSleepData(byte[] frame) {
        // Null, short or non-0x43 frames are dropped silently; longer frames are kept whole, but
        // only the first 16 bytes' layout is read.
        if (frame == null || frame.length < 16 || frame[0] != 0x43) {
            return;
        }
        // Each BCD byte prints as its two digits, so 0x12 becomes "12"; the year gets a "20"
        // prefix.
        String date = "20" + hex(frame[2]) + "-" + hex(frame[3]) + "-" + hex(frame[4]);
        TreeMap<Integer, String> day = days.get(date);
        if (day == null) {
            day = new TreeMap<Integer, String>();
            days.put(date, day);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) {
            sb.append(hex(b));
        }
        // The mask reads the slot byte as unsigned; a second frame for the same slot replaces the
        // first.
        day.put(frame[5] & 0xff, sb.toString());
        // Any payload already built is now stale and is rebuilt on the next getDate4JSON.
        json = null;
    }

    /**
     * [{"date":"2024-05-01","frames":["43002405010...", ...]}, ...], days and slots in ascending
     * order. The same array is returned until clearJSON or new data.
     */
    public synchronized JSONArray getDate4JSON() {
        // Callers share this cached array until new data or clearJSON, so changes they make to it
        // carry over.
        if (json == null) {
            json = new JSONArray();
            for (Map.Entry<String, TreeMap<Integer, String>> e : days.entrySet()) {
                JSONObject day = new JSONObject();
                JSONArray frames = new JSONArray();
                for (String f : e.getValue().values()) {
                    frames.put(f);
                }
                try {
                    day.put("date", e.getKey());
                    day.put("frames", frames);
                } catch (JSONException ignored) {
                }
                json.put(day);
            }
        }
        return json;
    }

    /** Drops the stored frames (after a successful upload, or on logout). */
    public synchronized void clearData() {
        days.clear();
        json = null;
    }

    /** Drops the built upload payload (after every upload attempt); the frames stay. */
    public synchronized void clearJSON() {
        json = null;
    }

    private static String hex(byte b) {
        return String.format("%02X", b & 0xff);
    }
}
