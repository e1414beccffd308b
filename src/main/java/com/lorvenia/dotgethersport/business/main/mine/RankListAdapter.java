/*
 * Binds rank result entries to rows that show a formatted time, a threshold value and a rank name,
 * and passes taps on a row's container to an optional listener. Entries build up through addItems,
 * which skips ones already present, and clearItems empties the list; both redraw the whole list.
 */
package com.lorvenia.dotgethersport.business.main.mine;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.RankListBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RankListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private OnItemClickListener listener;
    /**
     * Public, and read on every bind and count, so any outside change to it must be followed by a
     * notify call.
     */
    public ArrayList<RankListBean.ResultDetail> items;

    public RankListAdapter(Activity activity) {
        this.activity = activity;
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rank_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Each row is filled straight from its entry: the time from created_time, the value from
        // detail.threshold and the rank from detail.name.
        final RankListBean.ResultDetail item = items.get(position);
        ((ViewHolder) holder).timeView.setText(formatTime(item.created_time));
        ((ViewHolder) holder).valueView.setText(item.detail.threshold);
        ((ViewHolder) holder).rankView.setText(item.detail.name);

        ((ViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, and without one taps are ignored; the position passed
                // is the one captured when the row was bound.
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(ArrayList<RankListBean.ResultDetail> newItems) {
        if (items != null && newItems != null) {
            for (RankListBean.ResultDetail item : newItems) {
                // Duplicates are found with contains, which relies on ResultDetail's equals and
                // scans the whole list once for each new item.
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
            // Notifies whenever newItems is non-null, even if every entry was a duplicate and
            // nothing was added.
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView timeView;
        public TextView valueView;
        public TextView rankView;

        public ViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_item_rank_list_container);
            timeView = (TextView) itemView.findViewById(R.id.tv_item_rank_list_time);
            valueView = (TextView) itemView.findViewById(R.id.tv_item_rank_list_value);
            rankView = (TextView) itemView.findViewById(R.id.tv_item_rank_list_rank);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(RankListBean.ResultDetail item, int position);
    }

    // The timestamp is in seconds; append "000" to get milliseconds
    private String formatTime(String timestamp) {
        StringBuffer millisText = new StringBuffer();
        millisText.append(timestamp).append("000");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // For example "1700000000" seconds becomes 1700000000000 milliseconds; text that is not a
        // whole number makes Long.valueOf throw NumberFormatException.
        long millis = Long.valueOf(millisText.toString());
        Date date = new Date(millis);
        // SimpleDateFormat uses the device's default time zone, so the same timestamp can display
        // differently on different devices.
        return format.format(date);
    }
}
