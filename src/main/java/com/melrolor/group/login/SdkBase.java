/*
 * Defines the entry points a login implementation must supply and forwards lifecycle, payment,
 * reporting and permission events to the loaded plugins and the channel. Where a method reaches
 * both, PluginManager is called before the channel; reporting, focus and configuration changes go
 * to the channel only. The permission list used at login is kept in SdkCache as one
 * semicolon-joined string under result_permissions.
 */
package com.melrolor.group.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.core.SdkInitializer;
import com.melrolor.group.plugin.PluginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SdkBase {

    public abstract void initWithCallback(Activity activity, TYCallback callback);

    public abstract void initSdk(Activity activity);

    /**
     * Optional: the default ignores account login, and LoginSdk overrides it.
     */
    public void loginWithAccount(Activity activity, String username, JSONArray accountParams) {
    }

    public abstract void onExtraData(Activity activity, JSONObject extraParam);

    public abstract void onSessionStart(Activity activity);

    public abstract void onSessionEnd(Activity activity);

    public void onPay(Context wrapper, JSONObject paymentParam) {
        PluginManager.getInstance.onPay(wrapper, paymentParam);
        // The Context must be an Activity because it is cast for the channel. The plugins see the
        // payment first.
        SdkInitializer.getInstance.getChannel().pay2((Activity) wrapper, paymentParam);
    }

    public void reportData(Context context, JSONObject params) {
        SdkInitializer.getInstance.getChannel().reportData(context, params);
    }

    public void onSdkEvent(Activity activity, int key) {
        // The event key is passed unchanged to the channel's showAntiIndulgence.
        SdkInitializer.getInstance.getChannel().showAntiIndulgence(activity, key);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // The lifecycle methods from here on call every plugin first and then the channel's
        // matching method. Focus and configuration changes reach the channel only.
        PluginManager.getInstance.onCreate(activity, savedInstanceState);
        SdkInitializer.getInstance.getChannel().onCreate2(activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        PluginManager.getInstance.onStart(activity);
        SdkInitializer.getInstance.getChannel().onStart2(activity);
    }

    public void onResume(Activity activity) {
        PluginManager.getInstance.onResume(activity);
        SdkInitializer.getInstance.getChannel().onResume2(activity);
    }

    public void onPause(Activity activity) {
        PluginManager.getInstance.onPause(activity);
        SdkInitializer.getInstance.getChannel().onPause2(activity);
    }

    public void onStop(Activity activity) {
        PluginManager.getInstance.onStop(activity);
        SdkInitializer.getInstance.getChannel().onStop2(activity);
    }

    public void onDestroy(Activity activity) {
        PluginManager.getInstance.onDestroy(activity);
        SdkInitializer.getInstance.getChannel().onDestroy2(activity);
    }

    public void onRestart(Activity activity) {
        PluginManager.getInstance.onRestart(activity);
        SdkInitializer.getInstance.getChannel().onRestart2(activity);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        SdkInitializer.getInstance.getChannel().onWindowFocusChanged(activity, hasFocus);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        SdkInitializer.getInstance.getChannel().onConfigurationChanged(activity, newConfig);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        PluginManager.getInstance.onNewIntent(activity, intent);
        SdkInitializer.getInstance.getChannel().onNewIntent2(activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        PluginManager.getInstance.onActivityResult(activity, requestCode, resultCode, data);
        SdkInitializer.getInstance.getChannel().onActivityResult2(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PluginManager.getInstance.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        SdkInitializer.getInstance.getChannel().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * Joins the entries with ';' and no trailing separator: {"a", "b"} gives "a;b". An empty array
     * joins to an empty string, which is not stored, so any earlier cached list stays. A null
     * element is appended as "null".
     */
    public void saveResultPermissions(Context context, String[] permissions) {
        String s = "";
        for (int i = 0; i < permissions.length; i++) {
            s = s + permissions[i];
            if (i < (permissions.length - 1)) {
                s = s + ";";
            }
        }
        if (!TextUtils.isEmpty(s)) {
            SdkCache.CACHE.put("result_permissions", s);
        }
    }

    public String[] getResultPermissions() {
        // Reads back the list saveResultPermissions wrote: "a;b" splits into {"a", "b"}. With
        // nothing cached, the two default permissions are returned.
        String cached = SdkCache.CACHE.get("result_permissions");
        if (!TextUtils.isEmpty(cached)) {
            return cached.split(";");
        } else {
            return new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

    }

    public void onPermissionsRequest(Activity activity, String[] neededPermissions) {
        // URL parameters are built from the application context first; then the plugins and the
        // channel receive the permission list.
        SdkCache.CACHE.buildUrlParameter(activity.getApplicationContext());
        PluginManager.getInstance.onPermissionsRequest(activity, neededPermissions);
        SdkInitializer.getInstance.getChannel().setResultPermissions(activity, neededPermissions);
    }
}
