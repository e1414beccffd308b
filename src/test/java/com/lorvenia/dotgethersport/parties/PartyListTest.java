/*
 * Drives the home tab's party list inside MainActivity against the stub server. Eleven parties
 * come from a followed organizer and one from a stranger, so the tabs show different sets.
 * titles() reads the RecommendAdapter's items, including rows that are not on screen. The single
 * test runs in order: the All tab, then the Following tab with a second page pulled in by a drag,
 * then the sport filter popup and its highlight. After that, a PartyDetailChangeEvent reload and a
 * row tap that opens the detail. Each step waits for a list state, because the loads are
 * asynchronous.
 */
package com.lorvenia.dotgethersport.parties;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.party.RecommendAdapter;
import com.lorvenia.dotgethersport.business.main.sport.SportDetailActivity;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;
import com.lorvenia.dotgethersport.support.event.PartyDetailChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The home tab's party list. */
@RunWith(RobolectricTestRunner.class)
public class PartyListTest {

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items field directly, so the titles follow the loaded data and not
        // which view holders are bound.
        for (PartyDetailBean party : ((RecommendAdapter) list.getAdapter()).items) {
            titles.add(party.title);
        }
        return titles;
    }

    @Test
    public void listsTabsFiltersPagesAndOpensParties() {
        TestSupport.server();
        TestSupport.Member organizer = TestSupport.member("关注的组织者");
        // Eleven parties make the Following tab need two pages of 10.
        for (int i = 1; i <= 11; i++) {
            Fixtures.party(organizer, "关注的跑步" + i, "outdoor", "noneed", 10, null, null);
        }
        Fixtures.party(TestSupport.member("路人"), "路人的室内球", "indoor", "noneed", 10, null, null);
        TestSupport.Member me = TestSupport.member("我");
        // The follow is posted with the viewer's token, so it does not depend on the sign-in that
        // follows.
        Fixtures.follow(me, organizer);
        TestSupport.signIn(me.mobile, Fixtures.PASSWORD);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = main.findViewById(R.id.rv_party);
        // The stranger's party proves the All tab has loaded, since the Following tab never shows
        // it.
        TestSupport.waitFor("the All tab", () -> titles(list).contains("路人的室内球"));

        // Following: only the followed organizer's parties, a page of 10, the 11th at the end of the list
        main.findViewById(R.id.ll_home_follow).performClick();
        // The wait asks for exactly one page of 10 with the last-made party first, so the eleventh
        // party must arrive on the next page.
        TestSupport.waitFor("the Following tab", () -> titles(list).size() == 10 && titles(list).indexOf("关注的跑步11") == 0);
        list.scrollBy(0, 100000);
        Fixtures.dragUp(list);
        // The extra page brings the list to 11, the followed organizer's full set.
        TestSupport.waitFor("the second page", () -> titles(list).size() == 11);
        // the drag's later scroll states ask for page 2 again: let those answers land before the next tab
        TestSupport.waitFor("the list to settle", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && TestSupport.httpIdle());
        // Running the main looper hands any remaining answers to the list, so none lands after the
        // tab switch and mixes the tabs.
        shadowOf(Looper.getMainLooper()).idle();
        // Even after both pages the Following tab holds no party from the unfollowed member.
        assertFalse(titles(list).contains("路人的室内球"));

        // the sport filter: indoor on the All tab, highlighted when the popup opens again
        main.findViewById(R.id.ll_home_all).performClick();
        TestSupport.waitFor("the All tab again", () -> titles(list).contains("路人的室内球"));
        main.findViewById(R.id.itv_party_filter).performClick();
        // Option 1 of the filter popup is the indoor filter, as the wait below checks.
        Fixtures.clickInPopup(R.id.tv_sport_filter_1);
        // The outdoor run must be gone and the indoor party kept, so the wait proves the filter
        // applied and not just a reload.
        TestSupport.waitFor("indoor parties", () -> titles(list).contains("路人的室内球") && !titles(list).contains("关注的跑步1"));
        main.findViewById(R.id.itv_party_filter).performClick();
        TextView indoor = Fixtures.latestPopup().getContentView().findViewById(R.id.tv_sport_filter_1);
        TextView all = Fixtures.latestPopup().getContentView().findViewById(R.id.tv_sport_filter_5);
        // The chosen option is drawn in 0xFF2EA8E7 and the others in 0xFF8C8C8C when the popup is
        // opened again.
        assertEquals(0xFF2EA8E7, indoor.getCurrentTextColor());
        assertEquals(0xFF8C8C8C, all.getCurrentTextColor());
        // Option 5 clears the filter, so both sports come back.
        Fixtures.clickInPopup(R.id.tv_sport_filter_5);
        TestSupport.waitFor("all parties again", () -> titles(list).contains("关注的跑步11") && titles(list).contains("路人的室内球"));

        // a change elsewhere reloads the list
        Fixtures.party(organizer, "新的一场", "other", "noneed", 10, null, null);
        // The new party reaches the list only through the reload that this event triggers.
        EventBus.getDefault().post(new PartyDetailChangeEvent());
        // The new party is expected first, so the reload replaced the list rather than keeping the
        // old order.
        TestSupport.waitFor("the reload", () -> titles(list).indexOf("新的一场") == 0);

        // a tap opens the detail
        list.scrollToPosition(0);
        TestSupport.waitFor("the first row", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SportDetailActivity.class.getName(), next.getComponent().getClassName());
        // The started detail carries the id of the adapter's first item, the row that was tapped.
        assertEquals(((RecommendAdapter) list.getAdapter()).items.get(0).id, next.getStringExtra("id"));
    }
}
