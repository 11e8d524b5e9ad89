/*
 * Plain holder for one folder's name, display name, mail count, unseen count and zone. String
 * setters turn null into "", and the int setters store values unchecked.
 */
package com.zendavel.qdk.qtshttp.mailstation;

/**
 * One folder: IMAP name, display name, mail and unseen counts, zone (0 online, 1 backup).
 */
public class MMSAccountFolderEntry {

    private String mFolderName = "";
    private String mDisplayNam = "";
    private int mSize = 0;
    private int mUnReadSize = 0;
    private int mZone = 0;

    public String getFolderName() {
        return mFolderName;
    }

    /**
     * A null name is stored as "", so getFolderName never returns null.
     */
    public void setFolderName(String value) {
        mFolderName = value == null ? "" : value;
    }

    public String getDisplayNam() {
        return mDisplayNam;
    }

    public void setDisplayNam(String value) {
        mDisplayNam = value == null ? "" : value;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int value) {
        mSize = value;
    }

    public int getUnReadSize() {
        return mUnReadSize;
    }

    public void setUnReadSize(int value) {
        mUnReadSize = value;
    }

    public int getZone() {
        return mZone;
    }

    public void setZone(int value) {
        mZone = value;
    }
}
