/*
 * Signs a member in through TestSupport, so MainActivity has a token and profile, then drives its
 * bottom bar, the popup of the centre add button and the back key. The arrays of tab views and
 * fragment classes are parallel, and assertTab checks the shown fragment and every icon and label
 * colour against one index. The popup tests match its date labels to today's calendar and check
 * that each entry starts the right activity and dismisses the popup. The back test lets
 * AccountTests catch the System.exit call.
 */
package com.lorvenia.dotgethersport.account;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.AddMomentsActivity;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.home.PartyListFragment;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationListFragment;
import com.lorvenia.dotgethersport.business.main.mine.MineFragment;
import com.lorvenia.dotgethersport.business.main.sport.add.AddSportActivity;
import com.lorvenia.dotgethersport.business.main.square.SquareFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Index i of TABS, ICONS, LABELS and FRAGMENTS all describe tab i, so the four arrays must
     * keep the same order.
     */
    private static final int[] TABS = {R.id.bottom_tap_1, R.id.bottom_tap_2, R.id.bottom_tap_3, R.id.bottom_tap_4};
    private static final int[] ICONS = {R.id.bottom_itv_1, R.id.bottom_itv_2, R.id.bottom_itv_3, R.id.bottom_itv_4};
    private static final int[] LABELS = {R.id.bottom_tv_1, R.id.bottom_tv_2, R.id.bottom_tv_3, R.id.bottom_tv_4};
    private static final Class<?>[] FRAGMENTS = {PartyListFragment.class, SquareFragment.class,
            LCIMConversationListFragment.class, MineFragment.class};

    private MainActivity activity;

    @Before
    public void startServer() {
        TestSupport.server();
    }

    @Test
    public void tabsSwitchFragmentsAndColours() {
        // The member is signed in before the activity is built, so the screen starts with token
        // and profile already on BaseApplication.
        signIn("18602470041");
        activity = Robolectric.setupActivity(MainActivity.class);
        assertTab(0);
        // Visiting 1, 2, 3 and then 0 reaches every tab and ends by switching back from the last
        // to the first.
        for (int tab : new int[]{1, 2, 3, 0}) {
            activity.findViewById(TABS[tab]).performClick();
            assertTab(tab);
        }
    }

    @Test
    public void centreButtonPopupOpensPartyAndMomentFormsAndCloses() {
        signIn("18602470042");
        activity = Robolectric.setupActivity(MainActivity.class);
        PopupWindow popup = openPopup();
        Calendar now = Calendar.getInstance();
        // Indexed by Calendar.DAY_OF_WEEK - 1: Calendar.SUNDAY is 1, so Sunday maps to index 0 and
        // Wednesday (4) to index 3.
        String[] weekdays = {"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // Calendar.MONTH is zero-based, hence the + 1: MONTH 0 and day 5 give the text 1月5日.
        assertEquals((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日", text(popup, R.id.tv_add_day));
        assertEquals(weekdays[now.get(Calendar.DAY_OF_WEEK) - 1], text(popup, R.id.tv_add_week));

        popup.getContentView().findViewById(R.id.ll_add_party).performClick();
        Intent party = AccountTests.nextStarted(AddSportActivity.class);
        // The party form is started with an empty string, not a missing extra, under "type".
        assertEquals("", party.getStringExtra("type"));
        assertFalse(popup.isShowing());

        // Each entry dismisses the popup, so it is reopened, and openPopup fetches the newest
        // popup window each time.
        popup = openPopup();
        popup.getContentView().findViewById(R.id.ll_add_moments).performClick();
        AccountTests.nextStarted(AddMomentsActivity.class);
        assertFalse(popup.isShowing());

        popup = openPopup();
        popup.getContentView().findViewById(R.id.itv_add_finish).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void backTwiceLeaves() {
        signIn("18602470043");
        activity = Robolectric.setupActivity(MainActivity.class);
        // The first back press is consumed and only shows a toast; the activity stays open.
        assertTrue(AccountTests.pressBack(activity));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press calls System.exit(0), which pressBackCatchingExit intercepts and
        // reports.
        assertEquals(0, AccountTests.pressBackCatchingExit(activity));
        assertTrue(activity.isFinishing());
    }

    private static void signIn(String mobile) {
        TestSupport.signUp(mobile, "secret123", "主页的人");
        TestSupport.signIn(mobile, "secret123");
    }

    private PopupWindow openPopup() {
        // The centre add button opens a popup window; it is found through the application shadow,
        // not through the activity's views.
        activity.findViewById(R.id.bottom_iv_add).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    private void assertTab(int selected) {
        // Fragment transactions commit through the main looper, so it is idled before the
        // container is queried, or the previous fragment could still be found.
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(FRAGMENTS[selected], shown.getClass());
        for (int i = 0; i < TABS.length; i++) {
            // Colours are full ARGB ints, compared directly with getCurrentTextColor: 0xFF2EA8E7
            // for the selected tab, 0xFF8C8C8C for the others.
            int colour = i == selected ? 0xFF2EA8E7 : 0xFF8C8C8C;
            assertEquals("icon " + i, colour, ((TextView) activity.findViewById(ICONS[i])).getCurrentTextColor());
            assertEquals("label " + i, colour, ((TextView) activity.findViewById(LABELS[i])).getCurrentTextColor());
        }
    }
}
