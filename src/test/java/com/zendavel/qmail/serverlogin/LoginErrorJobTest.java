/*
 * Drives the server list and the edit screen through Robolectric against the NAS replacement
 * `nas`, and checks each login error or prompt and where it leads. The cases are a wrong password,
 * a self-signed certificate, forced SSL, two-step codes and security questions, a mail app that is
 * not enabled or not installed, and an address that another NAS now answers. Each step waits for a
 * dialog other than the one just handled, so a chain of prompts is followed one at a time.
 * Outcomes are read from the activity each screen started, from the server stored through
 * `QBW_ServerController`, from `CommonResource`'s session and from the replacement's store, which
 * the tests also set up before tapping.
 */
package com.zendavel.qmail.serverlogin;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The login errors and prompts of the login handler, from the server list (its dialogs) and
 * from the edit screen (its own dialogs), against the NAS replacement.
 */
public class LoginErrorJobTest extends AppTestCase {

    /** Waits for a shown message dialog (not the progress) other than the previous one. */
    private AlertDialog dialog(Dialog previous) {
        // A one-element array carries the match out of the lambda, which can only capture
        // effectively final locals.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("a dialog", () -> {
            Dialog latest = ShadowAlertDialog.getLatestDialog();
            // `ProgressDialog` is itself an `AlertDialog`, so it is excluded by name. Skipping
            // `previous` keeps an already handled prompt from being matched again, and `isShowing`
            // skips dismissed ones. With `previous` null, any showing message dialog matches.
            if (latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest != previous && latest.isShowing()) {
                found[0] = (AlertDialog) latest;
                return true;
            }
            return false;
        });
        return found[0];
    }

    private static String message(AlertDialog dialog) {
        // `String.valueOf` turns a null message into "null", so a missing message fails the
        // comparison instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Returns the dialog so a press can be nested inside `dialog(...)`, as the forced-SSL test
     * does.
     */
    private AlertDialog press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        return dialog;
    }

    /**
     * Assumes the dialog's custom view is itself the `EditText`; any other view would throw
     * `ClassCastException`.
     */
    private void type(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
    }

    /** Opens the server list and taps the server added last. */
    private ServerLoginActivity tapServer() {
        // Reuses the list activity already held in `serverList` when there is one, so repeated
        // taps in one test act on the same screen and its started intents.
        ServerLoginActivity list = serverList != null ? serverList.get() : openServerList();
        ListView servers = list.findViewById(R.id.app_server_list);
        // Builds the last row's view from the adapter and clicks that view, so the row's own click
        // listener runs rather than the `ListView` item click.
        servers.getAdapter().getView(servers.getAdapter().getCount() - 1, null, servers).performClick();
        return list;
    }

    private void assertMainOpened(Activity from) {
        assertEquals(MainNavigationDrawerActivity.class.getName(), nextStarted(from).getComponent().getClassName());
    }

    private QCL_Server stored(QCL_Server server) {
        // A fresh controller reads the record back by unique id, so assertions see what the login
        // code persisted, not the test's own object.
        return new QBW_ServerController(context).getServer(server.getUniqueID());
    }

    private void done(EditServerActivity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
    }

    private String str(int id, Object... args) {
        // Without arguments the plain `getString` is used, so text is returned without format
        // substitution.
        return args.length == 0 ? context.getString(id) : context.getString(id, args);
    }

    @Test
    public void wrongPasswordLeadsToTheEditScreenWhereTheFixLogsIn() {
        // "nope" is not accepted; the later "alice123" is, which is what lets the final login
        // through.
        QCL_Server server = saveServer("alice", "nope");
        ServerLoginActivity list = tapServer();
        AlertDialog error = dialog(null);
        assertEquals(str(R.string.qbw_wrong_username_password), message(error));
        press(error, BUTTON_POSITIVE);   // Edit

        Intent edit = nextStarted(list);
        // The -1 default makes a missing extra fail the comparison.
        assertEquals(EditServerActivity.ERROR_USERNAME_PASSWORD, edit.getIntExtra("errorCode", -1));
        EditServerActivity editor = (EditServerActivity) launch(edit).get();
        TextView passwordTitle = editor.findViewById(R.id.textView_UserPasswordElementTitle);
        // Index 2 of the compound drawables is the end drawable, the error mark beside the
        // password title.
        assertNotNull(passwordTitle.getCompoundDrawables()[2]);

        // Another wrong password: the edit screen's dialog leads back to the marked form.
        EditText password = editor.findViewById(R.id.user_password_edit);
        password.setText("alice12");
        done(editor);
        error = dialog(error);
        assertEquals(str(R.string.qbw_wrong_username_password), message(error));
        press(error, BUTTON_POSITIVE);
        // Lets the work posted by the button press run before checking that the editor stayed open
        // with its mark and started nothing.
        idle();
        assertFalse(editor.isFinishing());
        assertNotNull(passwordTitle.getCompoundDrawables()[2]);
        assertNull(shadowOf(editor).getNextStartedActivity());

        password.setText("alice123");
        done(editor);
        assertMainOpened(editor);
        assertEquals("alice123", stored(server).getPassword());
        // The session id kept in `CommonResource` must be one the replacement issued.
        assertTrue(nas.store().sessions.containsKey(CommonResource.getSessionInfo().getSid()));
    }

    @Test
    public void selfSignedCertificateIsTrustedOnlyWhenTheUserContinues() {
        QCL_Server server = saveServer("alice", "alice123");
        server.setSSL("1");
        server.setPort(String.valueOf(nas.getSslPort()));
        // The SSL flag and the replacement's SSL port are persisted before the tap, since login
        // reads the stored record.
        new QBW_ServerController(context).updateServer(server.getUniqueID(), server);

        ServerLoginActivity list = tapServer();
        AlertDialog certificate = dialog(null);
        assertEquals(str(R.string.cannot_confirm_address_is_secure), message(certificate));
        // Cancelling must end the login with a toast, start nothing and leave the certificate flag
        // false.
        press(certificate, BUTTON_NEGATIVE);
        waitUntil("the cancel notice", () -> str(R.string.cancel_login).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(stored(server).isSslCertificatePass());

        tapServer();
        certificate = dialog(certificate);
        press(certificate, BUTTON_POSITIVE);   // Continue
        assertMainOpened(list);
        QCL_Session session = CommonResource.getSessionInfo();
        assertEquals("https://", session.getSSL());
        assertEquals(nas.getSslPort(), session.getPortInt());
        assertTrue(stored(server).isSslCertificatePass());

        // The certificate the user trusted is not asked about again, also in a new session.
        QBW_SessionManager.getSingletonObject().removeAllSession(stored(server));
        tapServer();
        assertMainOpened(list);
        Dialog latest = ShadowAlertDialog.getLatestDialog();
        // Either the old certificate dialog or a progress dialog is latest, meaning no new
        // certificate prompt appeared.
        assertTrue(latest == certificate || latest instanceof ProgressDialog);
    }

    @Test
    public void forcedSslFromTheEditScreenSwitchesTheServerToSsl() {
        // Makes the replacement demand SSL for a plain login.
        nas.store().forceSsl = true;
        QCL_Server server = saveServer("alice", "alice123");
        ServerLoginActivity list = openServerList();
        ListView servers = list.findViewById(R.id.app_server_list);
        servers.getAdapter().getView(0, null, servers).findViewById(R.id.button_ServerMoreEdit).performClick();
        EditServerActivity editor = (EditServerActivity) launch(nextStarted(list)).get();
        SwitchCompat ssl = editor.findViewById(R.id.safe_connection_checkbox);
        assertFalse(ssl.isChecked());

        done(editor);
        AlertDialog prompt = dialog(null);
        assertEquals(str(R.string.qbw_force_ssl_message), message(prompt));
        press(prompt, BUTTON_POSITIVE);   // Connect
        // Over SSL the replacement's self-signed certificate is asked about next.
        prompt = dialog(prompt);
        assertEquals(str(R.string.cannot_confirm_address_is_secure), message(prompt));
        // After Connect, the editor's own SSL switch has been turned on.
        assertTrue(ssl.isChecked());
        press(prompt, BUTTON_POSITIVE);
        assertMainOpened(editor);

        QCL_Session session = CommonResource.getSessionInfo();
        assertEquals("https://", session.getSSL());
        assertEquals(nas.getSslPort(), session.getPortInt());
        assertTrue(stored(server).isSSL());
        assertTrue(nas.store().sessions.containsKey(session.getSid()));

        // A typed HTTP port (no automatic ports), from the server list: the retry goes to the
        // SSL port the NAS named.
        QCL_Server typed = saveServer("alice", "alice123");
        // Automatic ports are off and both typed ports hold the plain port, so the SSL port can
        // only come from the NAS's reply.
        typed.setUseAutoPort(false);
        typed.setUserInputInternalPort(typed.getPort());
        typed.setUserInputExternalPort(typed.getPort());
        new QBW_ServerController(context).updateServer(typed.getUniqueID(), typed);
        tapServer();
        prompt = dialog(prompt);
        assertEquals(str(R.string.qbw_force_ssl_message), message(prompt));
        // The inner press clicks Connect and returns the prompt. `dialog` then waits for the next
        // dialog, and the outer press accepts it.
        press(dialog(press(prompt, BUTTON_POSITIVE)), BUTTON_POSITIVE);   // Connect, then trust
        assertMainOpened(list);
        assertEquals(nas.getSslPort(), CommonResource.getSessionInfo().getPortInt());
    }

    @Test
    public void twoStepCodeFromTheAppOrByMail() {
        // For "bob" the replacement asks for a two-step code, as the first dialog shows.
        saveServer("bob", "bob123");
        ServerLoginActivity list = tapServer();
        AlertDialog code = dialog(null);
        assertEquals(str(R.string.qbw_two_step_code_message), message(code));
        // A code the replacement rejects, to reach the retry path.
        type(code, "000000");
        press(code, BUTTON_POSITIVE);
        AlertDialog wrong = dialog(code);
        assertEquals(str(R.string.incorrect_security_code_please_try_again), message(wrong));
        press(wrong, BUTTON_POSITIVE);

        // Other ways → a code by mail: the notice, then the code dialog again.
        code = dialog(wrong);
        // The neutral button opens the list of other ways: item 0 is the security question and
        // item 1 the code by mail.
        press(code, BUTTON_NEUTRAL);
        AlertDialog ways = dialog(code);
        shadowOf(ways).clickOnItem(1);
        AlertDialog notice = dialog(ways);
        assertEquals(str(R.string.a_security_code_has_been_emailed_to_you, str(R.string.qmanager)), message(notice));
        press(notice, BUTTON_POSITIVE);
        code = dialog(notice);
        // The code the replacement generated for bob, as the user would receive it by mail.
        String mailed = nas.store().users.get("bob").twoStepCode;
        assertFalse("123456".equals(mailed));
        type(code, mailed);
        press(code, BUTTON_POSITIVE);
        assertMainOpened(list);
        // The replacement's sessions map a session id to a user name.
        assertEquals("bob", nas.store().sessions.get(CommonResource.getSessionInfo().getSid()));
    }

    @Test
    public void twoStepBySecurityQuestion() {
        saveServer("bob", "bob123");
        ServerLoginActivity list = tapServer();
        AlertDialog code = dialog(null);
        press(code, BUTTON_NEUTRAL);
        AlertDialog ways = dialog(code);
        shadowOf(ways).clickOnItem(0);
        AlertDialog question = dialog(ways);
        // The question text is the one stored in the replacement's record for bob.
        assertEquals(nas.store().users.get("bob").twoStepQuestion, message(question));
        type(question, "cat");
        press(question, BUTTON_POSITIVE);
        AlertDialog wrong = dialog(question);
        assertEquals(str(R.string.incorrect_answer), message(wrong));
        press(wrong, BUTTON_POSITIVE);

        question = dialog(wrong);
        // The answer padded with spaces is accepted after the earlier wrong one.
        type(question, " Rex ");
        press(question, BUTTON_POSITIVE);
        assertMainOpened(list);
    }

    @Test
    public void userIsToldToAskTheAdminWhoEnablesTheMailApp() {
        // With the mail app disabled, a non-admin only gets a notice: no activity is started and
        // the app stays disabled.
        nas.store().mailAppEnabled = false;
        saveServer("alice", "alice123");
        ServerLoginActivity list = tapServer();
        AlertDialog notice = dialog(null);
        String station = str(R.string.qbw_station_name);
        assertEquals(String.format(str(R.string.station_not_enable_user_is_not_admin), station), message(notice));
        press(notice, BUTTON_POSITIVE);
        waitUntil("the end of the login", () -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(nas.store().mailAppEnabled);

        saveServer("admin", "admin123");
        // Refreshes the list so `tapServer` taps the admin row just saved.
        list.updateView();
        tapServer();
        AlertDialog enable = dialog(notice);
        assertEquals(String.format(str(R.string.station_not_enable_user_is_admin), station), message(enable));
        press(enable, BUTTON_POSITIVE);
        assertMainOpened(list);
        // The admin's confirmation enables the app in the replacement before the main screen
        // opens.
        assertTrue(nas.store().mailAppEnabled);
    }

    @Test
    public void adminInstallsTheMailAppOnTheChosenVolume() throws Exception {
        nas.store().mailAppInstalled = false;
        nas.store().mailAppEnabled = false;
        // Two volumes whose labels the chooser lists in order; item 1 is "DataVol2".
        nas.store().volumes = new ObjectMapper().readTree(
                "[{\"number\":\"1\",\"label\":\"DataVol1\",\"status\":0},{\"number\":\"2\",\"label\":\"DataVol2\",\"status\":0}]");
        saveServer("admin", "admin123");
        ServerLoginActivity list = tapServer();
        AlertDialog install = dialog(null);
        assertEquals(String.format(str(R.string.station_not_install_user_is_admin), str(R.string.qbw_station_name)), message(install));
        press(install, BUTTON_POSITIVE);
        AlertDialog volumes = dialog(install);
        assertEquals("DataVol2", String.valueOf(shadowOf(volumes).getItems()[1]));
        shadowOf(volumes).clickOnItem(1);

        // The NAS installs in steps, which the progress shows; then the login runs again.
        java.util.Set<String> progress = new java.util.HashSet<>();
        // Each progress message seen while polling is collected, because the text changes as the
        // install steps move. Waiting ends when the store marks the app installed.
        waitUntil("the install", () -> {
            Dialog latest = ShadowAlertDialog.getLatestDialog();
            if (latest instanceof ProgressDialog) {
                progress.add(message((ProgressDialog) latest));
            }
            return nas.store().mailAppInstalled;
        });
        // The downloading message, built with the station name and 50, must be among those
        // collected.
        assertTrue(progress.contains(str(R.string.qbw_install_status_downloading, str(R.string.qbw_station_name), 50)));
        assertMainOpened(list);
        assertTrue(nas.store().mailAppEnabled);
    }

    /**
     * A NAS saved as the LAN search saves it (its id and LAN address) whose address another NAS
     * now answers: the probe reads the other id and leaves the address out, so the user's password
     * goes nowhere and the login ends as one that reached no NAS.
     */
    @Test
    public void anAddressNowHeldByAnotherNasIsLeftOut() {
        QCL_Server server = saveServer("alice", "alice123");
        // The record is saved as the LAN search saves it: the store's current id plus a LAN
        // address.
        server.setCuid(nas.store().cuid);
        server.setLocalIP(new java.util.HashMap<>(java.util.Collections.singletonMap("0", "127.0.0.1")));
        new QBW_ServerController(context).updateServer(server.getUniqueID(), server);
        nas.store().cuid = "0a1b2c3d4e5f";
        // Changing the store's id and removing alice means a login that did reach this NAS would
        // fail as a wrong password, not as a connect error.
        nas.store().users.remove("alice");
        ServerLoginActivity list = tapServer();
        assertEquals(str(R.string.qbw_connect_error), message(dialog(null)));
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
