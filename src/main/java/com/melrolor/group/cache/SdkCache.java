/*
 * Process-wide enum singleton that pairs an in-memory string map with two private
 * SharedPreferences files. One file holds SDK settings, some of them AES-encrypted with a
 * device-derived key, and the other holds saved login records. SdkInitializer calls init once its
 * application context is set. init opens both preference files, then works out debug mode, game
 * id, channel id and ad settings from install flags, the gzyx_config asset, Walle channel data,
 * manifest metadata and channel.ini. Values meant to outlive the process are written through
 * cacheAndPersist and read back through getOrLoad, which refills the map from encrypted settings
 * on a miss.
 */
package com.melrolor.group.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.callback.ApiClient;
import com.melrolor.group.core.SdkInitializer;
import com.melrolor.group.crypto.AesCipher;
import com.melrolor.group.crypto.AppUtil;
import com.melrolor.group.crypto.DeviceId;
import com.melrolor.group.crypto.DeviceInfo;
import com.melrolor.group.crypto.RootChecker;
import com.melrolor.group.crypto.SdkLog;
import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum SdkCache {
    CACHE;

    /**
     * Holds runtime values; ConcurrentHashMap rejects null values, which is why put turns a null
     * value into a removal.
     */
    private ConcurrentHashMap<String, Object> cacheMap;

    private SharedPreferences settingPrefs;
    private SharedPreferences loginPrefs;

    SdkCache() {
        cacheMap = new ConcurrentHashMap<>();
    }

    /**
     * Must run after SdkInitializer has stored its application context, because both preference
     * getters read that context. The prefs are opened before initChannel because it reads and
     * writes settings.
     */
    public void init(Context context) {
        getSettingPrefs();
        getLoginPrefs();

        initChannel(context);
    }

    public void put(String key, Object value) {
        if (value == null) {
            cacheMap.remove(key);
        } else {
            cacheMap.put(key, value);
        }
    }

    /**
     * Values are cast to String, so a key read here must only be stored with a String, otherwise
     * ClassCastException is thrown; an absent key gives null.
     */
    public String get(String key) {
        return (String) cacheMap.get(key);
    }

    public void remove(String key) {
        cacheMap.remove(key);
    }

    public void saveDevTime() {
        CACHE.put("dev_time", AppUtil.currentTimeMillisString());
    }

    /**
     * Returns false only when dev_time parses and is under one hour old. Example: stored 1,000,000
     * and now 2,800,000 gives 1,800,000 ms, below 3,600,000, so it logs 1800 seconds and returns
     * false. A missing or unparsable time counts as expired.
     */
    public boolean isDevTimeExpired() {
        String time_str = CACHE.get("dev_time");
        if (!TextUtils.isEmpty(time_str)) {
            try {
                long old_time = Long.parseLong(time_str);
                long new_time = System.currentTimeMillis();
                long interval = new_time - old_time;
                if (interval < 60 * 60 * 1000) {
                    SdkLog.logDebug("*******已过了" + interval / 1000 + "秒*******");
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        SdkLog.logDebug("*******过期了******");
        return true;
    }

    /**
     * Writes to the map and, encrypted, to the setting prefs, so getOrLoad can restore the value
     * after a restart.
     */
    public void cacheAndPersist(String key, String value) {
        put(key, value);
        putSettingEncrypted(key, value);
    }

    /**
     * Checks memory first. On a miss it decrypts from setting prefs and re-caches only a non-empty
     * result, so a key stored nowhere yields an empty string rather than null.
     */
    public String getOrLoad(String key) {
        String value = get(key);
        if (TextUtils.isEmpty(value)) {
            value = getSettingDecrypted(key);
            if (!TextUtils.isEmpty(value)) {
                put(key, value);
            }
        }
        return value;
    }

    // 以下登录缓存

    private SharedPreferences getLoginPrefs() {
        // Opened lazily on first use; if SdkInitializer's context is still null, this call throws
        // NullPointerException.
        if (loginPrefs == null) {
            loginPrefs = SdkInitializer.getInstance.getContext().getSharedPreferences("gzsdk_group_pre_login", Context.MODE_PRIVATE);
        }
        return loginPrefs;
    }

    /**
     * Returns null both when no 'all' entry exists and when it is not valid JSON; saveLoginInfo
     * then starts a fresh object, dropping any unreadable old entries.
     */
    private JSONObject getAllJson() {
        String json_str = getLoginPrefs().getString("all", "");
        if (!TextUtils.isEmpty(json_str)) {
            try {
                return new JSONObject(json_str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void clearDef() {
        SharedPreferences.Editor editor = getLoginPrefs().edit();
        editor.remove("def");
        editor.apply();
    }

    /**
     * Stores the encrypted login JSON under a key hashed from the user name with AppUtil.md5Mid16,
     * so saving the same user again overwrites that entry. 'def' then points to the most recently
     * saved entry, and clearDef removes only that pointer, not the records in 'all'.
     */
    public void saveLoginInfo(String user, String json_str) {
        SdkLog.logDebug("存储key=" + user);
        JSONObject json_object = getAllJson();
        if (json_object == null) {
            json_object = new JSONObject();
        }

        String key = AppUtil.md5Mid16(user);
        try {
            // If this put fails, the exception is only printed and the unchanged object is still
            // written back below.
            json_object.put(key, encrypt(json_str));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = getLoginPrefs().edit();
        editor.putString("all", json_object.toString());
        editor.putString("def", key);
        editor.apply();
    }

    // 以上登录缓存



    // 以下SDK配置缓存

    private SharedPreferences getSettingPrefs() {
        if (settingPrefs == null) {
            settingPrefs = SdkInitializer.getInstance.getContext().getSharedPreferences("gzsdk_group_pre_setting", Context.MODE_PRIVATE);
        }
        return settingPrefs;
    }

    public void putSetting(String key, String value) {
        SharedPreferences.Editor editor = getSettingPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getSetting(String key) {
        return getSettingPrefs().getString(key, "");
    }

    public void putSettingEncrypted(String key, String value) {
        SharedPreferences.Editor editor = getSettingPrefs().edit();
        editor.putString(key, encrypt(value));
        editor.apply();
    }

    public String getSettingDecrypted(String key) {
        String value = getSettingPrefs().getString(key, "");
        value = decrypt(value);
        return value;
    }

    /**
     * The key is the device id from DeviceInfo, stored unencrypted under key_sign on first use, so
     * later calls reuse the stored value instead of asking DeviceInfo again.
     */
    private String getSignKey() {
        String value = getSetting("key_sign");
        if (TextUtils.isEmpty(value)) {
            value = DeviceInfo.getDeviceId(SdkInitializer.getInstance.getContext());
            putSetting("key_sign", value);
        }
        return value;
    }

    /**
     * An empty value, or any value when no sign key can be obtained, is returned unchanged, so
     * such settings are stored as plain text.
     */
    private String encrypt(String value) {
        if (!TextUtils.isEmpty(value)) {
            String signKey = getSignKey();
            if (!TextUtils.isEmpty(signKey)) {
                value = AesCipher.encrypt(signKey, value);
            }
        }
        return value;
    }

    /**
     * Mirrors encrypt: empty input or a missing sign key leaves the stored string as it is.
     */
    private String decrypt(String value) {
        if (!TextUtils.isEmpty(value)) {
            String signKey = getSignKey();
            if (!TextUtils.isEmpty(signKey)) {
                value = AesCipher.decrypt(signKey, value);
            }
        }
        return value;
    }

    // 以上SDK配置缓存

    // 读取初始化参数

    private void initChannel(Context context) {
        // 检查是否重装
        String value_i = CACHE.getSetting("key_install");
        // When key_install is empty, debug mode follows the signature check and is persisted as
        // key_debug; otherwise the saved key_debug flag alone turns debug logging on.
        if (TextUtils.isEmpty(value_i)) {
            // 检查是否是debug版本
            if (AppUtil.checkSignature(context,"com.melrolor.test.hwj")) {
                SdkLog.setDebug(true);
                CACHE.putSetting("key_debug", "1");
                SdkLog.logDebug("----------debug------------");
            }
        } else {
            value_i = CACHE.getSetting("key_debug");
            if (!TextUtils.isEmpty(value_i) && value_i.equals("1")) {
                SdkLog.setDebug(true);
            }
        }

        // 读取游戏配置
        readGameConfig(context);

        // 初始化分包配置参数
        String channel_id = null, ad_sdk_setting = null;
        // Walle channel info embedded in the APK takes priority: its channel_id_value and
        // ad_sdk_setting are read here, and any exception is treated as no channel data.
        try {
            ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(context);
            if (channelInfo != null) {
                Map<String, String> extraInfo = channelInfo.getExtraInfo();
                channel_id = extraInfo.get("channel_id_value");
                ad_sdk_setting = extraInfo.get("ad_sdk_setting");
                SdkLog.logDebug("打包配置参数获取成功");
            } else {
                SdkLog.logDebug("没有打包配置参数");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logDebug("没有打包配置参数");
        }

        // 获取分包参数

        // 广告配置参数
        if (TextUtils.isEmpty(ad_sdk_setting)) {
            // Manifest metadata is the fallback for ad settings; the result is kept in memory only
            // and is not persisted.
            ad_sdk_setting = DeviceInfo.getMetaData(context, "ad_sdk_setting");
        }
        if (!TextUtils.isEmpty(ad_sdk_setting)) {
            CACHE.put("ad_sdk_setting", ad_sdk_setting);
        }

        // 渠道ID
        if (TextUtils.isEmpty(channel_id)) {
            // Example: with no Walle channel_id, channel.ini's CHANNEL entry is used instead. A
            // Walle value, when present, is persisted below and replaces any channel_id written
            // earlier by readGameConfig.
            channel_id = readChannelIni(context);
        }
        if (!TextUtils.isEmpty(channel_id)) {
            CACHE.cacheAndPersist("channel_id", channel_id);
        }
    }

    /**
     * Reads the gzyx_config asset as Java properties. A missing game_id returns before channel_id
     * is read. The file's channel_id is kept as channel_id_old, and is persisted as channel_id
     * only when ApiClient reports no channel id yet. A missing asset is ignored silently.
     */
    private void readGameConfig(Context context) {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open("gzyx_config");

            Properties pro = new Properties();
            pro.load(is);

            String game_id = pro.getProperty("game_id", "");
            if (!TextUtils.isEmpty(game_id)) {
                CACHE.cacheAndPersist("game_id", game_id);
            } else {
                SdkLog.logDebug("初始化异常-----game_id  null");
                return;
            }

            String channel_id = pro.getProperty("channel_id", "");
            if (!TextUtils.isEmpty(channel_id)) {
                CACHE.put("channel_id_old", channel_id);

                if (TextUtils.isEmpty(ApiClient.API.getChannelId())) {
                    CACHE.cacheAndPersist("channel_id", channel_id);
                }
            } else {
                SdkLog.logDebug("初始化异常-----channel_id  null");
                return;
            }

            SdkLog.logDebug("------使用配置文件初始化game_id成功-----" + game_id + "|" + channel_id);
        } catch (IOException e) {
            // 配置文件读取失败时忽略
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 默认渠道配置
    private String readChannelIni(Context context) {
        // Returns null when channel.ini cannot be opened and an empty string when it has no
        // CHANNEL entry; initChannel treats both as no channel.
        String channel_id = null;
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open("channel.ini");

            Properties pro = new Properties();
            pro.load(is);

            channel_id = pro.getProperty("CHANNEL", "");
        } catch (IOException e) {
            // 配置文件读取失败时忽略
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return channel_id;
    }

    // 通用URL参数
    public JSONArray buildUrlParameter(Context context) {
        // Builds a positional array with no keys, so each value is identified only by its index:
        // game id at 0, channel id at 1, and so on down to the Android ID at 17.
        JSONArray params = new JSONArray();
        params.put(ApiClient.API.getGameId());
        params.put(ApiClient.API.getChannelId());
        params.put(context.getPackageName());
        params.put(DeviceInfo.getDeviceId(context));
        params.put(DeviceInfo.getModel());
        params.put(DeviceInfo.getOsVersion());
        params.put("android");
        params.put("android_sy");
        params.put(TYSDK.API.getSdkVersionName());
        params.put(DeviceInfo.getAppVersionName(context));
        params.put("");
        params.put("");
        params.put(DeviceInfo.getMacAddress(context));
        params.put(DeviceId.getDeviceId(context));
        params.put(String.valueOf(DeviceInfo.getNetworkType(context)));
        params.put(RootChecker.getRootState());
        params.put(TYSDK.API.getOAID());
        params.put(DeviceInfo.getAndroidId(context));
        // The serialized array is also cached under url_parameter, replacing any earlier copy.
        CACHE.put("url_parameter", params.toString());
        return params;
    }
}
