/*
 * Callback receiving a task id, downloaded size, thread count and transfer speed.
 */
package com.zendavel.qmail.transferstatus;

public interface OnDownloadListener {
	public void onDoanload(int taskId, int downloadSize, int threadNumber, int transferSpeed);
}
