package com.lorvenia.dotgethersport.support.cluster;

import com.amap.api.maps.model.LatLng;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;

/**
 * One point on the map that ClusterManager groups: a party or a member.
 */
public interface ClusterItem {

    LatLng getPosition();

    /** The party of this point, or null for a member. */
    PartyDetailBean getPartyDetail();

    /** The member of this point, or null for a party. */
    ProfileBean getProfile();
}
