/*
 * Drives the moment detail screen under Robolectric against the test server. Members and moments
 * are made over HTTP through TestSupport and MomentsApi; each screen is then built from the intent
 * the app itself started, read back with Views.nextStarted. The first test follows one moment as a
 * reader: from the square feed, through a like, the likes and comments tabs and the comment
 * screen, to blocking it. The second has the author page through twelve comments, cancel and then
 * confirm a delete, and reopen the deleted id. Loads answer off the main thread, so each check
 * after a tap waits with waitFor instead of asserting at once.
 */
package com.lorvenia.dotgethersport.moments;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.CommentActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MomentsDetailActivity;
import com.lorvenia.dotgethersport.business.main.mine.personal.PersonalHomepageActivity;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.lorvenia.dotgethersport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A moment's detail, its likes and comments, and the block/delete dropdown. */
@RunWith(RobolectricTestRunner.class)
public class MomentsDetailTest {

    @Test
    public void showsMomentLikesCommentsAndBlocks() throws Exception {
        // signUp hands back the token used for direct HTTP calls; which member the app's screens
        // act as is set by the signIn at the end of the setup.
        String author = TestSupport.signUp("13730000001", "secret1", "作者丁");
        // Posted before the tested moment, so it sits just below it in the feed and becomes the
        // first row once the tested moment is blocked, which the last wait checks.
        MomentsApi.post(author, "早先的动态", 0);
        // The body is written by hand because MomentsApi.post sends no geo: the location fills the
        // detail's location line, and the single photo makes the detail image visible.
        String id = MomentsApi.json(MomentsApi.call("POST", "/api/v1/moment/moments", author,
                "{\"content\": \"晨跑五公里\", \"photos\": [{\"url\": \"" + MomentsApi.origin() + "/api/v1/files/0/a.jpg\"}],"
                        + " \"geo\": {\"location\": \"西湖\", \"latitude\": 30.25, \"longitude\": 120.15}}")).getString("id");
        // The reader signs in here, so the dropdown later offers block rather than delete.
        TestSupport.signUp("13730000002", "secret1", "读者戊");
        ProfileBean reader = TestSupport.signIn("13730000002", "secret1");

        // From the square tab: a tap on the row opens the detail.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the tab switch run before the feed list is looked up.
        main.findViewById(R.id.bottom_tap_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.rv_square);
        waitFor("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        // A RecyclerView has no child rows until it is measured and laid out; row 0 is the newest
        // moment, the tested one.
        Views.layout(feed);
        feed.getChildAt(0).performClick();
        Intent opened = Views.nextStarted(MomentsDetailActivity.class);
        assertEquals(id, opened.getStringExtra("id"));
        MomentsDetailActivity detail = Robolectric.buildActivity(MomentsDetailActivity.class, opened).setup().get();
        waitFor("the moment", () -> "晨跑五公里".equals(Views.text(detail, R.id.tv_moments_detail_content)));
        assertEquals("作者丁", Views.text(detail, R.id.tv_moments_detail_name));
        assertEquals("西湖", Views.text(detail, R.id.tv_moments_detail_location));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_moments_detail_image).getVisibility());
        // Both counts must be zero before the like, so the later wait for one like cannot be met
        // by an earlier value.
        waitFor("the counts", () -> "评论(0)".equals(Views.text(detail, R.id.tv_moments_detail_comment))
                && "喜欢(0)".equals(Views.text(detail, R.id.tv_moments_detail_like)));

        // Like once: the count and the likes tab show the reader; a tap on the liker opens their page.
        detail.findViewById(R.id.ll_moments_detail_like).performClick();
        waitFor("the like", () -> "喜欢(1)".equals(Views.text(detail, R.id.tv_moments_detail_like)));
        // The likes tab shows its list at once, but its rows come from a later load, hence the
        // visibility assert followed by a wait.
        detail.findViewById(R.id.rl_moments_detail_like).performClick();
        RecyclerView likes = (RecyclerView) detail.findViewById(R.id.rv_moments_detail_like);
        assertEquals(View.VISIBLE, likes.getVisibility());
        waitFor("the likes", () -> likes.getAdapter().getItemCount() == 1);
        Views.layout(likes);
        assertEquals("读者戊", Views.text(likes.getChildAt(0), R.id.tv_item_like_list_name));
        likes.getChildAt(0).performClick();
        // The liker's row opens the personal page keyed by the liker's invite_code.
        assertEquals(reader.invite_code, Views.nextStarted(PersonalHomepageActivity.class).getStringExtra("id"));

        // Comment: empty is refused; a sent comment reloads the comments tab.
        detail.findViewById(R.id.ll_moments_detail_comment).performClick();
        Intent commentIntent = Views.nextStarted(CommentActivity.class);
        assertEquals(id, commentIntent.getStringExtra("id"));
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, commentIntent).setup().get();
        // With nothing typed, the refusal toast shows synchronously, so no wait is needed.
        comment.findViewById(R.id.tv_comment_submit).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        // The server's refusal (blank text) shows its detail and keeps the screen.
        ShadowToast.reset();
        ((EditText) comment.findViewById(R.id.edt_comment_content)).setText("   ");
        // Blank text gets past the local check and the server refuses it with the same toast text;
        // the toast was reset just before, so this wait can only be met by the server's answer.
        comment.findViewById(R.id.tv_comment_submit).performClick();
        waitFor("the server's refusal", () -> "评论不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(comment.isFinishing());
        ((EditText) comment.findViewById(R.id.edt_comment_content)).setText("加油");
        comment.findViewById(R.id.tv_comment_submit).performClick();
        // A sent comment finishes the comment screen, and the detail then reloads its comments,
        // which moves the count to one.
        waitFor("the comment screen to close", comment::isFinishing);
        waitFor("the reloaded comments", () -> "评论(1)".equals(Views.text(detail, R.id.tv_moments_detail_comment)));
        RecyclerView comments = (RecyclerView) detail.findViewById(R.id.rv_moments_detail_comment);
        Views.layout(comments);
        assertEquals("加油", Views.text(comments.getChildAt(0), R.id.tv_item_comment_list_content));
        // The commenter's avatar opens the same page as the liker's row, since both are the
        // reader.
        comments.getChildAt(0).findViewById(R.id.iv_item_comment_list_avatar).performClick();
        assertEquals(reader.invite_code, Views.nextStarted(PersonalHomepageActivity.class).getStringExtra("id"));

        // The author's row opens the author's page.
        detail.findViewById(R.id.ll_moments_detail_homepage).performClick();
        // The author's invite code is read with the author's token through members/me and must
        // match the id the author row passes on.
        assertEquals(MomentsApi.json(MomentsApi.call("GET", "/api/v1/member/members/me", author, null)).getString("invite_code"),
                Views.nextStarted(PersonalHomepageActivity.class).getStringExtra("id"));

        // Not the author: the dropdown offers block only; confirming closes the screen and hides the moment.
        PopupWindow menu = dropdown(detail);
        // tv_sport_filter_2 is the delete entry; for a reader it is hidden and tv_sport_filter_1
        // blocks.
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.tv_sport_filter_2).getVisibility());
        menu.getContentView().findViewById(R.id.tv_sport_filter_1).performClick();
        confirm();
        waitFor("the screen to close", detail::isFinishing);
        // The feed lives on in MainActivity; it is laid out again inside the wait because child
        // rows only change on layout.
        waitFor("the feed to drop the moment", () -> {
            Views.layout(feed);
            return feed.getChildCount() > 0 && "早先的动态".equals(Views.text(feed.getChildAt(0), R.id.tv_item_moments_list_content));
        });
    }

    @Test
    public void authorDeletesPagesOfCommentsAndCancel() throws Exception {
        // Twelve comments make a page of ten plus a second page of two.
        String author = TestSupport.signUp("13730000011", "secret1", "作者己");
        String id = MomentsApi.post(author, "要删的动态", 0);
        for (int i = 0; i < 12; i++) {
            MomentsApi.call("POST", "/api/v1/moment/moments/" + id + "/comment", author, "{\"content\": \"评论" + i + "\"}");
        }
        // The author signs in this time, so the dropdown offers delete only.
        TestSupport.signIn("13730000011", "secret1");
        MomentsDetailActivity detail = open(id);

        // The count is the total; the first page holds ten.
        waitFor("the comments", () -> "评论(12)".equals(Views.text(detail, R.id.tv_moments_detail_comment)));
        RecyclerView comments = (RecyclerView) detail.findViewById(R.id.rv_moments_detail_comment);
        // The label holds the total of 12 while the adapter holds only the first page of 10.
        assertEquals(10, comments.getAdapter().getItemCount());
        Views.scrollToEnd(comments);
        // Scrolling to the end loads the rest: 10 + 2 = 12 rows.
        waitFor("the second page", () -> comments.getAdapter().getItemCount() == 12);

        // The author sees delete only; cancel keeps the screen, confirm deletes and closes it.
        PopupWindow menu = dropdown(detail);
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.tv_sport_filter_1).getVisibility());
        menu.getContentView().findViewById(R.id.tv_sport_filter_2).performClick();
        // The delete entry opens an alert as the newest popup; its cancel button leaves the moment
        // and the screen in place.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_popupwindow_alertdialog_cancel).performClick();
        assertFalse(detail.isFinishing());
        // The dropdown is opened again for the second attempt, and this time the alert is
        // confirmed.
        dropdown(detail).getContentView().findViewById(R.id.tv_sport_filter_2).performClick();
        confirm();
        waitFor("the screen to close", detail::isFinishing);
        JSONObject mine = MomentsApi.json(MomentsApi.call("GET", "/api/v1/moment/moments/mine", author, null));
        // The server confirms the delete: the author's own list counts no moment.
        assertEquals(0, mine.getInt("count"));

        // The deleted moment no longer loads: the taps that need it do nothing.
        MomentsDetailActivity gone = open(id);
        // Each of these taps needs the loaded moment; with none loaded, none of them starts an
        // activity, which the null check below confirms.
        for (int tap : new int[]{R.id.ll_moments_detail_like, R.id.ll_moments_detail_comment,
                R.id.ll_moments_detail_homepage, R.id.itv_moments_detail_dropdown}) {
            gone.findViewById(tap).performClick();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Builds the detail straight from an intent carrying the id, without passing through the feed.
     */
    private static MomentsDetailActivity open(String id) {
        return Robolectric.buildActivity(MomentsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MomentsDetailActivity.class).putExtra("id", id)).setup().get();
    }

    /**
     * Taps the dropdown icon and returns the application's newest popup window, asserting that it
     * is showing.
     */
    private static PopupWindow dropdown(MomentsDetailActivity detail) {
        detail.findViewById(R.id.itv_moments_detail_dropdown).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    /**
     * Clicks confirm in the newest popup, so it must follow the tap that opened the alert.
     */
    private static void confirm() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_popupwindow_alertdialog_confirm).performClick();
    }
}
