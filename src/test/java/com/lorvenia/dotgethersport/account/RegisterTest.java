/*
 * Drives the registration screen under Robolectric against the server that TestSupport.server()
 * starts before each test. One test registers a fresh mobile and checks the session afterwards.
 * The other checks the marks and toasts for a taken mobile and for the server's field errors.
 * Every mobile goes through typeMobileAndWaitForMark, and register clears the toast record before
 * clicking so that each wait needs a new toast.
 */
package com.lorvenia.dotgethersport.account;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.account.AddPersonalInformationActivity;
import com.lorvenia.dotgethersport.business.account.RegisterActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Set by each test through Robolectric.setupActivity, which takes the screen through create,
     * start and resume; every helper reads its views from here, so it must be set before they run.
     */
    private RegisterActivity activity;

    @Before
    public void startServer() {
        TestSupport.server();
    }

    @Test
    public void newMobileRegistersLogsInAndOpensPersonalInformation() {
        String mobile = "18602470001";
        activity = Robolectric.setupActivity(RegisterActivity.class);
        // The ✓ mark is awaited before tapping send-code: the second test shows that a number
        // marked ! makes send-code refuse with a toast instead of sending.
        typeMobileAndWaitForMark(mobile, "✓");

        TextView sendCode = (TextView) activity.findViewById(R.id.tv_register_send_code);
        sendCode.performClick();
        waitForToast("短信已发送");
        // Send-code stays disabled once sent, and its text turns into the countdown starting at
        // 59s.
        assertFalse(sendCode.isEnabled());
        TestSupport.waitFor("the countdown", () -> "59s后再试".equals(sendCode.getText().toString()));

        // The code is read from the server rather than from an SMS, so the form can be filled with
        // the real code.
        fill("run&jump+1", TestSupport.server().smsCode(mobile));
        activity.findViewById(R.id.tv_register_register).performClick();
        TestSupport.waitFor("the screen to close", () -> activity.isFinishing());
        AccountTests.nextStarted(AddPersonalInformationActivity.class);
        // A token and a profile with an empty nickname remain after registering; signing in with
        // the typed password shows it was stored as entered, symbols included.
        assertNotNull(BaseApplication.getInstance().getToken());
        assertTrue(TextUtils.isEmpty(BaseApplication.getInstance().getProfile().profile.nickname));
        assertNotNull("the password as typed", TestSupport.signIn(mobile, "run&jump+1"));
    }

    @Test
    public void takenMobileIsMarkedAndServerFieldErrorsAreShown() {
        String taken = "18602470002";
        TestSupport.signUp(taken, "secret123", "先来的人");
        activity = Robolectric.setupActivity(RegisterActivity.class);
        // A number that is already signed up gets the ! mark and a toast, and send-code then
        // refuses with another toast.
        typeMobileAndWaitForMark(taken, "!");
        assertEquals("手机号已注册", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tv_register_send_code).performClick();
        assertEquals("手机号不符合要求", ShadowToast.getTextOfLatestToast());

        String mobile = "18602470003";
        typeMobileAndWaitForMark(mobile, "✓");
        activity.findViewById(R.id.tv_register_send_code).performClick();
        waitForToast("短信已发送");
        String code = TestSupport.server().smsCode(mobile);

        // the code is checked before the password, and the mobile before both
        fill("123456789012345678901234567", "000000");
        // The 27-character password is longer than the 24 named in the length toast, so the first
        // attempt can fail only on the wrong code and the second only on the length.
        register();
        waitForToast("验证码错误");
        fill("123456789012345678901234567", code);
        register();
        waitForToast("密码长度为6到24位");
        // Another sign-up takes the number between sending the code and registering, so only the
        // server's own check can report it on this attempt.
        TestSupport.signUp(mobile, "secret123", "抢先的人");
        fill("secret123", code);
        register();
        waitForToast("手机号已注册");
        // After three refusals the screen is still open.
        assertFalse(activity.isFinishing());
    }

    private void typeMobileAndWaitForMark(String mobile, String mark) {
        ImageTextView warn = (ImageTextView) activity.findViewById(R.id.itv_register_warn);
        warn.setText("");
        ((EditText) activity.findViewById(R.id.edt_register_mobile)).setText(mobile);
        TestSupport.waitFor("the mobile mark " + mark, () -> mark.equals(warn.getText().toString()));
    }

    private void fill(String password, String code) {
        ((EditText) activity.findViewById(R.id.edt_register_password)).setText(password);
        ((EditText) activity.findViewById(R.id.edt_register_code)).setText(code);
    }

    private void register() {
        // The toast record is cleared first because the same text can already be there: 手机号已注册 was
        // shown earlier in this test, so the last wait would pass on that old toast.
        ShadowToast.reset();
        activity.findViewById(R.id.tv_register_register).performClick();
    }

    private static void waitForToast(String text) {
        // Looks only at the latest toast, so an older toast with the same text also satisfies it
        // unless the record was reset.
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
