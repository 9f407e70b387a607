/*
 * Holds one received push record with no logic of its own: where it was sent (namespace and room),
 * an id and send time, a nested PushDataBean carrying a push type, node room and Message, and a
 * set of delivery and acknowledgement counters. Every accessor only reads or writes its field, so
 * nothing is checked, derived or copied here.
 */
package com.torretro.wskcss.bean;

public class ReceivePush {
    private String namespace;
    private String room;
    private PushDataBean pushData;
    private int id;
    /**
     * Stored as a long with no unit or conversion applied here; the value is returned exactly as
     * set.
     */
    private long sendDate;

    /**
     * These int counters start at 0 and are independent: no setter keeps, for instance, ackCount
     * equal to ackAndroidCount plus ackIOSCount, or apnsSuccessCount at most apnsCount.
     */
    private int apnsSuccessCount;
    private int apnsCount;
    private int onlineClientCount;
    private int expectAckCount;
    private int ackAndroidCount;
    private int ackIOSCount;
    private int ackCount;
    /**
     * Defaults to false until set; it has no effect on the counters in this class.
     */
    private boolean optionsAckEnable;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    /**
     * Returns null until setPushData is called, so code reading getPushData().getMessageVo() must
     * check both levels for null.
     */
    public PushDataBean getPushData() {
        return pushData;
    }

    public void setPushData(PushDataBean pushData) {
        this.pushData = pushData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getSendDate() {
        return sendDate;
    }

    public void setSendDate(long sendDate) {
        this.sendDate = sendDate;
    }

    public int getApnsSuccessCount() {
        return apnsSuccessCount;
    }

    public void setApnsSuccessCount(int apnsSuccessCount) {
        this.apnsSuccessCount = apnsSuccessCount;
    }

    public int getApnsCount() {
        return apnsCount;
    }

    public void setApnsCount(int apnsCount) {
        this.apnsCount = apnsCount;
    }

    public int getOnlineClientCount() {
        return onlineClientCount;
    }

    public void setOnlineClientCount(int onlineClientCount) {
        this.onlineClientCount = onlineClientCount;
    }

    public int getExpectAckCount() {
        return expectAckCount;
    }

    public void setExpectAckCount(int expectAckCount) {
        this.expectAckCount = expectAckCount;
    }

    public int getAckAndroidCount() {
        return ackAndroidCount;
    }

    public void setAckAndroidCount(int ackAndroidCount) {
        this.ackAndroidCount = ackAndroidCount;
    }

    public int getAckIOSCount() {
        return ackIOSCount;
    }

    public void setAckIOSCount(int ackIOSCount) {
        this.ackIOSCount = ackIOSCount;
    }

    public int getAckCount() {
        return ackCount;
    }

    public void setAckCount(int ackCount) {
        this.ackCount = ackCount;
    }

    public boolean isOptionsAckEnable() {
        return optionsAckEnable;
    }

    public void setOptionsAckEnable(boolean optionsAckEnable) {
        this.optionsAckEnable = optionsAckEnable;
    }

    /**
     * Static, so it can be built and filled on its own before being handed to setPushData.
     */
    public static class PushDataBean {
        private int pushType;
        private String nodeRoom;
        private Message messageVo;

        public Message getMessageVo() {
            return messageVo;
        }

        public void setMessageVo(Message messageVo) {
            this.messageVo = messageVo;
        }

        public int getPushType() {
            return pushType;
        }

        public void setPushType(int pushType) {
            this.pushType = pushType;
        }

        public String getNodeRoom() {
            return nodeRoom;
        }

        public void setNodeRoom(String nodeRoom) {
            this.nodeRoom = nodeRoom;
        }
    }
}
