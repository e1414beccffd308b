/*
 * Stand-in for AMap's maps SDK: Projection, from points in degrees to pixels on the map view.
 * A Web-Mercator projection of the camera's centre and zoom level: the world is
 * 256 dp * 2^zoom wide, the camera's centre is the view's centre.
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng center, float zoom, float density, int width, int height) {
        this.worldSize = 256.0 * density * Math.pow(2.0, zoom);
        this.centerX = worldX(center.longitude);
        this.centerY = worldY(center.latitude);
        this.width = width;
        this.height = height;
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng latLng) {
        double x = worldX(latLng.longitude) - centerX + width / 2.0;
        double y = worldY(latLng.latitude) - centerY + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}
