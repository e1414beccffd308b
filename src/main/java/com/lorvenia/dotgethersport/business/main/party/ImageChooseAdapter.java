/*
 * Shows image thumbnails the user can pick from, tracking picks as adapter positions in
 * selectedPositions. Each bind stores the row's position in the item view's tag and labels the row
 * chosen or not from that list. A click on any row reads the tag back and forwards it to the
 * registered ImageChooseListener. selectPosition and deselectPosition edit the selection and
 * redraw every row, so the labels follow it.
 */
package com.lorvenia.dotgethersport.business.main.party;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageChooseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    private Context context;
    public ArrayList<PartyDetailBean.ImageDetail> images;
    public ArrayList<Integer> selectedPositions;

    public ImageChooseAdapter(Context context){
        this.context = context;
        images = new ArrayList<>();
        selectedPositions = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_image_choose,viewGroup,false);
        // One handler, the adapter itself, serves all rows; the row is told apart by its tag, not
        // by its holder.
        view.setOnClickListener(this);
        return new ImageChooseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Rebinding a recycled row overwrites the tag, so a click reports the position the row
        // shows now.
        viewHolder.itemView.setTag(position);
        ImageLoader.loadThumbnail(context, images.get(position).image, ((ImageChooseViewHolder)viewHolder).image);
        // contains boxes the int and compares Integer values, so position 3 matches a stored 3.
        if(selectedPositions.contains(position)){
            ((ImageChooseViewHolder)viewHolder).selectView.setText(R.string.choose);
        }else{
            ((ImageChooseViewHolder)viewHolder).selectView.setText(R.string.choose_not);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class ImageChooseViewHolder extends RecyclerView.ViewHolder{

        public ImageView image;

        public ImageTextView selectView;

        public ImageChooseViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_item_image);
            selectView = view.findViewById(R.id.itv_item_choose);
        }
    }

    @Override
    public void onClick(View v) {
        if(itemClickListener!=null){
            // The tag is the Integer set in onBindViewHolder, unboxed by the cast. With no
            // listener set, clicks are ignored.
            itemClickListener.onItemClick(v,(int)v.getTag());
        }
    }

    private ImageChooseListener itemClickListener;

    public interface ImageChooseListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(ImageChooseListener listener){
        itemClickListener=listener;
    }

    /**
     * Appends images not already present by equals, in order, then redraws. Null input changes
     * nothing and sends no notification.
     */
    public void addImages(ArrayList<PartyDetailBean.ImageDetail> items){
        if(images!=null&&items!=null){
            Iterator<PartyDetailBean.ImageDetail> i = items.iterator();
            while(i.hasNext()){
                PartyDetailBean.ImageDetail item = i.next();
                if(!images.contains(item)){
                    images.add(item);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Appends the position to the selection and redraws all rows, so that row's label switches to
     * chosen.
     */
    public void selectPosition(int position){
        selectedPositions.add(position);
        notifyDataSetChanged();
    }

    public void deselectPosition(int position){
        // The index is searched by hand because remove(int) on this list removes by index, not by
        // value. With [5, 2], remove(2) would be out of range, while this loop finds index 1 for
        // value 2. Only the first match is removed. An absent position leaves the list unchanged
        // but still redraws.
        int index = -1;
        for(int i = 0; i < selectedPositions.size(); i++){
            if(position == selectedPositions.get(i)){
                index = i;
                break;
            }
        }
        if(index!=-1){
            selectedPositions.remove(index);
        }
        notifyDataSetChanged();
    }
}
