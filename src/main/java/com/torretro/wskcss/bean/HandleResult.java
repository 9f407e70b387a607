/*
 * Gson target for the server's answer to an action. Its fields have no setters and are filled only
 * by deserialisation. reply stays null when the answer has none, and success defaults to false
 * when missing.
 */
package com.torretro.wskcss.bean;

/**
 * The server's answer to an action: whether it succeeded, its message, and for a sent message the
 * agent's automatic reply, if any.
 */
public class HandleResult {
    private boolean success;
    private String msg;
    private Message reply;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Message getReply() {
        return reply;
    }
}
