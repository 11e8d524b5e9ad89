package com.lanmetro.base.ui.widget.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a click on to the wrapped listener only when the previous passed
 * click is at least the interval ago, so a double tap does not start the same action twice.
 */
public class QBU_OnSingleClickListener implements View.OnClickListener {
    public static final long DEFAULT_INTERVAL_MS = 600;

    private final View.OnClickListener mListener;
    private final long mIntervalMs;
    private long mLastClickTime = 0;

    public QBU_OnSingleClickListener(View.OnClickListener listener) {
        this(listener, DEFAULT_INTERVAL_MS);
    }

    public QBU_OnSingleClickListener(View.OnClickListener listener, long intervalMs) {
        mListener = listener;
        mIntervalMs = intervalMs;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime != 0 && now - mLastClickTime < mIntervalMs) {
            return;
        }
        mLastClickTime = now;
        if (mListener != null) {
            mListener.onClick(v);
        }
    }
}
