/*
 * Tests the square feed on MainActivity: pages of ten, photo layouts, likes, the followed tab,
 * reloads driven by EventBus events, pull to refresh, and two races in paging. Data is posted over
 * HTTP before the activity is built. Each test then taps the square tab, idles the main looper and
 * waits for the adapter to fill, since loads answer off the main thread. Some steps call a private
 * listener taken by reflection instead of a real gesture, and one reads the adapter's moments list
 * directly.
 */
package com.lorvenia.dotgethersport.moments;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MomentsDetailActivity;
import com.lorvenia.dotgethersport.business.main.square.ImageActivity;
import com.lorvenia.dotgethersport.business.main.square.MomentsAdapter;
import com.lorvenia.dotgethersport.support.bean.MomentsBean;
import com.lorvenia.dotgethersport.support.event.LikeChangedEvent;
import com.lorvenia.dotgethersport.support.event.MomentRemovedEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.lorvenia.dotgethersport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The square tab, from the main screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {

    @Test
    public void squareTabShowsPagesLikesAndOpensMoments() {
        // Ten text moments, then one with one photo and one with three, make 12 moments: the first
        // page holds the newest ten, with the three-photo moment at row 0 and the one-photo moment
        // at row 1.
        String author = TestSupport.signUp("13710000001", "secret1", "作者甲");
        for (int i = 0; i < 10; i++) {
            MomentsApi.post(author, "旧动态" + i, 0);
        }
        MomentsApi.post(author, "单图", 1);
        String grid = MomentsApi.post(author, "三图", 3);
        TestSupport.signUp("13710000002", "secret1", "读者乙");
        TestSupport.signIn("13710000002", "secret1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_tap_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_square);
        // Exactly 10 rows shows the page size, with 12 moments on the server.
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        Views.layout(list);

        // Newest first: several photos in the three-column grid, one photo large.
        View first = list.getChildAt(0);
        assertEquals("三图", Views.text(first, R.id.tv_item_moments_list_content));
        RecyclerView album = (RecyclerView) first.findViewById(R.id.rv_item_moments_list_album);
        assertEquals(View.VISIBLE, album.getVisibility());
        // A moment with several photos shows them in the inner grid, one cell per photo, and hides
        // the large image.
        assertEquals(3, album.getAdapter().getItemCount());
        assertEquals(View.GONE, first.findViewById(R.id.iv_item_moments_list_image).getVisibility());
        View second = list.getChildAt(1);
        // A single photo goes the other way: large image shown, grid hidden.
        assertEquals(View.VISIBLE, second.findViewById(R.id.iv_item_moments_list_image).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.rv_item_moments_list_album).getVisibility());

        // A photo opens the image viewer with its URL.
        album.getChildAt(1).findViewById(R.id.iv_item_photo).performClick();
        Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra("url").endsWith("/p1.png"));
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        // The viewer fetches the picture from the server, so its drawable is only set later.
        waitFor("the picture", () -> ((ImageView) viewer.findViewById(R.id.iv_image)).getDrawable() != null);

        // Like: the count goes up by one and the button takes the liked colour.
        first.findViewById(R.id.itv_item_moments_list_like).performClick();
        // Row 0 is looked up again inside the wait because the liked state shows up when the row
        // is rebound.
        waitFor("the like", () -> "1".equals(Views.text(list.getChildAt(0), R.id.tv_item_moments_list_like)));
        assertEquals(main.getResources().getColor(R.color.color_text_4),
                ((TextView) list.getChildAt(0).findViewById(R.id.itv_item_moments_list_like)).getCurrentTextColor());

        // The end of the list loads the next page.
        Views.scrollToEnd(list);
        // The second page adds the two oldest moments, so any count above 10 shows it arrived.
        waitFor("the second page", () -> list.getAdapter().getItemCount() > 10);

        // A tap on the row opens the moment's detail.
        list.scrollToPosition(0);
        Views.layout(list);
        list.getChildAt(0).findViewById(R.id.ll_item_moments_list_container).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MomentsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(grid, detail.getStringExtra("id"));
    }

    @Test
    public void followedTabAndEventsReloadOrMarkTheFeed() {
        // Two authors each post one moment, and only the first is followed, so the followed tab
        // must show exactly one row.
        String followed = TestSupport.signUp("13710000011", "secret1", "关注的人");
        String other = TestSupport.signUp("13710000012", "secret1", "陌生人");
        String seen = MomentsApi.post(followed, "关注者的动态", 0);
        MomentsApi.post(other, "陌生人的动态", 0);
        String reader = TestSupport.signUp("13710000013", "secret1", "读者丙");
        // Following goes by invite code, read with the followed member's own token.
        String code = MomentsApi.json(MomentsApi.call("GET", "/api/v1/member/members/me", followed, null)).optString("invite_code");
        MomentsApi.call("POST", "/api/v1/member/members/" + code + "/follow", reader, "");
        TestSupport.signIn("13710000013", "secret1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_tap_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_square);
        waitFor("the recommended feed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        main.findViewById(R.id.ll_square_follow).performClick();
        waitFor("the followed feed", () -> list.getAdapter().getItemCount() == 1);
        Views.layout(list);
        assertEquals("关注者的动态", Views.text(list.getChildAt(0), R.id.tv_item_moments_list_content));
        // The underline under the follow tab shows while the one under the all tab hides.
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_square_follow).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.v_square_all).getVisibility());

        // LikeChangedEvent marks the moment liked; MomentRemovedEvent reloads the tab.
        EventBus.getDefault().post(new LikeChangedEvent(seen));
        waitFor("the liked mark", () -> "1".equals(Views.text(list.getChildAt(0), R.id.tv_item_moments_list_like)));
        MomentsApi.post(followed, "又一条", 0);
        // The event reloads the tab, picking up the moment just posted: 2 rows, newest first.
        EventBus.getDefault().post(new MomentRemovedEvent());
        waitFor("the reload", () -> list.getAdapter().getItemCount() == 2);
        Views.layout(list);
        assertEquals("又一条", Views.text(list.getChildAt(0), R.id.tv_item_moments_list_content));

        // Pull to refresh reloads too.
        MomentsApi.post(followed, "第三条", 0);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.srl_square);
        refresh.setRefreshing(true);
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // private mListener field is fetched and called to do what a pull does.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        waitFor("the refresh", () -> list.getAdapter().getItemCount() == 3 && !refresh.isRefreshing());

        // A refresh that fails stops the spinner and frees the list too.
        System.setProperty("dotgether.api.origin", "http://127.0.0.1:1"); // nothing listens there
        try {
            refresh.setRefreshing(true);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
            // After the failure both the spinner must stop and the list must be enabled again.
            waitFor("the failed refresh", () -> !refresh.isRefreshing() && list.isEnabled());
        } finally {
            // Runs whether or not the wait passed, after the origin was pointed away from the
            // server.
            TestSupport.server();
        }
    }

    @Test
    public void aLatePageOfTheOldTabStaysOutOfTheNewTab() {
        // member() makes a member whose token, invite code and mobile are used below; 11 moments
        // leave one row for a second page.
        TestSupport.Member author = TestSupport.member("作者庚");
        for (int i = 0; i < 11; i++) {
            MomentsApi.post(author.token, "动态" + i, 0);
        }
        TestSupport.Member reader = TestSupport.member("读者辛");
        MomentsApi.call("POST", "/api/v1/member/members/" + author.code + "/follow", reader.token, "");
        TestSupport.signIn(reader.mobile, TestSupport.PASSWORD);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_tap_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_square);
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);

        // At the end of the list the next page is asked for; the followed tab opens before it answers.
        Views.layout(list);
        // Row 9 is the last of the first page; the scroll listener is then called with the idle
        // state, which asks for the next page just as a settled scroll would.
        list.scrollToPosition(9);
        Views.layout(list);
        ReflectionHelpers.<RecyclerView.OnScrollListener>getField(list, "mScrollListener")
                .onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        // The followed tab opens while the next-page request of the all tab is still out.
        main.findViewById(R.id.ll_square_follow).performClick();
        // httpIdle means every request has answered, including the late page; idling the looper
        // then delivers anything still posted to it.
        waitFor("the followed feed", () -> list.getAdapter().getItemCount() >= 10 && TestSupport.httpIdle());
        shadowOf(Looper.getMainLooper()).idle();
        // The followed tab's first page is 10 of the author's 11 moments; 11 rows here would mean
        // the late page from the all tab was added to it.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void aPostBeforeTheNextPageListsNoMomentTwice() {
        // Eleven moments: the first page lists the newest ten and leaves the oldest for page two.
        String author = TestSupport.signUp("13710000021", "secret1", "作者丁");
        for (int i = 0; i < 11; i++) {
            MomentsApi.post(author, "动态" + i, 0);
        }
        TestSupport.signUp("13710000022", "secret1", "读者戊");
        TestSupport.signIn("13710000022", "secret1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_tap_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_square);
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // rows is the adapter's live list, so it still reflects the adapter after the second page
        // arrives.
        List<MomentsBean> rows = ((MomentsAdapter) list.getAdapter()).moments;
        String lastOfFirstPage = rows.get(9).id;

        // A new post shifts the server's next page by one row: its first row is the one already listed.
        MomentsApi.post(author, "新动态", 0);
        Views.scrollToEnd(list);
        waitFor("the second page", () -> list.getAdapter().getItemCount() > 10);
        // The last row of the first page must appear exactly once after the second page is merged
        // in.
        assertEquals(1, rows.stream().filter(row -> row.id.equals(lastOfFirstPage)).count());
    }
}
