/*
 * Adapts a conversation's messages to rows. setMessages replaces the whole list, and addMessage
 * appends one sent message at the end. Binding compares each message's sender with selfId to
 * choose the side and look. For another member's message it shows the sender id first and swaps in
 * the nickname from LCIMProfileCache when it arrives, if the row still shows that sender.
 */
package com.lorvenia.dotgethersport.business.main.im.chatkit.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMProfileCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a conversation's text messages, oldest first. The member's own messages sit on the
 * right; the others' on the left under their sender's nickname.
 */
public class LCIMChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The current client id from LCChatKit, and the only value compared with each message's
     * sender.
     */
    private String selfId;
    /**
     * The adapter does not notify on outside changes to this list; only setMessages and addMessage
     * do.
     */
    public ArrayList<AVIMMessage> items;

    public LCIMChatAdapter(String selfId) {
        this.selfId = selfId;
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lcim_message, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AVIMMessage message = items.get(position);
        final MessageViewHolder messageHolder = (MessageViewHolder) holder;
        // Any message that is not a text message binds as an empty bubble.
        messageHolder.textView.setText(message instanceof AVIMTextMessage ? ((AVIMTextMessage) message).getText() : "");
        // Both branches set gravity, background, text color and name visibility, because a
        // recycled holder would otherwise keep the previous row's look.
        if (message.getFrom().equals(selfId)) {
            messageHolder.container.setGravity(Gravity.END);
            messageHolder.textView.setBackgroundResource(R.color.color_text_4);
            messageHolder.textView.setTextColor(Color.WHITE);
            messageHolder.nameView.setVisibility(View.GONE);
        } else {
            messageHolder.container.setGravity(Gravity.START);
            messageHolder.textView.setBackgroundResource(R.color.color_white);
            messageHolder.textView.setTextColor(0xFF212121);
            messageHolder.nameView.setVisibility(View.VISIBLE);
            final String from = message.getFrom();
            // The tag records which sender this holder now shows. The id is shown until the
            // nickname answer arrives, so the previous row's name never lingers.
            messageHolder.nameView.setTag(from);
            messageHolder.nameView.setText(from);
            LCIMProfileCache.getNickname(from, new LCIMProfileCache.NicknameCallback() {
                @Override
                public void onNickname(String nickname) {
                    // The row may have been rebound to another sender meanwhile.
                    if (from.equals(messageHolder.nameView.getTag())) {
                        messageHolder.nameView.setText(nickname);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setMessages(List<AVIMMessage> messages) {
        // Clearing first makes this a full replacement; a second call does not keep earlier
        // messages.
        items.clear();
        items.addAll(messages);
        notifyDataSetChanged();
    }

    public void addMessage(AVIMMessage message) {
        items.add(message);
        // The new item's index is its last position; for example, a fifth item is inserted at
        // index 4.
        notifyItemInserted(items.size() - 1);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView nameView;
        public TextView textView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_item_lcim_message);
            nameView = (TextView) itemView.findViewById(R.id.tv_item_lcim_message_name);
            textView = (TextView) itemView.findViewById(R.id.tv_item_lcim_message_text);
        }
    }
}
