package com.zendavel.qmail.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSBasicMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import nasstub.NasServer;

/**
 * MailStationAPI against the NAS replacement: the login outcomes the login screens act on, and the
 * mail calls the service and screens make through the session manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MailStationAPINasTest {

    private NasServer mNas;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mNas = NasServer.start(0, 0, 0);
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        QBW_SessionManager.getSingletonObject().releaseAll(new QBW_CommandResultController());
        mNas.stop();
    }

    private QCL_Server server(String user, String password) {
        QCL_Server server = new QCL_Server();
        server.setUniqueID("nas-test-" + user);
        server.setName("Test NAS");
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(mNas.getPort()));
        server.setSSL("0");
        server.setUsername(user);
        server.setPassword(password);
        return server;
    }

    private QCL_Session login(MailStationAPI api, QCL_Server server, QBW_CommandResultController result) {
        ArrayList<QCL_IPInfoItem> addresses = new ArrayList<>();
        addresses.add(new QCL_IPInfoItem("127.0.0.1", String.valueOf(mNas.getPort()), -1, 0, 1, true, false));
        QBW_AuthInfo info = new QBW_AuthInfo.Builder(mContext).setServer(server).setIPInfoList(addresses).build();
        return api.login(info, result);
    }

    private int loginResult(MailStationAPI api, QCL_Server server) {
        QBW_CommandResultController result = new QBW_CommandResultController();
        login(api, server, result);
        return result.getErrorCode();
    }

    @Test
    public void loginSucceeds() {
        QCL_Server server = server("alice", "alice123");
        QBW_CommandResultController result = new QBW_CommandResultController();
        QCL_Session session = login(new MailStationAPI(mContext, server), server, result);
        assertEquals(0, result.getErrorCode());
        assertFalse(session.getSid().isEmpty());
        assertNotNull(session.getExtraInfo(MailStationAPI.QMAIL_SDK));
        assertEquals(mNas.store().cuid, server.getCuid());
    }

    @Test
    public void wrongPassword() {
        QCL_Server server = server("alice", "nope");
        QBW_CommandResultController result = new QBW_CommandResultController();
        QCL_Session session = login(new MailStationAPI(mContext, server), server, result);
        assertEquals(256, result.getErrorCode());
        assertTrue(session.getSid().isEmpty());
    }

    @Test
    public void twoStepNeededThenAnswered() {
        QCL_Server server = server("bob", "bob123");
        MailStationAPI api = new MailStationAPI(mContext, server);
        QBW_CommandResultController result = new QBW_CommandResultController();
        login(api, server, result);
        assertEquals(49, result.getErrorCode());
        assertFalse(api.getSecurityQuestion(server, result).isEmpty());

        result.setSecurityAnswer("rex");
        ArrayList<QCL_IPInfoItem> addresses = new ArrayList<>();
        QBW_AuthInfo info = new QBW_AuthInfo.Builder(mContext).setServer(server).setIPInfoList(addresses).build();
        QCL_Session session = api.loginTwoStepVerification(info, result, MailStationAPI.TWO_STEP_VERIFY_BY_ANSWER);
        assertEquals(0, result.getErrorCode());
        assertFalse(session.getSid().isEmpty());
    }

    @Test
    public void mailAppNotEnabled() {
        mNas.store().mailAppEnabled = false;
        QCL_Server user = server("alice", "alice123");
        QBW_CommandResultController result = new QBW_CommandResultController();
        login(new MailStationAPI(mContext, user), user, result);
        assertEquals(82, result.getErrorCode());

        QCL_Server admin = server("admin", "admin123");
        MailStationAPI api = new MailStationAPI(mContext, admin);
        result = new QBW_CommandResultController();
        login(api, admin, result);
        assertEquals(83, result.getErrorCode());
        assertTrue(api.enableStation(null, result, (android.os.Handler) null));
        result = new QBW_CommandResultController();
        assertFalse(login(api, admin, result).getSid().isEmpty());
    }

    @Test
    public void mailCallsThroughSessionManager() {
        QCL_Server server = server("alice", "alice123");
        MailStationAPI api = new MailStationAPI(mContext, server);
        // A first login remembers the working address; the session manager then logs in there
        // again first, as it does for a saved server.
        assertEquals(0, loginResult(api, server));
        server.setRememberLoginFirstPriority(true);
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(api).build());
        QtsHttpCancelController control = new QtsHttpCancelController();

        MMSMailAccountInfo accounts = api.getAccountList(control);
        assertNotNull(accounts);
        assertTrue(accounts.getTotal() >= 2);
        int account = accounts.getDefaultAccountID();
        MMSAccountFolderInfo folders = api.getAccountFolderList(account, "subscribed", control);
        assertFalse(folders.getFolderList().isEmpty());

        ResultValue rv = new ResultValue();
        MMSMailInfo inbox = api.getMailList(rv, account, 1, 100, 0, 0, "INBOX", 0, control);
        assertEquals(0, rv.getResultCode());
        assertFalse(inbox.getMailList().isEmpty());
        api.getMailList(rv, account, 1, 100, 0, 0, "No such folder", 0, control);
        assertEquals(6002, rv.getResultCode());

        MMSMailEntry mail = inbox.getMailList().get(0);
        ArrayList<MMSMailEntry> one = new ArrayList<>(Collections.singletonList(mail));
        assertTrue(api.markMail(one, account, mail.isSeen() ? "unread" : "read", control));
        assertNotNull(api.getMailContent(mail.getUid(), account, "html", 1, mail.getFolder(), 0, control));
        assertTrue(api.moveMail(one, account, "INBOX/Work", 0, control));
        assertEquals(inbox.getTotal() - 1, api.getMailList(rv, account, 1, 100, 0, 0, "INBOX", 0, control).getTotal());

        String other = accounts.getAccountList().get(1).getAccountName();
        MMSBasicMailEntry message = new MMSBasicMailEntry();
        message.setToEmailId(other);
        message.setSubject("API test mail");
        message.setContent("Hello");
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, control.getCommandResultController());
        assertEquals(0, api.sendMail(session, account, message, null, null, false, "", control));
        MMSMailInfo delivered = api.getMailList(rv, accounts.getAccountList().get(1).getAccountID(), 1, 100, 0, 0, "INBOX", 0, control);
        assertEquals("API test mail", delivered.getMailList().get(0).getSubject());
        message.setToEmailId("");
        assertEquals(-17, api.sendMail(session, account, message, null, null, false, "", control));

        assertEquals("true", api.getPushServiceStatus(rv, control));
        String pairId = api.createDevice(rv, "token-2", "Maker", "0", "app", "1.0", "Phone", "14", "1", control);
        assertFalse(pairId.isEmpty());
        assertEquals("enabled", api.getDeviceStatus(rv, pairId, control));
        assertTrue(api.verify(session, new QBW_CommandResultController()));
    }
}
