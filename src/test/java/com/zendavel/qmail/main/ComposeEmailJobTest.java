/*
 * Robolectric tests of writing and sending a mail. They cover picking a recipient from the
 * device's contacts, Cc and Bcc, and the signature. They also check refusals before sending: an
 * empty or invalid address and a missing subject. Drafts are saved when the page is left, edited
 * in place, and sent from the Drafts folder. Every outcome is checked in the NAS stub's mail store
 * by account, folder and subject, and the helpers here filter that store.
 */
package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.zendavel.qmail.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import nasstub.NasStore;

/** Compose and send, the checks before sending, save a draft and send it from the drafts folder. */
public class ComposeEmailJobTest extends ComposeJobTestCase {

    /** The device's address book: two contacts with a mail address. */
    public static class Contacts extends ContentProvider {
        /**
         * Registered as the contacts authority, it answers every query with the same two rows,
         * whatever projection, selection or sort is asked for.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[]{"Bob", "bob@example.com"});
            cursor.addRow(new Object[]{"Erin", "erin@example.org"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Matches account, folder and subject exactly; an empty list means the mail never reached that
     * folder.
     */
    private List<NasStore.Mail> mails(int account, String folder, String subject) {
        return nas.store().mails.stream().filter(m -> m.account == account && m.folder.equals(folder) && m.subject.equals(subject))
                .collect(Collectors.toList());
    }

    /**
     * Fails with the account, folder and subject in the message unless exactly one mail matches,
     * so it also catches duplicates, for instance a draft saved twice.
     */
    private NasStore.Mail only(int account, String folder, String subject) {
        List<NasStore.Mail> found = mails(account, folder, subject);
        assertEquals(account + "/" + folder + " holds one \"" + subject + "\"", 1, found.size());
        return found.get(0);
    }

    @Test
    public void composedMailArrivesInSentAndInTheAccountsItIsAddressedTo() {
        // The provider must be in place before the contact picker queries it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        openInbox("alice", "alice123");
        ComposeEmailFragment compose = openCompose();
        View page = compose.getView();
        // the sender and the signature of the account's standard identity
        assertEquals("Alice", text(compose, R.id.textView_from_email));
        assertEquals(View.VISIBLE, page.findViewById(R.id.webview_signature_content).getVisibility());
        // The account's standard identity supplies the signature, shown and checked by default.
        assertTrue(((CheckBox) page.findViewById(R.id.checkbox_signature)).isChecked());

        // To from the device's contacts: the permission is asked for, then the list is offered
        page.findViewById(R.id.imageView_pick_contact).performClick();
        shadowOf(main.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        // Robolectric doesn't deliver permission results, so the grant is passed to the activity
        // by hand; 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(QBU_DynamicPermission.REQUEST_CODE, new String[]{"android.permission.READ_CONTACTS"}, new int[]{0});
        waitUntil("the contact list", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog contacts = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = contacts.findViewById(R.id.lvContacts);
        assertEquals(2, list.getAdapter().getCount());
        // Checking the first row's box picks the first contact, and the positive button copies its
        // address into To.
        list.getAdapter().getView(0, null, list).findViewById(R.id.cb_contact).performClick();
        contacts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("bob@example.com", text(compose, R.id.autoComplete_email_recipient));

        page.findViewById(R.id.imageView_openCCcontainer).performClick();
        // One button opens both Cc and Bcc.
        assertEquals(View.VISIBLE, page.findViewById(R.id.container_bcc).getVisibility());
        type(compose, R.id.autoComplete_email_recipient_cc, "carol@example.org");
        type(compose, R.id.autoComplete_email_recipient_bcc, "alice.home@example.net");
        type(compose, R.id.editText_email_subject, "Lunch");
        type(compose, R.id.editText_email_compose, "See you at noon.");
        assertEquals("Mail sent.", send());
        waitForList();

        NasStore.Mail sent = only(1, "Sent", "Lunch");
        assertEquals("Alice <alice@example.com>", sent.from);
        assertEquals("carol@example.org", sent.cc);
        // The body starts with the typed text and ends with the signature's text.
        assertTrue(sent.body, sent.body.startsWith("See you at noon.") && sent.body.contains("Alice A."));
        // The To recipient's copy arrives unread, and its Bcc header is empty, so the Bcc address
        // isn't revealed.
        NasStore.Mail atBob = only(4, "INBOX", "Lunch");
        assertFalse(atBob.seen);
        assertEquals("", atBob.bcc);
        // Account 2 gets its copy only through the Bcc address.
        only(2, "INBOX", "Lunch");
    }

    @Test
    public void mistakesInTheAddressesAreShownAndNothingIsSent() {
        openInbox("alice", "alice123");
        // The store's size is taken so that the end of the test can prove nothing was sent.
        int before = nas.store().mails.size();
        ComposeEmailFragment compose = openCompose();
        EditText to = compose.getView().findViewById(R.id.autoComplete_email_recipient);
        type(compose, R.id.editText_email_subject, "Plans");
        type(compose, R.id.editText_email_compose, "Hi");

        // With no recipient at all, send() reports this message instead of sending.
        assertEquals("Add at least one recipient.", send());
        // a bad address anywhere in the list, first or last
        for (String bad : new String[]{"bob@example.com, carol", "carol, bob@example.com", "bob@example"}) {
            to.setText(bad);
            tapSend();
            assertEquals(bad, "Enter a valid email address.", to.getError());
        }
        // no subject: asked first, and "no" keeps the page
        to.setText("bob@example.com");
        type(compose, R.id.editText_email_subject, "");
        // With a valid To but an empty subject, the send is held behind a question.
        tapSend();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The mail has no subject. Send it anyway?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The pause gives the refused send time to act; the compose page must still be in front
        // and the store unchanged.
        pause(1000);
        assertTrue(front() instanceof ComposeEmailFragment);
        assertEquals(before, nas.store().mails.size());
    }

    @Test
    public void draftIsSavedOnLeavingAndSentFromTheDraftsFolder() {
        openInbox("alice", "alice123");
        ComposeEmailFragment compose = openCompose();
        type(compose, R.id.autoComplete_email_recipient, "bob@example.com");
        type(compose, R.id.editText_email_subject, "Agenda");
        type(compose, R.id.editText_email_compose, "1. Budget");
        ShadowToast.reset();
        main.onBackPressed();
        // Leaving a page that holds content asks whether to save a draft.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save this mail as a draft?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the draft saved", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Draft saved.", ShadowToast.getTextOfLatestToast());
        waitForList();
        NasStore.Mail draft = only(1, "Drafts", "Agenda");
        assertEquals("bob@example.com", draft.to);
        // Saving a draft stores it in account 1's Drafts folder and delivers nothing to the
        // recipient.
        assertTrue(mails(4, "INBOX", "Agenda").isEmpty());

        // the drafts folder: a draft edited and left is saved again in its place
        openFolder("Drafts");
        // An existing draft in the Drafts folder reopens in the compose page with its recipient.
        EmailDetailFragment page = openMail("Unfinished reply");
        page.getView().findViewById(R.id.button_edit_draft).performClick();
        compose = waitForCompose();
        assertEquals("carol@example.org", text(compose, R.id.autoComplete_email_recipient));
        type(compose, R.id.editText_email_compose, "I will send the numbers tomorrow.");
        ShadowToast.reset();
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the draft saved again", () -> "Draft saved.".equals(ShadowToast.getTextOfLatestToast()));
        // only() requires a single draft of this subject, so saving again replaced the old draft
        // instead of adding a second one.
        assertEquals("I will send the numbers tomorrow.", only(1, "Drafts", "Unfinished reply").body);
        // Saving a draft again neither sends it nor files it in Sent.
        assertTrue(mails(4, "INBOX", "Unfinished reply").isEmpty() && mails(1, "Sent", "Unfinished reply").isEmpty());

        // the other draft is sent
        waitForList();
        page = openMail("Agenda");
        page.getView().findViewById(R.id.button_edit_draft).performClick();
        compose = waitForCompose();
        assertEquals("bob@example.com", text(compose, R.id.autoComplete_email_recipient));
        assertEquals("Agenda", text(compose, R.id.editText_email_subject));
        // The saved draft's body comes back at the start of the editor.
        assertTrue(text(compose, R.id.editText_email_compose).startsWith("1. Budget"));
        type(compose, R.id.editText_email_compose, "1. Budget\n2. Dates");
        assertEquals("Mail sent.", send());
        waitForList();
        // Sending a draft removes it from Drafts.
        assertTrue(mails(1, "Drafts", "Agenda").isEmpty());
        // The line break typed in the editor arrives as a br tag in the body.
        assertTrue(only(4, "INBOX", "Agenda").body.startsWith("1. Budget<br>2. Dates"));
        only(1, "Sent", "Agenda");
    }
}
