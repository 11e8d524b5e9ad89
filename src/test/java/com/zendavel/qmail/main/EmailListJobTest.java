/*
 * Tests drive the mail list against the NAS replacement and check each result in its store through
 * nasMail, in the rows and toasts shown and, through cached, in the app's cache database. Several
 * tests change the store directly, under its lock, so that the NAS disagrees with the app, then
 * check that the refused action leaves the cache and the row as they were. Private helpers pick a
 * filter through the "more" menu, run entries of the multi-select bar by id, find the action menu
 * view that holds an id and confirm the dialog shown last.
 */
package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qmail.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import nasstub.NasStore;

/**
 * The mail list: first page, load more, pull to refresh and the filters; the actions on
 * mails from a row (flag icon, swipe buttons, the swipe's "more" menu) and from multi-select, each
 * checked in the NAS replacement's store.
 */
public class EmailListJobTest extends MailJobTestCase {

    @Test
    public void firstPageLoadMorePullToRefreshAndFilters() {
        // The Inbox ends up with 153 mails (the 23 it starts with plus these 130), more than a
        // first page of 100; the unread filter later finds only 6, so these are not counted as
        // unread.
        for (int i = 0; i < 130; i++) {
            addNasMail(1, "INBOX", "Old news " + i, true, 50 * 86400L + i * 60);
        }
        openMain();
        assertEquals(100, rows().size());
        assertEquals("Lunch today?", subjects().get(0));

        // Scrolling to the end loads the next page.
        recycler().scrollToPosition(99);
        idle();
        // The second page adds the remaining 53: 100 + 53 = 153, with Old news 129 last at index
        // 152, so the largest last argument to addNasMail sorts lowest.
        waitUntil("the second page", () -> rows().size() == 153);
        assertEquals("Old news 129", subjects().get(152));

        // Another client got a new mail and deleted one for good: a refresh shows both.
        addNasMail(1, "INBOX", "Fresh news", false, 10);
        // The store's mail list is changed under the store's own lock, so the removal does not
        // interleave with other code that locks the store.
        synchronized (nas.store()) {
            nas.store().mails.remove(nasMail(1, "Garden"));
        }
        SwipeRefreshLayout refresh = list().getView().findViewById(R.id.refresh_emaillist);
        pullToRefresh(refresh);
        waitUntil("the refreshed list", () -> "Fresh news".equals(subjects().get(0)));
        assertFalse(refresh.isRefreshing());
        assertFalse(subjects().contains("Garden"));
        // One mail added and one removed keep the count at 153.
        assertEquals(153, rows().size());

        filter("Unread");
        waitUntil("the unread mails", () -> rows().size() == 6);
        for (MMSMailEntry mail : rows()) {
            assertFalse(mail.isSeen());
        }
        filter("Flagged");
        // The flagged and attachment results are compared as ordered lists, so the filter must
        // also keep the list's order.
        waitUntil("the flagged mails", () -> subjects().equals(Arrays.asList("Lunch today?", "Invoice 2041", "Welcome")));
        filter("With attachment");
        waitUntil("the mails with attachments", () -> subjects().equals(
                Arrays.asList("Quarterly report", "Holiday photo", "Meeting notes", "Contract draft")));
        filter("All");
        // More than 100 rows can only show once the filter no longer limits the list.
        waitUntil("all mails again", () -> rows().size() > 100);
    }

    @Test
    public void offlineRefreshIsRefusedAndAnEmptyFolderSaysSo() {
        openMain();
        setNetwork(false);
        SwipeRefreshLayout refresh = list().getView().findViewById(R.id.refresh_emaillist);
        addNasMail(1, "INBOX", "Fresh news", false, 10);
        // Offline, the refresh must stop at once, show the no-network notice and leave out the
        // mail the NAS just got.
        pullToRefresh(refresh);
        idle();
        assertFalse(refresh.isRefreshing());
        assertEquals(View.VISIBLE, list().getView().findViewById(R.id.textview_nonetworkinfo).getVisibility());
        assertFalse(subjects().contains("Fresh news"));
        // Archiving needs the NAS: the row stays and the NAS keeps the mail where it was.
        row("Lunch today?").findViewById(R.id.swipeArchive).performClick();
        idle();
        assertEquals(context.getString(R.string.alert_no_internet_connection), ShadowToast.getTextOfLatestToast());
        // The store still files the mail in INBOX, so nothing reached the NAS.
        assertEquals("INBOX", nasMail(1, "Lunch today?").folder);
        setNetwork(true);

        tapDrawer("Alice Home", "Sent");
        waitUntil("the empty folder", () -> list() != null && list().getView() != null
                && list().getView().findViewById(R.id.emailEmptyNoticeLayout).getVisibility() == View.VISIBLE);
        // The empty folder answers the filter entry with a toast, so the helper stops before
        // looking for a dialog.
        filter(null);
        assertEquals(context.getString(R.string.alert_email_filter_empty_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowFlagAndSwipeActionsReachTheNas() {
        openMain();
        row("Holiday photo").findViewById(R.id.imageView_favourite).performClick();
        waitUntil("the flag on the NAS", () -> nasMail(1, "Holiday photo").flagged);
        waitUntil("the toast", () -> context.getString(R.string.action_mark_mail_status_success).equals(ShadowToast.getTextOfLatestToast()));

        row("Project plan").findViewById(R.id.swipeMore).performClick();
        // Marking one mail unread raises the Inbox badge from five to 6.
        tapPopupItem(context.getString(R.string.action_un_read));
        waitUntil("unread on the NAS", () -> !nasMail(1, "Project plan").seen);
        waitUntil("the Inbox badge", () -> "6".equals(drawerItem("Alice", "Inbox").mTailed));

        row("Weekly digest 12").findViewById(R.id.swipeMore).performClick();
        tapPopupItem(context.getString(R.string.action_move));
        ListView folders = latestDialog().findViewById(R.id.attachment_listview);
        // Every folder whose display name is Work is clicked by position with no view; the NAS
        // then files the mail under INBOX/Work.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Work".equals(((MMSAccountFolderEntry) folders.getAdapter().getItem(i)).getDisplayNam())) {
                folders.performItemClick(null, i, i);
            }
        }
        waitUntil("the move on the NAS", () -> "INBOX/Work".equals(nasMail(1, "Weekly digest 12").folder));
        waitUntil("the row gone", () -> !subjects().contains("Weekly digest 12"));

        row("Lunch today?").findViewById(R.id.swipeDelete).performClick();
        // Deleting from the Inbox asks first, then moves the mail to Trash rather than removing
        // it.
        confirm();
        waitUntil("the mail in the trash", () -> "Trash".equals(nasMail(1, "Lunch today?").folder)
                && !subjects().contains("Lunch today?"));

        // The NAS no longer has this mail: the archive fails and the app's cache keeps it in the Inbox.
        waitUntil("the sync done", () -> QmailServiceManager.getInstance(context).isSyncMailListCompleted());
        // Checked before the NAS loses the mail, so the later check that it is still in the INBOX
        // cache of zone 0 cannot pass just because it was never cached.
        assertNotNull(cached("INBOX", 0, "Contract draft", "mail_id"));
        synchronized (nas.store()) {
            nas.store().mails.remove(nasMail(1, "Contract draft"));
        }
        row("Contract draft").findViewById(R.id.swipeArchive).performClick();
        // The refused archive must leave the cached copy in the Inbox and its row in the list.
        waitUntil("the archive refused", () -> context.getString(R.string.action_archive_mail_status_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull("the cached mail left the Inbox", cached("INBOX", 0, "Contract draft", "mail_id"));
        assertTrue(subjects().contains("Contract draft"));

        row("Quarterly report").findViewById(R.id.swipeArchive).performClick();
        waitUntil("the archived mail", () -> "Archived".equals(nasMail(1, "Quarterly report").folder));
        waitUntil("the row gone", () -> !subjects().contains("Quarterly report"));
        // The 23 Inbox rows less the three moved out (Weekly digest 12, Lunch today?, Quarterly
        // report) leave 20; Contract draft stays because its archive was refused.
        assertEquals(20, rows().size());
    }

    @Test
    public void multiSelectActionsReachTheNas() {
        openMain();
        // The long click opens multi-select; the rows are then picked by tapping their AllArea
        // views.
        row("Inline picture").performLongClick();
        idle();
        row("Inline picture").findViewById(R.id.AllArea).performClick();
        row("Birthday party").findViewById(R.id.AllArea).performClick();
        tapActionModeItem(R.id.action_seen);
        waitUntil("both read on the NAS", () -> nasMail(1, "Inline picture").seen && nasMail(1, "Birthday party").seen);
        // Reading two mails lowers the badge from five unread to 3.
        waitUntil("the Inbox badge", () -> "3".equals(drawerItem("Alice", "Inbox").mTailed));

        row("Invoice 2041").performLongClick();
        idle();
        row("Invoice 2041").findViewById(R.id.AllArea).performClick();
        row("Welcome").findViewById(R.id.AllArea).performClick();
        tapActionModeItem(R.id.action_un_flag);
        waitUntil("both unflagged on the NAS", () -> !nasMail(1, "Invoice 2041").flagged && !nasMail(1, "Welcome").flagged);
        // Once the action runs multi-select ends, seen here as Garden's check box leaving the
        // screen.
        waitUntil("the check boxes gone", () -> row("Garden").findViewById(R.id.multiSelect_cb).getVisibility() != View.VISIBLE);

        row("Garden").performLongClick();
        idle();
        row("Garden").findViewById(R.id.AllArea).performClick();
        row("Recipe").findViewById(R.id.AllArea).performClick();
        tapActionModeItem(R.id.action_delete);
        confirm();
        waitUntil("both in the trash", () -> "Trash".equals(nasMail(1, "Garden").folder) && "Trash".equals(nasMail(1, "Recipe").folder));

        // In the trash, delete removes the mails for good.
        tapDrawer("Alice", "Trash");
        // The trash holds You won plus the two mails just deleted.
        waitUntil("the trash", () -> list() != null && subjects().containsAll(Arrays.asList("You won", "Garden", "Recipe")));
        row("You won").performLongClick();
        idle();
        tapActionModeItem(R.id.action_select_all);
        // Select all picks all three mails of the trash.
        assertEquals(3, list().mEmailListAdapter.getSelectItemsCount());
        tapActionModeItem(R.id.action_delete);
        confirm();
        // In the trash, delete removes the mails from the store, so nasMail finds nothing.
        waitUntil("the mails gone from the NAS", () -> nasMail(1, "You won") == null && nasMail(1, "Garden") == null);
        waitUntil("the empty trash", () -> rows().isEmpty());
    }

    @Test
    public void restoreADeletedBackupMail() {
        openMain();
        View zones = main.findViewById(R.id.qbu_slide_menu_zone_area);
        // Waiting for the online/backup switch to show before tapping the backup zone.
        waitUntil("the online/backup switch", () -> zones.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.qbu_slide_menu_zone_backup).performClick();
        waitUntil("the backup Inbox", () -> list() != null && subjects().contains("Backup: old invoice"));

        filter("Deleted");
        waitUntil("the deleted backup mail", () -> subjects().equals(Arrays.asList("Backup: tax papers")));
        // While the NAS lacks the mail the restore fails, and the app's cache keeps it deleted.
        waitUntil("the sync done", () -> QmailServiceManager.getInstance(context).isSyncMailListCompleted());
        // The mail is kept so the same entry can be put back into the store after the refused
        // restore.
        NasStore.Mail taxPapers = nasMail(1, "Backup: tax papers");
        synchronized (nas.store()) {
            nas.store().mails.remove(taxPapers);
        }
        row("Backup: tax papers").findViewById(R.id.swipeMore).performClick();
        tapPopupItem(context.getString(R.string.action_restore));
        confirm();
        waitUntil("the restore refused", () -> context.getString(R.string.action_restore_mail_status_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The refused restore leaves the cached copy in zone 1 with is_delete still "1".
        assertEquals("1", cached("INBOX", 1, "Backup: tax papers", "is_delete"));
        synchronized (nas.store()) {
            nas.store().mails.add(taxPapers);
        }

        row("Backup: tax papers").findViewById(R.id.swipeMore).performClick();
        tapPopupItem(context.getString(R.string.action_restore));
        confirm();
        waitUntil("the restored mail on the NAS", () -> !nasMail(1, "Backup: tax papers").deleted);
        NasStore.Mail restored = nasMail(1, "Backup: tax papers");
        // The restore keeps the mail in its backup zone 1 and puts it back in INBOX.
        assertEquals(1, restored.zone);
        assertEquals("INBOX", restored.folder);
        waitUntil("the restored row", () -> !rows().isEmpty() && !rows().get(0).isDeleted());
    }

    /** A column of the app's cached copy of an account 1 mail in this folder and zone (null: none there). */
    private String cached(String folder, int zone, String subject, String column) {
        // Reads account 1's cached mails for the folder and zone; when several rows share the
        // subject the last one's column wins, and none gives null.
        Cursor cursor = new QCL_QMailCacheDatabaseManager(context).fetchMails(null, 1, folder, zone, 0, -1);
        String value = null;
        while (cursor.moveToNext()) {
            if (subject.equals(cursor.getString(cursor.getColumnIndex("mail_subject")))) {
                value = cursor.getString(cursor.getColumnIndex(column));
            }
        }
        cursor.close();
        return value;
    }

    /** Picks a filter in the list's "more" menu (null: only opens the menu's filter entry). */
    private void filter(String name) {
        shadowOf(main).clickMenuItem(R.id.action_more_menu);
        idle();
        tapPopupItem(context.getString(R.string.action_filter));
        // A null name stops after tapping the filter entry, for screens that answer it without a
        // dialog.
        if (name == null) {
            return;
        }
        Dialog dialog = latestDialog();
        ListView choices = dialog.findViewById(R.id.list);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (name.equals(choices.getAdapter().getItem(i))) {
                // Every entry equal to the name is checked; with no match nothing is checked and
                // the confirm still applies the dialog as it stands.
                choices.setItemChecked(i, true);
            }
        }
        dialog.findViewById(R.id.filterconfirm).performClick();
        idle();
    }

    /** Taps an entry of the multi-select bar (shown there or in its overflow). */
    private void tapActionModeItem(int id) {
        // With no bar holding the id, findActionMenu gives null and getMenu fails with a
        // NullPointerException.
        ActionMenuView bar = findActionMenu(main.getWindow().getDecorView(), id);
        MenuItem item = bar.getMenu().findItem(id);
        // A hidden entry fails the test instead of being run.
        assertTrue(item.getTitle() + " is hidden", item.isVisible());
        // performIdentifierAction runs the entry whether it sits in the bar or in its overflow,
        // without opening the overflow.
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static ActionMenuView findActionMenu(View view, int id) {
        // Searches depth first in child order and returns the first ActionMenuView whose menu
        // holds the id.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            return (ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = findActionMenu(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the confirmation dialog shown last with its positive button. */
    private void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the confirmed action start before the caller waits on its result.
        idle();
    }
}
