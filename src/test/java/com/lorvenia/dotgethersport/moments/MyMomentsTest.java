/*
 * Checks the Mine tab's list of one's own moments and the photo album against the test server. Two
 * moments are posted over HTTP, one with two uploaded photos and one with text only. After signing
 * in, the test walks from MainActivity to MyMomentsActivity, deletes the newest row through its
 * menu, then opens the album and one photo's detail. Each screen is built from the intent the one
 * before it started, so the steps only work in this order.
 */
package com.lorvenia.dotgethersport.moments;

import android.support.v7.widget.RecyclerView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MomentsAlbumActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MomentsAlbumDetailActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MyMomentsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.lorvenia.dotgethersport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My moments from the Mine tab, deleting one, and the photo album. */
@RunWith(RobolectricTestRunner.class)
public class MyMomentsTest {

    @Test
    public void listsDeletesAndOpensTheAlbum() {
        String token = TestSupport.signUp("13740000001", "secret1", "相册主人");
        // The two photos are uploaded by MomentsApi.post; they are the album's only cells later
        // on.
        MomentsApi.post(token, "两张照片", 2);
        // Posted last, so it is the newest moment and the list's first row.
        MomentsApi.post(token, "只有文字", 0);
        TestSupport.signIn("13740000001", "secret1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // bottom_tap_4 opens the Mine tab; the looper is idled so its views exist before
        // ll_mine_moments is clicked.
        main.findViewById(R.id.bottom_tap_4).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_mine_moments).performClick();
        MyMomentsActivity mine = Robolectric.buildActivity(MyMomentsActivity.class, Views.nextStarted(MyMomentsActivity.class)).setup().get();
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.rv_my_moments);
        waitFor("my moments", () -> list.getAdapter().getItemCount() == 2);
        Views.layout(list);
        assertEquals("只有文字", Views.text(list.getChildAt(0), R.id.tv_item_my_moments_content));

        // The row's menu deletes it: toast, then the list reloads.
        list.getChildAt(0).findViewById(R.id.itv_item_my_moments_menu).performClick();
        // The row menu opens as the newest popup window, holding the delete entry.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_my_moments_filter_delete).performClick();
        waitFor("the delete", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The list reloads from the server after the delete: 2 − 1 = 1 row, the moment with
        // photos.
        waitFor("the reload", () -> list.getAdapter().getItemCount() == 1);

        // The album: the photos in a grid; a photo opens its detail.
        mine.findViewById(R.id.tv_my_moments_album).performClick();
        MomentsAlbumActivity album = Robolectric.buildActivity(MomentsAlbumActivity.class, Views.nextStarted(MomentsAlbumActivity.class)).setup().get();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_moments_album);
        // The album counts photos, not moments: the one moment left has two photos, so the grid
        // holds 2 cells.
        waitFor("the album", () -> grid.getAdapter().getItemCount() == 2);
        Views.layout(grid);
        grid.getChildAt(0).findViewById(R.id.iv_item_moments_album).performClick();
        MomentsAlbumDetailActivity photo = Robolectric.buildActivity(MomentsAlbumDetailActivity.class,
                Views.nextStarted(MomentsAlbumDetailActivity.class)).setup().get();
        // Only the shape of the date is checked, four digits, two and two joined by dashes,
        // because the post time is set by the server.
        assertTrue(Views.text(photo, R.id.tv_moments_album_detail_title).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals("两张照片", Views.text(photo, R.id.tv_moments_album_detail_content));
    }
}
