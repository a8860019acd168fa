/*
 * Gson-filled game rule config; only the underage limit tip is mapped, and it reads null when the
 * JSON lacks it.
 */
package com.dorrevik.antiaddiction.data;

import com.google.gson.annotations.SerializedName;

/**
 * <p>游戏全局规则配置</p>
 */
public class GlobalRuleConfigTO {
    /**
     * 未成年人受限提示
     */
    @SerializedName("underageLimitTip")
    private String underageLimitTip;

    public String getUnderageLimitTip() {
        return underageLimitTip;
    }
}
