/*
 * Exercises the nearby-people map, the nearby detail screen and the cluster icons under
 * Robolectric. Members are placed on the server with People.locate around a fixed spot. deviceAt
 * fakes the device side: location permissions, a last known network fix and, through the
 * CityGeocoder shadow, the city name. Markers are counted as LinearLayout children of the map view
 * whose bounds overlap its visible area, so members placed elsewhere on the shared server do not
 * count. The tests wait on marker counts, the city text or the location the server has stored.
 */
package com.lorvenia.dotgethersport.people;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.home.NearbyDetailActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.business.main.mine.personal.PersonalHomepageActivity;
import com.lorvenia.dotgethersport.business.main.mine.setting.LocationSecretActivity;
import com.lorvenia.dotgethersport.business.main.square.NearbyPeopleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.lorvenia.dotgethersport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    /** A spot of the tests' own; members elsewhere in the shared server lie off the map's screen. */
    private static final double LAT = 28.6820;
    private static final double LNG = 115.8579;

    /** The device's network fix and the city the geocoder gives for it. */
    public static void deviceAt(double latitude, double longitude, String city) {
        // Both fine and coarse permissions are granted before the fix is set.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current time and set only for NETWORK_PROVIDER; no other
        // provider gets one.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // The field is static, so the city stays set for later tests in the same JVM. It is read
        // only where the shadow is installed through @Config.
        CityGeocoder.city = city;
    }

    /** Android's geocoder on this device: every point lies in the one city a test names. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * This stays null until deviceAt runs, and then each returned Address has a null locality.
         */
        static String city;

        @Implementation
        protected static boolean isPresent() {
            // Always reporting a geocoder lets code that checks isPresent go on to look up the
            // city.
            return true;
        }

        /**
         * The coordinates and maxResults are ignored. Every call returns a new one-element list
         * whose Address uses Locale.CHINA and has the current city as its locality.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }

    /**
     * Only LinearLayout children count, so other children of the map view are skipped. The overlap
     * test uses strict comparisons, so a marker that lies exactly on an edge, or entirely outside,
     * is left out.
     */
    private static List<View> markers(NearbyPeopleActivity activity) {
        ViewGroup map = activity.findViewById(R.id.mv_home_map);
        List<View> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            View marker = map.getChildAt(i);
            if (marker instanceof LinearLayout && marker.getBottom() > 0 && marker.getTop() < map.getHeight()
                    && marker.getRight() > 0 && marker.getLeft() < map.getWidth()) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * This test alone installs CityGeocoder, so only here does the city text get filled.
     */
    @Test
    @Config(shadows = CityGeocoder.class)
    public void nearbyPeopleLocatesUploadsClustersAndOpensAMember() {
        People.Member a = People.member("近邻甲", "1");
        People.Member b = People.member("近邻乙", "1");
        People.Member c = People.member("远一点", "1");
        People.Member d = People.member("邻家女孩", "0");
        People.locate(a, LAT + 0.0001, LNG);
        People.locate(b, LAT + 0.0001, LNG + 0.0001);
        People.locate(c, LAT - 0.004, LNG);
        People.locate(d, LAT, LNG + 0.0002);
        People.Member me = People.member("小芳", "0");
        People.signIn(me);
        // My device sits exactly on the spot, and the server's stored latitude must then match LAT
        // within 1e-9.
        deviceAt(LAT, LNG, "南昌市");
        Application app = RuntimeEnvironment.getApplication();
        NearbyPeopleActivity activity = Robolectric.buildActivity(NearbyPeopleActivity.class).setup().get();

        TextView city = activity.findViewById(R.id.tv_home_city);
        waitFor("the city", () -> city.getText().toString().equals("南昌市"));
        assertTrue(activity.findViewById(R.id.tv_home_choose_male).isSelected());
        // The two close men share a marker, the third man has his own; the woman is not shown.
        waitFor("two markers", () -> markers(activity).size() == 2);
        assertEquals(LAT, People.call(me, "GET", "/api/v1/member/members/me", null)
                .getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);

        // The first marker is expected to be the a and b cluster, so its popup reads "2". Idling
        // binds the two rows, and tapping the second row, b, closes the list and opens b's card.
        markers(activity).get(0).performClick();
        PopupWindow membersPopup = shadowOf(app).getLatestPopupWindow();
        assertEquals("2", ((TextView) membersPopup.getContentView().findViewById(R.id.tv_popupwindow_nearby_members_count)).getText().toString());
        RecyclerView members = membersPopup.getContentView().findViewById(R.id.rv_popupwindow_nearby_members);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, members.getAdapter().getItemCount());
        members.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(membersPopup.isShowing());

        View card = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("近邻乙", ((TextView) card.findViewById(R.id.tv_game_name)).getText().toString());
        card.findViewById(R.id.ll_nearby_detail_container).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(NearbyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(b.code, detail.getStringExtra("id"));

        // With the women filter only d is left. Tapping her marker opens her card directly, with
        // no member list.
        activity.findViewById(R.id.tv_home_choose_female).performClick();
        waitFor("the woman's marker", () -> markers(activity).size() == 1);
        markers(activity).get(0).performClick();
        assertEquals("邻家女孩", ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_game_name)).getText().toString());

        // A woman placed 0.003° south appears only after the refresh button reloads the map,
        // giving two women's markers.
        People.locate(People.member("新来的", "0"), LAT - 0.003, LNG);
        activity.findViewById(R.id.itv_home_refresh).performClick();
        waitFor("the newcomer's marker", () -> markers(activity).size() == 2);
        // The device moves 0.05° north, about 5.6 km, into a new city. The self button must locate
        // again, update the city text and upload a latitude above LAT + 0.04.
        deviceAt(LAT + 0.05, LNG, "新建区");
        activity.findViewById(R.id.itv_home_self).performClick();
        waitFor("the new city", () -> city.getText().toString().equals("新建区"));
        waitFor("the new point", () -> People.call(me, "GET", "/api/v1/member/members/me", null)
                .getAsJsonObject("location").get("latitude").getAsDouble() > LAT + 0.04);

        activity.findViewById(R.id.itv_home_secret).performClick();
        assertEquals(LocationSecretActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * There is no CityGeocoder shadow and no fix here, so the city stays empty and no location is
     * uploaded.
     */
    @Test
    public void withoutAFixNothingIsUploadedAndClusterIconsGoByBucket() {
        People.Member me = People.member("无定位", "1");
        People.signIn(me);
        NearbyPeopleActivity activity = Robolectric.buildActivity(NearbyPeopleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A male member starts on the women.
        assertTrue(activity.findViewById(R.id.tv_home_choose_female).isSelected());
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_home_city)).getText().toString());
        assertFalse(People.call(me, "GET", "/api/v1/member/members/me", null).has("location"));

        // The asserts pin the buckets only at the counts tried: 2 and 4 share one drawable, 5 and
        // 9 share another, and 1 differs from 2. Widths grow from 2 to 9 and again from 9 to 10.
        Drawable two = activity.getClusterIcon(2);
        assertSame(two, activity.getClusterIcon(4));
        assertNotSame(two, activity.getClusterIcon(5));
        assertSame(activity.getClusterIcon(5), activity.getClusterIcon(9));
        assertTrue(activity.getClusterIcon(10).getIntrinsicWidth() > activity.getClusterIcon(9).getIntrinsicWidth());
        assertTrue(activity.getClusterIcon(9).getIntrinsicWidth() > two.getIntrinsicWidth());
        assertNotSame(two, activity.getClusterIcon(1));
    }

    @Test
    public void nearbyDetailShowsTheMemberFollowsAndOpensChatAndHomepage() {
        // The profile fields show as tags in this order: age, the province for hometown 330100
        // (expected as 浙江省), star sign and job. The slogan gets a "个性签名:" prefix.
        People.Member she = People.member("小丽", "0", "age", "24", "star_sign", "天秤座", "job", "教师",
                "hometown", "330100", "slogan", "爱爬山");
        People.Member me = People.member("小王", "1");
        // Both members sit about half a degree south of the shared spot, 0.01° apart, away from
        // the other tests' members.
        People.locate(she, LAT - 0.5, LNG);
        People.locate(me, LAT - 0.49, LNG);
        People.signIn(me);
        Application app = RuntimeEnvironment.getApplication();
        NearbyDetailActivity activity = Robolectric.buildActivity(NearbyDetailActivity.class,
                new Intent(app, NearbyDetailActivity.class).putExtra("id", she.code)).setup().get();

        TextView name = activity.findViewById(R.id.tv_nearby_detail_name);
        waitFor("the profile", () -> name.getText().toString().equals("小丽"));
        // The distance is read from the server's own public profile answer rather than written
        // into the test. shown and ids run in parallel.
        String[] shown = {"K1", People.call(me, "GET", "/api/v1/member/members/" + she.code + "/public", null)
                .get("distance").getAsString(), "24", "浙江省", "天秤座", "教师", "个性签名:爱爬山"};
        int[] ids = {R.id.tv_nearby_detail_rank, R.id.tv_nearby_detail_distance, R.id.tv_nearby_detail_tag_1,
                R.id.tv_nearby_detail_tag_2, R.id.tv_nearby_detail_tag_3, R.id.tv_nearby_detail_tag_4, R.id.tv_nearby_detail_slogan};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }

        // Following must turn the label into 已关注, disable the button, and leave the server
        // reporting the relationship as "followee".
        View follow = activity.findViewById(R.id.ll_nearby_detail_follow);
        follow.performClick();
        TextView followText = activity.findViewById(R.id.tv_nearby_detail_follow);
        waitFor("已关注", () -> followText.getText().toString().equals("已关注"));
        assertFalse(follow.isEnabled());
        assertEquals("followee", People.call(me, "GET", "/api/v1/member/members/" + she.code + "/public", null)
                .get("relationship").getAsString());

        // The container opens her homepage with her code in "id".
        activity.findViewById(R.id.ll_nearby_detail_container).performClick();
        Intent homepage = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonalHomepageActivity.class.getName(), homepage.getComponent().getClassName());
        assertEquals(she.code, homepage.getStringExtra("id"));

        // The chat may start only after a callback, so the test waits with peek before taking the
        // intent.
        activity.findViewById(R.id.ll_nearby_detail_sms).performClick();
        waitFor("the chat", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(LCIMConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(she.code, chat.getStringExtra(LCIMConstants.PEER_ID));

        // Someone already followed opens with the follow button spent.
        NearbyDetailActivity again = Robolectric.buildActivity(NearbyDetailActivity.class,
                new Intent(app, NearbyDetailActivity.class).putExtra("id", she.code)).setup().get();
        // A fresh screen for the same member must learn the follow from the server and show the
        // button already spent and disabled.
        waitFor("the profile again", () -> ((TextView) again.findViewById(R.id.tv_nearby_detail_follow)).getText().toString().equals("已关注"));
        assertFalse(again.findViewById(R.id.ll_nearby_detail_follow).isEnabled());
    }
}
