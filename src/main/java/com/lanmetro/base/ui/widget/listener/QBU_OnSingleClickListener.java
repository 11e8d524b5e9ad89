package com.lanmetro.base.ui.widget.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a click on to the wrapped listener only when the previous passed
 * click is at least INTERVAL_MS ago, so a double tap does not start the same action twice.
 */
public class QBU_OnSingleClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 600;

    private final View.OnClickListener mListener;
    private long mLastClickTime = 0;

    public QBU_OnSingleClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime != 0 && now - mLastClickTime < INTERVAL_MS) {
            return;
        }
        mLastClickTime = now;
        if (mListener != null) {
            mListener.onClick(v);
        }
    }
}
