/*
 * Stand-in for LeanCloud's realtime chat SDK: the error a chat call hands to its callback.
 */
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {

    public AVIMException(String message) {
        super(message);
    }
}
