/*
 * After the rows are drawn, draws a light-grey bar under each attached child, starting at its
 * bottom edge. The bar spans the list's width inside its left and right padding.
 */
package com.zendavel.qmail.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a thin grey line under every row of a RecyclerView list.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mHeight;

    public SimpleDividerItemDecoration(Context context) {
        mPaint.setColor(Color.LTGRAY);
        // About one dp in pixels, never below 1: density 2.75 rounds to 3, and 0.4 rounds to 0 and
        // becomes 1.
        mHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // No item offsets are added, so each bar covers the top of the next row instead of pushing
        // it down.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            canvas.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}
