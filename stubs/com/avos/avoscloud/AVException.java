// Stand-in for LeanCloud's com.avos.avoscloud.AVException: the error a failed save hands to its callback.
package com.avos.avoscloud;

public class AVException extends Exception {

    public AVException(int code, String message) {
        super(code + ": " + message);
    }
}
