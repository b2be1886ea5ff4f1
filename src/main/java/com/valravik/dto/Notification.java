/*
 * A Packet carrying a notification type string, optionally addressed with the inherited to and
 * from ids.
 */
package com.valravik.dto;

/**
 * 通知消息
 */
public class Notification extends Packet {
    private String type;

    public Notification(String type, Integer to, Integer from) {
        this.type = type;
        this.to = to;
        this.from = from;
    }

    public Notification(String type) {
        this.type = type;
    }

}
