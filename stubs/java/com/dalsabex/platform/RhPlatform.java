package com.dalsabex.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

/**
 * RH platform stand-in (a sign-in and billing service that can't be had). Each call answers on
 * the main thread through the listener the channel adapter set: init succeeds, login signs in an
 * account derived from the device, logout succeeds and pay always answers unpaid. It has no exit
 * dialog of its own (hasExitGameDialog answers false), so the adapter exits without calling exit.
 */
public class RhPlatform {
    private static final String TAG = "RhPlatform";
    private static final RhPlatform INSTANCE = new RhPlatform();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SDKEvent.InitListener initListener;
    private SDKEvent.LoginListener loginListener;
    private SDKEvent.LogoutListener logoutListener;
    private SDKEvent.SwitchAccountListener switchAccountListener;
    private SDKEvent.ExitListener exitListener;
    private SDKEvent.PayListener payListener;

    public static RhPlatform getInstance() {
        return INSTANCE;
    }

    public void setInitListener(SDKEvent.InitListener listener) {
        initListener = listener;
    }

    public void setLoginListener(SDKEvent.LoginListener listener) {
        loginListener = listener;
    }

    public void setLogoutListener(SDKEvent.LogoutListener listener) {
        logoutListener = listener;
    }

    public void setSwitchAccountListener(SDKEvent.SwitchAccountListener listener) {
        switchAccountListener = listener;
    }

    public void setExitListener(SDKEvent.ExitListener listener) {
        exitListener = listener;
    }

    public void setPayListener(SDKEvent.PayListener listener) {
        payListener = listener;
    }

    public void init(Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                initListener.onInitSuccessed();
            }
        });
    }

    public void login(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String account = "rh" + Integer.toHexString((androidId + activity.getPackageName()).hashCode());
        Log.d(TAG, "login " + account);
        handler.post(new Runnable() {
            @Override
            public void run() {
                loginListener.onLoginSuccessed(account);
            }
        });
    }

    public void logout(Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logoutListener.onLogoutSuccess();
            }
        });
    }

    public void pay(Activity activity, String orderId, String goodsName, double price) {
        Log.d(TAG, "pay " + orderId + " " + goodsName + " " + price);
        handler.post(new Runnable() {
            @Override
            public void run() {
                payListener.onPayFailed("unpaid");
            }
        });
    }

    public boolean hasExitGameDialog() {
        return false;
    }

    public void exit(Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                exitListener.onExited(true);
            }
        });
    }
}
