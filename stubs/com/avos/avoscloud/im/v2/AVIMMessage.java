package com.avos.avoscloud.im.v2;

/**
 * Stand-in for LeanCloud's realtime chat SDK: a message of a conversation, stamped with its
 * sender, conversation, id and time when it is sent.
 */
public class AVIMMessage {

    private String from;
    private String conversationId;
    private String messageId;
    private long timestamp;

    public String getFrom() {
        return from;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    void setFrom(String from) {
        this.from = from;
    }

    void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
