/*
 * Builds clusters only once, in the constructor, from the items' screen points under the map's
 * projection at that moment, so later camera moves do not regroup them. Each item joins the first
 * listed cluster that is near enough, or else starts its own. The result therefore depends on item
 * order. Marker taps are matched back to their cluster by marker identity.
 */
package com.lorvenia.dotgethersport.support.cluster;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups map items whose screen points lie within clusterSize pixels of a cluster's first item,
 * and draws one marker per group with the icon provider's drawable (and the count on groups of
 * more than one). A tap on a marker hands its group to the click listener. The markers are added
 * on the next turn of the main thread, so that the icon provider and the listener set right after
 * the constructor are the ones used.
 */
public class ClusterManager implements AMap.OnMarkerClickListener {

    private AMap map;
    private List<ClusterItem> items;
    private int clusterSize;
    private Context context;
    private ClusterIconProvider iconProvider;
    private ClusterClickListener clickListener;
    /**
     * Filled by buildClusters. Each cluster's marker stays null until the posted addMarkers run.
     */
    private List<Cluster> clusters = new ArrayList<>();

    private static class Cluster {
        /**
         * The first item's screen point. Every distance test uses it, and it is never moved to an
         * average.
         */
        Point center;
        LatLng position;
        List<ClusterItem> items = new ArrayList<>();
        Marker marker;
    }

    public ClusterManager(AMap map, List<ClusterItem> items, int clusterSize, Context context) {
        this.map = map;
        this.items = items;
        this.clusterSize = clusterSize;
        this.context = context;
        // Registers this manager for the map's marker taps. onMarkerClick returns false for
        // markers it did not add.
        map.setOnMarkerClickListener(this);
        buildClusters();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                addMarkers();
            }
        });
    }

    public void setIconProvider(ClusterIconProvider provider) {
        this.iconProvider = provider;
    }

    public void setOnClusterClickListener(ClusterClickListener listener) {
        this.clickListener = listener;
    }

    private void buildClusters() {
        Projection projection = map.getProjection();
        for (int i = 0; i < items.size(); i++) {
            ClusterItem item = items.get(i);
            // Uses the projection as it stands at construction, so the map must already be laid
            // out and positioned for pixel distances to mean anything.
            Point point = projection.toScreenLocation(item.getPosition());
            Cluster found = null;
            for (int j = 0; j < clusters.size(); j++) {
                Cluster cluster = clusters.get(j);
                double dx = point.x - cluster.center.x;
                double dy = point.y - cluster.center.y;
                // Pixel distance must be strictly below clusterSize. With clusterSize 100, a point
                // 60 right and 80 down is exactly 100 away and starts its own cluster, while one
                // 60 right and 79 down (about 99.2) joins.
                if (Math.sqrt(dx * dx + dy * dy) < clusterSize) {
                    found = cluster;
                    break;
                }
            }
            if (found == null) {
                found = new Cluster();
                found.center = point;
                // The marker stands at the first item's map position, not at the mean of the
                // group.
                found.position = item.getPosition();
                clusters.add(found);
            }
            found.items.add(item);
        }
    }

    private void addMarkers() {
        for (int i = 0; i < clusters.size(); i++) {
            Cluster cluster = clusters.get(i);
            int count = cluster.items.size();
            TextView iconView = new TextView(context);
            iconView.setGravity(Gravity.CENTER);
            iconView.setTextColor(Color.WHITE);
            // A single item's marker carries no text; a group of 3 shows "3".
            if (count > 1) {
                iconView.setText("" + count);
            }
            if (iconProvider != null) {
                iconView.setBackgroundDrawable(iconProvider.getClusterIcon(count));
            }
            MarkerOptions options = new MarkerOptions();
            options.position(cluster.position);
            options.icon(BitmapDescriptorFactory.fromView(iconView));
            cluster.marker = map.addMarker(options);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        for (int i = 0; i < clusters.size(); i++) {
            Cluster cluster = clusters.get(i);
            // Compares by reference against the Marker that addMarker returned. Taps made before
            // addMarkers runs match nothing.
            if (cluster.marker == marker) {
                if (clickListener != null) {
                    clickListener.onClusterClick(marker, cluster.items);
                }
                // Returning true marks the tap as handled even when no listener is set.
                return true;
            }
        }
        return false;
    }
}
