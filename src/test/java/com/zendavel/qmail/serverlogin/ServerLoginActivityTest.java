package com.zendavel.qmail.serverlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.InitialSplash;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.setting.SystemConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.openintents.filemanager.util.CommonUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;

import nasstub.NasServer;

/**
 * The server list against the NAS replacement: a saved server logs in and opens the main
 * screen, a password not remembered is asked for, auto login from the splash, logout from the main
 * screen, and the login's fallback to the NAS default port. Its other actions are driven by the
 * tests of their jobs: wrong password (LoginErrorJobTest), openMail (PushJobTest), connectTutk and
 * qidlogin (CloudJobTest).
 */
public class ServerLoginActivityTest extends AppTestCase {

    private Intent clickRow(ServerLoginActivity list, int position) {
        ListView servers = list.findViewById(R.id.app_server_list);
        servers.getAdapter().getView(position, null, servers).performClick();
        return nextStarted(list);
    }

    @Test
    public void listShowsSavedServersAndLoginOpensMainScreen() {
        saveServer("admin", "admin123");
        QCL_Server alice = saveServer("alice", "alice123");
        ServerLoginActivity list = openServerList();
        assertTrue(ServerLoginActivity.activityIsRunning());
        ListView servers = list.findViewById(R.id.app_server_list);
        assertEquals(2, servers.getAdapter().getCount());

        Intent started = clickRow(list, 1);
        assertEquals(MainNavigationDrawerActivity.class.getName(), started.getComponent().getClassName());
        QCL_Server loggedIn = started.getParcelableExtra("server");
        assertEquals(alice.getUniqueID(), loggedIn.getUniqueID());
        String sid = CommonResource.getSessionInfo().getSid();
        assertEquals("alice", nas.store().sessions.get(sid));
        // what the login learnt about the NAS is saved with the server
        assertEquals("5.1.0", new QBW_ServerController(context).getServer(alice.getUniqueID()).getFWversion());
    }

    /** A server saved without its password asks for it before the login. */
    @Test
    public void passwordNotRememberedIsAskedFor() {
        QCL_Server server = saveServer("alice", "");
        server.setRememberPassword("0");
        new QBW_ServerController(context).updateServer(server.getUniqueID(), server);
        ServerLoginActivity list = openServerList();
        ListView servers = list.findViewById(R.id.app_server_list);
        servers.getAdapter().getView(0, null, servers).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alice", ((EditText) ask.findViewById(R.id.editText_username)).getText().toString());
        ((EditText) ask.findViewById(R.id.editText_userpassword)).setText("alice123");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(list);
        assertEquals("alice", nas.store().sessions.get(CommonResource.getSessionInfo().getSid()));
        // not remembered: the saved server still has no password
        assertEquals("", new QBW_ServerController(context).getServer(server.getUniqueID()).getPassword());
    }

    /** The settings' auto login: the next start goes from the splash through the list into the last server. */
    @Test
    public void autoLoginFromTheSplashOpensTheLastServer() {
        saveServer("admin", "admin123");
        QCL_Server alice = saveServer("alice", "alice123");
        CommonUtils.putSharedPreferenceValue(context, SystemConfig.PREFERENCES_TEMP_SERVER, alice.getUniqueID());
        CommonUtils.putSharedPreferenceValue(context, SystemConfig.PREFERENCES_AUTO_LOGIN, true);
        com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial.setFirstTimeRunMode(context, false);

        InitialSplash splash = Robolectric.buildActivity(InitialSplash.class).setup().get();
        assertTrue(SystemConfig.AUTO_LOGIN);
        Intent next = nextStarted(splash);
        assertEquals(ServerLoginActivity.ACTION_NAVIGATE_LOGIN, next.getAction());
        ServerLoginActivity list = (ServerLoginActivity) launch(next).get();
        Intent main = nextStarted(list);
        assertEquals(alice.getUniqueID(), ((QCL_Server) main.getParcelableExtra("server")).getUniqueID());
        assertEquals("alice", nas.store().sessions.get(CommonResource.getSessionInfo().getSid()));

        // without auto login the list only shows the servers
        SystemConfig.AUTO_LOGIN = false;
        ServerLoginActivity again = openServerList();
        idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** The main screen's back key asks, logs out, and the NAS session ends. */
    @Test
    public void logoutFromMainScreenEndsTheNasSession() {
        MainNavigationDrawerActivity main = loginToMain("alice", "alice123");
        String sid = CommonResource.getSessionInfo().getSid();
        assertTrue(nas.store().sessions.containsKey(sid));

        main.onBackPressed();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent logout = nextStarted(main);
        assertTrue(main.isFinishing());
        assertEquals(CommonResource.ACTION_LOGOUT, logout.getAction());
        serverList.newIntent(logout);
        waitUntil("the NAS session to end", () -> !nas.store().sessions.containsKey(sid));
        assertNull(CommonResource.getSessionInfo());
        assertEquals(1, ((ListView) serverList.get().findViewById(R.id.app_server_list)).getAdapter().getCount());
    }

    /**
     * With auto port on, a login tries the NAS default port after the saved one (the retry item
     * of the address list) and records how it got in: here the host is the server's DDNS name.
     */
    @Test
    public void autoPortFallsBackToTheDefaultPort() throws Exception {
        NasServer defaultPortNas = NasServer.start(5000, 0, 0);
        try {
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            QCL_Server server = new QCL_Server();
            server.setName("NAS by name");
            server.setHost("127.0.0.1");
            server.setDdnsList(new ArrayList<>(Collections.singletonList("127.0.0.1")));
            server.setPort(String.valueOf(closedPort));
            server.setSystemPort(String.valueOf(closedPort));
            server.setSSL("0");
            server.setUsername("alice");
            server.setPassword("alice123");
            server.setRememberPassword("1");
            server.setUseAutoPort(true);
            server.setTryDefaultPort(true);
            QBW_ServerController controller = new QBW_ServerController(context);
            controller.newServer(server);
            String uid = controller.getLatestServerUniqueID();

            clickRow(openServerList(), 0);
            assertEquals(":5000", CommonResource.getSessionInfo().getPort());
            QCL_Server saved = controller.getServer(uid);
            assertEquals("5000", saved.getLastConnectPort());
            assertEquals(7, saved.getLastConnectType());
            assertFalse(saved.getTryDefaultPort());
            assertEquals("alice", defaultPortNas.store().sessions.get(CommonResource.getSessionInfo().getSid()));
        } finally {
            defaultPortNas.stop();
        }
    }
}
