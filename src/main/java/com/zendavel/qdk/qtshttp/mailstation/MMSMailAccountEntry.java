/*
 * Holds one mail account's ids and names, plus a map from special-folder keys to folder names.
 * addSpecialInfo fills the map and getSpecialFolderName reads it, and both keep an empty string in
 * place of null.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.util.HashMap;

/**
 * One mail account with its special folders (drafts_mbox, sent_mbox, junk_mbox, trash_mbox).
 */
public class MMSMailAccountEntry {

    private int mAccountID = 0;
    private String mAccountName = "";
    private String mDisplayName = "";
    private String mServerUniqueId = "";
    private String mSignatureName = "";
    /**
     * Keys are whatever callers pass to addSpecialInfo; nothing restricts them to the four listed
     * kinds.
     */
    private HashMap<String, String> mSpecialFolders = new HashMap<>();

    public int getAccountID() {
        return mAccountID;
    }

    public void setAccountID(int value) {
        mAccountID = value;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String value) {
        mAccountName = value == null ? "" : value;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String value) {
        mDisplayName = value == null ? "" : value;
    }

    public void setServerUniqueId(String value) {
        mServerUniqueId = value == null ? "" : value;
    }

    public String getSignatureName() {
        return mSignatureName;
    }

    public void setSignatureName(String value) {
        mSignatureName = value == null ? "" : value;
    }

    /**
     * Putting a key again replaces its earlier folder name. A null folder name is stored as "",
     * which reads back the same as an absent key.
     */
    public void addSpecialInfo(String key, String folderName) {
        mSpecialFolders.put(key, folderName == null ? "" : folderName);
    }

    /**
     * The folder name for a special key such as "sent_mbox", or "" when there is none.
     */
    public String getSpecialFolderName(String key) {
        String folderName = mSpecialFolders.get(key);
        return folderName == null ? "" : folderName;
    }
}
