/*
 * Returns a random UUID stored in PrefUtil under one key, creating and saving a new one on the
 * first call or whenever the stored value is empty.
 */
package com.dorrevik.antiaddiction.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A UUID made once and kept in the SDK's preferences.
 */
public class DeviceUUIDUtil {
    private static final String KEY_UUID = "daa_device_uuid";

    public static String getDeviceUUID(Context context) {
        PrefUtil pref = PrefUtil.getInstance(context);
        String uuid = pref.getString(KEY_UUID, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            pref.saveString(KEY_UUID, uuid);
        }
        return uuid;
    }
}
