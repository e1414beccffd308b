/*
 * Stand-in for AMap's maps SDK: MyLocationStyle, how the device's own position is drawn.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {

    /** Shows the position once, without moving the camera. */
    public static final int LOCATION_TYPE_SHOW = 0;

    private int myLocationType = LOCATION_TYPE_SHOW;
    private BitmapDescriptor myLocationIcon;
    private int radiusFillColor;
    private float strokeWidth = 1f;

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.myLocationIcon = icon;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        this.radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return myLocationIcon;
    }

    public int getRadiusFillColor() {
        return radiusFillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
