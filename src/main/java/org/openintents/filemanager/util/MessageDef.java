/*
 * Integer message codes, starting at 500, for directory listing, progress and icon changes.
 */
package org.openintents.filemanager.util;

public class MessageDef {
        public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;
        public static final int MESSAGE_SET_PROGRESS = 501;
        public static final int MESSAGE_ICON_CHANGED = 502;
}
