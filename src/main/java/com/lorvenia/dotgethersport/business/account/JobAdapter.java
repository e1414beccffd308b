/*
 * Lists JobBean entries in the shared item_choose row layout and marks at most one of them as
 * selected. addItems appends entries not already present and refreshes the list. selectedPosition,
 * which a caller sets, decides which row gets the selected colour and the visible icon. Rows are
 * recycled through a holder kept in the view's tag.
 */
package com.lorvenia.dotgethersport.business.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.JobBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;

public class JobAdapter extends BaseAdapter {

    private Context context;
    public ArrayList<JobBean> items;
    /**
     * The value -1 highlights no row. This adapter never changes the field itself, so a caller
     * that changes it must also trigger a refresh before the rows update.
     */
    public int selectedPosition = -1;

    public JobAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JobViewHolder holder;
        // With no recycled view, a row is inflated and its name and icon views are cached in a tag
        // holder. Reused rows read the holder back instead of searching the views again.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_choose, null);
            holder = new JobViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_item_choose_name);
            holder.selectedView = (ImageTextView) convertView.findViewById(R.id.itv_item_choose_selected);
            convertView.setTag(holder);
        } else {
            holder = (JobViewHolder) convertView.getTag();
        }

        JobBean item = items.get(position);
        holder.nameView.setText(item.name);

        // Both states are written every time, because a recycled row may carry the styling of its
        // previous position.
        if (selectedPosition == position) {
            holder.nameView.setTextColor(0xFFFB8892);
            holder.selectedView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.selectedView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Adds only beans that contains() does not find, judged by JobBean's equals, so repeats are
     * dropped even within one call. For example, [X] plus [X,Y] gives [X,Y]. A null list returns
     * without a refresh.
     */
    public void addItems(ArrayList<JobBean> newItems) {
        if (null == items || null == newItems) {
            return;
        }

        for (JobBean bean : newItems) {
            if (!items.contains(bean)) {
                items.add(bean);
            }
        }

        notifyDataSetChanged();
    }

    class JobViewHolder {
        TextView nameView;
        ImageTextView selectedView;
    }
}
