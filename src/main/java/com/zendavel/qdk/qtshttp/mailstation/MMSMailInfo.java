/*
 * Holds one page of mails, plus the folder total and the validation state reported for the
 * account.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.util.ArrayList;

/**
 * A page of mails with the folder total and the account's validation state (get_mail_list, search_mail).
 */
public class MMSMailInfo {

    private ArrayList<MMSMailEntry> mMailList = new ArrayList<>();
    /**
     * The total is stored apart from the page list, and nothing ties it to the list size.
     */
    private int mTotal = 0;
    /**
     * Defaults to true, so a page built without validation data reads as valid; the username and
     * URL start as "" and their setters map null to "".
     */
    private boolean mValidateValid = true;
    private String mValidateUsername = "";
    private String mValidateUrl = "";

    public ArrayList<MMSMailEntry> getMailList() {
        return mMailList;
    }

    public void setMailList(ArrayList<MMSMailEntry> value) {
        mMailList = value;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int value) {
        mTotal = value;
    }

    public boolean isValidateValid() {
        return mValidateValid;
    }

    public void setValidateValid(boolean value) {
        mValidateValid = value;
    }

    public String getValidateUsername() {
        return mValidateUsername;
    }

    public void setValidateUsername(String value) {
        mValidateUsername = value == null ? "" : value;
    }

    public String getValidateUrl() {
        return mValidateUrl;
    }

    public void setValidateUrl(String value) {
        mValidateUrl = value == null ? "" : value;
    }
}
