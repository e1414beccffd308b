/*
 * Event with the online address text the user entered.
 */
package com.lorvenia.dotgethersport.support.event;

/**
 * 填好了线上地址
 */
public class OnlineAddressChooseEvent {
    public String address;

    public OnlineAddressChooseEvent(String address) {
        this.address = address;
    }
}
