/*
 * Checks BannerActivity without the stub server. The pager must hold four pages, and exactly one
 * dot shows the selected background, the one matching the current page. The login and register
 * buttons must each start their screen, and two back presses must leave through System.exit(0).
 */
package com.lorvenia.dotgethersport.account;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.account.BannerActivity;
import com.lorvenia.dotgethersport.business.account.LoginActivity;
import com.lorvenia.dotgethersport.business.account.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    /**
     * DOTS[i] is the dot of page i.
     */
    private static final int[] DOTS = {R.id.v_dot_1, R.id.v_dot_2, R.id.v_dot_3, R.id.v_dot_4};

    @Test
    public void fourPagesDotsFollowAndButtonsOpenLoginAndRegister() {
        BannerActivity activity = Robolectric.setupActivity(BannerActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_banner);
        assertEquals(4, pager.getAdapter().getCount());
        assertSelectedDot(activity, 0);
        // Pages are visited out of order, so the dots must follow jumps as well as single steps.
        for (int page : new int[]{2, 3, 1}) {
            pager.setCurrentItem(page);
            assertSelectedDot(activity, page);
        }

        activity.findViewById(R.id.tv_banner_login).performClick();
        // nextStarted takes the intent off the started-activity queue, so the following check sees
        // only the register start.
        AccountTests.nextStarted(LoginActivity.class);
        activity.findViewById(R.id.tv_banner_register).performClick();
        AccountTests.nextStarted(RegisterActivity.class);
    }

    @Test
    public void backTwiceLeaves() {
        BannerActivity activity = Robolectric.setupActivity(BannerActivity.class);
        assertTrue(AccountTests.pressBack(activity));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second press calls System.exit(0), caught by AccountTests so the test JVM survives.
        assertEquals(0, AccountTests.pressBackCatchingExit(activity));
        assertTrue(activity.isFinishing());
    }

    private static void assertSelectedDot(BannerActivity activity, int selected) {
        for (int i = 0; i < DOTS.length; i++) {
            View dot = activity.findViewById(DOTS[i]);
            int expected = i == selected ? R.drawable.shape_dot_selected : R.drawable.shape_dot;
            // The dot's background is identified by the drawable resource it was created from, via
            // the Robolectric shadow.
            assertEquals("dot " + i + " on page " + selected, expected, shadowOf(dot.getBackground()).getCreatedFromResId());
        }
    }
}
