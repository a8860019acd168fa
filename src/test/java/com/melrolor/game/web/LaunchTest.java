package com.melrolor.game.web;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStarts() {
        Activity a = Robolectric.buildActivity(com.dalsabex.SplashActivity.class).setup().get();
        assertNotNull(a);
    }
}
