/*
 * Transport contract: post the body with headers, return the reply text, throw on failure.
 */
package com.dorrevik.antiaddiction.net;

import java.util.Map;

/**
 * <p>发送一次 POST 请求并返回响应内容</p>
 */
public interface IHttpExecutor {
    String post(String url, Map<String, String> headers, String body) throws Exception;
}
