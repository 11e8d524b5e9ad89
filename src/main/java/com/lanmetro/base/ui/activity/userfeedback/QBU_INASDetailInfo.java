package com.lanmetro.base.ui.activity.userfeedback;

/**
 * Implemented by the activities that know the NAS in use; the feedback and about pages read the
 * device details from it.
 */
public interface QBU_INASDetailInfo {
    String getFirmwareVersion();

    String getNASModel();

    String getNASDisplay();

    String getStationName();

    String getStationVersion();
}
