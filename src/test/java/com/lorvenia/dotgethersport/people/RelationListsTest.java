/*
 * Drives the app's people screens under Robolectric against members made over HTTP through People:
 * the own relation list opened from the mine tab, member search, and another member's relation
 * lists. Each test first builds its members and follow links, then signs one member in, builds the
 * activity and waits on adapter counts as pages arrive, scrolling to the end to pull a second
 * page. Several steps call People.answered() so that a request is answered while its callback
 * stays queued, then change tab or query, so the later waits check which state ends up shown.
 */
package com.lorvenia.dotgethersport.people;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.mine.friends.FriendsListActivity;
import com.lorvenia.dotgethersport.business.main.mine.friends.SearchActivity;
import com.lorvenia.dotgethersport.business.main.mine.personal.OtherFriendsListActivity;
import com.lorvenia.dotgethersport.business.main.mine.personal.PersonalHomepageActivity;
import com.lorvenia.dotgethersport.support.event.FriendsChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.lorvenia.dotgethersport.TestSupport.waitFor;
import static com.lorvenia.dotgethersport.people.People.row;
import static com.lorvenia.dotgethersport.people.People.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RelationListsTest {

    /**
     * Filled by onFriendsChange while this object is registered with EventBus; JUnit makes a new
     * test object for each test, so each test starts with an empty list.
     */
    private final List<FriendsChangeEvent> changes = new ArrayList<>();

    /**
     * EventBus calls this on the registered object for each FriendsChangeEvent posted; the first
     * test expects exactly one after a single follow-back.
     */
    @Subscribe
    public void onFriendsChange(FriendsChangeEvent event) {
        changes.add(event);
    }

    /** 11 fans of the given member, the first made first; the last one is the newest follower. */
    private static List<People.Member> fans(People.Member of, String nickname) {
        List<People.Member> fans = new ArrayList<>();
        // Eleven fans, one more than the ten rows the first page shows in these tests, so seeing
        // 11 rows proves a second page was fetched and appended; all fans get gender "1".
        for (int i = 0; i < 11; i++) {
            People.Member fan = People.member(nickname + i, "1");
            People.follow(fan, of);
            fans.add(fan);
        }
        return fans;
    }

    /**
     * Casts without a check, so the id must name a TextView inside root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void relationListShowsTheTabPagesAndFollowsBack() throws InterruptedException {
        // Following fan 0 back makes it my only friend, so the mine tab's friends count starts at
        // 1, which the later waits for "2" and "1" rely on.
        People.Member me = People.member("小芳", "0");
        List<People.Member> fans = fans(me, "粉丝");
        People.follow(me, fans.get(0));
        MainActivity main = People.mineTab(me);
        // Registered only after the main screen is up, so changes holds only events posted from
        // here on.
        EventBus.getDefault().register(this);
        Application app = RuntimeEnvironment.getApplication();

        // The click starts FriendsListActivity through an intent the shadow application records;
        // building from getNextStartedActivity() hands the activity that intent, so it opens on
        // the tab the mine tab asked for, here the followers.
        main.findViewById(R.id.ll_mine_followers).performClick();
        FriendsListActivity activity = Robolectric.buildActivity(FriendsListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_friends_list);
        View root = activity.getWindow().getDecorView();
        // The count already reads (11) while only 10 rows exist until the next page is fetched.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        assertEquals("粉丝", text(root, R.id.tv_friends_list_title));
        assertEquals("(11)", text(root, R.id.tv_friends_list_count));
        assertTrue(activity.findViewById(R.id.v_friends_list_followers).isShown());
        assertFalse(activity.findViewById(R.id.v_friends_list_friends).isShown());

        // scrollToEnd moves to the last row and flings 40 pixels further, and the test then waits
        // for the 11th row to be appended.
        People.scrollToEnd(list);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 11);
        // Newest follower first: the oldest fan, followed back, is the friend on the last row.
        assertTrue(shown(row(list, 10), R.id.ll_item_friends_list_friends));
        View newest = row(list, 0);
        assertEquals("粉丝10", text(newest, R.id.tv_item_friends_list_name));
        assertTrue(shown(newest, R.id.ll_item_friends_list_followers));

        // Following back makes fan 10 a friend: the row swaps buttons, one FriendsChangeEvent is
        // posted, and the mine tab's friends count goes from 1 to 2 while this list stays in
        // front.
        newest.findViewById(R.id.ll_item_friends_list_followers).performClick();
        waitFor("the row to turn into a friend", () -> shown(row(list, 0), R.id.ll_item_friends_list_friends));
        assertEquals(1, changes.size());
        TextView mineFriends = main.findViewById(R.id.tv_mine_friends);
        waitFor("the mine tab's friends count", () -> mineFriends.getText().toString().equals("2"));
        // Tapping the friends button unfollows, turning the row back into a follower and the mine
        // tab's count back to 1.
        row(list, 0).findViewById(R.id.ll_item_friends_list_friends).performClick();
        waitFor("the unfollow", () -> shown(row(list, 0), R.id.ll_item_friends_list_followers));
        waitFor("the mine tab's friends count again", () -> mineFriends.getText().toString().equals("1"));

        // A row click opens the member's homepage with its invite code as the "id" extra, the same
        // code the follow path takes.
        row(list, 0).performClick();
        Intent homepage = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonalHomepageActivity.class.getName(), homepage.getComponent().getClassName());
        assertEquals(fans.get(10).code, homepage.getStringExtra("id"));

        activity.findViewById(R.id.rl_friends_list_followed).performClick();
        waitFor("the followees tab", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("关注", text(root, R.id.tv_friends_list_title));
        assertEquals("(1)", text(root, R.id.tv_friends_list_count));
        assertTrue(shown(row(list, 0), R.id.ll_item_friends_list_friends));

        // The followees answer lands after the switch back to the followers tab: it is dropped.
        activity.findViewById(R.id.rl_friends_list_followed).performClick();
        // The second followees request is answered while its callback waits on the paused main
        // looper, and the tab switch then sends the followers request; the waits below pass only
        // if the followers page of 10 rows and (11) is what stays shown.
        People.answered();
        activity.findViewById(R.id.rl_friends_list_followers).performClick();
        waitFor("the followers tab again", () -> list.getAdapter().getItemCount() == 10);
        assertEquals("(11)", text(root, R.id.tv_friends_list_count));

        // Only the started intent's component is checked; SearchActivity is not built here.
        activity.findViewById(R.id.tv_friends_list_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void searchFindsMembersByKeywordPagesAndFollows() throws InterruptedException {
        People.Member me = People.member("搜索者", "0");
        // The clock-derived suffix keeps these nicknames apart from others that earlier tests or
        // runs may have made on the same server.
        String keyword = "跑友" + System.nanoTime() % 100000;
        for (int i = 0; i < 11; i++) {
            People.member(keyword + "号" + i, "1");
        }
        People.signIn(me);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.edt_search);
        RecyclerView list = activity.findViewById(R.id.rv_search);

        // An earlier search answered after the next one was sent is dropped.
        input.setText("无人" + keyword);
        // "无人" plus the keyword is contained in none of the nicknames made here, each of which
        // starts with the keyword, so this search finds nobody; its answer is held on the looper
        // while the real keyword is searched, and the list must still reach 10 and then 11 rows.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        People.answered();
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        People.scrollToEnd(list);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 11);

        View first = row(list, 0);
        assertTrue(text(first, R.id.tv_item_friends_list_name).startsWith(keyword));
        assertTrue(shown(first, R.id.ll_item_friends_list_followers));
        first.findViewById(R.id.ll_item_friends_list_followers).performClick();
        waitFor("the followed button", () -> shown(row(list, 0), R.id.ll_item_friends_list_followed));

        row(list, 0).performClick();
        assertEquals(PersonalHomepageActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // An empty keyword only shows the toast: the activity stays open and all 11 earlier rows
        // remain.
        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void anotherMembersListsShowTabsCountPagesAndFollow() throws InterruptedException {
        // The star gets 11 fans, none of them me, so every row of its followers list is unrelated
        // to me.
        People.Member star = People.member("明星", "1");
        fans(star, "星粉");
        People.Member me = People.member("路人", "0");
        People.signIn(me);
        Application app = RuntimeEnvironment.getApplication();

        // The extras pick the member, by invite code, and the starting tab; this activity is built
        // directly, not from a click.
        OtherFriendsListActivity activity = Robolectric.buildActivity(OtherFriendsListActivity.class,
                new Intent(app, OtherFriendsListActivity.class).putExtra("id", star.code).putExtra("type", "followers"))
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_friends_list);
        View root = activity.getWindow().getDecorView();
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        assertEquals("粉丝", text(root, R.id.tv_friends_list_title));
        assertEquals("(11)", text(root, R.id.tv_friends_list_count));
        People.scrollToEnd(list);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 11);

        // Rows carry their relationship to me, not to the member whose list it is.
        View first = row(list, 0);
        assertTrue(shown(first, R.id.ll_item_friends_list_followers));
        first.findViewById(R.id.ll_item_friends_list_followers).performClick();
        waitFor("the followed button", () -> shown(row(list, 0), R.id.ll_item_friends_list_followed));

        // An unfollow answered after a switch to the empty followees tab.
        row(list, 0).findViewById(R.id.ll_item_friends_list_followed).performClick();
        // The unfollow is answered but its callback stays queued; the star follows nobody, so its
        // followees tab must still end with (0) and no rows while that callback remains to run.
        People.answered();
        activity.findViewById(R.id.rl_friends_list_followed).performClick();
        waitFor("the followees tab", () -> text(root, R.id.tv_friends_list_count).equals("(0)"));
        assertEquals("关注", text(root, R.id.tv_friends_list_title));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
