/*
 * A ViewPager adapter that shows one full image per page from its public images list.
 * instantiateItem inflates each page, loads its image through ImageLoader and attaches it to the
 * container. That same view is returned as the page key, which is why isViewFromObject compares by
 * identity and destroyItem removes the object directly.
 */
package com.lorvenia.dotgethersport.business.main.party;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;

import java.util.ArrayList;
import java.util.Iterator;

public class ImagePagerAdapter extends PagerAdapter {

    private Activity activity;
    public ArrayList<PartyDetailBean.ImageDetail> images;

    public ImagePagerAdapter(Activity activity){
        this.activity = activity;
        images = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent, so the view is added to the container by hand below; the pager
        // expects instantiateItem to do that.
        View view = View.inflate(activity, R.layout.item_party_detail_image, null);
        ImageView imageView = view.findViewById(R.id.iv_item_party_detail);
        ImageLoader.load(activity, images.get(position).image, imageView);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    /**
     * Appends images not already present by equals and notifies the pager. Null input does
     * nothing.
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
     * Empties the list so getCount returns 0 before the pager is notified.
     */
    public void clearImages(){
        images.clear();
        notifyDataSetChanged();
    }
}
