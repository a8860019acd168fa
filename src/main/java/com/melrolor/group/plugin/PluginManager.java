/*
 * Loads ad plugins by reflection and passes SDK events on to them. The enum's single constant
 * holds a map of plugin objects keyed by class name. initPlugins reads the ad_sdk_setting string
 * from SdkCache, turns its first pipe-separated field into a class name and loads that one plugin
 * with a JSON parameter string. Each remaining method walks the map and calls the matching
 * PluginBase hook on every plugin, so before initPlugins they do nothing. The map is a HashMap, so
 * plugins are called in no fixed order.
 */
package com.melrolor.group.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.callback.ApiClient;
import com.melrolor.group.crypto.SdkLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public enum PluginManager {

    /**
     * Sole constant, giving one shared manager for the process.
     */
    getInstance;

    /**
     * Keyed by fully qualified class name; loading the same class again replaces its entry.
     */
    private HashMap<String, PluginBase> plugins;

    private PluginManager() {
        plugins = new HashMap<>();
    }

    public void initPlugins(Application application) {
        String setting = SdkCache.CACHE.get("ad_sdk_setting");
        // A missing or empty setting leaves the map unchanged.
        if (!TextUtils.isEmpty(setting)) {
            String[] sdkSetting = setting.split("\\|");
            if (sdkSetting.length > 0) {
                // Only the first field names the plugin; the whole string is still passed as
                // sdk_setting.
                String name = toPluginClassName(sdkSetting[0]);
                if (!TextUtils.isEmpty(name)) {
                    try {
                        // The object holds one entry, so the loop loads exactly one plugin.
                        // Example: setting "foo|x" loads com.melrolor.plugin.ad.FooPlugin with
                        // {"sdk_setting":"foo|x","channel_id":...}.
                        JSONObject plugin = new JSONObject();
                        JSONObject param = new JSONObject();
                        param.put("sdk_setting", setting);
                        param.put("channel_id", ApiClient.API.getChannelId());
                        plugin.put(name, param.toString());
                        Iterator<String> keys = plugin.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            loadPlugin(application, key, plugin.optString(key));
                        }
                    } catch (JSONException e) {
                        // Only the JSON building can throw here, and nothing is loaded when it
                        // does.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Upper-cases the first letter and wraps it in the package and suffix: "foo" becomes
     * "com.melrolor.plugin.ad.FooPlugin". Null or empty input is returned unchanged.
     */
    private String toPluginClassName(String plugin) {
        String pluginClass = plugin;
        if (!TextUtils.isEmpty(plugin)) {
            // Locale.ROOT keeps the upper-casing the same whatever the device language.
            String firstLetter = plugin.substring(0, 1).toUpperCase(Locale.ROOT);
            pluginClass = "com.melrolor.plugin.ad." + firstLetter + plugin.substring(1) + "Plugin";
        }
        return pluginClass;
    }

    private PluginBase loadPlugin(Application application, String pluginClass, String params) {
        PluginBase plugin = createPlugin(pluginClass);
        if (plugin != null) {
            // The plugin is registered before init runs, so an exception from init leaves it in
            // the map. A null from createPlugin registers nothing and returns null.
            plugins.put(pluginClass, plugin);
            plugin.init(application, params);
        }
        return plugin;
    }

    private PluginBase createPlugin(String pluginClass) {
        PluginBase plugin = null;
        if (TextUtils.isEmpty(pluginClass)) {
            SdkLog.logDebug("插件类名错误==" + pluginClass);
        } else {
            Class<?> clazz = null;
            // Prefer a static getInstance() factory, fall back to the no-arg constructor
            try {
                clazz = Class.forName(pluginClass);
                // getDeclaredMethod finds only a method declared by the class itself, not an
                // inherited one, and invoke with a null target needs that method to be static.
                Method getInstance = clazz.getDeclaredMethod("getInstance");
                getInstance.setAccessible(true);
                plugin = (PluginBase) getInstance.invoke(null);
            } catch (ClassNotFoundException e) {
                // A missing class yields null and is only logged.
                SdkLog.logDebug("插件不存在: do not find " + pluginClass);
            } catch (NoSuchMethodException e) {
                try {
                    // This needs a no-arg constructor the caller can access; any failure gives
                    // null.
                    plugin = (PluginBase) clazz.newInstance();
                } catch (Exception e1) {
                    plugin = null;
                    SdkLog.logDebug("glass.newInstance(): do not find " + pluginClass);
                }
            } catch (IllegalAccessException e) {
                // Access or invocation failures of getInstance also leave plugin null.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // The result, which may be null, is logged for every non-empty name.
            SdkLog.logDebug(pluginClass + "---plugin---" + plugin);
        }
        return plugin;
    }

    public void onActivityCreate(Activity act) {
        // Each method below calls every registered plugin in turn. An exception from one
        // propagates, and the plugins after it in iteration order are not called.
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onActivityCreate(act);
        }
    }

    public void notifyLogin(int code, JSONObject object) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            // LoginSdk calls this after each successful login, after the game's callback.
            plugins.get(key).notifyLogin(code, object);
        }
    }

    public void onLogout() {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            // LoginSdk.onError calls this after the cached user data is cleared.
            plugins.get(key).onLogout();
        }

    }

    public void notifyInit(int code) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            // LoginSdk.onCancel passes its cancel code here.
            plugins.get(key).notifyInit(code);
        }
    }

    public void onPay(Context act, JSONObject object) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            // SdkBase.onPay calls this before handing the payment to the channel.
            plugins.get(key).onPay(act, object);
        }
    }

    public void onCreate(Activity act, Bundle savedInstanceState) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onCreate(act, savedInstanceState);
        }

    }

    public void onStart(Activity act) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onStart(act);
        }
    }

    public void onResume(Activity act) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onResume(act);
        }

    }

    public void onPause(Activity act) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onPause(act);
        }

    }

    public void onStop(Activity act) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onStop(act);
        }

    }

    public void onDestroy(Activity act) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onDestroy(act);
        }

    }

    public void onRestart(Activity act) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onRestart(act);
        }

    }

    public void onNewIntent(Activity act, Intent intent) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onNewIntent(act, intent);
        }

    }

    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onActivityResult(act, requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(Activity act, int requestCode,
                                           String[] permissions, int[] grantResults) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            plugins.get(key).onRequestPermissionsResult(act, requestCode, permissions, grantResults);
        }

    }

    public void onPermissionsRequest(Activity activity, String[] permissions) {
        Set<String> keys = plugins.keySet();
        for (String key : keys) {
            // Reached through SdkBase.onPermissionsRequest when a login starts.
            plugins.get(key).onPermissionsRequest(activity, permissions);
        }
    }
}
