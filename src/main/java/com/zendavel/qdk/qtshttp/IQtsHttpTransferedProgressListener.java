package com.zendavel.qdk.qtshttp;

/**
 * Told the number of bytes moved so far during a download or upload.
 */
public interface IQtsHttpTransferedProgressListener {
    void onProgress(long transferred);
}
