/*
 * Checks how parties appear on the map screens, using parties posted through Fixtures to the stub
 * server. Each test starts the server, creates members and parties, signs in and builds an
 * activity. It then polls with TestSupport.waitFor until the map view's children are laid out.
 * markers() counts only the children with click listeners, so the assertions see marker views and
 * not the map's own icons. The first test checks that one party's marker sits at the map centre.
 * The second places the device next to four parties and checks the clusters, their popup and list,
 * a lone marker's tap, and the size bucket for each cluster icon.
 */
package com.lorvenia.dotgethersport.parties;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.home.NearbyActivity;
import com.lorvenia.dotgethersport.business.main.sport.LocationActivity;
import com.lorvenia.dotgethersport.business.main.sport.SportDetailActivity;
import com.lorvenia.dotgethersport.people.NearbyTest;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A party's place on the map, and the nearby parties in clusters. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /** The map's marker views (the my-location icon takes no taps). */
    private static List<View> markers(TextureMapView map) {
        List<View> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // A child counts as a marker only if it has a click listener, so the list keeps the
            // map's child order; the second test relies on that order when it takes get(0) and
            // get(1).
            if (map.getChildAt(i).hasOnClickListeners()) {
                markers.add(map.getChildAt(i));
            }
        }
        return markers;
    }

    @Test
    public void thePartyIsMarkedInTheMiddleOfTheMap() {
        TestSupport.server();
        TestSupport.Member organizer = TestSupport.member("定位的组织者");
        // Explicit coordinates are given so the detail carries a latitude and longitude; a party
        // made with null lat/lng would post empty strings.
        String id = Fixtures.party(organizer, "江边徒步", "outdoor", "noneed", 5, 22.5, 114.05);
        // The activity's own requests need a signed-in session, while Fixtures.detail just below
        // sends the organizer's token directly.
        TestSupport.signIn(organizer.mobile, Fixtures.PASSWORD);
        // The server's detail JSON is parsed into the same bean type that LocationActivity reads
        // from its "bean" extra.
        PartyDetailBean party = PartyDetailBean.getBean(Fixtures.detail(organizer, id).toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class).putExtra("bean", party);
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        final TextureMapView map = location.findViewById(R.id.mv_location_map);
        // The check waits for exactly one marker whose bottom edge sits at half the map height, so
        // the icon's lower edge marks the centre; with a map 800 px high the bottom must be 400.
        TestSupport.waitFor("the party's marker", () -> markers(map).size() == 1 && markers(map).get(0).getBottom() == map.getHeight() / 2);
        View marker = markers(map).get(0);
        // The delta of 1 allows for integer halving: for a map 481 px wide, half is 240, and a
        // marker spanning 200 to 281 has centre 240.
        assertEquals(map.getWidth() / 2, (marker.getLeft() + marker.getRight()) / 2, 1);
        // the stand-in map shows the marker's title and snippet above its icon
        assertEquals("江边徒步\n江边徒步的场地", ((TextView) ((ViewGroup) marker).getChildAt(0)).getText().toString());
    }

    /**
     * NearbyTest.CityGeocoder is installed so the city label can be checked against the name
     * handed to NearbyTest.deviceAt below.
     */
    @Test
    @Config(shadows = NearbyTest.CityGeocoder.class)
    public void nearbyPartiesAreClusteredAndOpened() {
        TestSupport.server();
        TestSupport.Member organizer = TestSupport.member("附近的组织者");
        // three parties within a few metres of here, one about 500 m north
        String[] close = {
                Fixtures.party(organizer, "近一", "indoor", "noneed", 5, 31.23010, 121.47370),
                Fixtures.party(organizer, "近二", "indoor", "noneed", 5, 31.23012, 121.47372),
                Fixtures.party(organizer, "近三", "indoor", "noneed", 5, 31.23014, 121.47368)};
        // 0.005 degrees of latitude north of the close ones is about 0.005 × 111 km ≈ 555 m, while
        // the close three differ by only 0.00002 to 0.00004 degrees, about 2 to 4 m.
        String far = Fixtures.party(organizer, "远一", "indoor", "noneed", 5, 31.23500, 121.47370);
        // The viewer is a different member from the organizer, so the nearby results are not the
        // viewer's own parties.
        TestSupport.Member me = TestSupport.member("找局的人");
        TestSupport.signIn(me.mobile, Fixtures.PASSWORD);
        NearbyTest.deviceAt(31.23000, 121.47370, "上海市");

        final NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        final TextureMapView map = nearby.findViewById(R.id.mv_home_map);
        // The wait needs at least two markers because the steps below tap both get(0) and get(1).
        TestSupport.waitFor("the clusters", () -> markers(map).size() >= 2);
        assertEquals("上海市", ((TextView) nearby.findViewById(R.id.tv_home_city)).getText().toString());

        // the nearest cluster holds the three close parties: the popup lists them
        markers(map).get(0).performClick();
        // The cluster's popup shows how many parties it holds; 3 means the three close parties
        // fell into one cluster.
        TextView count = Fixtures.latestPopup().getContentView().findViewById(R.id.tv_popupwindow_nearby_members_count);
        assertEquals("3", count.getText().toString());
        final RecyclerView list = Fixtures.latestPopup().getContentView().findViewById(R.id.rv_popupwindow_nearby_members);
        // The popup's rows bind only after a layout pass, so the row is polled for before it is
        // tapped.
        TestSupport.waitFor("the popup rows", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SportDetailActivity.class.getName(), next.getComponent().getClassName());
        // Any of the three close ids is accepted, because the order inside the cluster is left
        // open.
        assertTrue(java.util.Arrays.asList(close).contains(next.getStringExtra("id")));

        // a lone party opens its detail at once
        markers(map).get(1).performClick();
        // A single-party marker skips the popup and starts the detail directly with the far
        // party's id.
        assertEquals(far, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("id"));

        // the icon buckets: 1, 2-4, 5-9, 10 and more, one drawable each
        assertSame(nearby.getClusterIcon(2), nearby.getClusterIcon(4));
        // assertSame on equal buckets shows that each bucket reuses one drawable instance, and
        // assertNotSame across bucket edges shows that 4/5 and 1/2 fall in different buckets.
        assertNotSame(nearby.getClusterIcon(4), nearby.getClusterIcon(5));
        assertSame(nearby.getClusterIcon(5), nearby.getClusterIcon(9));
        assertSame(nearby.getClusterIcon(10), nearby.getClusterIcon(300));
        assertNotSame(nearby.getClusterIcon(1), nearby.getClusterIcon(2));
        int twoToFour = ((BitmapDrawable) nearby.getClusterIcon(3)).getBitmap().getWidth();
        int tenAndMore = ((BitmapDrawable) nearby.getClusterIcon(12)).getBitmap().getWidth();
        // The bitmap is twice the dpToPx radius, so at density 1 the 2–4 icon is 2 × 40 = 80 px
        // wide and the 10+ icon is 2 × 60 = 120 px.
        assertEquals(2 * nearby.dpToPx(nearby, 40), twoToFour);
        assertEquals(2 * nearby.dpToPx(nearby, 60), tenAndMore);
    }
}
