/*
 * Tests the party detail screen against the stub server, from a new organizer made in setUp.
 * open() signs in as the given member, launches the detail for an id and waits until the total
 * count text is non-empty. That text is the sign that the detail has loaded. Later screens are
 * read from Robolectric's started-activity queue, and the menus from the latest popup. The tests
 * cover the shown fields, the scroll-linked action bar, joining and the screens reached from the
 * detail, sharing and the group chat. They also cover a detail that failed to load, joins refused
 * for a full party or held for approval, and the menus offered to a stranger, a member and the
 * organizer.
 */
package com.lorvenia.dotgethersport.parties;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.business.main.sport.SportDetailActivity;
import com.lorvenia.dotgethersport.support.event.PartyDetailChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The party detail, its join, menus and share, and the status and membership rules. */
@RunWith(RobolectricTestRunner.class)
public class SportDetailTest {

    /**
     * A new organizer is made in setUp for each test, so no test shares parties with another.
     */
    private TestSupport.Member organizer;
    /**
     * Counts change events; only the menu test registers on EventBus, so the other tests leave it
     * at zero.
     */
    private int changes;

    @Before
    public void setUp() {
        TestSupport.server();
        organizer = TestSupport.member("组织者老王");
    }

    @Subscribe
    public void onPartyDetailChangeEvent(PartyDetailChangeEvent event) {
        changes++;
    }

    /**
     * Signs in first so the detail loads as that member, and returns only after the total count
     * has text, which marks a finished load.
     */
    private static SportDetailActivity open(TestSupport.Member member, String id) {
        TestSupport.signIn(member.mobile, Fixtures.PASSWORD);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportDetailActivity.class).putExtra("id", id);
        final SportDetailActivity detail = Robolectric.buildActivity(SportDetailActivity.class, intent).setup().get();
        TestSupport.waitFor("the detail", () -> text(detail, R.id.tv_party_detail_total).length() > 0);
        return detail;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes the next started activity from the shadow application's queue, so successive
     * calls return successive launches.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean shownInPopup(int id) {
        return Fixtures.latestPopup().getContentView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsThePartyJoinsItAndOpensItsRelatedScreens() throws Exception {
        // A total of 2 means one joiner fills the party, so the status changes to full after the
        // join below.
        String id = Fixtures.party(organizer, "湖边骑行", "outdoor", "noneed", 2, 30.25, 120.15);
        // The expected time is taken from the server's detail, since Fixtures derives the start
        // from its own clock reading.
        long start = Long.parseLong(Fixtures.detail(organizer, id).getString("start_time"));
        TestSupport.Member rider = TestSupport.member("骑手");
        final SportDetailActivity detail = open(rider, id);

        assertEquals("湖边骑行", text(detail, R.id.tv_sport_detail_title));
        // The start is in seconds and Date takes milliseconds, so 1000 seconds becomes 1,000,000
        // ms before formatting.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start * 1000)), text(detail, R.id.tv_sport_detail_start_time));
        assertEquals("湖边骑行的场地", text(detail, R.id.tv_sport_detail_location));
        assertEquals("组织者老王", text(detail, R.id.tv_sport_detail_name));
        assertEquals("介绍", text(detail, R.id.tv_sport_detail_info));
        // Before anyone joins, the count is 1, the organizer alone.
        assertEquals("1", text(detail, R.id.tv_party_detail_joined));
        assertEquals("招募中", text(detail, R.id.tv_sport_detail_status));
        assertEquals("申请加入", text(detail, R.id.tv_party_detail_submit));

        // the action bar fades in while the cover scrolls away
        detail.findViewById(R.id.sv_party_detail).scrollTo(0, 40);
        int coverHeight = detail.findViewById(R.id.iv_sport_detail_img).getHeight();
        int alpha = Color.alpha(((ColorDrawable) detail.findViewById(R.id.rl_party_detail_actionbar).getBackground()).getColor());
        // The alpha is 255 × scroll / cover height, truncated: with a 400 px cover, 255 × 40 / 400
        // = 25.5 gives 25.
        assertEquals((int) (255 * 40f / coverHeight), alpha);

        detail.findViewById(R.id.tv_party_detail_submit).performClick();
        // Once the join is through, the submit button becomes the group-chat button, which shows
        // the detail was reloaded.
        TestSupport.waitFor("the joined detail", () -> text(detail, R.id.tv_party_detail_submit).equals("群聊"));
        assertEquals("2", text(detail, R.id.tv_party_detail_joined));
        // Two joined out of a total of 2 turns the status to full.
        assertEquals("已满员", text(detail, R.id.tv_sport_detail_status));
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.ll_party_detail_members)).getChildCount());

        // the place, the members row and the organizer's name
        detail.findViewById(R.id.tv_sport_detail_location).performClick();
        // The location tap passes the whole party bean, the same extra that LocationActivity reads
        // in MapsTest.
        assertEquals("湖边骑行", ((com.lorvenia.dotgethersport.support.bean.PartyDetailBean) nextStarted().getSerializableExtra("bean")).title);
        detail.findViewById(R.id.ll_sport_detail_members_container).performClick();
        // The members row opens the members list with the party id.
        assertEquals(id, nextStarted().getStringExtra("id"));
        detail.findViewById(R.id.tv_sport_detail_name).performClick();
        // The organizer's name opens that member's page with the member code as "id".
        assertEquals(organizer.code, nextStarted().getStringExtra("id"));

        // share to a WeChat chat
        detail.findViewById(R.id.itv_party_detail_share).performClick();
        Fixtures.clickInPopup(R.id.ll_wx_share_WXSceneSession);
        Intent share = nextStarted();
        // Sharing to a chat starts an activity in the chat app's package with the share fields as
        // string extras.
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        // The share title includes the sharing member's name, not the organizer's.
        assertTrue(share.getStringExtra("_wxobject_title").contains("骑手"));
        assertEquals("湖边骑行", share.getStringExtra("_wxobject_description"));

        // a member's button opens the group chat
        detail.findViewById(R.id.tv_party_detail_submit).performClick();
        // For a member, the submit button opens the chat and finishes the detail.
        TestSupport.waitFor("the group chat", () -> detail.isFinishing());
        // The chat is opened with the conversation id from the party's server detail.
        assertEquals(Fixtures.detail(rider, id).getString("conversation"), nextStarted().getStringExtra(LCIMConstants.CONVERSATION_ID));
    }

    @Test
    public void aDetailThatFailedToLoadIgnoresItsButtons() {
        // a party that is gone: the server answers 404
        TestSupport.signIn(organizer.mobile, Fixtures.PASSWORD);
        // No party with this id was created, so the load fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportDetailActivity.class).putExtra("id", "999999");
        SportDetailActivity gone = Robolectric.buildActivity(SportDetailActivity.class, intent).setup().get();
        // Waits until HTTP is idle and the main looper has run, so the failed answer is handled
        // before the clicks.
        Fixtures.waitForHttp();
        // These taps must throw nothing when no detail is loaded; the test fails only on an
        // exception.
        for (int id : new int[]{R.id.tv_party_detail_submit, R.id.itv_party_detail_more, R.id.tv_sport_detail_location, R.id.tv_sport_detail_name}) {
            gone.findViewById(id).performClick();
        }
        gone.findViewById(R.id.itv_party_detail_back).performClick();
        // Back still closes the screen after a failed load.
        assertTrue(gone.isFinishing());
    }

    @Test
    public void joiningAPartyThatIsFullOrNeedsApproval() {
        // With a total of 2 and one joiner, the party is full before the late member opens it.
        String full = Fixtures.party(organizer, "满员局", "indoor", "noneed", 2, null, null);
        Fixtures.join(TestSupport.member("先到的"), full);
        TestSupport.Member late = TestSupport.member("后到的");
        SportDetailActivity detail = open(late, full);
        assertEquals("已满员", text(detail, R.id.tv_sport_detail_status));
        // A full party's button stays enabled, so the refusal comes from the server's answer.
        assertTrue(detail.findViewById(R.id.tv_party_detail_submit).isEnabled());
        detail.findViewById(R.id.tv_party_detail_submit).performClick();
        TestSupport.waitFor("the server's refusal", () -> "人数已满".equals(ShadowToast.getTextOfLatestToast()));

        // The way "needed" makes joins wait for the organizer's approval.
        String needed = Fixtures.party(organizer, "审核局", "indoor", "needed", 5, null, null);
        final SportDetailActivity pending = open(late, needed);
        pending.findViewById(R.id.tv_party_detail_submit).performClick();
        TestSupport.waitFor("the pending note", () -> "已发送加入申请,请等待组织者审批".equals(ShadowToast.getTextOfLatestToast()));
        // The button is disabled after the request, so a second request cannot be sent while one
        // is pending.
        assertFalse(pending.findViewById(R.id.tv_party_detail_submit).isEnabled());
    }

    @Test
    public void menusFollowMembershipAndStatusAndQuitAndDeleteAreConfirmed() {
        // Registered before the quit, so the reload's change event is counted.
        EventBus.getDefault().register(this);
        String id = Fixtures.party(organizer, "菜单局", "other", "noneed", 5, null, null);
        TestSupport.Member member = TestSupport.member("成员");
        Fixtures.join(member, id);

        // a stranger: block and report only
        SportDetailActivity stranger = open(TestSupport.member("路人"), id);
        stranger.findViewById(R.id.itv_party_detail_more).performClick();
        // A member who has not joined sees only the shield and report entries.
        assertTrue(shownInPopup(R.id.tv_sport_detail_more_shield) && shownInPopup(R.id.tv_sport_detail_more_report));
        assertFalse(shownInPopup(R.id.tv_sport_detail_more_quit) || shownInPopup(R.id.tv_sport_detail_more_delete));

        // a member while recruiting: quit but no delete; quitting asks first, then reloads
        final SportDetailActivity joined = open(member, id);
        joined.findViewById(R.id.itv_party_detail_more).performClick();
        assertTrue(shownInPopup(R.id.tv_sport_detail_more_quit));
        assertFalse(shownInPopup(R.id.tv_sport_detail_more_delete));
        Fixtures.clickInPopup(R.id.tv_sport_detail_more_quit);
        // Quit first shows a confirm dialog in a new popup, and the request is sent only after
        // confirm.
        assertEquals("是否退出运动?", ((TextView) Fixtures.latestPopup().getContentView().findViewById(R.id.tv_popupwindow_alertdialog_content)).getText().toString());
        Fixtures.clickInPopup(R.id.tv_popupwindow_alertdialog_confirm);
        // After the quit, the button offers to join again and the count drops back to 1.
        TestSupport.waitFor("the quit", () -> text(joined, R.id.tv_party_detail_submit).equals("申请加入") && text(joined, R.id.tv_party_detail_joined).equals("1"));
        // The quit posted at least one change event.
        assertTrue(changes > 0);

        // the organizer: the start/ready toggle, no delete while recruiting
        final SportDetailActivity own = open(organizer, id);
        own.findViewById(R.id.itv_party_detail_more).performClick();
        // While recruiting, the organizer's toggle offers to mark the party full, and delete stays
        // hidden.
        assertEquals("设为已满员", ((TextView) Fixtures.latestPopup().getContentView().findViewById(R.id.tv_sport_detail_more_auth_status)).getText().toString());
        assertFalse(shownInPopup(R.id.tv_sport_detail_more_auth_delete));
        Fixtures.clickInPopup(R.id.tv_sport_detail_more_auth_status);
        TestSupport.waitFor("the ready status", () -> text(own, R.id.tv_sport_detail_status).equals("已满员"));
        own.findViewById(R.id.itv_party_detail_more).performClick();
        // After the change, the same entry offers to reopen recruiting.
        assertEquals("设为招募中", ((TextView) Fixtures.latestPopup().getContentView().findViewById(R.id.tv_sport_detail_more_auth_status)).getText().toString());
        Fixtures.clickInPopup(R.id.tv_sport_detail_more_auth_quit);
        Fixtures.clickInPopup(R.id.tv_popupwindow_alertdialog_confirm);
        // The organizer can ask to quit, but the server's refusal is shown as a toast.
        TestSupport.waitFor("the organizer's refusal", () -> "组织者不能退出运动".equals(ShadowToast.getTextOfLatestToast()));
        EventBus.getDefault().unregister(this);
    }
}
