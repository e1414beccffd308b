/*
 * Feeds text rows to a WheelView through the WheelViewAdapter interface: a count, a view per
 * index, and observer registration. Each row is a centred TextView that is reused through
 * convertView. A setItems call changes the shared list in place and then notifies every registered
 * observer, so the wheel redraws.
 */
package com.lorvenia.dotgethersport.business.main.party;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvenia.dotgethersport.view.wheelview.WheelViewAdapter;

import java.util.ArrayList;

/**
 * Text rows for a WheelView. setItems refills the list this adapter was made with, so a caller
 * holding that list reads the new items too.
 */
public class WheelTextAdapter implements WheelViewAdapter {

    private Context context;
    private ArrayList<String> items;
    /**
     * Holds the registered observers; notifyChanged calls each of them.
     */
    private DataSetObservable observable = new DataSetObservable();

    public WheelTextAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The identity check matters: if data were the same list, clear would empty it before addAll,
     * leaving nothing. Observers are notified in both cases.
     */
    public void setItems(ArrayList<String> data) {
        if (data != items) {
            items.clear();
            items.addAll(data);
        }
        observable.notifyChanged();
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Reuses a recycled view, which is assumed to be a TextView made here; a new one is styled
        // only on first creation.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(18);
            textView.setTextColor(0xFF333333);
            // 8dp converted to pixels: at density 2.0 this gives 16px above and below.
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(0, padding, 0, padding);
        }
        textView.setText(items.get(index));
        return textView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
