/*
 * Default plugin behaviour that concrete plugins extend. Most hooks are empty, so a subclass
 * overrides only what it needs, while reporting, anti-indulgence checks, the loading dialog and
 * update prompts are handled here. reportData turns a report into a positional JSONArray for
 * PlatformApi. An anti-indulgence request is stored in the static pendingType by
 * showAntiIndulgence and sent to the server only when onPause2 runs; the reply is shown in a
 * dialog. Dialogs go to the given activity or, if there is none, to the top one known to
 * ActivityLifecycleListener, and are skipped when that activity is finishing.
 */
package com.melrolor.group.plugin2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.melrolor.group.api.ReportType;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.callback.ApiClient;
import com.melrolor.group.callback.PlatformApi;
import com.melrolor.group.core.SdkInitializer;
import com.melrolor.group.crypto.ReflectUtil;
import com.melrolor.group.listener.ActivityLifecycleListener;
import com.melrolor.group.listener.DataCallback;
import com.melrolor.group.listener.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePlugin {
    /**
     * Set by init2; subclasses report results through it, so it is null until init2 runs.
     */
    private ResultCallback callback;

    /**
     * Static, so every plugin instance shares it; its value is sent as text with each
     * anti-indulgence query.
     */
    private static int sessionStatus;
    /**
     * Static anti-indulgence type waiting to be sent, where 0 means nothing is pending; set by
     * showAntiIndulgence and cleared by onPause2 and cancelTimer.
     */
    private static int pendingType = 0;
    private CountDownTimer countDownTimer;
    /**
     * Holds at most one loading dialog; showLoading releases the old one through hideLoading
     * before making a new one.
     */
    private ProgressDialog loadingDialog;

    protected void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    protected ResultCallback getCallback() {
        return callback;
    }

    public void initApplication(Application application) {
        initOaid(application);
    }

    // 获取 oaid
    private void initOaid(Application application) {
        // The class and method are named as strings and invoked by reflection, so this class does
        // not import the OAID plugin.
        ReflectUtil.invokeMethod(
                "com.melrolor.plugin.oaid.MsaSDK",
                "initApp",
                new Class[]{Application.class},
                new Object[]{application});
    }

    /**
     * 初始化 SDK
     */
    public void init2(Activity activity, ResultCallback callback) {
        // Subclasses that override init2 must call super, or getCallback stays null.
        setCallback(callback);
    }

    /**
     * 登录
     */
    public void login2(Activity activity) {
    }

    /**
     * 支付
     */
    public void pay2(Activity activity, JSONObject params) {
    }

    /**
     * 切换账号
     */
    public void switchAccount(Activity activity) {
    }

    /**
     * 游戏退出
     */
    public void exitGame(Activity activity) {
    }

    /**
     * 数据上报
     */
    public void reportData(Context context, JSONObject params) {
        // The array carries no field names, so each value's meaning is its position; keep this
        // order when adding fields.
        JSONArray array = new JSONArray();
        array.put("ar");

        // A missing req_type gives "" from optString, which matches no branch, so nothing is sent.
        String req = params.optString(ReportType.REQ_TYPE);
        array.put(req);
        if (req.equals(ReportType.ENTER_GAME_DATA) ||
                req.equals(ReportType.ROLE_UPGRADE) ||
                req.equals(ReportType.BUY_GOODS)) {
            // Enter-game, upgrade and purchase reports share these five role fields after "ar" and
            // the type.
            array.put(params.optString("user_id"));
            array.put(params.optString("role_id"));
            array.put(params.optString("role_level"));
            array.put(params.optString("role_name"));
            array.put(params.optString("server_id"));

            if (req.equals(ReportType.ENTER_GAME_DATA) ||
                    req.equals(ReportType.ROLE_UPGRADE)) {
                // Enter-game reports add six account fields and three login fields, 2 + 5 + 6 + 3
                // = 16 entries; upgrade reports stop after the six, giving 13.
                array.put(params.optString("member_level"));
                array.put(params.optString("currency"));
                array.put(params.optString("bind_currency"));

                array.put(params.optString("point"));
                array.put(params.optString("role_create_time"));
                array.put(params.optString("last_upgrade_time"));

                if (req.equals(ReportType.ENTER_GAME_DATA)) {
                    array.put(params.optString("power"));
                    array.put(params.optString("is_new"));
                    array.put(params.optString("login_time"));
                }
            } else {
                // Purchase reports add seven spending and goods fields instead, 2 + 5 + 7 = 14
                // entries.
                array.put(params.optString("cost_currency"));
                array.put(params.optString("cost_bind_currency"));
                array.put(params.optString("currency_remain"));
                array.put(params.optString("bind_currency_remain"));
                array.put(params.optString("goods_num"));
                array.put(params.optString("goods_name"));
                array.put(params.optString("goods_desc"));
            }

            PlatformApi.reportData(array);
        } else if (req.equals(ReportType.CREATE_ROLE)
                || req.equals(ReportType.ROLE_RENAME)) {
            // Role creation and renaming put ApiClient's channel id right after the type, then
            // eight fields from params: 11 entries for a creation, and 12 for a rename, which
            // appends is_sdk. The server key here is game_server, not server_id.
            array.put(ApiClient.API.getChannelId());
            array.put(params.optString("user_id"));
            array.put(params.optString("role_id"));
            array.put(params.optString("role_name"));
            array.put(params.optString("game_server"));

            array.put(params.optString("op_time"));
            array.put(params.optString("op_ip"));
            array.put(params.optString("nonce_str"));
            array.put(params.optString("attach"));
            if (req.equals(ReportType.ROLE_RENAME)) {
                array.put(params.optString("is_sdk"));
                PlatformApi.reportRoleRename(array);
            } else {
                PlatformApi.reportCreate(array);
            }
        }
    }

    /**
     * 防沉迷
     */
    public void showAntiIndulgence(Activity activity, int type) {
        // Only records the type; the query is sent on the next onPause2, and a second call before
        // that overwrites the first type.
        pendingType = type;
    }

    public void onAntiIndulgenceResult(Activity activity, JSONObject data) {
        // With no usable activity nothing is shown; a missing title or msg falls back to an empty
        // string.
        activity = frontActivity(activity);
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(data.optString("title"))
                .setMessage(data.optString("msg"))
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 加载中
     */
    public void showLoading() {
        Activity activity = frontActivity(null);
        if (activity == null) {
            return;
        }
        // Dismisses any earlier dialog first, so no dialog is left showing without a reference to
        // it.
        hideLoading();
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage("加载中...");
        // Not cancelable, so the dialog stays until hideLoading is called.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * 版本更新：有下载地址时提示更新内容并打开地址，强制更新时不能关闭
     */
    public void handleUpdate(Activity activity, JSONObject data) {
        final Activity context = frontActivity(activity);
        final String url = data.optString("download_url");
        // Without a usable activity or a download_url, no prompt appears at all.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Only a value whose text is "1" forces the update; "0", "true" or a missing field give an
        // optional prompt.
        final boolean force = "1".equals(data.optString("force_update"));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本" + data.optString("version"))
                .setMessage(data.optString("update_content"))
                .setCancelable(!force)
                .setPositiveButton("立即更新", null);
        // A forced prompt gets no negative button and cannot be cancelled, so it cannot be closed.
        if (!force) {
            builder.setNegativeButton("以后再说", null);
        }
        // getButton returns the button only after the dialog is shown, and a listener set this
        // way, unlike one passed to the builder, does not dismiss the dialog on click.
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the download address in whatever app handles the URL; a forced prompt
                // stays up afterwards.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                if (!force) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     *  生命周期
     */
    public void onCreate2(Activity activity, Bundle savedInstanceState) {

    }

    public void onStart2(Activity activity) {

    }

    public void onStop2(Activity activity) {

    }

    /**
     * 切换到后台
     */
    public void onPause2(Activity activity) {
        // Sends a stored anti-indulgence query when the activity goes to the background, then
        // clears it, so one showAntiIndulgence call produces at most one query.
        if(pendingType > 0) {
            queryAntiIndulgence(pendingType);
            pendingType = 0;
        }
    }

    public void onRestart2(Activity activity) {

    }

    public void onResume2(Activity activity) {

    }

    public void onDestroy2(Activity activity) {
        // Stops any running timer and drops a pending query when the activity is destroyed.
        cancelTimer();
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    public void onNewIntent2(Activity activity, Intent intent) {

    }

    public void onActivityResult2(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {

    }

    // 获取权限后的结果
    public void setResultPermissions(Activity activity, String[] permissions){

    }

    public void onResultNotify(int resultcode, JSONObject data){

    }

    public void showToast(String msg) {
        // Uses the context held by SdkInitializer, so no activity is needed; the toast uses the
        // long duration.
        Toast.makeText(SdkInitializer.getInstance.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    public void onLogout() {
    }

    public void onExit() {
    }

    public void onExtraData(Activity activity, JSONObject params) {
    }

    /**
     * The given activity, else the one in front; null when neither can show a dialog.
     */
    private static Activity frontActivity(Activity activity) {
        if (activity == null) {
            activity = ActivityLifecycleListener.getTopActivity();
        }
        return activity == null || activity.isFinishing() ? null : activity;
    }

    /**
     * 取消计时
     */
    protected void cancelTimer() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Also clears pendingType, so any cancel drops a query that was waiting for onPause2.
        pendingType = 0;
    }

    private void queryAntiIndulgence(int type) {
        String userId = TYSDK.API.getUserID();
        // Without a logged-in user, nothing is sent and the pending state is reset.
        if (TextUtils.isEmpty(userId)) {
            cancelTimer();
            return;
        }

        PlatformApi.sendMessage(userId, String.valueOf(type), String.valueOf(sessionStatus), new DataCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Types 1 and 2 end the check by cancelling the timer; a missing or
                    // non-integer type is printed and skipped.
                    int t = data.getInt("type");
                    if(t == 1 || t == 2) {
                        cancelTimer();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog is shown for every successful reply, whatever its type, on the top
                // activity.
                onAntiIndulgenceResult(null, data);
            }

            @Override
            public void onFailure(int code, String msg) {
                cancelTimer();
            }
        });
    }
}
