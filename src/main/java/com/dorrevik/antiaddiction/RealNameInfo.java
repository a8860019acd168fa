/*
 * Plain holder of a user's real-name data: name, certificate number and type, plus verification
 * status, birthday, age and adult flag, all kept as strings.
 */
package com.dorrevik.antiaddiction;

/**
 * <p>用户实名信息，由接入方传入或实名对话框填写</p>
 */
public class RealNameInfo {
    private String realName;
    private String certificateNo;
    private String certificateType;
    private String verifyStatus;
    private String birthday;
    private String age;
    private String isAdult;

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getCertificateNo() {
        return certificateNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    /**
     * verifyStatus, birthday, age and isAdult have getters only; nothing in this class assigns
     * them, so they read null unless something outside it sets them.
     */
    public String getVerifyStatus() {
        return verifyStatus;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAge() {
        return age;
    }

    public String getIsAdult() {
        return isAdult;
    }
}
