package com.lorvenia.dotgethersport.view.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: shows the adapter's items around the current one, the current one in the
 * middle row. Dragging moves the rows and, each time they pass one row's height, the current item;
 * a fling keeps moving and slows down. A cyclic wheel wraps around its ends, another one stops at
 * them. Each change of the current item is told to the changed listeners.
 */
public class WheelView extends LinearLayout {

    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private List<OnWheelChangedListener> changedListeners = new ArrayList<>();
    private View[] rows = new View[VISIBLE_ITEMS];
    /** How far the rows are moved from their rest position, in pixels (positive is down). */
    private float offset;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    private int lastScrollerY;

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = adapter.getItemsCount();
            if (currentItem >= count) {
                currentItem = Math.max(0, count - 1);
            }
            updateRows();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                moveBy(y - lastScrollerY);
                lastScrollerY = y;
                // the next step a frame later
                postDelayed(this, 16);
            } else {
                snap();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                removeCallbacks(flingStep);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                moveBy(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
                post(flingStep);
                return true;
            }
        });
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = viewAdapter;
        adapter.registerDataSetObserver(dataObserver);
        removeAllViews();
        rows = new View[VISIBLE_ITEMS];
        currentItem = 0;
        updateRows();
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        updateRows();
    }

    public void addChangedListener(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item: a cyclic wheel wraps it into range, another one clamps it.
     * Listeners hear the change when the item is another one.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            updateRows();
            for (int i = 0; i < changedListeners.size(); i++) {
                changedListeners.get(i).onChanged(this, old, currentItem);
            }
        }
    }

    private int itemHeight() {
        View row = getChildCount() > 0 ? getChildAt(0) : null;
        int height = row != null ? row.getHeight() : 0;
        return height > 0 ? height : getHeight() / VISIBLE_ITEMS;
    }

    /** Moves the rows by dy pixels; every whole row passed moves the current item by one. */
    private void moveBy(float dy) {
        int height = itemHeight();
        if (adapter == null || height <= 0) {
            return;
        }
        offset += dy;
        int count = adapter.getItemsCount();
        while (offset >= height) {
            if (!cyclic && currentItem == 0) {
                offset = 0;
                break;
            }
            offset -= height;
            setCurrentItem(currentItem - 1);
        }
        while (offset <= -height) {
            if (!cyclic && currentItem == count - 1) {
                offset = 0;
                break;
            }
            offset += height;
            setCurrentItem(currentItem + 1);
        }
        applyOffset();
    }

    /** Ends a drag or fling on the nearest item. */
    private void snap() {
        int height = itemHeight();
        if (height > 0 && Math.abs(offset) > height / 2f) {
            moveBy(offset > 0 ? height - offset : -height - offset);
        }
        offset = 0;
        applyOffset();
    }

    private void applyOffset() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    private void updateRows() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemsCount();
        for (int i = 0; i < VISIBLE_ITEMS; i++) {
            int index = currentItem - VISIBLE_ITEMS / 2 + i;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            View row;
            if (index >= 0 && index < count) {
                row = adapter.getItem(index, rows[i], this);
                row.setVisibility(VISIBLE);
            } else {
                // above the first or below the last item of a wheel that does not wrap
                if (rows[i] == null && count == 0) {
                    continue;
                }
                row = rows[i] != null ? rows[i] : adapter.getItem(0, null, this);
                row.setVisibility(INVISIBLE);
            }
            row.setAlpha(i == VISIBLE_ITEMS / 2 ? 1f : 0.4f);
            if (rows[i] != row) {
                if (rows[i] != null) {
                    removeView(rows[i]);
                }
                rows[i] = row;
                addView(row, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || !isEnabled()) {
            return false;
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            snap();
        }
        return handled || action == MotionEvent.ACTION_UP;
    }
}
