/*
 * Stand-in for AMap's search SDK data class com.amap.api.services.core.PoiItem: one place found by
 * a search, with its id, point, title (the place's name) and snippet (its address).
 */
package com.amap.api.services.core;

public class PoiItem {
    private String poiId;
    private LatLonPoint latLonPoint;
    private String title;
    private String snippet;

    public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet) {
        this.poiId = poiId;
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
    }

    public String getPoiId() {
        return poiId;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
