/*
 * Event with a selected address and its code as public fields, both set by the constructor.
 */
package com.lorvenia.dotgethersport.support.event;

/**
 * 选好了家乡：address 是省名加城市名，code 是城市的地区编码
 */
public class AddressSelectedEvent {
    public String address;
    public String code;

    public AddressSelectedEvent(String address, String code) {
        this.address = address;
        this.code = code;
    }
}
