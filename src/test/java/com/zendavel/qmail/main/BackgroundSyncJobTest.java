package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.zendavel.qmail.InitialSplash;
import com.zendavel.qmail.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.openintents.filemanager.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Read/unread changes made without network are kept in the offline queue and reach the NAS
 * when the network comes back (the connectivity receiver that the splash registers restarts the
 * sync and sends the queue); the background sync caches the other accounts' mails, and leaving the
 * app cleans the cache of mails older than the days of sync.
 */
public class BackgroundSyncJobTest extends MailJobTestCase {

    @Test
    public void offlineReadChangesReachTheNasWhenTheNetworkReturns() {
        // The program's start registers the connectivity receiver.
        InitialSplash splash = Robolectric.buildActivity(InitialSplash.class).setup().get();
        nextStarted(splash);
        openMain();

        setNetwork(false);
        row("Project plan").findViewById(R.id.swipeMore).performClick();
        tapPopupItem(context.getString(R.string.action_un_read));
        waitUntil("the row unread", () -> !rows().get(position("Project plan")).isSeen());
        row("Birthday party").findViewById(R.id.swipeMore).performClick();
        tapPopupItem(context.getString(R.string.action_read));
        waitUntil("the row read", () -> rows().get(position("Birthday party")).isSeen());
        assertEquals("5", drawerItem("Alice", "Inbox").mTailed);
        assertTrue(nasMail(1, "Project plan").seen);
        assertFalse(nasMail(1, "Birthday party").seen);
        // The queue keeps each mail as it is now, its Cc in mail_cc.
        List<String> queued = new ArrayList<>();
        Cursor cursor = new QCL_QMailCacheDatabaseManager(context).fetchNoNetworkProcessList(null, 1, "INBOX", 0, -1);
        while (cursor.moveToNext()) {
            queued.add(cursor.getString(cursor.getColumnIndex("mail_subject")) + " seen=" + cursor.getInt(cursor.getColumnIndex("is_seen"))
                    + " cc=" + cursor.getString(cursor.getColumnIndex("mail_cc")) + " bcc=" + cursor.getString(cursor.getColumnIndex("mail_bcc")));
        }
        cursor.close();
        assertEquals(List.of("Project plan seen=0 cc=dave@example.org bcc=", "Birthday party seen=1 cc= bcc="), queued);

        setNetwork(true);
        waitUntil("the changes on the NAS", () -> !nasMail(1, "Project plan").seen && nasMail(1, "Birthday party").seen);
        waitUntil("the queue sent", () -> queueSize() == 0);
    }

    /** Mobile dropping after Wi-Fi connected (a handover) leaves the sync that Wi-Fi started running. */
    @Test
    public void mobileDroppingWhileWifiStaysUpKeepsTheSync() throws Exception {
        InitialSplash splash = Robolectric.buildActivity(InitialSplash.class).setup().get();
        nextStarted(splash);
        openMain();
        waitUntil("the first round done", () -> QmailServiceManager.getInstance(context).isSyncMailListCompleted());
        awaitSyncThreadEnd();

        setNetwork(true);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        idle();
        addNasMail(2, "INBOX", "Garage door", false, 60);
        waitUntil("the new mail synced", () -> hasBody(new QCL_QMailCacheDatabaseManager(context), 2, "Garage door"));
    }

    @Test
    public void syncCachesOtherAccountsAndLeavingCleansMailsOlderThanTheSyncDays() throws Exception {
        // A round on another NAS left its last folder; this NAS's first account has one of that name.
        CommonUtils.putSharedPreferenceValue(context, "key_sync_account_id_last_one", 1);
        CommonUtils.putSharedPreferenceValue(context, "key_sync_mail_folder_last_one", "Trash");
        openMain();
        QCL_QMailCacheDatabaseManager cache = new QCL_QMailCacheDatabaseManager(context);
        // A round may begin before Alice Home's folders are known; once it is done, a whole one
        // follows, started as a connectivity change does. Only the sync fetches the bodies of an
        // account never opened.
        waitUntil("the first round done", () -> QmailServiceManager.getInstance(context).isSyncMailListCompleted());
        QmailServiceManager.getInstance(context).restartSyncMailThread(true);
        waitUntil("Alice Home's mails synced", () -> hasBody(cache, 2, "Sunday dinner"));
        waitUntil("the sync done", () -> QmailServiceManager.getInstance(context).isSyncMailListCompleted());
        assertTrue(cached(cache, "Weekly digest 1"));
        assertTrue(cached(cache, "Welcome"));

        awaitSyncThreadEnd();
        // The old mail has attachments; another folder's attachment with the same mail id survives
        // its clean-up.
        String nasId = main.getServer().getUniqueID();
        long uid = nasMail(1, "Weekly digest 1").uid;
        ContentValues old = new ContentValues();
        old.put("has_attachment", 1);
        cache.updateMailItem(old, uid, 1, "INBOX", nasId, 0);
        ContentValues other = new ContentValues();
        other.put("nas_id", nasId);
        other.put("account_id", 1);
        other.put("folder_name", "INBOX/Work");
        other.put("mail_id", uid);
        other.put("attachment_id", 1);
        cache.insertMailAttachments(new ContentValues[]{other});
        serverList.get().finish();
        serverList.pause().stop().destroy();
        waitUntil("the old mail cleaned", () -> !cached(cache, "Weekly digest 1"));
        assertTrue(cached(cache, "Welcome"));
        Cursor kept = cache.fetchMailAttachments(nasId, 1, "INBOX/Work", uid);
        assertEquals(1, kept.getCount());
        kept.close();
    }

    private int queueSize() {
        Cursor cursor = new QCL_QMailCacheDatabaseManager(context).fetchNoNetworkProcessList(null, 1, null, 0, -1);
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    private boolean cached(QCL_QMailCacheDatabaseManager cache, String subject) {
        Cursor cursor = cache.fetchMails(null, 1, "INBOX", 0, 0, -1);
        boolean found = false;
        while (cursor.moveToNext()) {
            found |= subject.equals(cursor.getString(cursor.getColumnIndex("mail_subject")));
        }
        cursor.close();
        return found;
    }

    private boolean hasBody(QCL_QMailCacheDatabaseManager cache, int account, String subject) {
        Cursor cursor = cache.fetchMails(null, account, "INBOX", 0, 0, -1);
        long uid = -1;
        while (cursor.moveToNext()) {
            if (subject.equals(cursor.getString(cursor.getColumnIndex("mail_subject")))) {
                uid = cursor.getLong(cursor.getColumnIndex("mail_id"));
            }
        }
        cursor.close();
        if (uid < 0) {
            return false;
        }
        Cursor content = cache.fetchMailContent(null, account, null, uid, " ASC");
        boolean found = content.moveToFirst() && new java.io.File(content.getString(content.getColumnIndex("mail_content_path"))).length() > 0;
        content.close();
        return found;
    }
}
