/*
 * Holds a mail's attachment entries and a total; the total is set on its own and is not derived
 * from the list size.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.util.ArrayList;

/**
 * The attachments of a mail (get_attachment_list).
 */
public class MMSMailAttachmentInfo {

    private ArrayList<MMSMailAttachmentEntry> mMailList = new ArrayList<>();
    private int mTotal = 0;

    public ArrayList<MMSMailAttachmentEntry> getMailList() {
        return mMailList;
    }

    public void setMailList(ArrayList<MMSMailAttachmentEntry> value) {
        mMailList = value;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int value) {
        mTotal = value;
    }
}
