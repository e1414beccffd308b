/*
 * Stand-in for LeanCloud's realtime chat SDK: a message of a conversation, stamped with its
 * sender and time when it is sent.
 */
package com.avos.avoscloud.im.v2;

public class AVIMMessage {

    private String from;
    private long timestamp;

    public String getFrom() {
        return from;
    }

    public long getTimestamp() {
        return timestamp;
    }

    void setFrom(String from) {
        this.from = from;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
