/*
 * Represents one map point as a ClusterItem that holds either a party or a member profile, never
 * both through these constructors. Each constructor sets the position and one bean, so the getter
 * for the other bean returns null.
 */
package com.lorvenia.dotgethersport.support.cluster;

import com.amap.api.maps.model.LatLng;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;

/**
 * A party or a member at a point of the map.
 */
public class PartyClusterItem implements ClusterItem {

    private LatLng position;
    private PartyDetailBean partyDetail;
    private ProfileBean profile;

    /**
     * Used for a party marker; profile stays null.
     */
    public PartyClusterItem(LatLng position, PartyDetailBean partyDetail) {
        this.position = position;
        this.partyDetail = partyDetail;
    }

    /**
     * Used for a member marker; partyDetail stays null.
     */
    public PartyClusterItem(LatLng position, ProfileBean profile) {
        this.position = position;
        this.profile = profile;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public PartyDetailBean getPartyDetail() {
        return partyDetail;
    }

    @Override
    public ProfileBean getProfile() {
        return profile;
    }
}
