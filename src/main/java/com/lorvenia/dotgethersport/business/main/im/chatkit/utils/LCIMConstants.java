package com.lorvenia.dotgethersport.business.main.im.chatkit.utils;

/**
 * Intent extras of LCIMConversationActivity: the other member's client id for a one-to-one
 * conversation, or the id of a group conversation.
 */
public class LCIMConstants {

    public static final String PEER_ID = "peer_id";
    public static final String CONVERSATION_ID = "conversation_id";
}
