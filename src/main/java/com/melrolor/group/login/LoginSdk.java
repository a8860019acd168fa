/*
 * Runs the login flow for the host game between a channel obtained from SdkInitializer, the
 * PlatformApi backend, the plugins and the game's TYCallback. initSdk or loginWithAccount resets
 * state and goes through requestPermissions into onPermissionsRequest, which starts startLogin at
 * most once until state is reset again. startLogin fetches a dynamic key, then either opens the
 * channel's login or logs in by username, and retries through a blocking dialog when the network
 * fails. Results come back through the ResultCallback methods, and every successful login ends in
 * notifyLoginSuccess, which caches the user and then notifies the callback, the plugins and the
 * channel.
 */
package com.melrolor.group.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.callback.PlatformApi;
import com.melrolor.group.core.SdkInitializer;
import com.melrolor.group.listener.DataCallback;
import com.melrolor.group.listener.ResultCallback;
import com.melrolor.group.plugin.PluginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginSdk extends SdkBase implements ResultCallback {

    /**
     * Kept from initWithCallback so the failure paths, which have no activity argument, can call
     * switchAccount on it.
     */
    private Activity currentActivity;
    /**
     * When null, startLogin opens the channel's own login; otherwise it logs in with this username
     * and accountParams.
     */
    private String account;
    private JSONArray accountParams;
    /**
     * Lets onPermissionsRequest start only one login; only initSdk and loginWithAccount clear it.
     */
    protected boolean loginInProgress;
    /**
     * Set by initWithCallback. onStatus, notifyLoginSuccess, onError and onCancel all dereference
     * it, so initWithCallback must run before any of them.
     */
    private TYCallback callback;

    @Override
    public void initWithCallback(Activity activity, TYCallback callback) {
        this.currentActivity = activity;
        this.callback = callback;
        SdkInitializer.getInstance.initActivity(activity);
        SdkInitializer.getInstance.getChannel().init2(activity, this);
    }

    @Override
    public void initSdk(Activity activity) {
        this.account = null;
        this.accountParams = null;
        this.loginInProgress = false;
        requestPermissions(activity);
    }

    @Override
    public void loginWithAccount(Activity activity, String username, JSONArray accountParams) {
        // The account is stored before permissions are requested, so the startLogin that follows
        // takes the username branch.
        this.account = username;
        this.accountParams = accountParams;
        // Clearing the guard lets this call start a new login even after an earlier one.
        this.loginInProgress = false;
        requestPermissions(activity);
    }

    /**
     * Shows loading around the key fetch; both outcomes hide it before doing anything else.
     */
    private void startLogin(final Activity activity) {
        SdkInitializer.getInstance.getChannel().showLoading();
        PlatformApi.fetchDynamicKey(new DataCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                SdkInitializer.getInstance.getChannel().hideLoading();
                // Reported after each successful key fetch, including fetches repeated through the
                // retry dialog.
                PlatformApi.reportInstall(activity.getApplicationContext());
                if (account == null) {
                    SdkInitializer.getInstance.getChannel().login2(activity);
                } else {
                    loginWithUsername(account, accountParams);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                SdkInitializer.getInstance.getChannel().hideLoading();
                showNetworkErrorDialog(activity, new DataCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // Retries call startLogin directly, so the loginInProgress guard and the
                        // permission forwarding are not run again.
                        startLogin(activity);
                    }

                    // Left empty because showNetworkErrorDialog only ever invokes onSuccess.
                    @Override
                    public void onFailure(int code, String message) {

                    }
                });
            }
        });
    }

    /**
     * The dialog cannot be cancelled and has a single button, so the only way out is that button,
     * which calls retryCallback.onSuccess with null.
     */
    protected void showNetworkErrorDialog(Activity activity, final DataCallback retryCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle("网络连接异常");
        builder.setCancelable(false);
        builder.setMessage("请确认当前网络连接正常后再点击重试按钮，如有疑问，请联系客服");
        builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retryCallback.onSuccess(null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onExtraData(Activity activity, JSONObject extraParam) {
        SdkInitializer.getInstance.getChannel().onExtraData(activity, extraParam);
    }

    @Override
    public void onSessionStart(Activity activity) {
        SdkInitializer.getInstance.getChannel().switchAccount(activity);
    }

    @Override
    public void onSessionEnd(Activity activity) {
        SdkInitializer.getInstance.getChannel().exitGame(activity);
    }

    /**
     * Uses the cached permission list or the two defaults from getResultPermissions. The return
     * value is always true.
     */
    protected boolean requestPermissions(Activity activity) {
        onPermissionsRequest(activity, getResultPermissions());
        return true;
    }

    @Override
    public void onPermissionsRequest(Activity activity, String[] permissions) {
        // Example: initSdk clears the flag and calls here, the flag becomes true and login starts;
        // a second call before another reset does nothing.
        if (!loginInProgress) {
            loginInProgress = true;
            // The base call builds the cache's URL parameters and forwards the permissions to the
            // plugins and the channel before the key fetch begins.
            super.onPermissionsRequest(activity, permissions);
            startLogin(activity);
        }
    }

    @Override
    public void onStatus(int statusCode) {
        // The channel's init status is passed straight to the game's initNotify.
        callback.initNotify(statusCode);
    }

    /**
     * Status 0 is treated as an existing login. Any other status first goes through
     * loginWithPlatform, and success is still reported with code 0.
     */
    @Override
    public void onStatusWithData(int statusCode, JSONObject responseData) {
        if (statusCode == 0) {
            notifyLoginSuccess(0, responseData);
        } else {
            SdkInitializer.getInstance.getChannel().showLoading();
            PlatformApi.loginWithPlatform(responseData, new DataCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    SdkInitializer.getInstance.getChannel().hideLoading();
                    notifyLoginSuccess(0, data);
                }

                @Override
                public void onFailure(int code, String message) {
                    SdkInitializer.getInstance.getChannel().hideLoading();
                    // The failure message is stored as the channel parameter before the channel is
                    // asked to switch account on currentActivity.
                    SdkInitializer.getInstance.setChannelParam(message);
                    SdkInitializer.getInstance.getChannel().switchAccount(currentActivity);
                }
            });
        }
    }

    /**
     * Public entry for third-party login; startLogin also calls it when an account was given.
     * Success reports status 0, and failure takes the same path as in onStatusWithData.
     */
    public void loginWithUsername(String username, JSONArray ext) {
        SdkInitializer.getInstance.getChannel().showLoading();
        PlatformApi.loginThirdParty(username, ext, new DataCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                SdkInitializer.getInstance.getChannel().hideLoading();
                notifyLoginSuccess(0, data);
            }

            @Override
            public void onFailure(int code, String message) {
                SdkInitializer.getInstance.getChannel().hideLoading();
                SdkInitializer.getInstance.setChannelParam(message);
                SdkInitializer.getInstance.getChannel().switchAccount(currentActivity);
            }
        });
    }

    private void notifyLoginSuccess(int statusCode, JSONObject responseData) {
        // The cache is written before any listener runs, so callbacks that read user_info see this
        // login. responseData must not be null.
        SdkCache.CACHE.put("user_info", responseData.toString());
        callback.loginNotify(statusCode, responseData);
        PluginManager.getInstance.notifyLogin(statusCode, responseData);
        SdkInitializer.getInstance.getChannel().onResultNotify(statusCode, responseData);
    }

    @Override
    public void onError(int errorCode) {
        // Both cached user entries and the default cache are cleared before the game and the
        // plugins are told, so none of them sees the old user.
        SdkCache.CACHE.remove("account_userinfo");
        SdkCache.CACHE.remove("user_info");
        SdkCache.CACHE.clearDef();
        callback.switchAccountNotify(errorCode);
        PluginManager.getInstance.onLogout();
    }

    @Override
    public void onCancel(int cancel) {
        // The plugins get the code through notifyInit before the game's exitGame is called.
        PluginManager.getInstance.notifyInit(cancel);
        callback.exitGame(cancel);
    }

    @Override
    public void onPause(Activity activity) {
        // Only delegates to SdkBase, which calls the plugins first and then the channel.
        super.onPause(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        super.onRestart(activity);
    }
}
