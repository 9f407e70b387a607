/*
 * Mutable bean for one chat message. Gson and the setters write the same fields, and only isSender
 * and getCreateDateStr derive anything from them. A field missing from the JSON keeps its Java
 * default: 0, false or null.
 */
package com.torretro.wskcss.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One chat message, as the server sends it in the history and in pushes, and as the chat screen
 * sends it. Sender type 1 is the user; sendStatus 1 sending, 2 sent, 3 failed.
 */
public class Message {
    /**
     * Only 1 counts as the user in isSender. Every other value, including the default 0, reads as
     * the other side.
     */
    private int senderType;
    private String messageType;
    private String messageContent;
    private String messageUrl;
    private String filePath;
    private int duration;
    /**
     * Milliseconds since the epoch, as Date(long) expects. A missing value of 0 formats as the
     * epoch in the device's time zone.
     */
    private long createDate;
    private String avatar;
    private int sendStatus;
    /**
     * A per-message flag with no logic of its own here. It is set and read only through its
     * accessors.
     */
    private boolean playing;

    public boolean isSender() {
        return senderType == 1;
    }

    public String getCreateDateStr() {
        // A new formatter is made on every call, because SimpleDateFormat is not thread-safe. It
        // uses the default locale and time zone and gives 19 characters: year-month-day, then the
        // hour on a 24-hour clock, minute and second.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(createDate));
    }

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
