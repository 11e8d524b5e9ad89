/*
 * Callback receiving a task id and a float speed for auto photo uploads.
 */
package com.zendavel.qmail.transferstatus;

public interface OnAutoPhotoUploadTransferListener {
	public void onAutoPhotoUploadTransfer(int taskId, float speed);
}
