/*
 * Shows the images picked for a party or a moment in a RecyclerView of item_add_party_image tiles.
 * setData adopts the caller's list, in which an item with isAdd set becomes the plus tile and
 * every other item shows its path and a delete button. Taps report the bean and the holder's
 * current adapter position, so the caller edits its own list and calls setData again.
 */
package com.lorvenia.dotgethersport.business.main.sport.add;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.AddPartyImageBean;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;

/**
 * The images picked for a party or a moment, in a row. The add tile (isAdd) shows a plus; every
 * other item shows its local image and a delete button.
 */
public class AddPartyImageAdapter extends RecyclerView.Adapter<AddPartyImageAdapter.ImageViewHolder> {

    /**
     * Context for ImageLoader when loading local images.
     */
    private Activity activity;
    private ArrayList<AddPartyImageBean> data;
    private AddPartyImageListener listener;

    public interface AddPartyImageListener {
        void onItemClick(AddPartyImageBean item, int position);

        void onItemDelete(AddPartyImageBean item, int position);
    }

    public AddPartyImageAdapter(Activity activity) {
        this.activity = activity;
        data = new ArrayList<>();
    }

    /**
     * Keeps the caller's list by reference, not a copy. Null is allowed because getItemCount then
     * returns 0.
     */
    public void setData(ArrayList<AddPartyImageBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setListener(AddPartyImageListener listener) {
        this.listener = listener;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_party_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        final AddPartyImageBean bean = data.get(position);
        // All three visibilities are set in both branches because a recycled holder may have shown
        // the other kind of tile before.
        if (bean.isAdd) {
            holder.addView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
        } else {
            holder.addView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.deleteView.setVisibility(View.VISIBLE);
            ImageLoader.load(activity, bean.path, holder.imageView);
        }

        // The add tile also reports onItemClick, so the listener tells the two kinds apart with
        // item.isAdd.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition is read at tap time, so after removals it gives the
                    // current index. It can be RecyclerView.NO_POSITION (-1) while a change is
                    // still waiting for layout.
                    listener.onItemClick(bean, holder.getAdapterPosition());
                }
            }
        });
        // The delete button is GONE on the add tile, so onItemDelete only ever reaches image
        // items. Its own listener takes the tap, so itemView's onItemClick does not also fire.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemDelete(bean, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView addView;
        public ImageTextView deleteView;

        public ImageViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.iv_item_add_party_image);
            addView = (TextView) view.findViewById(R.id.tv_item_add_party_image_add);
            deleteView = (ImageTextView) view.findViewById(R.id.itv_item_add_party_image_delete);
        }
    }
}
