package com.zendavel.qmail;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanmetro.debugtools.DebugLog;

/**
 * Shows the count of unread push notifications on the launcher icon: as the notification's
 * number (the badge of launchers that read it) and by the badge-count broadcast that other
 * launchers listen to.
 */
public class BadgeUtil {

    public static void setBadgeCount(Notification notification, Context context, int count) {
        if (notification != null) {
            notification.number = Math.max(count, 0);
        }
        if (context == null) {
            return;
        }
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName launcher = launchIntent != null ? launchIntent.getComponent() : null;
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", Math.max(count, 0));
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcher != null ? launcher.getClassName() : "");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void resetBadgeCount(Notification notification, Context context) {
        setBadgeCount(notification, context, 0);
    }
}
