/*
 * Shows one conversation and sends text into it. handleIntent reads the extras, initViews builds
 * the adapter with the id of the client LCChatKit opened, and initData finds or creates the
 * conversation. showConversation stores it in the shared field, sets the title and loads the
 * latest messages. sendText uses that field and appends a message only after the server accepts
 * it. The adapter's alignment relies on LCChatKit.open having succeeded beforehand; before any
 * successful open its current user id is null.
 */
package com.lorvenia.dotgethersport.business.main.im.chatkit.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.im.chatkit.LCChatKit;
import com.lorvenia.dotgethersport.business.main.im.chatkit.adapter.LCIMChatAdapter;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMProfileCache;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.Collections;
import java.util.List;

/**
 * One conversation of the client LCChatKit opened: with PEER_ID the one-to-one conversation with
 * that member (created the first time, then reused by both), with CONVERSATION_ID a group one.
 * It lists the text messages and sends the text of the box.
 */
public class LCIMConversationActivity extends BaseActivity {

    /**
     * A single query fetches at most this many of the latest messages; nothing here loads older
     * ones.
     */
    private static final int MESSAGE_LIMIT = 100;

    private TextView titleView;
    private RecyclerView recyclerView;
    private EditText inputView;
    private LCIMChatAdapter adapter;

    private String peerId;
    private String conversationId;
    /**
     * Stays null until creation or lookup ends; sendText ignores taps until then, and after a
     * failed creation it stays null.
     */
    private AVIMConversation conversation;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lcim_conversation;
    }

    @Override
    protected void initViews() {
        ImageTextView backView = (ImageTextView) findViewById(R.id.itv_lcim_conversation_back);
        titleView = (TextView) findViewById(R.id.tv_lcim_conversation_title);
        recyclerView = (RecyclerView) findViewById(R.id.rv_lcim_conversation);
        inputView = (EditText) findViewById(R.id.et_lcim_conversation_input);
        TextView sendView = (TextView) findViewById(R.id.tv_lcim_conversation_send);

        backView.setOnClickListener(this);
        sendView.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Each message's sender is compared with this id to decide its side in the list.
        adapter = new LCIMChatAdapter(LCChatKit.getInstance().getCurrentUserId());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Both extras are read, and initData takes the peer branch whenever PEER_ID is present,
        // even if CONVERSATION_ID is also set.
        peerId = intent.getStringExtra(LCIMConstants.PEER_ID);
        conversationId = intent.getStringExtra(LCIMConstants.CONVERSATION_ID);
    }

    @Override
    protected void initData() {
        AVIMClient client = LCChatKit.getInstance().getClient();
        if (peerId != null) {
            // The member list holds only the peer (the current client is the creator), the name is
            // empty, attributes are null, and the last flag asks for a unique conversation. On
            // failure the error text is toasted and the screen keeps no conversation.
            client.createConversation(Collections.singletonList(peerId), "", null, true, new AVIMConversationCreatedCallback() {
                @Override
                public void done(AVIMConversation created, AVIMException e) {
                    if (e == null) {
                        showConversation(created);
                    } else {
                        Toast.makeText(LCIMConversationActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // The group branch builds the conversation from its id on the client rather than
            // through a create call.
            showConversation(client.getConversation(conversationId));
        }
    }

    private void showConversation(AVIMConversation shown) {
        conversation = shown;
        // In a unique conversation the title is the nickname of each member other than the current
        // client; with one peer there is one lookup, and if there were more the last answer would
        // win.
        if (conversation.isUnique()) {
            for (String member : conversation.getMembers()) {
                if (!member.equals(LCChatKit.getInstance().getCurrentUserId())) {
                    LCIMProfileCache.getNickname(member, new LCIMProfileCache.NicknameCallback() {
                        @Override
                        public void onNickname(String nickname) {
                            titleView.setText(nickname);
                        }
                    });
                }
            }
        } else {
            titleView.setText(conversation.getName());
        }
        // The loaded list replaces the adapter's items and then the view jumps to the newest row;
        // an error only shows a toast.
        conversation.queryMessages(MESSAGE_LIMIT, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                if (e == null) {
                    adapter.setMessages(messages);
                    scrollToLast();
                } else {
                    Toast.makeText(LCIMConversationActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_lcim_conversation_back:
                finish();
                break;
            case R.id.tv_lcim_conversation_send:
                sendText();
                break;
        }
    }

    private void sendText() {
        // For example "  hi " is sent as "hi", and a box of only spaces sends nothing.
        String text = inputView.getText().toString().trim();
        // Nothing is sent before the conversation is found, nor an empty text.
        if (conversation == null || text.length() == 0) {
            return;
        }
        // The message is final so the callback can append the same object. The box is cleared only
        // on success, so a failed send keeps the typed text.
        final AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        conversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                if (e == null) {
                    inputView.setText("");
                    adapter.addMessage(message);
                    scrollToLast();
                } else {
                    Toast.makeText(LCIMConversationActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void scrollToLast() {
        // Without this check an empty list would ask to scroll to position -1.
        if (adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }
}
