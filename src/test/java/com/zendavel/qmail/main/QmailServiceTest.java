/*
 * Runs QmailService against a NAS replacement on a local port and checks what it writes to the
 * mail cache. setUp starts the NAS, logs in through MailStationAPI, initializes the
 * session-manager singleton with that API, and only then creates and initializes the service. Each
 * test starts service work with Listener callbacks, then polls with waitFor, which also runs the
 * main looper, until a result shows. Expected counts are read straight from the NAS store.
 * tearDown stops the sync thread and destroys any server list before it releases the sessions and
 * stops the NAS.
 */
package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.transferstatus.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import nasstub.NasServer;
import nasstub.NasStore;

/**
 * QmailService against the NAS replacement: the mail list read back from the cache with its
 * filter, folders cached per account, and the background sync of a folder larger than a page.
 */
@RunWith(RobolectricTestRunner.class)
public class QmailServiceTest {

    /**
     * A new instance is started for each test; tests read its store directly to work out expected
     * counts.
     */
    private NasServer mNas;
    private Context mContext;
    private QCL_Server mServer;
    private QmailService mService;
    /**
     * Set only by the sync test; tearDown destroys it when it is non-null.
     */
    private ActivityController<ServerLoginActivity> mServerList;

    /** Records every result a thread reports. */
    private static class Listener implements IQmailServiceListener.IQmailQueryAccountListener, IQmailServiceListener.IQmailQueryMailListListener {
        /**
         * onTaskComplete appends one array per call, in the order resultComplete, obj, action,
         * errorCode; queryList reads the entries by these indexes.
         */
        final List<Object[]> completed = new ArrayList<>();
        /**
         * Volatile because the service's thread sets it and the test thread polls it in waitFor.
         */
        volatile boolean ended;

        @Override public void onTaskStart() { }
        /**
         * The task counts as ended only when progress reaches 100; queryList waits on this flag,
         * not on the completed list.
         */
        @Override public void onTaskProgress(int percentage) { if (percentage == 100) ended = true; }
        @Override public synchronized void onTaskComplete(boolean resultComplete, Object obj, int action, int errorCode) {
            completed.add(new Object[]{resultComplete, obj, action, errorCode});
        }
        @Override public void onTaskInterrupted(String reason) { }
        @Override public void noAccountDetected() { }
        @Override public void resetAccount() { }
        @Override public void showMessageDialogue(int dialogueLabel) { }
        @Override public void invokeValidateStep(String validateName, String detail) { }
        @Override public void folderNotExist() { }
        @Override public void onNotificationCompleted(int position) { }
        @Override public void showSwipeRefresh(boolean isShow) { }
        @Override public void showValidateInfo(boolean showMessage) { }
        @Override public void accountNotExist() { }
    }

    @Before
    public void setUp() throws Exception {
        // getPort gives the actual port, which the server entry and the address list below both
        // use.
        mNas = NasServer.start(0, 0, 0);
        mContext = RuntimeEnvironment.getApplication();
        mServer = new QCL_Server();
        // This ID is the key the cache is read back under, both by getCacheMailList and by
        // fetchAccountFolders.
        mServer.setUniqueID("nas-service-test");
        mServer.setName("Test NAS");
        mServer.setHost("127.0.0.1");
        mServer.setPort(String.valueOf(mNas.getPort()));
        mServer.setSSL("0");
        mServer.setUsername("alice");
        mServer.setPassword("alice123");
        MailStationAPI api = new MailStationAPI(mContext, mServer);
        ArrayList<QCL_IPInfoItem> addresses = new ArrayList<>();
        // The address list for the login holds only the loopback address with the NAS's port.
        addresses.add(new QCL_IPInfoItem("127.0.0.1", String.valueOf(mNas.getPort()), -1, 0, 1, true, false));
        api.login(new QBW_AuthInfo.Builder(mContext).setServer(mServer).setIPInfoList(addresses).build(), new QBW_CommandResultController());
        mServer.setRememberLoginFirstPriority(true);
        // The singleton outlives the test, so tearDown calls releaseAll on it.
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(api).build());
        // The service is built and created directly, not bound; initControl then hands it the
        // server that was logged in above.
        mService = Robolectric.buildService(QmailService.class).create().get();
        mService.initControl(mServer);
    }

    @After
    public void tearDown() throws Exception {
        // The finished sync looks at the server list right after marking itself completed, and ends
        // the process when none is running: let it end before the list goes.
        java.lang.reflect.Field syncField = QmailService.class.getDeclaredField("mSyncMailListThread");
        syncField.setAccessible(true);
        // The field is read again on each of the three passes, so a thread that is still set after
        // the previous stop is also stopped and joined; each join waits at most 30 seconds.
        for (int i = 0; i < 3; i++) {
            Thread sync = (Thread) syncField.get(mService);
            mService.stopSyncMailThread();
            if (sync != null) {
                sync.join(30000);
            }
        }
        // The list counts its running instances in a static, which the next tests read.
        if (mServerList != null) {
            mServerList.pause().stop().destroy();
        }
        QBW_SessionManager.getSingletonObject().releaseAll(new QBW_CommandResultController());
        // The NAS stops last, after the sync thread has been joined and the sessions released.
        mNas.stop();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Makes at most 600 polls, each idling the main looper and then sleeping 50 ms, for about
        // 30 seconds in all; the final assertTrue checks once more, so a timeout fails the test.
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Lists a folder page through the service and waits for the server's answer. */
    private MMSMailInfo queryList(int account, int filterType) throws Exception {
        final Listener listener = new Listener();
        mService.queryMailList(account, 1, 100, filterType, "INBOX", true, listener);
        waitFor(() -> listener.ended);
        MMSMailInfo info = null;
        // Keeps the obj of the last completion whose first element is false; returns null if there
        // is none.
        for (Object[] result : listener.completed) {
            if (!(Boolean) result[0]) {
                info = (MMSMailInfo) result[1];
            }
        }
        return info;
    }

    @Test
    public void cachedListFollowsTheFilterAndAFilteredPageKeepsTheRest() throws Exception {
        MMSMailInfo all = queryList(1, 0);
        assertNotNull(all);
        int total = all.getMailList().size();
        int unseen = 0;
        int flagged = 0;
        for (MMSMailEntry mail : all.getMailList()) {
            unseen += mail.isSeen() ? 0 : 1;
            flagged += mail.isFlagged() ? 1 : 0;
        }
        // The Inbox must mix seen and unseen mails; otherwise the unseen filter would give the
        // same count as no filter and prove nothing.
        assertTrue(unseen > 0 && unseen < total);

        String nas = mServer.getUniqueID();
        // As these asserts compare them, filter 0 returns every mail, 2 the unseen ones and 1 the
        // flagged ones, and the fifth argument caps the count: 2 gives two rows.
        assertEquals(total, mService.getCacheMailList(nas, 1, "INBOX", 0, 100, 0).getMailList().size());
        MMSMailInfo cachedUnseen = mService.getCacheMailList(nas, 1, "INBOX", 2, 100, 0);
        assertEquals(unseen, cachedUnseen.getMailList().size());
        for (MMSMailEntry mail : cachedUnseen.getMailList()) {
            assertFalse(mail.isSeen());
        }
        assertEquals(flagged, mService.getCacheMailList(nas, 1, "INBOX", 1, 100, 0).getMailList().size());
        assertEquals(2, mService.getCacheMailList(nas, 1, "INBOX", 0, 2, 0).getMailList().size());

        // A page of unseen mails alone must not prune the seen ones from the cache.
        MMSMailInfo unseenPage = queryList(1, 2);
        assertEquals(unseen, unseenPage.getMailList().size());
        // The full cached list still has total rows after the unseen-only query.
        assertEquals(total, mService.getCacheMailList(nas, 1, "INBOX", 0, 100, 0).getMailList().size());
    }

    @Test
    public void foldersAreCachedUnderTheAccountQueried() throws Exception {
        final Listener accounts = new Listener();
        final Listener folders = new Listener();
        mService.queryMailAccount(true, accounts, folders);
        // The account query fills in account 1's folders; account 2's folders are then asked for
        // explicitly with queryMailFolder.
        waitFor(() -> mService.getMailFolderList(1) != null);
        final Listener second = new Listener();
        mService.queryMailFolder(2, "subscribed", false, second);
        waitFor(() -> !second.completed.isEmpty());

        QCL_QMailCacheDatabaseManager db = new QCL_QMailCacheDatabaseManager(mContext);
        for (int account = 1; account <= 2; account++) {
            Cursor cursor = db.fetchAccountFolders(mServer.getUniqueID(), account, 0);
            ArrayList<String> names = new ArrayList<>();
            // Starts at -1, so an Inbox row missing from the cache fails the size assert, because
            // the expected count is never negative.
            int inboxCount = -1;
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("folder_name")));
                if ("INBOX".equals(names.get(names.size() - 1))) {
                    inboxCount = cursor.getInt(cursor.getColumnIndex("folder_item_count"));
                }
            }
            cursor.close();
            // Only folders of zone 0 are counted, and the Inbox's expected size leaves out deleted
            // mails and mails of other zones.
            int expected = 0;
            for (NasStore.Folder folder : mNas.store().accounts.get(account).folders) {
                expected += folder.zone == 0 ? 1 : 0;
            }
            int inbox = 0;
            for (NasStore.Mail mail : mNas.store().mails) {
                inbox += mail.account == account && "INBOX".equals(mail.folder) && mail.zone == 0 && !mail.deleted ? 1 : 0;
            }
            assertEquals("folders of account " + account, expected, names.size());
            assertEquals("INBOX size of account " + account, inbox, inboxCount);
        }
    }

    @Test
    public void syncCachesTheLastPartialPageAndTheBodies() throws Exception {
        // 150 more mails in account 2's INBOX: the sync pages through 100 + the rest.
        NasStore store = mNas.store();
        synchronized (store) {
            for (int i = 0; i < 150; i++) {
                NasStore.Mail mail = new NasStore.Mail();
                mail.uid = store.newUid();
                mail.account = 2;
                mail.folder = "INBOX";
                mail.subject = "Bulk " + i;
                mail.from = "bulk@example.com";
                mail.to = "alice.home@example.net";
                mail.body = "Bulk mail " + i;
                mail.seen = true;
                // Each mail is at least a day old and one minute older than the one before; Bulk
                // 149 is 86400 + 8940 seconds old.
                mail.timestamp = System.currentTimeMillis() / 1000 - 86400 - i * 60L;
                store.mails.add(mail);
            }
        }
        // The sync ends the process when no server list is running, as in the app.
        for (Class<?> service : new Class<?>[]{QmailService.class, DownloadService.class}) {
            // Makes a bindService for either class resolve to a binder here: QmailService to the
            // test's own mService, DownloadService to a newly created instance.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setClass(mContext, service),
                    new ComponentName(mContext, service), service == QmailService.class ? mService.onBind(new Intent())
                            : Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
        }
        // Keeps a server list running, so the finished sync does not end the process.
        mServerList = Robolectric.buildActivity(ServerLoginActivity.class).setup();
        final Listener accounts = new Listener();
        final Listener folders = new Listener();
        mService.queryMailAccount(true, accounts, folders);
        waitFor(() -> mService.getMailFolderList(2) != null);
        // Started only once account 2's folders are cached, since the sync walks those folders.
        mService.restartSyncMailThread(false);
        final String nas = mServer.getUniqueID();
        waitFor(() -> mService.isSyncMailListCompleted());

        MMSMailInfo cached = mService.getCacheMailList(nas, 2, "INBOX", 0, 1000, 0);
        int inbox = 0;
        for (NasStore.Mail mail : store.mails) {
            inbox += mail.account == 2 && "INBOX".equals(mail.folder) && mail.zone == 0 && !mail.deleted ? 1 : 0;
        }
        assertEquals(inbox, cached.getMailList().size());
        // The body of the first cached mail must have a content row that points to a non-empty
        // file.
        Cursor content = new QCL_QMailCacheDatabaseManager(mContext).fetchMailContent(nas, 2, "INBOX", cached.getMailList().get(0).getUid());
        assertTrue(content.moveToFirst());
        String path = content.getString(content.getColumnIndex("mail_content_path"));
        content.close();
        assertTrue(path != null && new java.io.File(path).length() > 0);
    }

    @Test
    public void unbindingOneOfTwoConnectionsKeepsTheOtherUntilItGoesToo() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setClass(mContext, QmailService.class),
                new ComponentName(mContext, QmailService.class), mService.onBind(new Intent()));
        // One manager issues both tokens, so both connections are to the same QmailService binder
        // registered above.
        QmailServiceManagerBase manager = new QmailServiceManagerBase() {};
        QmailServiceManagerBase.QmailServiceToken first = manager.bindToTransferService(mContext, null);
        QmailServiceManagerBase.QmailServiceToken second = manager.bindToTransferService(mContext, null);
        assertNotNull(first);
        assertNotNull(second);
        // The second connection still holds the service after the first goes; its own unbind stops it.
        manager.unbindFromTransferService(first);
        shadowOf(Looper.getMainLooper()).idle();
        // After the first unbind and an idle looper, no stop has been recorded yet; the stop is
        // expected only after the second unbind.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        manager.unbindFromTransferService(second);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(QmailService.class.getName(), stopped.getComponent().getClassName());
    }
}
