/*
 * Resets by reflection the private instance fields of the SdkCache singleton, static fields of
 * MainActivity, PrefUtil and BasePlugin, and a superclass field of the current channel, then
 * reruns SdkInitializer.init on Robolectric's new application. The helpers look up a field
 * declared on the exact runtime class, or for setSuper its direct superclass only, and switch off
 * the access check before reading or writing.
 */
package support;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.core.SdkInitializer;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric makes a new application for each test but keeps the classes, so the SDKs'
 * process-wide singletons would carry one test's state into the next. This clears them, as a new
 * process would, and runs the application's SDK start again.
 */
public final class Fresh {
    private Fresh() {
    }

    /**
     * The resets run before init, so init rebuilds from empty state; cacheMap is cleared in place
     * because the map object itself is kept.
     */
    public static Application app() throws Exception {
        set(SdkCache.CACHE, "settingPrefs", null);
        set(SdkCache.CACHE, "loginPrefs", null);
        ((Map<?, ?>) get(SdkCache.CACHE, "cacheMap")).clear();
        setStatic(Class.forName("com.melrolor.game.web.MainActivity"), "activeActivity", null);
        setStatic(Class.forName("com.melrolor.game.web.MainActivity"), "initialized", false);
        setStatic(Class.forName("com.dorrevik.antiaddiction.util.PrefUtil"), "instance", null);
        setStatic(Class.forName("com.melrolor.group.plugin2.BasePlugin"), "pendingType", 0);
        // Uses the channel from the previous init, whose loadingDialog is declared on its direct
        // superclass, hence setSuper.
        setSuper(SdkInitializer.getInstance.getChannel(), "loadingDialog", null);
        Application app = RuntimeEnvironment.getApplication();
        SdkInitializer.getInstance.init(app);
        return app;
    }

    /**
     * getDeclaredField sees only the runtime class's own fields, so a field inherited from a
     * superclass throws NoSuchFieldException here.
     */
    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static void setSuper(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getSuperclass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The null target is what Field.set takes for a static field.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
