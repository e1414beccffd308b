/*
 * Stand-in for LeanCloud's realtime chat SDK: a client's handle on one conversation of the
 * in-memory ChatStore (join, quit, members, sending and reading text messages).
 */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.Date;
import java.util.List;

public class AVIMConversation {

    private final AVIMClient client;
    private final String conversationId;

    AVIMConversation(AVIMClient client, String conversationId) {
        this.client = client;
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getName() {
        ChatStore.Record record = ChatStore.find(conversationId);
        return record == null ? null : record.name;
    }

    /** A one-to-one conversation is made unique, so that both members find the same one. */
    public boolean isUnique() {
        ChatStore.Record record = ChatStore.find(conversationId);
        return record != null && record.unique;
    }

    public List<String> getMembers() {
        return ChatStore.members(conversationId);
    }

    public AVIMMessage getLastMessage() {
        return ChatStore.lastMessage(conversationId);
    }

    /** The time of the last message, or of the creation when there is none. */
    public Date getLastMessageAt() {
        ChatStore.Record record = ChatStore.find(conversationId);
        if (record == null) {
            return null;
        }
        return new Date(record.lastMessageAt != 0 ? record.lastMessageAt : record.createdAt);
    }

    public void join(AVIMConversationCallback callback) {
        AVIMException e = null;
        if (ChatStore.find(conversationId) == null) {
            e = notFound();
        } else {
            ChatStore.addMember(conversationId, client.getClientId());
        }
        report(callback, e);
    }

    public void quit(AVIMConversationCallback callback) {
        AVIMException e = null;
        if (ChatStore.find(conversationId) == null) {
            e = notFound();
        } else {
            ChatStore.removeMember(conversationId, client.getClientId());
        }
        report(callback, e);
    }

    public void sendMessage(AVIMMessage message, AVIMConversationCallback callback) {
        message.setFrom(client.getClientId());
        report(callback, ChatStore.send(conversationId, message) ? null : notMember());
    }

    /** The newest {@code limit} messages, oldest first; members only. */
    public void queryMessages(int limit, final AVIMMessagesQueryCallback callback) {
        final List<AVIMMessage> messages = ChatStore.messages(conversationId, client.getClientId(), limit);
        final AVIMException e = messages == null ? notMember() : null;
        AVIMClient.post(new Runnable() {
            @Override
            public void run() {
                callback.done(messages, e);
            }
        });
    }

    private AVIMException notFound() {
        return new AVIMException("conversation not found: " + conversationId);
    }

    private AVIMException notMember() {
        return new AVIMException("conversation not found or " + client.getClientId() + " is not a member of it");
    }

    private static void report(final AVIMConversationCallback callback, final AVIMException e) {
        AVIMClient.post(new Runnable() {
            @Override
            public void run() {
                callback.done(e);
            }
        });
    }
}
