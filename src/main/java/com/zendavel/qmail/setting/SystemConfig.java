/*
 * Holds app-wide constants and mutable static settings: SharedPreferences file and key names,
 * intent and bundle keys, integer codes for player, sorting and transcode choices, and runtime
 * values that any class can read or overwrite. None of the fields are per instance, so a change
 * made anywhere is seen everywhere in the process.
 */
package com.zendavel.qmail.setting;

import android.os.Environment;

import java.io.File;

public class SystemConfig {
    public static final boolean DEFAULT_TURN_ON_RTT = true;
    public static final String TAG = "[QNAP]---";
    public static final String FILEINFO_LIST_PATH = "fileinfo.xml";
    /**
     * Static and not final, so it starts empty and holds whatever was last assigned at runtime.
     */
    public static String CACHE_PATH = "";
    public static final String PREFERENCES_NAME = "qmail_preferences";
    public static final String PREFERENCES_FILE_LIST_SORTING_TYPE = "file_list_sorting_type";
    public static final String PREFERENCES_FILE_LIST_SORTING_DIRECTION = "file_list_sorting_direction";
    /**
     * The key contains spaces, so it must be used exactly as written when reading or writing this
     * preference.
     */
    public static final String PREFERENCES_IS_LIST_VIEW_TYPE = "is list view";
    public static final String PREFERENCES_AUTO_LOGIN = "auto_login";
    public static final String PREFERENCES_QID_SIGN_IN = "qid_signin";
    public static final String PREFERENCES_QID_ACCOUNT_LIST = "qid_account_list";
    public static final String PREFERENCES_WIFI_ONLY = "wifi_only";
    public static final String PREFERENCES_SLEEP_MODE = "sleep_mode";
    public static final String PREFERENCES_MUSIC_SHAKER = "music_shaker";
    public static final String PREFERENCES_HEADSET_CONTROL = "headset_control";
    public static final String PREFERENCES_ARTIST_LIST_SORTING_TYPE = "artist_list_sorting_type";
    public static final String PREFERENCES_MUSIC_LIST_SORTING_TYPE = "music_list_sorting_type";
    public static final String PREFERENCES_ALBUN_LIST_SORTING_TYPE = "album_list_sorting_type";
    public static final String PREFERENCES_GENRE_LIST_SORTING_TYPE = "genre_list_sorting_type";
    public static final String PREFERENCES_PLAYLIST_SORTING_TYPE = "playlist_sorting_type";
    public static final String PREFERENCES_MAIL_SYNC_DAYS = "mail_sync_days";
    public static final String PREFERENCES_MAIL_CACHE_SIZE_INDEX = "mail_cache_size_index";
    public static final String PREFERENCES_SLEEP_TIME = "sleep_time";
    public static final String PREFERENCES_LOCAL_HTTP_SERVER = "local_http_server";
    public static final String PREFERENCES_REALTIME_TRANSCODE = "realtime_transcode";
    public static final String PREFERENCES_REALTIME_TRANSCODE_FORMAT = "realtime_transcode_format";
    public static final String PREFERENCES_SHARELINK_SSL = "sharelink_ssl";
    public static final String PREFERENCES_SECOND_LAUNCH = "second_launch";
    public static final String PREFERENCES_PIN_THE_LEFT_PANEL = "pin_the_left_panel";
    public static final String PREFERENCES_TEMP_SERVER = "temp_server";
    public static final String PREFERENCES_SHOWED_SYNC_SHARE_PROFILE_MESSAGE_DIALOG = "showed_share_profile_msg_dialog";
    public static final String PREFERENCES_ZONE_TYPE = "zone_type";
    public static final String PREFERENCES_RESET_TAS_AUTO_LOGIN = "reset_tas_auto_login";
    public static final String PREFERENCES_RESET_TAS_FOLDER_SIZE = "reset_tas_folder_size";
    public static final String PREFERENCES_RESET_TAS_REALTIME_TRANSCODE = "reset_tas_realtime_transcode";
    public static final String PREFERENCES_FILELIST_TEXT_MARQUEE = "filelist_text_marquee";

    public static final String PREFERENCES_PLAYBACK_PLAYER = "playback_player";

    /**
     * 1 is the stored default for the marquee setting when no value has been saved.
     */
    public static final int PREFERENCES_FILELIST_TEXT_MARQUEE_DEFAULT_VALUE = 1;

    /**
     * Player choice codes 0 to 4; PLAYBACK_PLAYER below starts at 0, which equals
     * PLAYER_DECODER_AUTO.
     */
    public static final int PLAYER_DECODER_AUTO = 0;
    public static final int PLAYER_DECODER_MEDIA_PLAYER = 1;
    public static final int PLAYER_DECODER_OPLAYER = 2;
    public static final int PLAYER_DECODER_VLC = 3;
    public static final int PLAYER_DECODER_OTHER_APP = 4;

    /**
     * Sorting codes 0 to 3 for the file list sorting type preference.
     */
    public static final int FILE_LIST_SORTING_TYPE_FILE_NAME = 0;
    public static final int FILE_LIST_SORTING_TYPE_DATE_MODIFIED = 1;
    public static final int FILE_LIST_SORTING_TYPE_FILE_SIZE = 2;
    public static final int FILE_LIST_SORTING_TYPE_FILE_TYPE = 3;

    /**
     * Transcode format codes; REALTIME_TRANSCODE_FORMAT below starts at 2, the FLV code.
     */
    public static final int REALTIME_TRANSCODE_FORMAT_MP3 = 0;
    public static final int REALTIME_TRANSCODE_FORMAT_WAV = 1;
    public static final int REALTIME_TRANSCODE_FORMAT_FLV = 2;

    public static final String KEY_CONTENT_URL = "content_url";

    public static final String KEY_IS_REPLY_ALL = "reply_all";

    /**
     * Number of items per page.
     */
    public static final int PAGE_SIZE = 100;
    //mail sync time manage
    public static final String PREFERENCES_SYNC_MAIL_LIST_PAGE = "key_sync_mail_list_page";
    public static final String PREFERENCES_SYNC_MAIL_LIST_PAGESIZE = "key_sync_mail_list_pagesize";
    public static final String PREFERENCES_SYNC_ACCOUNT_ID = "key_sync_account_id";
    public static final String PREFERENCES_SYNC_ACCOUNT_ID_LASTONE = "key_sync_account_id_last_one";
    public static final String PREFERENCES_SYNC_NAS_ID = "key_sync_nas_id";
    public static final String PREFERENCES_SYNC_MAIL_FOLDER_LASTONE = "key_sync_mail_folder_last_one";
    public static final String PREFERENCES_SYNC_MAIL_FOLDER = "key_sync_mail_folder";
    public static final String ACTION_QID_LOGIN = "qidlogin";
    public static String appUserAgentName = "";
    /**
     * Five ascending size steps; the last, Integer.MAX_VALUE (2147483647), is larger than every
     * other step. The array reference is final but its elements can still be changed at runtime.
     */
    public static final int LIMIT_FOLDER_SIZE[] = new int[]{500, 1000, 2000, 5000, Integer.MAX_VALUE};
    /**
     * Seven time steps; SLEEP_TIME below starts at 10, the same as SET_TIME[0].
     */
    public static final int SET_TIME[] = new int[]{10, 20, 30, 40, 50, 60, 120};
    /**
     * Both stay 0 until assigned at runtime, so code reading them early sees zero sizes.
     */
    public static int WINDOW_WIDTH = 0;
    public static int WINDOW_HEIGHT = 0;
    public static int DOWNLOAD_WRITE_RULE = 0;
    public static boolean AUTO_LOGIN = false;
    public static boolean WIFI_ONLY = false;
    public static boolean SLEEP_MODE = false;
    public static boolean MUSIC_SHAKER = true;
    /**
     * Both limits start at 0 and are longs, unlike the int steps in LIMIT_FOLDER_SIZE.
     */
    public static long FOLDER_LIMIT_SIZE = 0;
    public static int SLEEP_TIME = 10;
    public static boolean HEADSET_CONTROL = true;
    /**
     * Runtime copy of the RTT setting; it starts equal to DEFAULT_TURN_ON_RTT.
     */
    public static boolean TURN_ON_RTT = true;
    public static boolean ENABLE_INTERNAL_DEBUG_MODE = false;
    public static boolean UPDATE_SERVERLIST = false;
    public static boolean PIN_THE_LEFT_PANEL = false;
    public static boolean DISPLAY_TRANSFER_NOTIFICATION_BAR = false;
    public static boolean SYNC_SHARE_SERVER_INFO = false;
    public static boolean SHOWED_SHARE_PROFILE_MSG_DIALOG = false;
    public static long CACHE_LIMIT_SIZE = 0;
    public static boolean LOCAL_HTTP_SERVER_ON = true;
    /**
     * Defaults to FLV (2), set from the constants above.
     */
    public static int REALTIME_TRANSCODE_FORMAT = REALTIME_TRANSCODE_FORMAT_FLV;
    public static int PLAYBACK_PLAYER = 0;
    public static double SCREEN_INCHES = 0;
    /**
     * Evaluated once at class load from the external storage root, so it holds the path from the
     * time the class was first used.
     */
    @Deprecated
    public static String DOWNLOAD_FOLDER_PATH = Environment.getExternalStorageDirectory() + File.separator + "QMail Client" + File.separator + "localfolder";
    /**
     * These keys are static but not final, so any class can reassign them; readers and writers
     * must use the same value.
     */
    public static String EMAIL_OBJECT = "email_object";
    public static String RECIPIENT_EMAIL_ID = "recipient_email_id";
    /**
     * Same relative folder as DOWNLOAD_FOLDER_PATH without the storage root, so it can be joined
     * to a different base directory.
     */
    public static String DOWNLOAD_FOLDER_NAME = File.separator + "QMail Client" + File.separator + "localfolder";
    public static String DOWNLOAD_FOLDER_APP_NAME = "QMail Client";
    public static String KEY_ACCOUNT_ID = "key_selected_account_id";
    public static String KEY_ACCOUNT_EMAIL_ID = "key_selected_account_email_id";
    public static String KEY_ACCOUNT_SELECTED_FOLDER_NAME = "key_account_selected_folder_name";
    public static String KEY_ACCOUNT_EMAIL_NAME = "key_selected_account_email_name";
    public static String EMAIL_CONTENT_MIMETYPE = "html";
    /**
     * Seen state flags: 1 marks unseen and 0 marks seen.
     */
    public static int EMAIL_CONTENT_UNSEEN = 1;
    public static int EMAIL_CONTENT_SEEN = 0;
    public static String KEY_EMAIL_ITEM_POSITION = "key_email_item_position";
    public static String KEY_EMAIL_IS_DRAFT = "key_email_is_draft";
    public static int DISPLAY_PHOTO_THUMB = 1;
    /**
     * Default of 30 days for the mail sync days setting.
     */
    public static int DEFAULT_SYNC_DAYS = 30;
    /**
     * Kept as a string, "500", which matches the first entry of LIMIT_FOLDER_SIZE; it must be
     * parsed before any numeric comparison.
     */
    public static String DEFAULT_CACHE_SIZE = "500";
}
