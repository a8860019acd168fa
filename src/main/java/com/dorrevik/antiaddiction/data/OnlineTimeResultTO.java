/*
 * Gson-mapped result of an online-time check. It carries a verify code, a tip text for a failed
 * check, the user's identity status and the remaining allowed minutes. The class only stores these
 * values; it does not decide whether play may go on.
 */
package com.dorrevik.antiaddiction.data;

import com.google.gson.annotations.SerializedName;

/**
 * <p>用户在线时长实体</p>
 */
public class OnlineTimeResultTO {
    /**
     * 验证结果
     */
    @SerializedName("verify")
    private int verify;

    /**
     * 验证不通过的提示
     */
    @SerializedName("tip")
    private String tip;

    /**
     * 身份标志
     */
    @SerializedName("identityStatus")
    private int identityStatus;
    /**
     * Minutes left for the user; it is 0 when the key is absent, so 0 alone cannot tell "no time
     * left" from "not sent".
     */
    @SerializedName("remainOnLineTimeMinutes")
    private int remainOnLineTimeMinutes;

    public int getVerify() {
        return verify;
    }

    public void setVerify(int verify) {
        this.verify = verify;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public int getIdentityStatus() {
        return identityStatus;
    }

    public void setIdentityStatus(int identityStatus) {
        this.identityStatus = identityStatus;
    }

    public int getRemainOnLineTimeMinutes() {
        return remainOnLineTimeMinutes;
    }

    public void setRemainOnLineTimeMinutes(int remainOnLineTimeMinutes) {
        this.remainOnLineTimeMinutes = remainOnLineTimeMinutes;
    }
}
