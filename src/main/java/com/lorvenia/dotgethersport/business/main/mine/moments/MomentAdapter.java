/*
 * Lists the member's own moments in a RecyclerView, using item_my_moments_list rows. addData
 * appends to the adapter's list and clear empties it, each followed by a full
 * notifyDataSetChanged. onBindViewHolder fills the date through formatTime, the text, an optional
 * first photo and the two counts. It also sets a row listener and a menu-button listener that
 * capture the moment and its bind-time index.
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
import com.lorvenia.dotgethersport.support.bean.MomentsBean;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The member's own moments: date, text, the first photo and the counts. A tap on the row goes to
 * onItemClick; the menu button hands its own view to onMenuClick, where the popup is anchored.
 */
public class MomentAdapter extends RecyclerView.Adapter<MomentAdapter.MomentViewHolder> {

    /**
     * Context for ImageLoader photo loads.
     */
    private Activity activity;
    private ArrayList<MomentsBean> moments;
    private MomentListener listener;

    public interface MomentListener {
        void onItemClick(MomentsBean moment, int position);

        void onMenuClick(MomentsBean moment, View view, int position);
    }

    public MomentAdapter(Activity activity) {
        this.activity = activity;
        moments = new ArrayList<>();
    }

    public void setListener(MomentListener listener) {
        this.listener = listener;
    }

    /**
     * Null is ignored. Each call appends, so a refresh needs clear before addData.
     */
    public void addData(ArrayList<MomentsBean> moments) {
        if (moments == null) {
            return;
        }
        this.moments.addAll(moments);
        notifyDataSetChanged();
    }

    public void clear() {
        moments.clear();
        notifyDataSetChanged();
    }

    @Override
    public MomentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_moments_list, parent, false);
        return new MomentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MomentViewHolder holder, final int position) {
        final MomentsBean moment = moments.get(position);
        // formatTime builds a new SimpleDateFormat on every bind.
        holder.timeView.setText(formatTime(moment.created_time));
        holder.contentView.setText(moment.content);
        // Only the first photo is shown. Visibility is set in both branches because holders are
        // recycled; otherwise a row with no photos could keep showing the previous row's image.
        if (moment.photos != null && moment.photos.size() > 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            ImageLoader.load(activity, moment.photos.get(0).url, holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        // A fixed label is joined to the number, so a like_count of 3 shows as "喜欢 3".
        holder.likeCountView.setText("喜欢 " + moment.like_count);
        holder.commentCountView.setText("评论 " + moment.comment_count);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(moment, position);
                }
            }
        });
        // holder.menuButton is the same view as v; it is passed on so the listener can anchor a
        // popup to it.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMenuClick(moment, holder.menuButton, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    /**
     * created_time is epoch seconds as a string, shown as month and day.
     */
    private String formatTime(String time) {
        // Appending "000" turns seconds into milliseconds: "1500000000" becomes 1500000000000.
        // Long.valueOf throws NumberFormatException for a null time, which becomes "null000", and
        // for any string that is not all digits. The date is formatted in the device's default
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
        return dateFormat.format(new Date(Long.valueOf(time + "000")));
    }

    public class MomentViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView timeView;
        public TextView contentView;
        public ImageView imageView;
        public TextView likeCountView;
        public TextView commentCountView;
        public ImageTextView menuButton;

        public MomentViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.ll_item_my_moments_container);
            timeView = (TextView) view.findViewById(R.id.tv_item_my_moments_time);
            contentView = (TextView) view.findViewById(R.id.tv_item_my_moments_content);
            imageView = (ImageView) view.findViewById(R.id.iv_item_my_moments_image);
            likeCountView = (TextView) view.findViewById(R.id.tv_item_my_moments_like);
            commentCountView = (TextView) view.findViewById(R.id.tv_item_my_moments_comment);
            menuButton = (ImageTextView) view.findViewById(R.id.itv_item_my_moments_menu);
        }
    }
}
