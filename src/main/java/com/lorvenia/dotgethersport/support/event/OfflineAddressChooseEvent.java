/*
 * Event with the map search result (PoiItem) chosen as an offline location.
 */
package com.lorvenia.dotgethersport.support.event;

import com.amap.api.services.core.PoiItem;

/**
 * 选好了线下地点
 */
public class OfflineAddressChooseEvent {
    public PoiItem poiItem;

    public OfflineAddressChooseEvent(PoiItem poiItem) {
        this.poiItem = poiItem;
    }
}
