/*
 * Adapts the member's conversations to rows. setConversations replaces the whole list, and
 * setListener supplies the handler for row taps. Each bind shows the conversation's name. For a
 * one-to-one conversation it replaces that with the other member's nickname from LCIMProfileCache
 * once the row is confirmed to still show that conversation. The last message's text fills the
 * second line.
 */
package com.lorvenia.dotgethersport.business.main.im.chatkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMProfileCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the member's conversations: the other member's nickname for a one-to-one conversation,
 * the group's name otherwise, and the last text.
 */
public class LCIMConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String selfId;
    private ConversationListener listener;
    /**
     * The adapter does not notify on outside changes to this list; only setConversations does.
     */
    public ArrayList<AVIMConversation> items;

    public LCIMConversationListAdapter(String selfId) {
        this.selfId = selfId;
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lcim_conversation, parent, false);
        return new ConversationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AVIMConversation conversation = items.get(position);
        final ConversationViewHolder conversationHolder = (ConversationViewHolder) holder;
        // The tag is the conversation id, not a member id, so a late nickname is dropped once the
        // recycled holder shows another conversation.
        conversationHolder.nameView.setTag(conversation.getConversationId());
        // The stored name is shown first, and it stays for group conversations or while the
        // nickname lookup is pending.
        conversationHolder.nameView.setText(conversation.getName());
        if (conversation.isUnique()) {
            for (String member : conversation.getMembers()) {
                // Every member other than selfId triggers a lookup; in a one-to-one conversation
                // that is just the peer.
                if (!member.equals(selfId)) {
                    LCIMProfileCache.getNickname(member, new LCIMProfileCache.NicknameCallback() {
                        @Override
                        public void onNickname(String nickname) {
                            if (conversation.getConversationId().equals(conversationHolder.nameView.getTag())) {
                                conversationHolder.nameView.setText(nickname);
                            }
                        }
                    });
                }
            }
        }
        AVIMMessage last = conversation.getLastMessage();
        // A missing last message fails the instanceof test just like a non-text one, so both show
        // an empty line.
        conversationHolder.messageView.setText(last instanceof AVIMTextMessage ? ((AVIMTextMessage) last).getText() : "");
        // The listener is set on every bind so it captures this row's conversation; taps before
        // setListener is called do nothing.
        conversationHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onConversationClick(conversation);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(ConversationListener lst) {
        listener = lst;
    }

    public void setConversations(List<AVIMConversation> conversations) {
        // Clearing first makes this a full replacement, in the order the caller sorted.
        items.clear();
        items.addAll(conversations);
        notifyDataSetChanged();
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView nameView;
        public TextView messageView;

        public ConversationViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_item_lcim_conversation);
            nameView = (TextView) itemView.findViewById(R.id.tv_item_lcim_conversation_name);
            messageView = (TextView) itemView.findViewById(R.id.tv_item_lcim_conversation_message);
        }
    }

    public interface ConversationListener {
        void onConversationClick(AVIMConversation conversation);
    }
}
