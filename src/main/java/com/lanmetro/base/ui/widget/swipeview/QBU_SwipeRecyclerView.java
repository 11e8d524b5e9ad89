package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView of QBU_SwipeView rows: at most one row is open, scrolling closes it, and
 * setTouchEvent(false) turns swiping off for all rows (e.g. during multi-select).
 */
public class QBU_SwipeRecyclerView extends RecyclerView {
    private boolean mTouchEventEnabled = true;

    public QBU_SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public QBU_SwipeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QBU_SwipeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_DRAGGING) {
                    closeAllOpenedSwipeViewItems();
                }
            }
        });
    }

    /** Lets the rows be swiped (true) or not (false); turning it off closes open rows. */
    public void setTouchEvent(boolean enabled) {
        mTouchEventEnabled = enabled;
        if (!enabled) {
            closeAllOpenedSwipeViewItems();
        }
    }

    public boolean isTouchEventEnabled() {
        return mTouchEventEnabled;
    }

    public void closeAllOpenedSwipeViewItems() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof QBU_SwipeView && ((QBU_SwipeView) child).isSwipeViewOpened()) {
                ((QBU_SwipeView) child).closeSwipeView();
            }
        }
    }

    /** A row opened: the others close. */
    void onSwipeViewOpened(QBU_SwipeView opened) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != opened && child instanceof QBU_SwipeView && ((QBU_SwipeView) child).isSwipeViewOpened()) {
                ((QBU_SwipeView) child).closeSwipeView();
            }
        }
    }
}
