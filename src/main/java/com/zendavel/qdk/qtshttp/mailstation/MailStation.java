/*
 * Turns each mail-app operation into a GET or upload URL on the shared session, sends it, and
 * parses the JSON answer into the MMS value types. Most requests go through call, which fetches
 * the JSON and runs QtsHttpConnection.checkStatus on it; the token method and most push methods
 * use getJson directly and read the status themselves. URLs are rebuilt on every request from the
 * session's current base URL and sid, so updateHostNameAndPort and a new sid affect all later
 * calls. Mail actions check the station's app version to choose between one request with every uid
 * and one request per uid.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The NAS mail app API over one logged-in session, built on the templates of HTTPRequestConfig.
 * Answers are JSON objects whose "status" is 1 on success and the error code otherwise. Text values are
 * URL-encoded here, except the two the caller already encodes (markMail's flag and
 * getMailContent's folder).
 */
public class MailStation {

    /**
     * Search uses this local func template rather than one from HTTPRequestConfig; api fills its
     * single %s with the encoded sid.
     */
    private static final String MMS_SEARCH_MAIL = "func=search_mail&sid=%s";
    /**
     * parseFileInfo gives folders this type text and attachNasFile tests for it, so file items
     * listed here carry over into share-link requests.
     */
    private static final String FOLDER_TYPE = "Folder";

    /**
     * Shared with the caller; host, port and sid are read from it on each request rather than
     * cached here.
     */
    private final QtsHttpSession mSession;
    /**
     * Read by mailAction for its app version, and returned as given by getStationInformation.
     */
    private final MMSStationInfo mStationInfo;

    public MailStation(QtsHttpSession session, MMSStationInfo stationInfo) {
        mSession = session;
        mStationInfo = stationInfo;
    }

    public MMSStationInfo getStationInformation() {
        return mStationInfo;
    }

    /**
     * Points later requests at a new host, SSL mode and port.
     */
    public void updateHostNameAndPort(String hostName, boolean isSSL, int port) {
        // Only the port for the chosen mode is set and the other stored port stays as it was; for
        // example, isSSL=true with port 443 leaves the plain port unchanged.
        mSession.setHostName(hostName);
        mSession.setSecureConnection(isSSL);
        if (isSSL) {
            mSession.setSSLPortNum(port);
        } else {
            mSession.setPortNum(port);
        }
    }

    public boolean logout() throws Exception {
        // Returns true whenever call returns; the logout answer is not read beyond what call does
        // with it.
        call(String.format(HTTPRequestConfig.MMS_LOGOUT, mSession.getBaseUrl(), sid()), null);
        return true;
    }

    /******************** accounts, folders ********************/

    public MMSMailAccountInfo getAccountInfoList(QtsHttpCancelController control) throws Exception {
        JSONObject json = call(api(HTTPRequestConfig.MMS_GET_ACCOUNT_LIST), control);
        MMSMailAccountInfo info = new MMSMailAccountInfo();
        ArrayList<MMSMailAccountEntry> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("list");
        // The array != null test in the loop condition turns a missing "list" key into an empty
        // result rather than a null dereference; the other list parsers use the same pattern.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            MMSMailAccountEntry entry = new MMSMailAccountEntry();
            entry.setAccountID(item.optInt("account_id"));
            entry.setAccountName(item.optString("account_name", ""));
            entry.setDisplayName(item.optString("display_name", ""));
            entry.setSignatureName(item.optString("signature_name", ""));
            // Each of the four special-folder names is stored under its own JSON key, or as ""
            // when the account lacks it.
            for (String key : new String[]{"drafts_mbox", "sent_mbox", "junk_mbox", "trash_mbox"}) {
                entry.addSpecialInfo(key, item.optString(key, ""));
            }
            list.add(entry);
        }
        info.setAccountList(list);
        // Without default_account_id, the first listed account becomes the default; for example,
        // ids [7, 9] give 7, and an empty list gives 0.
        info.setDefaultAccountID(json.optInt("default_account_id", list.isEmpty() ? 0 : list.get(0).getAccountID()));
        // total falls back to the number of entries actually parsed.
        info.setTotal(json.optInt("total", list.size()));
        return info;
    }

    /**
     * The NAS addresses (EXTIP, LANIP_LIST, DDNS, ports...) as text.
     */
    public Map<String, String> getDomainList(QtsHttpCancelController control) throws Exception {
        JSONObject json = call(api(HTTPRequestConfig.MMS_GET_DOMAIN_LIST), control);
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // status is dropped so the map holds only address entries; every other value is taken
            // as text through optString.
            if (!key.equals("status")) {
                map.put(key, json.optString(key, ""));
            }
        }
        return map;
    }

    public MMSAccountFolderInfo getAccountFolderList(int accountId, String subscribed, QtsHttpCancelController control) throws Exception {
        // The subscribed text is encoded and placed, together with the account id, into the
        // folder-list parameter template.
        JSONObject json = call(api(HTTPRequestConfig.MMS_GET_ACCOUNT_FOLDER_LIST)
                + String.format(HTTPRequestConfig.MMS_ACCOUNT_FOLDER_LIST_PARAMS, accountId, enc(subscribed)), control);
        MMSAccountFolderInfo info = new MMSAccountFolderInfo();
        ArrayList<MMSAccountFolderEntry> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            MMSAccountFolderEntry entry = new MMSAccountFolderEntry();
            entry.setFolderName(item.optString("folder_name", ""));
            // The display name defaults to the raw folder name when display_name is absent.
            entry.setDisplayNam(item.optString("display_name", entry.getFolderName()));
            entry.setSize(item.optInt("size"));
            entry.setUnReadSize(item.optInt("unread_size"));
            entry.setZone(item.optInt("zone"));
            list.add(entry);
        }
        info.setFolderList(list);
        info.setTotal(json.optInt("total", list.size()));
        return info;
    }

    public ArrayList<MMSSignatureInfo> getSignatureInfo(int accountId, QtsHttpCancelController control) throws Exception {
        // The account id goes in through the upload template's account parameter, which this
        // request uses as well.
        JSONObject json = call(api(HTTPRequestConfig.MMS_GET_IDENTITIES)
                + String.format(HTTPRequestConfig.MMS_UPLOAD_ATTACHMENT_PARAMS_ACCOUNT, accountId), control);
        ArrayList<MMSSignatureInfo> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            MMSSignatureInfo info = new MMSSignatureInfo();
            info.setIdentityId(item.optString("identity_id", ""));
            info.setName(item.optString("name", ""));
            info.setEmail(item.optString("email", ""));
            info.setBcc(item.optString("bcc", ""));
            info.setSignature(item.optString("signature", ""));
            // html_signature and standard default to the text "0", not "", when they are missing.
            info.setHtmlSignature(item.optString("html_signature", "0"));
            info.setStandard(item.optString("standard", "0"));
            list.add(info);
        }
        return list;
    }

    public MMSCloudLinkInfo getCloudLinkStatus(int accountId, QtsHttpCancelController control) throws Exception {
        JSONObject json = call(api(HTTPRequestConfig.MMS_GET_CLOUDLINK_STATUS)
                + String.format(HTTPRequestConfig.MMS_MAIL_ACTION_GOOGLE_STATUS, accountId), control);
        MMSCloudLinkInfo info = new MMSCloudLinkInfo();
        // Only an exact 1 counts as true; a missing key reads as 0 and so as false.
        info.setCloudlinkEnabled(json.optInt("cloudlink_enabled") == 1);
        info.setHasGoogleAccount(json.optInt("has_google_account") == 1);
        // optLong gives 0 when max_file_size_mb is absent.
        info.setMaxFileSizeMB(json.optLong("max_file_size_mb"));
        ArrayList<String> hosts = new ArrayList<>();
        JSONArray array = json.optJSONArray("host_list");
        for (int i = 0; array != null && i < array.length(); i++) {
            hosts.add(array.getString(i));
        }
        info.setHostList(hosts);
        return info;
    }

    /**
     * Saves a new password or token for the account; the NAS's status and text come back as they are.
     */
    public MMValidateResult saveTokenToAccount(int accountId, String token, QtsHttpCancelController control) throws Exception {
        // Uses getJson rather than call, so no checkStatus step runs and a failing status reaches
        // the caller inside the result.
        JSONObject json = QtsHttpConnection.getJson(mSession, api(HTTPRequestConfig.MMS_ACCOUNT_SAVE)
                + String.format(HTTPRequestConfig.MMS_SAVE_ACCOUNT_DATA, accountId, enc(token)), control);
        MMValidateResult result = new MMValidateResult();
        // The status is -1 when missing, the same as MMValidateResult's starting value.
        result.setStatusCode(json.optInt("status", -1));
        result.setErrorString(json.optString("error_msg", ""));
        return result;
    }

    /******************** mail lists ********************/

    /**
     * One page (from 1) of a folder, newest first. days 0 = no age limit; filterType 0 all,
     * 1 flagged, 2 unseen, 3 with attachment, 4 deleted.
     */
    public MMSMailInfo getMailList(int accountId, int page, int pageSize, int days, int filterType, String folder, int zone,
                                   QtsHttpCancelController control) throws Exception {
        // The URL is the api prefix, then page, size, account and the encoded folder, then the
        // zone, then days and filter appended raw; for example, days=0&filter=2 asks for unseen
        // mail with no age limit.
        String url = api(HTTPRequestConfig.MMS_GET_MAIL_LIST)
                + String.format(HTTPRequestConfig.MAIL_LIST_PARAMS, page, pageSize, accountId, enc(folder))
                + String.format(HTTPRequestConfig.MMS_ZONE_PARAMS, zone)
                + "&days=" + days + "&filter=" + filterType;
        return parseMailInfo(call(url, control));
    }

    /**
     * scope 0 = all folders, 1 = this folder, 2 = this folder and its subfolders; filterType 0 all,
     * 1 flagged, 2 unseen. startIndex is not used (pages count from 1).
     */
    public MMSMailInfo searchMail(int accountId, String folder, int startIndex, int filterType, String keyword, MMSSearchFilterEntry filter,
                                  int scope, int page, int pageSize, int zone, QtsHttpCancelController control) throws Exception {
        // A null filter becomes an all-fields filter, so every search_* flag is sent as 1.
        if (filter == null) {
            filter = new MMSSearchFilterEntry();
            filter.setIsSearchAll(true);
        }
        // Each field flag goes out as 1 or 0 through bit, after the ORing with the all flag that
        // MMSSearchFilterEntry's getters apply.
        String url = api(MMS_SEARCH_MAIL)
                + "&account_id=" + accountId + "&folder=" + enc(folder) + "&keyword=" + enc(keyword)
                + "&filter=" + filterType + "&scope=" + scope + "&page=" + page + "&page_size=" + pageSize
                + String.format(HTTPRequestConfig.MMS_ZONE_PARAMS, zone)
                + "&search_all=" + bit(filter.isSearchAll()) + "&search_subject=" + bit(filter.isSearchSubject())
                + "&search_from=" + bit(filter.isSearchFrom()) + "&search_to=" + bit(filter.isSearchTo())
                + "&search_cc=" + bit(filter.isSearchCc()) + "&search_bcc=" + bit(filter.isSearchBcc())
                + "&search_content=" + bit(filter.isSearchContent());
        return parseMailInfo(call(url, control));
    }

    /******************** one mail ********************/

    /**
     * The URL of the mail body; fetchMailContent GETs it. The folder comes URL-encoded already.
     */
    public String getMailContent(long uid, int accountId, String mimeType, int unread, String encodedFolder, int zone,
                                 QtsHttpCancelController control) throws Exception {
        // No request is made here: the uid goes in as text, the MIME type is encoded, and the
        // folder is placed exactly as given.
        return api(HTTPRequestConfig.MMS_GET_MAIL_CONTENT)
                + String.format(HTTPRequestConfig.MAIL_CONTENT_PARAMS, String.valueOf(uid), accountId, enc(mimeType), unread, encodedFolder)
                + String.format(HTTPRequestConfig.MMS_ZONE_PARAMS, zone);
    }

    /**
     * GETs a mail body and stores it AES-encrypted as fileName under the app's cache folder (the
     * external files dir). True when the file is there and not empty.
     */
    public boolean fetchMailContent(Context context, String contentUrl, String fileName, QtsHttpCancelController control) throws Exception {
        // The request is sent before the directory check, so a missing external files dir still
        // costs the round trip and then gives false.
        JSONObject json = call(contentUrl, control);
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return false;
        }
        File file = new File(dir, fileName);
        // FileOutputStream replaces any existing file of the same name, and try-with-resources
        // closes the stream even when encrypt or write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(AESHelper.encrypt(json.optString("content", "")).getBytes(StandardCharsets.UTF_8));
        }
        // The file is checked after writing, so a zero-length result reports false.
        return file.exists() && file.length() > 0;
    }

    public MMSMailAttachmentInfo getMailAttachmentList(long uid, int accountId, String folder, QtsHttpCancelController control) throws Exception {
        JSONObject json = call(api(HTTPRequestConfig.MMS_GET_MAIL_ATTACHMENT_LIST)
                + String.format(HTTPRequestConfig.MAIL_ATTACHMENT_LIST_PARAMS, String.valueOf(uid), accountId, enc(folder)), control);
        ArrayList<MMSMailAttachmentEntry> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            MMSMailAttachmentEntry entry = parseAttachment(array.getJSONObject(i));
            // parseAttachment reads no uid, so each entry is given the requested one here.
            entry.setUid(uid);
            list.add(entry);
        }
        MMSMailAttachmentInfo info = new MMSMailAttachmentInfo();
        info.setMailList(list);
        info.setTotal(json.optInt("total", list.size()));
        return info;
    }

    /**
     * The URL that downloads one part; downloadFile GETs it.
     */
    public String getDownloadFileURL(long uid, int accountId, int part, int download, String folder, QtsHttpCancelController control) throws Exception {
        // Only builds the URL: the uid goes in as text, and the folder is encoded here, unlike
        // getMailContent's folder.
        return api(HTTPRequestConfig.MMS_Download_Attachment)
                + String.format(HTTPRequestConfig.DOWNLOAD_ATTACHMENT_PARAMS, String.valueOf(uid), accountId, part, download, enc(folder));
    }

    public void downloadFile(String url, String fullFilePath, QtsHttpCancelController control, IQtsHttpTransferedProgressListener listener) throws Exception {
        // Streams the response into the file at fullFilePath through the session and reports to
        // listener; url is expected to come from getDownloadFileURL.
        QtsHttpConnection.downloadToFile(mSession, url, new File(fullFilePath), control, listener);
    }

    /******************** actions ********************/

    /**
     * flag is read, unread, flagged, unflagged or restore, URL-encoded by the caller.
     */
    public void markMail(ArrayList<MMSMailEntry> mailList, int accountId, String encodedFlag, QtsHttpCancelController control) throws Exception {
        // Both the array and single templates take the uid text first, then accountId and the
        // already-encoded flag, with no zone tail.
        mailAction(HTTPRequestConfig.MMS_MARK_MAIL, mailList, HTTPRequestConfig.MMS_MARK_MAIL_UID_ARRAY_PARAMS,
                HTTPRequestConfig.MMS_MARK_MAIL_PARAMS, "", control, accountId, encodedFlag);
    }

    public void moveMail(ArrayList<MMSMailEntry> mailList, int accountId, String targetFolder, int zone, QtsHttpCancelController control) throws Exception {
        // The target folder is encoded here, and the zone goes in the tail after the uid
        // parameters.
        mailAction(HTTPRequestConfig.MMS_MOVE_MAIL, mailList, HTTPRequestConfig.MMS_MOVE_MAIL_UID_ARRAY_PARAMS,
                HTTPRequestConfig.MMS_MOVE_MAIL_PARAMS, String.format(HTTPRequestConfig.MMS_ZONE_PARAMS, zone), control, accountId, enc(targetFolder));
    }

    public void deleteMail(ArrayList<MMSMailEntry> mailList, int accountId, int zone, QtsHttpCancelController control) throws Exception {
        // Only the uids and the account fill the templates; the zone is added as the tail.
        mailAction(HTTPRequestConfig.MMS_DELETE_MAIL, mailList, HTTPRequestConfig.MMS_DELETE_MAIL_UID_ARRAY_PARAMS,
                HTTPRequestConfig.MMS_DELETE_MAIL_PARAMS, String.format(HTTPRequestConfig.MMS_ZONE_PARAMS, zone), control, accountId);
    }

    public void restoreMail(ArrayList<MMSMailEntry> mailList, int accountId, String folder, QtsHttpCancelController control) throws Exception {
        // Restore sends no zone, only the encoded folder after the account.
        mailAction(HTTPRequestConfig.MMS_RESTORE_MAIL, mailList, HTTPRequestConfig.MMS_RESTORE_MAIL_UID_ARRAY_PARAMS,
                HTTPRequestConfig.MMS_RESTORE_MAIL_PARAMS, "", control, accountId, enc(folder));
    }

    /**
     * Archive has no parameter template of its own; it takes the delete ones (uids and account).
     */
    public void archiveMail(ArrayList<MMSMailEntry> mailList, int accountId, int zone, QtsHttpCancelController control) throws Exception {
        mailAction(HTTPRequestConfig.MMS_ARCHIVE_MAIL, mailList, HTTPRequestConfig.MMS_DELETE_MAIL_UID_ARRAY_PARAMS,
                HTTPRequestConfig.MMS_DELETE_MAIL_PARAMS, String.format(HTTPRequestConfig.MMS_ZONE_PARAMS, zone), control, accountId);
    }

    /******************** compose ********************/

    public void composeMail(int accountId, MMSBasicMailEntry mail, String composeId, String attachmentIds, boolean isDraft, String identityId,
                            QtsHttpCancelController control) throws Exception {
        // Parameter order is the compose fields, then the attachment ids only when one is set,
        // then the draft marker when isDraft, then the identity only when given.
        call(api(HTTPRequestConfig.MMS_COMPOSE_MAIL) + composeParams(accountId, mail)
                + attachmentParams(composeId, attachmentIds) + (isDraft ? HTTPRequestConfig.MMS_MAIL_DRAFT_TYPE : "")
                + identityParams(identityId), control);
    }

    public void replyMail(MMSMailEntry original, int accountId, String all, boolean takeSource, MMSBasicMailEntry mail, String composeId,
                          String attachmentIds, boolean isDraft, String identityId, QtsHttpCancelController control) throws Exception {
        // The original mail's uid and folder identify the mail being answered; takeSource goes as
        // 1 or 0, and the recipients follow through their own template after the reply fields.
        call(api(HTTPRequestConfig.MMS_REPLY_MAIL)
                + String.format(HTTPRequestConfig.MMS_REPLY_MAIL_PARAMS, original.getUid(), accountId, enc(all), takeSource ? 1 : 0,
                enc(mail.getSubject()), enc(mail.getContent()), enc(original.getFolder()))
                + String.format(HTTPRequestConfig.MMS_MAIL_RECIPIENT_PARAMS, enc(mail.getToEmailId()), enc(mail.getCcEamilId()), enc(mail.getBccEmailId()))
                + attachmentParams(composeId, attachmentIds) + (isDraft ? HTTPRequestConfig.MMS_MAIL_DRAFT_TYPE : "")
                + identityParams(identityId), control);
    }

    public void forwardMail(MMSMailEntry original, int accountId, boolean takeSource, MMSBasicMailEntry mail, String composeId,
                            String attachmentIds, String deletedAttachmentIds, boolean isDraft, String identityId,
                            QtsHttpCancelController control) throws Exception {
        // Like replyMail, except the recipients sit inside the forward template and removed
        // attachment ids are added through deletedParams when given.
        call(api(HTTPRequestConfig.MMS_FORWARD_MAIL)
                + String.format(HTTPRequestConfig.MMS_FORWARD_MAIL_PARAMS, original.getUid(), accountId, takeSource ? 1 : 0,
                enc(mail.getToEmailId()), enc(mail.getCcEamilId()), enc(mail.getBccEmailId()), enc(original.getFolder()),
                enc(mail.getSubject()), enc(mail.getContent()))
                + attachmentParams(composeId, attachmentIds) + deletedParams(deletedAttachmentIds)
                + (isDraft ? HTTPRequestConfig.MMS_MAIL_DRAFT_TYPE : "") + identityParams(identityId), control);
    }

    public void saveMailToDraft(int accountId, MMSBasicMailEntry mail, String composeId, String attachmentIds, QtsHttpCancelController control) throws Exception {
        // Sends only the compose fields and attachments; no draft marker or identity is added, so
        // the func template alone selects draft saving.
        call(api(HTTPRequestConfig.MMS_DRAFT_MAIL) + composeParams(accountId, mail) + attachmentParams(composeId, attachmentIds), control);
    }

    /**
     * Sends a draft, or with reSave replaces it by a new draft without sending.
     */
    public void sendDraftMail(String draftUid, int accountId, MMSBasicMailEntry mail, String composeId, String attachmentIds,
                              String deletedAttachmentIds, boolean reSave, String identityId, QtsHttpCancelController control) throws Exception {
        // With reSave, the re-save template is appended and filled with
        // RE_SAVE_DRAFT_PARAMETER_VALUE; otherwise nothing is added and the draft is sent.
        call(api(HTTPRequestConfig.MMS_SEND_DRAFT_MAIL)
                + String.format(HTTPRequestConfig.MMS_MAIL_ACTION_SEND_DRAFT_PARAMS, enc(draftUid), accountId, enc(mail.getToEmailId()),
                enc(mail.getCcEamilId()), enc(mail.getBccEmailId()), enc(mail.getSubject()), enc(mail.getContent()))
                + attachmentParams(composeId, attachmentIds) + deletedParams(deletedAttachmentIds)
                + (reSave ? String.format(HTTPRequestConfig.MMS_MAIL_ACTION_DRAFT_RE_SAVE_PARAMS, HTTPRequestConfig.RE_SAVE_DRAFT_PARAMETER_VALUE) : "")
                + identityParams(identityId), control);
    }

    /**
     * Uploads a local file into the compose area composeId (a new one when null); returns the
     * uploaded attachment, which carries the compose id to use from then on.
     */
    public MMSMailAttachmentEntry uploadAttachment(int accountId, String composeId, String linkHost, String mimeId, String localPath,
                                                   boolean isSSL, QtsHttpCancelController control,
                                                   IQtsHttpTransferedProgressListener listener) throws Exception {
        // The compose and mime id parameters are left out when null or empty, so a first upload
        // goes without a compose id; use_cloud is always 0 here.
        String url = String.format(HTTPRequestConfig.MMS_UTILITY_API, mSession.getBaseUrl())
                + String.format(HTTPRequestConfig.MMS_UPLOAD_ATTACHMENT, sid(), isSSL ? 1 : 0)
                + String.format(HTTPRequestConfig.MMS_UPLOAD_ATTACHMENT_PARAMS_ACCOUNT, accountId)
                + (isEmpty(composeId) ? "" : String.format(HTTPRequestConfig.MMS_UPLOAD_ATTACHMENT_PARAMS_COMPOSE, enc(composeId)))
                + (isEmpty(mimeId) ? "" : String.format(HTTPRequestConfig.MMS_UPLOAD_ATTACHMENT_PARAMS_XATTCHMENT, enc(mimeId)))
                + String.format(HTTPRequestConfig.MMS_UPLOAD_ATTACHMENT_PARAMS_USE_CLOUD, 0)
                + String.format(HTTPRequestConfig.MMS_MAIL_ACTION_SHARELINK_HOST, enc(linkHost));
        File file = new File(localPath);
        // guessContentTypeFromName works from the file-name extension alone; an unknown extension
        // gives null, which is sent as application/octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        QtsHttpResponse response = QtsHttpConnection.uploadFile(mSession, url, "file", file,
                mimeType == null ? "application/octet-stream" : mimeType, control, listener);
        // uploadFile returns a raw response, so it is parsed and checked here the way call does
        // for a GET.
        JSONObject json = QtsHttpConnection.parseJson(response);
        QtsHttpConnection.checkStatus(json);
        // getJSONObject throws when the attachment object is absent, unlike the opt readers used
        // elsewhere.
        MMSMailAttachmentEntry entry = parseAttachment(json.getJSONObject("attachment"));
        // Falls back to the top-level compose_id when the attachment itself has none, so the id
        // for the next upload is found at either level.
        if (entry.getComposeID().isEmpty()) {
            entry.setComposeID(json.optString("compose_id", ""));
        }
        entry.setIsUploaded(true);
        return entry;
    }

    /**
     * Makes NAS share links for the files (or folders) chosen in the NAS file picker.
     */
    public ArrayList<MMSMailAttachmentEntry> attachNasFile(int accountId, String composeId, ArrayList<QCL_FileItem> files, String linkHost,
                                                           boolean isSSL, QtsHttpCancelController control,
                                                           IQtsHttpTransferedProgressListener listener) throws Exception {
        StringBuilder url = new StringBuilder(String.format(HTTPRequestConfig.MMS_UTILITY_API, mSession.getBaseUrl()))
                .append(String.format(HTTPRequestConfig.MMS_UPLOAD_SHARELINK, sid(), isSSL ? 1 : 0))
                .append(String.format(HTTPRequestConfig.MMS_MAIL_ACTION_SHARELINK_HOST, enc(linkHost)))
                .append(String.format(HTTPRequestConfig.MMS_MAIL_ACTION_SHARELINK_TYPE, HTTPRequestConfig.SHARE_TYPE_NAS))
                .append(String.format(HTTPRequestConfig.MMS_UPLOAD_ATTACHMENT_PARAMS_ACCOUNT, accountId));
        if (!isEmpty(composeId)) {
            url.append(String.format(HTTPRequestConfig.MMS_UPLOAD_ATTACHMENT_PARAMS_COMPOSE, enc(composeId)));
        }
        for (QCL_FileItem item : files) {
            // Folders are sent by their own path, and files by the folder path joined with the
            // name; for example, path "/Public" with name "a.pdf" gives "/Public/a.pdf".
            String path = FOLDER_TYPE.equals(item.getType()) ? item.getPath() : joinPath(item.getPath(), item.getName());
            // Each path is a repeated file[] parameter, so an empty files list sends none.
            url.append("&file[]=").append(enc(path));
        }
        JSONObject json = call(url.toString(), control);
        ArrayList<MMSMailAttachmentEntry> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            MMSMailAttachmentEntry entry = parseAttachment(array.getJSONObject(i));
            if (entry.getComposeID().isEmpty()) {
                entry.setComposeID(json.optString("compose_id", ""));
            }
            entry.setIsUploaded(true);
            list.add(entry);
            // Progress counts links parsed so far, not bytes, and is reported only after the
            // request has finished; three links report 1, 2 and 3.
            if (listener != null) {
                listener.onProgress(list.size());
            }
        }
        return list;
    }

    /******************** NAS files ********************/

    public MMSNASFileInfo getNASShareRootFolderList(QtsHttpCancelController control) throws Exception {
        // Lists the top-level shared folders through the file-station API rather than the mail
        // utility API.
        return parseFileInfo(call(String.format(HTTPRequestConfig.MMS_FILESTATION_API, mSession.getBaseUrl())
                + String.format(HTTPRequestConfig.MMS_GET_NAS_SHARE_FOLDER, sid()), control));
    }

    /**
     * sortType 0 name, 1 modified, 2 size, 3 type; sortOrder 0 ascending, 1 descending.
     */
    public MMSNASFileInfo getNASFileListInFolder(String path, int start, int count, int sortType, int sortOrder, boolean showHidden,
                                                 QtsHttpCancelController control) throws Exception {
        // The template takes count before start, so the arguments come in that order; sort, dir
        // and hidden are appended raw.
        return parseFileInfo(call(String.format(HTTPRequestConfig.MMS_FILESTATION_API, mSession.getBaseUrl())
                + String.format(HTTPRequestConfig.MMS_GET_NAS_FILE_LIST, sid(), enc(path), count, start)
                + "&sort=" + sortType + "&dir=" + sortOrder + "&hidden=" + bit(showHidden), control));
    }

    /******************** push notification ********************/

    /**
     * "true"/"false" (push allowed), or the NAS status code as text.
     */
    public String getPushServiceStatus(QtsHttpCancelController control) throws Exception {
        JSONObject json = QtsHttpConnection.getJson(mSession,
                String.format(HTTPRequestConfig.MMS_GET_PUSH_SERVICE_STATUS, mSession.getBaseUrl(), sid()), control);
        // The status defaults to 0, so a reply without one returns "0".
        int status = json.optInt("status", 0);
        if (status != 1) {
            return String.valueOf(status);
        }
        // On success the answer is the text of a boolean, or "false" when the key is missing.
        return String.valueOf(json.optBoolean(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_PUSH_SERVICE_ENABLED, false));
    }

    /**
     * Pairs this device; returns the pair id, or "" on failure.
     */
    public String createDevice(String deviceAndAppId, String deviceName, String osType, String appId, String appVersion, String deviceType,
                               String osVersion, String enabled, QtsHttpCancelController control) throws Exception {
        // Every text argument is encoded, and the sid is the template's last argument here, unlike
        // the api-based requests.
        JSONObject json = QtsHttpConnection.getJson(mSession, String.format(HTTPRequestConfig.MMS_CREATE_DEVICE, mSession.getBaseUrl(),
                enc(deviceAndAppId), enc(deviceName), enc(osType), enc(appId), enc(appVersion), enc(deviceType), enc(osVersion),
                enc(enabled), sid()), control);
        // Any status other than 1, including a missing one, gives "" rather than an exception.
        if (json.optInt("status", 0) != 1) {
            return "";
        }
        return json.optString(HTTPRequestConfig.MMS_CREATE_DEVICE_RETURN_KEY_PAIR_ID, "");
    }

    public boolean deleteDevice(String pairId, QtsHttpCancelController control) throws Exception {
        JSONObject json = QtsHttpConnection.getJson(mSession,
                String.format(HTTPRequestConfig.MMS_DELETE_DEVICE, mSession.getBaseUrl(), enc(pairId), sid()), control);
        // True only for status 1; since call is not used, no checkStatus step runs on this answer.
        return json.optInt("status", 0) == 1;
    }

    /**
     * "enabled", "disabled" or "deleted", or the NAS status code as text.
     */
    public String getDeviceStatus(String pairId, QtsHttpCancelController control) throws Exception {
        JSONObject json = QtsHttpConnection.getJson(mSession,
                String.format(HTTPRequestConfig.MMS_GET_DEVICE_STATUS, mSession.getBaseUrl(), enc(pairId), sid()), control);
        int status = json.optInt("status", 0);
        // Failures return the status code as text, so a caller tells "enabled", "disabled" or
        // "deleted" apart from codes by value; a missing device-status key gives "".
        if (status != 1) {
            return String.valueOf(status);
        }
        return json.optString(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_DEVICE_STATUS, "");
    }

    /**
     * The NAS status code as text: "1" = done.
     */
    public String setDeviceStatus(String pairId, boolean enable, QtsHttpCancelController control) throws Exception {
        JSONObject json = QtsHttpConnection.getJson(mSession,
                String.format(HTTPRequestConfig.MMS_SET_DEVICE_STATUS, mSession.getBaseUrl(), enc(pairId), enable ? "1" : "0", sid()), control);
        return String.valueOf(json.optInt("status", 0));
    }

    public MMSPushNotificationInfo getAccountConfig(QtsHttpCancelController control) throws Exception {
        // Uses call, unlike most other push requests, so checkStatus runs on this answer.
        JSONObject json = call(String.format(HTTPRequestConfig.MMS_GET_ACCOUNT_CONFIG, mSession.getBaseUrl(), sid()), control);
        ArrayList<MMSPushNotificationEntry> list = new ArrayList<>();
        // Account entries come from the datas array; a missing array gives an empty entry list.
        JSONArray array = json.optJSONArray(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_DATAS);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            MMSPushNotificationEntry entry = new MMSPushNotificationEntry();
            entry.setAccountId(item.optInt(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_ACCOUNT_ID));
            entry.setAccountName(item.optString(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_ACCOUNT_NAME, ""));
            entry.setEnabled(item.optInt(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_ENABLED));
            entry.setNewMail(item.optInt(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_NEW_MAIL));
            entry.setInvalidAccount(item.optInt(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_INVALID_ACCOUNT));
            list.add(entry);
        }
        MMSPushNotificationInfo info = new MMSPushNotificationInfo();
        info.setEntryList(list);
        return info;
    }

    public boolean setAccountConfig(MMSPushNotificationInfo info, QtsHttpCancelController control) throws Exception {
        StringBuilder items = new StringBuilder();
        for (MMSPushNotificationEntry entry : info.getEntryList()) {
            JSONObject item = new JSONObject();
            // The account name is not sent back; only the id and the three flags are.
            item.put(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_ACCOUNT_ID, entry.getAccountId());
            item.put(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_ENABLED, entry.getEnabled());
            item.put(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_NEW_MAIL, entry.getNewMail());
            item.put(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_RETURN_KEY_INVALID_ACCOUNT, entry.getInvalidAccount());
            // A comma goes before every object but the first, so two accounts give {..},{..} with
            // no surrounding brackets added here, and an empty list sends an empty value.
            if (items.length() > 0) {
                items.append(',');
            }
            items.append(item.toString());
        }
        // The joined text is encoded as one datas value; the result is true only when status is 1.
        JSONObject json = call(String.format(HTTPRequestConfig.MMS_SET_ACCOUNT_CONFIG, mSession.getBaseUrl(), sid())
                + String.format(HTTPRequestConfig.MMS_GET_DEVICE_STATUS_COMMAND_KEY_DATAS, enc(items.toString())), control);
        return json.optInt("status", 0) == 1;
    }

    /******************** helpers ********************/

    private String api(String funcTemplate) throws Exception {
        // The base URL fills the utility template and the encoded sid fills funcTemplate's %s; for
        // example, the search template yields a URL ending in func=search_mail&sid= followed by
        // the sid.
        return String.format(HTTPRequestConfig.MMS_UTILITY_API, mSession.getBaseUrl()) + String.format(funcTemplate, sid());
    }

    private JSONObject call(String url, QtsHttpCancelController control) throws Exception {
        // Every request here is a GET, and checkStatus sees the answer before any parsing.
        JSONObject json = QtsHttpConnection.getJson(mSession, url, control);
        QtsHttpConnection.checkStatus(json);
        return json;
    }

    /**
     * One request with all uids (uid[] arrays, app 1.3.2 and later), or one request per uid.
     */
    private void mailAction(String funcTemplate, ArrayList<MMSMailEntry> mailList, String arrayParams, String singleParams, String tail,
                            QtsHttpCancelController control, Object... args) throws Exception {
        // A compare result of 0 or more takes the one-request path; otherwise each mail gets its
        // own request.
        if (QCL_FirmwareParserUtil.compareAPPversion(HTTPRequestConfig.COMPOSE_MAIL_UID_ARRAY_APP_VERSION, mStationInfo.getAppVersion()) >= 0) {
            StringBuilder uids = new StringBuilder();
            for (MMSMailEntry entry : mailList) {
                // Builds &uid[]=5&uid[]=9 for uids 5 and 9; an empty list still sends one request
                // with no uid.
                uids.append("&uid[]=").append(entry.getUid());
            }
            // The uid string becomes the template's first argument, ahead of args, and the tail,
            // such as the zone, follows the formatted parameters.
            call(api(funcTemplate) + String.format(arrayParams, prepend(uids.toString(), args)) + tail, control);
        } else {
            for (MMSMailEntry entry : mailList) {
                // Requests go one by one: if a call throws, the remaining uids are not sent, and
                // an empty list sends nothing.
                call(api(funcTemplate) + String.format(singleParams, prepend(String.valueOf(entry.getUid()), args)) + tail, control);
            }
        }
    }

    /**
     * Builds a new array with first at index 0; for example, ("x", [3, "read"]) gives ["x", 3,
     * "read"], and an empty rest gives a one-element array.
     */
    private static Object[] prepend(Object first, Object[] rest) {
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private String composeParams(int accountId, MMSBasicMailEntry mail) throws Exception {
        // Recipients, subject and content are encoded, and null values become empty through enc.
        return String.format(HTTPRequestConfig.MMS_COMPOSE_MAIL_PARAMS, accountId, enc(mail.getToEmailId()), enc(mail.getCcEamilId()),
                enc(mail.getBccEmailId()), enc(mail.getSubject()), enc(mail.getContent()));
    }

    private String attachmentParams(String composeId, String attachmentIds) throws Exception {
        // When both are empty the pair is dropped; when only one is set, the other is still sent
        // as an empty value.
        if (isEmpty(composeId) && isEmpty(attachmentIds)) {
            return "";
        }
        return String.format(HTTPRequestConfig.MMS_MAIL_ACTION_UPLOAD_ATTACHMENT_PARAMS, enc(composeId), enc(attachmentIds));
    }

    private String deletedParams(String deletedAttachmentIds) throws Exception {
        // Left out entirely when empty, so the request then carries no deleted_attachment_id
        // parameter.
        return isEmpty(deletedAttachmentIds) ? "" : "&deleted_attachment_id=" + enc(deletedAttachmentIds);
    }

    private String identityParams(String identityId) throws Exception {
        // Left out when null or empty; otherwise the encoded id fills the identity template.
        return isEmpty(identityId) ? "" : String.format(HTTPRequestConfig.MMS_MAIL_IDENTITY_ID, enc(identityId));
    }

    private MMSMailInfo parseMailInfo(JSONObject json) throws Exception {
        ArrayList<MMSMailEntry> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            MMSMailEntry entry = new MMSMailEntry();
            entry.setUid(item.optLong("uid"));
            entry.setFolder(item.optString("folder", ""));
            entry.setSubject(item.optString("subject", ""));
            entry.setFrom(item.optString("from", ""));
            entry.setTo(item.optString("to", ""));
            entry.setCc(item.optString("cc", ""));
            entry.setBcc(item.optString("bcc", ""));
            entry.setReplyTo(item.optString("reply_to", ""));
            entry.setTimeStamp(item.optLong("timestamp"));
            // Each flag is true only for an exact 1; a missing key reads as 0.
            entry.setIsSeen(item.optInt("seen") == 1);
            entry.setIsFlagged(item.optInt("flagged") == 1);
            entry.setHasAttachment(item.optInt("has_attachment") == 1);
            entry.setIsDeleted(item.optInt("deleted") == 1);
            entry.setZoneType(item.optInt("zone"));
            entry.setCharset(item.optString("charset", ""));
            entry.setEncoding(item.optString("encoding", ""));
            entry.setContentType(item.optString("content_type", ""));
            list.add(entry);
        }
        MMSMailInfo info = new MMSMailInfo();
        info.setMailList(list);
        // total falls back to the parsed count when the answer omits it.
        info.setTotal(json.optInt("total", list.size()));
        // validate defaults to 1, so an answer without it counts as valid, and only an explicit
        // other value marks it invalid.
        info.setValidateValid(json.optInt("validate", 1) == 1);
        info.setValidateUsername(json.optString("validate_username", ""));
        info.setValidateUrl(json.optString("validate_url", ""));
        return info;
    }

    private static MMSMailAttachmentEntry parseAttachment(JSONObject item) {
        MMSMailAttachmentEntry entry = new MMSMailAttachmentEntry();
        entry.setMimeID(item.optInt("mime_id"));
        entry.setUploadAttachmentId(item.optString("attachment_id", ""));
        entry.setFileName(item.optString("file_name", ""));
        entry.setMimeType(item.optString("mime_type", ""));
        entry.setEncoding(item.optString("encoding", ""));
        entry.setSize(item.optLong("size"));
        entry.setComposeID(item.optString("compose_id", ""));
        // type defaults to MMSMailAttachmentEntry.TYPE_FILE when the item has none, and the
        // numeric fields default to 0.
        entry.setType(item.optString("type", MMSMailAttachmentEntry.TYPE_FILE));
        return entry;
    }

    private static MMSNASFileInfo parseFileInfo(JSONObject json) throws Exception {
        ArrayList<QCL_FileItem> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            QCL_FileItem file = new QCL_FileItem();
            file.setName(item.optString("name", ""));
            file.setPath(item.optString("path", ""));
            file.setExtention(item.optString("ext", ""));
            // The size is kept as the decimal text of the long, or "0" when missing.
            file.setSize(String.valueOf(item.optLong("size")));
            file.setTime(item.optString("mtime", ""));
            // is_folder 1 gives the Folder type that attachNasFile checks for; any other value
            // gives "".
            file.setType(item.optInt("is_folder") == 1 ? FOLDER_TYPE : "");
            list.add(file);
        }
        MMSNASFileInfo info = new MMSNASFileInfo();
        info.setNasFileList(list);
        info.setTotal(json.optInt("total", list.size()));
        return info;
    }

    private static String joinPath(String folder, String name) {
        // A null, empty or root folder gives "/" plus the name; for example, ("/", "a.txt") gives
        // "/a.txt".
        if (folder == null || folder.isEmpty() || folder.equals("/")) {
            return "/" + name;
        }
        // A slash is added only when missing, so ("/Public/", "a") and ("/Public", "a") both give
        // "/Public/a".
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    private String sid() throws Exception {
        // Read from the session on every request, so a refreshed sid is picked up, and encoded
        // like the other text values.
        return enc(mSession.getSID());
    }

    private static String bit(boolean value) {
        return value ? "1" : "0";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String enc(String value) throws Exception {
        // null becomes "" before encoding. URLEncoder uses form encoding, so a space becomes "+",
        // and it takes the charset name from HTTPRequestConfig.ENC; an unknown charset name
        // throws.
        return URLEncoder.encode(value == null ? "" : value, HTTPRequestConfig.ENC);
    }
}
