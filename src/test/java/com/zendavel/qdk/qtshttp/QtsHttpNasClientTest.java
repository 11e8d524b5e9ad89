package com.zendavel.qdk.qtshttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.exception.QtsSendMailException;
import com.zendavel.qdk.qtshttp.exception.Qmail.QtsMailFolderNotFoundException;
import com.zendavel.qdk.qtshttp.mailstation.AESHelper;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSBasicMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSNASFileInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSPushNotificationInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.zendavel.qdk.qtshttp.mailstation.MailStation;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import nasstub.NasServer;

/**
 * The NAS SDK against the NAS replacement on loopback: login outcomes and the mail calls, each
 * checked against what the replacement holds afterwards.
 */
public class QtsHttpNasClientTest {

    private NasServer mNas;
    private final QtsHttpCancelController mCancel = new QtsHttpCancelController();

    @Before
    public void setUp() throws Exception {
        mNas = NasServer.start(0, 0, 0);
    }

    @After
    public void tearDown() {
        mNas.stop();
    }

    private QtsHttpServer server(String user, String password) {
        QtsHttpServer server = new QtsHttpServer(new QtsHttpServerInfo("127.0.0.1", user, password, false, "", "nas-test", false, false), null);
        server.setSystemPortNum(mNas.getPort());
        server.setTimeout(10000);
        return server;
    }

    private MailStation loginMail(String user, String password) throws Exception {
        QtsHttpServer server = server(user, password);
        server.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
        server.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_MAIL_STATION, mCancel);
        return server.openMailStation();
    }

    @Test
    public void loginOutcomes() throws Exception {
        QtsHttpServer ok = server("alice", "alice123");
        ok.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
        QtsHttpSystem system = ok.openSystem();
        assertEquals(mNas.store().cuid, system.getCuid());
        assertEquals(mNas.store().firmware, system.getFWversion());
        assertEquals("0", system.getIsAdmin());
        ok.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_MAIL_STATION, mCancel);
        assertEquals(1, ok.openMailStation().getStationInformation().getStatus());

        try {
            server("alice", "wrong").login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
            fail("wrong password logged in");
        } catch (QtsHttpAuthorizationFailedException expected) {
        }

        QtsHttpServer twoStep = server("bob", "bob123");
        try {
            twoStep.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
            fail("two-step user logged in without code");
        } catch (QtsHttpNeedTwoStepException expected) {
            assertTrue(expected.getEmergencyTryLimit() > 0);
        }
        assertFalse(twoStep.get2StepSecurityQuestion(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel, "ENG").isEmpty());
        twoStep.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, "000000");
        try {
            twoStep.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
            fail("wrong code accepted");
        } catch (QtsHttpNeedTwoStepException expected) {
        }
        twoStep.send2StepEmergencyMail(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
        assertEquals("1", twoStep.openSystem().getEmergencyTryCount());
        twoStep.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, "Rex");
        twoStep.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
        assertFalse(twoStep.openSystem().getCuid().isEmpty());

        mNas.store().mailAppEnabled = false;
        QtsHttpServer admin = server("admin", "admin123");
        admin.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
        try {
            admin.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_MAIL_STATION, mCancel);
            fail("mail app reached while disabled");
        } catch (QtsHttpStationNotEnabledException expected) {
        }
        SYSAppCenterQPKGEntry qmail = new SYSAppCenterQPKGEntry();
        qmail.setQpkgType(4);
        QtsHttpSystem adminSystem = admin.openSystem();
        assertFalse(adminSystem.getQPKGStatus(qmail, mCancel).isEnabled());
        assertTrue(adminSystem.enableQPKG(qmail, mCancel));
        admin.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_MAIL_STATION, mCancel);
        assertEquals(1, admin.openMailStation().getStationInformation().getStatus());

        QtsHttpServer untrusted = new QtsHttpServer(new QtsHttpServerInfo("127.0.0.1", "alice", "alice123", true, "", "", false, false), null);
        untrusted.setSystemSSLPortNum(mNas.getSslPort());
        try {
            untrusted.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
            fail("self-signed certificate accepted without the keep-certificate choice");
        } catch (QtsHttpSSLCertificateException expected) {
        }
        QtsHttpServer trusted = new QtsHttpServer(new QtsHttpServerInfo("127.0.0.1", "alice", "alice123", true, "", "", true, false), null);
        trusted.setSystemSSLPortNum(mNas.getSslPort());
        trusted.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
        trusted.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_MAIL_STATION, mCancel);
        assertEquals(1, trusted.openMailStation().getStationInformation().getStatus());

        QtsHttpServer nobody = new QtsHttpServer(new QtsHttpServerInfo("127.0.0.1", "alice", "alice123", false, "", "", false, false), null);
        nobody.setSystemPortNum(1);
        try {
            nobody.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, mCancel);
            fail("closed port answered");
        } catch (QtsHttpServerNotExistException expected) {
        }
    }

    @Test
    public void mailCalls() throws Exception {
        MailStation mail = loginMail("alice", "alice123");
        MMSMailAccountInfo accounts = mail.getAccountInfoList(mCancel);
        assertTrue(accounts.getTotal() >= 2);
        int account = accounts.getDefaultAccountID();
        String otherAddress = accounts.getAccountList().get(1).getAccountName();
        int otherAccount = accounts.getAccountList().get(1).getAccountID();
        assertEquals("127.0.0.1", mail.getDomainList(mCancel).get("LANIP_LIST"));

        int inboxSize = -1;
        for (MMSAccountFolderEntry folder : mail.getAccountFolderList(account, "subscribed", mCancel).getFolderList()) {
            if (folder.getFolderName().equals("INBOX") && folder.getZone() == 0) {
                inboxSize = folder.getSize();
            }
        }
        MMSMailInfo inbox = mail.getMailList(account, 1, 100, 0, 0, "INBOX", 0, mCancel);
        assertEquals(inboxSize, inbox.getTotal());
        assertEquals(inboxSize, inbox.getMailList().size());
        try {
            mail.getMailList(account, 1, 100, 0, 0, "No such folder", 0, mCancel);
            fail("unknown folder listed");
        } catch (QtsMailFolderNotFoundException expected) {
        }

        MMSMailEntry withAttachment = null;
        for (MMSMailEntry entry : inbox.getMailList()) {
            if (entry.isHasAttachment() && withAttachment == null) {
                withAttachment = entry;
            }
        }
        assertNotNull(withAttachment);
        final File cacheDir = Files.createTempDirectory("qdk").toFile();
        ContextWrapper context = new ContextWrapper(null) {
            @Override
            public File getExternalFilesDir(String type) {
                return cacheDir;
            }
        };
        String contentUrl = mail.getMailContent(withAttachment.getUid(), account, "html", 0,
                URLEncoder.encode(withAttachment.getFolder(), "UTF-8"), 0, mCancel);
        assertTrue(mail.fetchMailContent(context, contentUrl, "body.html", mCancel));
        String stored = new String(Files.readAllBytes(new File(cacheDir, "body.html").toPath()), StandardCharsets.UTF_8);
        assertFalse(AESHelper.decrypt(stored).isEmpty());

        MMSMailAttachmentInfo attachments = mail.getMailAttachmentList(withAttachment.getUid(), account, withAttachment.getFolder(), mCancel);
        MMSMailAttachmentEntry part = attachments.getMailList().get(0);
        File download = new File(cacheDir, part.getFileName());
        mail.downloadFile(mail.getDownloadFileURL(withAttachment.getUid(), account, part.getMimeID(), 1, withAttachment.getFolder(), mCancel),
                download.getPath(), mCancel, null);
        assertEquals(part.getSize(), download.length());

        ArrayList<MMSMailEntry> one = new ArrayList<>(Collections.singletonList(withAttachment));
        int flagged = mail.getMailList(account, 1, 100, 0, 1, "INBOX", 0, mCancel).getTotal();
        mail.markMail(one, account, withAttachment.isFlagged() ? "unflagged" : "flagged", mCancel);
        assertEquals(flagged + (withAttachment.isFlagged() ? -1 : 1), mail.getMailList(account, 1, 100, 0, 1, "INBOX", 0, mCancel).getTotal());
        mail.moveMail(one, account, "INBOX/Work", 0, mCancel);
        assertEquals(inboxSize - 1, mail.getMailList(account, 1, 100, 0, 0, "INBOX", 0, mCancel).getTotal());
        int trash = mail.getMailList(account, 1, 100, 0, 0, "Trash", 0, mCancel).getTotal();
        mail.deleteMail(one, account, 0, mCancel);
        assertEquals(trash + 1, mail.getMailList(account, 1, 100, 0, 0, "Trash", 0, mCancel).getTotal());

        MMSSearchFilterEntry filter = new MMSSearchFilterEntry();
        filter.setIsSearchSubject(true);
        MMSMailInfo found = mail.searchMail(account, "INBOX", 0, 0, inbox.getMailList().get(0).getSubject(), filter, 0, 1, 100, 0, mCancel);
        assertTrue(found.getTotal() >= 1);

        File local = new File(cacheDir, "note.txt");
        Files.write(local.toPath(), "attached text".getBytes(StandardCharsets.UTF_8));
        MMSMailAttachmentEntry upload = mail.uploadAttachment(account, null, "127.0.0.1", null, local.getPath(), false, mCancel, null);
        assertFalse(upload.getComposeID().isEmpty());
        MMSNASFileInfo docs = mail.getNASFileListInFolder("/Public/docs", 0, 50, 0, 0, true, mCancel);
        ArrayList<QCL_FileItem> picked = new ArrayList<>(Collections.singletonList(docs.getNasFileList().get(0)));
        ArrayList<MMSMailAttachmentEntry> links = mail.attachNasFile(account, upload.getComposeID(), picked, "127.0.0.1", false, mCancel, null);
        assertTrue(links.get(0).isShareLink());

        MMSBasicMailEntry message = new MMSBasicMailEntry();
        message.setToEmailId(otherAddress);
        message.setSubject("SDK test mail");
        message.setContent("Hello\nthere");
        int otherInbox = mail.getMailList(otherAccount, 1, 100, 0, 0, "INBOX", 0, mCancel).getTotal();
        mail.composeMail(account, message, upload.getComposeID(), upload.getUploadAttachmentId() + "," + links.get(0).getUploadAttachmentId(),
                false, "", mCancel);
        MMSMailInfo delivered = mail.getMailList(otherAccount, 1, 100, 0, 0, "INBOX", 0, mCancel);
        assertEquals(otherInbox + 1, delivered.getTotal());
        assertEquals("SDK test mail", delivered.getMailList().get(0).getSubject());
        assertTrue(delivered.getMailList().get(0).isHasAttachment());

        message.setToEmailId("");
        try {
            mail.composeMail(account, message, null, null, false, "", mCancel);
            fail("mail without recipient sent");
        } catch (QtsSendMailException expected) {
        }

        assertEquals("true", mail.getPushServiceStatus(mCancel));
        String pairId = mail.createDevice("token-1", "Maker", "0", "app", "1.0", "Phone", "14", "1", mCancel);
        assertEquals("enabled", mail.getDeviceStatus(pairId, mCancel));
        assertEquals("1", mail.setDeviceStatus(pairId, false, mCancel));
        assertEquals("disabled", mail.getDeviceStatus(pairId, mCancel));
        MMSPushNotificationInfo config = mail.getAccountConfig(mCancel);
        config.getEntryList().get(0).setNewMail(0);
        assertTrue(mail.setAccountConfig(config, mCancel));
        assertEquals(0, mail.getAccountConfig(mCancel).getEntryList().get(0).getNewMail());

        mail.logout();
        try {
            mail.getAccountInfoList(mCancel);
            fail("session still valid after logout");
        } catch (QtsHttpAuthorizationFailedException expected) {
        }
    }
}
