/*
 * Fills a photo grid in a RecyclerView, one item_moments_album cell per
 * MomentsAlbumListBean.Results, loaded as a thumbnail. addData appends to the public data list and
 * clear empties it, each with notifyDataSetChanged. A tap passes the tapped image view and the
 * bind-time index to the listener, which can use that index to read the photo from data.
 */
package com.lorvenia.dotgethersport.business.main.mine.moments;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.MomentsAlbumListBean;
import com.lorvenia.dotgethersport.util.image.ImageLoader;

import java.util.ArrayList;

/**
 * The member's photo album, one photo a cell; a tap hands the cell and its index in data to the
 * listener.
 */
public class MomentsAlbumAdapter extends RecyclerView.Adapter<MomentsAlbumAdapter.AlbumViewHolder> {

    /**
     * Context for ImageLoader.loadThumbnail.
     */
    private Activity activity;
    /**
     * Public because MomentsAlbumActivity reads the tapped photo from it.
     */
    public ArrayList<MomentsAlbumListBean.Results> data;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    public MomentsAlbumAdapter(Activity activity) {
        this.activity = activity;
        data = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list is ignored. New photos go after the existing ones, so indices already handed out
     * stay valid until clear.
     */
    public void addData(ArrayList<MomentsAlbumListBean.Results> data) {
        if (data == null) {
            return;
        }
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moments_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, final int position) {
        // Uses the thumbnail loader instead of the full-size load.
        ImageLoader.loadThumbnail(activity, data.get(position).url, holder.image);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // v is the cell's ImageView; position indexes data as it was at bind time.
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public AlbumViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.iv_item_moments_album);
        }
    }
}
