/*
 * Stand-in for AMap's location SDK: AMapLocationListener, told of each location result.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
