package com.melrolor.plugin.ad;

import android.app.Application;

import com.melrolor.group.plugin.PluginBase;

/** An ad plugin whose name starts with "i", as PluginManager finds it by the cached setting. */
public class IconPlugin extends PluginBase {
    /**
     * Static so a test can read what init was given after the SDK ran the plugin.
     */
    public static String params;

    @Override
    public void init(Application application, String params) {
        super.init(application, params);
        IconPlugin.params = params;
    }
}
