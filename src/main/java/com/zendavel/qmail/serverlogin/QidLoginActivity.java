/*
 * Reads the target server and an optional preassigned QID from the launching intent and hands them
 * to the QBW_QidLogin base screen through two getter overrides.
 */
package com.zendavel.qmail.serverlogin;

import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class QidLoginActivity extends QBW_QidLogin {
    private QCL_Server mTargetServer = null;
    private String mAssignedQid = "";

    @Override
    protected boolean initControl() {
        super.initControl();
        // Stays null if the launching intent carries no "targetServer" extra.
        mTargetServer = getIntent().getParcelableExtra("targetServer");
        if (getIntent().getExtras() != null) {
            // If extras exist but lack "assignedQid", this replaces the "" default with null.
            mAssignedQid = getIntent().getExtras().getString("assignedQid");
        }
        return true;
    }

    @Override
    protected QCL_Server getTargetServer() {
        return mTargetServer;
    }

    @Override
    protected String getAssignedQid() {
        return mAssignedQid;
    }

    @Override
    protected void beforeActivityFinished() {
        super.beforeActivityFinished();
    }
}
