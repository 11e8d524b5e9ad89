/*
 * Turns an XML pull parser over the MIME table into a MimeTypes lookup. It reads from the parser's
 * current event to the end of the document.
 */
package org.openintents.filemanager.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the MIME type table: &lt;mimetypes&gt;&lt;type extension="jpg" mimetype="image/jpeg"/&gt;...&lt;/mimetypes&gt;.
 */
public class MimeTypeParser {

    private static final String TAG_TYPE = "type";
    private static final String ATTR_EXTENSION = "extension";
    private static final String ATTR_MIMETYPE = "mimetype";

    public MimeTypes fromXmlResource(XmlPullParser parser) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = new MimeTypes();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(parser.getName())) {
                String extension = parser.getAttributeValue(null, ATTR_EXTENSION);
                String mimeType = parser.getAttributeValue(null, ATTR_MIMETYPE);
                // A type tag missing either attribute is skipped, and a repeated extension
                // overwrites the earlier entry.
                if (extension != null && mimeType != null) {
                    // The leading dot is dropped here and MimeTypes.put lowercases the key, so
                    // ".JPG" and "jpg" both land on the key "jpg".
                    if (extension.startsWith(".")) {
                        extension = extension.substring(1);
                    }
                    mimeTypes.put(extension, mimeType);
                }
            }
            eventType = parser.next();
        }
        return mimeTypes;
    }
}
