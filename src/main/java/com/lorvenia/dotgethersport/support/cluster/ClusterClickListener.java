package com.lorvenia.dotgethersport.support.cluster;

import com.amap.api.maps.model.Marker;

import java.util.List;

/**
 * Told when a cluster's marker is tapped, with the items in that cluster.
 */
public interface ClusterClickListener {

    void onClusterClick(Marker marker, List<ClusterItem> clusterItems);
}
