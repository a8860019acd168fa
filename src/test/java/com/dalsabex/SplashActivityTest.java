/*
 * Robolectric tests of SplashActivity's launch flow. After its image frames play, it asks only for
 * the dangerous permissions it lacks. It then starts the activity named by the RH_GAME_ACTIVITY
 * meta-data and finishes, or shows a toast when that class cannot be found. The first test
 * registers permission info so dangerous and normal permissions can be told apart. The second
 * grants the permissions up front and points the meta-data at a class that does not exist. Both
 * advance the main looper 4200 ms to get past the frames.
 */
package com.dalsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import support.MainLooper;

/** The RH splash launcher: frames, dangerous permissions, then the RH_GAME_ACTIVITY. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsFramesAsksDangerousPermissionsAndOpensTheGameActivity() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // INTERNET is registered as normal and READ_PHONE_STATE as dangerous, so the expected
        // request below holds only the latter.
        for (String name : new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = name.equals(Manifest.permission.INTERNET)
                    ? PermissionInfo.PROTECTION_NORMAL : PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(pm).addPermissionInfo(info);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = splash.findViewById(splash.getResources().getIdentifier("rh_splash_img", "id", splash.getPackageName()));
        // By 4200 ms the image is expected to show the last frame, rh_splash_1.
        MainLooper.idleFor(4200);
        int lastFrame = splash.getResources().getIdentifier("rh_splash_1", "drawable", splash.getPackageName());
        assertEquals(lastFrame, shadowOf(image.getDrawable()).getCreatedFromResId());

        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked));
        // Even a denied answer is expected to lead on to the game activity and finish the splash.
        splash.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("com.melrolor.game.web.SplashActivity",
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withPermissionsHeldAndNoGameClassItShowsTheToast() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class);
        ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        // Points the splash's own meta-data at an absent class, so the launch has to fall back to
        // the toast.
        info.metaData.putString("RH_GAME_ACTIVITY", "com.melrolor.game.web.Missing");
        shadowOf(pm).addOrUpdateActivity(info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        MainLooper.idleFor(4200);
        // With both permissions already granted, no request is made and, because the class is
        // missing, nothing is started.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        assertEquals("游戏界面没有配置或配置错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
