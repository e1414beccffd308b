package com.lorvenia.dotgethersport.view.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The items a WheelView shows.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    /**
     * The row for the item at index; convertView is a row this adapter made before, or null.
     */
    View getItem(int index, View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
