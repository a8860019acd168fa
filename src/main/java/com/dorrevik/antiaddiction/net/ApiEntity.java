/*
 * Pairs a request url with its parameter map and turns the map into the encoded request body on
 * demand.
 */
package com.dorrevik.antiaddiction.net;

import org.json.JSONObject;

import java.util.Map;

import io.fennemex.oversea.security.FennemexCodecUtil;

/**
 * <p>一个接口请求：地址与已签名的参数</p>
 */
public class ApiEntity {
    public final String url;
    public final Map<String, String> params;

    public ApiEntity(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * 提交的内容：参数的 JSON 经 FennemexCodec 编码
     */
    public String getEncryptParams() {
        // The map is held by reference, so the encoded text reflects its contents at the time of
        // this call.
        return FennemexCodecUtil.encrypt(FennemexCodecUtil.TYPE_SDK, new JSONObject(params).toString());
    }
}
