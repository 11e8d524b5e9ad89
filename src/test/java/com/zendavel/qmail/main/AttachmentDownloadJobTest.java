/*
 * Robolectric tests of a received mail's attachments: saving them to the device's download folder
 * and opening one. They check that a full device is refused, that a saved copy gets a new name
 * next to an existing one, and that an opened file keeps opening while offline. Expected bytes are
 * read straight from the NAS stub's share folder, so they match what the stub serves. Each step
 * works through the attachment list dialog the mail page shows, and most outcomes are read from
 * toasts.
 */
package com.zendavel.qmail.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Download a mail's attachments to the device, and open one (an image in the photo player, others in a viewer). */
public class AttachmentDownloadJobTest extends ComposeJobTestCase {

    /**
     * Read once when the class loads; every download and viewer copy is compared with these bytes.
     */
    private static final byte[] REPORT = read("Public/docs/report.txt");

    /**
     * A field initializer can't throw a checked exception, so a read failure becomes an
     * AssertionError.
     */
    private static byte[] read(String sharePath) {
        try {
            return Files.readAllBytes(Paths.get("stubs/nas/share", sharePath));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the mail page's attachment button and returns the list it shows. */
    private ListView attachments(EmailDetailFragment page) {
        // Other dialogs such as progress dialogs may be the latest, so the wait below also
        // requires an appcompat AlertDialog that is showing and holds attachment_listview.
        page.getView().findViewById(R.id.button_attachment).performClick();
        waitUntil("the attachment list", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.attachment_listview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.attachment_listview);
    }

    /**
     * Skips the "Downloading attachment…" progress toast and returns the first toast after it; the
     * caller resets toasts first, so an older one can't be returned.
     */
    private String waitForToast() {
        waitUntil("a message", () -> ShadowToast.getTextOfLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().equals("Downloading attachment…"));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void attachmentsAreDownloadedIntoTheDownloadFolder() throws Exception {
        openInbox("alice", "alice123");
        EmailDetailFragment page = openMail("Quarterly report");
        String folder = CommonResource.getDownloadFolder(context);

        // a full device first
        ShadowStatFs.registerStats(new File(folder), 100, 0, 0);
        ListView list = attachments(page);
        // The mail has one attachment, report.txt.
        assertEquals(1, list.getAdapter().getCount());
        ShadowToast.reset();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The asserted text starts with a space.
        assertEquals(" out of space", waitForToast());
        // a folder per server and account (its name as shown)
        File saved = new File(folder, "NAS alice/Alice/report.txt");
        assertFalse(saved.exists());

        // With ample free space the same dialog's positive button now succeeds, and the file lands
        // in that sub folder.
        ShadowStatFs.registerStats(new File(folder), 100000, 100000, 100000);
        ShadowToast.reset();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Download complete.", waitForToast());
        assertArrayEquals(REPORT, Files.readAllBytes(saved.toPath()));

        // the row's own button downloads it again, beside the first copy
        list = attachments(page);
        ShadowToast.reset();
        // On the mail page this row button downloads the single attachment; since report.txt
        // exists, the new copy is report(1).txt.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_deleteAttachment).performClick();
        assertEquals("Download complete.", waitForToast());
        assertArrayEquals(REPORT, Files.readAllBytes(new File(folder, "NAS alice/Alice/report(1).txt").toPath()));
    }

    @Test
    public void anAttachmentOpensInAViewerOrThePhotoPlayerAndAgainOffline() throws Exception {
        openInbox("alice", "alice123");
        EmailDetailFragment page = openMail("Quarterly report");
        ListView list = attachments(page);
        // Tapping the row's container opens the attachment and starts an ACTION_VIEW intent typed
        // by the file.
        list.getAdapter().getView(0, null, list).findViewById(R.id.file_items_container).performClick();
        Intent viewer = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // the viewer gets the copy in the app's own files
        assertArrayEquals(REPORT, Files.readAllBytes(new File(context.getExternalFilesDir(null), viewer.getData().getLastPathSegment()).toPath()));

        // offline, the list comes from the cache and the copy on the device opens again
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the list and the file must come from what the first open left on
        // the device; the same URI is expected again.
        shadowOf(network).setActiveNetworkInfo(null);
        list = attachments(page);
        list.getAdapter().getView(0, null, list).findViewById(R.id.file_items_container).performClick();
        assertEquals(viewer.getData(), nextStarted(main).getData());
        // The network comes back here so that the photo mail below is opened online.
        shadowOf(network).setActiveNetworkInfo(online);

        main.onBackPressed();
        waitForList();
        page = openMail("Holiday photo");
        list = attachments(page);
        list.getAdapter().getView(0, null, list).findViewById(R.id.file_items_container).performClick();
        Intent photo = nextStarted(main);
        // An image opens in the app's own PhotoPlayer, not through ACTION_VIEW, and the player's
        // title is the file name.
        assertEquals(PhotoPlayer.class.getName(), photo.getComponent().getClassName());
        PhotoPlayer player = this.<PhotoPlayer>launch(photo).get();
        assertEquals("sunset.png", player.getSupportActionBar().getTitle());
    }
}
