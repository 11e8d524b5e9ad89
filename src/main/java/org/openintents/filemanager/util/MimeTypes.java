package org.openintents.filemanager.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** File extension -> MIME type table (read from res/xml/mimetypes.xml by MimeTypeParser). */
public class MimeTypes {

    public static final String DEFAULT_MIME_TYPE = "*/*";

    private final Map<String, String> mMimeTypes = new HashMap<>();

    /** extension without the dot, any case. */
    public void put(String extension, String mimeType) {
        mMimeTypes.put(extension.toLowerCase(Locale.US), mimeType);
    }

    /** The type of the file by its extension, "*&#47;*" when unknown. */
    public String getMimeType(String fileName) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                String type = mMimeTypes.get(fileName.substring(dot + 1).toLowerCase(Locale.US));
                if (type != null) {
                    return type;
                }
            }
        }
        return DEFAULT_MIME_TYPE;
    }
}
