/*
 * Shows one moment's photos as thumbnails in a RecyclerView grid of item_photo cells. setPhotos
 * swaps in the caller's list and rebinds. Each bind captures the photo so that a tap reports its
 * URL rather than an index.
 */
package com.lorvenia.dotgethersport.business.main.mine.moments;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.MomentsBean;
import com.lorvenia.dotgethersport.util.image.ImageLoader;

import java.util.ArrayList;

/**
 * A moment's photos in a grid; a tap hands the photo's URL to the listener.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    private Activity activity;
    private ArrayList<MomentsBean.Photo> photos;
    private OnPhotoClickListener listener;

    public interface OnPhotoClickListener {
        void onPhotoClick(String url);
    }

    public PhotoAdapter(Activity activity) {
        this.activity = activity;
        photos = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself rather than a copy. Later changes to it show up on the next
     * notify, and null is allowed because getItemCount treats it as empty.
     */
    public void setPhotos(ArrayList<MomentsBean.Photo> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // The photo is captured so the click reports its URL rather than a position.
        final MomentsBean.Photo photo = photos.get(position);
        ImageLoader.loadThumbnail(activity, photo.url, holder.image);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoClick(photo.url);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list from setPhotos gives zero cells instead of a NullPointerException.
        return photos == null ? 0 : photos.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public PhotoViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.iv_item_photo);
        }
    }
}
