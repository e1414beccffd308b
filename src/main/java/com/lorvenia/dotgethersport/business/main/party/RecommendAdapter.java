/*
 * Lists recommended parties as clickable cards showing a cover, the host's nickname, title, start
 * date and location. Binding tags each row with its position, and the adapter, as the click
 * handler for every row, passes that position to a RecommendClickListener. The public items list
 * grows through addItems, which skips entries already present, and clear empties it; both redraw
 * the whole list. Start times arrive as second-based strings, and formatStartTime turns them into
 * a month and day label.
 */
package com.lorvenia.dotgethersport.business.main.party;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    public ArrayList<PartyDetailBean> items;

    public RecommendAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recommend, viewGroup, false);
        // Every row shares this adapter as its click handler; the row is identified by the
        // position tag set in onBindViewHolder.
        view.setOnClickListener(this);
        return new RecommendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Reset on each bind so a recycled row reports its current position when clicked.
        viewHolder.itemView.setTag(position);

        PartyDetailBean partyDetailBean = items.get(position);

        // The cover falls back to the first gallery image. With no cover and an empty image list,
        // a null url clears whatever a recycled row showed.
        if(TextUtils.isEmpty(partyDetailBean.cover)){
            if(partyDetailBean.image.size()>0){
                ImageLoader.loadThumbnail(context, partyDetailBean.image.get(0).image, ((RecommendViewHolder) viewHolder).cover);
            }else{
                ImageLoader.loadThumbnail(context, null, ((RecommendViewHolder) viewHolder).cover);
            }
        }else{
            ImageLoader.loadThumbnail(context, partyDetailBean.cover, ((RecommendViewHolder) viewHolder).cover);
        }
        ((RecommendViewHolder) viewHolder).nameView.setText(partyDetailBean.member.profile.nickname);
        ((RecommendViewHolder) viewHolder).titleView.setText(partyDetailBean.title);
        ((RecommendViewHolder) viewHolder).timeView.setText(formatStartTime(partyDetailBean.start_time));
        ((RecommendViewHolder) viewHolder).addressView.setText(partyDetailBean.location);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class RecommendViewHolder extends RecyclerView.ViewHolder{

        public ImageView cover;

        public TextView nameView;

        public TextView titleView;

        public TextView timeView;

        public TextView addressView;

        public RecommendViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.iv_item_recommend_cover);
            nameView = view.findViewById(R.id.tv_item_recommend_name);
            titleView = view.findViewById(R.id.tv_item_recommend_title);
            timeView = view.findViewById(R.id.tv_item_recommend_time);
            addressView = view.findViewById(R.id.tv_item_recommend_address);
        }
    }

    @Override
    public void onClick(View v) {
        if(itemClickListener!=null){
            // Unboxes the Integer tag. Clicks are dropped when no listener is registered.
            itemClickListener.onItemClick(v,(int)v.getTag());
        }
    }

    private RecommendClickListener itemClickListener;

    public interface RecommendClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(RecommendClickListener listener){
        itemClickListener=listener;
    }

    /**
     * Merges data into items in order, skipping any entry already contained as equals judges it,
     * then redraws all rows. Null data changes nothing and sends no notification.
     */
    public void addItems(ArrayList<PartyDetailBean> data){
        if(items!=null&&data!=null){
            Iterator<PartyDetailBean> i = data.iterator();
            while(i.hasNext()){
                PartyDetailBean item = i.next();
                if(!items.contains(item)){
                    items.add(item);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list and redraws, so getItemCount reports 0.
     */
    public void clear(){
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The conversion is plain string concatenation: "1500000000" becomes "1500000000000", which
     * Long.valueOf parses as milliseconds for Date. A string that is not all digits makes
     * Long.valueOf throw NumberFormatException. The date is formatted in the device's default time
     * zone and shows only month and day.
     */
    private String formatStartTime(String start){
        //时间戳由秒转为毫秒
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(start);
        stringBuffer.append("000");
        //创建一个格式化日期对象
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        long dateTime = Long.valueOf(stringBuffer.toString());
        return sdf.format(new Date(dateTime));
    }

}
