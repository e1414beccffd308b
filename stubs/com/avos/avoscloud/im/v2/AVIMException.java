package com.avos.avoscloud.im.v2;

/**
 * Stand-in for LeanCloud's realtime chat SDK: the error a chat call hands to its callback.
 */
public class AVIMException extends Exception {

    private final int code;

    public AVIMException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
