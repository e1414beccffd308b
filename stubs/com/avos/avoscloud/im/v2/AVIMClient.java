/*
 * Stand-in for LeanCloud's realtime chat SDK: one member's chat client, found by client id and
 * working on the in-memory ChatStore. Callbacks are posted to the main looper, as the SDK does.
 */
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMClient {

    private static final Map<String, AVIMClient> clients = new HashMap<>();

    private final String clientId;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = clients.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            clients.put(clientId, client);
        }
        return client;
    }

    public String getClientId() {
        return clientId;
    }

    /** The service takes any client id of 1 to 64 characters. */
    public void open(final AVIMClientCallback callback) {
        final AVIMException e = clientId == null || clientId.length() == 0 || clientId.length() > 64
                ? new AVIMException("client id must be 1 to 64 characters: " + clientId) : null;
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(AVIMClient.this, e);
            }
        });
    }

    public AVIMConversation getConversation(String conversationId) {
        return new AVIMConversation(this, conversationId);
    }

    /**
     * The conversation of this client with the given members; a unique one is reused when one with
     * the same members exists.
     */
    public void createConversation(List<String> members, String name, Map<String, Object> attributes,
                                   boolean isUnique, final AVIMConversationCreatedCallback callback) {
        List<String> all = new ArrayList<>();
        all.add(clientId);
        all.addAll(members);
        final AVIMConversation conversation = getConversation(ChatStore.create(name, clientId, all, isUnique).id);
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(conversation, null);
            }
        });
    }

    public AVIMConversationsQuery getConversationsQuery() {
        return new AVIMConversationsQuery(this);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
