package com.zendavel.qmail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.main.QmailService;
import com.zendavel.qmail.main.QmailServiceManager;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.setting.SystemConfig;
import com.zendavel.qmail.transferstatus.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import nasstub.NasServer;

/**
 * Runs the app under Robolectric against the NAS replacement (stubs/nas) on free loopback ports.
 * The server list stays open under every screen, as in the app, where it is the screen below the
 * main screen (the mail sync ends the process when it finishes with no server list running).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealTimeSleep.class)
public abstract class AppTestCase {

    protected NasServer nas;
    protected Context context;
    protected ActivityController<ServerLoginActivity> serverList;
    protected QmailService mailService;

    @Before
    public void startNas() throws Exception {
        nas = NasServer.start(0, 0, 0);
        context = RuntimeEnvironment.getApplication();
        System.setProperty(QCL_UDPControllPoint.PROPERTY_ADDRESS, "127.0.0.1");
        System.setProperty(QCL_UDPControllPoint.PROPERTY_PORT, String.valueOf(nas.getUdpPort()));
        SystemConfig.AUTO_LOGIN = false;
        // The service manager is a process-wide singleton: one left from an earlier test would
        // still hold that test's service, so this test starts without one and binds its own.
        java.lang.reflect.Field manager = QmailServiceManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        ServiceController<QmailService> service = Robolectric.buildService(QmailService.class).create();
        mailService = service.get();
        bind(QmailService.class, mailService.onBind(new Intent()));
        bind(DownloadService.class, Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
        // As the splash's startService does in the app: the started service binds the manager.
        service.startCommand(0, 1);
        idle();
    }

    @After
    public void stopNas() throws Exception {
        // The mail sync ends the process when it finishes with no server list running: stop it and
        // let its thread end before the list goes.
        for (int i = 0; i < 3; i++) {
            QmailServiceManager.getInstance(context).stopSyncMailThread();
            awaitSyncThreadEnd();
        }
        QBW_SessionManager.getSingletonObject().releaseAll(new QBW_CommandResultController());
        // ServerLoginActivity counts its running instances in a static: end the list, so the
        // count does not carry over into the next test
        if (serverList != null && !serverList.get().isDestroyed()) {
            serverList.pause().stop().destroy();
        }
        idle();
        nas.stop();
    }

    /**
     * Waits for the sync thread to end. A finished sync looks at the server list right after marking
     * itself completed, and ends the process when none is running.
     */
    protected void awaitSyncThreadEnd() throws Exception {
        java.lang.reflect.Field syncField = QmailService.class.getDeclaredField("mSyncMailListThread");
        syncField.setAccessible(true);
        Thread sync = (Thread) syncField.get(mailService);
        for (int wait = 0; sync != null && sync.isAlive() && wait < 600; wait++) {
            idle();
            sync.join(50);
        }
    }

    /** Lets bindService reach the real service, which Robolectric does not start by itself. */
    protected void bind(Class<?> service, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClass(context, service), new ComponentName(context, service), binder);
    }

    /** Saves a NAS at the replacement's address in the server list, as the edit screen does. */
    protected QCL_Server saveServer(String user, String password) {
        QCL_Server server = new QCL_Server();
        server.setName("NAS " + user);
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(nas.getPort()));
        server.setSSL("0");
        server.setUsername(user);
        server.setPassword(password);
        server.setRememberPassword("1");
        QBW_ServerController controller = new QBW_ServerController(context);
        controller.newServer(server);
        return controller.getServer(controller.getLatestServerUniqueID());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while background threads work, until the condition holds (30 s at most).
     * The looper's clock moves on with the real time, so delayed posts run as they would on a device.
     */
    protected void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the next activity that the given one starts and returns its intent. */
    protected Intent nextStarted(Activity from) {
        Intent[] started = new Intent[1];
        waitUntil("a screen started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the screen that an intent names, the way the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the server list (the screen the splash hands on to). */
    protected ServerLoginActivity openServerList() {
        serverList = Robolectric.buildActivity(ServerLoginActivity.class,
                ServerLoginActivity.createIntent(context).setAction(ServerLoginActivity.ACTION_NAVIGATE_LOGIN)).setup();
        return serverList.get();
    }

    /**
     * Waits until the main screen has every account's folders, which the service fetches one
     * account after another behind the default account's inbox (the sync walks the folders the
     * service knows when it starts).
     */
    protected void waitForEveryAccountsFolders(MainNavigationDrawerActivity main) {
        waitUntil("the folders of every account", () -> main.getMailAccountInfoList().getAccountList().stream().allMatch(account ->
                main.getAccountFolderInfo(account.getAccountID()) != null
                        && QmailServiceManager.getInstance(context).getMailFolderList(account.getAccountID()) != null));
    }

    /** Logs in to a saved NAS from the server list and opens the main screen with its accounts loaded. */
    protected MainNavigationDrawerActivity loginToMain(String user, String password) {
        saveServer(user, password);
        ServerLoginActivity list = openServerList();
        ListView servers = list.findViewById(R.id.app_server_list);
        servers.getAdapter().getView(servers.getAdapter().getCount() - 1, null, servers).performClick();
        Intent main = nextStarted(list);
        MainNavigationDrawerActivity activity = (MainNavigationDrawerActivity) launch(main).get();
        waitUntil("the accounts of the main screen", () -> activity.getMailAccountInfoList() != null);
        assertNotNull(activity.getMailAccountInfoList());
        return activity;
    }

    /** Sends a certificate error of the url to the webview's client; its answer is added to answers. */
    protected static void certificateError(WebView web, String url, List<String> answers) {
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
    }
}
