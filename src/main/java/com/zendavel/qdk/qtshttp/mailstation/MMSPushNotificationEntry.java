/*
 * Carries one account's push-notification switches between getAccountConfig, which fills it from
 * the NAS answer, and setAccountConfig, which sends only the id and the three flags back, so the
 * account name is read but never sent.
 */
package com.zendavel.qdk.qtshttp.mailstation;

/**
 * Push settings of one account: enabled, notify on new mail, notify on an invalid account (ints 0/1).
 */
public class MMSPushNotificationEntry {

    private int mAccountId = 0;
    private String mAccountName = "";
    /**
     * Flags are stored as given; nothing here limits them to 0 or 1.
     */
    private int mEnabled = 0;
    private int mNewMail = 0;
    private int mInvalidAccount = 0;

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int value) {
        mAccountId = value;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String value) {
        // Null becomes "", so getAccountName never returns null.
        mAccountName = value == null ? "" : value;
    }

    public int getEnabled() {
        return mEnabled;
    }

    public void setEnabled(int value) {
        mEnabled = value;
    }

    public int getNewMail() {
        return mNewMail;
    }

    public void setNewMail(int value) {
        mNewMail = value;
    }

    public int getInvalidAccount() {
        return mInvalidAccount;
    }

    public void setInvalidAccount(int value) {
        mInvalidAccount = value;
    }
}
