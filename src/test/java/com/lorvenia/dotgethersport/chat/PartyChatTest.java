/*
 * Checks a party's group chat from its detail screen. A member who joined opens the party's
 * conversation, reads the organizer's earlier text and sends one. That member then quits the party
 * through the more popup. Afterwards the conversation no longer lists them, and the conversation
 * screen refuses both loading and sending. detail opens the detail and waits for its button, and
 * clickInPopup reaches the more menu and its confirm dialog.
 */
package com.lorvenia.dotgethersport.chat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.business.main.sport.SportDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A joined member's "群聊" opens the party's conversation; quitting the party leaves it. */
@RunWith(RobolectricTestRunner.class)
public class PartyChatTest {

    /**
     * The button text is the readiness sign: 群聊 shows the detail has loaded for a joined member,
     * and the later wait for 申请加入 shows the reload after quitting.
     */
    private static SportDetailActivity detail(JSONObject party) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportDetailActivity.class).putExtra("id", party.optString("id"));
        final SportDetailActivity detail = Robolectric.buildActivity(SportDetailActivity.class, intent).setup().get();
        TestSupport.waitFor("the detail", () -> Chats.text(detail.findViewById(android.R.id.content), R.id.tv_party_detail_submit).equals("群聊"));
        return detail;
    }

    private static void clickInPopup(int id) {
        // Always the latest popup, so the quit tap and the confirm tap must come in that order,
        // each after its own popup has opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    @Test
    public void groupChatFromThePartyDetailAndQuitLeavesIt() {
        TestSupport.Member organizer = TestSupport.member("队长");
        TestSupport.Member runner = TestSupport.member("跑友");
        JSONObject party = Chats.party(organizer, "周末篮球");
        String conversationId = party.optString("conversation");
        Chats.join(runner, party);
        // The organizer speaks before the runner opens the chat, so the text has to come from the
        // conversation's history.
        Chats.say(organizer, conversationId, "七点集合");

        Chats.signIn(runner);
        final SportDetailActivity joined = detail(party);
        joined.findViewById(R.id.tv_party_detail_submit).performClick();
        TestSupport.waitFor("the group chat", () -> joined.isFinishing());
        Intent toGroup = Chats.nextStarted();
        assertEquals(LCIMConversationActivity.class.getName(), toGroup.getComponent().getClassName());
        assertEquals(conversationId, toGroup.getStringExtra(LCIMConstants.CONVERSATION_ID));

        final LCIMConversationActivity group = Chats.conversation(toGroup);
        final RecyclerView list = (RecyclerView) group.findViewById(R.id.rv_lcim_conversation);
        TestSupport.waitFor("the organizer's text", () -> Chats.count(list) == 1);
        // The group conversation is titled with the party's title.
        assertEquals("周末篮球", Chats.title(group));
        assertEquals("七点集合", Chats.rowText(list, 0, R.id.tv_item_lcim_message_text));
        Chats.send(group, "收到");
        TestSupport.waitFor("the sent text", () -> Chats.count(list) == 2);
        assertEquals("收到", Chats.rowText(list, 1, R.id.tv_item_lcim_message_text));

        // quitting the party ends in the conversation's quit, then the detail reloads
        final SportDetailActivity quitting = detail(party);
        quitting.findViewById(R.id.itv_party_detail_more).performClick();
        clickInPopup(R.id.tv_sport_detail_more_quit);
        clickInPopup(R.id.tv_popupwindow_alertdialog_confirm);
        TestSupport.waitFor("the reloaded detail", () -> Chats.text(quitting.findViewById(android.R.id.content), R.id.tv_party_detail_submit).equals("申请加入"));
        // Membership is read through the organizer's client, and the organizer still being listed
        // shows that only the runner left.
        assertFalse(AVIMClient.getInstance(organizer.code).getConversation(conversationId).getMembers().contains(runner.code));
        assertTrue(AVIMClient.getInstance(organizer.code).getConversation(conversationId).getMembers().contains(organizer.code));

        // the group is closed to a member who left: reading and sending report the chat's error
        final LCIMConversationActivity left = Chats.conversation(toGroup);
        TestSupport.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("not a member"));
        // Clearing the record makes the next wait need a new refusal from the send, not the one
        // left from loading.
        ShadowToast.reset();
        Chats.send(left, "还在吗");
        TestSupport.waitFor("the send refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("not a member"));
        // Neither the history nor the refused send added a row.
        assertEquals(0, Chats.count((RecyclerView) left.findViewById(R.id.rv_lcim_conversation)));
    }
}
