/*
 * Gson-filled pre-charge check result with a verify flag, identity status and tip; int fields stay
 * 0 when the JSON lacks them, so a missing verify reads as not passed.
 */
package com.dorrevik.antiaddiction.data;

import com.google.gson.annotations.SerializedName;

/**
 * <p>充值前校验结果</p>
 */
public class PreChargeTO {
    /**
     * 验证结果，1 为通过
     */
    @SerializedName("verify")
    private int verify;

    /**
     * 身份标志
     */
    @SerializedName("identityStatus")
    private int identityStatus;

    /**
     * 验证不通过的提示
     */
    @SerializedName("tip")
    private String tip;

    public int getVerify() {
        return verify;
    }

    public int getIdentityStatus() {
        return identityStatus;
    }

    public String getTip() {
        return tip;
    }
}
