/*
 * Stand-in for AMap's maps SDK: UiSettings, the map's own controls. The stand-in map draws no
 * controls or logo, so the settings change nothing.
 */
package com.amap.api.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setLogoBottomMargin(int margin) {
    }
}
