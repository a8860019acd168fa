/*
 * Sends the SDK's network calls: a device credential exchange, install and event reports, dynamic
 * data and update lookups, payments and the login variants. verifyClientNum makes two posts in
 * sequence, reading each Response before going on, and decrypts the replies with a random key and
 * IV it creates itself. The other methods build a JSONArray whose first element is a short command
 * code and hand it to ApiClient.API.request with a callback. Most of them pass an anonymous
 * BaseAesCallback, whose toResult maps the reply array into the value that handleResult receives,
 * while onArrayResult and onError carry the failure cases. State shared between calls lives in
 * SdkCache.CACHE, and fetchDynamicKey starts checkUpdate once it succeeds.
 */
package com.melrolor.group.callback;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.listener.DataCallback;
import com.melrolor.group.listener.LoginCallback;
import com.melrolor.group.callback.cipher.AesUtil;
import com.melrolor.group.callback.cipher.Credentials;
import com.melrolor.group.callback.cipher.RequestCrypto;
import com.melrolor.group.crypto.AppUtil;
import com.melrolor.group.crypto.DeviceInfo;
import com.melrolor.group.crypto.SdkLog;
import com.melrolor.group.core.SdkInitializer;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so it holds no state of its own between calls.
 */
public class PlatformApi {

    /* 获取设备凭证（baseInfo 与 clientNum） */

    public static boolean verifyClientNum() {
        // Returns true only when both posts succeed and the second reply decrypts to an array of
        // at least two elements. Any other outcome, including any exception, gives false. The same
        // key and iv encrypt both requests and decrypt both replies, so they must stay unchanged
        // across the two calls.
        try {
            String key = AesUtil.randomString(16);
            String iv = AesUtil.randomString(16);
            // Only indexes 0, 11, 13, 3 and 2 of the common parameters are sent, in that order.
            // The second request repeats them after the credential id, so a change to one list
            // must be mirrored in the other.
            JSONArray params = ApiClient.API.getCommonParams();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(params.optString(0));
            jsonArray.put(params.optString(11));
            jsonArray.put(params.optString(13));
            jsonArray.put(params.optString(3));
            jsonArray.put(params.optString(2));
            okhttp3.Response response = ApiClient.API.post("https://app.gamehub.example/Xieshang/baseInfo", RequestCrypto.encrypt(key, iv, jsonArray.toString()));
            if (response.isSuccessful()){
                if (response.body() != null){
                    String string = response.body().string();
                    if (!TextUtils.isEmpty(string)){
                        // The reply is read by position: elements 0, 1 and 2 build the
                        // Credentials. Its key, passed through AppUtil.md5Mid16, is cached as
                        // dev_ck before the second request is sent, so dev_ck is already written
                        // even if clientNum then fails.
                        JSONArray info = new JSONArray(AesUtil.decrypt(key, iv, string));
                        Credentials credentials = new Credentials(info.optString(0),info.optString(1), info.optString(2));
                        SdkCache.CACHE.put("dev_ck", AppUtil.md5Mid16(credentials.getKey()));
                        JSONArray jsonArray2 = new JSONArray();
                        String id = credentials.getId();
                        jsonArray2.put(id);
                        jsonArray2.put(params.optString(0));
                        jsonArray2.put(params.optString(11));
                        jsonArray2.put(params.optString(13));
                        jsonArray2.put(params.optString(3));
                        jsonArray2.put(params.optString(2));
                        okhttp3.Response response2 = ApiClient.API.post("https://app.gamehub.example/Xieshang/clientNum", RequestCrypto.encrypt(key, iv, jsonArray2.toString()));
                        if (response2.isSuccessful()&&response2.body()!=null){
                            String string2 = response2.body().string();
                            if (!TextUtils.isEmpty(string2)){
                                JSONArray numInfo = new JSONArray(AesUtil.decrypt(key, iv, string2));
                                // A reply with one element or none counts as failure. Element 1 is
                                // cached as dev_cv, and saveDevTime runs only after that write.
                                if (numInfo.length()>1){
                                    SdkCache.CACHE.put("dev_cv", numInfo.optString(1));
                                    SdkCache.CACHE.saveDevTime();
                                    SdkLog.logDebug("------clientNum-----Success--" + numInfo.optString(1));
                                    return true;
                                }
                            }
                        }
                        response2.close();
                    }
                }
            }
            response.close();
        } catch (Exception e) {
            // Network, decryption and JSON errors all end here and fall through to the false
            // return.
            e.printStackTrace();
        }
        return false;
    }

    /* 上报安装 */

    public static void reportInstall(Context context) {
        // Returns without setting any flag when there is no network, so a later call can try
        // again.
        if (!DeviceInfo.isNetworkConnected(context)) {
            SdkLog.logDebug("\u7f51\u7edc\u4e0d\u53ef\u7528");
            return;
        }
        // Two markers guard the report: a setting read by getSetting and a cache entry read by
        // get. The report is sent only when neither holds the value key_install. The cache entry
        // is written before the request, so a repeat call while it is in flight is skipped.
        // onArrayResult and onError remove that entry so a later call retries, while handleResult
        // writes the setting, which then stops every later report.
        String str = SdkCache.CACHE.getSetting("key_install");
        if (TextUtils.isEmpty(str) || !str.equals("key_install")) {
            String str2 = SdkCache.CACHE.get("key_install");
            if (TextUtils.isEmpty(str2) || !str2.equals("key_install")) {
                SdkCache.CACHE.put("key_install", "key_install");
                JSONArray jsonArray = new JSONArray();
                // The payload holds only the command code.
                jsonArray.put("ab");

                // The same array goes both to the callback constructor and to request, a pattern
                // every BaseAesCallback call in this class follows.
                ApiClient.API.request("https://app.gamehub.example", new BaseAesCallback<JSONArray>(jsonArray) {
                    @Override
                    public JSONArray toResult(final JSONArray result) {
                        return result;
                    }

                    @Override
                    public void handleResult(final JSONArray data) {
                        SdkCache.CACHE.putSetting("key_install", "key_install");
                    }

                    @Override
                    public void onArrayResult(JSONArray result) {
                        SdkCache.CACHE.remove("key_install");
                    }

                    @Override
                    public void onError(String err) {
                        SdkCache.CACHE.remove("key_install");
                    }

                    @Override
                    public void onFinish() {

                    }
                }, jsonArray);
            }
        }
    }

    /* 动态数据获取 */

    public static void fetchDynamicKey(final DataCallback<JSONArray> callback) {
        // Caches the reply and hands it to the caller, then asks for update information.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("ac");

        ApiClient.API.request("https://app.gamehub.example", new BaseAesCallback<JSONArray>(jsonArray) {
            @Override
            public JSONArray toResult(final JSONArray result) {
                return result;
            }

            @Override
            public void handleResult(final JSONArray data) {
                try {
                    // The reply is stored twice as a JSON string: in the cache, and through
                    // putSettingEncrypted.
                    SdkCache.CACHE.put("key_dynamic", data.toString());
                    SdkCache.CACHE.putSettingEncrypted("key_dynamic", data.toString());
                    // The caller gets onSuccess before the update check starts. The update result
                    // goes to the channel's handleUpdate with a null first argument, and a failed
                    // update check is ignored.
                    callback.onSuccess( data);
                    checkUpdate(new DataCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            SdkInitializer.getInstance.getChannel().handleUpdate(null, data);
                        }

                        @Override
                        public void onFailure(int errcode, String err) {

                        }
                    });
                } catch ( Exception e) {
                    // An exception from any step above, including one thrown inside
                    // callback.onSuccess, is reported as onFailure(-1, message), so a caller can
                    // receive onSuccess and then onFailure.
                    e.printStackTrace();
                    callback.onFailure(-1, e.getMessage());
                }
            }

            @Override
            public void onArrayResult(JSONArray result) {
                // The whole reply array, turned into a string, becomes the failure message.
                callback.onFailure(-1, result.toString());
            }

            @Override
            public void onError(String err) {
                callback.onFailure(-1, err);
            }

            @Override
            public void onFinish() {

            }
        }, jsonArray);
    }

    /* 检查新版本 */

    public static void checkUpdate(final DataCallback<JSONObject> callback) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("ad");

        ApiClient.API.request("https://app.gamehub.example", new BaseAesCallback<JSONObject>(jsonArray) {
            @Override
            public JSONObject toResult(final JSONArray result) {
                // Index 0 of the reply is not read, and indexes 1 to 4 become named fields. For
                // example, ["0","1","u","notes","2.0"] gives force_update "1", download_url "u",
                // update_content "notes" and version "2.0". Missing indexes become empty strings
                // through optString.
                JSONObject info = new JSONObject();
                try {
                    info.put("force_update", result.optString(1));
                    info.put("download_url", result.optString(2));
                    info.put("update_content", result.optString(3));
                    info.put("version", result.optString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            public void handleResult(final JSONObject data) {
                callback.onSuccess(data);
            }

            @Override
            public void onArrayResult(JSONArray result) {
                callback.onFailure(-1, result.toString());
            }

            @Override
            public void onError(String err) {
                callback.onFailure(-1, err);
            }

            @Override
            public void onFinish() {

            }
        }, jsonArray);
    }

    /* 数据上报 */

    public static void reportData(JSONArray data) {
        try {
            // Replaces whatever the caller put at index 0 with the command code, or adds it if the
            // array is empty. The caller's array is changed in place and then sent.
            data.put(0, "ar");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.API.request("https://app.gamehub.example", new BaseAesCallback<JSONArray>(data) {
            @Override
            public JSONArray toResult(JSONArray result) {
                return result;
            }

            @Override
            public void handleResult(JSONArray data) {
                // The result is only logged; nothing is passed back to the caller on success or
                // failure.
                Log.d("hub_sdk_group", "\u6570\u636e\u4e0a\u62a5\u7ed3\u679c\uff1a" + data.toString());

            }

            @Override
            public void onArrayResult(JSONArray result) {
                Log.d("hub_sdk_group", "\u6570\u636e\u4e0a\u62a5\u7ed3\u679c\uff1a" + result.toString());
            }

            @Override
            public void onError(String err) {
                Log.d("hub_sdk_group", "\u6570\u636e\u4e0a\u62a5\u7ed3\u679c\uff1a" + err);

            }

            @Override
            public void onFinish() {

            }
        }, data);
    }

    /* 创角上报 */

    public static void reportCreate(JSONArray data) {
        try {
            // Same index 0 rule as reportData, with its own command code, and the request goes to
            // a different host.
            data.put(0, "as");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.API.request("https://h5api.gamehub.example", new BaseAesCallback<JSONArray>(data) {
            @Override
            public JSONArray toResult(JSONArray result) {
                return result;
            }

            @Override
            public void handleResult(JSONArray data) {
                // The result is only logged and never returned to the caller.
                Log.d("hub_sdk_group", "\u521b\u89d2\u4e0a\u62a5\u7ed3\u679c\uff1a" + data.toString());
            }

            @Override
            public void onArrayResult(JSONArray result) {
                Log.d("hub_sdk_group", "\u521b\u89d2\u4e0a\u62a5\u7ed3\u679c\uff1a" + result.toString());
            }

            @Override
            public void onError(String err) {
                Log.d("hub_sdk_group", "\u521b\u89d2\u4e0a\u62a5\u7ed3\u679c\uff1a" + err);
            }

            @Override
            public void onFinish() {

            }
        }, data);
    }

    /* 角色改名上报 */

    public static void reportRoleRename(JSONArray data) {
        try {
            // Index 0 is overwritten with this method's command code, as in reportCreate, and the
            // array goes to the same host.
            data.put(0, "bd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.API.request("https://h5api.gamehub.example", new BaseAesCallback<JSONArray>(data) {
            @Override
            public JSONArray toResult(JSONArray result) {
                return result;
            }

            @Override
            public void handleResult(JSONArray data) {
                // The result is only logged and never returned to the caller.
                Log.d("hub_sdk_group", "\u89d2\u8272\u6539\u540d\u7ed3\u679c\uff1a" + data.toString());
            }

            @Override
            public void onArrayResult(JSONArray result) {
                Log.d("hub_sdk_group", "\u89d2\u8272\u6539\u540d\u7ed3\u679c\uff1a" + result.toString());
            }

            @Override
            public void onError(String err) {
                Log.d("hub_sdk_group", "\u89d2\u8272\u6539\u540d\u7ed3\u679c\uff1a" + err);
            }

            @Override
            public void onFinish() {

            }
        }, data);
    }

    public static void submitPayment(JSONObject order, LoginCallback callback) {
        // Builds a fixed positional array of 12 elements: the command code followed by 11 order
        // fields. Keys missing from order become empty strings through optString, so every
        // position stays in place.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("ea");
        jsonArray.put(order.optString("trade_id"));
        jsonArray.put(order.optString("user_id"));
        jsonArray.put(order.optString("role_id"));
        jsonArray.put(order.optString("role_level"));
        jsonArray.put(order.optString("game_server"));
        jsonArray.put(order.optString("body"));
        jsonArray.put(order.optString("total_fee"));
        jsonArray.put(order.optString("notify_url"));
        jsonArray.put(order.optString("nonce_str"));
        jsonArray.put(order.optString("attach"));
        jsonArray.put(order.optString("sign"));
        // isNull is true both for an absent key and for JSON null. Only when account_type holds a
        // value is a second array of five account fields sent as an extra argument.
        if (!order.isNull("account_type")) {
            JSONArray jsonArray2 = new JSONArray();
            jsonArray2.put(order.optString("account_type"));
            jsonArray2.put(order.optString("openkey"));
            jsonArray2.put(order.optString("openid"));
            jsonArray2.put(order.optString("pf"));
            jsonArray2.put(order.optString("pfkey"));
            // The caller's LoginCallback goes straight to request, so no toResult mapping happens
            // here.
            ApiClient.API.request("https://pay.gamehub.example", callback, jsonArray, jsonArray2);
        } else {
            ApiClient.API.request("https://pay.gamehub.example", callback, jsonArray);
        }
    }

    // 道具支付
    public static void submitProductPayment(JSONObject order, JSONArray extra, BaseAesCallback callback) {
        // Same layout as submitPayment, with its own command code and productid appended, for 13
        // elements in total.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("bm");
        jsonArray.put(order.optString("trade_id"));
        jsonArray.put(order.optString("user_id"));
        jsonArray.put(order.optString("role_id"));
        jsonArray.put(order.optString("role_level"));
        jsonArray.put(order.optString("game_server"));
        jsonArray.put(order.optString("body"));
        jsonArray.put(order.optString("total_fee"));
        jsonArray.put(order.optString("notify_url"));
        jsonArray.put(order.optString("nonce_str"));
        jsonArray.put(order.optString("attach"));
        jsonArray.put(order.optString("sign"));
        jsonArray.put(order.optString("productid"));

        // A null extra sends the order array alone; otherwise extra is passed to request as a
        // second array unchanged.
        if (extra == null){
            ApiClient.API.request("https://pay.gamehub.example", callback, jsonArray);
        } else {
            ApiClient.API.request("https://pay.gamehub.example", callback, jsonArray, extra);
        }
    }

    public static void loginWithPlatform(final JSONObject userInfo, final DataCallback<JSONObject> callback) {
        // Sends the command code followed by eight user fields, 9 elements in total; absent fields
        // become empty strings.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("af");
        jsonArray.put(userInfo.optString("openid"));
        jsonArray.put(userInfo.optString("source"));
        jsonArray.put(userInfo.optString("unionid"));
        jsonArray.put(userInfo.optString("access_token"));
        jsonArray.put(userInfo.optString("nickname"));
        jsonArray.put(userInfo.optString("sex"));
        jsonArray.put(userInfo.optString("headimgurl"));
        jsonArray.put(userInfo.optString("province"));

        ApiClient.API.request("https://login.gamehub.example", new BaseAesCallback<JSONObject>(jsonArray) {
            @Override
            public JSONObject toResult(final JSONArray result) {
                // Reads reply indexes 1 to 11 into named fields. is_register uses optBoolean,
                // which yields false when index 4 is absent or not a boolean. unionid uses opt, so
                // when index 10 is absent JSONObject.put receives null and leaves the key out.
                JSONObject info = new JSONObject();
                try {
                    info.put("user_id", result.optString(1));
                    info.put("verifysign", result.optString(2));
                    info.put("verifytime", result.optString(3));
                    info.put("is_register", result.optBoolean(4));
                    info.put("idcard_age", result.optString(5));
                    info.put("idcard_status", result.optString(6));
                    info.put("idcard_force_verify", result.optString(7));
                    info.put("source", result.optString(8));
                    info.put("game_url", result.optString(9));
                    info.put("unionid", result.opt(10));
                    info.put("phone_status", result.optString(11));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            public void handleResult(final JSONObject data) {
                try {
                    // When the reply carried no unionid, for example a reply with only ten
                    // elements, the caller's own unionid is kept. Otherwise the reply's value
                    // replaces it.
                    if (!data.isNull("unionid")) {
                        userInfo.put("unionid", data.optString("unionid"));
                    }
                    // The time and user_id from the reply are added to the caller's userInfo
                    // object, which is changed in place.
                    userInfo.put("time", AppUtil.currentDateTime());
                    userInfo.put("user_id", data.optString("user_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The login info is cached under the returned user_id before the caller is told of
                // success, so it is already stored when onSuccess runs.
                SdkCache.CACHE.saveLoginInfo(data.optString("user_id"), userInfo.toString());
                callback.onSuccess(data);
            }

            @Override
            public void onArrayResult(JSONArray result) {
                // Element 1 of the reply array becomes the failure message.
                callback.onFailure(-1, result.optString(1));
            }

            @Override
            public void onError(String err) {
                callback.onFailure(-1, err);
            }

            @Override
            public void onFinish() {

            }
        }, jsonArray);
    }

    public static void loginThirdParty(String source, final JSONArray params, final DataCallback<JSONObject> callback) {
        // Uses the same command code as loginWithPlatform, but with an empty second element and
        // the source third. The caller's params go as an extra array to both the callback and
        // request.
        JSONArray arrayData = new JSONArray();
        arrayData.put("af");
        arrayData.put("");
        arrayData.put(source);

        ApiClient.API.request("https://login.gamehub.example", new BaseAesCallback<JSONObject>(arrayData, params) {
            @Override
            public JSONObject toResult(final JSONArray result) {
                JSONObject info = new JSONObject();
                try {
                    info.put("user_id", result.optString(1));
                    info.put("verifysign", result.optString(2));
                    info.put("verifytime", result.optString(3));
                    info.put("is_register", result.optBoolean(4));
                    info.put("idcard_age", result.optString(5));
                    info.put("idcard_status", result.optString(6));
                    info.put("idcard_force_verify", result.optString(7));
                    info.put("source", result.optString(8));
                    info.put("game_url", result.optString(9));
                    // Unlike loginWithPlatform, unionid is read with optString, so an absent index
                    // 10 gives an empty string and the key is always present. Nothing is cached on
                    // success here.
                    info.put("unionid", result.optString(10));
                    info.put("phone_status", result.optString(11));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            public void handleResult(final JSONObject data) {
                callback.onSuccess(data);
            }

            @Override
            public void onArrayResult(JSONArray result) {
                // The failure message is element 1 of the reply; the full array is logged after
                // the callback returns.
                callback.onFailure(-1, result.optString(1));
                SdkLog.logDebug("\u7b2c\u4e09\u65b9\u767b\u5f55\u8bf7\u6c42\u7ed3\u679c--" + result.toString());
            }

            @Override
            public void onError(String err) {
                callback.onFailure(-1, err);
                SdkLog.logDebug("\u7b2c\u4e09\u65b9\u767b\u5f55\u8bf7\u6c42\u7ed3\u679c--" + err);
            }

            @Override
            public void onFinish() {

            }
        }, arrayData, params);
    }

    /* 密码登录 */
    public static void loginWithPassword(final JSONObject account, final DataCallback<JSONObject> callback) {
        // Sends the command code and five account fields, 6 elements in total.
        JSONArray arrayData = new JSONArray();
        arrayData.put("ae");
        arrayData.put(account.optString("user_name"));
        arrayData.put(account.optString("user_password"));
        arrayData.put(account.optString("is_login"));
        arrayData.put(account.optString("source"));
        arrayData.put(account.optString("verify_code"));

        ApiClient.API.request("https://login.gamehub.example", new BaseAesCallback<JSONObject>(arrayData) {
            @Override
            public JSONObject toResult(final JSONArray result) {
                JSONObject info = new JSONObject();
                try {
                    // The same mapping as the other logins, but it stops at index 10, so this
                    // result has no phone_status key.
                    info.put("user_id", result.optString(1));
                    info.put("verifysign", result.optString(2));
                    info.put("verifytime", result.optString(3));
                    info.put("is_register", result.optBoolean(4));
                    info.put("idcard_age", result.optString(5));
                    info.put("idcard_status", result.optString(6));
                    info.put("idcard_force_verify", result.optString(7));
                    info.put("source", result.optString(8));
                    info.put("game_url", result.optString(9));
                    info.put("unionid", result.optString(10));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            public void handleResult(final JSONObject data) {
                callback.onSuccess(data);
            }

            @Override
            public void onArrayResult(JSONArray result) {
                // Element 1 of the reply array becomes the failure message.
                callback.onFailure(-1, result.optString(1));
            }

            @Override
            public void onError(String err) {
                callback.onFailure(-1, err);
            }

            @Override
            public void onFinish() {

            }
        }, arrayData);
    }

    /* 获取消息 */

    public static void sendMessage(String userId, String type, String status, final DataCallback<JSONObject> callback) {
        JSONArray jsonArray = new JSONArray();
        // type is sent before userId, which is the reverse of the parameter order.
        jsonArray.put("bf");
        jsonArray.put(type);
        jsonArray.put(userId);
        jsonArray.put(status);
        ApiClient.API.request("https://app.gamehub.example", new BaseAesCallback<JSONObject>(jsonArray) {
            @Override
            public JSONObject toResult(final JSONArray result) {
                // Maps reply indexes 1 to 3 to msg, title and type; index 0 is not read.
                JSONObject info = new JSONObject();
                try {
                    info.put("msg", result.optString(1));
                    info.put("title", result.optString(2));
                    info.put("type", result.optString(3));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            public void handleResult(final JSONObject data) {
                callback.onSuccess(data);
            }

            @Override
            public void onArrayResult(JSONArray result) {
                // Only the codes -2 and -5 at index 0 reach the caller, as onFailure(-2, null).
                // Any other array result, and every onError, leaves the callback uncalled.
                if ("-2".equals(result.optString(0)) || "-5".equals(result.optString(0))) {
                    callback.onFailure(-2, null);
                }
            }

            @Override
            public void onError(String err) {

            }

            @Override
            public void onFinish() {

            }
        }, jsonArray);
    }
}
