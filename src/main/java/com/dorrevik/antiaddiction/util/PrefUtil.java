/*
 * Process-wide wrapper over the private preferences file daa_pref, created once under a lock and
 * then shared for string reads and writes.
 */
package com.dorrevik.antiaddiction.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
    private static PrefUtil instance;
    private final SharedPreferences preferences;

    private PrefUtil(Context context) {
        // Uses the application context so the singleton does not keep the first caller's activity
        // alive.
        preferences = context.getApplicationContext().getSharedPreferences("daa_pref", Context.MODE_PRIVATE);
    }

    public static synchronized PrefUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PrefUtil(context);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void saveString(String key, String value) {
        // apply writes to disk in the background; getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }
}
