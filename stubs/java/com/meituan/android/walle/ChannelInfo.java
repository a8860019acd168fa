package com.meituan.android.walle;

import java.util.Map;

/**
 * Stand-in for Walle's ChannelInfo (Walle is not served by a registry): the channel block's
 * key/value pairs, of which SdkCache reads getExtraInfo().
 */
public class ChannelInfo {
    private final Map<String, String> extraInfo;

    /**
     * Walle's ChannelInfo also carries the channel through getChannel; this stub has only
     * getExtraInfo.
     */
    public ChannelInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }
}
