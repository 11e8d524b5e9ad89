/*
 * On any broadcast, dismisses the transfer summary notification and switches the transfer-status
 * notification off, both in the stored qmail_preferences and in SystemConfig's static flag, so the
 * setting is persisted and in effect at once; a null context does nothing.
 */
package com.zendavel.qmail.transferstatus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.debugtools.DebugLog;

public class NotificationIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("onReceive start");
        if(context != null){
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from the package name plus a fixed suffix, so only a notification
            // posted under an id generated from that same string is cancelled.
            mNotificationManager.cancel(CommonResource.generateNotificationID(context.getPackageName() + "transfer_summary_id"));

            // Turn off the transfer status notification
            SharedPreferences sharedPreference = context.getSharedPreferences("qmail_preferences", 0);
            SharedPreferences.Editor preferencesEditor = sharedPreference.edit();
            preferencesEditor.putBoolean("show_transfer_status_notification", false);
            preferencesEditor.commit();

            SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR = false;
        }
    }
}
