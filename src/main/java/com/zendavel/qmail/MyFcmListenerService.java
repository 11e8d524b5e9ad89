/*
 * Turns Firebase Cloud Messaging data messages into system notifications that reopen
 * ServerLoginActivity with the mail's fields as extras, and keeps the FCM registration token in
 * the default SharedPreferences. All state is static and shared across calls. onMessageReceived
 * stores the service in mContext, which isTop and setBadgeCount read later, so both depend on a
 * message having arrived in this process. showNotification appends each notification to
 * notificationArrayList and then calls setBadgeCount, which pops that same entry and hands it,
 * with the count, to BadgeUtil. getTokenFromPrefs returns the stored token; when none is stored it
 * starts an asynchronous fetch whose result only later calls see.
 */
package com.zendavel.qmail;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "[QNAP][FCM Listener Service] -- ";

    public final static String PREFS_FCM="fcm_registration_id";
    public final static String EXTRA_MESSAGE = "message";
    public final static String EXTRA_PAIR_ID = "pair_id";

    public final static String DISPLAY_MESSAGE_ACTION =
            "com.zendavel.qmail.pushnotifications.DISPLAY_MESSAGE";
    public static final String NOTIFICATION_ACTION_OPEN_MAIL = "openMail";
    public static final String NOTIFICATION_NEW_MAIL_TAG_FOLDER = "folder";
    public static final String NOTIFICATION_NEW_MAIL_TAG_ACCOUNT_ID = "account_id";
    public static final String NOTIFICATION_NEW_MAIL_TAG_PAIR_ID = "pair_id";
    public static final String NOTIFICATION_NEW_MAIL_TAG_UID = "uid";
    public static final String NOTIFICATION_NEW_MAIL_TAG_QTS_ID = "qts_id";
    public static final String NOTIFICATION_NEW_MAIL_TAG_TITLE = "title";
    public static final String NOTIFICATION_NEW_MAIL_TAG_EVENT_LEVEL = "event_level";
    public static final String NOTIFICATION_NEW_MAIL_TAG_MESSAGE = "message";
    public static final String NOTIFICATION_NEW_MAIL_TAG_UNREAD_SIZE = "unread_size";
    public static final int NOTIFICATION_ID = 0;

    /**
     * Id passed to notify. It runs from 0 through 100 and then wraps, so the 102nd notification
     * reuses id 0 and replaces that one if it is still shown.
     */
    private static int nID=0;
    /**
     * Number of notifications posted since the last reset; setBadgeCount keeps it at 0 or above.
     */
    private static int badgeCount = 0;
    /**
     * Null until the first message arrives in this process; before then isTop fails on it and
     * returns false through its catch.
     */
    private static Context mContext;
    private static ActivityManager am;
    /**
     * Holds a notification only between showNotification adding it and setBadgeCount removing it,
     * so it is normally empty.
     */
    private static ArrayList<Notification> notificationArrayList = new ArrayList<>();

    public MyFcmListenerService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Kept for the static methods isTop and setBadgeCount, which have no context of their own.
        mContext = this;
        DebugLog.log(TAG + "From: " + remoteMessage);

        // Only a data payload produces a notification; a notification payload is just logged
        // below.
        if (remoteMessage.getData().size() > 0) {
            DebugLog.log(TAG + "Message data payload: " + remoteMessage.getData());
            showNotification(remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            DebugLog.log(TAG + "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void handleNow() {
        DebugLog.log(TAG + "Short lived task is done.");
    }

    public void showNotification(Map<String, String> data) {
        try {
            Intent i = new Intent(this, ServerLoginActivity.class);
            // With both flags, an existing ServerLoginActivity in the task is reused and the
            // activities above it are cleared, instead of a new instance being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setAction(NOTIFICATION_ACTION_OPEN_MAIL);
            Bundle bundle = null;
            try {
                // Keys missing from the payload are stored as null extras, so the receiving
                // activity has to null-check each one.
                bundle = new Bundle();
                bundle.putString("folder", data.get("folder"));
                bundle.putString("account_id", data.get("account_id"));
                bundle.putString("pair_id", data.get("pair_id"));
                bundle.putString("uid", data.get("uid"));
                bundle.putString("title", data.get("title"));
                bundle.putString("message", data.get("message"));
                i.putExtras(bundle);
            } catch (Exception ex) {
                DebugLog.log(TAG + ex.toString());
            }

            // The request code comes from the current time so that each notification gets its own
            // PendingIntent. With FLAG_UPDATE_CURRENT, a repeated code would overwrite the extras
            // of an earlier notification still on screen. The long-to-int cast keeps only the low
            // 32 bits, which still change from one millisecond to the next.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 10, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CommonResource.initChannel(notificationManager, this);

            Notification notification;
            // On Android 8 and later, the channel id must name a channel registered with the
            // NotificationManager, or the notification is not shown.
            notification = new Notification.Builder(this, "Qmail_Channel_ID")
                    .setSmallIcon(R.drawable.ic_notofication_qmail)
                    .setTicker("new message")
                    .setContentTitle(data.get("title"))
                    .setContentText(data.get("message"))
                    .setColor(ContextCompat.getColor(this, R.color.color_red))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            notification.contentIntent = pendingIntent;
            // This assignment replaces every flag bit the builder set with FLAG_AUTO_CANCEL alone.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            try {
                // The notification must be added before setBadgeCount below, which takes it back
                // out as the newest entry in the list.
                notificationArrayList.add(notification);
            } catch (Exception e) {
                DebugLog.log(TAG + e);
            }

            // Incrementing before the call makes the new count include this notification;
            // setBadgeCount then takes the newest notification out of the list.
            setBadgeCount(++badgeCount);
            DebugLog.log(TAG + "notification count = " + badgeCount);
            // Post-increment: this notification uses the current id, and the next one gets the id
            // after it.
            notificationManager.notify(nID++, notification);

            if (nID > 100) {
                nID = 0;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Compares the package of the top activity in the most recent running task with this app's
     * package. Any exception, including one from mContext not being set yet, gives false.
     */
    public static boolean isTop() {
        boolean isTopActivity = false;
        try {
            am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
            if (task.size() > 0 && mContext != null && mContext.getPackageName() != null) {
                if (mContext.getPackageName().equals(task.get(0).topActivity.getPackageName())) {
                    isTopActivity = true;
                    DebugLog.log(TAG + "getPackageName() = " + mContext.getPackageName());
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e);
        }
        return isTopActivity;
    }

    public static int getBadgeCount() {
        return badgeCount;
    }

    /**
     * Negative counts are clamped to 0. When the count is positive and the list is not empty, the
     * newest notification is removed and handed to BadgeUtil; otherwise an empty Notification is
     * used.
     */
    public static void setBadgeCount(int badgeCount){
        DebugLog.log(TAG + "setBadgeCount = " + badgeCount);

        // The field keeps the clamped value, while the list check below tests the raw parameter;
        // both agree on whether the count is positive.
        MyFcmListenerService.badgeCount = badgeCount;
        if (MyFcmListenerService.badgeCount < 0) {
            MyFcmListenerService.badgeCount = 0;
        }

        Notification tmpNotification = new Notification();
        try {
            // Example: with badgeCount at 2 and one notification just added, showNotification
            // calls setBadgeCount(3). The list has one entry, so that notification is removed and
            // BadgeUtil receives it with 3. A count of 0 leaves the list alone and sends an empty
            // Notification.
            if ( notificationArrayList != null && badgeCount > 0
                    && notificationArrayList.size() > 0) {
                tmpNotification = notificationArrayList.get(notificationArrayList.size() - 1);
                notificationArrayList.remove(notificationArrayList.size() - 1);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e);
            e.printStackTrace();
        }

        // Passes the clamped count and the mContext stored by the last received message.
        BadgeUtil.setBadgeCount(tmpNotification, mContext, MyFcmListenerService.badgeCount);
    }

    public static void resetBadgeCount(Context context) {
        DebugLog.log("resetBadgeCount() called, before reset BadgeCount = " + badgeCount);
        // Only the count is cleared; notificationArrayList is left as it is.
        badgeCount = 0;
        Notification tmpNotification;
        try {
            tmpNotification = new Notification();
            BadgeUtil.resetBadgeCount(tmpNotification, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a new FCM registration token is generated; the token is stored in the preferences.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DebugLog.log(TAG + "Token:"+ token);

        // The token is saved here so that getTokenFromPrefs can answer without asking Firebase.
        saveTokenToPrefs(this, token);
    }

    public static void saveTokenToPrefs(Context context, String token) {
        try {
            // TextUtils.isEmpty is true for both null and "", so such tokens never overwrite a
            // stored one.
            if (!TextUtils.isEmpty(token)) {
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(MyFcmListenerService.PREFS_FCM, token);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a read that follows already sees the new token.
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getTokenFromPrefs(Context context){
        String token = "";
        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            token = mPrefs.getString(MyFcmListenerService.PREFS_FCM,"");
            DebugLog.log("getTokenFromPrefs  from PREFS_FCM:"+ token);

            // An empty result starts an asynchronous fetch. This call still returns "", and the
            // callback's saveTokenToPrefs serves later callers.
            if (TextUtils.isEmpty(token)) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // On failure nothing is saved, so the next call that finds the
                                // preference empty tries the fetch again.
                                if (!task.isSuccessful()) {
                                    DebugLog.log("Fetching FCM registration token failed :" + task.getException());
                                    return;
                                }

                                try {
                                    // Get new FCM registration token
                                    String token = task.getResult();

                                    DebugLog.log("Fetching FCM registration token ok:" + token);
                                    saveTokenToPrefs(context, token);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }
}
