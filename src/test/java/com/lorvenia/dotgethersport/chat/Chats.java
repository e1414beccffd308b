/*
 * Test helpers shared by the chat tests. They make parties through the app's HTTP API via
 * TestSupport.call, send texts and make conversations through each member's own AVIMClient, build
 * conversation screens from intents, and read views from lists and screens. The chat calls are
 * asynchronous: their callbacks write into one-element arrays, and the helper blocks in
 * TestSupport.waitFor until the callback has set the value. Each helper therefore returns only
 * after the chat server has answered.
 */
package com.lorvenia.dotgethersport.chat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.TestSupport.Member;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** Members, parties and messages for the chat tests, and the conversation screen's views. */
final class Chats {

    /**
     * The password TestSupport uses, so that members made by TestSupport.member can sign in
     * through signIn here.
     */
    static final String PASSWORD = TestSupport.PASSWORD;

    private Chats() {
    }

    static void signIn(Member member) {
        TestSupport.signIn(member.mobile, PASSWORD);
    }

    /** A party of the organizer starting tomorrow; returns its detail (id, conversation). */
    static JSONObject party(Member organizer, String title) {
        // Seconds since the epoch plus one day (86400 s); the end is 7200 s later, so a start of
        // 1000 gives an end of 8200.
        long start = System.currentTimeMillis() / 1000 + 86400;
        // The title is joined into the JSON as is, so it must hold no quote or backslash.
        String body = "{\"title\":\"" + title + "\",\"location\":\"体育馆\",\"way\":\"noneed\",\"start_time\":\"" + start
                + "\",\"end_time\":\"" + (start + 7200) + "\",\"total_count\":\"8\",\"fee\":\"aa\",\"sport_type\":\"other\"}";
        // The tests then read id and conversation from this reply.
        return call("POST", "/api/v1/activity/activities", organizer.token, body);
    }

    static void join(Member member, JSONObject party) {
        call("POST", "/api/v1/activity/activities/" + party.optString("id") + "/join", member.token, "");
    }

    /** Sends a text from the member's own chat client, as their app would. */
    static void say(Member from, String conversationId, String text) {
        // The callback runs later, so it reports through a final array; sent stays false on an
        // error, so the wait does not end on a failed send.
        final boolean[] sent = new boolean[1];
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        AVIMClient.getInstance(from.code).getConversation(conversationId).sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                sent[0] = e == null;
            }
        });
        TestSupport.waitFor("the message " + text, () -> sent[0]);
    }

    /** The one-to-one conversation of two members, as the first one's client makes or finds it. */
    static String oneToOne(Member from, Member to) {
        final String[] id = new String[1];
        // The true argument asks for a unique conversation, so a later call for the same pair
        // finds the existing one instead of making another.
        AVIMClient.getInstance(from.code).createConversation(Collections.singletonList(to.code), "", null, true,
                new AVIMConversationCreatedCallback() {
                    @Override
                    public void done(AVIMConversation conversation, AVIMException e) {
                        id[0] = conversation.getConversationId();
                    }
                });
        TestSupport.waitFor("the conversation", () -> id[0] != null);
        return id[0];
    }

    static LCIMConversationActivity conversation(Intent intent) {
        // setup runs create, start and resume, so the screen starts loading the conversation that
        // the intent names.
        return Robolectric.buildActivity(LCIMConversationActivity.class, intent).setup().get();
    }

    static Intent nextStarted() {
        // Takes the next intent from the application's record of started activities, consuming it,
        // so a second call returns a later start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void send(LCIMConversationActivity screen, String text) {
        ((TextView) screen.findViewById(R.id.et_lcim_conversation_input)).setText(text);
        screen.findViewById(R.id.tv_lcim_conversation_send).performClick();
    }

    static String title(LCIMConversationActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_lcim_conversation_title)).getText().toString();
    }

    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** The text of a view in the list's row at this position, once laid out. */
    static String rowText(RecyclerView list, int position, int id) {
        // Scrolling and then idling the main looper lets the list lay the row out; the holder is
        // still null if it isn't laid out, and the method then returns null.
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject call(String method, String path, String token, String body) {
        try {
            // A reply that isn't a JSON object fails the test, with the method and path as the
            // message.
            return new JSONObject(TestSupport.call(method, path, token, body));
        } catch (JSONException e) {
            throw new AssertionError(method + " " + path, e);
        }
    }
}
