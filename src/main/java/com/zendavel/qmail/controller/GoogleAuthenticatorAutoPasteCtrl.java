/*
 * Detects whether the clipboard changed while the host activity was paused, reads the first clip
 * item's text, and checks for, launches or opens the store page of Google Authenticator by package
 * name. Create it with build, then call activityOnPause and activityOnResume from the matching
 * activity callbacks. On resume, read isClipboardChanged and getClipboardText. release unregisters
 * the clipboard listener when the controller is discarded.
 */
package com.zendavel.qmail.controller;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class GoogleAuthenticatorAutoPasteCtrl implements ClipboardManager.OnPrimaryClipChangedListener {
    private static final String GOOGLE_AUTHENTICATOR_PACKAGE_NAME = "com.google.android.apps.authenticator2";

    private Context mContext = null;
    private ClipboardManager mClipboardManager = null;

    /**
     * Set only by onPrimaryClipChanged and cleared only in activityOnPause, so after a resume it
     * tells whether a copy happened during the last pause.
     */
    private boolean mClipboardChanged = false;

    /**
     * Returns null for a null context. Otherwise it binds the context and looks up the clipboard
     * service once; every later method uses both fields.
     */
    public static GoogleAuthenticatorAutoPasteCtrl build(Context context) {
        if (context == null) {
            return null;
        }
        GoogleAuthenticatorAutoPasteCtrl googleAuthenticatorAutoPasteCtrl = new GoogleAuthenticatorAutoPasteCtrl();
        googleAuthenticatorAutoPasteCtrl.mContext = context;
        googleAuthenticatorAutoPasteCtrl.mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return googleAuthenticatorAutoPasteCtrl;
    }

    public void release() {
       mClipboardManager.removePrimaryClipChangedListener(this);
    }

    @Override
    public void onPrimaryClipChanged() {
        mClipboardChanged = true;
    }

    public void activityOnPause() {
        // Clearing before registering means only copies made after this pause count.
        mClipboardChanged = false;
        mClipboardManager.addPrimaryClipChangedListener(this);
    }

    public void activityOnResume() {
        // The flag is left as it is, so the caller can still read isClipboardChanged after
        // resuming.
        mClipboardManager.removePrimaryClipChangedListener(this);
    }

    public boolean isGoogleAuthenticatorInstalled() {
        PackageManager packageManager = mContext.getPackageManager();
        // Scans every installed application for an exact package-name match and returns false when
        // none matches.
        List<ApplicationInfo> installedAppInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : installedAppInfos) {
            if (appInfo.packageName != null && GOOGLE_AUTHENTICATOR_PACKAGE_NAME.equals(appInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public boolean downloadGoogleAuthenticator() {
        try {
            // Tries the market: scheme first. If no activity handles it, the catch opens the web
            // store URL instead.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_AUTHENTICATOR_PACKAGE_NAME)));
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + GOOGLE_AUTHENTICATOR_PACKAGE_NAME)));
        }

        // True is returned on both paths; an exception thrown by the fallback call propagates
        // instead.
        return true;
    }

    public boolean launchGoogleAuthenticator() {
        PackageManager packageManager = mContext.getPackageManager();
        List<ApplicationInfo> installedAppInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : installedAppInfos) {
            if (appInfo.packageName != null && GOOGLE_AUTHENTICATOR_PACKAGE_NAME.equals(appInfo.packageName)) {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity, which gives false.
                Intent intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
                if (intent != null) {
                    try {
                        mContext.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                    // Reached only when startActivity threw.
                    return false;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isClipboardChanged() {
        return mClipboardChanged;
    }

    public String getClipboardText() {
        if (!mClipboardManager.hasPrimaryClip()) {
            return null;
        }
        ClipData clipData = mClipboardManager.getPrimaryClip();
        // Only the first item of the clip is read. An item with no text, such as a URI or intent
        // clip, gives null.
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null || item.getText() == null) {
            return null;
        }
        return item.getText().toString();
    }
}
