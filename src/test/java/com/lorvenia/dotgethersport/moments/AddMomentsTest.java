/*
 * Drives the moment form end to end under Robolectric. It signs up through TestSupport and writes
 * small files into the emulated Pictures folder. It steps through the picker and place chooser by
 * handing their results back to the form, submits, and then reads the member's moments through
 * MomentsApi to check what the server stored. The three tests cover a full post that also reaches
 * the main feed, the form's refusals and limits, and failures while the API origin points at a
 * closed port. picture sets each file's modified time so the picker's order is known.
 */
package com.lorvenia.dotgethersport.moments;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.AddMomentsActivity;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.sport.add.AddressChooseActivity;
import com.lorvenia.dotgethersport.support.bean.AddPartyImageBean;
import com.lorvenia.dotgethersport.support.event.OfflineAddressChooseEvent;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static com.lorvenia.dotgethersport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting a moment from the home popup, with pictures from the picker and a place. */
@RunWith(RobolectricTestRunner.class)
public class AddMomentsTest {

    @Test
    public void postsTextPicturesAndPlaceThenTheFeedShowsIt() throws Exception {
        // signUp returns the token used later to query this member's moments directly; signIn sets
        // the app's session for the screens.
        String token = TestSupport.signUp("13720000001", "secret1", "发布者");
        TestSupport.signIn("13720000001", "secret1");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Emptying the folder keeps files from other tests, such as the eight from the limit test,
        // out of the picker's count of 2.
        for (File old : pictures.listFiles()) {
            old.delete();
        }
        // Modified times of 1000 and 2000 ms fix the order, so newer.jpg is listed before
        // older.jpg.
        picture("older.jpg", "OLDER", 1000);
        picture("newer.jpg", "NEWER", 2000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_tap_2).performClick();
        // The feed's first load has to finish before posting; the last wait then looks at this
        // same list for the new moment.
        waitFor("the feed's first load", () -> main.findViewById(R.id.rv_square) != null && main.findViewById(R.id.rv_square).isEnabled());
        main.findViewById(R.id.bottom_iv_add).performClick();
        // The add button opens a popup whose moments entry starts AddMomentsActivity; Robolectric
        // only records that start, so the form is built from the recorded intent.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.ll_add_moments).performClick();
        AddMomentsActivity add = Robolectric.buildActivity(AddMomentsActivity.class, Views.nextStarted(AddMomentsActivity.class)).setup().get();

        // The picker lists the Pictures folder newest first; pick the older, then the newer one.
        RecyclerView images = (RecyclerView) add.findViewById(R.id.rv_add_moments);
        // Views.layout is called before getChildAt, since the list has children only once it is
        // laid out; child 0 is the add tile.
        Views.layout(images);
        images.getChildAt(0).performClick();
        Intent pick = Views.nextStarted(ImageGridActivity.class);
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, pick).setup().get();
        // Picker views are reached by position: the content's first child is the root, its child 1
        // is the grid, and child 2 of its child 0 is the button that confirms the picks.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(1);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is older.jpg and 0 is newer.jpg, so the older one is picked first.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        // The picker finishes with result 1004, and that code and result intent are handed to the
        // form through receiveResult, because separately built activities don't exchange results.
        assertEquals(1004, shadowOf(picker).getResultCode());
        shadowOf(add).receiveResult(pick, 1004, shadowOf(picker).getResultIntent());
        // imageBeans is read by reflection: the add tile stays at index 0 followed by the two
        // picks, making 3, and index 1 holds newer.jpg even though older.jpg was tapped first.
        ArrayList<AddPartyImageBean> picked = ReflectionHelpers.getField(add, "imageBeans");
        assertEquals(3, picked.size());
        assertTrue(picked.get(0).isAdd);
        assertTrue(picked.get(1).path.endsWith("newer.jpg"));

        // A place: search a name, tap the result.
        add.findViewById(R.id.ll_add_moments_location_choose).performClick();
        AddressChooseActivity chooser = Robolectric.buildActivity(AddressChooseActivity.class, Views.nextStarted(AddressChooseActivity.class)).setup().get();
        Address place = new Address(Locale.CHINA);
        place.setFeatureName("黄龙体育中心");
        place.setAddressLine(0, "杭州市西湖区黄龙路1号");
        place.setLatitude(30.27);
        place.setLongitude(120.14);
        // The chooser's geocoder is given this one address as its answer, so the search finds
        // exactly one result without a network.
        shadowOf((Geocoder) ReflectionHelpers.getField(chooser, "geocoder")).setFromLocation(Arrays.asList(place));
        ((EditText) chooser.findViewById(R.id.edt_address_choose_search)).setText("黄龙");
        chooser.findViewById(R.id.tv_address_choose_search).performClick();
        RecyclerView results = (RecyclerView) chooser.findViewById(R.id.rv_address_choose);
        waitFor("the search results", () -> results.getAdapter().getItemCount() == 1);
        Views.layout(results);
        results.getChildAt(0).performClick();
        // Tapping the result finishes the chooser and hands the place to the form, which shows the
        // feature name and reveals the place row.
        assertTrue(chooser.isFinishing());
        assertEquals("黄龙体育中心", Views.text(add, R.id.tv_add_moments_location));
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_add_moments_location).getVisibility());

        ((EditText) add.findViewById(R.id.edt_add_moments_content)).setText("今天打球");
        add.findViewById(R.id.tv_add_moments_submit).performClick();
        // Submitting uploads the pictures and then posts; the form finishing marks the end of
        // both.
        waitFor("the form to close", add::isFinishing);

        // The member has posted only this once, so result 0 is this moment.
        JSONObject moment = MomentsApi.json(MomentsApi.call("GET", "/api/v1/moment/moments/mine", token, null))
                .getJSONArray("results").getJSONObject(0);
        assertEquals("今天打球", moment.getString("content"));
        assertEquals("黄龙体育中心", moment.getString("location"));
        assertEquals(2, moment.getJSONArray("photos").length());
        String url = moment.getJSONArray("photos").getJSONObject(0).getString("url");
        // The stored URL is requested from /api/ onward with the same token; either picture's
        // bytes are accepted, since the order of photos isn't checked.
        String served = MomentsApi.call("GET", url.substring(url.indexOf("/api/")), token, null);
        assertTrue(served.equals("OLDER") || served.equals("NEWER"));

        RecyclerView feed = (RecyclerView) main.findViewById(R.id.rv_square);
        // Layout runs inside each poll so the rows reflect the adapter's latest data; the new
        // moment must be the first row.
        waitFor("the feed to show the new moment", () -> {
            Views.layout(feed);
            return feed.getChildCount() > 0 && "今天打球".equals(Views.text(feed.getChildAt(0), R.id.tv_item_moments_list_content));
        });
    }

    @Test
    public void refusesEmptyCapsImagesAndSendsNoClearedPlace() throws Exception {
        String token = TestSupport.signUp("13720000002", "secret1", "发布者二");
        TestSupport.signIn("13720000002", "secret1");
        AddMomentsActivity add = Robolectric.buildActivity(AddMomentsActivity.class).setup().get();

        // With no text, picture or place, submitting is refused with a toast.
        add.findViewById(R.id.tv_add_moments_submit).performClick();
        assertEquals("不能发布完全是空信息的动态", ShadowToast.getTextOfLatestToast());

        // Eight images fill the row: the add tile then refuses; deleting one opens the picker again.
        ArrayList<ImageItem> items = new ArrayList<>();
        // Eight files p0 to p7, with modified times 3000 to 3007 ms.
        for (int i = 0; i < 8; i++) {
            ImageItem item = new ImageItem();
            item.path = picture("p" + i + ".jpg", "P" + i, 3000 + i).getAbsolutePath();
            items.add(item);
        }
        RecyclerView images = (RecyclerView) add.findViewById(R.id.rv_add_moments);
        Views.layout(images);
        images.getChildAt(0).performClick();
        // The picker's result is made up as an intent carrying the eight items under
        // extra_result_items, so the picker screen is never built here.
        shadowOf(add).receiveResult(Views.nextStarted(ImageGridActivity.class), 1004, new Intent().putExtra("extra_result_items", items));
        // Eight pictures plus the add tile make 9.
        assertEquals(9, images.getAdapter().getItemCount());
        Views.layout(images);
        // With 9 entries the add tile refuses with a toast; the earlier start was consumed above,
        // so the null shows that nothing new was started.
        images.getChildAt(0).performClick();
        assertEquals("最多添加9张", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Child 1 is the first picture after the add tile; deleting it brings the count to 8, and
        // the add tile starts the picker again.
        images.getChildAt(1).findViewById(R.id.itv_item_add_party_image_delete).performClick();
        assertEquals(8, images.getAdapter().getItemCount());
        Views.layout(images);
        images.getChildAt(0).performClick();
        Views.nextStarted(ImageGridActivity.class);

        // The place search refuses an empty name and says when nothing is found.
        add.findViewById(R.id.ll_add_moments_location_choose).performClick();
        AddressChooseActivity chooser = Robolectric.buildActivity(AddressChooseActivity.class, Views.nextStarted(AddressChooseActivity.class)).setup().get();
        // An empty name is refused before any lookup.
        chooser.findViewById(R.id.tv_address_choose_search).performClick();
        assertEquals("请输入地点名称", ShadowToast.getTextOfLatestToast());
        ((EditText) chooser.findViewById(R.id.edt_address_choose_search)).setText("不存在的地方");
        chooser.findViewById(R.id.tv_address_choose_search).performClick();
        // This chooser's geocoder was given no answer, so the search comes back empty and says so.
        waitFor("the empty answer", () -> "没有找到该地点".equals(ShadowToast.getTextOfLatestToast()));

        // A place chosen and then cleared is not sent.
        EventBus.getDefault().post(new OfflineAddressChooseEvent(new PoiItem("1", new LatLonPoint(30.2, 120.1), "某球场", "")));
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_add_moments_location).getVisibility());
        // Clearing the place hides its row and brings back the choose row.
        add.findViewById(R.id.itv_add_moments_location_x).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_add_moments_location_choose).getVisibility());
        ((EditText) add.findViewById(R.id.edt_add_moments_content)).setText("七张图");
        add.findViewById(R.id.tv_add_moments_submit).performClick();
        waitFor("the form to close", add::isFinishing);
        JSONObject moment = MomentsApi.json(MomentsApi.call("GET", "/api/v1/moment/moments/mine", token, null))
                .getJSONArray("results").getJSONObject(0);
        // Seven photos: eight picked, one deleted.
        assertEquals(7, moment.getJSONArray("photos").length());
        // optString gives the empty string for a missing field as well as an empty one, so both
        // pass.
        assertEquals("", moment.optString("location"));
    }

    @Test
    public void aFailedPostOrUploadFreesTheFormAndPostsNothing() throws Exception {
        TestSupport.Member member = TestSupport.member("发布者三");
        // member's token is kept for the count check at the end.
        TestSupport.signIn(member.mobile, TestSupport.PASSWORD);
        AddMomentsActivity add = Robolectric.buildActivity(AddMomentsActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.edt_add_moments_content)).setText("断网时发布");
        ImageItem item = new ImageItem();
        item.path = picture("up.jpg", "UP", 5000).getAbsolutePath();
        // From here the form's requests are expected to fail; the finally block calls
        // TestSupport.server() even if a step throws.
        System.setProperty("dotgether.api.origin", "http://127.0.0.1:1"); // nothing listens there
        try {
            // The post fails: the loading dialog goes and the form stays.
            add.findViewById(R.id.tv_add_moments_submit).performClick();
            // The latest dialog is the posting progress, and its closing shows the failure was
            // handled.
            Dialog posting = ShadowDialog.getLatestDialog();
            waitFor("the failed post", () -> !posting.isShowing());

            // The picture's upload fails; its answer waits on the main looper while the server comes back.
            RecyclerView images = (RecyclerView) add.findViewById(R.id.rv_add_moments);
            Views.layout(images);
            images.getChildAt(0).performClick();
            shadowOf(add).receiveResult(Views.nextStarted(ImageGridActivity.class), 1004,
                    new Intent().putExtra("extra_result_items", new ArrayList<>(Arrays.asList(item))));
            // With a picture, the submit starts with the upload, which fails against the same
            // origin.
            add.findViewById(R.id.tv_add_moments_submit).performClick();
            Thread.sleep(1500); // a refused connection fails at once; this leaves room on a busy machine
        } finally {
            TestSupport.server();
        }
        // This dialog is awaited only after the finally block, so the count check below reaches
        // the server again.
        Dialog uploading = ShadowDialog.getLatestDialog();
        waitFor("the failed upload", () -> !uploading.isShowing());
        assertFalse(add.isFinishing());
        // A count of 0 shows that neither failed attempt posted a moment.
        assertEquals(0, MomentsApi.json(MomentsApi.call("GET", "/api/v1/moment/moments/mine", member.token, null)).getInt("count"));
    }

    /**
     * Writes the text as UTF-8 bytes, overwriting any file of that name, and sets the modified
     * time in ms that the picker's order depends on.
     */
    private static File picture(String name, String bytes, long modified) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes.getBytes("UTF-8"));
        file.setLastModified(modified);
        return file;
    }
}
