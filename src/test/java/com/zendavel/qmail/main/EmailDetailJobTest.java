/*
 * Tests drive a mail's page against the NAS replacement and check three things: tapping a row
 * loads the mail's body into its page's WebView and marks it read on the NAS and in the drawer's
 * count; the pager's next page reads the next mail; and the attachment list gives the same part
 * number online and from the cache. A third test feeds certificate errors into a mail's WebView
 * and records each answer. The private helpers find the visible pager's page by subject and read
 * what its WebView last loaded, giving null or "" while nothing is there so waits can keep
 * polling.
 */
package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qmail.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading a mail: a tap on a row opens the pager with the mail's body in a WebView and marks
 * the mail read (in the list, the drawer's count and on the NAS); paging on reads the next mail;
 * back shows the list. Attachments listed from the cache keep the part number the NAS gave.
 */
public class EmailDetailJobTest extends MailJobTestCase {

    @Test
    public void readingAMailShowsItsBodyMarksItReadAndPagesOn() {
        openMain();
        // The sync writes the list it fetched into the cache that the list shows again after reading.
        waitUntil("the sync done", () -> QmailServiceManager.getInstance(context).isSyncMailListCompleted());
        // The mail's row index also picks its pager page, so the next mail's page is this index
        // plus one.
        int position = position("Quarterly report");
        row("Quarterly report").performClick();
        waitUntil("the mail's page", () -> page("Quarterly report") != null);
        waitUntil("the body", () -> body("Quarterly report").contains("The report is attached."));
        assertEquals("Carol", ((TextView) page("Quarterly report").getView().findViewById(R.id.textView_sender)).getText().toString().trim());
        waitUntil("read on the NAS", () -> nasMail(1, "Quarterly report").seen);
        // The count drops by one for each mail read: 4 here and 3 after the next page mean the
        // Inbox had five unread mails before the test.
        assertEquals("4", drawerItem("Alice", "Inbox").mTailed);

        // The next page is the next (older) mail of the list, unread so far.
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(position + 1);
        // setCurrentItem only switches the page in code; idle lets the new page get created and
        // start loading before its body is polled.
        idle();
        waitUntil("the next body", () -> body("Holiday photo").contains("Look at this sunset."));
        waitUntil("the next read on the NAS", () -> nasMail(1, "Holiday photo").seen);
        assertEquals("3", drawerItem("Alice", "Inbox").mTailed);

        main.onBackPressed();
        // Back must return to the list with both opened mails shown as seen, while Inline picture,
        // never opened, stays unread.
        waitUntil("the list again with both read", () -> list() != null
                && rows().get(position("Quarterly report")).isSeen() && rows().get(position("Holiday photo")).isSeen());
        assertFalse(rows().get(position("Inline picture")).isSeen());
    }

    @Test
    public void aReadBodyOpensOfflineAndCachedAttachmentsKeepTheirPart() {
        openMain();
        row("Meeting notes").performClick();
        waitUntil("the body", () -> page("Meeting notes") != null && body("Meeting notes").contains("Notes from Monday."));
        page("Meeting notes").getView().findViewById(R.id.button_attachment).performClick();
        waitUntil("the attachment list", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        // The expected part number is the first part's mimeId taken straight from the NAS store,
        // not from anything the app shows.
        int part = nas.store().mails.stream().filter(m -> "Meeting notes".equals(m.subject)).findFirst().get().parts.get(0).mimeId;
        assertEquals(part, attachmentShown("notes.txt").getMimeID());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        main.onBackPressed();
        waitUntil("the list again", () -> list() != null);

        // Offline, the body and the attachment list come from the cache.
        setNetwork(false);
        // With the network off, the same tap must still show the body and the attachment list, and
        // the part number must equal the NAS's, so the cache keeps it.
        row("Meeting notes").performClick();
        waitUntil("the cached body", () -> page("Meeting notes") != null && body("Meeting notes").contains("Notes from Monday."));
        page("Meeting notes").getView().findViewById(R.id.button_attachment).performClick();
        waitUntil("the cached attachment list", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals(part, attachmentShown("notes.txt").getMimeID());
        setNetwork(true);
    }

    /** With the NAS's certificate accepted, another host's certificate error in a mail still asks. */
    @Test
    public void aCertificateErrorOfAnotherHostInAMailAsksTheUser() {
        openMain();
        row("Quarterly report").performClick();
        waitUntil("the body", () -> body("Quarterly report").contains("The report is attached."));
        // The NAS's certificate is accepted first, so any dialog that follows can only come from
        // the other host.
        main.getServer().setSslCertificatePass(true);
        WebView web = page("Quarterly report").getView().findViewById(R.id.webview);
        List<String> answers = new ArrayList<>();
        certificateError(web, "https://images.example.org/a.png", answers);
        idle();
        // Nothing is answered yet: the other host's error waits on the dialog instead of
        // proceeding.
        assertEquals(List.of(), answers);
        assertEquals(context.getString(R.string.cannot_confirm_address_is_secure),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The NAS's own host is answered without a dialog; the list then holds cancel, from the
        // negative button answering the first error, followed by proceed for this one.
        certificateError(web, "https://" + page("Quarterly report").mSession.getServerHost() + "/a.png", answers);
        assertEquals(List.of("cancel", "proceed"), answers);
    }

    /** The pager's page that shows the mail with this subject. */
    private EmailDetailFragment page(String subject) {
        Fragment shown = main.getVisibleFragmentFromMainContainer();
        // Gives null while another fragment fronts the container or the pager is not added, so
        // callers can poll through screen changes.
        if (!(shown instanceof PagerFragment) || !shown.isAdded()) {
            return null;
        }
        for (Fragment child : shown.getChildFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so only a page that is laid out is returned.
            if (child instanceof EmailDetailFragment && child.getView() != null
                    && subject.equals(((EmailDetailFragment) child).mMailEntry.getSubject())) {
                return (EmailDetailFragment) child;
            }
        }
        return null;
    }

    private String body(String subject) {
        EmailDetailFragment page = page(subject);
        if (page == null) {
            return "";
        }
        WebView web = page.getView().findViewById(R.id.webview);
        // An empty string for both no page and nothing loaded yet lets callers use contains()
        // while waiting without a null check.
        String data = shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
        return data == null ? "" : data;
    }

    private MMSMailAttachmentEntry attachmentShown(String name) {
        ListView attachments = latestDialog().findViewById(R.id.attachment_listview);
        // Scans the dialog's list in order and returns the first entry with this file name; none
        // makes the test fail with an AssertionError.
        for (int i = 0; i < attachments.getAdapter().getCount(); i++) {
            MMSMailAttachmentEntry entry = (MMSMailAttachmentEntry) attachments.getAdapter().getItem(i);
            if (name.equals(entry.getFileName())) {
                return entry;
            }
        }
        throw new AssertionError("no attachment " + name);
    }
}
