/*
 * Gson-mapped body of the init endpoint. It combines the user's uid and identity status with three
 * nested objects: the channel BusinessConfigTO, the current OnlineTimeResultTO and a
 * GlobalRuleConfigTO. Any nested object missing from the JSON stays null, so callers must check
 * each getter before using it.
 */
package com.dorrevik.antiaddiction.data;

import com.google.gson.annotations.SerializedName;

/**
 * <p>初始化接口业务配置数据</p>
 */
public class InitTO {
    /**
     * The uid the server assigned in this response, separate from the uid passed in by the SDK
     * caller.
     */
    @SerializedName("uid")
    private String uid;
    /**
     * 身份标志
     */
    @SerializedName("identityStatus")
    private int identityStatus;

    /**
     * 渠道后台反馈的配置
     */
    @SerializedName("businessConfig")
    private BusinessConfigTO businessConfig;

    /**
     * 在线时长结果值
     */
    @SerializedName("onlineTimeResult")
    private OnlineTimeResultTO onlineTimeResult;

    /**
     * 游戏全局配置
     */
    @SerializedName("globalRuleConfigTO")
    private GlobalRuleConfigTO globalRuleConfigTO;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getIdentityStatus() {
        return identityStatus;
    }

    public void setIdentityStatus(int identityStatus) {
        this.identityStatus = identityStatus;
    }

    public BusinessConfigTO getBusinessConfig() {
        return businessConfig;
    }

    public void setBusinessConfig(BusinessConfigTO businessConfig) {
        this.businessConfig = businessConfig;
    }

    public OnlineTimeResultTO getOnlineTimeResult() {
        return onlineTimeResult;
    }

    public void setOnlineTimeResult(OnlineTimeResultTO onlineTimeResult) {
        this.onlineTimeResult = onlineTimeResult;
    }

    public GlobalRuleConfigTO getGlobalRuleConfigTO() {
        return globalRuleConfigTO;
    }

    public void setGlobalRuleConfigTO(GlobalRuleConfigTO globalRuleConfigTO) {
        this.globalRuleConfigTO = globalRuleConfigTO;
    }
}
