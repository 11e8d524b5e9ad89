/*
 * Drives the compose screen through reply, reply all and forward from an opened mail, then checks
 * what the mail store of the NAS replacement holds. Each test opens the inbox, opens a mail,
 * starts a compose action, edits the fields with the base class's helpers and sends. It then looks
 * stored mails up by account, folder and subject. The popup helper searches the newest popup
 * window's view tree for its list, so it only works right after the reply button has shown its
 * menu. Store changes come before the step that reads them: the extra attachment before the mail
 * is opened, the deletion before sending.
 */
package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qmail.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import nasstub.NasStore;

/** Reply, reply all and forward from a mail's page, with the original's attachments. */
public class ReplyForwardJobTest extends ComposeJobTestCase {

    /**
     * Account is compared by number, folder and subject by exact string equality, so "Re: Project
     * plan" never matches "Project plan"; no match gives an empty list.
     */
    private List<NasStore.Mail> mails(int account, String folder, String subject) {
        return nas.store().mails.stream().filter(m -> m.account == account && m.folder.equals(folder) && m.subject.equals(subject))
                .collect(Collectors.toList());
    }

    private NasStore.Mail only(int account, String folder, String subject) {
        List<NasStore.Mail> found = mails(account, folder, subject);
        // Fails unless exactly one mail matches, which also catches a mail stored twice; the
        // message reads like 4/INBOX holds one "Re: Project plan".
        assertEquals(account + "/" + folder + " holds one \"" + subject + "\"", 1, found.size());
        return found.get(0);
    }

    /** Taps an entry of the popup menu on the screen, by its title. */
    private void choose(String title) {
        // The shadow returns the newest popup window, so the menu must have been opened just
        // before this call.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are CharSequences; contentEquals compares characters whatever the concrete
            // type, and only the first matching entry is clicked.
            if (title.contentEquals(((MenuItem) adapter.getItem(i)).getTitle())) {
                // A null view still runs the list's item click listener for this position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    /**
     * Depth-first, pre-order search that returns the first ListView in the tree or null; a view
     * that is not a ViewGroup ends the loop at once through the instanceof test in its condition.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void replyQuotesTheOriginalAndReachesTheSender() {
        openInbox("alice", "alice123");
        EmailDetailFragment page = openMail("Project plan");
        // The reply button only opens a menu; choose picks the entry from it.
        page.getView().findViewById(R.id.reply).performClick();
        choose("Reply");
        ComposeEmailFragment compose = waitForCompose();
        // The recipient is the original's sender, with display name.
        assertEquals("Bob <bob@example.com>", text(compose, R.id.autoComplete_email_recipient));
        assertEquals("Re: Project plan", text(compose, R.id.editText_email_subject));
        CheckBox quote = compose.getView().findViewById(R.id.checkbox_quoteText);
        assertEquals(View.VISIBLE, quote.getVisibility());
        // Quoting is on by default.
        assertTrue(quote.isChecked());
        type(compose, R.id.editText_email_compose, "Agreed.");
        assertEquals("Mail sent.", send());

        // Account 4's inbox receives the reply, and only also proves it arrived once.
        NasStore.Mail atBob = only(4, "INBOX", "Re: Project plan");
        // Typed text comes first and the original body follows inside a blockquote.
        assertTrue(atBob.body, atBob.body.startsWith("Agreed.") && atBob.body.contains("<blockquote>Draft plan for the next sprint.</blockquote>"));
        // A plain reply copies no one.
        assertEquals("", atBob.cc);
    }

    /** With the NAS's certificate accepted, another host's certificate error in the quoted original still asks. */
    @Test
    public void aCertificateErrorOfAnotherHostInTheQuotedOriginalAsksTheUser() {
        openInbox("alice", "alice123");
        openMail("Project plan").getView().findViewById(R.id.reply).performClick();
        choose("Reply");
        ComposeEmailFragment compose = waitForCompose();
        WebView web = compose.getView().findViewById(R.id.webview_email_content);
        // Waits until the quoted original has been loaded into the web view, so the certificate
        // errors reach a loaded page.
        waitUntil("the quoted original", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        main.getServer().setSslCertificatePass(true);
        List<String> answers = new ArrayList<>();
        // answers gathers the handler's decisions, as "cancel" or "proceed".
        certificateError(web, "https://images.example.org/a.png", answers);
        idle();
        // Nothing is decided yet: the handler waits for the user's answer.
        assertEquals(List.of(), answers);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.cannot_confirm_address_is_secure), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button adds "cancel".
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The session's own host is passed without a dialog, so answers ends as cancel then
        // proceed.
        certificateError(web, "https://" + compose.mSession.getServerHost() + "/a.png", answers);
        assertEquals(List.of("cancel", "proceed"), answers);
    }

    @Test
    public void replyAllCopiesTheOthersButNotTheUser() {
        openInbox("alice", "alice123");
        EmailDetailFragment page = openMail("Project plan");
        page.getView().findViewById(R.id.reply_all).performClick();
        ComposeEmailFragment compose = waitForCompose();
        assertEquals("Bob <bob@example.com>", text(compose, R.id.autoComplete_email_recipient));
        // Cc holds the original's other recipients but not the user's own address.
        assertEquals("dave@example.org", text(compose, R.id.autoComplete_email_recipient_cc));
        // without the quote
        ((CheckBox) compose.getView().findViewById(R.id.checkbox_quoteText)).setChecked(false);
        type(compose, R.id.editText_email_compose, "Fine by me.");
        assertEquals("Mail sent.", send());

        // Picks the sent copy by its body prefix; get fails the test if there is none.
        NasStore.Mail sent = mails(1, "Sent", "Re: Project plan").stream().filter(m -> m.body.startsWith("Fine by me.")).findFirst().get();
        assertEquals("dave@example.org", sent.cc);
        // With the box unchecked, no blockquote is added.
        assertTrue(sent.body, !sent.body.contains("blockquote"));
        // The recipient still gets exactly one copy.
        only(4, "INBOX", "Re: Project plan");
    }

    @Test
    public void forwardCarriesTheOriginalsAttachmentsLessTheOneRemoved() {
        // the report mail gets a second attachment
        NasStore.Mail report = nas.store().mails.stream().filter(m -> m.subject.equals("Quarterly report")).findFirst().get();
        // The new part uses mimeId 3 and id "3".
        NasStore.Part figures = new NasStore.Part();
        figures.mimeId = 3;
        figures.id = "3";
        figures.name = "figures.csv";
        figures.type = "text/csv";
        figures.data = "q,sales\n1,10\n".getBytes();
        report.parts.add(figures);

        openInbox("alice", "alice123");
        EmailDetailFragment page = openMail("Quarterly report");
        page.getView().findViewById(R.id.button_forward).performClick();
        ComposeEmailFragment compose = waitForCompose();
        assertEquals("Fwd: Quarterly report", text(compose, R.id.editText_email_subject));
        // "2 files" counts the original's report plus the added figures.
        waitUntil("the original's attachments", () -> text(compose, R.id.textview_uploadAttachment_text).startsWith("2 files"));

        // remove the report from the attachments
        compose.getView().findViewById(R.id.imageView_expand_attachment_view).performClick();
        // The expand button shows the attachment list as the newest dialog.
        androidx.appcompat.app.AlertDialog list = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.attachment_listview);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built from the adapter, and the delete button is clicked only on the row
            // showing report.txt.
            View row = rows.getAdapter().getView(i, null, rows);
            if (findText(row, "report.txt") != null) {
                row.findViewById(R.id.imageView_deleteAttachment).performClick();
            }
        }
        idle();
        // The trailing space keeps a plural like "1 files" from passing.
        assertTrue(text(compose, R.id.textview_uploadAttachment_text), text(compose, R.id.textview_uploadAttachment_text).startsWith("1 file "));

        type(compose, R.id.autoComplete_email_recipient, "bob@example.com");
        type(compose, R.id.editText_email_compose, "FYI");
        assertEquals("Mail sent.", send());

        NasStore.Mail atBob = only(4, "INBOX", "Fwd: Quarterly report");
        // Only the remaining attachment is forwarded, with its bytes unchanged.
        assertEquals(1, atBob.parts.size());
        assertEquals("figures.csv", atBob.parts.get(0).name);
        assertEquals("q,sales\n1,10\n", new String(atBob.parts.get(0).data));
        // The forward also quotes the original body.
        assertTrue(atBob.body, atBob.body.contains("<blockquote>The report is attached.</blockquote>"));
    }

    @Test
    public void aReplyWhoseOriginalIsGoneFailsAndOffersADraft() {
        openInbox("alice", "alice123");
        EmailDetailFragment page = openMail("Re: Budget");
        page.getView().findViewById(R.id.reply).performClick();
        choose("Reply");
        ComposeEmailFragment compose = waitForCompose();
        // no second "Re: "
        assertEquals("Re: Budget", text(compose, R.id.editText_email_subject));
        type(compose, R.id.editText_email_compose, "Thanks.");
        // meanwhile the original is deleted on the NAS
        nas.store().mails.removeIf(m -> m.subject.equals("Re: Budget"));
        // Counted after the deletion, so the final equality shows that declining the draft stores
        // nothing.
        int before = nas.store().mails.size();
        assertEquals("Failed to send the mail.", send());
        android.app.AlertDialog offer = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sending failed. Save the mail as a draft?", shadowOf(offer).getMessage());
        // The negative button declines the draft and returns to the list.
        offer.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForList();
        assertEquals(before, nas.store().mails.size());
    }
}
