package com.quicksdk.entity;

/** QuickSDK stand-in (a sign-in and billing service): the signed-in account. */
public class UserInfo {
    private String uID;
    private String username;
    private String token;
    private int state;
    private String channelUID;

    public void setUID(String uID) {
        this.uID = uID;
    }

    public String getUID() {
        return uID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setChannelUID(String channelUID) {
        this.channelUID = channelUID;
    }
}
