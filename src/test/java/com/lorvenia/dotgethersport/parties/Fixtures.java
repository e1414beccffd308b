package com.lorvenia.dotgethersport.parties;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.TestSupport.Member;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;


import static org.robolectric.Shadows.shadowOf;

/** Members and parties made over the stub server's HTTP endpoints, and small view helpers, for the parties tests. */
final class Fixtures {

    static final String PASSWORD = TestSupport.PASSWORD;

    private Fixtures() {
    }

    /** A party starting tomorrow for two hours; lat/lng null for none. Returns its id. */
    static String party(Member organizer, String title, String sportType, String way, int total, Double lat, Double lng) {
        long start = System.currentTimeMillis() / 1000 + 86400;
        try {
            JSONObject body = new JSONObject().put("title", title).put("location", title + "的场地").put("way", way)
                    .put("start_time", "" + start).put("end_time", "" + (start + 7200)).put("total_count", "" + total)
                    .put("image", new JSONArray()).put("info", "介绍").put("tel", "").put("tel_status", "only")
                    .put("sport_type", sportType).put("fee", "aa")
                    .put("latitude", lat == null ? "" : "" + lat).put("longitude", lng == null ? "" : "" + lng);
            return json(call("POST", "/api/v1/activity/activities", organizer.token, body.toString())).getString("id");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static void join(Member member, String partyId) {
        call("POST", "/api/v1/activity/activities/" + partyId + "/join", member.token, "");
    }

    static void follow(Member member, Member followee) {
        call("POST", "/api/v1/member/members/" + followee.code + "/follow", member.token, "");
    }

    static JSONObject detail(Member member, String partyId) {
        return json(call("GET", "/api/v1/activity/activities/" + partyId + "/detail", member.token, null));
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(text, e);
        }
    }

    private static String call(String method, String path, String token, String body) {
        return TestSupport.call(method, path, token, body);
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Clicks the view with this id in the latest popup. */
    static void clickInPopup(int id) {
        latestPopup().getContentView().findViewById(id).performClick();
    }

    /** Waits until HttpClient runs and queues no request, then runs the answers it handed to the main thread. */
    static void waitForHttp() {
        TestSupport.waitFor("HttpClient to go idle", TestSupport::httpIdle);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drag upwards over the view (the content moves towards its end). */
    static void dragUp(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 200, 0));
    }
}
