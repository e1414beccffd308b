/*
 * Drives LoginActivity against the stub server. A click on login first asks for location (request
 * code 1), then storage (code 2). Only then does it check the mobile and password locally and log
 * in through HttpClient. Success leaves the token on BaseApplication and in the "dotgethersport"
 * preferences, loads the profile and starts MainActivity. Two tests grant both permissions up
 * front so the click reaches the input check. The third walks the permission requests by hand.
 */
package com.lorvenia.dotgethersport.account;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.account.LoginActivity;
import com.lorvenia.dotgethersport.business.account.ModifyPasswordActivity;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The two runtime permissions the login click requests, location first.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private LoginActivity activity;

    @Before
    public void startServer() {
        TestSupport.server();
    }

    @Test
    public void rightCredentialsStoreTheTokenAndGoHome() {
        TestSupport.signUp("18602470011", "secret123", "晨跑的人");
        // With both permissions already granted, the click goes straight to checking the input and
        // sending the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION, STORAGE);
        activity = Robolectric.setupActivity(LoginActivity.class);
        login("18602470011", "secret123");
        // The profile appears once login and the profile request have both been answered, and only
        // then is the home screen expected.
        TestSupport.waitFor("home", () -> BaseApplication.getInstance().getProfile() != null);
        AccountTests.nextStarted(MainActivity.class);

        String token = BaseApplication.getInstance().getToken();
        assertNotNull(token);
        Application app = RuntimeEnvironment.getApplication();
        // Reads the preferences file directly, so the file name and PreferenceStore.KEY_TOKEN are
        // checked along with the value.
        assertEquals(token, app.getSharedPreferences("dotgethersport", Context.MODE_PRIVATE).getString(PreferenceStore.KEY_TOKEN, null));
        assertEquals("晨跑的人", BaseApplication.getInstance().getProfile().profile.nickname);

        activity.findViewById(R.id.tv_login_modify_password).performClick();
        AccountTests.nextStarted(ModifyPasswordActivity.class);
    }

    @Test
    public void inputIsCheckedAndWrongCredentialsAreReported() {
        TestSupport.signUp("18602470012", "secret123", "夜跑的人");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION, STORAGE);
        activity = Robolectric.setupActivity(LoginActivity.class);
        // Each row is mobile, password and expected toast. Mobiles of 10 and 12 digits are
        // rejected, and so are passwords of 5 and 25 characters. All are rejected before any
        // request, which is why each toast is read without waiting.
        String[][] rejected = {
                {"1860247001", "secret123", "手机号不符合要求"},
                {"186024700120", "secret123", "手机号不符合要求"},
                {"18602470012", "12345", "密码不符合要求"},
                {"18602470012", "1234567890123456789012345", "密码不符合要求"},
        };
        for (String[] input : rejected) {
            login(input[0], input[1]);
            assertEquals(input[0] + "/" + input[1], input[2], ShadowToast.getTextOfLatestToast());
        }
        // A well-formed but wrong password does reach the server, so the test polls for the
        // answer's toast, and no token is stored.
        login("18602470012", "secret124");
        TestSupport.waitFor("the wrong-credentials toast", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(BaseApplication.getInstance().getToken());

        String origin = System.getProperty("dotgether.api.origin");
        // Nothing listens on port 1, so the request fails to connect and the screen shows its
        // generic failure toast.
        System.setProperty("dotgether.api.origin", "http://127.0.0.1:1"); // nothing listens there
        try {
            login("18602470012", "secret123");
            TestSupport.waitFor("the failure toast", () -> "未知错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the stub server's origin whether or not the wait succeeded.
            System.setProperty("dotgether.api.origin", origin);
        }
        // The loading dialog shown during the request must be dismissed on a connection failure
        // too.
        assertFalse("the loading dialog is dismissed", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void locationThenStorageAreAskedBeforeTheInputIsChecked() {
        // No permissions are granted here, so the first click must request location with code 1.
        activity = Robolectric.setupActivity(LoginActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.tv_login_login).performClick();
        assertRequested(shadow, 1, LOCATION);

        // A denied location result ends the flow: no toast, and the input is never checked.
        activity.onRequestPermissionsResult(1, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull("a denial ends the flow", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Once location is granted, the same callback moves on to request storage with code 2.
        activity.onRequestPermissionsResult(1, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertRequested(shadow, 2, STORAGE);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With both granted, the empty fields reach the local check, which rejects the mobile
        // first.
        assertEquals("手机号不符合要求", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only the last request is inspected: its code and that it asks for exactly one permission.
     */
    private static void assertRequested(ShadowActivity shadow, int code, String permission) {
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
    }

    private void login(String mobile, String password) {
        ((EditText) activity.findViewById(R.id.edt_login_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.edt_login_password)).setText(password);
        activity.findViewById(R.id.tv_login_login).performClick();
    }
}
