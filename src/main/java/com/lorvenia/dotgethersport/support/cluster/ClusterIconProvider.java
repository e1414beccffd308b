package com.lorvenia.dotgethersport.support.cluster;

import android.graphics.drawable.Drawable;

/**
 * Gives the marker background for a cluster of the given number of items.
 */
public interface ClusterIconProvider {

    Drawable getClusterIcon(int count);
}
