/*
 * Reads one boolean setting for the current device when initialize runs and keeps it in a static
 * Entry that getEntry hands out. An entry under the exact Build.MODEL name wins over the "default"
 * one. Any failure is logged and leaves hardware acceleration off.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * Per-device settings, read from assets/devicelist.json: the entry named by Build.MODEL, or the
 * "default" entry.
 */
public class DeviceList {

    private static final String TAG = DeviceList.class.getSimpleName();
    private static final String FILE_NAME = "devicelist.json";

    public static class Entry {
        public boolean hardwareAccelerationEnabled;
    }

    private static Entry sEntry = new Entry();

    public static void initialize(Context context) {
        // Reset first, so a failed read leaves false rather than the result of an earlier call.
        sEntry = new Entry();
        try {
            JSONObject list = new JSONObject(Utils.readAsset(context, FILE_NAME));
            JSONObject entry = list.optJSONObject(Build.MODEL);
            if (entry == null) {
                entry = list.getJSONObject("default");
            }
            sEntry.hardwareAccelerationEnabled = entry.getBoolean("hardwareAccelerationEnabled");
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + FILE_NAME + ": " + e);
        }
    }

    public static Entry getEntry() {
        return sEntry;
    }
}
