/*
 * Checks the mine tab of MainActivity, opened for a member through People.mineTab. It covers the
 * profile header and counts, the screen and extra that each row starts, refreshes driven by
 * FriendsChangeEvent and ProfileChangeEvent on the default EventBus, and the invite share popup.
 * Counts come from the server, so the friends refresh is awaited with waitFor. The profile change
 * is made on the application's cached ProfileBean and shows once the main looper idles.
 */
package com.lorvenia.dotgethersport.people;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.game.GameRecordActivity;
import com.lorvenia.dotgethersport.business.main.mine.CharmActivity;
import com.lorvenia.dotgethersport.business.main.mine.MyPartyActivity;
import com.lorvenia.dotgethersport.business.main.mine.friends.FriendsListActivity;
import com.lorvenia.dotgethersport.business.main.mine.master.MyMasterActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MyMomentsActivity;
import com.lorvenia.dotgethersport.business.main.mine.personal.PersonalHomepageActivity;
import com.lorvenia.dotgethersport.business.main.mine.setting.SettingActivity;
import com.lorvenia.dotgethersport.business.main.mine.task.MyTaskActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.support.event.FriendsChangeEvent;
import com.lorvenia.dotgethersport.support.event.ProfileChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lorvenia.dotgethersport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * The view behind id must be a TextView or a subclass of it, otherwise the cast throws.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mineTabShowsTheProfileOpensEachRowAndFollowsChanges() {
        // Gender "0" is expected to show as ♀ with the text color asserted below, with no
        // authentication badge. This slogan prefix uses an ASCII colon, unlike the full-width
        // colon on the homepage.
        People.Member me = People.member("小芳", "0", "slogan", "爱跑步");
        People.Member fan = People.member("阿强", "1");
        People.follow(fan, me);
        MainActivity activity = People.mineTab(me);
        Application app = RuntimeEnvironment.getApplication();

        assertEquals("小芳", text(activity, R.id.tv_mine_name));
        TextView gender = activity.findViewById(R.id.itv_mine_gender);
        assertEquals("♀", gender.getText().toString());
        assertEquals(0xfff7669a, gender.getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.iv_mine_authentication).isShown());
        assertEquals("签名:爱跑步", text(activity, R.id.tv_mine_slogan));
        assertEquals("0", text(activity, R.id.tv_mine_friends));
        assertEquals("0", text(activity, R.id.tv_mine_followed));
        assertEquals("1", text(activity, R.id.tv_mine_followers));

        // The three arrays run in parallel. At index i they hold the row to tap, the screen it
        // must start, and the expected string extra, or null to skip the extra check. The first
        // three rows pass the list kind under "type"; the avatar and the personal row pass my own
        // code under "id". A row that started no activity would leave started null and fail the
        // loop.
        int[] rows = {R.id.ll_mine_friends, R.id.ll_mine_followed, R.id.ll_mine_followers, R.id.ll_mine_master,
                R.id.ll_mine_game, R.id.ll_mine_party, R.id.ll_mine_moments, R.id.ll_mine_task, R.id.ll_mine_setting,
                R.id.iv_mine_avatar, R.id.ll_mine_personal, R.id.ll_mine_present};
        Class<?>[] screens = {FriendsListActivity.class, FriendsListActivity.class, FriendsListActivity.class,
                MyMasterActivity.class, GameRecordActivity.class, MyPartyActivity.class, MyMomentsActivity.class,
                MyTaskActivity.class, SettingActivity.class, PersonalHomepageActivity.class, PersonalHomepageActivity.class,
                CharmActivity.class};
        String[] extras = {"friends", "followed", "followers", null, null, null, null, null, null, me.code, me.code, null};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (extras[i] != null) {
                assertEquals(extras[i], started.getStringExtra(i < 3 ? "type" : "id"));
            }
        }

        // A follow made elsewhere: the tab asks the server again for the counts.
        People.follow(me, fan);
        EventBus.getDefault().post(new FriendsChangeEvent());
        waitFor("the friends count", () -> text(activity, R.id.tv_mine_friends).equals("1"));
        assertEquals("1", text(activity, R.id.tv_mine_followed));

        // The cached profile is changed in place, with no server call. The event plus an idle main
        // looper must redraw the name and switch the gender color.
        ProfileBean profile = BaseApplication.getInstance().getProfile();
        profile.profile.nickname = "小芳芳";
        profile.profile.gender = "1";
        EventBus.getDefault().post(new ProfileChangeEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小芳芳", text(activity, R.id.tv_mine_name));
        assertEquals(0xff2ea8e7, gender.getCurrentTextColor());
    }

    @Test
    public void inviteShareSendsTheInviteLinkToWeChatAndUndimsTheWindow() {
        People.Member me = People.member("小明", "1");
        MainActivity activity = People.mineTab(me);
        Application app = RuntimeEnvironment.getApplication();

        // Opening the invite popup must dim the window: alpha 0.5 and FLAG_DIM_BEHIND set.
        activity.findViewById(R.id.ll_mine_invite).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(0.5f, window.alpha, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);

        // The timeline row must start an intent into the com.tencent.mm package carrying the share
        // as extras. These are the profile's invite_link, which ends in /invite/ plus my code, a
        // fixed title, a description, thumbnail bytes and scene 1.
        popup.getContentView().findViewById(R.id.ll_wx_share_WXSceneTimeline).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals(BaseApplication.getInstance().getProfile().invite_link, sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertTrue(sent.getStringExtra("_wxwebpageobject_webpageUrl").endsWith("/invite/" + me.code));
        assertEquals("【星动】聊得来，玩得开，就差你来。", sent.getStringExtra("_wxobject_title"));
        assertTrue(sent.getStringExtra("_wxobject_description").startsWith("我在星动"));
        assertNotNull(sent.getByteArrayExtra("_wxobject_thumbdata"));
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

        // After sharing, the popup must be closed and the window restored to alpha 1 with the dim
        // flag cleared.
        assertFalse(popup.isShowing());
        window = activity.getWindow().getAttributes();
        assertEquals(1f, window.alpha, 0f);
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The friends-chat row sends to the session scene.
        activity.findViewById(R.id.ll_mine_invite).performClick();
        // The popup is reopened because the first share dismissed it.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_wx_share_WXSceneSession).performClick();
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }
}
