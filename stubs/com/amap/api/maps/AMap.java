/*
 * Stand-in for AMap's maps SDK: AMap, the map behind a TextureMapView. It keeps the camera (centre
 * and zoom level), the markers and the listeners; the view lays each marker out as a child view at
 * its projected point. The my-location layer shows the style's icon at the device's last known
 * position from Android's LocationManager.
 */
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera, markers and listeners that TextureMapView reads when it places its child
 * views; unlike AMap, the two custom-style setters here do nothing.
 */
public class AMap {

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final TextureMapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng center = new LatLng(39.908692, 116.397477);
    private float zoom = 10f;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private LatLng myLocation;
    private OnMapLoadedListener mapLoadedListener;
    private OnMarkerClickListener markerClickListener;

    AMap(TextureMapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setCustomMapStylePath(String path) {
    }

    public void setMapCustomEnable(boolean enable) {
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.mapLoadedListener = listener;
        view.onMapLoadedListenerSet();
    }

    OnMapLoadedListener getOnMapLoadedListener() {
        return mapLoadedListener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    void onMarkerTapped(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
        view.onMyLocationChanged();
    }

    MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
        // The position is read once, when the layer is enabled; AMap's my-location layer keeps
        // locating and moves its icon, while this one stays at that last known fix.
        myLocation = enabled ? lastKnownLocation(view.getContext()) : null;
        view.onMyLocationChanged();
    }

    LatLng getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    private static LatLng lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            center = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(3f, Math.min(20f, update.zoom));
        }
        view.requestLayout();
    }

    public Projection getProjection() {
        return new Projection(center, zoom, view.getResources().getDisplayMetrics().density,
                view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Marker.Owner() {
            @Override
            public void removeMarker(Marker marker) {
                markers.remove(marker);
                view.onMarkerRemoved(marker);
            }
        });
        markers.add(marker);
        view.onMarkerAdded(marker);
        return marker;
    }

    /** Removes every marker; with true the my-location layer stays. */
    public void clear(boolean keepMyLocation) {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        if (!keepMyLocation) {
            myLocationEnabled = false;
            view.onMyLocationChanged();
        }
    }
}
