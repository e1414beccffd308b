/*
 * Stand-in for AMap's maps SDK: MyLocationStyle, how the device's own position is drawn.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {

    /** Shows the position once, without moving the camera. */
    public static final int LOCATION_TYPE_SHOW = 0;

    private BitmapDescriptor myLocationIcon;

    public MyLocationStyle myLocationType(int type) {
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.myLocationIcon = icon;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return myLocationIcon;
    }
}
