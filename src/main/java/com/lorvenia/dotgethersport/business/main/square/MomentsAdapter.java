/*
 * Binds a list of MomentsBean posts to item_square_list rows in a RecyclerView. The owning screen
 * fills the public moments list through addMoments or clearMoments, and each call refreshes the
 * whole list. The owner also supplies an OnMomentActionListener that receives row taps and like
 * taps. For each row, onBindViewHolder picks one of three photo layouts by photo count, formats
 * the timestamp and colours the like controls by is_like. Photo taps go straight to
 * Navigator.openImage rather than through the listener.
 */
package com.lorvenia.dotgethersport.business.main.square;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.business.main.mine.moments.PhotoAdapter;
import com.lorvenia.dotgethersport.support.bean.MomentsBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MomentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;

    /**
     * Public so the host fragment can read and change beans in place. The constructor creates it,
     * and changes to it show only after a notify call.
     */
    public ArrayList<MomentsBean> moments;

    private OnMomentActionListener listener;

    /**
     * Callbacks are optional: every click handler checks for a null listener and then does
     * nothing.
     */
    public interface OnMomentActionListener {
        void onItemClick(MomentsBean momentsBean, int index);

        void onLikeClick(MomentsBean momentsBean);
    }

    public MomentsAdapter(Activity activity) {
        this.activity = activity;
        moments = new ArrayList<>();
    }

    public void setListener(OnMomentActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_square_list, parent, false);
        return new MomentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Beans must have non-null member, member.profile and photos, because they are read
        // without checks.
        final MomentsBean moment = moments.get(position);

        ImageLoader.loadAvatar(activity, moment.member.profile.avatar,
                ((MomentsViewHolder) holder).avatar);
        ((MomentsViewHolder) holder).nameView.setText(moment.member.profile.nickname);
        ((MomentsViewHolder) holder).timeView.setText(formatTime(moment.created_time));

        ((MomentsViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // position is the adapter index captured when this row was bound, not one read
                    // again at click time.
                    listener.onItemClick(moment, position);
                }
            }
        });

        ((MomentsViewHolder) holder).contentView.setText(moment.content);

        // Two or more photos go into a three-column grid, exactly one goes into the single
        // ImageView, and none hides both. Each branch sets both visibilities because a recycled
        // row keeps the previous row's state.
        if (moment.photos.size() > 1) {
            ((MomentsViewHolder) holder).albumView.setVisibility(View.VISIBLE);
            ((MomentsViewHolder) holder).imageView.setVisibility(View.GONE);

            // A new PhotoAdapter is built on every bind, so a recycled grid never shows the
            // previous row's photos.
            PhotoAdapter albumAdapter = new PhotoAdapter(activity);
            ((MomentsViewHolder) holder).albumView.setAdapter(albumAdapter);
            albumAdapter.setOnPhotoClickListener(new PhotoAdapter.OnPhotoClickListener() {
                @Override
                public void onPhotoClick(String url) {
                    Navigator.openImage(activity, url);
                }
            });
            albumAdapter.setPhotos(moment.photos);
        } else if (moment.photos.size() == 1) {
            ((MomentsViewHolder) holder).albumView.setVisibility(View.GONE);
            ((MomentsViewHolder) holder).imageView.setVisibility(View.VISIBLE);

            ImageLoader.load(activity, moment.photos.get(0).url,
                    ((MomentsViewHolder) holder).imageView);
        } else {
            ((MomentsViewHolder) holder).albumView.setVisibility(View.GONE);
            ((MomentsViewHolder) holder).imageView.setVisibility(View.GONE);
        }

        ((MomentsViewHolder) holder).likeCountView.setText("" + moment.like_count);

        ((MomentsViewHolder) holder).commentCountView.setText(moment.comment_count);

        if (TextUtils.isEmpty(moment.location)) {
            ((MomentsViewHolder) holder).locationContainer.setVisibility(View.GONE);
        } else {
            ((MomentsViewHolder) holder).locationContainer.setVisibility(View.VISIBLE);
            ((MomentsViewHolder) holder).locationView.setText(moment.location);
        }

        ((MomentsViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single-image viewer opens only when a listener is set, although the listener
                // itself is not called. With no photos the view is GONE, so a tap cannot reach
                // photos.get(0).
                if (listener != null) {
                    Navigator.openImage(activity, moment.photos.get(0).url);
                }
            }
        });

        // Liked posts use color_text_4 for both the like icon and the count; other posts use
        // color_text_3.
        if (moment.is_like) {
            ((MomentsViewHolder) holder).likeButton
                    .setTextColor(activity.getResources().getColor(R.color.color_text_4));
            ((MomentsViewHolder) holder).likeCountView
                    .setTextColor(activity.getResources().getColor(R.color.color_text_4));
        } else {
            ((MomentsViewHolder) holder).likeButton
                    .setTextColor(activity.getResources().getColor(R.color.color_text_3));
            ((MomentsViewHolder) holder).likeCountView
                    .setTextColor(activity.getResources().getColor(R.color.color_text_3));
        }

        ((MomentsViewHolder) holder).likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Both the like icon and the like count forward to onLikeClick with the same
                    // bean.
                    listener.onLikeClick(moment);
                }
            }
        });

        ((MomentsViewHolder) holder).likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLikeClick(moment);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    public void addMoments(ArrayList<MomentsBean> moments) {
        // A null argument or a null list is ignored without a refresh.
        if (this.moments == null || moments == null) {
            return;
        }

        for (MomentsBean moment : moments) {
            // Duplicates are dropped using MomentsBean.equals, so a page that overlaps the list
            // keeps the first copy and its order. Each check scans the whole list.
            if (!this.moments.contains(moment)) {
                this.moments.add(moment);
            }
        }

        notifyDataSetChanged();
    }

    public void clearMoments() {
        this.moments.clear();
        notifyDataSetChanged();
    }

    /**
     * Turns a timestamp string in seconds into a month/day label in the default locale and time
     * zone; for example "1500000000" becomes 1500000000000 ms. A null time becomes "null000" and,
     * like any text that is not all digits, makes Long.valueOf throw NumberFormatException.
     */
    private String formatTime(String time) {
        // The server sends seconds; append three zeros to get milliseconds.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(time).append("000");

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
        long millis = Long.valueOf(stringBuffer.toString());
        return dateFormat.format(new Date(millis));
    }

    /**
     * Non-static so it can use the adapter's activity to build the album grid. Its views are
     * looked up once per inflated row and reused across binds.
     */
    public class MomentsViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;

        public ImageView avatar;

        public TextView nameView;

        public TextView timeView;

        public TextView contentView;

        public RecyclerView albumView;

        public ImageView imageView;

        public ImageTextView likeButton;

        public TextView likeCountView;

        public TextView commentCountView;

        public LinearLayout locationContainer;

        public TextView locationView;

        public MomentsViewHolder(View view) {
            super(view);

            container = (LinearLayout)
                    view.findViewById(R.id.ll_item_moments_list_container);
            avatar = (ImageView)
                    view.findViewById(R.id.iv_item_moments_list_avatar);
            nameView = (TextView)
                    view.findViewById(R.id.tv_item_moments_list_name);
            timeView = (TextView)
                    view.findViewById(R.id.tv_item_moments_list_time);
            contentView = (TextView)
                    view.findViewById(R.id.tv_item_moments_list_content);
            albumView = (RecyclerView)
                    view.findViewById(R.id.rv_item_moments_list_album);
            // Three columns, vertical, not reversed; this is set once per row view rather than on
            // every bind.
            albumView.setLayoutManager(new GridLayoutManager(
                    activity, 3, GridLayoutManager.VERTICAL, false));
            imageView = (ImageView)
                    view.findViewById(R.id.iv_item_moments_list_image);
            likeButton = (ImageTextView)
                    view.findViewById(R.id.itv_item_moments_list_like);
            likeCountView = (TextView)
                    view.findViewById(R.id.tv_item_moments_list_like);
            commentCountView = (TextView)
                    view.findViewById(R.id.tv_item_moments_list_comment);
            locationContainer = (LinearLayout)
                    view.findViewById(R.id.ll_item_moments_list_location_container);
            locationView = (TextView)
                    view.findViewById(R.id.tv_item_moments_list_location);
        }
    }
}
