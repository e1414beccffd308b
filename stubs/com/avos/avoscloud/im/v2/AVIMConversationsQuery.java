/*
 * Stand-in for LeanCloud's realtime chat SDK: the query for the conversations a client is a
 * member of.
 */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.List;

public class AVIMConversationsQuery {

    private final AVIMClient client;

    AVIMConversationsQuery(AVIMClient client) {
        this.client = client;
    }

    public void findInBackground(final AVIMConversationQueryCallback callback) {
        final List<AVIMConversation> result = new ArrayList<>();
        for (String id : ChatStore.conversationsOf(client.getClientId())) {
            result.add(client.getConversation(id));
        }
        AVIMClient.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, null);
            }
        });
    }
}
