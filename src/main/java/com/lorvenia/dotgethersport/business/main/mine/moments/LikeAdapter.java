/*
 * Shows the members who liked a moment in a RecyclerView, one item_like_list row per
 * LikeListBean.Results. addData appends to the adapter's own list and clear empties it; both call
 * notifyDataSetChanged. Each bind sets a container click listener that captures the like and its
 * index, and the listener field is checked only when a tap happens.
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
import com.lorvenia.dotgethersport.support.bean.LikeListBean;
import com.lorvenia.dotgethersport.util.image.ImageLoader;

import java.util.ArrayList;

/**
 * The members who liked a moment: avatar and nickname; a tap hands the like to the listener.
 */
public class LikeAdapter extends RecyclerView.Adapter<LikeAdapter.LikeViewHolder> {

    /**
     * Context for ImageLoader's avatar loads.
     */
    private Activity activity;
    private ArrayList<LikeListBean.Results> likes;
    private LikeListener listener;

    public interface LikeListener {
        void onItemClick(LikeListBean.Results like, int position);
    }

    public LikeAdapter(Activity activity) {
        this.activity = activity;
        likes = new ArrayList<>();
    }

    public void setListener(LikeListener listener) {
        this.listener = listener;
    }

    /**
     * A null list is ignored. Items are appended, so paged results pile up in order until clear is
     * called.
     */
    public void addData(ArrayList<LikeListBean.Results> likes) {
        if (likes == null) {
            return;
        }
        this.likes.addAll(likes);
        notifyDataSetChanged();
    }

    public void clear() {
        likes.clear();
        notifyDataSetChanged();
    }

    @Override
    public LikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_like_list, parent, false);
        return new LikeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LikeViewHolder holder, final int position) {
        // like.member and its profile are read without null checks.
        final LikeListBean.Results like = likes.get(position);
        ImageLoader.loadAvatar(activity, like.member.profile.avatar, holder.avatar);
        holder.nameView.setText(like.member.profile.nickname);
        // Only the container has a listener, so a tap anywhere on the row, the avatar included,
        // gives onItemClick.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // position is the index captured at bind time.
                    listener.onItemClick(like, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return likes.size();
    }

    public class LikeViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public ImageView avatar;
        public TextView nameView;

        public LikeViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.ll_item_like_list_container);
            avatar = (ImageView) view.findViewById(R.id.iv_item_like_list_avatar);
            nameView = (TextView) view.findViewById(R.id.tv_item_like_list_name);
        }
    }
}
