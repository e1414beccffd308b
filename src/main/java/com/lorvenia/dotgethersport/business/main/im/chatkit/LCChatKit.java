package com.lorvenia.dotgethersport.business.main.im.chatkit;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

/**
 * Opens the signed-in member's chat client (the client id is the member's invite code) and keeps
 * its id, so the chat screens work on the client that was opened last.
 */
public class LCChatKit {

    private static LCChatKit instance;

    private String currentUserId;

    public static synchronized LCChatKit getInstance() {
        if (instance == null) {
            instance = new LCChatKit();
        }
        return instance;
    }

    public void open(final String userId, final AVIMClientCallback callback) {
        AVIMClient.getInstance(userId).open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                if (e == null) {
                    currentUserId = userId;
                }
                callback.done(client, e);
            }
        });
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public AVIMClient getClient() {
        return AVIMClient.getInstance(currentUserId);
    }
}
