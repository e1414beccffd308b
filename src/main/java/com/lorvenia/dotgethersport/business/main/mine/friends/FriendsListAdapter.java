/*
 * Binds member rows (avatar, nickname, gender and age) into a vertical list and shows one action
 * button per row, chosen by the row's relationship to the user. Clicks on a row or on an action
 * button pass the row and its bound position to a FriendsAdapterListener set by the hosting
 * screen. Both FriendsListActivity and SearchActivity use this adapter. Rows live in the public
 * items list: hosts read it by position, addItems grows it without duplicates and clearItems
 * empties it.
 */
package com.lorvenia.dotgethersport.business.main.mine.friends;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.support.bean.FriendsListBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;

public class FriendsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private FriendsAdapterListener listener;
    /**
     * Public so that hosts can look up a row by the position passed to the listener callbacks.
     */
    public ArrayList<FriendsListBean.Results> items;

    public FriendsListAdapter(Activity activity) {
        this.activity = activity;
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friends_list, parent, false);
        return new FriendsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Click listeners are set anew on each bind and capture this row and this position, so a
        // recycled view never keeps an earlier row's callbacks.
        final FriendsListBean.Results row = items.get(position);
        ImageLoader.load(activity, row.profile.avatar, ((FriendsViewHolder) holder).avatarView);
        ((FriendsViewHolder) holder).nameView.setText(row.profile.nickname);
        // "0" is shown as female and "1" as male. Any other value shows no gender, so a recycled
        // row keeps no earlier member's.
        switch (row.profile.gender) {
            case "0":
                ((FriendsViewHolder) holder).genderView.setText(R.string.female);
                ((FriendsViewHolder) holder).genderView.setTextColor(0xFFF7669A);
                break;
            case "1":
                ((FriendsViewHolder) holder).genderView.setText(R.string.male);
                ((FriendsViewHolder) holder).genderView.setTextColor(0xFF2EA8E7);
                break;
            default:
                ((FriendsViewHolder) holder).genderView.setText("");
                break;
        }

        ((FriendsViewHolder) holder).ageView.setText(row.profile.age);

        ((FriendsViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before setListener has been called does nothing.
                if (listener != null) {
                    listener.onProfileClick(row, position);
                }
            }
        });

        ((FriendsViewHolder) holder).friendAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onUnfollowFriendClick(row, position);
                }
            }
        });

        ((FriendsViewHolder) holder).followeeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onUnfollowFolloweeClick(row, position);
                }
            }
        });

        ((FriendsViewHolder) holder).followerAction.setOnClickListener(new View.OnClickListener() {
            // Rows marked "follower" and rows marked "unrelated" both show this follow button, so
            // this callback serves both cases. A relationship outside the four known values leaves
            // the three buttons as the recycled view last had them.
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFollowClick(row, position);
                }
            }
        });

        // Show the action button that matches the current relationship
        if(row.relationship.equals("friend")){
            ((FriendsViewHolder) holder).friendAction.setVisibility(View.VISIBLE);
            ((FriendsViewHolder) holder).followeeAction.setVisibility(View.GONE);
            ((FriendsViewHolder) holder).followerAction.setVisibility(View.GONE);
        }else if(row.relationship.equals("followee")){
            ((FriendsViewHolder) holder).friendAction.setVisibility(View.GONE);
            ((FriendsViewHolder) holder).followeeAction.setVisibility(View.VISIBLE);
            ((FriendsViewHolder) holder).followerAction.setVisibility(View.GONE);
        }else if(row.relationship.equals("follower")){
            ((FriendsViewHolder) holder).friendAction.setVisibility(View.GONE);
            ((FriendsViewHolder) holder).followeeAction.setVisibility(View.GONE);
            ((FriendsViewHolder) holder).followerAction.setVisibility(View.VISIBLE);
        }else if(row.relationship.equals("unrelated")){
            ((FriendsViewHolder) holder).friendAction.setVisibility(View.GONE);
            ((FriendsViewHolder) holder).followeeAction.setVisibility(View.GONE);
            ((FriendsViewHolder) holder).followerAction.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(FriendsAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Appends only rows that are not already held. contains relies on Results.equals, so what
     * counts as a duplicate depends on that class. A null newItems changes nothing and sends no
     * notify. The check scans the held list for every new row, so the cost is n·m for n held and m
     * new rows.
     */
    public void addItems(ArrayList<FriendsListBean.Results> newItems) {
        if (items != null && newItems != null) {
            for (FriendsListBean.Results row : newItems) {
                if (!items.contains(row)) {
                    items.add(row);
                }
            }
            // A full notify rather than a range insert, so every visible row is bound again.
            notifyDataSetChanged();
        }
    }

    /**
     * Hosts call this at the start of every refresh, so the positions of the new rows restart at
     * 0.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their
     * content.
     */
    public class FriendsViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public ImageView avatarView;
        public TextView nameView;
        public ImageTextView genderView;
        public TextView ageView;
        public LinearLayout friendAction;
        public LinearLayout followeeAction;
        public LinearLayout followerAction;

        public FriendsViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_item_friends_list_container);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_item_friends_list_image);
            nameView = (TextView) itemView.findViewById(R.id.tv_item_friends_list_name);
            genderView = (ImageTextView) itemView.findViewById(R.id.itv_item_friends_list_gender);
            ageView = (TextView) itemView.findViewById(R.id.tv_item_friends_list_age);
            friendAction = (LinearLayout) itemView.findViewById(R.id.ll_item_friends_list_friends);
            followeeAction = (LinearLayout) itemView.findViewById(R.id.ll_item_friends_list_followed);
            followerAction = (LinearLayout) itemView.findViewById(R.id.ll_item_friends_list_followers);
        }
    }

    /**
     * Each callback receives the row and its bound position. The hosts use the position to index
     * items.
     */
    public interface FriendsAdapterListener {
        void onProfileClick(FriendsListBean.Results row, int position);
        void onUnfollowFriendClick(FriendsListBean.Results row, int position);
        void onUnfollowFolloweeClick(FriendsListBean.Results row, int position);
        void onFollowClick(FriendsListBean.Results row, int position);
    }
}
