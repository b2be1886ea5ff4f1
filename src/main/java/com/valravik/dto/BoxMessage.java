/*
 * Holds one conversation-box summary built from its latest Message and a count. Sender and
 * receiver ids are copied from that message at construction, and customurl is set afterwards.
 */
package com.valravik.dto;

import com.valravik.domain.Message;

public class BoxMessage {
    private int receiverId;
    private int senderId;
    private Message lastMsg;
    private int count;
    private String customurl;

    /**
     * lastMsg must be non-null, because its ids are read immediately.
     */
    public BoxMessage(Message lastMsg, int count) {
        receiverId = lastMsg.getReceiverId();
        senderId = lastMsg.getSenderId();
        this.lastMsg = lastMsg;
        this.count = count;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public int getSenderId() {
        return senderId;
    }

    public Message getLastMsg() {
        return lastMsg;
    }

    public int getCount() {
        return count;
    }

    public void setCustomurl(String customurl) {
        this.customurl = customurl;
    }

    public String getCustomurl() {
        return customurl;
    }
}
