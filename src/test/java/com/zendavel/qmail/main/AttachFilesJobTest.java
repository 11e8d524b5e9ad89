/*
 * Robolectric tests that attach files to a mail being composed and check what the NAS stub
 * receives when it is sent. Each test taps the compose page's attach button and picks a menu
 * entry. It then runs the picker activity that the main screen starts, or hands back a result it
 * builds itself, and delivers that result to the main screen the way the system would. The
 * progress text under the compose fields shows when the upload is done, and the stub's stored
 * mails show what was sent as parts and what was sent as share links.
 */
package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nasstub.NasStore;

/** Attach files of the device's download folder, and NAS files as share links. */
public class AttachFilesJobTest extends ComposeJobTestCase {

    /**
     * Positions of the attach menu's entries, as passed to clickOnItem; the tests use no other
     * entries.
     */
    private static final int FROM_DOWNLOAD_FOLDER = 2;
    private static final int FROM_DOCUMENTS = 3;
    private static final int FROM_NAS = 4;

    /** Taps the attach button and an entry of its menu; returns the picker the compose page starts. */
    private Intent pick(ComposeEmailFragment compose, int entry) {
        // The attach menu is an alert dialog, so idle() lets it show before the latest one is
        // read.
        compose.getView().findViewById(R.id.imageView_upload_attachment).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        // The attach menu entry makes the main activity start the picker, and the intent it
        // started is returned so the test can launch the picker and later match its result to this
        // request.
        return nextStarted(main);
    }

    /** Hands the picker's result back to the main screen, as the system does when it finishes. */
    private void finish(Intent request, Activity picker) {
        // The picker sets its result and finishes on its own, and possibly later, so the test
        // waits for isFinishing before reading the result code and data.
        waitUntil("the picker to finish", picker::isFinishing);
        // Robolectric doesn't route a finished activity's result back, so it is handed to the main
        // activity under the same request intent, which reaches the compose page's result
        // handling.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Returns the picker's list once its adapter holds exactly count rows, which is also how the
     * tests wait for a folder to load after a tap.
     */
    private ListView files(Activity picker, int count) {
        ListView list = picker.findViewById(R.id.MediaCenterListView);
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Builds each row's view and searches it for the name, returning the first position whose view
     * holds that text.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (findText(list.getAdapter().getView(i, null, list), name) != null) {
                return i;
            }
        }
        // A missing name fails the test here, which is how row() doubles as an assertion that a
        // file is listed.
        throw new AssertionError("no row " + name);
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders first, so a path such as trip/route.txt can be written in
        // one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void localFilesAndANasShareLinkAreSentWithTheMail() throws Exception {
        File downloads = new File(CommonResource.getDownloadFolder(context));
        write(new File(downloads, "plan.txt"), "the plan");
        write(new File(downloads, "trip/route.txt"), "north, then east");
        // The three media read permissions are granted before the picker opens; the
        // document-picker test, which reads through the content resolver, does without them.
        shadowOf((android.app.Application) context)
                .grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        openInbox("alice", "alice123");
        ComposeEmailFragment compose = openCompose();

        // one file from a sub folder: a tap opens the folder, a tap on a file takes it
        Intent request = pick(compose, FROM_DOWNLOAD_FOLDER);
        UploadFilesActivity picker = this.<UploadFilesActivity>launch(request).get();
        // Two rows at the top: plan.txt and the trip folder.
        ListView list = files(picker, 2);
        // Tapping a folder row outside selection mode opens it, and the list then shows its one
        // file.
        list.performItemClick(null, row(list, "trip"), 0);
        list = files(picker, 1);
        list.performItemClick(null, row(list, "route.txt"), 0);
        finish(request, picker);
        // The first upload is done once the summary starts with "1 file ", followed by its size.
        waitUntil("the upload", () -> text(compose, R.id.textview_uploadAttachment_text).startsWith("1 file "));

        // several at once: a long press starts the selection, a folder can't be taken
        request = pick(compose, FROM_DOWNLOAD_FOLDER);
        UploadFilesActivity multi = this.<UploadFilesActivity>launch(request).get();
        ListView all = files(multi, 2);
        // A long press selects plan.txt and switches the list to selection mode, which changes
        // what a later tap does.
        all.getOnItemLongClickListener().onItemLongClick(all, null, row(all, "plan.txt"), 0);
        // Clearing toasts first makes sure the assertion below sees the toast from the folder tap
        // and not an earlier one.
        ShadowToast.reset();
        all.performItemClick(null, row(all, "trip"), 0);
        // In selection mode a tap on a folder is refused with this toast instead of opening the
        // folder.
        assertEquals("Folders cannot be uploaded.", ShadowToast.getTextOfLatestToast());
        idle();
        // The upload action in the picker's action bar returns the selection, here only plan.txt.
        multi.getWindow().getDecorView().findViewById(R.id.action_upload).performClick();
        finish(request, multi);
        // The count adds to the earlier upload: route.txt plus plan.txt give "2 files ".
        waitUntil("the second upload", () -> text(compose, R.id.textview_uploadAttachment_text).startsWith("2 files "));

        // a NAS file as a share link
        request = pick(compose, FROM_NAS);
        NasFileListActivity nasPicker = this.<NasFileListActivity>launch(request).get();
        // Each tap goes one level deeper on the NAS share, Public, then docs, and the last tap
        // picks report.txt.
        clickRow(nasPicker, "Public");
        clickRow(nasPicker, "docs");
        clickRow(nasPicker, "report.txt");
        finish(request, nasPicker);
        // The NAS file is not counted as a file; the summary ends with a separate share link
        // count.
        waitUntil("the share link", () -> text(compose, R.id.textview_uploadAttachment_text).endsWith("1 share link(s)"));

        // the plan is taken off again
        compose.getView().findViewById(R.id.imageView_expand_attachment_view).performClick();
        // Three rows: the two local files and the share link.
        androidx.appcompat.app.AlertDialog attached = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = attached.findViewById(R.id.attachment_listview);
        assertEquals(3, rows.getAdapter().getCount());
        // Each attachment row has its own delete button; removing plan.txt leaves route.txt and
        // the link.
        rows.getAdapter().getView(row(rows, "plan.txt"), null, rows).findViewById(R.id.imageView_deleteAttachment).performClick();
        idle();
        // 16.00 B is the size of route.txt: "north, then east" is 5 + 1 + 1 + 4 + 1 + 4 = 16
        // bytes.
        assertEquals("1 file (16.00 B),1 share link(s)", text(compose, R.id.textview_uploadAttachment_text));

        type(compose, R.id.autoComplete_email_recipient, "bob@example.com");
        type(compose, R.id.editText_email_subject, "Trip");
        type(compose, R.id.editText_email_compose, "Route and report.");
        assertEquals("Mail sent.", send());

        // Mails the stub filed under account 4 with this subject; exactly one means the send
        // reached that account once.
        List<NasStore.Mail> atBob = nas.store().mails.stream().filter(m -> m.account == 4 && m.subject.equals("Trip")).collect(Collectors.toList());
        assertEquals(1, atBob.size());
        NasStore.Mail mail = atBob.get(0);
        // One part only: plan.txt was removed and report.txt travels as a link in the body, not as
        // an attachment.
        assertEquals(1, mail.parts.size());
        assertEquals("route.txt", mail.parts.get(0).name);
        assertEquals("north, then east", new String(mail.parts.get(0).data));
        // The link must point at the stub's SSL port on the loopback address; the regex escapes
        // the dots and captures the ssid value.
        Matcher link = Pattern.compile("<a href=\"https://127\\.0\\.0\\.1:" + nas.getSslPort() + "/share\\.cgi\\?ssid=([^\"]+)\">report\\.txt</a>").matcher(mail.body);
        assertTrue(mail.body, link.find());
        // The captured ssid is a key in the stub's share-link map, and it must lead back to
        // report.txt.
        assertEquals("report.txt", nas.store().shareLinks.get(link.group(1)).getName());
    }

    /** A sub folder named like the download folder's label lists its own files. */
    @Test
    public void aSubFolderNamedLikeTheRootListsItsFiles() throws Exception {
        // The sub folder takes the text of the string resource used as the download folder's
        // label, so a tap on it must open the sub folder and not be treated as the root.
        String label = context.getString(R.string.qbu_download_folder);
        write(new File(CommonResource.getDownloadFolder(context), label + "/inner.txt"), "inside");
        shadowOf((android.app.Application) context)
                .grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        openInbox("alice", "alice123");
        // Only the sub folder sits at the root, so one row is expected before and after opening
        // it.
        UploadFilesActivity picker = this.<UploadFilesActivity>launch(pick(openCompose(), FROM_DOWNLOAD_FOLDER)).get();
        ListView list = files(picker, 1);
        list.performItemClick(null, row(list, label), 0);
        // row() fails unless inner.txt is listed inside the sub folder.
        row(files(picker, 1), "inner.txt");
    }

    /** A file gone before the upload is reported and not uploaded; one above the NAS's size limit is offered as a link. */
    @Test
    public void aFileGoneOrAboveTheSizeLimitIsHandled() throws Exception {
        // A limit of 0 MB makes even an 8-byte file exceed it, which sends the second pick to the
        // size notice.
        nas.store().maxFileSizeMb = 0;
        File downloads = new File(CommonResource.getDownloadFolder(context));
        File plan = new File(downloads, "plan.txt");
        write(plan, "the plan");
        shadowOf((android.app.Application) context)
                .grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        openInbox("alice", "alice123");
        ComposeEmailFragment compose = openCompose();
        Intent request = pick(compose, FROM_DOWNLOAD_FOLDER);
        UploadFilesActivity picker = this.<UploadFilesActivity>launch(request).get();
        ListView list = files(picker, 1);
        // A tap on a file row outside selection mode picks it and finishes the picker.
        list.performItemClick(null, 0, 0);
        waitUntil("the picker to finish", picker::isFinishing);
        // The file is deleted after the picker finished but before its result is delivered, so the
        // compose page gets a path that no longer exists.
        assertTrue(plan.delete());
        ShadowToast.reset();
        // The dialog count taken here is compared after the result, to count the dialogs that
        // result alone shows.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil("the missing-file notice", () -> ShadowToast.showedToast("The file does not exist."));
        // only the size check's progress showed: no upload of the missing file was started
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // The upload container stays hidden, since nothing was uploaded.
        assertEquals(android.view.View.GONE, compose.getView().findViewById(R.id.conatainer_uplaod_attachment).getVisibility());

        // Rewriting the file makes it exist again, so this round reaches the size check with a
        // real file.
        write(plan, "the plan");
        request = pick(compose, FROM_DOWNLOAD_FOLDER);
        picker = this.<UploadFilesActivity>launch(request).get();
        files(picker, 1).performItemClick(null, 0, 0);
        finish(request, picker);
        // The size notice is the dialog holding listview_link; waiting on that view tells it apart
        // from the progress dialog.
        waitUntil("the size notice", () -> ShadowDialog.getLatestDialog().findViewById(R.id.listview_link) != null);
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        // The message is the string resource formatted with the limit, here "0".
        assertEquals(context.getString(R.string.alert_attachment_exceed_max_size, "0"),
                ((android.widget.TextView) notice.findViewById(R.id.textview_alert_exceed_max_size)).getText().toString());
        ((ListView) notice.findViewById(R.id.listview_link)).performItemClick(null, 0, 0);
        // Choosing the first link option starts an upload, which makes the hidden container
        // visible.
        waitUntil("the upload for the link", () -> compose.getView().findViewById(R.id.conatainer_uplaod_attachment).getVisibility() == android.view.View.VISIBLE);
    }

    /** Two picked documents of the same name from different folders are both sent, each with its own content. */
    @Test
    public void twoPickedDocumentsOfTheSameNameAreBothSent() throws Exception {
        // Two documents in different folders share the last path segment notes.txt, so a
        // name-based copy would let one overwrite the other.
        Uri first = Uri.parse("content://docs.example/home/notes.txt");
        Uri second = Uri.parse("content://docs.example/work/notes.txt");
        shadowOf(context.getContentResolver()).registerInputStream(first, new ByteArrayInputStream("home notes".getBytes()));
        shadowOf(context.getContentResolver()).registerInputStream(second, new ByteArrayInputStream("work notes".getBytes()));
        openInbox("alice", "alice123");
        ComposeEmailFragment compose = openCompose();
        Intent request = pick(compose, FROM_DOCUMENTS);
        // This menu entry asks the system document picker with ACTION_OPEN_DOCUMENT; the test
        // stands in for that picker by building the result itself.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Several picks arrive as ClipData items, the first set when the ClipData is created and
        // the second added to it.
        ClipData picked = ClipData.newRawUri("notes", first);
        picked.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(picked);
        // RESULT_OK with the clip data is delivered under the same request intent, just as
        // finish() does for the app's own pickers.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        waitUntil("the upload", () -> text(compose, R.id.textview_uploadAttachment_text).startsWith("2 files "));

        type(compose, R.id.autoComplete_email_recipient, "bob@example.com");
        type(compose, R.id.editText_email_subject, "Notes");
        type(compose, R.id.editText_email_compose, "Both sets.");
        assertEquals("Mail sent.", send());
        // Taking the parts' contents sorted makes the check independent of the order they were
        // attached in.
        NasStore.Mail mail = nas.store().mails.stream().filter(m -> m.account == 4 && m.subject.equals("Notes")).findFirst().get();
        assertEquals(Arrays.asList("home notes", "work notes"),
                mail.parts.stream().map(part -> new String(part.data)).sorted().collect(Collectors.toList()));
    }
}
