package com.zendavel.qmail.serverlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmail.MyFcmListenerService;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.main.QmailService;
import com.zendavel.qmail.main.QmailServiceManager;
import com.zendavel.qmail.setting.SystemConfig;
import com.zendavel.qmail.transferstatus.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import nasstub.NasServer;

/**
 * The server list (J3) against the NAS replacement: a saved server logs in and opens the main
 * screen with its accounts' server, a push opens the main screen with the "openMail" bundle, and
 * logout ends the NAS session.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginActivityTest {

    private NasServer mNas;
    private Context mContext;
    private QCL_Server mServer;

    @Before
    public void setUp() throws Exception {
        mNas = NasServer.start(0, 0, 0);
        mContext = RuntimeEnvironment.getApplication();
        // The screens bind QmailService and DownloadService; let the bindings reach real ones.
        bindForTest(QmailService.class, Robolectric.buildService(QmailService.class).create().get().onBind(new Intent()));
        bindForTest(DownloadService.class, Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
        QCL_Server server = new QCL_Server();
        server.setName("Test NAS");
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(mNas.getPort()));
        server.setSSL("0");
        server.setUsername("alice");
        server.setPassword("alice123");
        server.setRememberPassword("1");
        QBW_ServerController controller = new QBW_ServerController(mContext);
        controller.newServer(server);
        mServer = controller.getServer(controller.getLatestServerUniqueID());
        SystemConfig.AUTO_LOGIN = false;
    }

    @After
    public void tearDown() {
        QmailServiceManager.getInstance(mContext).stopSyncMailThread();
        QBW_SessionManager.getSingletonObject().releaseAll(new QBW_CommandResultController());
        mNas.stop();
    }

    private void bindForTest(Class<?> service, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClass(mContext, service), new ComponentName(mContext, service), binder);
    }

    /** Runs the main looper until an activity is started from the screen, for at most 30 s. */
    private Intent waitForStartedActivity(ShadowActivity shadow) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void listShowsSavedServerAndLoginOpensMainScreen() throws Exception {
        ActivityController<ServerLoginActivity> controller = Robolectric.buildActivity(ServerLoginActivity.class,
                new Intent(mContext, ServerLoginActivity.class).setAction(ServerLoginActivity.ACTION_NAVIGATE_LOGIN)).setup();
        ServerLoginActivity activity = controller.get();
        assertTrue(ServerLoginActivity.activityIsRunning());

        ListView list = (ListView) activity.findViewById(R.id.app_server_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(mServer.getUniqueID(), ((QCL_Server) list.getAdapter().getItem(0)).getUniqueID());

        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        Intent started = waitForStartedActivity(shadowOf(activity));
        assertNotNull("no screen opened after the login", started);
        assertEquals(MainNavigationDrawerActivity.class.getName(), started.getComponent().getClassName());
        QCL_Server loggedIn = started.getParcelableExtra("server");
        assertEquals(mServer.getUniqueID(), loggedIn.getUniqueID());
        assertFalse(CommonResource.getSessionInfo().getSid().isEmpty());

        controller.pause().stop().destroy();
        assertFalse(ServerLoginActivity.activityIsRunning());
    }

    @Test
    public void mainScreenLoadsTheAccountsOfTheLoggedInServer() throws Exception {
        ActivityController<ServerLoginActivity> controller = Robolectric.buildActivity(ServerLoginActivity.class).setup();
        ServerLoginActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.app_server_list);
        list.getAdapter().getView(0, null, list).performClick();
        Intent started = waitForStartedActivity(shadowOf(activity));
        assertNotNull(started);

        MainNavigationDrawerActivity main = Robolectric.buildActivity(MainNavigationDrawerActivity.class, started).setup().get();
        for (int i = 0; i < 600 && (main.getMailAccountInfoList() == null || main.getAccountFolderInfo(1) == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(main.getMailAccountInfoList());
        assertTrue(main.getMailAccountInfoList().getTotal() >= 2);
        assertNotNull(main.getAccountFolderInfo(1));
        assertFalse(main.getAccountFolderInfo(1).getFolderList().isEmpty());
        // The main screen started the background sync, which ends the process once it is done
        // and no server list runs: stop it before the server list goes.
        QmailServiceManager.getInstance(mContext).stopSyncMailThread();
        Thread.sleep(300);
        controller.pause().stop().destroy();
    }

    @Test
    public void pushOpensMainScreenWithOpenMailBundle() throws Exception {
        Intent push = ServerLoginActivity.createIntent(mContext).setAction(MyFcmListenerService.NOTIFICATION_ACTION_OPEN_MAIL);
        push.putExtra("folder", "INBOX");
        push.putExtra("account_id", "1");
        push.putExtra("uid", "7");
        push.putExtra("pair_id", "p1");
        org.talraren.filemanager.util.CommonUtils.putSharedPreferenceValue(mContext, SystemConfig.PREFERENCES_TEMP_SERVER, mServer.getUniqueID());
        ActivityController<ServerLoginActivity> controller = Robolectric.buildActivity(ServerLoginActivity.class, push).setup();
        ServerLoginActivity activity = controller.get();

        Intent started = waitForStartedActivity(shadowOf(activity));
        assertNotNull(started);
        assertEquals("openMail", started.getAction());
        Bundle openMail = started.getBundleExtra("openMail");
        assertEquals("INBOX", openMail.getString("folder"));
        assertEquals("7", openMail.getString("uid"));
        controller.pause().stop().destroy();
    }

    @Test
    public void logoutEndsTheNasSession() throws Exception {
        ActivityController<ServerLoginActivity> controller = Robolectric.buildActivity(ServerLoginActivity.class).setup();
        ServerLoginActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.app_server_list);
        list.getAdapter().getView(0, null, list).performClick();
        assertNotNull(waitForStartedActivity(shadowOf(activity)));
        String sid = CommonResource.getSessionInfo().getSid();
        assertTrue(mNas.store().sessions.containsKey(sid));

        // The main screen's logout hands over to the server list with the "logout" action.
        Intent logout = ServerLoginActivity.createIntent(mContext).setAction(CommonResource.ACTION_LOGOUT);
        logout.putExtra("server", mServer);
        controller.newIntent(logout);
        for (int i = 0; i < 200 && mNas.store().sessions.containsKey(sid); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(mNas.store().sessions.containsKey(sid));
        assertEquals(null, CommonResource.getSessionInfo());
        assertEquals(1, list.getAdapter().getCount());
        controller.pause().stop().destroy();
    }
}
