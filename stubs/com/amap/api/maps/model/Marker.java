/*
 * Stand-in for AMap's maps SDK: Marker, one point drawn on the map. The map view shows it as a
 * child view; remove() takes it off the map.
 */
package com.amap.api.maps.model;

public final class Marker {

    /** What the map does when a marker is removed. */
    public interface Owner {
        void removeMarker(Marker marker);
    }

    private final MarkerOptions options;
    private final Owner owner;

    public Marker(MarkerOptions options, Owner owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void remove() {
        owner.removeMarker(this);
    }
}
