/*
 * Exercises the cloud sign-in page from the server list, the add-server search screen, the
 * settings screen and the edit screen, plus the cloud link login. No cloud is reachable here, so
 * each path ends in the app's own error handling. signInFails checks the page's form and backs out
 * with RESULT_CANCELED. returnResult then hands a chosen result code to the caller, so a test can
 * also feed RESULT_OK to check the caller's login on success. Sessions in the store show whether a
 * login reached the NAS.
 */
package com.zendavel.qmail.serverlogin;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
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
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuGroupItemInfo;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.setting.SystemConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.openintents.filemanager.util.CommonUtils;

/**
 * The cloud account sign-in page, from each screen that opens it, and the cloud link login
 * run to the code's own error handling: the cloud hosts do not resolve here and the P2P stand-in
 * finds no tunnel. WeChat stays off while its app id is empty.
 */
public class CloudJobTest extends AppTestCase {

    private void assertQidPage(Intent started) {
        assertEquals(QBW_QidLogin.class.getName(), started.getComponent().getClassName());
    }

    /** Signs in on the page: an empty form is refused, a filled one fails on the absent cloud; then Back. */
    private QBW_QidLogin signInFails(Intent started) {
        QBW_QidLogin page = (QBW_QidLogin) launch(started).get();
        // The alternate sign-in button stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.qbw_qid_wechat).getVisibility());
        TextView error = page.findViewById(R.id.qbw_qid_error);
        View signIn = page.findViewById(R.id.qbw_qid_sign_in);
        signIn.performClick();
        // An empty form is refused locally with the empty-fields message.
        assertEquals(context.getString(R.string.qbw_qid_empty), error.getText().toString());

        ((EditText) page.findViewById(R.id.qbw_qid_account)).setText("alice@example.com");
        ((EditText) page.findViewById(R.id.qbw_qid_password)).setText("cloud-pw");
        signIn.performClick();
        // Finished means the button is enabled again and the error is shown.
        waitUntil("the sign-in to fail", () -> signIn.isEnabled() && error.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.qbw_qid_signin_failed), error.getText().toString());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // Back finishes the page as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        return page;
    }

    private void returnResult(Activity caller, Intent started, int resultCode) {
        // The result carries no data; idle lets the caller's handler run.
        shadowOf(caller).receiveResult(started, resultCode, null);
        idle();
    }

    @Test
    public void qidSignInFromTheServerListEndsInItsOwnError() {
        QCL_Server server = saveServer("alice", "alice123");
        // This action with a targetServer extra makes the list open the sign-in page at once.
        serverList = Robolectric.buildActivity(ServerLoginActivity.class, ServerLoginActivity.createIntent(context)
                .setAction(SystemConfig.ACTION_QID_LOGIN).putExtra("targetServer", server)).setup();
        Intent started = nextStarted(serverList.get());
        assertQidPage(started);
        // The started intent carries the same server, matched by unique ID.
        assertEquals(server.getUniqueID(), ((QCL_Server) started.getParcelableExtra("targetServer")).getUniqueID());

        signInFails(started);
        returnResult(serverList.get(), started, Activity.RESULT_CANCELED);
        // A cancel starts nothing, and the saved server's qid stays empty.
        assertNull(shadowOf(serverList.get()).getNextStartedActivity());
        assertEquals("", new QBW_ServerController(context).getServer(server.getUniqueID()).getQid());

        // A sign-in that succeeded logs in to the target server.
        returnResult(serverList.get(), started, Activity.RESULT_OK);
        assertEquals(MainNavigationDrawerActivity.class.getName(), nextStarted(serverList.get()).getComponent().getClassName());
        // The new session belongs to the logged-in user.
        assertEquals("alice", nas.store().sessions.get(CommonResource.getSessionInfo().getSid()));
    }

    @Test
    public void qidSignInFromTheSearchScreenAndTheSettings() {
        MainNavigationDrawerActivity main = loginToMain("alice", "alice123");
        ServerLoginActivity list = serverList.get();
        // Adding a server opens the search screen, which has its own sign-in button.
        list.findViewById(R.id.app_button_add_server).performClick();
        Activity search = launch(nextStarted(list)).get();
        search.findViewById(R.id.qbw_search_qid_login).performClick();
        Intent started = nextStarted(search);
        assertQidPage(started);
        signInFails(started);
        returnResult(search, started, Activity.RESULT_CANCELED);
        // A cancel leaves the search screen open.
        assertFalse(search.isFinishing());

        ExpandableListView menu = main.findViewById(R.id.qbu_slide_menu_list);
        int settings = -1;
        // Finds the group whose item id is -1003, keeping the last match.
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            if (((SlideMenuGroupItemInfo) menu.getExpandableListAdapter().getGroup(i)).getGroupItem().mId == -1003) {
                settings = i;
            }
        }
        // Clicking that group opens the settings screen.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(settings)), 0);
        Activity settingsScreen = launch(nextStarted(main)).get();
        settingsScreen.findViewById(R.id.signin_qid).performClick();
        started = nextStarted(settingsScreen);
        assertQidPage(started);
        signInFails(started);
    }

    /** The edit screen logs in again once the sign-in page reports RESULT_OK. */
    @Test
    public void editScreenLogsInAgainAfterASuccessfulQidSignIn() {
        saveServer("alice", "alice123");
        ServerLoginActivity list = openServerList();
        ListView servers = list.findViewById(R.id.app_server_list);
        // Edit button of the first saved server's row.
        servers.getAdapter().getView(0, null, servers).findViewById(R.id.button_ServerMoreEdit).performClick();
        EditServerActivity editor = (EditServerActivity) launch(nextStarted(list)).get();

        // The login handler reports 60 when the NAS is only reached through a cloud account,
        // which needs the cloud; here its report is given to the screen's listener directly.
        editor.new Login_listener().loginFinished(60, new QCL_Session(), new QBW_CommandResultController());
        // The listener starts the sign-in page with the server as targetServer.
        Intent started = nextStarted(editor);
        assertQidPage(started);
        assertNotNull(started.getParcelableExtra("targetServer"));
        signInFails(started);
        returnResult(editor, started, Activity.RESULT_CANCELED);
        // A cancel starts nothing on the edit screen.
        assertNull(shadowOf(editor).getNextStartedActivity());

        returnResult(editor, started, Activity.RESULT_OK);
        assertEquals(MainNavigationDrawerActivity.class.getName(), nextStarted(editor).getComponent().getClassName());
        // The new login left a session on the store.
        assertTrue(nas.store().sessions.containsKey(CommonResource.getSessionInfo().getSid()));
    }

    @Test
    public void cloudLinkFindsNoTunnelAndEndsInTheConnectError() {
        QCL_Server server = saveServer("alice", "alice123");
        server.setDeviceName("mynas");
        // The device name is saved, and the temp-server preference points at this server for the
        // cloud link login.
        new QBW_ServerController(context).updateServer(server.getUniqueID(), server);
        CommonUtils.putSharedPreferenceValue(context, SystemConfig.PREFERENCES_TEMP_SERVER, server.getUniqueID());

        serverList = Robolectric.buildActivity(ServerLoginActivity.class,
                ServerLoginActivity.createIntent(context).setAction(CommonResource.ACTION_TRY_TUTK)).setup();
        AlertDialog[] error = new AlertDialog[1];
        // Keeps the newest showing alert that is not a progress dialog, once one appears.
        waitUntil("the connect error", () -> {
            Dialog latest = ShadowAlertDialog.getLatestDialog();
            if (latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()) {
                error[0] = (AlertDialog) latest;
            }
            return error[0] != null;
        });
        assertEquals(context.getString(R.string.qbw_connect_error), String.valueOf(shadowOf(error[0]).getMessage()));
        error[0].getButton(BUTTON_NEGATIVE).performClick();
        // Dismissing the error ends in the connection-failed toast.
        waitUntil("the failed cloud link login", () -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.str_connection_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(serverList.get()).getNextStartedActivity());
        // No main screen was started and no session was opened.
        assertTrue(nas.store().sessions.isEmpty());
    }
}
