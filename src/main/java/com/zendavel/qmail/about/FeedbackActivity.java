/*
 * Shows the shared feedback editor with a toolbar and supplies the connected device's details
 * through QBU_INASDetailInfo, in the same way as AboutQmailWithCommActivity. Setup reads the
 * "server" and "StationVersion" extras, sets the bar's title, installs a QBU_FeedbackEditFragment
 * and hides the keyboard. Any activity result closes the screen.
 */
package com.zendavel.qmail.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.zendavel.qmail.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_FeedbackEditFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class FeedbackActivity extends QBU_Toolbar implements QBU_INASDetailInfo {
    protected QCL_Server mSelServer = null;
    private String mStationVersion = null;

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes on every result, whatever the request or result code, and does not pass the
        // result on to super.
        finish();
    }

    @Override
    protected boolean initMainFrameControl(Bundle saveInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            mSelServer = intent.getParcelableExtra("server");
            mStationVersion = intent.getStringExtra("StationVersion");
        }
        getSupportActionBar().setTitle(R.string.contact_support);
        QBU_FeedbackEditFragment qbuFeedbackEditFragment = new QBU_FeedbackEditFragment();
        // Both flags are cleared before the fragment is attached; what they control lies inside
        // QBU_FeedbackEditFragment.
        qbuFeedbackEditFragment.setIsGoToFeedback(false);
        qbuFeedbackEditFragment.setIsFromHelpFeedback(false);
        replaceFragmentToMainContainer(qbuFeedbackEditFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return true;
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
        // Same rule as in AboutQmailWithCommActivity: the name is returned only when a station
        // version arrived with the intent.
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
