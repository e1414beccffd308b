package com.avos.avoscloud.im.v2;

/**
 * Stand-in for LeanCloud's realtime chat SDK: the error a chat call hands to its callback.
 */
public class AVIMException extends Exception {

    public AVIMException(String message) {
        super(message);
    }
}
