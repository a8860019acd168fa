/*
 * Bridges RhPlatform's callbacks to the notifiers registered with QuickSDK, as an ISdkAdapter
 * implementation. init installs one listener per event kind (init, logout, login, account switch,
 * exit, pay) and only then calls RhPlatform init, so any callback raised from it already finds its
 * listener. Each forwarding step checks that the matching QuickSDK notifier is set and drops the
 * event otherwise. Init and exit results go through the helper methods at the bottom, which log
 * and then notify.
 */
package com.quicksdk.apiadapter.yueyou;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.ISdkAdapter;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.dalsabex.platform.RhPlatform;
import com.dalsabex.platform.SDKEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SdkAdapter implements ISdkAdapter{
    private boolean initialized = false;
    private static String logTag = ActivityAdapter.TAG;

    public static SdkAdapter getInstance() {
        return SdkAdapter.AdapterHolder.INSTANCE;
    }

    @Override
    public void init(Activity activity) {
        Log.d(logTag, "init");
        try {
            RhPlatform.getInstance().setInitListener(new SDKEvent.InitListener() {
                @Override
                public void onInitSuccessed() {
                    initSuccessed();
                }

                @Override
                public void onInitFailed(String msg) {
                    initFailed(msg);
                }
            });

            RhPlatform.getInstance().setLogoutListener(new SDKEvent.LogoutListener() {
                @Override
                public void onLogoutSuccess() {
                    Log.d(logTag, "logout success");
                    if (QuickSDK.getInstance().getLogoutNotifier() != null) {
                        QuickSDK.getInstance().getLogoutNotifier().onSuccess();
                    }
                }

                @Override
                public void onLogoutFailed(String msg) {
                    Log.e(logTag, "logout failed");
                    if (QuickSDK.getInstance().getLogoutNotifier() != null) {
                        QuickSDK.getInstance().getLogoutNotifier().onFailed(msg, "");
                    }
                }
            });

            RhPlatform.getInstance().setLoginListener(new SDKEvent.LoginListener() {
                @Override
                public void onLoginSuccessed(String username) {
                    // QuickSDK's user gets the platform username as its UID, with an empty name
                    // and channel UID and state 0.
                    UserInfo user = new UserInfo();
                    user.setUID(username);
                    user.setUsername("");
                    user.setState(0);
                    user.setChannelUID("");
                    if (QuickSDK.getInstance().getLoginNotifier() != null) {
                        QuickSDK.getInstance().getLoginNotifier().onSuccess(user);
                    }
                }

                @Override
                public void onLoginFailed(String msg) {
                    if (QuickSDK.getInstance().getLoginNotifier() != null) {
                        QuickSDK.getInstance().getLoginNotifier().onFailed(msg, "");
                    }
                }

                // A logout arriving through the login listener is ignored; logouts are reported
                // only by the logout listener above.
                @Override
                public void onLogout() {

                }
            });



            RhPlatform.getInstance().setSwitchAccountListener(new SDKEvent.SwitchAccountListener() {
                //Switch account success
                @Override
                public void onSwitchAccountSuccess(String username) {
                    UserInfo user = new UserInfo();
                    user.setUID(username);
                    user.setUsername("");
                    user.setState(0);
                    user.setChannelUID("");
                    // A switch is reported twice, to the switch-account notifier and then to the
                    // login notifier, and only when the switch-account notifier is set.
                    if (QuickSDK.getInstance().getSwitchAccountNotifier() != null) {
                        Log.d(logTag, "switch account successed");
                        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(user);
                        QuickSDK.getInstance().getLoginNotifier().onSuccess(user);
                    }
                }

                //Switch account failed
                @Override
                public void onSwitchAccountFailed(String msg) {
                    // A switch failure is only logged; no notifier is told.
                    Log.e(logTag, "SwitchAccount Failed");
                }

            });

            RhPlatform.getInstance().setExitListener(new SDKEvent.ExitListener() {
                @Override
                public void onExited(boolean success) {
                    // onExited carries the outcome of the platform's own exit dialog, which exit
                    // below starts.
                    if (success) {
                        exitSuccessed();
                    } else {
                        exitFailed("");
                    }
                }
            });

            RhPlatform.getInstance().setPayListener(new SDKEvent.PayListener() {
                @Override
                public void onPaySuccessed() {
                    Log.d(logTag, "pay successed");
                    if (QuickSDK.getInstance().getPayNotifier() != null) {
                        // A successful payment is reported with no order details; all three
                        // arguments are empty strings.
                        QuickSDK.getInstance().getPayNotifier().onSuccess("", "", "");
                    }
                }

                //Purchase failed
                @Override
                public void onPayFailed(String msg) {
                    Log.d(logTag, "pay failed " + msg);
                    if (QuickSDK.getInstance().getPayNotifier() != null) {
                        QuickSDK.getInstance().getPayNotifier().onFailed("", msg, "");
                    }
                }
            });

            RhPlatform.getInstance().init(activity);
        } catch (Exception ex) {
            // Any exception from registering the listeners or from init goes to ExCollector under
            // the INIT node, then is reported as an init failure through the Throwable overload.
            ExCollector.reportError(ex, ExNode.INIT);
            initFailed(ex);
        }

    }

    @Override
    public String getSdkSubVersion() {
        return "12";
    }

    @Override
    public String getChannelSdkVersion() {
        return "2.2.1";
    }

    @Override
    public void checkUpdate(Activity activity) {

    }

    @Override
    public boolean isShowExitDialog() {
        // Asks the platform on each call, so the answer follows whether RhPlatform shows its own
        // exit dialog.
        return RhPlatform.getInstance().hasExitGameDialog();
    }

    @Override
    public void exit(Activity activity) {
        Log.d(logTag, "exit");
        try {
            // With a platform dialog, the result arrives later through the exit listener set in
            // init; without one, exit is reported as successful at once.
            if (RhPlatform.getInstance().hasExitGameDialog()) {
                RhPlatform.getInstance().exit(activity);
            } else {
                exitSuccessed();
            }
        } catch (Exception ex) {
            ExCollector.reportError(ex, ExNode.EXIT);
            exitFailed(ex);
        }

    }

    /**
     * Writes the full stack trace into a string so it reaches logcat as one error entry between
     * begin and end markers.
     */
    public static void printThrowableInfo(Throwable ex) {
        Log.e(logTag, "====printThrowableInfo begin====");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        Log.e(logTag, sw.toString());
        Log.e(logTag, "====printThrowableInfo end====");
    }

    /**
     * A null message becomes an empty string before it reaches the notifier; initFailed(String)
     * applies the same rule.
     */
    public void exitFailed(String msg) {
        Log.e(logTag, "exit failed :" + msg);
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onFailed(
                    msg == null ? "" : msg, "");
        }
    }

    /**
     * Passes the throwable's message unchanged, which may be null, after logging the full trace.
     */
    public void exitFailed(Throwable ex) {
        Log.e(logTag, "exit failed");
        printThrowableInfo(ex);
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier()
                    .onFailed(ex.getMessage(), "");
        }
    }

    public void exitSuccessed() {
        Log.d(logTag, "exit successed");
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onSuccess();
        }
    }

    /**
     * Used when init throws; it logs the trace, then reports the exception message.
     */
    public void initFailed(Throwable ex) {
        Log.e(logTag, "init failed");
        printThrowableInfo(ex);
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier()
                    .onFailed(ex.getMessage(), "");
        }
    }

    public void initFailed(String msg) {
        Log.e(logTag, "init failed:" + msg);
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier()
                    .onFailed(msg == null ? "" : msg, "");
        }
    }

    /**
     * Called from the init listener when RhPlatform reports success.
     */
    public void initSuccessed() {
        Log.d(logTag, "init successed");
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier().onSuccess();

        }
    }
    /**
     * Holder idiom: the JVM initializes this nested class once, on the first getInstance call, so
     * the adapter is created lazily and exactly once.
     */
    private static class AdapterHolder {
        private static final SdkAdapter INSTANCE = new SdkAdapter();
    }

}
