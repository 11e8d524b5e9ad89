/*
 * Holds format strings for building query URLs to a mail service API, along with fixed reply keys
 * and option values. Every string is fed to String.format, so the arguments must follow the order
 * of the placeholders. Constants built on MMS_UTILITY_API take the server base first, then their
 * own values. Bare "func=" strings carry no path, and "&"-prefixed fragments are appended after a
 * formatted "func=" string to add parameters.
 */
package com.zendavel.qdk.qtshttp.mailstation;

public class HTTPRequestConfig {
    /**
     * String.format inserts arguments unchanged, with no URL encoding, so a value holding '&', '='
     * or spaces would break the query unless encoded first. ENC names UTF-8 in the form that
     * URLEncoder.encode(String, String) accepts.
     */
    public static final String ENC = "UTF-8";
    public static final String MMS_UTILITY_API = "%s/qmail/mailapi/api.php?";
    public static final String MMS_FILESTATION_API = "%s/qmail/mailapi/filemanager.php?";

    public static final String MMS_GET_DEVICE_STATUS_RETURN_KEY_NEW_MAIL = "new_mail";
    public static final String MMS_GET_DEVICE_STATUS_RETURN_KEY_ENABLED = "enabled";
    public static final String MMS_GET_DEVICE_STATUS_RETURN_KEY_ACCOUNT_ID = "account_id";
    public static final String MMS_GET_DEVICE_STATUS_RETURN_KEY_ACCOUNT_NAME = "account_name";
    public static final String MMS_GET_DEVICE_STATUS_RETURN_KEY_DATAS = "datas";
    public static final String MMS_GET_DEVICE_STATUS_RETURN_KEY_INVALID_ACCOUNT = "invalid_account";
    public static final String MMS_GET_DEVICE_STATUS_RETURN_KEY_DEVICE_STATUS = "device_status";
    public static final String MMS_GET_DEVICE_STATUS_RETURN_KEY_PUSH_SERVICE_ENABLED = "push_service_enabled";

    public static final String MMS_MAIL_DRAFT_TYPE = "&draft=1";
    public static final String MMS_MAIL_RECIPIENT_PARAMS = "&to=%s&cc=%s&bcc=%s";
    public static final String MMS_MAIL_IDENTITY_ID = "&identity_id=%s";

    public static final String MMS_SAVE_ACCOUNT_DATA = "&account_id=%d&pass=%s";
    public static final String MMS_LOGIN = MMS_UTILITY_API + "func=login&user=%s&pwd=%s";
    public static final String MMS_LOGIN_SSID = MMS_UTILITY_API + "func=login&ssid=%s";
    public static final String MMS_LOGOUT = MMS_UTILITY_API + "func=logout&sid=%s";
    public static final String MMS_GET_PUSH_SERVICE_STATUS = MMS_UTILITY_API + "func=get_push_notification_status&sid=%s";
    public static final String MMS_GET_DEVICE_STATUS = MMS_UTILITY_API + "func=get_push_notification_device_status&pair_id=%s&sid=%s";
    /**
     * Wraps its argument in square brackets, so ("a,b") yields "&datas=[a,b]"; the caller supplies
     * the list contents already joined.
     */
    public static final String MMS_GET_DEVICE_STATUS_COMMAND_KEY_DATAS = "&datas=[%s]";
    /**
     * Needs four values: base, pair id, enabled flag and session id.
     */
    public static final String MMS_SET_DEVICE_STATUS = MMS_UTILITY_API + "func=set_push_notification_device_status&pair_id=%s&enabled=%s&sid=%s";
    /**
     * This and the other bare "func=" constants carry no path or "?", so they are only usable
     * after a formatted API prefix.
     */
    public static final String MMS_GET_ACCOUNT_LIST = "func=get_account_list&sid=%s";
    public static final String MMS_GET_DOMAIN_LIST = "func=get_domain_ip&sid=%s";
    public static final String MMS_GET_ACCOUNT_FOLDER_LIST = "func=get_folder_list&sid=%s";
    public static final String MMS_GET_IDENTITIES = "func=get_identities&sid=%s";

    public static final String MMS_ACCOUNT_SAVE = "func=account_save&sid=%s";
    public static final String MMS_ACCOUNT_FOLDER_LIST_PARAMS = "&account_id=%d&subscribed=%s";

    public static final String MMS_GET_MAIL_LIST = "func=get_mail_list&sid=%s";
    public static final String MMS_GET_MAIL_CONTENT = "func=get_mail_content&sid=%s";
    public static final String MMS_GET_MAIL_ATTACHMENT_LIST = "func=get_attachment_list&sid=%s";

    /**
     * %d accepts only integer types; passing a String for page, page_size or account_id throws
     * IllegalFormatConversionException.
     */
    public static final String MAIL_LIST_PARAMS = "&page=%d&page_size=%d&account_id=%d&folder=%s";
    public static final String MAIL_CONTENT_PARAMS = "&uid=%s&account_id=%d&mimetype=%s&unread=%d&folder=%s";
    public static final String MAIL_ATTACHMENT_LIST_PARAMS = "&uid=%s&account_id=%d&folder=%s";
    public final static String MMS_MAIL_ACTION_SHARELINK_HOST = "&link_host=%s";
    public final static String MMS_MAIL_ACTION_SHARELINK_TYPE = "&link_type=%s";
    public static final String MMS_MAIL_ACTION_GOOGLE_STATUS = "&account_id=%d";

    public static final String MMS_GET_CLOUDLINK_STATUS = "func=get_cloudlink_status&sid=%s";

    //action
    public static final String MMS_MARK_MAIL = "func=mark_mail&sid=%s";
    public static final String MMS_MARK_MAIL_PARAMS = "&uid=%s&account_id=%d&flag=%s";
    /**
     * The leading %s stands in for the single-uid "&uid=%s" part of the plain variant, so the
     * caller's text must carry its own separator and key for each uid.
     */
    public static final String MMS_MARK_MAIL_UID_ARRAY_PARAMS = "%s&account_id=%d&flag=%s";
    public static final String ACTION_MARK_READ = "read";
    public static final String ACTION_MARK_UNREAD = "unread";
    public static final String ACTION_MARK_FLAGGED = "flagged";
    public static final String ACTION_MARK_UNFLAGGED = "unflagged";
    public static final String ACTION_MARK_RESTORE = "restore";

    public static final String MMS_MOVE_MAIL = "func=move_mail&sid=%s";
    public static final String MMS_MOVE_MAIL_PARAMS = "&uid=%s&account_id=%d&target_folder=%s";
    public static final String MMS_MOVE_MAIL_UID_ARRAY_PARAMS = "%s&account_id=%d&target_folder=%s";

    public static final String MMS_RESTORE_MAIL = "func=restore_mail&sid=%s";
    public static final String MMS_RESTORE_MAIL_PARAMS = "&uid=%s&account_id=%d&folder=%s";
    public static final String MMS_RESTORE_MAIL_UID_ARRAY_PARAMS = "%s&account_id=%d&folder=%s";

    public static final String MMS_ARCHIVE_MAIL = "func=archive_mail&sid=%s";

    public static final String MMS_DELETE_MAIL = "func=delete_mail&sid=%s";
    public static final String MMS_DELETE_MAIL_PARAMS = "&uid=%s&account_id=%d";
    public static final String MMS_DELETE_MAIL_UID_ARRAY_PARAMS = "%s&account_id=%d";

    //compose
    public static final String MMS_COMPOSE_MAIL = "func=compose_mail&sid=%s";
    public static final String MMS_COMPOSE_MAIL_PARAMS = "&account_id=%d&to=%s&cc=%s&bcc=%s&subject=%s&content=%s";
    public static final String MMS_COPY_MAIL = "func=copy_mail&sid=%s";

    //forward
    public static final String MMS_FORWARD_MAIL = "func=forward_mail&sid=%s";
    /**
     * Here forward_uid is %d, while most other uid placeholders are %s, so forwarding and replying
     * need a numeric uid.
     */
    public static final String MMS_FORWARD_MAIL_PARAMS = "&forward_uid=%d&account_id=%d&take_source=%d&to=%s&cc=%s&bcc=%s&folder=%s&subject=%s&content=%s";

    //reply
    public static final String MMS_REPLY_MAIL = "func=reply_mail&sid=%s";
    public static final String MMS_REPLY_MAIL_PARAMS = "&reply_uid=%d&account_id=%d&all=%s&take_source=%d&subject=%s&content=%s&folder=%s";

    //download
    public static final String MMS_Download_Attachment = "func=save_attachment&sid=%s";
    /**
     * Five values are needed: uid as text, then account id, part and download flag as integers,
     * then folder.
     */
    public static final String DOWNLOAD_ATTACHMENT_PARAMS = "&uid=%s&account_id=%d&part=%d&download=%d&folder=%s";

    //upload
    public static final String MMS_UPLOAD_ATTACHMENT = "func=upload_attachment&sid=%s&is_ssl=%d";
    public static final String MMS_MAIL_ACTION_UPLOAD_ATTACHMENT_PARAMS = "&compose_id=%s&attachment_id=%s";
    public final static String MMS_UPLOAD_ATTACHMENT_PARAMS_XATTCHMENT = "&mime-id=%s";
    public final static String MMS_UPLOAD_ATTACHMENT_PARAMS_USE_CLOUD = "&use_cloud=%d";
    public final static String MMS_UPLOAD_ATTACHMENT_PARAMS_ACCOUNT = "&account_id=%d";
    public final static String MMS_UPLOAD_ATTACHMENT_PARAMS_COMPOSE = "&compose_id=%s";
    public final static String MMS_UPLOAD_ATTACHMENT_PARAMS_TEMP_DIR = "&temp_dir=%s";

    //send
    public static final String MMS_SEND_DRAFT_MAIL = "func=send_draft_mail&sid=%s";
    public static final String MMS_MAIL_ACTION_SEND_DRAFT_PARAMS = "&draft_uid=%s&account_id=%d&to=%s&cc=%s&bcc=%s&subject=%s&content=%s";
    /**
     * Formatting MMS_MAIL_ACTION_DRAFT_RE_SAVE_PARAMS with this value gives "&draft=1", the same
     * text as MMS_MAIL_DRAFT_TYPE.
     */
    public static final int RE_SAVE_DRAFT_PARAMETER_VALUE = 1;
    public static final String MMS_MAIL_ACTION_DRAFT_RE_SAVE_PARAMS = "&draft=%d";
    public static final String MMS_DRAFT_MAIL = "func=draft_mail&sid=%s";
    /**
     * Takes ten values: the base, then nine query values ending with the session id. A miscount
     * throws MissingFormatArgumentException if there are too few, while extra values are silently
     * ignored.
     */
    public final static String MMS_CREATE_DEVICE = MMS_UTILITY_API + "func=create_push_notification_device&device_and_app_id=%s&device_name=%s&os_type=%s&app_id=%s&app_version=%s&device_type=%s&os_version=%s&enabled=%s&sid=%s";
    public final static String MMS_CREATE_DEVICE_RETURN_KEY_PAIR_ID = "pair_id";
    public final static String MMS_DELETE_DEVICE = MMS_UTILITY_API + "func=delete_push_notification_device&pair_id=%s&sid=%s";
    public final static String MMS_GET_ACCOUNT_CONFIG = MMS_UTILITY_API + "func=get_push_notification_config&sid=%s";
    public final static String MMS_SET_ACCOUNT_CONFIG = MMS_UTILITY_API + "func=set_push_notification_config&sid=%s";
    public static final String MMS_ZONE_PARAMS = "&zone=%d";

    /**
     * Starts at "://", so the caller prepends the scheme; host then port fill the two
     * placeholders.
     */
    public static final String FS_QSYNC_PREPARE = "://%s:%s/cgi-bin/filemanager/";
    /**
     * Three values in order: host, port, user.
     */
    public static final String FS_GET_MACADDRESS_0 = FS_QSYNC_PREPARE + "qsyncPrepare.cgi?user=%s";
    /**
     * Fixed key texts compared by exact match, so their spelling and case must not change.
     */
    public static final String GET_DOMAIN_LIST_EXTIP = "EXTIP";
    public static final String GET_DOMAIN_LIST_LANIP = "LANIP";
    public static final String GET_DOMAIN_LIST_MyCloudNAS = "MyCloudNAS";
    public static final String GET_DOMAIN_LIST_LANLIST = "LANIP_LIST";
    public static final String GET_DOMAIN_LIST_EXTPORT = "EXTPORT";
    public static final String GET_DOMAIN_LIST_INNERPORT = "INNERPORT";
    public static final String GET_DOMAIN_LIST_DDNS = "DDNS";
    public static final String GET_DOMAIN_LIST_DDNS_LIST = "DDNS_LIST";
    public static final String GET_DOMAIN_LIST_EXTPORT_SSL = "EXTPORT_SSL";
    public static final String GET_DOMAIN_LIST_INNERPORT_SSL = "INNERPORT_SSL";

    public static final String MMS_GET_NAS_SHARE_FOLDER = "func=get_tree&sid=%s&is_iso=0&node=share_root";
    /**
     * Placeholder order is sid, path, limit, start; limit and start must be integers.
     */
    public static final String MMS_GET_NAS_FILE_LIST = "func=get_list&sid=%s&is_iso=0&list_mode=all&path=%s&limit=%d&start=%d";
    public final static String MMS_UPLOAD_SHARELINK = "func=gen_cloudlink&sid=%s&is_ssl=%d";

    public final static String SHARE_BY_CLOUDLINK = "cloudlink";
    /**
     * Share type codes are strings, not ints, so comparisons need equals with "1" or "0".
     */
    public final static String SHARE_TYPE_GOOGLE = "1";// Google Drive
    public final static String SHARE_TYPE_NAS = "0"; // NAS
    public final static String SHARE_BY_GOOGLEDRIVE = "ByGoogleDrive";
    public final static String SHARE_BY_NAS = "ByNAS";

    /**
     * A string "0", so an int response code must be turned into text before comparing with it.
     */
    public final static String MMS_RESPONSE_CODE_UNKNOW_ERROR = "0";

    public final static String HOSTNAME_PORT = "%s%s:%s";
    //compose mail UID array and Share link file id array

    public final static String COMPOSE_MAIL_UID_ARRAY_APP_VERSION = "1.3.2";
    /**
     * Dotted version texts; String.compareTo orders them character by character, so "10.0.0" sorts
     * before "2.1.0" unless the parts are compared as numbers.
     */
    public final static String COMPOSE_SHARE_LINK_FILE_ID_ARRAY_APP_VERSION = "2.1.0";
}
