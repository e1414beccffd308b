package com.lorvenia.dotgethersport.account;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Small shared steps of the account and home tests. */
final class AccountTests {

    private AccountTests() {
    }

    /** The class name of the next activity started, failing when none was. */
    static Intent nextStarted(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static boolean pressBack(Activity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Presses back and returns the status System.exit was called with (-1 if it was not): the
     * screens end the process on the second press, which a test JVM must survive.
     */
    static int pressBackCatchingExit(Activity activity) {
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            pressBack(activity);
        } catch (SecurityException expected) {
            // System.exit was stopped
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
