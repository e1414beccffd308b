/*
 * Drives ModifyPasswordActivity against the stub server. Each test first signs a member up over
 * plain HTTP. It then fills the mobile, code and password fields and clicks send-code or submit.
 * It polls the main looper until the expected toast appears or the screen finishes. The success
 * case reads the SMS code the server issued and proves the change by signing in with the new
 * password. The failure case covers a locally rejected empty mobile, an unknown mobile and a wrong
 * code.
 */
package com.lorvenia.dotgethersport.account;

import android.widget.EditText;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.account.ModifyPasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ForgottenPasswordTest {

    private ModifyPasswordActivity activity;

    @Before
    public void startServer() {
        // Starts the shared stub server on first use and points HttpClient at its port through the
        // dotgether.api.origin property, before any screen in the test sends a request.
        TestSupport.server();
    }

    @Test
    public void codeAndNewPasswordChangeThePassword() {
        String mobile = "18602470021";
        TestSupport.signUp(mobile, "secret123", "忘性大的人");
        activity = Robolectric.setupActivity(ModifyPasswordActivity.class);
        type(R.id.edt_modify_password_mobile, mobile);
        activity.findViewById(R.id.tv_modify_password_send_code).performClick();
        // The send-code request is answered through HttpClient's executor, so the test waits for
        // the toast; only then has the server handled it and holds a code for this mobile.
        waitForToast("短信已发送");

        type(R.id.edt_modify_password_code, TestSupport.server().smsCode(mobile));
        // The & and + in this password need escaping in a form body; TestSupport.signIn later
        // encodes them itself, so a matching sign-in shows the screen sent them intact.
        type(R.id.edt_modify_password_password, "new&secret+1");
        activity.findViewById(R.id.tv_modify_password_submit).performClick();
        TestSupport.waitFor("the screen to close", () -> activity.isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // signIn throws an AssertionError on any non-2xx login answer, so a non-null profile means
        // the new password was accepted.
        assertNotNull(TestSupport.signIn(mobile, "new&secret+1"));
    }

    @Test
    public void unknownMobileAndWrongCodeAreReported() {
        String mobile = "18602470022";
        TestSupport.signUp(mobile, "secret123", "记性好的人");
        activity = Robolectric.setupActivity(ModifyPasswordActivity.class);
        // Clicking with the mobile field still empty is rejected before any request, so the toast
        // is read at once without waiting.
        activity.findViewById(R.id.tv_modify_password_send_code).performClick();
        assertEquals("手机号不符合要求", ShadowToast.getTextOfLatestToast());
        // A well-formed mobile that was never signed up, so the rejection comes from the server.
        type(R.id.edt_modify_password_mobile, "18602470029");
        activity.findViewById(R.id.tv_modify_password_send_code).performClick();
        waitForToast("手机号错误");

        type(R.id.edt_modify_password_mobile, mobile);
        // A code the server did not issue, sent with a valid mobile and password so that only the
        // code can be refused.
        type(R.id.edt_modify_password_code, "000000");
        type(R.id.edt_modify_password_password, "newsecret1");
        activity.findViewById(R.id.tv_modify_password_submit).performClick();
        waitForToast("验证码错误");
        assertFalse(activity.isFinishing());
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast is compared, so an older toast with the same text would not match
     * early once a newer one is shown.
     */
    private static void waitForToast(String text) {
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
