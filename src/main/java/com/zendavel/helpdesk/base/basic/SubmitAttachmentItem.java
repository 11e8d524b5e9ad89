package com.zendavel.helpdesk.base.basic;

import android.net.Uri;

/** A file to send with a new case or reply. fileName may be null: the path's last part is shown then. */
public class SubmitAttachmentItem {
    public String fileName;
    public Uri filePath;

    @Override
    public String toString() {
        return "SubmitAttachmentItem{" + fileName + ", " + filePath + "}";
    }
}
