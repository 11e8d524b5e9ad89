package com.zendavel.qmail.transferstatus;

/**
 * Shared keys and defaults for transfer preferences and notification ids; changing a key string
 * orphans values already stored under the old key.
 */
public class TransferStatusDefineValue {

    //===================================== file transfer preferences =========================================
    
    //file transfer preferences name
    public static final String TRANSFER_PREFERENCES_NAME = "transfer_preferences";
    
    //file transfer preferences - WIFI Only
    public static final String TRANSFER_PREFERENCES_WIFI_ONLY = "wifi_only";
    /**
     * Transfers are allowed on any network unless the user enables this.
     */
    public static final boolean TRANSFER_PREFERENCES_WIFI_ONLY_DEFAULT_VALUE = false;
    
    //file transfer preferences - transfer status notification
    public static final String TRANSFER_PREFERENCES_SHOW_TRANSFER_STATUS_NOTIFICATION = "show_transfer_status_notification";
    
    //file transfer preferences - file list sorting direction
    public static final String TRANSFER_PREFERENCES_FILE_LIST_SORTING_DIRECTION = "file_list_sorting_direction";
    
    //file transfer preferences - file list sorting type
    public static final String TRANSFER_PREFERENCES_FILE_LIST_SORTING_TYPE = "file_list_sorting_type";
    
    //file transfer preferences - upload / download rule
    public static final String TRANSFER_PREFERENCES_UPLOAD_RULE = "upload_rule";
    public static final String TRANSFER_PREFERENCES_DOWNLOAD_RULE = "download_rule";
    
    //file transfer preferences - photo upload use original file name
    public static final String TRANSFER_PREFERENCES_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME = "photo_upload_use_original_filename";
    /**
     * Stored as an int, so the preference is read as a number, not a boolean.
     */
    public static final int TRANSFER_PREFERENCES_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME_DEFAULT_VALUE = 0;
    
    //file transfer preferences - pause photo auto upload
    public static final String TRANSFER_PREFERENCES_PAUSE_PHOTO_AUTO_UPLOAD = "pause_photo_auto_upload";
    
    //file transfer preferences - reset photo auto upload
    public static final String TRANSFER_PREFERENCES_RESET_PHOTO_AUTO_UPLOAD = "reset_photo_auto_upload";
    
    //file transfer preferences - photo auto upload existing photos
    public static final String TRANSFER_PREFERENCES_PHOTO_AUTO_UPLOAD_EXISTING_PHOTOS = "photo_auto_upload_existing_photos";
    /**
     * Values stored under TRANSFER_PREFERENCES_PHOTO_AUTO_UPLOAD_EXISTING_PHOTOS.
     */
    public static final int PHOTO_AUTO_UPLOAD_EXISTING_NO = 0;
    public static final int PHOTO_AUTO_UPLOAD_EXISTING_YES = 1;
    
    //===================================== notification ids =========================================
    
    public static final String NOTIFICATION_DOWNLOAD_SERVICE_ID = "download_service_id";
    /**
     * Each service uses its own id so its notification does not replace another's.
     */
    public static final String NOTIFICATION_UPLOAD_SERVICE_ID = "upload_service_id";
    public static final String NOTIFICATION_AUTO_UPLOAD_SERVICE_ID = "auto_upload_service_id";
    public static final String NOTIFICATION_TRANSFER_SUMMARY_ID = "transfer_summary_id";
}
