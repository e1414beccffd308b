/*
 * Pages a list of integer image values through a ViewPager, inflating one item_banner view per
 * page and loading its image through ImageLoader. instantiateItem adds the page view to the
 * container and returns that same view as the page key. That is why isViewFromObject compares by
 * identity, and why destroyItem casts the key back to a View to remove it.
 */
package com.lorvenia.dotgethersport.business.account;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.image.ImageLoader;

import java.util.ArrayList;

public class BannerAdapter extends PagerAdapter {

    private BannerActivity activity;

    public ArrayList<Integer> images;

    public BannerAdapter(BannerActivity activity, ArrayList<Integer> images) {
        this.activity = activity;
        this.images = images;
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
        View itemView = View.inflate(activity, R.layout.item_banner, null);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_item_banner);

        // The image is loaded again each time a page is instantiated, because destroyItem removes
        // the page view.
        ImageLoader.load(activity, images.get(position), imageView);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
