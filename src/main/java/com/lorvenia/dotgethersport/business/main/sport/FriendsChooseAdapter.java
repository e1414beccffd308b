/*
 * Lists members as rows showing avatar, nickname, a colored gender label and age. Taps on a row's
 * container reach an OnMemberClickListener along with the member and position. The public members
 * list grows through addMembers, which skips entries already present, and clearMembers empties it;
 * each change redraws every row. A fresh click listener is attached at each bind and captures the
 * member bound there.
 */
package com.lorvenia.dotgethersport.business.main.sport;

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
import com.lorvenia.dotgethersport.support.bean.MemberBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;
import java.util.Iterator;

public class FriendsChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    public ArrayList<MemberBean> members;

    public FriendsChooseAdapter(Activity activity) {
        this.activity = activity;
        members = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_friends_choose_list,viewGroup,false);
        return new FriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Final so the click listener created below can capture this member. That listener also
        // captures position as it was at bind time.
        final MemberBean member  = members.get(position);
        ImageLoader.loadAvatar(activity, member.profile.avatar, ((FriendsViewHolder)viewHolder).avatarView);
        ((FriendsViewHolder)viewHolder).nicknameView.setText(member.profile.nickname);
        // Gender is a string code: "0" is female in pink, "1" is male in blue. Any other value
        // shows no gender.
        switch (member.profile.gender){
            case "0":{
                ((FriendsViewHolder)viewHolder).genderView.setText(R.string.female);
                ((FriendsViewHolder)viewHolder).genderView.setTextColor(0xfff7669a);
            }break;
            case "1":{
                ((FriendsViewHolder)viewHolder).genderView.setText(R.string.male);
                ((FriendsViewHolder)viewHolder).genderView.setTextColor(0xff2ea8e7);
            }break;
            // Clearing the text keeps a recycled row from showing a previous member's gender.
            default:{
                ((FriendsViewHolder)viewHolder).genderView.setText("");
            }break;
        }
        ((FriendsViewHolder)viewHolder).ageView.setText(member.profile.age);
        ((FriendsViewHolder)viewHolder).container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at tap time, so one set after binding still receives
                // taps; while it is null, taps do nothing.
                if(listener!=null){
                    listener.onMemberClick(member, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public class FriendsViewHolder extends RecyclerView.ViewHolder{

        public LinearLayout container;
        public ImageTextView selectView;
        public ImageView avatarView;
        public TextView nicknameView;
        public ImageTextView genderView;
        public TextView ageView;

        public FriendsViewHolder(View view){
            super(view);
            container = view.findViewById(R.id.ll_item_friends_choose_list_container);
            selectView = view.findViewById(R.id.itv_item_friends_choose_list_select);
            avatarView = view.findViewById(R.id.iv_item_friends_choose_list_image);
            nicknameView = view.findViewById(R.id.tv_item_friends_choose_list_name);
            genderView = view.findViewById(R.id.itv_item_friends_choose_list_gender);
            ageView = view.findViewById(R.id.tv_item_friends_choose_list_age);
        }
    }

    public interface OnMemberClickListener{
        public void onMemberClick(MemberBean member, int position);
    }

    private OnMemberClickListener listener;

    /**
     * Replaces any earlier listener; one listener serves all rows.
     */
    public void setOnMemberClickListener(OnMemberClickListener listener){
        this.listener = listener;
    }

    /**
     * Appends members not already present by equals, in order, then redraws. Null input is
     * ignored. Example: [A] plus [A, B] gives [A, B].
     */
    public void addMembers(ArrayList<MemberBean> items){
        if(members!=null&&items!=null){
            Iterator<MemberBean> i = items.iterator();
            while(i.hasNext()){
                MemberBean memberBean = i.next();
                if(!members.contains(memberBean)){
                    members.add(memberBean);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list and redraws, so no rows remain.
     */
    public void clearMembers(){
        members.clear();
        notifyDataSetChanged();
    }
}
