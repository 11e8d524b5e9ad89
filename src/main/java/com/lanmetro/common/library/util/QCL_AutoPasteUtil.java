package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Notices text copied in another app while this screen was in the background (e.g. a two-step
 * verification code), so the screen can paste it.
 */
public class QCL_AutoPasteUtil {

    private final ClipboardManager mClipboard;
    private String mTextAtPause = null;
    private String mCurrentText = "";
    private boolean mChanged = false;

    private QCL_AutoPasteUtil(Activity activity) {
        mClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static QCL_AutoPasteUtil build(Activity activity) {
        return new QCL_AutoPasteUtil(activity);
    }

    public void activityOnPause() {
        mTextAtPause = readClipboard();
        mChanged = false;
    }

    /** Reads the clipboard again: it counts as changed when it holds text other than at the last pause. */
    public void activityOnResume() {
        mCurrentText = readClipboard();
        mChanged = mTextAtPause != null && !mCurrentText.isEmpty() && !mCurrentText.equals(mTextAtPause);
    }

    public boolean isClipboardChanged() {
        return mChanged;
    }

    public String getClipboardText() {
        return mCurrentText;
    }

    private String readClipboard() {
        try {
            if (mClipboard != null && mClipboard.hasPrimaryClip()) {
                ClipData clip = mClipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                    return clip.getItemAt(0).getText().toString().trim();
                }
            }
        } catch (Exception e) {
            // clipboard not readable while the app has no focus
        }
        return "";
    }
}
