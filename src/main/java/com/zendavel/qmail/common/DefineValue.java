/*
 * Shared constants: intent action strings and extra keys, compose modes, mail folder names, reply
 * parameters, thresholds, limits, status codes and a notification channel id. Several int groups
 * reuse 0 and 1, so a value has meaning only next to the group it came from.
 */
package com.zendavel.qmail.common;

public class DefineValue {

    public static final String INTENT_ACTION_SERVER_SEARCH = "action_server_search";
    public static final String INTENT_ACTION_EDIT_SERVER = "action_edit_server";
    public static final String INTENT_ACTION_SETTINGS = "action_settings";
    public static final String KEY_VALUE_SERVER = "server";

    public static final String KEY_VALUE_FILE_ITEM = "file_item";

    /**
     * The four compose modes take the distinct values 0 to 3.
     */
    public static final int ACTION_INTENT_COMPOSE_EMAIL = 0;
    public static final int ACTION_INTENT_REPLY = 1;
    public static final int ACTION_INTENT_FORWARD = 2;
    public static final int ACTION_INTENT_DRAFT = 3;



    public static final String MAIL_FOLDER_INBOX = "INBOX";
    public static final String MAIL_FOLDER_ARCHIVE = "Archived";
    public static final String MAIL_FOLDER_SENT = "Sent";
    public static final String MAIL_FOLDER_DRAFT = "Drafts";
    public static final String MAIL_FOLDER_JUNK = "Junk";
    public static final String MAIL_FOLDER_TRASH = "Trash";
    public static final String MAIL_FOLDER_OTHER = "other";

    public static final String MAIL_ACTION_REPLY_ALL_CGI_PARAMETER = "all";
    /**
     * A plain reply sends an empty parameter, while reply-all sends "all".
     */
    public static final String MAIL_ACTION_REPLY_CGI_PARAMETER = "";



    public static final int MAIN_MENU_ITEM_TYPE_NAS_NAME = 0;
    public static final int MAIN_MENU_ITEM_TYPE_HOME = 1;

    public static final int CLICK_THRESHOLD = 1000;
    public static final int CACHE_RECORDS_THRESHOLD = 500;
    public static final int AUTO_COMPLETE_THRESHOLD = 1;
    /**
     * 25 * 1024 * 1024 = 26,214,400. The product is computed in int and fits before it widens to
     * long.
     */
    public static final long LIMIT_ATTACHMENT_UPLOAD = 25*1024*1024;

    public static final String EXTERNAL_FILES = "/external_files";

    public static final String KEY_VALUE_STATION_VERSION = "StationVersion";

    public static final int UPDATE_UNREAD_COUNT_ARCHIVED = 0;
    public static final int UPDATE_UNREAD_COUNT_MOVE = 1;
    /**
     * -1 lies outside the 0 and 1 used by the other two update codes.
     */
    public static final int UPDATE_UNREAD_COUNT_OTHERS = -1;

    public static final int HANDLER_MESSAGE_NONE = 0;
    public static final int HANDLER_MESSAGE_SYNC_SHARE_PROFILE_TURN_ON = 1;
    public static final int HANDLER_MESSAGE_SYNC_SHARE_PROFILE_TURN_OFF = 2;

    public static final int KEY_ACTIVE = 1;
    public static final int KEY_INACTIVE = 0;

    public static final int KEY_DEFAULT = 1;
    public static final int KEY_UN_DEFAULT = 0;

    public static final String NOTIFICATION_CHANNEL_ID = "Qmail_Channel_ID";

    public static final int UPDATE_OVERWRITE_POLICY_UPLOAD = 0;
    public static final int UPDATE_OVERWRITE_POLICY_DOWNLOAD = 1;

    /**
     * 1800 seconds is 30 minutes.
     */
    public static final int VERIFY_SESSION_INTERVAL_IN_SECONDS = 1800;
}
