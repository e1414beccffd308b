/*
 * A RecyclerView adapter that inflates one row per member held in its public members list. The
 * list starts empty and grows only through addMembers, and the item count follows its size.
 */
package com.lorvenia.dotgethersport.business.main.party;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.MemberBean;

import java.util.ArrayList;
import java.util.Iterator;

public class CharmListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    public ArrayList<MemberBean> members;

    public CharmListAdapter(Activity activity) {
        this.activity = activity;
        members = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params. RecyclerView then attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_charm_list,viewGroup,false);
        return new CharmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MemberBean member  = members.get(position);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Appends each incoming member the list does not already contain, as the bean's equals judges
     * it, keeping order, then redraws every row. A null argument changes nothing and sends no
     * notification; an empty one still redraws. Example: holding [A, B] and given [B, C] leaves
     * [A, B, C].
     */
    public void addMembers(ArrayList<MemberBean> items){
        if(members!=null&&items!=null){
            Iterator<MemberBean> i = items.iterator();
            while(i.hasNext()){
                MemberBean item = i.next();
                if(!members.contains(item)){
                    members.add(item);
                }
            }
            notifyDataSetChanged();
        }
    }

    public class CharmViewHolder extends RecyclerView.ViewHolder{

        public CharmViewHolder(View view) {
            super(view);
        }
    }
}
