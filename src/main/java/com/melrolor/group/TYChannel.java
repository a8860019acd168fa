/*
 * Connects the host plugin interface to the QuickSDK channel. init2 registers QuickSDK notifiers
 * for init, login, logout, account switch, payment and exit, and turns each outcome into
 * ResultCallback calls. onCreate2 holds back SDK initialization until the two runtime permissions
 * are settled, and onRequestPermissionsResult finishes it. A payment first goes to PlatformApi,
 * and the reply array supplies the role and order fields that Payment.pay needs. The activity
 * field set in init2 is shared with reportData, so init2 must run before reportData.
 */
package com.melrolor.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.melrolor.group.plugin2.BasePlugin;
import com.melrolor.group.listener.ResultCallback;
import com.melrolor.group.callback.BaseAesCallback;
import com.melrolor.group.callback.PlatformApi;
import com.melrolor.group.crypto.AppUtil;
import com.melrolor.group.crypto.SdkLog;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TYChannel extends BasePlugin {
    /**
     * Set only in init2. reportData uses this field instead of its own Context argument, so it
     * stays null until init2 has run.
     */
    private Activity activity;

    @Override
    public void init2(final Activity activity, ResultCallback callback) {
        super.init2(activity, callback);
        this.activity = activity;
        // Init outcome is reported as onStatus(0) on success and onStatus(-1) on failure, and
        // failure also shows a toast. The outcome comes from the later Sdk.init call in
        // initQuickSdk.
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                getCallback().onStatus(0);
            }

            @Override
            public void onFailed(String msg, String trace) {
                getCallback().onStatus(-1);
                showToast("QuickSDK初始化失败");
            }
        });

        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                SdkLog.logDebug("setLoginNotifier onSuccess");
                // A successful login becomes a status-1 callback carrying a JSON payload built by
                // notifyLoginSuccess.
                notifyLoginSuccess(userInfo);
            }

            @Override
            public void onCancel() {
                SdkLog.logDebug("setLoginNotifier onCancel");
                // A cancelled login calls login2 again with the activity captured by init2, so the
                // login UI reappears until the user signs in. There is no retry limit.
                login2(activity);
            }

            @Override
            public void onFailed(String msg, String trace) {
                SdkLog.logDebug("setLoginNotifier onFailed" + msg);
                // A failed login retries the same way as a cancelled one, and the message is only
                // logged.
                login2(activity);
            }
        });

        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                SdkLog.logDebug("setLogoutNotifier onSuccess");
                // A completed logout is reported to the host as onError(0). The failure path below
                // only logs.
                getCallback().onError(0);
            }

            @Override
            public void onFailed(String msg, String trace) {
                SdkLog.logDebug("setLogoutNotifier onFailed = " + msg);
            }
        });

        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                SdkLog.logDebug("setSwitchAccountNotifier onSuccess = " + userInfo.getUID());
                // A switched account reuses notifyLoginSuccess, so the host gets the same status-1
                // payload as after a fresh login.
                notifyLoginSuccess(userInfo);
            }

            @Override
            public void onCancel() {
                SdkLog.logDebug("setSwitchAccountNotifier onCancel = ");
            }

            @Override
            public void onFailed(String msg, String trace) {
                SdkLog.logDebug("setSwitchAccountNotifier onFailed = " + msg);
            }
        });


        // Only success is logged here. Cancel and failure do nothing, so this plugin passes no
        // payment result on to the host callback.
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
            @Override
            public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
                SdkLog.logDebug("支付成功");
            }

            @Override
            public void onCancel(String cpOrderID) {

            }

            @Override
            public void onFailed(String cpOrderID, String msg, String trace) {

            }
        });

        // Exit outcome maps to onCancel(0) on success and onCancel(-1) on failure.
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                getCallback().onCancel(0);
            }

            @Override
            public void onFailed(String msg, String trace) {
                getCallback().onCancel(-1);
            }

        });

    }

    /**
     * Runs from onCreate2 when permissions are already settled, or later from
     * onRequestPermissionsResult. Its result arrives through the InitNotifier registered in init2.
     */
    private void initQuickSdk(Activity activity) {
        Sdk.getInstance().init(activity, "QUICK_PRODUCT_CODE", "QUICK_PRODUCT_KEY");
        SdkLog.logDebug("初始化Quick SDK");
    }

    /**
     * Returns true when the device is below M, the app targets below M, or both permissions are
     * already granted. At the first missing permission it requests the whole array with request
     * code 78 and returns false. The answer then arrives in onRequestPermissionsResult.
     */
    private boolean checkPermissions(Activity activity) {
        boolean result = true;
        String[] permissions = new String[]{
                "android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int target = getTargetSdkVersion(activity.getApplicationContext());
            for (String permission : permissions) {
                if (target >= Build.VERSION_CODES.M) {
                    int permissionState = ActivityCompat.checkSelfPermission(activity, permission);//权限是否已经 授权 GRANTED---授权  DINIED---拒绝
                    if (permissionState != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        ActivityCompat.requestPermissions(activity, permissions, 78);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when the package lookup fails. checkPermissions then treats the app as targeting
     * below M and skips the runtime check.
     */
    private int getTargetSdkVersion(Context context) {
        int targetSdkVersion = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }

    /**
     * Scans in order and returns the first permission whose result is not granted, or null when
     * all are granted. It relies on the two arrays being index-aligned, as the platform delivers
     * them. Example: results [GRANTED, DENIED] for [READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE]
     * return WRITE_EXTERNAL_STORAGE.
     */
    private String findDeniedPermission(String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return permissions[i];
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        // Only the code 78 used by checkPermissions is handled; other request codes go no further
        // than super.
        if (requestCode == 78) {
            // Android delivers empty arrays when the request is interrupted. That case also goes
            // on to initialization, so the SDK is not left uninitialized.
            if (grantResults.length > 0 && permissions.length > 0) {
                String denied = findDeniedPermission(permissions, grantResults);
                if (denied == null) {   //所有权限同意后
                    initQuickSdk(activity);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, denied)) { //拒绝但是没有勾选《不再提醒》，再次请求
                    // Asks again, and initialization waits for the next result. This repeats each
                    // time the user denies without choosing never-ask.
                    checkPermissions(activity);
                } else {    //拒绝并勾选了《不再提醒》
                    initQuickSdk(activity);
                }
            } else {
                initQuickSdk(activity);
            }
        }
    }

    /**
     * Builds the login payload. openid is the UID, unionid is the channel type as a string, and
     * access_token is the token. A failed put is only printed, so the status-1 callback still
     * fires with whatever keys were already added.
     */
    private void notifyLoginSuccess(UserInfo userInfo) {
        JSONObject itemData = new JSONObject();
        try {
            itemData.put("source", "QUICK");
            itemData.put("openid", userInfo.getUID());
            itemData.put("unionid", String.valueOf(Extend.getInstance().getChannelType()));
            itemData.put("access_token", userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        getCallback().onStatusWithData(1, itemData);
    }

    @Override
    public void login2(Activity activity) {
        super.login2(activity);
        // The result of this login comes back through the LoginNotifier set in init2, not through
        // this method.
        User.getInstance().login(activity);
    }

    @Override
    public void pay2(final Activity activity, JSONObject payInfo) {
        super.pay2(activity, payInfo);
        // Sends payInfo to PlatformApi with a null second argument. The reply passes through
        // toResult and then handleResult, and only then is the QuickSDK payment started.
        PlatformApi.submitProductPayment(payInfo, null, new BaseAesCallback() {
            @Override
            public void handleResult(Object result) {
                handlePayment((JSONArray) result);
            }

            @Override
            public Object toResult(JSONArray array) {
                // Hands the raw array through unchanged, so the JSONArray cast in handleResult holds.
                return array;
            }

            public void handlePayment(JSONArray array) {
                // Element 1 of the reply picks the path. "11" goes on to pay. Anything else,
                // including a missing element (optString gives ""), shows an error toast.
                if (array.optString(1).equals("11")) {
                    try {
                        // Element 2 must be a flat array of 17 fields: 0–7 role data, 8–15 order
                        // data, 16 role creation time. If it is missing or not an array,
                        // getJSONArray throws and the catch shows a toast. Missing fields inside
                        // it become "" for strings, 0 for optInt and NaN for optDouble.
                        JSONArray data = array.getJSONArray(2);
                        GameRoleInfo gameRoleInfo = new GameRoleInfo();
                        gameRoleInfo.setServerID(data.optString(0));
                        gameRoleInfo.setServerName(data.optString(1));
                        gameRoleInfo.setGameRoleName(data.optString(2));
                        gameRoleInfo.setGameRoleID(data.optString(3));
                        gameRoleInfo.setGameUserLevel(data.optString(4));
                        gameRoleInfo.setVipLevel(data.optString(5));
                        gameRoleInfo.setGameBalance(data.optString(6));
                        gameRoleInfo.setPartyName(data.optString(7));
                        gameRoleInfo.setRoleCreateTime(data.optString(16));

                        OrderInfo orderInfo = new OrderInfo();
                        orderInfo.setGoodsID(data.optString(12));
                        orderInfo.setGoodsName(data.optString(9));//商品名称
                        orderInfo.setCpOrderID(data.optString(8));//游戏订单号
                        // Count and amount are read as ints from positions 10 and 11. Price is
                        // read as a double from position 14.
                        orderInfo.setCount(data.optInt(10));//购买数量
                        orderInfo.setAmount(data.optInt(11));//购买总数
                        orderInfo.setGoodsDesc(data.optString(13));//商品描述
                        orderInfo.setExtrasParams(data.optString(15));//报备信息，这里上报的是透传参数
                        orderInfo.setPrice(data.optDouble(14));//支付金额
                        // The payment outcome is delivered to the PayNotifier registered in init2.
                        Payment.getInstance().pay(activity, orderInfo, gameRoleInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("支付数据错误");
                    }
                } else {
                    showToast("支付方式错误");
                }
            }


            @Override
            public void onArrayResult(JSONArray result) {
                // An array reply shows its element 1 as the toast text.
                showToast(result.optString(1));
            }

            @Override
            public void onError(String result) {
                showToast(result);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    public void switchAccount(Activity activity) {
        super.switchAccount(activity);
        // Account switching is started by logging out, and its outcome goes through the
        // LogoutNotifier from init2.
        User.getInstance().logout(activity);
    }

    @Override
    public void exitGame(final Activity activity) {
        // When QuickSDK shows its own exit dialog, exit is called directly. Otherwise a local
        // confirm dialog guards it, and the negative button only closes the dialog. In both cases
        // the result reaches the ExitNotifier.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            Sdk.getInstance().exit(activity);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle("退出").setMessage("是否退出游戏?").setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Sdk.getInstance().exit(activity);
                        }
                    }).setNegativeButton("取消", null).show();
        }
    }

    @Override
    public void reportData(Context context, JSONObject jsonObject) {
        super.reportData(context, jsonObject);
        String req_type = jsonObject.optString("req_type");
        // Three cases are handled. enter_game_data with is_new "1" reports a new role (flag true).
        // Any other enter_game_data reports entering the game (flag false). role_upgrade sends the
        // same payload with false and no log. Because is_new is read with optString, a numeric 1
        // also matches. Any other req_type reaches only super.
        if (req_type.equals("enter_game_data") && "1".equals(jsonObject.optString("is_new"))) {

            GameRoleInfo gameRoleInfo = new GameRoleInfo();
            gameRoleInfo.setServerID(jsonObject.optString("server_id"));//服务器ID
            gameRoleInfo.setServerName(jsonObject.optString("server_id"));//服务器名称
            gameRoleInfo.setGameRoleName(jsonObject.optString("role_name"));//角色名称
            gameRoleInfo.setGameRoleID(jsonObject.optString("role_id"));//角色ID
            // Balance, VIP level, level and power default to "0" when absent. The creation time
            // defaults to the current time string from AppUtil.
            gameRoleInfo.setGameBalance(jsonObject.optString("currency", "0"));//游戏币余额
            gameRoleInfo.setVipLevel(jsonObject.optString("member_level", "0"));//VIP等级
            gameRoleInfo.setGameUserLevel(jsonObject.optString("role_level", "0"));//玩家等级
            gameRoleInfo.setPartyName("无");//工会、帮派
            gameRoleInfo.setRoleCreateTime(jsonObject.optString("login_time", AppUtil.currentTimeMillisString()));//角色创建时间

            // The party, gender, profession and friend-list fields are fixed placeholders, because
            // the input JSON has none of these keys.
            gameRoleInfo.setPartyId("0");//工会ID
            gameRoleInfo.setGameRoleGender("0");//角色性别
            gameRoleInfo.setGameRolePower(jsonObject.optString("power", "0"));//角色战力
            gameRoleInfo.setPartyRoleId("0");//角色在帮派中的id
            gameRoleInfo.setPartyRoleName("无");//角色在帮派中的名称
            gameRoleInfo.setProfessionId("0");
            gameRoleInfo.setProfession("无");
            gameRoleInfo.setFriendlist("无");
            // The true flag marks this report as role creation. The call uses the activity stored
            // by init2, not the context passed in.
            User.getInstance().setGameRoleInfo(activity, gameRoleInfo, true);

            SdkLog.logDebug("上报创建角色" + jsonObject.toString());

        } else if (req_type.equals("enter_game_data")) {
            GameRoleInfo gameRoleInfo = new GameRoleInfo();
            gameRoleInfo.setServerID(jsonObject.optString("server_id"));//服务器ID
            gameRoleInfo.setServerName(jsonObject.optString("server_id"));//服务器名称
            gameRoleInfo.setGameRoleName(jsonObject.optString("role_name"));//角色名称
            gameRoleInfo.setGameRoleID(jsonObject.optString("role_id"));//角色ID
            gameRoleInfo.setGameBalance(jsonObject.optString("currency", "0"));//游戏币余额
            gameRoleInfo.setVipLevel(jsonObject.optString("member_level", "0"));//VIP等级
            gameRoleInfo.setGameUserLevel(jsonObject.optString("role_level", "0"));//玩家等级
            gameRoleInfo.setPartyName("无");//工会、帮派
            gameRoleInfo.setRoleCreateTime(jsonObject.optString("login_time", AppUtil.currentTimeMillisString()));//角色创建时间

            gameRoleInfo.setPartyId("0");//工会ID
            gameRoleInfo.setGameRoleGender("0");//角色性别
            gameRoleInfo.setGameRolePower(jsonObject.optString("power", "0"));//角色战力
            gameRoleInfo.setPartyRoleId("0");//角色在帮派中的id
            gameRoleInfo.setPartyRoleName("无");//角色在帮派中的名称
            gameRoleInfo.setProfessionId("0");
            gameRoleInfo.setProfession("无");
            gameRoleInfo.setFriendlist("无");
            // The same fields as the creation branch, but with false, so the report counts as
            // entering the game.
            User.getInstance().setGameRoleInfo(activity, gameRoleInfo, false);
            SdkLog.logDebug("上报进入游戏角色" + jsonObject.toString());

        } else if (req_type.equals("role_upgrade")) {
            GameRoleInfo gameRoleInfo = new GameRoleInfo();
            gameRoleInfo.setServerID(jsonObject.optString("server_id"));//服务器ID
            gameRoleInfo.setServerName(jsonObject.optString("server_id"));//服务器名称
            gameRoleInfo.setGameRoleName(jsonObject.optString("role_name"));//角色名称
            gameRoleInfo.setGameRoleID(jsonObject.optString("role_id"));//角色ID
            gameRoleInfo.setGameBalance(jsonObject.optString("currency", "0"));//游戏币余额
            gameRoleInfo.setVipLevel(jsonObject.optString("member_level", "0"));//VIP等级
            gameRoleInfo.setGameUserLevel(jsonObject.optString("role_level", "0"));//玩家等级
            gameRoleInfo.setPartyName("无");//工会、帮派
            gameRoleInfo.setRoleCreateTime(jsonObject.optString("login_time", AppUtil.currentTimeMillisString()));//角色创建时间

            gameRoleInfo.setPartyId("0");//工会ID
            gameRoleInfo.setGameRoleGender("0");//角色性别
            gameRoleInfo.setGameRolePower(jsonObject.optString("power", "0"));//角色战力
            gameRoleInfo.setPartyRoleId("0");//角色在帮派中的id
            gameRoleInfo.setPartyRoleName("无");//角色在帮派中的名称
            gameRoleInfo.setProfessionId("0");
            gameRoleInfo.setProfession("无");
            gameRoleInfo.setFriendlist("无");
            // A level-up is reported with the non-creation flag, just like entering the game.
            User.getInstance().setGameRoleInfo(activity, gameRoleInfo, false);
        }


    }


    @Override
    public void onCreate2(Activity activity, Bundle savedInstanceState) {
        super.onCreate2(activity, savedInstanceState);
        // The SDK initializes here only if permissions are already settled; otherwise
        // onRequestPermissionsResult does it later. Sdk.onCreate is called in both cases, so it
        // can run before initialization.
        if (checkPermissions(activity)) {
            initQuickSdk(activity);
        }
        Sdk.getInstance().onCreate(activity);
    }


    /**
     * Each lifecycle hook calls super first and then forwards the same event to Sdk.
     */
    @Override
    public void onStart2(Activity activity) {
        super.onStart2(activity);
        Sdk.getInstance().onStart(activity);
    }

    @Override
    public void onResume2(Activity activity) {
        super.onResume2(activity);
        Sdk.getInstance().onResume(activity);
    }

    @Override
    public void onPause2(Activity activity) {
        super.onPause2(activity);
        Sdk.getInstance().onPause(activity);
    }

    @Override
    public void onStop2(Activity activity) {
        super.onStop2(activity);
        Sdk.getInstance().onStop(activity);
    }

    @Override
    public void onRestart2(Activity activity) {
        super.onRestart2(activity);
        Sdk.getInstance().onRestart(activity);
    }

    @Override
    public void onDestroy2(Activity activity) {
        super.onDestroy2(activity);
        Sdk.getInstance().onDestroy(activity);
    }

    @Override
    public void onNewIntent2(Activity activity, Intent intent) {
        super.onNewIntent2(activity, intent);
        // Only the intent is forwarded; the Sdk hook takes no activity.
        Sdk.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityResult2(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult2(activity, requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

}
