/*
 * Gson-mapped reply to a real-name submission. It holds the resulting identity status, a verify
 * code and a tip to show when verification fails, and callers must interpret them.
 */
package com.dorrevik.antiaddiction.data;

import com.google.gson.annotations.SerializedName;

/**
 * <p>用户实名信息实体</p>
 */
public class SubmitRealNameTO {

    /**
     * 身份标志
     */
    @SerializedName("identityStatus")
    private int identityStatus;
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

    public int getIdentityStatus() {
        return identityStatus;
    }

    public void setIdentityStatus(int identityStatus) {
        this.identityStatus = identityStatus;
    }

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
}
