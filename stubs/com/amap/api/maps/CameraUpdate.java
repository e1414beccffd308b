/*
 * Stand-in for AMap's maps SDK: CameraUpdate, one change of the camera (a new centre, a new zoom
 * level or both) that AMap.moveCamera applies.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
