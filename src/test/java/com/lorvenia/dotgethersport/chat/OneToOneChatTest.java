/*
 * Follows one one-to-one conversation from both sides. 阿明 opens it from 小红's homepage and sends a
 * text. Then 小红, signed in on the same app, opens it from 阿明's nearby detail and must see that
 * text and its sender's name. Both screens put only the peer's code in the intent, as PEER_ID, so
 * seeing the text on her side shows the existing conversation was found by peer.
 */
package com.lorvenia.dotgethersport.chat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.home.NearbyDetailActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.business.main.mine.personal.PersonalHomepageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** A member's homepage or nearby detail opens the one-to-one conversation both members share. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {

    @Test
    public void homepageAndNearbyDetailOpenTheSameConversation() {
        TestSupport.Member ming = TestSupport.member("阿明");
        TestSupport.Member hong = TestSupport.member("小红");

        // 阿明 on 小红's homepage: "send message"
        Chats.signIn(ming);
        // The homepage is keyed by the member's code, passed as the id extra.
        final PersonalHomepageActivity homepage = Robolectric.buildActivity(PersonalHomepageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalHomepageActivity.class).putExtra("id", hong.code)).setup().get();
        // Views are found under the content root, and the name is polled because the homepage
        // fills it after loading.
        TestSupport.waitFor("the homepage", () -> Chats.text(homepage.findViewById(android.R.id.content), R.id.tv_personal_homepage_name).equals("小红"));
        homepage.findViewById(R.id.itv_personal_homepage_send_msg).performClick();
        // Tapping send-message starts the chat and finishes the homepage; the intent is read only
        // once it has finished, so that the start has been recorded.
        TestSupport.waitFor("the chat", () -> homepage.isFinishing());
        Intent toHong = Chats.nextStarted();
        assertEquals(LCIMConversationActivity.class.getName(), toHong.getComponent().getClassName());
        assertEquals(hong.code, toHong.getStringExtra(LCIMConstants.PEER_ID));

        final LCIMConversationActivity mine = Chats.conversation(toHong);
        final RecyclerView mineList = (RecyclerView) mine.findViewById(R.id.rv_lcim_conversation);
        TestSupport.waitFor("the peer's name", () -> Chats.title(mine).equals("小红"));
        // A text of only spaces is sent first, and the list holding one row after the next send
        // shows that it was not sent.
        Chats.send(mine, "   ");
        Chats.send(mine, "周六打球吗");
        TestSupport.waitFor("the sent text", () -> Chats.count(mineList) == 1);
        assertEquals("周六打球吗", Chats.rowText(mineList, 0, R.id.tv_item_lcim_message_text));
        // The input is emptied after a successful send.
        assertEquals("", Chats.text(mine.findViewById(android.R.id.content), R.id.et_lcim_conversation_input));

        // 小红 from 阿明's nearby detail finds the same conversation and answers
        Chats.signIn(hong);
        final NearbyDetailActivity nearby = Robolectric.buildActivity(NearbyDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NearbyDetailActivity.class).putExtra("id", ming.code)).setup().get();
        TestSupport.waitFor("the nearby detail", () -> Chats.text(nearby.findViewById(android.R.id.content), R.id.tv_nearby_detail_name).equals("阿明"));
        nearby.findViewById(R.id.ll_nearby_detail_sms).performClick();
        TestSupport.waitFor("the chat", () -> nearby.isFinishing());
        Intent toMing = Chats.nextStarted();
        assertEquals(ming.code, toMing.getStringExtra(LCIMConstants.PEER_ID));

        final LCIMConversationActivity hers = Chats.conversation(toMing);
        final RecyclerView hersList = (RecyclerView) hers.findViewById(R.id.rv_lcim_conversation);
        // One row and 阿明 as the title show that her side reached the same conversation and not a
        // new, empty one.
        TestSupport.waitFor("阿明's text", () -> Chats.count(hersList) == 1 && Chats.title(hers).equals("阿明"));
        // The sender's name is polled rather than asserted once, so a name filled in after the row
        // is drawn still passes.
        TestSupport.waitFor("the sender's name", () -> "阿明".equals(Chats.rowText(hersList, 0, R.id.tv_item_lcim_message_name)));
        assertEquals("周六打球吗", Chats.rowText(hersList, 0, R.id.tv_item_lcim_message_text));
    }
}
