/*
 * Drives PersonalHomepageActivity under Robolectric against members created through the People
 * helper. The tests check the header, the three states of the follow button, the parties and
 * moments lists, the action bar fading as the page scrolls, blocking, and opening a chat. Each
 * test first seeds members and their content with People calls and signs in the viewer, then opens
 * the screen with open and the target member's code. Network-driven changes are awaited with
 * waitFor on the expected text or count. Started activities and popups are read from the
 * application shadow, where getNextStartedActivity takes each intent off the queue so later checks
 * see only newer ones.
 */
package com.lorvenia.dotgethersport.people;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.home.NearbyDetailActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.business.main.mine.moments.MomentsDetailActivity;
import com.lorvenia.dotgethersport.business.main.mine.personal.PersonalHomepageActivity;
import com.lorvenia.dotgethersport.business.main.sport.SportDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.lorvenia.dotgethersport.TestSupport.waitFor;
import static com.lorvenia.dotgethersport.people.People.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

    /**
     * setup() takes the activity through to a resumed, visible state with the member code in the
     * "id" extra. The code is passed as given, so a code with no member behind it, such as
     * "nobody" below, still opens the screen.
     */
    private static PersonalHomepageActivity open(String code) {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(PersonalHomepageActivity.class,
                new Intent(app, PersonalHomepageActivity.class).putExtra("id", code)).setup().get();
    }

    /**
     * The view behind id must be a TextView or a subclass of it, otherwise the cast throws.
     */
    private static String text(PersonalHomepageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after scrolling lets the scroll callbacks posted there run before the
     * background is read. The action bar's background must be a ColorDrawable for the cast to
     * hold.
     */
    private static int barAlpha(PersonalHomepageActivity activity, int y) {
        activity.findViewById(R.id.sv_personal_homepage).scrollTo(0, y);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColorDrawable) activity.findViewById(R.id.rl_personal_homepage_actionbar).getBackground()).getAlpha();
    }

    @Test
    public void homepageFollowsListsChatsBlocksAndFades() {
        // Gender "1" is expected to show as ♂, and the hometown code 440300 as 广东省 further down.
        // The remaining arguments are key and value pairs of profile fields.
        People.Member star = People.member("阿强", "1", "slogan", "天天打球", "star_sign", "白羊座", "hometown", "440300");
        // Times are in Unix seconds: the start is one day (86400 s) from now and the end is 7200 s
        // (two hours) later, both sent as JSON strings.
        long start = System.currentTimeMillis() / 1000 + 86400;
        People.call(star, "POST", "/api/v1/activity/activities", "{\"title\":\"周末羽毛球\",\"location\":\"体育馆\",\"start_time\":\""
                + start + "\",\"end_time\":\"" + (start + 7200) + "\",\"total_count\":\"8\",\"fee\":\"aa\"}");
        // Eleven moments is one more than the first page of ten awaited below, so scrolling to the
        // end must fetch a second page holding the one left over.
        for (int i = 0; i < 11; i++) {
            People.call(star, "POST", "/api/v1/moment/moments", "{\"content\":\"动态" + i + "\"}");
        }
        People.Member me = People.member("小芳", "0");
        // The star already follows me, so my first tap makes the follow mutual (互相关注) and raises
        // the star's follower count to 1.
        People.follow(star, me);
        People.signIn(me);
        Application app = RuntimeEnvironment.getApplication();
        PersonalHomepageActivity activity = open(star.code);

        waitFor("the header", () -> text(activity, R.id.tv_personal_homepage_name).equals("阿强"));
        assertEquals("♂", text(activity, R.id.itv_personal_homepage_gender));
        assertEquals("广东省", text(activity, R.id.tv_personal_homepage_hometown));
        assertEquals("白羊座", text(activity, R.id.tv_personal_homepage_star));
        assertEquals("签名：天天打球", text(activity, R.id.tv_personal_homepage_slogan));
        assertEquals("+ 关注", text(activity, R.id.tv_personal_homepage_follow));
        activity.findViewById(R.id.tv_personal_homepage_follow).performClick();
        waitFor("互相关注", () -> text(activity, R.id.tv_personal_homepage_follow).equals("互相关注"));
        assertEquals("1", text(activity, R.id.tv_personal_homepage_follower));
        activity.findViewById(R.id.tv_personal_homepage_follow).performClick();
        waitFor("+ 关注 again", () -> text(activity, R.id.tv_personal_homepage_follow).equals("+ 关注"));
        // The star drops its follow of me directly on the server, so my next follow is one-way and
        // the button reads 已关注 rather than 互相关注.
        People.call(star, "POST", "/api/v1/member/members/" + me.code + "/unfollow", "");
        activity.findViewById(R.id.tv_personal_homepage_follow).performClick();
        waitFor("已关注", () -> text(activity, R.id.tv_personal_homepage_follow).equals("已关注"));

        // Exactly one party row is expected: the activity posted above. Tapping it must start
        // SportDetailActivity.
        RecyclerView parties = activity.findViewById(R.id.rv_personal_homepage_party);
        waitFor("the party row", () -> parties.getAdapter().getItemCount() == 1);
        row(parties, 0).performClick();
        assertEquals(SportDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Switching to the moments tab hides the parties list, and the test checks that once the
        // first page has arrived.
        activity.findViewById(R.id.rl_personal_homepage_moments).performClick();
        RecyclerView moments = activity.findViewById(R.id.rv_personal_homepage_moments);
        waitFor("the first moments page", () -> moments.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, parties.getVisibility());
        People.scrollToEnd(moments);
        waitFor("the second moments page", () -> moments.getAdapter().getItemCount() == 11);
        row(moments, 0).findViewById(R.id.ll_item_moments_list_container).performClick();
        assertEquals(MomentsDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The expected alpha is 255 times the scroll offset over the header height, truncated.
        // With a header of 200 px, a 50 px scroll gives 255 × 0.25 = 63.75, which becomes 63. At
        // offset 0 the bar is fully transparent.
        int header = activity.findViewById(R.id.rl_container_top).getHeight();
        assertEquals((int) (255 * (50f / header)), barAlpha(activity, 50));
        assertEquals(0, barAlpha(activity, 0));

        // Before blocking, the menu's second option, unblock, is hidden. The first option blocks,
        // shows the toast, and the server then reports is_block_moments as true.
        activity.findViewById(R.id.itv_personal_homepage_dropdown).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.tv_sport_filter_2).getVisibility());
        popup.getContentView().findViewById(R.id.tv_sport_filter_1).performClick();
        waitFor("the block", () -> "已屏蔽此人".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(People.call(me, "GET", "/api/v1/member/members/" + star.code + "/public", null).get("is_block_moments").getAsBoolean());
        // Once the member is blocked, the reopened menu shows the unblock option, and tapping it
        // shows its own toast.
        activity.findViewById(R.id.itv_personal_homepage_dropdown).performClick();
        View unblock = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_sport_filter_2);
        assertEquals(View.VISIBLE, unblock.getVisibility());
        unblock.performClick();
        waitFor("the unblock", () -> "已解除屏蔽".equals(ShadowToast.getTextOfLatestToast()));

        // The chat may start only after a callback, so the test waits with peek, which leaves the
        // intent queued for the next line. The intent must carry the star's code as the peer id,
        // and the homepage finishes itself.
        activity.findViewById(R.id.itv_personal_homepage_send_msg).performClick();
        waitFor("the chat", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(LCIMConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(star.code, chat.getStringExtra(LCIMConstants.PEER_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsBeforeAProfileHasLoadedDoNothing() throws InterruptedException {
        // No member has the code "nobody", so neither screen ever gets a profile to act on.
        People.signIn(People.member("路人", "1"));
        Application app = RuntimeEnvironment.getApplication();
        PersonalHomepageActivity homepage = open("nobody");
        NearbyDetailActivity detail = Robolectric.buildActivity(NearbyDetailActivity.class,
                new Intent(app, NearbyDetailActivity.class).putExtra("id", "nobody")).setup().get();
        // People.answered() and idling run before the taps, so everything the two screens can
        // receive for the missing member has already arrived.
        People.answered();
        shadowOf(Looper.getMainLooper()).idle();
        // Avatar, follow, message and dropdown on the homepage, then container, follow and message
        // on the nearby detail screen. None may start an activity or show a popup.
        for (int id : new int[]{R.id.iv_personal_homepage_avatar, R.id.tv_personal_homepage_follow,
                R.id.itv_personal_homepage_send_msg, R.id.itv_personal_homepage_dropdown}) {
            homepage.findViewById(id).performClick();
        }
        for (int id : new int[]{R.id.ll_nearby_detail_container, R.id.ll_nearby_detail_follow, R.id.ll_nearby_detail_sms}) {
            detail.findViewById(id).performClick();
        }
        // Answering and idling again lets anything the taps queued run before the two nulls are
        // checked.
        People.answered();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void aPartiesAnswerAfterTheSwitchToMomentsLeavesTheMomentsList() throws InterruptedException {
        People.Member star = People.member("阿明", "1");
        for (int i = 0; i < 11; i++) {
            People.call(star, "POST", "/api/v1/moment/moments", "{\"content\":\"动态" + i + "\"}");
        }
        People.signIn(People.member("小芳", "0"));
        PersonalHomepageActivity activity = open(star.code);
        // The parties tab is tapped first and its answer let through with People.answered() before
        // the moments tab is chosen. The moments list must still fill with ten rows and then
        // eleven, so the parties answer must not replace the moments rows or stop their paging.
        activity.findViewById(R.id.rl_personal_homepage_party).performClick();
        People.answered();
        activity.findViewById(R.id.rl_personal_homepage_moments).performClick();
        RecyclerView moments = activity.findViewById(R.id.rv_personal_homepage_moments);
        waitFor("the first moments page", () -> moments.getAdapter().getItemCount() == 10);
        People.scrollToEnd(moments);
        waitFor("the second moments page", () -> moments.getAdapter().getItemCount() == 11);
    }

    @Test
    public void ownHomepageHasNoFollowMessageOrBlockButtons() {
        // On the viewer's own homepage, the follow, message and dropdown controls must all be GONE
        // once the header has loaded.
        People.Member me = People.member("自己", "1");
        People.signIn(me);
        PersonalHomepageActivity activity = open(me.code);
        waitFor("the header", () -> text(activity, R.id.tv_personal_homepage_name).equals("自己"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_personal_homepage_follow).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.itv_personal_homepage_send_msg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.itv_personal_homepage_dropdown).getVisibility());
    }
}
