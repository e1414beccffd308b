package com.lorvenia.dotgethersport.business.main.im.chatkit.utils;

import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;

import java.util.HashMap;

/**
 * The chat only knows client ids (invite codes): the nickname of each is fetched once from the
 * member's public profile and kept for the rest of the run.
 */
public class LCIMProfileCache {

    private static HashMap<String, String> nicknames = new HashMap<>();

    public interface NicknameCallback {
        void onNickname(String nickname);
    }

    /** Calls back on the main thread; an id whose profile can't be had is shown as itself. */
    public static void getNickname(final String clientId, final NicknameCallback callback) {
        if (nicknames.containsKey(clientId)) {
            callback.onNickname(nicknames.get(clientId));
            return;
        }
        HttpClient.get("https://api.sports.example/api/v1/member/members/" + clientId + "/public", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String body) {
                Logger.log(body);
                callback.onNickname(clientId);
            }

            @Override
            public void onResponse(int code, String body) {
                ProfileBean bean = ProfileBean.getBean(body);
                String nickname = bean.profile != null && bean.profile.nickname != null ? bean.profile.nickname : clientId;
                nicknames.put(clientId, nickname);
                callback.onNickname(nickname);
            }
        });
    }
}
