/*
 * Shows a moment's comments in a RecyclerView, one item_comment_list row per CommentBean. The
 * adapter owns its list: addData appends and clear empties it, and each calls notifyDataSetChanged
 * so every row is rebound. Each bind sets new click listeners that capture that row's bean and
 * index. The listener field is read only when a tap happens, so setListener can come before or
 * after the data.
 */
package com.lorvenia.dotgethersport.business.main.mine.moments;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.CommentBean;
import com.lorvenia.dotgethersport.util.image.ImageLoader;

import java.util.ArrayList;

/**
 * A moment's comments: the commenter's avatar and nickname, and the text. A tap on the avatar or
 * the name goes to onMemberClick, a tap elsewhere on the row to onItemClick.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Passed to ImageLoader as the context for avatar loads.
     */
    private Activity activity;
    /**
     * Created empty in the constructor; addData copies the caller's elements into it and keeps no
     * reference to the caller's list.
     */
    private ArrayList<CommentBean> comments;
    private CommentListener listener;

    public interface CommentListener {
        void onItemClick(CommentBean comment, int position);

        void onMemberClick(CommentBean comment, int position);
    }

    public CommentAdapter(Activity activity) {
        this.activity = activity;
        comments = new ArrayList<>();
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * A null list does nothing. Each call appends after the rows already there, so to replace the
     * contents call clear first.
     */
    public void addData(ArrayList<CommentBean> comments) {
        if (comments == null) {
            return;
        }
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    public void clear() {
        comments.clear();
        notifyDataSetChanged();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_list, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, final int position) {
        // There is no null check on member or profile, so each comment must carry both.
        final CommentBean comment = comments.get(position);
        ImageLoader.loadAvatar(activity, comment.member.profile.avatar, holder.avatar);
        holder.nameView.setText(comment.member.profile.nickname);
        holder.contentView.setText(comment.content);

        // The avatar and the name share this one listener. Setting a click listener on a child
        // view makes it take the tap, so the container's onItemClick does not fire for those two
        // views.
        View.OnClickListener memberClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // position is the index from bind time, not getAdapterPosition.
                    listener.onMemberClick(comment, position);
                }
            }
        };
        holder.avatar.setOnClickListener(memberClick);
        holder.nameView.setOnClickListener(memberClick);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(comment, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Looks up the row's views once when the row is inflated; onBindViewHolder only fills them.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public ImageView avatar;
        public TextView nameView;
        public TextView contentView;

        public CommentViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.ll_item_comment_list_container);
            avatar = (ImageView) view.findViewById(R.id.iv_item_comment_list_avatar);
            nameView = (TextView) view.findViewById(R.id.tv_item_comment_list_name);
            contentView = (TextView) view.findViewById(R.id.tv_item_comment_list_content);
        }
    }
}
