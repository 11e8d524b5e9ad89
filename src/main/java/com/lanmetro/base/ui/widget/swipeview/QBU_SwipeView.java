/*
 * Lays a full-width content child and an action child side by side and shows the actions by
 * scrolling the row's own content to the right. Touch handling decides per gesture whether it is a
 * horizontal swipe, a tap that only closes open actions, or a normal press left to the base View
 * for click and long press. Dragging moves scrollX directly; lifting the finger settles it fully
 * open or closed through an OverScroller that computeScroll advances each frame. Opening tells a
 * QBU_SwipeRecyclerView parent so it can close the other rows.
 */
package com.lanmetro.base.ui.widget.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

/**
 * A list row that slides left to show action buttons. It holds two children: the first is the
 * row content (full width), the second the action area laid out to the right of it (its own
 * width). Swiping left opens the actions, swiping right or a tap on the content closes them.
 * Taps and long presses that are no swipe reach the row's own click listeners. Swiping is off
 * while enableSwipeMode(false) or while the list (QBU_SwipeRecyclerView) has touch events off.
 */
public class QBU_SwipeView extends ViewGroup {
    /**
     * Drives the settle animation started in smoothScrollTo.
     */
    private final OverScroller mScroller;
    private final int mTouchSlop;
    private boolean mSwipeEnabled = true;
    /**
     * True from swipe detection until the finger lifts or the gesture is cancelled.
     */
    private boolean mIsDragging = false;
    /**
     * Down position in this view's coordinates; mLastX is the x last applied to the scroll during
     * a drag.
     */
    private float mDownX;
    private float mDownY;
    private float mLastX;
    /**
     * Set on down when the actions are open and the touch is on the visible content; that gesture
     * then only closes the row.
     */
    private boolean mTapClosesMenu = false;

    public QBU_SwipeView(Context context) {
        this(context, null);
    }

    public QBU_SwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QBU_SwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new OverScroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void enableSwipeMode(boolean enable) {
        mSwipeEnabled = enable;
        if (!enable) {
            closeSwipeView();
        }
    }

    public boolean isSwipeEnabled() {
        // Without a second child there is no action area to reveal.
        if (!mSwipeEnabled || getChildCount() < 2) {
            return false;
        }
        ViewParent parent = getParent();
        return !(parent instanceof QBU_SwipeRecyclerView) || ((QBU_SwipeRecyclerView) parent).isTouchEventEnabled();
    }

    public boolean isSwipeViewOpened() {
        // Any scroll counts as open, including a row part-way through a drag.
        return getScrollX() > 0;
    }

    /** Closes the action area at once. */
    public void closeSwipeView() {
        // Stopping a running settle first keeps computeScroll from moving the row again after the
        // jump to 0.
        mScroller.forceFinished(true);
        scrollTo(0, 0);
    }

    private int getMenuWidth() {
        // Taken from the last measure, so 0 before the first layout pass.
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    private void smoothScrollTo(int x) {
        // Example: from scrollX 120 to 0 the scroller runs dx -120 over 200 ms.
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 200);
        postInvalidateOnAnimation();
        // Other rows are told to close as the opening animation starts, not when it ends.
        if (x > 0) {
            ViewParent parent = getParent();
            if (parent instanceof QBU_SwipeRecyclerView) {
                ((QBU_SwipeRecyclerView) parent).onSwipeViewOpened(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used whatever its mode, so the row always takes the width offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            // Content gets exactly the row width; its measured height becomes the row height.
            measureChildWithMargins(content, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, heightMeasureSpec, 0);
            height = content.getMeasuredHeight();
        }
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // A fixed positive width is kept; match or wrap content is limited to the row width.
            // The height is forced to the content's height.
            int childWidthSpec = (lp.width > 0) ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Content fills 0 to width; the action area starts at width, outside the visible bounds,
        // and later children follow it. Example: width 1080 and a 240-pixel action area put it at
        // 1080 to 1320, fully open at scrollX 240.
        int width = r - l;
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left = (i == 0) ? width : left + child.getMeasuredWidth();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mIsDragging = false;
                // With the actions open, a tap on the content only closes them.
                mTapClosesMenu = isSwipeViewOpened() && ev.getX() < getWidth() - getScrollX();
                // Example: width 1080 with scrollX 240 leaves content visible below x 840; a down
                // there is taken from the children.
                return mTapClosesMenu;
            case MotionEvent.ACTION_MOVE:
                // A move is taken from the children once it becomes a horizontal swipe.
                if (startDragIfSwipe(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean startDragIfSwipe(MotionEvent ev) {
        if (!isSwipeEnabled()) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Example with slop 16: dx 20 and dy 5 is a swipe; dx 20 and dy 30 is a vertical scroll
        // left to the list.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mIsDragging = true;
            mLastX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                // Keeps the list from taking the gesture for vertical scrolling while the row
                // drags.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mIsDragging = false;
                if (mTapClosesMenu) {
                    return true;
                }
                // The base View handles press state, click and long press; returning true keeps
                // the rest of the gesture coming here.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && startDragIfSwipe(ev)) {
                    // The press turns into a swipe: no click or long press follows.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // The cancel clears the pressed state and any pending long press in the base
                    // View.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mIsDragging) {
                    // Moving the finger left raises scrollX, clamped to 0 through the action
                    // width, e.g. scrollX 100 with mLastX 500 and x 470 gives 130.
                    int x = (int) (getScrollX() + (mLastX - ev.getX()));
                    scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
                    mLastX = ev.getX();
                    return true;
                }
                if (!mTapClosesMenu) {
                    super.onTouchEvent(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mIsDragging = false;
                    // Past half the action width it opens fully, otherwise closes: with 240,
                    // scrollX 130 settles at 240 and 100 at 0.
                    smoothScrollTo(getScrollX() > getMenuWidth() / 2 ? getMenuWidth() : 0);
                    return true;
                }
                if (mTapClosesMenu) {
                    mTapClosesMenu = false;
                    // The tap that closes the actions never becomes a click.
                    smoothScrollTo(0);
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }
}
