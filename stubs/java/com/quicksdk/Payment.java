package com.quicksdk;

import android.app.Activity;

import com.dalsabex.platform.RhPlatform;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

/**
 * QuickSDK stand-in (a sign-in and billing service that can't be had): pay hands the order to the
 * RH platform, whose pay listener in the channel adapter reports the result.
 */
public class Payment {
    private static final Payment INSTANCE = new Payment();

    public static Payment getInstance() {
        return INSTANCE;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        RhPlatform.getInstance().pay(activity, orderInfo.getCpOrderID(), orderInfo.getGoodsName(), orderInfo.getPrice());
    }
}
