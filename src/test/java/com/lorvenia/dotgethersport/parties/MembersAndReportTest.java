/*
 * Covers the party members list and the report screen against the stub server. The first test
 * fills a party with eleven joiners and reads the members list page by page. It then taps the top
 * row to reach a homepage. The second test registers this instance on EventBus and counts
 * PartyDetailChangeEvent posts in changes. It reports five fresh parties, one reason each, then
 * reports the last party again and expects a refusal that neither closes the screen nor posts an
 * event.
 */
package com.lorvenia.dotgethersport.parties;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.mine.personal.PersonalHomepageActivity;
import com.lorvenia.dotgethersport.business.main.sport.MembersListActivity;
import com.lorvenia.dotgethersport.business.main.sport.ReportActivity;
import com.lorvenia.dotgethersport.support.event.PartyDetailChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The members list and the report screen. */
@RunWith(RobolectricTestRunner.class)
public class MembersAndReportTest {

    /**
     * Counts the change events received while this instance is registered on the default EventBus;
     * only the report test registers, and it unregisters at its end.
     */
    private int changes;

    @Subscribe
    public void onPartyDetailChangeEvent(PartyDetailChangeEvent event) {
        changes++;
    }

    @Test
    public void membersArePagedAndATapOpensTheHomepage() {
        TestSupport.server();
        TestSupport.Member organizer = TestSupport.member("队长");
        // A total of 20 leaves room for all eleven joiners, so none is refused for a full party.
        String id = Fixtures.party(organizer, "大团", "outdoor", "noneed", 20, null, null);
        for (int i = 0; i < 11; i++) {
            Fixtures.join(TestSupport.member("队员" + i), id);
        }
        TestSupport.signIn(organizer.mobile, Fixtures.PASSWORD);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembersListActivity.class).putExtra("id", id);
        MembersListActivity members = Robolectric.buildActivity(MembersListActivity.class, intent).setup().get();
        final RecyclerView list = members.findViewById(R.id.rv_members_list);
        // The first page holds 10 of the 12 members (the organizer plus 11 joiners).
        TestSupport.waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        // The list is scrolled to its end first, so the upward drag starts at the bottom and the
        // list requests the next page.
        list.scrollBy(0, 100000);
        Fixtures.dragUp(list);
        // After the second page all 12 members are present: 10 + 2.
        TestSupport.waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);

        list.scrollToPosition(0);
        TestSupport.waitFor("the first row", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PersonalHomepageActivity.class.getName(), next.getComponent().getClassName());
        // The top row belongs to the organizer, and the homepage is opened with the member's code
        // as "id".
        assertEquals(organizer.code, next.getStringExtra("id"));
    }

    @Test
    public void eachReasonIsReportedOnceAndASecondReportIsRefused() {
        TestSupport.server();
        // Registration comes before any report, so every change event posted by the five reports
        // is counted.
        EventBus.getDefault().register(this);
        TestSupport.Member organizer = TestSupport.member("被举报的");
        TestSupport.Member reporter = TestSupport.member("举报人");
        TestSupport.signIn(reporter.mobile, Fixtures.PASSWORD);
        int[] reasons = {R.id.tv_report_1, R.id.tv_report_2, R.id.tv_report_3, R.id.tv_report_4, R.id.tv_report_5};
        String id = null;
        // Each reason is tried on a new party, because a repeat report of the same party is
        // refused, as checked after the loop.
        for (int i = 0; i < reasons.length; i++) {
            id = Fixtures.party(organizer, "可疑的局" + i, "other", "noneed", 5, null, null);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("id", id);
            final ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
            // Old toasts are cleared so the assertion sees this report's toast and not a previous
            // one.
            ShadowToast.reset();
            report.findViewById(reasons[i]).performClick();
            // The screen finishing marks a successful report, so the wait ends only once the
            // server's answer has been handled.
            TestSupport.waitFor("report " + (i + 1), () -> report.isFinishing());
            assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        }
        // Five successful reports give exactly five change events, one per report.
        assertEquals(5, changes);

        // The last party's id is reused, and the reporter has already reported it once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("id", id);
        ReportActivity again = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        again.findViewById(R.id.tv_report_1).performClick();
        TestSupport.waitFor("the refusal", () -> "你已经举报过该运动".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        // The refused report leaves the event count at five, so a refusal posts no change event.
        assertTrue(changes == 5);
        EventBus.getDefault().unregister(this);
    }
}
