/*
 * Drives revalidation of an account marked as needing it. Opening that account's inbox from the
 * drawer shows a confirm prompt. Accepting it leads either to a password dialog or to a web page
 * whose redirect carries a token. The result is checked on the store's Account record. The dialog
 * helper finds the newest showing alert other than the one just answered, so each step passes its
 * previous dialog to avoid matching it again.
 */
package com.zendavel.qmail.main;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;
import com.zendavel.qmail.validate.MailAccountValidateActivity;
import com.zendavel.qmail.validate.ValidateFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nasstub.NasStore;

/**
 * Alice's third account (alice.old@example.org) must be validated again; its mail list
 * leads to the prompt, and what the user enters is saved on the NAS (account_save).
 */
public class ValidateAccountJobTest extends AppTestCase {

    /**
     * Scans shown dialogs newest first; found is an array so the lambda can write the match out.
     */
    private AlertDialog dialog(Dialog previous) {
        AlertDialog[] found = new AlertDialog[1];
        // The list's loading indicator may show after the dialog: the newest alert that shows counts.
        waitUntil("a dialog", () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog dialog = shown.get(i);
                // ProgressDialog extends AlertDialog, so the loading indicator has to be excluded
                // explicitly.
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog != previous && dialog.isShowing()) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Logs in as alice and opens the inbox of her third account from the drawer. */
    private int openOldAccountInbox(MainNavigationDrawerActivity main) {
        ExpandableListView menu = main.findViewById(R.id.qbu_slide_menu_list);
        // Waits for every account's folders so group 2 has children to expand.
        waitForEveryAccountsFolders(main);
        menu.expandGroup(2);
        // The flat position is taken after expanding, since collapsed groups hide their children;
        // the first child is the inbox, returned so tests can click the same row again.
        int inbox = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        menu.performItemClick(null, inbox, 0);
        return inbox;
    }

    private AlertDialog validatePrompt(Dialog previous) {
        AlertDialog prompt = dialog(previous);
        // Makes sure this is the validation confirm before accepting it.
        assertEquals(context.getString(R.string.validate_fail_confirm), String.valueOf(shadowOf(prompt).getMessage()));
        prompt.getButton(BUTTON_POSITIVE).performClick();
        return prompt;
    }

    @Test
    public void passwordValidatesTheAccountAndItsMailListLoads() {
        NasStore.Account old = nas.store().accounts.get(3);
        MainNavigationDrawerActivity main = loginToMain("alice", "alice123");
        int inbox = openOldAccountInbox(main);
        AlertDialog prompt = validatePrompt(null);

        // The password dialog is prefilled with the account name.
        AlertDialog password = dialog(prompt);
        assertEquals(old.name, ((android.widget.TextView) shadowOf(password).getView().findViewById(R.id.editText_username)).getText().toString());
        // a password the mail server does not take is refused with its words; the account is asked for again
        ((EditText) shadowOf(password).getView().findViewById(R.id.editText_userpassword)).setText("s3cre");
        password.getButton(BUTTON_POSITIVE).performClick();
        AlertDialog refused = dialog(password);
        // The server's words are wrapped in brackets with a trailing newline inside the
        // credentials message.
        assertEquals(context.getString(R.string.check_that_your_login_credentials_are_correct, "[Authentication failed for " + old.name + ".]\n"),
                String.valueOf(shadowOf(refused).getMessage()));
        // A refused password leaves the account flagged.
        assertTrue(old.needsValidation);
        refused.getButton(BUTTON_POSITIVE).performClick();
        ((ExpandableListView) main.findViewById(R.id.qbu_slide_menu_list)).performItemClick(null, inbox, 0);
        // Clicking the inbox again brings the prompt back; passing refused skips the refusal
        // dialog.
        password = dialog(validatePrompt(refused));
        ((EditText) shadowOf(password).getView().findViewById(R.id.editText_userpassword)).setText("s3cret");
        password.getButton(BUTTON_POSITIVE).performClick();
        AlertDialog done = dialog(password);
        assertEquals(context.getString(R.string.validate_success), String.valueOf(shadowOf(done).getMessage()));
        // The accepted password is saved on the store and the flag cleared.
        assertEquals("s3cret", old.password);
        assertFalse(old.needsValidation);
        done.getButton(BUTTON_POSITIVE).performClick();

        // The inbox opened again now shows the account's mail, without a prompt.
        ((ExpandableListView) main.findViewById(R.id.qbu_slide_menu_list)).performItemClick(null, inbox, 0);
        // Waits for the list to hold the account's single mail.
        waitUntil("the mail of the account", () -> {
            RecyclerView list = main.findViewById(R.id.recyclerView_emailList);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        });
        Dialog latest = ShadowAlertDialog.getLatestDialog();
        // A showing alert other than the success dialog would mean the prompt came back.
        assertFalse("asked again", latest != done && latest instanceof AlertDialog && latest.isShowing());
    }

    @Test
    public void webPageTokenIsSavedToTheAccount() {
        NasStore.Account old = nas.store().accounts.get(3);
        // With a validation URL on the account, accepting the prompt starts the validation
        // activity instead of the password dialog, as the next steps check.
        old.validateUrl = "http://127.0.0.1:" + nas.getPort() + "/oauth/authorize?account=3";
        MainNavigationDrawerActivity main = loginToMain("alice", "alice123");
        openOldAccountInbox(main);
        validatePrompt(null);

        Intent page = nextStarted(main);
        assertEquals(MailAccountValidateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(old.name, page.getStringExtra("username"));
        Activity validate = launch(page).get();
        WebView web = validate.findViewById(R.id.mybrowser);
        // The callback path is appended to the URL as the cb parameter.
        assertEquals(old.validateUrl + "&cb=" + ValidateFragment.REDIRECT_PATH, shadowOf(web).getLastLoadedUrl());

        // An image of the page that fails to load leaves the page open, without a failure dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        // A subresource error (isForMainFrame false) with a connect failure.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://127.0.0.1:" + nas.getPort() + "/oauth/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        // No dialog was added and the page stays open.
        assertEquals("dialogs shown", shown, ShadowDialog.getShownDialogs().size());
        assertFalse(validate.isFinishing());

        // The provider's page ends at the callback address with the token.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ValidateFragment.REDIRECT_PATH + "?result=tok-42");
        assertTrue(validate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());
        // Robolectric does not deliver activity results by itself, so the page's result is handed
        // back to the main screen.
        shadowOf(main).receiveResult(page, shadowOf(validate).getResultCode(), shadowOf(validate).getResultIntent());
        AlertDialog done = dialog(null);
        assertEquals(context.getString(R.string.validate_success), String.valueOf(shadowOf(done).getMessage()));
        // The token becomes the account's password.
        assertEquals("tok-42", old.password);
        assertFalse(old.needsValidation);
    }
}
