/*
 * Collects look-and-feel settings for a chat screen as plain fields: colors as Integer, where null
 * means not set, and drawable resource ids as int, where 0 means not set. The constructor fills
 * the title bar, status bar, background, loading, sending and both title colors from the DEF
 * constants and turns the title line on; everything else stays unset until a setter is called.
 * Nothing here applies the values; getters return exactly what was stored.
 */
package com.torretro.wskcss.bean;

import android.graphics.Color;

public class WskCsUIConfig {
    private String customerPhotoUrl;
    /**
     * Drawable ids default to 0, which Android never assigns to a resource, so 0 can be read as no
     * drawable chosen.
     */
    private int customerPhotoDraweableId;
    private int customerChatBgDraweableId;
    private int serviceChatBgDraweableId;
    /**
     * Has no default in initDef, so it stays null until set, as do customerTextColor,
     * dateTimeTextColor and promptTextColor.
     */
    private Integer serviceTextColor;
    private Integer customerTextColor;
    private int backgroundDraweableId;
    private Integer backgroundColor;
    private Integer dateTimeTextColor;
    private Integer promptTextColor;
    private int promptBgDrawableId;
    private Integer loadingColor;
    private Integer sendingColor;
    private Integer titlebarBgColor;
    private Integer statusbarColor;
    private int backIconDrweableId;
    private Integer titleRightColor;
    private Integer titleColor;
    private boolean showTitleLine;
    //默认的颜色
    public static final int DEF_BG_COLOR = Color.parseColor("#EBEBEB");
    public static final int DEF_LOADING_COLOR = Color.parseColor("#393939");
    public static final int DEF_TITLEBAR_COLOR = Color.parseColor("#F8F8F8");
    /**
     * Shares the title bar default, so status bar and title bar match unless either is set
     * separately.
     */
    public static final int DEF_STATUSBAR_COLOR = DEF_TITLEBAR_COLOR;
    public static final int DEF_TITLE_COLOR = Color.parseColor("#393939");
    public static final int DEF_SENDING_COLOR = Color.parseColor("#BCBCBC");

    public WskCsUIConfig() {
        initDef();
    }

    private void initDef() {
        titlebarBgColor = DEF_TITLEBAR_COLOR;
        backgroundColor = DEF_BG_COLOR;
        loadingColor = DEF_LOADING_COLOR;
        titleRightColor = DEF_TITLE_COLOR;
        titlebarBgColor = DEF_TITLEBAR_COLOR;
        titleColor = DEF_TITLE_COLOR;
        sendingColor = DEF_SENDING_COLOR;
        statusbarColor = DEF_STATUSBAR_COLOR;
        // Set explicitly because a boolean field would otherwise start false.
        showTitleLine = true;
    }

    public String getCustomerPhotoUrl() {
        return customerPhotoUrl;
    }

    public void setCustomerPhotoUrl(String customerPhotoUrl) {
        this.customerPhotoUrl = customerPhotoUrl;
    }

    public int getCustomerPhotoDraweableId() {
        return customerPhotoDraweableId;
    }

    public void setCustomerPhotoDraweableId(int customerPhotoDraweableId) {
        this.customerPhotoDraweableId = customerPhotoDraweableId;
    }

    public int getCustomerChatBgDraweableId() {
        return customerChatBgDraweableId;
    }

    public void setCustomerChatBgDraweableId(int customerChatBgDraweableId) {
        this.customerChatBgDraweableId = customerChatBgDraweableId;
    }

    public int getServiceChatBgDraweableId() {
        return serviceChatBgDraweableId;
    }

    public void setServiceChatBgDraweableId(int serviceChatBgDraweableId) {
        this.serviceChatBgDraweableId = serviceChatBgDraweableId;
    }

    /**
     * Returns an Integer that may be null; unboxing it straight into an int throws
     * NullPointerException.
     */
    public Integer getServiceTextColor() {
        return serviceTextColor;
    }

    public void setServiceTextColor(Integer serviceTextColor) {
        this.serviceTextColor = serviceTextColor;
    }

    public Integer getCustomerTextColor() {
        return customerTextColor;
    }

    public void setCustomerTextColor(Integer customerTextColor) {
        this.customerTextColor = customerTextColor;
    }

    public int getBackgroundDraweableId() {
        return backgroundDraweableId;
    }

    public void setBackgroundDraweableId(int backgroundDraweableId) {
        this.backgroundDraweableId = backgroundDraweableId;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Integer getDateTimeTextColor() {
        return dateTimeTextColor;
    }

    public void setDateTimeTextColor(Integer dateTimeTextColor) {
        this.dateTimeTextColor = dateTimeTextColor;
    }

    public Integer getPromptTextColor() {
        return promptTextColor;
    }

    /**
     * Takes an int, so the prompt color can be changed but not reset to null through this setter.
     */
    public void setPromptTextColor(int promptTextColor) {
        this.promptTextColor = promptTextColor;
    }

    public int getPromptBgDrawableId() {
        return promptBgDrawableId;
    }

    /**
     * The Integer argument is unboxed into an int field, so passing null throws
     * NullPointerException.
     */
    public void setPromptBgDrawableId(Integer promptBgDrawableId) {
        this.promptBgDrawableId = promptBgDrawableId;
    }

    public Integer getLoadingColor() {
        return loadingColor;
    }

    /**
     * Like the other defaulted colors, this replaces the DEF value, and a null argument is stored
     * as is.
     */
    public void setLoadingColor(Integer loadingColor) {
        this.loadingColor = loadingColor;
    }

    public Integer getSendingColor() {
        return sendingColor;
    }

    public void setSendingColor(Integer sendingColor) {
        this.sendingColor = sendingColor;
    }

    public Integer getTitlebarBgColor() {
        return titlebarBgColor;
    }

    public void setTitlebarBgColor(Integer titlebarBgColor) {
        this.titlebarBgColor = titlebarBgColor;
    }

    public Integer getStatusbarColor() {
        return statusbarColor;
    }

    /**
     * Setting null here removes the default from the constructor, leaving getStatusbarColor to
     * return null.
     */
    public void setStatusbarColor(Integer statusbarColor) {
        this.statusbarColor = statusbarColor;
    }

    public int getBackIconDrweableId() {
        return backIconDrweableId;
    }

    /**
     * Like the other drawable ids, 0 leaves the back icon unset.
     */
    public void setBackIconDrweableId(int backIconDrweableId) {
        this.backIconDrweableId = backIconDrweableId;
    }

    public Integer getTitleRightColor() {
        return titleRightColor;
    }

    public void setTitleRightColor(Integer titleRightColor) {
        this.titleRightColor = titleRightColor;
    }

    public Integer getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Integer titleColor) {
        this.titleColor = titleColor;
    }

    public boolean isShowTitleLine() {
        return showTitleLine;
    }

    /**
     * Overrides the true default from initDef; false is kept as given.
     */
    public void setShowTitleLine(boolean showTitleLine) {
        this.showTitleLine = showTitleLine;
    }
}
