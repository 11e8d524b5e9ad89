/*
 * Holds an account number and the list of mailbox folder entries for that account. The setter
 * stores the given list reference and the getter returns that same reference.
 */
package com.zendavel.qmail.model;

import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;

import java.util.ArrayList;

public class AccountsModel {

    private int accountNo;

    private ArrayList<MMSAccountFolderEntry> folderList;

    public int getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(int accountNo) {
        this.accountNo = accountNo;
    }

    public ArrayList<MMSAccountFolderEntry> getFolderList() {
        return folderList;
    }

    public void setFolderList(ArrayList<MMSAccountFolderEntry> folderList) {
        this.folderList = folderList;
    }
}
