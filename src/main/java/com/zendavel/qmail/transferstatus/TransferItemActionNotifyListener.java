/*
 * Callback receiving an action code, a row position and the row view.
 */
package com.zendavel.qmail.transferstatus;

public interface TransferItemActionNotifyListener {
    public void actionExecuted(int actionType, int position, TransferListItem item);
}
