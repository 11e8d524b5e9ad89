/*
 * Callback receiving a task id with current and total upload numbers.
 */
package com.zendavel.qmail.transferstatus;

public interface OnAutoPhotoUploadListener {
	public void onAutoPhotoUpload(int taskId, int curUploadFinalNumber, int totalUploadFinalNumber);
}
