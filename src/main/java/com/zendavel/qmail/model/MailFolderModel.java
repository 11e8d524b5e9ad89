package com.zendavel.qmail.model;

/**
 * A folder as the slide menu shows it: its menu id, label and icon.
 */
public class MailFolderModel {
    private int mId;
    private String mLocalizedName = "";
    private int mResourceID;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getLocalizedName() {
        return mLocalizedName;
    }

    public void setLocalizedName(String localizedName) {
        mLocalizedName = localizedName;
    }

    public int getResourceID() {
        return mResourceID;
    }

    public void setResourceID(int resourceID) {
        mResourceID = resourceID;
    }
}
