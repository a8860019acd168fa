package com;

import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device identifiers, handed on to the platform calls.
 */
public class Stack {

    @SuppressWarnings("deprecation")
    public static String getDeviceId(TelephonyManager manager) {
        return manager.getDeviceId();
    }

    public static String secureGetString(ContentResolver resolver, String name) {
        return Settings.Secure.getString(resolver, name);
    }
}
