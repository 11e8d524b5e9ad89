/*
 * Drives adding, editing and deleting saved NAS entries through the server list, the LAN search
 * page and the edit page, launching each intent a screen started. Results are checked against the
 * servers persisted through `QBW_ServerController`, the list's rows, toasts and the replacement's
 * sessions. Small helpers type into fields, press the done action and let posted work run, wait
 * for an `AlertDialog` with an exact message, and build list rows to click or read.
 */
package com.zendavel.qmail.serverlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Adding a NAS by hand and from the LAN search, editing and deleting a saved
 * one, each from the server list through the screens the program joins, against the NAS
 * replacement.
 */
public class ServerJobsTest extends AppTestCase {

    private List<QCL_Server> saved() {
        // A new controller on each call reads the persisted list, not a cached copy.
        return new QBW_ServerController(context).getServerList();
    }

    private void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private void done(EditServerActivity page) {
        // The done action is invoked directly on the page, as a tap on the toolbar item would.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // Runs work posted to the main looper so the save or login it started has advanced before
        // the caller asserts.
        idle();
    }

    private AlertDialog waitForDialog(String message) {
        // The message is compared exactly, so callers must pass any trailing newline the page
        // adds.
        waitUntil("the dialog \"" + message + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After the wait, this is the dialog that matched, unless another was shown in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Server list → Add NAS → the search page's "add manually" → the edit page. */
    private EditServerActivity openAddByHand(ServerLoginActivity list) {
        // a moment on the list (the add button ignores a second tap within 600 ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.findViewById(R.id.app_button_add_server).performClick();
        // `nextStarted(list)` gives the intent the add button started; `launch` then builds the
        // search activity from it.
        SearchNasActivity search = (SearchNasActivity) launch(nextStarted(list)).get();
        search.findViewById(R.id.qbw_search_add_manually).performClick();
        Intent edit = nextStarted(search);
        // The action tells manual adding apart from adding a search result, which uses
        // "addserverfromserversearch".
        assertEquals("addservermanually", edit.getAction());
        return (EditServerActivity) launch(edit).get();
    }

    /** The NAS's host and own port, typed in the advanced settings with the auto port off. */
    private void typeHostAndPort(EditServerActivity page) {
        type(page, R.id.server_host_edit, "127.0.0.1");
        page.findViewById(R.id.button_goto_advanced).performClick();
        // Clicking `AutoPort` turns the automatic port off, which is what enables the port field
        // checked next.
        page.findViewById(R.id.AutoPort).performClick();
        assertTrue(page.findViewById(R.id.port_simple).isEnabled());
        type(page, R.id.port_simple, String.valueOf(nas.getPort()));
    }

    private View rowEditButton(ServerLoginActivity list, int position) {
        ListView servers = list.findViewById(R.id.app_server_list);
        // Builds the row view from the adapter each time and returns its edit button, whose own
        // listener opens the edit page.
        return servers.getAdapter().getView(position, null, servers).findViewById(R.id.button_ServerMoreEdit);
    }

    private String rowName(ServerLoginActivity list, int position) {
        ListView servers = list.findViewById(R.id.app_server_list);
        View row = servers.getAdapter().getView(position, null, servers);
        return ((TextView) row.findViewById(R.id.textview_servername)).getText().toString();
    }

    @Test
    public void addByHandLogsInAtOnceOrOnlySaves() {
        ServerLoginActivity list = openServerList();
        EditServerActivity page = openAddByHand(list);
        typeHostAndPort(page);
        type(page, R.id.user_password_edit, "alice123");
        done(page);
        // the user name was left empty: the page says so and saves nothing
        AlertDialog missing = waitForDialog(context.getString(R.string.str_no_username) + "\n");
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the dialog leaves storage empty.
        assertTrue(saved().isEmpty());

        type(page, R.id.user_name_edit, "alice");
        done(page);
        Intent main = nextStarted(page);
        assertEquals(MainNavigationDrawerActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertEquals(1, saved().size());
        QCL_Server alice = saved().get(0);
        // No name was typed, so the saved server is named after its host.
        assertEquals("127.0.0.1", alice.getName());
        assertEquals(String.valueOf(nas.getPort()), alice.getPort());
        // The main screen receives the same server, matched by unique id.
        assertEquals(alice.getUniqueID(), ((QCL_Server) main.getParcelableExtra("server")).getUniqueID());
        assertTrue(nas.store().sessions.containsValue("alice"));

        // a second NAS, saved only: back to the list, no login
        page = openAddByHand(list);
        typeHostAndPort(page);
        type(page, R.id.server_name_edit, "Backup NAS");
        type(page, R.id.user_name_edit, "admin");
        type(page, R.id.user_password_edit, "admin123");
        // Clicking this control turns the immediate login off, so done only saves.
        page.findViewById(R.id.LoginImmediately).performClick();
        done(page);
        Intent back = nextStarted(page);
        assertEquals(ServerLoginActivity.class.getName(), back.getComponent().getClassName());
        // Saving alone sets `RESULT_OK`, shows the success toast and opens no admin session.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(context.getString(R.string.editServerSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(!nas.store().sessions.containsValue("admin"));
        // Hands the intent the page started to the list, which then shows both servers, with the
        // new one in row 1.
        serverList.newIntent(back);
        assertEquals(2, ((ListView) list.findViewById(R.id.app_server_list)).getAdapter().getCount());
        assertEquals("Backup NAS", rowName(list, 1));
    }

    @Test
    public void findOnLanAndAdd() {
        ServerLoginActivity list = openServerList();
        list.findViewById(R.id.app_button_add_server).performClick();
        SearchNasActivity search = (SearchNasActivity) launch(nextStarted(list)).get();
        ListView found = search.findViewById(R.id.qbw_search_list);
        // Polled because the LAN search fills the list asynchronously; the replacement answers as
        // "NAS1" at 127.0.0.1.
        waitUntil("the NAS found on the LAN", () -> found.getAdapter().getCount() == 1);
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("NAS1", ((TextView) row.findViewById(R.id.qbw_search_item_name)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.qbw_search_item_ip)).getText().toString());

        found.performItemClick(row, 0, 0);
        Intent edit = nextStarted(search);
        assertEquals("addserverfromserversearch", edit.getAction());
        EditServerActivity page = (EditServerActivity) launch(edit).get();
        assertEquals("127.0.0.1", ((EditText) page.findViewById(R.id.server_host_edit)).getText().toString());
        type(page, R.id.user_name_edit, "alice");
        type(page, R.id.user_password_edit, "wrong");
        done(page);
        // a wrong password: the prompt, then the marks on the page, and the new row is gone again
        AlertDialog wrong = waitForDialog(context.getString(com.lanmetro.base.wrapper.R.string.qbw_wrong_username_password));
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView passwordTitle = page.findViewById(R.id.textView_UserPasswordElementTitle);
        // Both conditions are polled together until the mark is shown and storage is empty again.
        waitUntil("the error mark", () -> passwordTitle.getCompoundDrawables()[2] != null && saved().isEmpty());
        assertTrue(nas.store().sessions.isEmpty());

        type(page, R.id.user_password_edit, "alice123");
        done(page);
        Intent main = nextStarted(page);
        assertEquals(MainNavigationDrawerActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, saved().size());
        QCL_Server server = saved().get(0);
        assertEquals("NAS1", server.getName());
        // The model name comes from the search result, not from anything typed.
        assertEquals("NAS-4B", server.getModelName());
        // The search page finishes too once the login opens the main screen.
        assertTrue(search.isFinishing());
        assertTrue(nas.store().sessions.containsValue("alice"));
    }

    @Test
    public void editSavedServer() {
        QCL_Server server = saveServer("alice", "alice123");
        ServerLoginActivity list = openServerList();
        rowEditButton(list, 0).performClick();
        Intent edit = nextStarted(list);
        // A default of true makes a missing extra fail; false marks editing an existing server.
        assertEquals(false, edit.getBooleanExtra("addServer", true));
        EditServerActivity page = (EditServerActivity) launch(edit).get();
        // The name `saveServer` gave the record.
        assertEquals("NAS alice", ((EditText) page.findViewById(R.id.server_name_edit)).getText().toString());

        type(page, R.id.server_host_edit, "");
        done(page);
        waitForDialog(context.getString(R.string.str_no_server_host) + "\n").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The empty host is rejected before anything is saved, so the stored host is unchanged.
        assertEquals("127.0.0.1", new QBW_ServerController(context).getServer(server.getUniqueID()).getHost());

        type(page, R.id.server_host_edit, "127.0.0.1");
        type(page, R.id.server_name_edit, "Office NAS");
        page.findViewById(R.id.LoginImmediately).performClick();
        done(page);
        // Delivers the intent the page started to the list so it reloads its rows.
        serverList.newIntent(nextStarted(page));
        assertEquals(context.getString(R.string.editServerSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("Office NAS", rowName(list, 0));
        QCL_Server edited = new QBW_ServerController(context).getServer(server.getUniqueID());
        assertEquals("Office NAS", edited.getName());
        assertEquals("alice", edited.getUsername());
        // Immediate login was turned off, so the replacement holds no session.
        assertTrue(nas.store().sessions.isEmpty());
    }

    @Test
    public void deleteSavedServer() {
        QCL_Server admin = saveServer("admin", "admin123");
        QCL_Server alice = saveServer("alice", "alice123");
        ServerLoginActivity list = openServerList();
        // Row 1 is alice's record; the final check shows admin stays in row 0.
        rowEditButton(list, 1).performClick();
        Intent edit = nextStarted(list);
        EditServerActivity page = (EditServerActivity) launch(edit).get();
        page.findViewById(R.id.button_DeleteServer).performClick();
        AlertDialog confirm = waitForDialog(context.getString(R.string.str_remove_server));
        // The toolbar stays shown while the confirmation dialog is up.
        assertEquals(Boolean.TRUE, page.findViewById(R.id.ToolBar).isShown());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polled until the delete completes and the page finishes.
        waitUntil("the page to close", page::isFinishing);
        assertEquals(context.getString(R.string.deleteDone), ShadowToast.getTextOfLatestToast());

        // Passes the page's result code back to the list as the result of its edit request, so the
        // list reloads.
        shadowOf(list).receiveResult(edit, shadowOf(page).getResultCode(), null);
        ListView servers = list.findViewById(R.id.app_server_list);
        assertEquals(1, servers.getAdapter().getCount());
        assertEquals(admin.getUniqueID(), ((QCL_Server) servers.getAdapter().getItem(0)).getUniqueID());
        // Only alice's record is gone; admin's is still stored.
        assertNull(new QBW_ServerController(context).getServer(alice.getUniqueID()));
        assertNotNull(new QBW_ServerController(context).getServer(admin.getUniqueID()));
    }
}
