/*
 * The chat tab of the signed-in member. On every resume it opens the chat client under the
 * member's invite code through LCChatKit, which also records the current user id that the
 * conversation screen later reads. It then queries the member's conversations, sorts them by last
 * message time with the newest first, and hands them to the adapter. Both asynchronous callbacks
 * return early once the fragment is no longer added. A row tap starts LCIMConversationActivity by
 * conversation id.
 */
package com.lorvenia.dotgethersport.business.main.im.chatkit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.im.chatkit.LCChatKit;
import com.lorvenia.dotgethersport.business.main.im.chatkit.adapter.LCIMConversationListAdapter;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.base.BaseFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The chat tab: the signed-in member's conversations, the newest message first. It opens the
 * member's chat client each time it shows, so a conversation begun meanwhile is listed; a tap
 * opens the conversation.
 */
public class LCIMConversationListFragment extends BaseFragment {

    private LCIMConversationListAdapter adapter;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lcim_conversation_list, container, false);
    }

    @Override
    protected void initViews(View root) {
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_lcim_conversation_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter gets the same invite code that loadConversations opens the client with, so
        // it can tell the other member apart in one-to-one rows.
        adapter = new LCIMConversationListAdapter(BaseApplication.getInstance().getProfile().invite_code);
        adapter.setListener(new LCIMConversationListAdapter.ConversationListener() {
            @Override
            public void onConversationClick(AVIMConversation conversation) {
                Intent intent = new Intent(getActivity(), LCIMConversationActivity.class);
                // Only the conversation id is passed, so even a one-to-one conversation opens
                // through the activity's id branch; that screen still titles it by isUnique.
                intent.putExtra(LCIMConstants.CONVERSATION_ID, conversation.getConversationId());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume also picks up conversations and last messages that changed
        // while another screen was shown.
        loadConversations();
    }

    private void loadConversations() {
        LCChatKit.getInstance().open(BaseApplication.getInstance().getProfile().invite_code, new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                // The callback can arrive after the fragment is detached, when getActivity would
                // have no activity to toast on or to update.
                if (!isAdded()) {
                    return;
                }
                if (e != null) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                client.getConversationsQuery().findInBackground(new AVIMConversationQueryCallback() {
                    @Override
                    public void done(List<AVIMConversation> conversations, AVIMException e) {
                        if (!isAdded()) {
                            return;
                        }
                        if (e != null) {
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Comparing b to a sorts in descending order; for example, a last message
                        // at 10:00 in a and 11:00 in b puts b first.
                        Collections.sort(conversations, new Comparator<AVIMConversation>() {
                            @Override
                            public int compare(AVIMConversation a, AVIMConversation b) {
                                return b.getLastMessageAt().compareTo(a.getLastMessageAt());
                            }
                        });
                        // The sorted list replaces the adapter's previous rows as a whole.
                        adapter.setConversations(conversations);
                    }
                });
            }
        });
    }
}
