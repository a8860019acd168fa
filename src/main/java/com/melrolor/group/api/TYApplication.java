/*
 * Application entry point: after the base class's own onCreate, it initializes SdkInitializer with
 * this application, then registers one ActivityLifecycleListener that receives every activity's
 * lifecycle events.
 */
package com.melrolor.group.api;

import com.melrolor.group.core.SdkInitializer;
import com.melrolor.group.listener.ActivityLifecycleListener;
import com.quicksdk.QuickSdkApplication;

public class TYApplication extends QuickSdkApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        SdkInitializer.getInstance.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }
}
