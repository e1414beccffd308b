/*
 * Stand-in for AMap's maps SDK: UiSettings, the map's own controls. The stand-in map draws no
 * controls or logo; it keeps the settings.
 */
package com.amap.api.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private int logoBottomMargin;

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    public void setLogoBottomMargin(int margin) {
        this.logoBottomMargin = margin;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public int getLogoBottomMargin() {
        return logoBottomMargin;
    }
}
