/*
 * Checks the main screen's chat tab against conversations made directly through the test members'
 * own chat clients. It covers the rows' order, names and last texts, the reorder after a newer
 * message, opening a row, and the toast shown when the chat client cannot open. chatTab builds the
 * screen and switches tabs. row checks one row through Chats.rowText, which lays rows out on
 * demand.
 */
package com.lorvenia.dotgethersport.chat;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.support.base.BaseApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab lists the member's conversations, newest first, and opens one. */
@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {

    /**
     * Idling the main looper runs the work posted by the tab tap before the caller looks for the
     * list.
     */
    private static ActivityController<MainActivity> chatTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.bottom_tap_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static boolean row(RecyclerView list, int position, String name, String last) {
        // The count is checked first, so a position past the end gives false without reaching
        // rowText; a null from rowText for an unlaid row fails the equals on the expected text.
        return Chats.count(list) > position && name.equals(Chats.rowText(list, position, R.id.tv_item_lcim_conversation_name))
                && last.equals(Chats.rowText(list, position, R.id.tv_item_lcim_conversation_message));
    }

    @Test
    public void listsNamesAndLastTextsNewestFirstAndOpensOne() {
        TestSupport.Member me = TestSupport.member("阿杰");
        TestSupport.Member friend = TestSupport.member("小雨");
        TestSupport.Member captain = TestSupport.member("团长");
        JSONObject party = Chats.party(captain, "夜跑团");
        Chats.join(me, party);
        // The direct conversation gets its text after the party was made, so 小雨 is expected first;
        // the party has no text yet, hence the empty last text.
        String direct = Chats.oneToOne(friend, me);
        Chats.say(friend, direct, "明天见");

        Chats.signIn(me);
        ActivityController<MainActivity> main = chatTab();
        final RecyclerView list = (RecyclerView) main.get().findViewById(R.id.rv_lcim_conversation_list);
        TestSupport.waitFor("two conversations", () -> Chats.count(list) == 2);
        TestSupport.waitFor("小雨 first", () -> row(list, 0, "小雨", "明天见") && row(list, 1, "夜跑团", ""));

        // a newer group text moves the group up when the tab shows again
        Chats.say(captain, party.optString("conversation"), "今晚八点");
        // Pausing and resuming is how the tab showing again is played here, and it is after this
        // that the new order is expected.
        main.pause().resume();
        TestSupport.waitFor("the group first", () -> row(list, 0, "夜跑团", "今晚八点") && row(list, 1, "小雨", "明天见"));

        Chats.rowText(list, 1, R.id.tv_item_lcim_conversation_name); // lays the row out to tap it
        // After the reorder, position 1 is the one-to-one conversation, so the started intent must
        // carry the direct conversation's id.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = Chats.nextStarted();
        assertEquals(LCIMConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(direct, opened.getStringExtra(LCIMConstants.CONVERSATION_ID));
        final LCIMConversationActivity chat = Chats.conversation(opened);
        // The opened screen titles itself with the peer's name and lists the one text said
        // earlier.
        TestSupport.waitFor("the conversation", () -> Chats.title(chat).equals("小雨")
                && Chats.count((RecyclerView) chat.findViewById(R.id.rv_lcim_conversation)) == 1);
    }

    @Test
    public void aClientThatCannotOpenShowsTheError() {
        Chats.signIn(TestSupport.member("无号"));
        // invite_code is blanked after signing in, and the toast expected afterwards carries the
        // chat library's message on client id length.
        BaseApplication.getInstance().getProfile().invite_code = "";
        chatTab();
        TestSupport.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("client id must be 1 to 64 characters"));
    }
}
