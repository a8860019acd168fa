/*
 * Remembers the most recently created or resumed activity in a static weak reference, which
 * getTopActivity returns, or null once that activity is cleared or collected. Only those two
 * callbacks replace the reference; destruction clears it and the other callbacks leave it alone.
 */
package com.melrolor.group.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity in front, for the SDK's own dialogs.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private static WeakReference<Activity> top = new WeakReference<>(null);

    public static Activity getTopActivity() {
        return top.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        top = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        top = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the one held, so destroying an older activity
        // after a newer one has resumed keeps the newer one.
        if (top.get() == activity) {
            top = new WeakReference<>(null);
        }
    }
}
