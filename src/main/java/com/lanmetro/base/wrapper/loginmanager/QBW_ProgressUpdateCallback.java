package com.lanmetro.base.wrapper.loginmanager;

/**
 * Progress of a long NAS job (enabling or installing the station app) for callers that do not
 * use a Handler.
 * status: as QBW_CommandResultController.getStationInstallStatus(); progress in percent.
 */
public interface QBW_ProgressUpdateCallback {
    void onProgressUpdate(int status, int progress);
}
