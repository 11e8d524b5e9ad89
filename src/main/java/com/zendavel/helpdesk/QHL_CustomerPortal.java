package com.zendavel.helpdesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanmetro.debugtools.DebugLog;

/**
 * Opens the helpdesk (support tickets) for the NAS the user works with: its firmware, model and
 * mail app name/version go along as the key_* extras QHL_HelpdeskActivity reads.
 */
public class QHL_CustomerPortal {
    private final int mEntryType;
    private String mFirmware = null;
    private String mNasModel = null;
    private String mNasDisplay = null;
    private String mStationName = null;
    private String mStationVersion = null;

    /** entryType tells where the helpdesk is opened from (an about item id, or 2 for menu/settings). */
    public QHL_CustomerPortal(int entryType) {
        mEntryType = entryType;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    public void setNasModel(String nasModel) {
        mNasModel = nasModel;
    }

    public void setNasDisplay(String nasDisplay) {
        mNasDisplay = nasDisplay;
    }

    public void setStationName(String stationName) {
        mStationName = stationName;
    }

    public void setStationVersion(String stationVersion) {
        mStationVersion = stationVersion;
    }

    public void start(Context context) {
        if (context == null) {
            return;
        }
        DebugLog.log("QHL_CustomerPortal start, entry: " + mEntryType);
        Intent intent = new Intent(context, QHL_HelpdeskActivity.class);
        if (mFirmware != null)
            intent.putExtra("key_firmware_version", mFirmware);
        if (mNasModel != null)
            intent.putExtra("key_nas_model", mNasModel);
        if (mNasDisplay != null)
            intent.putExtra("key_nas_display", mNasDisplay);
        if (mStationName != null)
            intent.putExtra("key_station_name", mStationName);
        if (mStationVersion != null)
            intent.putExtra("key_station_version", mStationVersion);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
