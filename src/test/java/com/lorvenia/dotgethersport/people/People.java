package com.lorvenia.dotgethersport.people;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;

import java.util.concurrent.ThreadLocalRandom;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Members made and moved over plain HTTP for the people tests, and a few view helpers. */
final class People {

    static final String PASSWORD = "secret123";

    static final class Member {
        String mobile;
        String token;
        String code;
    }

    private People() {
    }

    /** A new member with a nickname, a gender ("0" or "1") and any other profile fields as JSON pairs. */
    static Member member(String nickname, String gender, String... fields) {
        Member member = new Member();
        member.mobile = "13" + ThreadLocalRandom.current().nextInt(100000000, 1000000000);
        member.token = TestSupport.signUp(member.mobile, PASSWORD, nickname);
        JsonObject body = new JsonObject();
        body.addProperty("gender", gender);
        for (int i = 0; i < fields.length; i += 2) {
            body.addProperty(fields[i], fields[i + 1]);
        }
        member.code = call(member, "POST", "/api/v1/member/members/me", body.toString()).get("invite_code").getAsString();
        return member;
    }

    static ProfileBean signIn(Member member) {
        return TestSupport.signIn(member.mobile, PASSWORD);
    }

    /** Signs the member in, starts the app's main screen and opens its mine tab once the home list has loaded. */
    static MainActivity mineTab(Member member) {
        signIn(member);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the home list", () -> activity.findViewById(R.id.rv_party).isEnabled());
        activity.findViewById(R.id.bottom_tap_4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void follow(Member who, Member whom) {
        call(who, "POST", "/api/v1/member/members/" + whom.code + "/follow", "");
    }

    static void locate(Member member, double latitude, double longitude) {
        call(member, "POST", "/api/v1/member/members/location", "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}");
    }

    static JsonObject call(Member member, String method, String path, String body) {
        return JsonParser.parseString(TestSupport.call(method, path, member.token, body)).getAsJsonObject();
    }

    /** The row view at an adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the app's requests are answered, leaving their callbacks queued on the paused main looper. */
    static void answered() throws InterruptedException {
        while (!TestSupport.httpIdle()) {
            Thread.sleep(10);
        }
    }

    /** Scrolls the list to its end and flings once more, as a user reaching the bottom does. */
    static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.smoothScrollBy(0, 40);
    }
}
