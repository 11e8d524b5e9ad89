package com.zendavel.qmail.model;

/**
 * A mail of the list by uid with its check state in multi-select.
 */
public class SelectedItem {
    private long mUid;
    private boolean mIsChecked;

    public void setUid(long uid) {
        mUid = uid;
    }

    public void setIsChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }
}
