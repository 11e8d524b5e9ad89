/*
 * Callback receiving a task id, progress, transferred size and total size.
 */
package com.zendavel.qmail.transferstatus;

public interface OnUploadListener {
    public void onUpload(int taskId, int progress, int transferedSize, int totalSize);
}
