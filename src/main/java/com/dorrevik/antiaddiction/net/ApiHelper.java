/*
 * Builds the full URL and signed parameter map for each backend endpoint of the SDK. init must run
 * before any builder, because it caches the account ids from AntiAddictionSdk and the app and
 * device facts (name, version, screen, model, OS, device id, locale, emulator flag) in static
 * fields. Each builder takes a fresh common-parameter map, adds its own endpoint values, and
 * passes it to appendSignParam. appendSignParam signs the 16 common values in a fixed order,
 * followed by the values named by the endpoint's SignKeys annotation, and stores the result under
 * "sign". The static initializer reads those annotations by reflection into a map keyed by
 * relative path.
 */
package com.dorrevik.antiaddiction.net;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dorrevik.antiaddiction.AntiAddictionSdk;
import com.dorrevik.antiaddiction.RealNameInfo;
import com.dorrevik.antiaddiction.util.DeviceUUIDUtil;
import com.dorrevik.antiaddiction.util.FindEmulator;
import com.dorrevik.antiaddiction.util.LogUtil;
import com.dorrevik.antiaddiction.util.Util;

import io.fennemex.oversea.security.FennemexCodecUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>请求接口辅助类</p>
 */
public class ApiHelper {
    /**
     * 服务器地址
     */
    private static final String[] BASE_HOST = {
            "https://antiaddictionsdk.example/"};
    /**
     * 当前服务器
     */
    private static String BASE_URL = BASE_HOST[0];

    /**
     * The listed keys are signed in this exact order after the common values. Reordering them or
     * adding one changes the signature for this endpoint.
     */
    @SignKeys({"realName", "certificateNo", "certificateType", "verifyStatus", "birthday", "age", "isAdult"})
    private static final String INIT_URL = "api/init";// 渠道初始化接口

    @SignKeys({"realName", "certificateNo", "certificateType"})
    private static final String SUBMIT_REAL_NAME_URL = "api/submitReal";// 实名认证接口

    @SignKeys("chargeAmount")
    private static final String PRE_CHARGE_URL = "api/collection/preCharge";// 提交充值前的校验接口

    @SignKeys("chargeAmount")
    private static final String POST_CHARGE_URL = "api/collection/postCharge";// 提交充值消耗接口

    @SignKeys("onLineTimeMinutes")
    private static final String SUBMIT_ONLINE_TIME_URL = "api/collection/onLineTime";// 提交在线时间接口

    /**
     * Has no SignKeys annotation, so its signature covers only the common values.
     */
    private static final String LOGOUT_URL = "api/logout";// 退出接口

    /**
     * This and the following fields are filled only by init. Until init runs they stay null and
     * are sent as null values.
     */
    private static String businessId;

    private static String sourceUid;

    private static String channelId;

    private static String channelName;

    private static String gameId;

    private static String userType;

    private static String gameName;

    private static String gameVcode;

    private static String sdkVcode;

    /**
     * Screen size as width "x" height, for example "1080x2340".
     */
    private static String ss;

    private static String pf;

    private static String device;

    private static String osVersion;

    private static String osName;

    /**
     * Device UUID with every dash removed.
     */
    private static String udid;

    private static String language;

    private static String local;

    /**
     * "1" when FindEmulator reports an emulator, otherwise "0".
     */
    private static String emu;

    private static Context sContext = null;

    /**
     * 自定义签名处理
     */
    public interface CustomSignHandler {
        /**
         * Receives a key and its raw parameter value, which may be null, and returns the text to
         * sign. A null result is then signed as empty.
         */
        String transform(String key, String origValue);
    }

    /**
     * 接口地址与其签名键名的对应表.
     */
    private static Map<String, String[]> sSignKeys;

    static {
        // Only static fields are annotated, so field.get(null) reads the constant path such as
        // "api/init". The map is therefore keyed by relative path, not by full URL.
        Field[] fields = ApiHelper.class.getDeclaredFields();
        Class<SignKeys> annotation = SignKeys.class;
        sSignKeys = new HashMap<String, String[]>();
        for (Field field : fields) {
            if (field.isAnnotationPresent(annotation)) {
                SignKeys params = field.getAnnotation(annotation);
                String url = null;
                try {
                    field.setAccessible(true);
                    url = field.get(null).toString();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(url)) {
                    String[] values = params.value();
                    sSignKeys.put(url, values);
                }
            }
        }
    }

    public static void init(Context context) {
        // Keeps the application context so a short-lived Activity is not held by this static
        // field.
        sContext = context.getApplicationContext();

        businessId = AntiAddictionSdk.getBusinessId();
        sourceUid = AntiAddictionSdk.getSourceUid();
        channelId = AntiAddictionSdk.getChannelId();
        channelName = AntiAddictionSdk.getChannelName();
        gameId = AntiAddictionSdk.getAppId();
        userType = AntiAddictionSdk.getUserType();

        gameName = getAppName(context);
        gameVcode = getVersionCode(context);
        sdkVcode = String.valueOf(AntiAddictionSdk.VERSION_CODE);
        Point p = Util.getRealScreenSize(context);
        ss = p.x + "x" + p.y;
        pf = "1";
        device = Build.MANUFACTURER + " " + Build.MODEL;
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        udid = DeviceUUIDUtil.getDeviceUUID(context);
        if (!TextUtils.isEmpty(udid)) {
            udid = udid.replaceAll("-", "");
        }

        // Example: for locale zh_CN, language becomes "zh" and local becomes "CN". The split
        // handles language strings that contain "-" or "_".
        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        if (!TextUtils.isEmpty(language)) {
            if (language.contains("-"))
                language = language.split("-")[0];
            else if (language.contains("_"))
                language = language.split("_")[0];
            language = language.toLowerCase();
        }

        local = locale.getCountry();
        if (!TextUtils.isEmpty(local)) {
            local = local.toUpperCase();
        }

        emu = FindEmulator.isEmulator(context) ? "1" : "0";
    }

    /**
     * Returns "" if the label cannot be loaded.
     */
    private static String getAppName(Context context) {
        String name = "";
        try {
            name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        } catch (Exception e) {
            // ignore
        }
        return name;
    }

    /**
     * Falls back to "0" if the package info lookup fails.
     */
    private static String getVersionCode(Context context) {
        String version = "0";
        try {
            version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            // ignore
        }
        return version;
    }

    /**
     * The LinkedHashMap keeps insertion order, and that order fixes the order of the common values
     * in the signature. Moving a put changes every signature. A new map is built on each call, so
     * an endpoint's added keys never leak into another request.
     */
    private static Map<String, String> getCommonSignParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("businessId", businessId);
        params.put("sourceUid", sourceUid);
        params.put("userType", userType);
        params.put("channelId", channelId);
        params.put("gameId", gameId);
        params.put("gameVcode", gameVcode);
        params.put("sdkVcode", sdkVcode);
        params.put("ss", ss);
        params.put("pf", pf);
        params.put("device", device);
        params.put("osName", osName);
        params.put("osVersion", osVersion);
        params.put("udid", udid);
        params.put("local", local);
        params.put("emu", emu);
        params.put("language", language);
        return params;
    }

    /**
     * 获取公共请求参数
     */
    private static Map<String, String> getCommonParams() {
        // The request carries exactly the signed common parameters, so every common value sent is
        // also covered by the signature.
        return getCommonSignParams();
    }

    /**
     * 获取跟签名相关的公共参数值
     */
    private static List<String> getCommonSignValues() {
        // Returns 16 values in insertion order: businessId through language as put in
        // getCommonSignParams. This is not the order the fields are declared in.
        List<String> list = new ArrayList<String>();
        Map<String, String> params = getCommonSignParams();
        for (String key : params.keySet()) {
            list.add(params.get(key));
        }
        return list;
    }

    /**
     * 获取接口签名键名.
     */
    private static String[] getSignKeys(String url) {
        // Returns null for any path without a SignKeys annotation, and also when the path is
        // empty.
        if (sSignKeys != null && !sSignKeys.isEmpty() && !TextUtils.isEmpty(url)) {
            return sSignKeys.get(url);
        }
        return null;
    }

    /**
     * Example: for PRE_CHARGE_URL with chargeAmount "600", the signed array is the 16 common
     * values followed by "600". An absent key is signed as "". A value over 100 characters is
     * signed as its first 100 characters, but the parameter sent keeps its full length. The custom
     * handler runs before the null and length checks.
     */
    private static Map<String, String> appendSignParam(Context context, String url, Map<String, String> params, CustomSignHandler customSignHandler) {
        if (params == null) {
            params = new HashMap<>();
        }
        List<String> signValues = getCommonSignValues();
        String[] signKeys = getSignKeys(url);
        if (signKeys != null && signKeys.length > 0) {
            for (String key : signKeys) {
                String value = params.get(key);
                if (customSignHandler != null) {
                    value = customSignHandler.transform(key, value);
                }
                if (value == null) {
                    value = "";
                } else {
                    if (value.length() > 100) {
                        value = value.substring(0, 100);
                    }
                }
                signValues.add(value);
            }
        }
        final String[] signArray = signValues.toArray(new String[signValues.size()]);
        LogUtil.d("sign:", Arrays.toString(signArray));
        String sign = FennemexCodecUtil.signParam(FennemexCodecUtil.TYPE_SDK, signArray);
        params.put("sign", sign);
        return params;
    }

    /**
     * 添加签名
     */
    private static Map<String, String> appendSignParam(Context context, String url, Map<String, String> params) {
        return appendSignParam(context, url, params, null);
    }

    /**
     * 统一处理接口空指针.
     *
     * @param str 要处理的字符串
     * @return 如果字符串为空, 则返回空字符.
     */
    private static String safeNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * <p>渠道初始化接口</p>
     */
    public static ApiEntity getInitApi(Context context, RealNameInfo realNameInfo) {
        // If realNameInfo is null, the seven identity keys are left out and each is signed as an
        // empty string.
        Map<String, String> params = getCommonParams();
        if (realNameInfo != null) {
            params.put("realName", safeNull(realNameInfo.getRealName()));
            params.put("certificateNo", safeNull(realNameInfo.getCertificateNo()));
            params.put("certificateType", safeNull(realNameInfo.getCertificateType()));
            params.put("verifyStatus", safeNull(realNameInfo.getVerifyStatus()));
            params.put("birthday", safeNull(realNameInfo.getBirthday()));
            params.put("age", safeNull(realNameInfo.getAge()));
            params.put("isAdult", safeNull(realNameInfo.getIsAdult()));
        }
        params = appendSignParam(context, INIT_URL, params);
        return new ApiEntity(BASE_URL + INIT_URL, params);
    }

    /**
     * <p>实名认证接口</p>
     *
     * @param context 上下文
     */
    public static ApiEntity getSubmitRealNameApi(Context context, @NonNull RealNameInfo realNameInfo) {
        Map<String, String> params = getCommonParams();
        params.put("realName", safeNull(realNameInfo.getRealName()));
        params.put("certificateNo", safeNull(realNameInfo.getCertificateNo()));
        // Uses concatenation instead of safeNull, so a null certificate type is sent and signed as
        // the text "null" rather than empty.
        params.put("certificateType", "" + realNameInfo.getCertificateType());
        params = appendSignParam(context, SUBMIT_REAL_NAME_URL, params);
        return new ApiEntity(BASE_URL + SUBMIT_REAL_NAME_URL, params);
    }

    /**
     * <p>公共请求头</p>
     */
    public static Map<String, String> getHeaders() {
        // Builds a new map on each call; its PF value matches the pf request parameter.
        Map<String, String> map = new HashMap<String, String>();
        map.put("PF", "1");
        return map;
    }

    /**
     * <p>提交充值前的校验接口</p>
     */
    public static ApiEntity getPreChargeUrl(Context context, String amount) {
        Map<String, String> params = getCommonParams();
        // The amount is passed on unchanged. A null amount is sent as null but signed as "".
        params.put("chargeAmount", amount);
        params = appendSignParam(context, PRE_CHARGE_URL, params);
        return new ApiEntity(BASE_URL + PRE_CHARGE_URL, params);
    }

    /**
     * <p>提交充值消耗接口</p>
     */
    public static ApiEntity getReportChargeUrl(Context context, String amount) {
        Map<String, String> params = getCommonParams();
        params.put("chargeAmount", amount);
        params = appendSignParam(context, POST_CHARGE_URL, params);
        return new ApiEntity(BASE_URL + POST_CHARGE_URL, params);
    }

    /**
     * <p>提交用户在线时长接口</p>
     */
    public static ApiEntity getSubmitOnlineTimeUrl(Context context, String onLineTimeMinutes) {
        Map<String, String> params = getCommonParams();
        // The minutes are sent as given; StatUtil's counter reaches this path through the SDK's
        // upload.
        params.put("onLineTimeMinutes", onLineTimeMinutes);
        params = appendSignParam(context, SUBMIT_ONLINE_TIME_URL, params);
        return new ApiEntity(BASE_URL + SUBMIT_ONLINE_TIME_URL, params);
    }

    /**
     * <p>退出接口</p>
     */
    public static ApiEntity getLogoutUrl(Context context) {
        Map<String, String> params = getCommonParams();
        // No endpoint keys are added, so the signature covers only the 16 common values.
        params = appendSignParam(context, LOGOUT_URL, params);
        return new ApiEntity(BASE_URL + LOGOUT_URL, params);
    }

}
