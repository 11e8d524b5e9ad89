/*
 * Answers whether notifications from the app, and from one channel, can reach the user. It also
 * opens the system page where they are switched on, choosing that page by Android version.
 */
package com.lanmetro.common.library.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.lanmetro.debugtools.DebugLog;

public class QCL_NotificationHelper {

    /** Request code of the system notification settings page; callers continue in onActivityResult. */
    public static final int REQUEST_CODE_NOTIFICATION_SETTING = 20501;

    /** True when the app may post notifications and the channel (if it exists) is not switched off. */
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (context == null) {
            return false;
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // Channels exist from Android 8.0 (O). Before that, or when the id is null, only the
        // app-wide switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager != null ? manager.getNotificationChannel(channelId) : null;
            // An id with no created channel gives no reason to refuse, so the result rests on the
            // app-wide switch alone.
            if (channel != null) {
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
        }
        return true;
    }

    /** Opens the app's notification settings page for result (request code 20501). */
    public static void gotoNotificationSettingPage(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent;
        // From O the per-app notification page is used. Older versions get the app details page,
        // reached through a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        try {
            // When no activity handles the intent, startActivityForResult throws
            // ActivityNotFoundException; it is logged and nothing opens.
            activity.startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_SETTING);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
