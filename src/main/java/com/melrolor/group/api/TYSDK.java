/*
 * Single public entry point for the game. The enum's one constant picks an SdkBase implementation
 * once, when API is first touched, and each call after that logs a debug line and forwards to it.
 * Login, payment, reporting, account switching, exit and the host activity's lifecycle all take
 * this path. User info and the OAID do not go through the delegate and are read from or written to
 * SdkCache directly. Signing goes through ApiClient.
 */
package com.melrolor.group.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.callback.ApiClient;
import com.melrolor.group.crypto.ReflectUtil;
import com.melrolor.group.crypto.SdkLog;
import com.melrolor.group.login.LoginSdk;
import com.melrolor.group.login.SdkBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum TYSDK {
    API;

    /**
     * Assigned once in the constructor and never replaced, so every call in the process reaches
     * the same delegate.
     */
    private SdkBase sdk;

    TYSDK() {
        sdk = createSdk();
    }

    // 优先使用反射加载的实现，否则使用默认实现
    private SdkBase createSdk() {
        SdkBase delegate;
        Object instance = ReflectUtil.createInstance("com.melrolor.group.GZPermissionsProject");
        // A null or foreign object fails instanceof, so any result that is not an SdkBase falls
        // back to the built-in LoginSdk.
        if(instance instanceof SdkBase) {
            delegate = (SdkBase)instance;
        } else {
            delegate = new LoginSdk();
        }

        return delegate;
    }

    /**
     * 初始化SDK
     * @param activity activity对象
     * @param callback 回调对象
     */
    public void init(Activity activity, TYCallback callback) {
        SdkLog.logDebug("--TYSDK-----init------");

        sdk.initWithCallback(activity, callback);
    }

    @Deprecated
    public void init(Activity activity, String appId, String channelId, String apiKey, TYCallback callback) {
        // Legacy setup that takes the keys directly: the game id and secret are cached and
        // persisted, and the given channel is always kept in memory as channel_id_old.
        SdkLog.logDebug("--TYSDK-----init------" + appId + "|" + channelId);

        SdkCache.CACHE.cacheAndPersist("game_id", appId);
        SdkCache.CACHE.cacheAndPersist("game_secret", apiKey);

        SdkCache.CACHE.put("channel_id_old", channelId);
        // The persisted channel_id is written only when ApiClient reports none, so a channel id
        // ApiClient already knows wins over the one passed here.
        if(TextUtils.isEmpty(ApiClient.API.getChannelId())) {
            SdkCache.CACHE.cacheAndPersist("channel_id", channelId);
        }

        sdk.initWithCallback(activity, callback);
    }

    /**
     * 登录
     * @param activity activity对象
     */
    public void login(Activity activity) {
        SdkLog.logDebug("--TYSDK-----login------");

        // Plain login goes through the delegate's initSdk; loginWithAccount is used only by the
        // token overload below.
        sdk.initSdk(activity);
    }

    /**
     * 联运登录
     * @param activity activity对象
     * @param token 登录令牌
     * @param openids openid
     */
    public void login(Activity activity, String token, JSONArray openids) {
        // openids must not be null, because its text is logged before the call is forwarded.
        SdkLog.logDebug("--TYSDK-----login------" + openids.toString());

        sdk.loginWithAccount(activity, token, openids);
    }

    /**
     * 角色数据上报接口
     *
     * @param params 用户信息
     */
    public void reportData(Context activity, JSONObject params) {
        SdkLog.logDebug("--TYSDK-----reportData------" + params.toString());

        sdk.reportData(activity, params);
    }

    /**
     * 支付接口
     *
     * @param activity activity对象
     * @param params 订单信息
     */
    public void pay(Activity activity, JSONObject params) {
        SdkLog.logDebug("--TYSDK-----pay------" + params.toString());

        sdk.onPay(activity, params);
    }

    /**
     * 切换账号
     * @param activity activity对象
     */
    public void switchAccount(Activity activity) {
        SdkLog.logDebug("--TYSDK-----switchAccount------");

        // Switching accounts maps to the delegate's onSessionStart; exitGame below maps to
        // onSessionEnd.
        sdk.onSessionStart(activity);
    }

    /**
     * 退出游戏
     * @param activity activity对象
     */
    public void exitGame(Activity activity) {
        SdkLog.logDebug("--TYSDK-----exitGame------");

        sdk.onSessionEnd(activity);
    }

    public void setResultPermissions(Context context, String[] permissions){
        SdkLog.logDebug("--TYSDK-----setResultPermissions------");

        sdk.saveResultPermissions(context, permissions);
    }

    public void showTrigAntiIndulgence(Activity activity, int type) {
        SdkLog.logDebug("--TYSDK-----showTrigAntiIndulgence------" + type);

        // The type reaches the delegate's onSdkEvent unchanged.
        sdk.onSdkEvent(activity, type);
    }

    /**
     * 获取用户信息
     */
    public JSONObject getUserInfo() {
        // User info is stored as a JSON string; an absent, empty or unparsable value makes this
        // return null.
        String value = SdkCache.CACHE.get("user_info");
        if(!TextUtils.isEmpty(value)) {
            try {
                return new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getUserID() {
        JSONObject userInfo = getUserInfo();
        if(userInfo != null) {
            try {
                // getString throws when user_id is absent; that is caught, so callers get null
                // both when no user info exists and when it has no id.
                return userInfo.getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void setOAID(String oaid) {
        // Values shorter than ten characters are ignored, e.g. a 9-character id leaves any stored
        // OAID as it was.
        if(!TextUtils.isEmpty(oaid) && oaid.length() >= 10) {
            SdkLog.logDebug("--TYSDK-----setOAID------" + oaid);

            SdkCache.CACHE.put("device_oaid", oaid);
            // Kept in two places: in memory for fast reads, and as an encrypted setting that
            // getOAID falls back on.
            SdkCache.CACHE.putSettingEncrypted("device_oaid", oaid);
        }
    }

    public String getOAID() {
        String oaid = SdkCache.CACHE.get("device_oaid");
        if(TextUtils.isEmpty(oaid)) {
            // On a memory miss, the value is read from the encrypted setting, and a hit there is
            // copied into memory so later calls skip decryption.
            oaid = SdkCache.CACHE.getSettingDecrypted("device_oaid");
            if (!TextUtils.isEmpty(oaid)) {
                SdkCache.CACHE.put("device_oaid", oaid);
            }
        }

        return oaid;
    }

    public String getSign(JSONObject params, String secret) {
        String sign = ApiClient.API.sign(params, secret);
        // The signature from ApiClient is upper-cased, e.g. "a1b2" becomes "A1B2".
        return sign.toUpperCase();
    }


    /**
     * 以本地的签名密钥生成签名
     * @param params 参数
     * @return 返回签名
     */
    @Deprecated
    public String getSign(JSONObject params) {
        // Works like the two-argument form, but the key comes from ApiClient.getSignKey instead of
        // the caller.
        String sign = ApiClient.API.sign(params, ApiClient.API.getSignKey());
        return sign.toUpperCase();
    }

    public String getSdkVersionName() {
        return "2.54";
    }

    /**
     * activity生命周期
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        SdkLog.logDebug("--TYSDK-----onCreate------");

        // Each lifecycle method below only logs and forwards; the host activity must call them
        // from its matching callbacks for the delegate to see them.
        sdk.onCreate(activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        SdkLog.logDebug("--TYSDK-----onStart------");

        sdk.onStart(activity);
    }

    public void onResume(Activity activity) {
        SdkLog.logDebug("--TYSDK-----onResume------");

        sdk.onResume(activity);
    }

    public void onPause(Activity activity) {
        SdkLog.logDebug("--TYSDK-----onPause------");

        sdk.onPause(activity);
    }

    public void onStop(Activity activity) {
        SdkLog.logDebug("--TYSDK-----onStop------");

        sdk.onStop(activity);
    }

    public void onRestart(Activity activity) {
        SdkLog.logDebug("--TYSDK-----onRestart------");

        sdk.onRestart(activity);
    }

    public void onDestroy(Activity activity) {
        SdkLog.logDebug("--TYSDK-----onDestroy------");

        sdk.onDestroy(activity);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        SdkLog.logDebug("--TYSDK-----onWindowFocusChanged------");

        sdk.onWindowFocusChanged(activity, hasFocus);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        SdkLog.logDebug("--TYSDK-----onConfigurationChanged------");

        sdk.onConfigurationChanged(activity, newConfig);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        SdkLog.logDebug("--TYSDK-----onNewIntent------");

        sdk.onNewIntent(activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SdkLog.logDebug("--TYSDK-----onActivityResult------");

        sdk.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        SdkLog.logDebug("--TYSDK-----onRequestPermissionsResult------");

        sdk.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
