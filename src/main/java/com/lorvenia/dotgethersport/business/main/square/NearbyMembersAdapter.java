/*
 * Binds a list of ProfileBean members into rows showing avatar, nickname, a gender label and the
 * distance text. The list starts empty and setData swaps it wholesale, then triggers a full
 * rebind. Taps on a row's container go to the single listener. That listener is read at tap time,
 * so it may be set before or after binding.
 */
package com.lorvenia.dotgethersport.business.main.square;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;

/**
 * The members of one map cluster, shown side by side in the nearby-people popup. A tap on a member
 * reports that member through OnMemberClickListener.
 */
public class NearbyMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only as the context for loading avatars through ImageLoader.
     */
    private Activity activity;
    private OnMemberClickListener listener;
    /**
     * Starts as an empty list, so getItemCount is 0 until setData is called.
     */
    private ArrayList<ProfileBean> members;

    public NearbyMembersAdapter(Activity act) {
        activity = act;
        members = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_members, parent, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ProfileBean member = members.get(position);
        MemberViewHolder memberHolder = (MemberViewHolder) holder;
        ImageLoader.loadAvatar(activity, member.profile.avatar, memberHolder.avatarView);
        memberHolder.nameView.setText(member.profile.nickname);
        // Gender "0" shows the female label and "1" the male label, each with its own text color.
        // Any other value leaves the label's text and color untouched.
        switch (member.profile.gender) {
            case "0":
                memberHolder.genderView.setText(R.string.female);
                memberHolder.genderView.setTextColor(0xFFF7669A);
                break;
            case "1":
                memberHolder.genderView.setText(R.string.male);
                memberHolder.genderView.setTextColor(0xFF2EA8E7);
                break;
            default:
                break;
        }
        memberHolder.distanceView.setText(member.distance);
        // A new listener is attached on every bind, so a row reports the member and position of
        // its latest bind. Taps made while no listener is set do nothing.
        memberHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMemberClick(member, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * The passed list is kept as the adapter's own, not copied, so later changes the caller makes
     * to it appear after the next notify.
     */
    public void setData(ArrayList<ProfileBean> data) {
        members = data;
        notifyDataSetChanged();
    }

    public void setOnMemberClickListener(OnMemberClickListener lst) {
        listener = lst;
    }

    /**
     * Looks up the five row views once per inflated row, so each bind only sets their content.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public ImageView avatarView;
        public TextView nameView;
        public ImageTextView genderView;
        public TextView distanceView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_item_nearby_members_container);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_item_nearby_members_avatar);
            nameView = (TextView) itemView.findViewById(R.id.tv_item_nearby_members_name);
            genderView = (ImageTextView) itemView.findViewById(R.id.itv_item_nearby_members_gender);
            distanceView = (TextView) itemView.findViewById(R.id.tv_item_nearby_members_distance);
        }
    }

    /**
     * index is the adapter position the row had when it was bound.
     */
    public interface OnMemberClickListener {
        void onMemberClick(ProfileBean profileBean, int index);
    }
}
