/*
 * Holds an account's folder list and a total; the list starts empty.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.util.ArrayList;

/**
 * The folders of an account (get_folder_list).
 */
public class MMSAccountFolderInfo {

    private ArrayList<MMSAccountFolderEntry> mFolderList = new ArrayList<>();
    private int mTotal = 0;

    public ArrayList<MMSAccountFolderEntry> getFolderList() {
        return mFolderList;
    }

    /**
     * Stores the given list reference itself, so a null argument makes getFolderList return null.
     */
    public void setFolderList(ArrayList<MMSAccountFolderEntry> value) {
        mFolderList = value;
    }

    public void setTotal(int value) {
        mTotal = value;
    }
}
