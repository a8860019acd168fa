/*
 * Gson-mapped channel configuration returned by the backend, inside InitTO as its businessConfig
 * field. It holds integer switches for real-name checks and for tourist and underage online-time
 * and charge limits, one handling mode for tourists who reach their limit, and a tip text. The
 * meaning of each integer value is decided by the code that reads these getters, and this class
 * does not check it. A JSON key missing from the response leaves the int field at 0 and the tip at
 * null.
 */
package com.dorrevik.antiaddiction.data;

import com.google.gson.annotations.SerializedName;

/**
 * <p>渠道配置实体</p>
 */
public class BusinessConfigTO {
    /**
     * 实名认证配置
     */
    @SerializedName("realNameStatus")
    private int realNameStatus;

    /**
     * 未验证的游客到达在线时长上限时的处理方式
     */
    @SerializedName("touristLimitHandle")
    private int touristLimitHandle;
    /**
     * 服务端对游客的限制提示信息
     */
    @SerializedName("touristLimitTip")
    private String touristLimitTip;

    /**
     * 游戏是否实行游客在线时长限制
     */
    @SerializedName("enableGlobalTouristOnline")
    private int enableGlobalTouristOnline;

    /**
     * 游戏是否实行游客充值限制
     */
    @SerializedName("enableGlobalTouristCharge")
    private int enableGlobalTouristCharge;

    /**
     * 游戏是否实行未成年在线时长限制
     */
    @SerializedName("enableGlobalUnderageOnline")
    private int enableGlobalUnderageOnline;

    /**
     * 游戏是否实行未成年充值限制
     */
    @SerializedName("enableGlobalUnderageCharge")
    private int enableGlobalUnderageCharge;

    /**
     * 未成年用户到达在线时长限制点时，渠道是否必须提示用户
     */
    @SerializedName("enableUnderageOnlineTip")
    private int enableUnderageOnlineTip;

    /**
     * 游客达到在线时长限制点时，渠道是否必须提示用户
     */
    @SerializedName("enableTouristOnlineTip")
    private int enableTouristOnlineTip;

    /**
     * Each accessor reads or writes its field directly, with no validation or range check.
     */
    public int getRealNameStatus() {
        return realNameStatus;
    }

    public void setRealNameStatus(int realNameStatus) {
        this.realNameStatus = realNameStatus;
    }

    public int getTouristLimitHandle() {
        return touristLimitHandle;
    }

    public void setTouristLimitHandle(int touristLimitHandle) {
        this.touristLimitHandle = touristLimitHandle;
    }

    /**
     * May be null when the server sends no tip, so callers that show it need their own fallback.
     */
    public String getTouristLimitTip() {
        return touristLimitTip;
    }

    public void setTouristLimitTip(String touristLimitTip) {
        this.touristLimitTip = touristLimitTip;
    }

    /**
     * The four enableGlobal flags and the two enable tip flags are kept as separate ints. Callers
     * read them one by one rather than through any combined rule here.
     */
    public int getEnableGlobalTouristOnline() {
        return enableGlobalTouristOnline;
    }

    public void setEnableGlobalTouristOnline(int enableGlobalTouristOnline) {
        this.enableGlobalTouristOnline = enableGlobalTouristOnline;
    }

    public int getEnableGlobalTouristCharge() {
        return enableGlobalTouristCharge;
    }

    public void setEnableGlobalTouristCharge(int enableGlobalTouristCharge) {
        this.enableGlobalTouristCharge = enableGlobalTouristCharge;
    }

    public int getEnableGlobalUnderageOnline() {
        return enableGlobalUnderageOnline;
    }

    public void setEnableGlobalUnderageOnline(int enableGlobalUnderageOnline) {
        this.enableGlobalUnderageOnline = enableGlobalUnderageOnline;
    }

    public int getEnableGlobalUnderageCharge() {
        return enableGlobalUnderageCharge;
    }

    public void setEnableGlobalUnderageCharge(int enableGlobalUnderageCharge) {
        this.enableGlobalUnderageCharge = enableGlobalUnderageCharge;
    }

    public int getEnableUnderageOnlineTip() {
        return enableUnderageOnlineTip;
    }

    public void setEnableUnderageOnlineTip(int enableUnderageOnlineTip) {
        this.enableUnderageOnlineTip = enableUnderageOnlineTip;
    }

    public int getEnableTouristOnlineTip() {
        return enableTouristOnlineTip;
    }

    public void setEnableTouristOnlineTip(int enableTouristOnlineTip) {
        this.enableTouristOnlineTip = enableTouristOnlineTip;
    }
}
