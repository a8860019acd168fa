package com.melrolor.game.web;

/**
 * WebView 事件回调接口
 *
 */
public interface WebEventListener {

    /**
     * JS Bridge 支付
     * @param params 支付参数
     */
    void pay(String params);

    /**
     * JS Bridge 上传数据
     * @param params 上传的数据
     */
    void reportData(String params);

    /**
     * js api 提示
     * @param text 提示文本
     */
    void showToast(String text);

    /**
     * js api 地址
     * @param url 地址
     */
    void openUrl(String url);

    /**
     * js api 外部地址
     * @param url 外部地址
     */
    void openExternalUrl(String url);

    /**
     * 切换账号
     */
    void switchAccount();

    /**
     * 隐藏loading
     */
    void hideLoading();
}
