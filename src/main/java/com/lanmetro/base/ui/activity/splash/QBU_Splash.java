/*
 * Shows a splash image that matches the orientation, then after a delay on the main thread opens
 * the next page and closes itself. The delay is read once, when onCreate posts the pending step,
 * so a later setTimeout call has no effect. onDestroy drops the step if it has not run yet.
 */
package com.lanmetro.base.ui.activity.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lanmetro.base.ui.R;
import com.lanmetro.debugtools.DebugLog;

/**
 * The launch screen: shows the splash image for the orientation, waits the timeout
 * (setTimeout, before super.onCreate) and then starts getNextPageIntent() and finishes. Nothing is
 * started when the activity finished in the meantime.
 */
public abstract class QBU_Splash extends Activity {
    public static final int DEFAULT_TIMEOUT_MS = 1500;

    private int mTimeoutMs = DEFAULT_TIMEOUT_MS;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageView mSplashImage = null;

    private final Runnable mGoToNextPage = new Runnable() {
        @Override
        public void run() {
            goToNextPage();
        }
    };

    /** The intent of the page after the splash. */
    protected abstract Intent getNextPageIntent();

    protected abstract int getIDimgLandscapeSplash();

    protected abstract int getIDimgProtraitSplash();

    /** How long the splash stays, in milliseconds. */
    protected void setTimeout(int timeoutMs) {
        // Negative values become 0, so setTimeout(-200) makes the step run on the next pass of the
        // main loop.
        mTimeoutMs = Math.max(0, timeoutMs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbu_splash);
        mSplashImage = findViewById(R.id.qbu_splash_image);
        showSplashImage(getResources().getConfiguration());
        // With the default timeout, the next page opens after 1500 ms.
        mHandler.postDelayed(mGoToNextPage, mTimeoutMs);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showSplashImage(newConfig);
    }

    private void showSplashImage(Configuration config) {
        if (mSplashImage == null) {
            return;
        }
        int resId = (config.orientation == Configuration.ORIENTATION_LANDSCAPE) ? getIDimgLandscapeSplash() : getIDimgProtraitSplash();
        // A resource id of 0 leaves the image that is already shown.
        if (resId != 0) {
            mSplashImage.setImageResource(resId);
        }
    }

    private void goToNextPage() {
        // The activity may already be finishing, for example after a back press, before the delay
        // ran out.
        if (isFinishing()) {
            return;
        }
        try {
            Intent intent = getNextPageIntent();
            if (intent != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Runs even when the intent is null or starting it threw, so the splash is closed in every
        // case that reaches this point.
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mGoToNextPage);
        super.onDestroy();
    }
}
