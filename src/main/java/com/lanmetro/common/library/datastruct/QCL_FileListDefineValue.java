/*
 * Builds fixed lookup tables of file extensions, one table per kind, once when the class loads.
 * Every key is lower case and HashMap lookups are case-sensitive, so "JPG" finds nothing in
 * PHOTO_TYPE_LIST until it is lowered to "jpg".
 */
package com.lanmetro.common.library.datastruct;

import java.util.HashMap;

/** Lower-case file extensions by kind; each table maps an extension to its kind name. */
public class QCL_FileListDefineValue {

    public static final HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
    public static final HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<String, String>();
    public static final HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
    public static final HashMap<String, String> SUBTITLE_TYPE_LIST = new HashMap<String, String>();
    public static final HashMap<String, String> ARCHIVE_TYPE_LIST = new HashMap<String, String>();

    /**
     * Maps each extension to the same kind name. A repeated extension within one table would just
     * overwrite the earlier entry with the same value.
     */
    private static void put(HashMap<String, String> table, String kind, String... extensions) {
        for (String ext : extensions) {
            table.put(ext, kind);
        }
    }

    static {
        // A table holds a single kind, so PHOTO_TYPE_LIST.get("png") gives "image", while
        // get("mp3") on the same table gives null.
        put(PHOTO_TYPE_LIST, "image", "jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff", "heic");
        put(AUDIO_TYPE_LIST, "audio", "mp3", "m4a", "aac", "wav", "flac", "ogg", "wma", "ape", "aif", "aiff");
        put(VIDEO_TYPE_LIST, "video", "3gp", "mp4", "avi", "mpg", "mpeg", "ts", "m2ts", "wmv", "divx", "mov",
                "mkv", "flv", "rm", "rmvb", "vob", "m4v", "asf", "trp", "m1v", "m2t", "mts", "mod", "tod", "m2v",
                "tp", "webm");
        put(SUBTITLE_TYPE_LIST, "text", "srt", "ass", "ssa", "smi", "sub", "vtt");
        put(ARCHIVE_TYPE_LIST, "archive", "zip", "rar", "7z", "tar", "gz", "tgz", "bz2");
    }
}
