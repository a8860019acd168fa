package com.quicksdk;

import android.app.Activity;

import com.dalsabex.platform.RhPlatform;
import com.quicksdk.entity.GameRoleInfo;

/**
 * QuickSDK stand-in (a sign-in and billing service that can't be had): login and logout go to the
 * RH platform, whose listeners in the channel adapter report back; the reported role is kept.
 */
public class User {
    private static final User INSTANCE = new User();

    private GameRoleInfo gameRoleInfo;
    private boolean createRole;

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        RhPlatform.getInstance().login(activity);
    }

    public void logout(Activity activity) {
        RhPlatform.getInstance().logout(activity);
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreateRole) {
        gameRoleInfo = roleInfo;
        createRole = isCreateRole;
    }

    public GameRoleInfo getGameRoleInfo() {
        return gameRoleInfo;
    }

    public boolean isCreateRole() {
        return createRole;
    }
}
