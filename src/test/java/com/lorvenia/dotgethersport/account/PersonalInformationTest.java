/*
 * Signs a member up and in, then fills AddPersonalInformationActivity. It enters a nickname and
 * gender, picks the hometown through the province and city screens and the job through two job
 * screens, then submits. The test subscribes itself to the default EventBus only around the
 * submit. It expects exactly one ProfileChangeEvent, MainActivity started, and the server's
 * profile holding the chosen values when signed in again.
 */
package com.lorvenia.dotgethersport.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.account.AddPersonalInformationActivity;
import com.lorvenia.dotgethersport.business.account.ChooseCityActivity;
import com.lorvenia.dotgethersport.business.account.ChooseJob1Activity;
import com.lorvenia.dotgethersport.business.account.ChooseJob2Activity;
import com.lorvenia.dotgethersport.business.account.ChooseProvinceActivity;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.support.event.ProfileChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersonalInformationTest {

    /**
     * Counts ProfileChangeEvents received while this test object is registered on the default
     * EventBus.
     */
    private int profileChanges;

    @Subscribe
    public void onProfileChange(ProfileChangeEvent event) {
        profileChanges++;
    }

    @Before
    public void startServer() {
        TestSupport.server();
    }

    @Test
    public void pickedHometownAndJobAreSavedAndHomeOpens() {
        String mobile = "18602470031";
        TestSupport.signUp(mobile, "secret123", "临时昵称");
        TestSupport.signIn(mobile, "secret123");
        AddPersonalInformationActivity activity = Robolectric.setupActivity(AddPersonalInformationActivity.class);
        // Submitting with an empty nickname is refused before any request.
        activity.findViewById(R.id.tv_add_personal_information_submit).performClick();
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.edt_add_personal_information_nickname)).setText("新来的人");
        // Choosing male is later read back from the server as gender "1".
        activity.findViewById(R.id.ll_add_personal_information_male).performClick();
        activity.findViewById(R.id.tv_add_personal_information_hometown).performClick();
        // Rows are picked by index, and the resulting hometown text is read back rather than
        // named, so the check holds whatever the lists contain.
        Activity province = pick(ChooseProvinceActivity.class, R.id.lv_choose_province, 2);
        Activity city = pick(ChooseCityActivity.class, R.id.lv_choose_city, 1);
        // Both pickers finish after a row is chosen, returning to the form.
        assertTrue(province.isFinishing() && city.isFinishing());
        activity.findViewById(R.id.tv_add_personal_information_job).performClick();
        pick(ChooseJob1Activity.class, R.id.lv_choose_job, 4);
        pick(ChooseJob2Activity.class, R.id.lv_choose_job, 0);
        assertEquals("教练", ((TextView) activity.findViewById(R.id.tv_add_personal_information_job)).getText().toString());
        String hometown = ((TextView) activity.findViewById(R.id.tv_add_personal_information_hometown)).getText().toString();

        // Registering only around submit, and unregistering in finally, keeps the test object off
        // the default bus if the wait fails.
        EventBus.getDefault().register(this);
        try {
            activity.findViewById(R.id.tv_add_personal_information_submit).performClick();
            TestSupport.waitFor("home", () -> activity.isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
        AccountTests.nextStarted(MainActivity.class);
        // Exactly one profile change is posted for a single submit.
        assertEquals(1, profileChanges);
        assertEquals("新来的人", BaseApplication.getInstance().getProfile().profile.nickname);

        ProfileBean saved = TestSupport.signIn(mobile, "secret123");
        assertEquals("新来的人", saved.profile.nickname);
        assertEquals("1", saved.profile.gender);
        assertEquals("教练", saved.profile.job);
        // The hometown text shown is the saved province followed directly by the city.
        assertEquals(hometown, saved.profile.hometown_detail.province + saved.profile.hometown_detail.city);
    }

    /** Opens the picker just started, waits for its list and taps a row. */
    private static Activity pick(Class<? extends Activity> screen, int listId, int row) {
        // The picker is built from the intent the form actually started, so whatever extras the
        // form passed reach it.
        Intent intent = AccountTests.nextStarted(screen);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        Activity picker = controller.get();
        final ListView list = (ListView) picker.findViewById(listId);
        // The rows load asynchronously, so the list is polled until it holds the chosen row.
        TestSupport.waitFor(screen.getSimpleName() + " rows", () -> list.getAdapter().getCount() > row);
        // The row's view comes from the adapter, and both position and id are the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        if (picker.isFinishing()) {
            controller.destroy(); // as the system does after finish
        }
        return picker;
    }
}
