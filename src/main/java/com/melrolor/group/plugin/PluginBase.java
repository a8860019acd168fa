/*
 * Base type for ad plugins, which PluginManager creates by reflection and calls for each event it
 * passes on. Every hook does nothing by default, so a plugin overrides only the ones it needs.
 * init parses the parameter string from PluginManager into fields and a fixed-shape JSONArray.
 */
package com.melrolor.group.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melrolor.group.crypto.SdkLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginBase {

    private JSONArray initParams;
    private String[] sdkSettings;
    private String channelId;

    /**
     * Writes to Logcat under a fixed tag, and only when SdkLog reports debug mode.
     */
    protected void log(String string) {
        if (SdkLog.isDebug()) {
            Log.d("gzyx_sdk_ad", string);
        }
    }

    /**
     * params is a JSON string carrying "sdk_setting" and "channel_id". initParams always ends with
     * twelve entries; only the third holds data.
     */
    public void init(Application application, String params) {
        log("initPlugin----activity--" + getClass().getSimpleName());

        initParams = new JSONArray();
        initParams.put("bn");
        initParams.put("");

        String setting = "";
        // On a parse error or a missing key, setting stays empty unless it was already read, and
        // the fields not yet reached keep their previous values.
        try {
            JSONObject param = new JSONObject(params);
            setting = param.getString("sdk_setting");
            // The pipe is escaped because split takes a regex: "foo|x" gives {"foo", "x"}.
            sdkSettings = setting.split("\\|");
            channelId = param.getString("channel_id");
            log("initPlugin----Setting.length=" + sdkSettings.length + "--Channel_id=" + channelId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The third entry is the raw setting string, or empty when parsing failed before it was
        // read.
        initParams.put(setting);
        initParams.put("");
        initParams.put("");
        initParams.put("");
        initParams.put("");
        initParams.put("");
        initParams.put("");
        initParams.put("");
        initParams.put("");
    }

    public void onActivityCreate(Activity activity) {

    }

    /**
     * The default only logs the call.
     */
    public void notifyLogin(int code, JSONObject object) {
        SdkLog.logDebug("---Plugin----loginNotify--");
    }

    public void onLogout() {

    }

    public void notifyInit(int code) {
    }

    public void onPay(Context act, JSONObject object) {

    }

    public void onCreate(Activity act, Bundle savedInstanceState) {

    }

    public void onStart(Activity act) {

    }

    public void onResume(Activity act) {

    }

    public void onPause(Activity act) {

    }

    public void onStop(Activity act) {

    }

    public void onDestroy(Activity act) {

    }

    public void onRestart(Activity act) {

    }

    public void onNewIntent(Activity act, Intent intent) {

    }

    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {

    }


    public void onRequestPermissionsResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onPermissionsRequest(Activity activity, String[] permissions) {

    }

}
