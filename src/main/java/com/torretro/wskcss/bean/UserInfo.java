/*
 * A mutable holder for three profile strings with plain getters and setters; nothing is checked or
 * defaulted, so each field stays null until its setter is called.
 */
package com.torretro.wskcss.bean;

/**
 * The host app's user profile, posted to the server by WskCS.init.
 */
public class UserInfo {
    private String openId;
    private String customerName;
    private String headimgurl;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }
}
