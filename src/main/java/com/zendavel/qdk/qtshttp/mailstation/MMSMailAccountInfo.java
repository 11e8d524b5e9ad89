/*
 * Holds the account list, the default account id and a total; both ints start at 0. No setter
 * checks that the id is in the list or that the total matches the list size.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.util.ArrayList;

/**
 * The user's mail accounts (get_account_list).
 */
public class MMSMailAccountInfo {

    private ArrayList<MMSMailAccountEntry> mAccountList = new ArrayList<>();
    private int mDefaultAccountID = 0;
    private int mTotal = 0;

    public ArrayList<MMSMailAccountEntry> getAccountList() {
        return mAccountList;
    }

    public void setAccountList(ArrayList<MMSMailAccountEntry> value) {
        mAccountList = value;
    }

    public int getDefaultAccountID() {
        return mDefaultAccountID;
    }

    public void setDefaultAccountID(int value) {
        mDefaultAccountID = value;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int value) {
        mTotal = value;
    }
}
