/*
 * TransferListItem calls this with itself when its row is clicked.
 */
package com.zendavel.qmail.transferstatus;

public interface SelectedListener {
    public void notifyItemSelected(TransferListItem curItem);
}
