/*
 * Enforces playtime and payment limits for a game session by asking a remote service and showing
 * tip or real-name dialogs. A static init checks its arguments and builds an instance. Its
 * constructor stores the identifiers in static fields, initialises resources and the API helper,
 * and sends the init request. The parsed InitTO becomes the shared state read by checkPay,
 * reportPay, commitRealName, uploadOnlineData and logout. Depending on identity status, the
 * online-time verify flag and the business config, the login result goes through the handle*
 * methods, which may show dialogs before the login callback gets a numeric code. StatUtil online
 * logging starts or stops along these paths, and logout clears initTO so later calls answer 199
 * until a new init or cpCommitRealName response arrives.
 */
package com.dorrevik.antiaddiction;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;

import com.dorrevik.antiaddiction.data.BaseTO;
import com.dorrevik.antiaddiction.data.BusinessConfigTO;
import com.dorrevik.antiaddiction.data.GlobalRuleConfigTO;
import com.dorrevik.antiaddiction.data.InitTO;
import com.dorrevik.antiaddiction.data.OnlineTimeResultTO;
import com.dorrevik.antiaddiction.data.PostChargeTO;
import com.dorrevik.antiaddiction.data.PreChargeTO;
import com.dorrevik.antiaddiction.data.SubmitRealNameTO;
import com.dorrevik.antiaddiction.net.ApiEntity;
import com.dorrevik.antiaddiction.net.ApiHelper;
import com.dorrevik.antiaddiction.net.GsonHttpCallback;
import com.dorrevik.antiaddiction.net.IHttpExecutor;
import com.dorrevik.antiaddiction.ui.AbstractTipsFragment;
import com.dorrevik.antiaddiction.ui.CommonTipsFragment;
import com.dorrevik.antiaddiction.ui.RealNameFragment;
import com.dorrevik.antiaddiction.util.HttpHelper;
import com.dorrevik.antiaddiction.util.LogUtil;
import com.dorrevik.antiaddiction.util.Resource;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AntiAddictionSdk {

    public static final int VERSION_CODE = 1030;

    /**
     * These are shared by every instance. The constructor writes them through this, so each init
     * call overwrites what the static getters return, even before its login result arrives.
     */
    private static String appId;
    private static String businessId;
    private static String channelId;
    private static String channelName;
    private static String sourceUid;
    private static String userType;

    //仅用于回调
    private static AntiAddictionSdk pendingInstance;
    /**
     * Set only inside the main-thread wrapper built by init, when a login result for the pending
     * instance is delivered. Between an init call and its first callback, getInstance returns null
     * or the previous instance.
     */
    private static AntiAddictionSdk sInstance;
    public static AntiAddictionSdk getInstance() {
        return sInstance;
    }

    /**
     * getContext prefers this over the activity for Resource.init and ApiHelper.init, so
     * setPluginContext must be called before init to affect them.
     */
    private static Context pluginContext;
    /**
     * Only stored and returned by the static accessors; no other code in this class reads it.
     */
    private static LayoutInflater sInflater;

    /**
     * The activity given to init. checkLogin, logout, uploadOnlineData and the login-path dialogs
     * use it, while checkPay, reportPay and the commit methods use the activity passed to them.
     */
    private Activity activity;
    private RealNameInfo realNameInfo;

    /**
     * Null until a successful init response, and again after internalInit and logout. checkPay,
     * reportPay and commitRealName answer 199 while it is null; logout and uploadOnlineData return
     * without sending a request.
     */
    private InitTO initTO;

    /**
     * This is the wrapper built by init, not the caller's listener. Every result passed to it,
     * including later 203 results from uploadOnlineData, is posted to the main looper before it
     * reaches the caller.
     */
    private CheckLoginCallback checkLoginCallback;

    /**
     * Calls internalInit at the end, so the init request is sent as soon as the object exists and
     * uses the fields assigned just above.
     */
    private AntiAddictionSdk(Activity activity, String businessId, String appId, String channelId,
                             String channelName, String sourceUid, String userType,
                             RealNameInfo realNameInfo, CheckLoginCallback callback) {

        this.appId = appId;
        this.channelId = channelId;
        this.businessId = businessId;
        this.channelName = channelName;
        this.sourceUid = sourceUid;
        this.userType = userType;

        this.activity = activity;
        this.checkLoginCallback = callback;
        this.realNameInfo = realNameInfo;

        internalInit();

    }

    public static String getBusinessId() {
        return businessId;
    }

    public static String getChannelName() {
        return channelName;
    }

    public static String getSourceUid() {
        return sourceUid;
    }

    public static String getUserType() {
        return userType;
    }

    /**
     * Resets state before each login. It stops any running online logging and drops the previous
     * initTO, so payment calls answer 199 until the new response arrives. Only then does it send
     * the init request.
     */
    private void internalInit() {
        Resource.init(getContext());
        ApiHelper.init(getContext());
        StatUtil.stopOnlineLog();

        initTO = null;
        checkLogin();
    }

    /**
     * Sends the init request with the real-name info given to init and turns the reply into a
     * login result. A null response, a non-200 code or missing data each give 199. identityStatus
     * 2 or a missing onlineTimeResult give 200 at once; otherwise the verify flag picks the
     * verified or not-verified handler. Example: code 200, identityStatus 1 and verify 0 reach the
     * underage branch, which shows the tip and then reports 203.
     */
    private void checkLogin() {

        Type type = new TypeToken<BaseTO<InitTO>>() {
        }.getType();
        ApiEntity api = ApiHelper.getInitApi(activity,realNameInfo);

        HttpHelper.getInstance().submit(api.url, ApiHelper.getHeaders(), api.getEncryptParams(), new GsonHttpCallback<BaseTO<InitTO>>(type) {
            @Override
            public void onFailure(int errCode, String msg) {
                checkLoginCallback.callback(199, "network error");
            }

            @Override
            public void onSuccess(BaseTO<InitTO> response) {
                if (null == response) {
                    checkLoginCallback.callback(199, "empty response");
                    return;
                }

                if (response.getCode() != 200 || response.getData() == null) {
                    checkLoginCallback.callback(199, "response error");
                    return;
                }

                // Stored before the branches below, so checkPay and the other calls see the new
                // state even when the login ends in a limit code.
                initTO = response.getData();

                if (initTO.getIdentityStatus() == 2) {
                    //已成年
                    checkLoginCallback.callback(200, "success");
                    return;
                }

                OnlineTimeResultTO onlineTimeResultTO = initTO.getOnlineTimeResult();
                if (null == onlineTimeResultTO) {
                    checkLoginCallback.callback(200, "success");
                    return;
                }

                if (onlineTimeResultTO.getVerify() == 1) {
                    handleOnlineTimeVerified(initTO);
                } else {
                    handleOnlineTimeNotVerified(initTO);
                }
            }
        });
    }

    /**
     * Shows a tip whose body is the remaining minutes; a value of 45 renders the title followed by
     * "45分钟". The touristLimitHandle from the business config decides the cancel label, which is
     * empty for handle 2. It also decides what a non-continue answer does: 1 opens the real-name
     * dialog, 2 reports 200, 3 reports 202 with the limit tip, and any other value sends no
     * callback.
     */
    private void showTouristRemainingTime(final InitTO initTO) {
        final BusinessConfigTO businessConfigTO = initTO.getBusinessConfig();

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String title = "剩余体验时长：";
        String content = initTO.getOnlineTimeResult().getRemainOnLineTimeMinutes()+"分钟";
        ssb.append(title);
        ssb.append(content);
        // Span ranges are start-inclusive and end-exclusive: 0 to the title length colours the
        // title, and the title length to the end colours the minutes.
        ForegroundColorSpan blackSpan = new ForegroundColorSpan(getContext().getResources().getColor(Resource.color.daa_tips_content));
        ssb.setSpan(blackSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(getContext().getResources().getColor(Resource.color.daa_orange));
        ssb.setSpan(orangeSpan, title.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int touristLimitHandle = businessConfigTO.getTouristLimitHandle();
        String cancel = "前往实名";
        if (touristLimitHandle == 2) {
            cancel = "";
        }
        CommonTipsFragment.show(activity, "提示", businessConfigTO.getTouristLimitTip(), cancel, "继续体验", ssb,
                new AbstractTipsFragment.OnCompleteListener() {
                    @Override
                    public void onComplete(int result) {
                        // Any result other than 1, whichever button produced it, is routed by the
                        // handle captured when the dialog was built.
                        if (result == 1) {
                            //继续体验
                            checkLoginCallback.callback(200, "success");
                        } else if (touristLimitHandle == 1) {
                            handleTouristLoginLimit(initTO, true);
                        } else if (touristLimitHandle == 2) {
                            checkLoginCallback.callback(200, "success");
                        } else if (touristLimitHandle == 3) {
                            checkLoginCallback.callback(202, businessConfigTO.getTouristLimitTip());
                        }
                    }
                });

    }

    /**
     * 用户时长校验通过
     */
    private void handleOnlineTimeVerified(final InitTO initTO) {

        // Guests are settled by realNameStatus. A value of 0 reports 200, 1 goes to the real-name
        // limit flow, and any other value shows the remaining-time tip only when
        // enableTouristOnlineTip is 1, otherwise reporting 200.
        if (initTO.getIdentityStatus() == 2) {
            checkLoginCallback.callback(200, "success");
            return;
        }

        BusinessConfigTO businessConfigTO = initTO.getBusinessConfig();
        // Status 2 has already returned, so the else branch takes every other status and treats it
        // as underage.
        if (initTO.getIdentityStatus() == 0) {
            //游客
            if (businessConfigTO.getRealNameStatus() == 0) {
                //  无实名选项
                checkLoginCallback.callback(200, "success");
            } else if (businessConfigTO.getRealNameStatus() == 1) {
                //可实名模式
                handleTouristLoginLimit(initTO, true);
            } else {
                //必须实名模式
                if (businessConfigTO.getEnableTouristOnlineTip() == 1) {
                    showTouristRemainingTime(initTO);
                } else {
                    checkLoginCallback.callback(200, "success");
                }
            }

            // Logging starts after the branch above, so it runs while a dialog may still be open
            // and whatever the user answers.
            if (businessConfigTO.getEnableGlobalTouristOnline() == 1) {
                StatUtil.startOnlineLog(activity);
            }
        } else {
            //未成年提醒对话框
            if (businessConfigTO.getEnableUnderageOnlineTip() == 1) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                String title = "今日剩余游戏时长：";
                String content = initTO.getOnlineTimeResult().getRemainOnLineTimeMinutes()+"分钟";
                ssb.append(title);
                ssb.append(content);
                ForegroundColorSpan blackSpan = new ForegroundColorSpan(getContext().getResources().getColor(Resource.color.daa_tips_content));
                ssb.setSpan(blackSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan orangeSpan = new ForegroundColorSpan(getContext().getResources().getColor(Resource.color.daa_orange));
                ssb.setSpan(orangeSpan, title.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A missing global rule config leaves the dialog message empty; the
                // remaining-minutes text is still shown.
                GlobalRuleConfigTO globalRuleConfigTO = initTO.getGlobalRuleConfigTO();
                String message = "";
                if (globalRuleConfigTO != null) {
                    message   = globalRuleConfigTO.getUnderageLimitTip();
                }
                CommonTipsFragment.show(activity, "提示", message, "", "好的", ssb,
                        new AbstractTipsFragment.OnCompleteListener() {
                            @Override
                            public void onComplete(int result) {
                                // Every button result is handled the same way: the login passes
                                // with 200.
                                checkLoginCallback.callback(200, "success");
                            }
                        });
            } else {
                checkLoginCallback.callback(200, "success");
            }

            if (businessConfigTO.getEnableGlobalUnderageOnline() == 1) {
                StatUtil.startOnlineLog(activity);
            }

        }
    }

    /**
     * 用户时长校验未通过
     */
    private void handleOnlineTimeNotVerified(final InitTO initTO) {

        // An adult whose time check failed gets 201 without any dialog.
        if (initTO.getIdentityStatus() == 2) {
            checkLoginCallback.callback(201, "login limit");
            return;
        }

        BusinessConfigTO businessConfigTO = initTO.getBusinessConfig();

        // For guests, realNameStatus 0 refuses with 201. Status 1 and any other non-zero value
        // both enter the real-name limit flow with isLogin true, so that dialog decides the login
        // result.
        if (initTO.getIdentityStatus() == 0) {
            //游客
            if (businessConfigTO.getRealNameStatus() == 0) {
                //  无实名选项
                checkLoginCallback.callback(201, "login limit");
            } else if (businessConfigTO.getRealNameStatus() == 1) {
                //可实名模式
                handleTouristLoginLimit(initTO, true);
            } else {
                //必须实名模式
                handleTouristLoginLimit(initTO, true);
            }
            // As in the verified path, logging starts even though the login is refused,
            // independent of the dialog outcome.
            if (businessConfigTO.getEnableGlobalTouristOnline() == 1) {
                StatUtil.startOnlineLog(activity);
            }
        } else {
            //未成年
            //未成年直接不给登陆
            CommonTipsFragment.show(activity, "提示", initTO.getOnlineTimeResult().getTip(), "",
                    "确定", new AbstractTipsFragment.OnCompleteListener() {
                        @Override
                        public void onComplete(int result) {
                            checkLoginCallback.callback(203, initTO.getOnlineTimeResult().getTip());
                        }
                    });
            if (businessConfigTO.getEnableGlobalUnderageOnline() == 1) {
                StatUtil.startOnlineLog(activity);
            }
        }


    }

    /**
     * 游客受限模式
     *
     * @param isLogin
     */
    private void handleTouristLoginLimit(final InitTO initTO, final boolean isLogin) {
        // isLogin selects the code family. It is true during login (201 refuses, 202 goes to
        // real-name) and false when called from uploadOnlineData after the time ran out (203,
        // 204). touristLimitHandle 1 opens the real-name form; any other handle shows a plain tip
        // dialog whose confirm label is set only for handle 3.
        final BusinessConfigTO businessConfigTO = initTO.getBusinessConfig();
        if (businessConfigTO.getTouristLimitHandle() == 1) {
            //展示实名对话框
            String tip = businessConfigTO.getTouristLimitTip();
            // An empty server tip falls back to the built-in notice text; the same fallback is
            // used in the other tip branches.
            if (TextUtils.isEmpty(tip)) {
                tip = "demo亲爱的玩家，根据国家相关法规规定，游客帐号游戏体验时长15天内累计不能超过1小时，并且不可在游戏内进行充值。请完成实名登记，拥有完整游戏体验。";
            }
            RealNameFragment.show(activity, tip, new RealNameFragment.RealNameResultCallback() {
                @Override
                public void onRealNameResult(int status, SubmitRealNameTO submitRealNameTO) {
                    // Status 200 with verify 1 reports 200 with the server tip during login. Off
                    // login, that case only restarts logging, and only for identity 1 with
                    // underage logging enabled; otherwise nothing is reported. Status 200 with a
                    // verify other than 1 gives 201 or 203. Status 200 without data reports 200
                    // during login and nothing otherwise. Status 202 and any other status give 201
                    // or 203 with a fixed message.
                    if (status == 200) {
                        if(null != submitRealNameTO) {
                            if (submitRealNameTO.getVerify() == 1) {
                                if (isLogin) {
                                    checkLoginCallback.callback(200, submitRealNameTO.getTip());
                                }
                                if (!isLogin && submitRealNameTO.getIdentityStatus() == 1 && initTO.getBusinessConfig().getEnableGlobalUnderageOnline() == 1) {
                                    Log.d("aaSdk", "sdk提交实名后，未成年人，重新开启计时");
                                    StatUtil.startOnlineLog(activity);
                                }
                            } else {
                                checkLoginCallback.callback(isLogin ? 201 : 203, submitRealNameTO.getTip());
                            }
                        } else {
                            if(isLogin){
                                checkLoginCallback.callback(200, businessConfigTO.getTouristLimitTip());
                            }
                        }
                    } else if(status == 202){
                        checkLoginCallback.callback(isLogin ? 201 : 203, "实名信息验证失败");
                    } else {
                        checkLoginCallback.callback(isLogin ? 201 : 203, "取消提交实名信息");
                    }
                }
            });
        } else {
            String tip = businessConfigTO.getTouristLimitTip();
            if (TextUtils.isEmpty(tip)) {
                tip = "demo亲爱的玩家，根据国家相关法规规定，游客帐号游戏体验时长15天内累计不能超过1小时，并且不可在游戏内进行充值。请完成实名登记，拥有完整游戏体验。";
            }
            String confirm = "";
            if (businessConfigTO.getTouristLimitHandle() == 3) {
                confirm = "前往实名";
            }
            CommonTipsFragment.show(activity, "实名认证", tip, "退出游戏", confirm, new AbstractTipsFragment.OnCompleteListener() {
                @Override
                public void onComplete(int result) {
                    // Result -1 comes from the cancel button and refuses with 201 or 203. Any
                    // other result refuses the same way for handle 2 and gives 202 or 204
                    // otherwise. Example: handle 3 with confirm pressed during an online-time
                    // report gives 204.
                    if (result == -1) {
                        //取消
                        checkLoginCallback.callback(isLogin ? 201 : 203, businessConfigTO.getTouristLimitTip());
                    } else {
                        if (businessConfigTO.getTouristLimitHandle() == 2) {
                            checkLoginCallback.callback(isLogin ? 201 : 203, businessConfigTO.getTouristLimitTip());
                        } else {
                            checkLoginCallback.callback(isLogin ? 202 : 204, businessConfigTO.getTouristLimitTip());
                        }

                    }
                }
            });
        }
    }

    /**
     * Adults, and guests or minors whose global charge switch is 0, pass at once with 200.
     * Everyone else is checked by a pre-charge request that carries the amount as a string, so
     * 6.0f is sent as "6.0". Results go straight from the HTTP callback to the caller, without the
     * main-thread hop init applies to login results.
     */
    public void checkPay(final Activity activity, float amount,@NonNull final CheckPayCallback callback) {
        if (initTO == null) {
            Log.e("daa", "checkPay:sdk未初始化、已注销或数据异常");
            callback.callback(199, "sdk未初始化、已注销或数据异常");
            return;
        }
        BusinessConfigTO businessConfigTO = initTO.getBusinessConfig();
        // Uses the identity from the last init or cpCommitRealName response; commitRealName does
        // not refresh initTO.
        if (initTO.getIdentityStatus() == 2
                || (initTO.getIdentityStatus() == 0 && 0 == businessConfigTO.getEnableGlobalTouristCharge())
                || (initTO.getIdentityStatus() == 1 && 0 == businessConfigTO.getEnableGlobalUnderageCharge())) {
            // 成年人或不限制
            callback.callback(200, "success");
            return;
        }
        Type type = new TypeToken<BaseTO<PreChargeTO>>() {
        }.getType();
        ApiEntity api = ApiHelper.getPreChargeUrl(activity,"" + amount);
        HttpHelper.getInstance().submit(api.url, ApiHelper.getHeaders(), api.getEncryptParams(), new GsonHttpCallback<BaseTO<PreChargeTO>>(type) {
            @Override
            public void onFailure(int errCode, String msg) {
                callback.callback(199, "network error");
            }

            @Override
            public void onSuccess(BaseTO<PreChargeTO> result) {
                // initTO is checked again because logout may have cleared it while the request was
                // in flight, and handleTouristPayLimit below reads its business config.
                if (result == null || result.getCode() != 200 || result.getData() == null || initTO == null) {
                    callback.callback(199, "response error");
                    return;
                }
                PreChargeTO preChargeTO = result.getData();
                // Verify 1 passes. Otherwise guests go to the real-name flow, minors see the tip
                // before 301, and any other status gets 301 directly.
                if (preChargeTO.getVerify() == 1) {
                    //  校验通过
                    callback.callback(200, "success");
                } else {
                    if (preChargeTO.getIdentityStatus() == 0) {
                        handleTouristPayLimit(activity, preChargeTO, callback);
                    } else if(preChargeTO.getIdentityStatus() == 1){
                        CommonTipsFragment.show(activity, "提示", preChargeTO.getTip(), "", "确定",
                                new AbstractTipsFragment.OnCompleteListener() {
                                    @Override
                                    public void onComplete(int result) {
                                        callback.callback(301, preChargeTO.getTip());
                                    }
                                });
                    } else {
                        callback.callback(301, preChargeTO.getTip());
                    }
                }

            }
        });
    }

    /**
     * 游客支付受限，走实名流程
     * @param activity activity
     * @param preChargeTO  响应
     * @param callback  回调
     */
    private void handleTouristPayLimit(final Activity activity, final PreChargeTO preChargeTO, final CheckPayCallback callback) {
        // Same handle split as the login limit flow, but with payment codes. The real-name form
        // for handle 1 passes only when the submitted identity comes back as 2, and everything
        // else gives 301. The plain dialog gives 302 only when confirm is pressed with handle 3.
        final BusinessConfigTO businessConfigTO = initTO.getBusinessConfig();
        if (businessConfigTO.getTouristLimitHandle() == 1) {
            //展示实名对话框
            String tip = businessConfigTO.getTouristLimitTip();
            if (TextUtils.isEmpty(tip)) {
                tip = "demo亲爱的玩家，根据国家相关法规规定，游客帐号游戏体验时长15天内累计不能超过1小时，并且不可在游戏内进行充值。请完成实名登记，拥有完整游戏体验。";
            }
            RealNameFragment.show(activity, tip, new RealNameFragment.RealNameResultCallback() {
                @Override
                public void onRealNameResult(int status, SubmitRealNameTO submitRealNameTO) {
                    // A 200 status whose identity is not 2 still refuses the payment, with a retry
                    // message; missing data and other statuses use the limit tip.
                    if (status == 200) {
                        if (submitRealNameTO != null) {
                            if(submitRealNameTO.getIdentityStatus() == 2) {
                                callback.callback(200, "success");
                            } else {
                                callback.callback(301, "please try again");
                            }
                        } else {
                            callback.callback(301, businessConfigTO.getTouristLimitTip());
                        }
                    } else {
                        //取消
                        callback.callback(301, businessConfigTO.getTouristLimitTip());
                    }
                }
            });
        } else {
            String tip = businessConfigTO.getTouristLimitTip();
            if (TextUtils.isEmpty(tip)) {
                tip = "demo亲爱的玩家，根据国家相关法规规定，游客帐号游戏体验时长15天内累计不能超过1小时，并且不可在游戏内进行充值。请完成实名登记，拥有完整游戏体验。";
            }
            String confirm = "";
            if (businessConfigTO.getTouristLimitHandle() == 3) {
                confirm = "前往实名";
            }
            CommonTipsFragment.show(activity, "实名认证", tip, "取消支付", confirm, new AbstractTipsFragment.OnCompleteListener() {
                @Override
                public void onComplete(int result) {
                    // Cancel and handle 2 both give 301 with the pre-charge tip, not the business
                    // limit tip used in the real-name branch.
                    if (result == -1) {
                        //取消
                        callback.callback(301, preChargeTO.getTip());
                    } else {
                        if (businessConfigTO.getTouristLimitHandle() == 3) {
                            callback.callback(302, preChargeTO.getTip());
                        } else {
                            callback.callback(301, preChargeTO.getTip());
                        }
                    }
                }
            });
        }
    }

    /**
     * postCharge
     *
     * @param activity activity
     * @param amount   amount
     * @param callback callback
     */
    public void reportPay(Activity activity, float amount,@NonNull final CommitCallback callback) {
        // The amount is sent as a string, as in checkPay. A network failure or null response gives
        // 199, and a non-200 server code gives 401 with the server message. A 200 code gives
        // success without reading the PostChargeTO data.
        if (initTO == null) {
            Log.e("daa", "reportPay: sdk未初始化、已注销或数据异常");
            callback.callback(199, "sdk未初始化、已注销或数据异常");
            return;
        }
        Type type = new TypeToken<BaseTO<PostChargeTO>>() {
        }.getType();
        ApiEntity api = ApiHelper.getReportChargeUrl(activity,"" + amount);
        HttpHelper.getInstance().submit(api.url, ApiHelper.getHeaders(), api.getEncryptParams(), new GsonHttpCallback<BaseTO<PostChargeTO>>(type) {
            @Override
            public void onFailure(int errCode, String msg) {
                callback.callback(199, "network error");
            }

            @Override
            public void onSuccess(BaseTO<PostChargeTO> result) {
                if (result == null) {
                    callback.callback(199, "empty response");
                } else if (result.getCode() != 200) {
                    callback.callback(401, result.getMsg());
                } else {
                    callback.callback(200, "success");
                }
            }
        });
    }

    /**
     * Network failures and null responses give 401 here, not 199. The success callback fires
     * before online logging is adjusted. initTO is left unchanged, so later checkPay calls still
     * see the old identity.
     */
    public void commitRealName(final Activity activity, RealNameInfo realNameInfo, final CommitCallback callback) {

        if (initTO == null) {
            Log.e("daa", "commitRealName: sdk未初始化、已注销或数据异常");
            callback.callback(199, "sdk未初始化、已注销或数据异常");
            return;
        }

        Type type = new TypeToken<BaseTO<SubmitRealNameTO>>() {
        }.getType();
        ApiEntity api = ApiHelper.getSubmitRealNameApi(activity, realNameInfo);
        HttpHelper.getInstance().submit(api.url, ApiHelper.getHeaders(), api.getEncryptParams(), new GsonHttpCallback<BaseTO<SubmitRealNameTO>>(type) {
            @Override
            public void onFailure(int errCode, String msg) {
                callback.callback(401, "network error");
            }

            @Override
            public void onSuccess(BaseTO<SubmitRealNameTO> result) {

                if (result == null) {
                    callback.callback(401, "response error");
                } else if (result.getCode() != 200) {

                    // Code 425 is handled like the identity-2 case below: success is reported and
                    // logging stops.
                    if (result.getCode() == 425) {
                        callback.callback(200, "success");
                        Log.d("aaSdk", "提交实名后，425成年人，停止计时");
                        StatUtil.stopOnlineLog();
                    } else {
                        callback.callback(401, result.getMsg());
                    }

                } else {
                    callback.callback(200, "success");
                    SubmitRealNameTO submitRealNameTO = result.getData();
                    if (submitRealNameTO != null) {
                        if (submitRealNameTO.getIdentityStatus() == 2) {
                            Log.d("aaSdk", "提交实名后，成年人，停止计时");
                            StatUtil.stopOnlineLog();
                        } else if (submitRealNameTO.getIdentityStatus() == 1 && initTO != null && initTO.getBusinessConfig().getEnableGlobalUnderageOnline() == 1) {
                            Log.d("aaSdk", "提交实名后，未成年人，开启计时");
                            StatUtil.startOnlineLog(activity);
                        }
                    }

                }
            }
        });
    }

    /**
     * Re-sends the init request with the caller's real-name info, so it does not need initTO to be
     * set and replaces initTO on success. Code 199 covers network errors (with their text
     * appended) and empty or bad responses. On success the caller gets 200 with an empty message.
     * Logging is then set from the new identity: an adult stops it, and a guest or minor starts or
     * stops it by their global online switch. No dialogs are shown.
     */
    public void cpCommitRealName(final Activity activity, RealNameInfo realNameInfo, final CommitCallback callback) {
        Type type = new TypeToken<BaseTO<InitTO>>() {
        }.getType();

        ApiEntity api = ApiHelper.getInitApi(activity, realNameInfo);
        HttpHelper.getInstance().submit(api.url, ApiHelper.getHeaders(), api.getEncryptParams(), new GsonHttpCallback<BaseTO<InitTO>>(type) {
            @Override
            public void onFailure(int errCode, String msg) {
                callback.callback(199, "network error " + msg);
            }

            @Override
            public void onSuccess(BaseTO<InitTO> response) {

                if (null == response) {
                    callback.callback(199, "empty response");
                    return;
                }

                if (response.getCode() != 200 || response.getData() == null) {
                    callback.callback(199, "response error");
                    return;
                }

                initTO = response.getData();
                callback.callback(200,"");

                if (initTO.getIdentityStatus() == 2) {
                    Log.d("daa", "cpCommitRealName，isAdult，停止计时");
                    StatUtil.stopOnlineLog();
                } else {
                    BusinessConfigTO businessConfigTO = initTO.getBusinessConfig();
                    if (initTO.getIdentityStatus() == 0) {
                        Log.e("daa", "cpCommitRealName success but user is still guest?");
                        if (businessConfigTO.getEnableGlobalTouristOnline() == 1) {
                            Log.d("daa", "cpCommitRealName guest, 开始计时");
                            StatUtil.startOnlineLog(activity);
                        } else {
                            Log.d("daa", "cpCommitRealName guest, 停止计时");
                            StatUtil.stopOnlineLog();
                        }
                    } else {
                        if (businessConfigTO.getEnableGlobalUnderageOnline() == 1) {
                            Log.d("daa", "cpCommitRealName underAge, 开始计时");
                            StatUtil.startOnlineLog(activity);
                        } else {
                            Log.d("daa", "cpCommitRealName underAge, 停止计时");
                            StatUtil.stopOnlineLog();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops logging first, even when not initialised. The logout request ignores its reply, and
     * initTO is cleared right after submitting. From then on pay and real-name calls answer 199,
     * and in-flight callbacks that re-check initTO back off.
     */
    public void logout() {
        StatUtil.stopOnlineLog();
        if (initTO == null) {
            Log.d("daa", "logout: sdk未初始化、已注销或数据异常");
            return;
        }

        Type type = new TypeToken<BaseTO>() {
        }.getType();
        ApiEntity api = ApiHelper.getLogoutUrl(activity);
        HttpHelper.getInstance().submit(api.url, ApiHelper.getHeaders(), api.getEncryptParams(), new GsonHttpCallback<BaseTO>(type) {
            @Override
            public void onFailure(int errCode, String msg) {
            }

            @Override
            public void onSuccess(BaseTO result) {
            }
        });
        initTO = null;
    }

    /**
     * Checks run in order. A null listener only logs, and empty businessId, appId or sourceUid
     * each give 198 with no instance built. An empty channelId becomes "0", while channelName,
     * userType and realNameInfo pass through unchecked. The instance sends its init request from
     * the constructor.
     */
    public static void init(final Activity activity, String businessId, String appId, String channelId,
                            String channelName, String sourceUid, String userType,
                            RealNameInfo realNameInfo, @NonNull final CheckLoginCallback listener) {

        if (listener == null) {
            Log.e("aaSdk", "CheckLoginCallback cannot be null");
            return;
        }
        if (TextUtils.isEmpty(businessId)) {
            listener.callback(198, "businessId不能为空");
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            listener.callback(198, "appId不能为空");
            return;
        }
        if (TextUtils.isEmpty(sourceUid)) {
            listener.callback(198, "uid不能为空");
            return;
        }

        if(TextUtils.isEmpty(channelId)) {
            channelId = "0";
        }
        pendingInstance = new AntiAddictionSdk(activity, businessId, appId, channelId, channelName,
                sourceUid, userType, realNameInfo, new CheckLoginCallback() {
                    @Override
                    public void callback(final int resultCode, final String msg) {
                        //  回主线程
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != pendingInstance) {
                                    sInstance = pendingInstance;
                                    pendingInstance = null;
                                }
                                listener.callback(resultCode, msg);
                            }
                        });
                    }
                });
    }

    /**
     * Applies to every request this class sends, since all of them go through the shared
     * HttpHelper instance.
     */
    public static void setHttpExecutor(IHttpExecutor executor) {
        HttpHelper.getInstance().setHttpExecutor(executor);
    }

    /**
     * Reports online time and reacts to limit results. A guest who hit the limit has logging
     * stopped, then either enters the real-name flow with isLogin false when realNameStatus is
     * above 0, or gets 203 with the server tip. Any other non-adult status stops logging, shows
     * the tip and reports 203 once the dialog closes.
     */
    void uploadOnlineData(int time) {
        if (initTO == null) {
            LogUtil.d("statUtil", "sdk not init success");
            return;
        }
        Type type = new TypeToken<BaseTO<OnlineTimeResultTO>>() {
        }.getType();
        ApiEntity api = ApiHelper.getSubmitOnlineTimeUrl(activity,"" + time);
        HttpHelper.getInstance().submit(api.url, ApiHelper.getHeaders(), api.getEncryptParams(), new GsonHttpCallback<BaseTO<OnlineTimeResultTO>>(type) {
            @Override
            public void onFailure(int errCode, String msg) {
                LogUtil.d("statUtil", "commit onlineTime failed." + errCode + "," + msg);
            }

            @Override
            public void onSuccess(BaseTO<OnlineTimeResultTO> result) {
                if (result == null || result.getCode() != 200 || result.getData() == null) {
                    return;
                }

                // This method resets the stored online time only after a 200 response with data;
                // it leaves the value alone after a failure.
                StatUtil.saveOnlineTime(activity, 0);
                OnlineTimeResultTO onlineTimeResultTO = result.getData();
                // Nothing happens if the time is still within limits, the user is an adult or the
                // user has logged out since. Timing keeps running.
                if (onlineTimeResultTO.getVerify() == 1 || onlineTimeResultTO.getIdentityStatus() == 2 || initTO == null) {
                    //验证通过，不在限制之内，或者已成年
                } else {
                    if (onlineTimeResultTO.getIdentityStatus() == 0) {
                        //是游客，被限制了
                        Log.d("aaSdk", "上报时长，游客受限，停止计时");
                        StatUtil.stopOnlineLog();
                        BusinessConfigTO businessConfigTO = initTO.getBusinessConfig();
                        // Any positive realNameStatus counts as allowing real-name entry.
                        if (businessConfigTO.getRealNameStatus() > 0) {
                            //可实名
                            handleTouristLoginLimit(initTO, false);
                        } else {
                            //必须退出
                            checkLoginCallback.callback(203, onlineTimeResultTO.getTip());
                        }
                    } else {
                        Log.d("aaSdk", "上报时长，未成年人受限，停止计时");
                        StatUtil.stopOnlineLog();
                        CommonTipsFragment.show(activity,"提示",onlineTimeResultTO.getTip(),"", "确定",
                                new AbstractTipsFragment.OnCompleteListener() {
                                    @Override
                                    public void onComplete(int result) {
                                        checkLoginCallback.callback(203, onlineTimeResultTO.getTip());
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * 获取用户上下文
     * @return context
     */
    private Context getContext() {
        // The plugin context wins when set; otherwise the init activity supplies resources.
        if(null != pluginContext) {
            return pluginContext;
        }
        return activity;
    }

    /**
     * The value is static and read through getContext during init, so it must be set before init;
     * later calls only change what later getContext calls return.
     */
    public static void setPluginContext(Context pluginCtx) {
        pluginContext = pluginCtx;
    }

    public static Context getPluginContext() {
        return pluginContext;
    }

    public static void setLayoutInflater(LayoutInflater inflater) {
        sInflater = inflater;
    }


    public static LayoutInflater getLayoutInflater() {
        return sInflater;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getChannelId() {
        return channelId;
    }
}
