/*
 * Hosts the about screen with a toolbar and tells AboutFragment about the connected device. The
 * server object and station version come from the launching intent's "server" and "StationVersion"
 * extras. They are returned through the QBU_INASDetailInfo getters, each of which answers with an
 * empty string when its source is missing.
 */
package com.zendavel.qmail.about;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qmail.R;
import com.lanmetro.base.ui.activity.about.QBU_AboutWithToolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class AboutQmailWithCommActivity extends QBU_AboutWithToolbar implements QBU_INASDetailInfo {
    protected QCL_Server mSelServer = null;
    private String mStationVersion = null;

    @Override
    protected boolean initMainFrameControl(Bundle saveInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // The extras are read before the base setup runs. With no intent, both fields stay
            // null and every getter returns "".
            mSelServer = intent.getParcelableExtra("server");
            mStationVersion = intent.getStringExtra("StationVersion");
        }
        return super.initMainFrameControl(saveInstanceState);
    }

    @Override
    protected Fragment getAboutFragment() {
        return new AboutFragment();
    }

    @Override
    public String getFirmwareVersion() {
        if (mSelServer != null)
            return mSelServer.getFWversion();
        else
            return "";
    }

    @Override
    public String getNASModel() {
        if (mSelServer != null)
            return mSelServer.getModelName();
        else
            return "";
    }

    @Override
    public String getNASDisplay() {
        if (mSelServer != null)
            return mSelServer.getDisplayModelName();
        else
            return "";
    }

    @Override
    public String getStationName() {
        // The station name is a fixed resource, returned only when a station version was passed;
        // it does not depend on the server.
        if (mStationVersion != null)
            return getResources().getString(R.string.station_name);
        else
            return "";
    }

    @Override
    public String getStationVersion() {
        return (mStationVersion!=null)?mStationVersion:"";
    }
}
