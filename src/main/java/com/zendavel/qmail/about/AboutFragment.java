/*
 * Fills in the app-specific parts of the shared about screen from QBU_AboutFragment: the update
 * and tutorial fragments, logo, requirement page, license page, which about items appear and in
 * what order, and how the customer portal starts. init picks the item list, adding one extra id
 * when debugging is active, and makes the version label clickable. When the host activity
 * implements QBU_INASDetailInfo, the customer portal is given that device's firmware, model and
 * station details.
 */
package com.zendavel.qmail.about;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.helpdesk.QHL_CustomerPortal;
import com.zendavel.qmail.R;
import com.lanmetro.base.ui.activity.about.QBU_AboutFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.debugtools.DebugLog;

public class AboutFragment extends QBU_AboutFragment {

    @Override
    protected Fragment getSoftwareUpdateFragment() {
        return new SoftwareUpdateFragment();
    }

    @Override
    protected Fragment getTutorialFragment() {
        return new TutorialFragment();
    }

    @Override
    protected Class<?> getSoftwareUpdateClass() {
        return null;
    }

    @Override
    protected Class<?> getTutorialClass() {
        return null;
    }

    @Override
    protected String getDisclaimerAppendString() {
        return null;
    }

    @Override
    protected String getRequirementFileName() {
        return "requirement.html";
    }

    @Override
    protected String getLinkAppName() {
        return null;
    }

    @Override
    protected int getLogoId() {
        return R.drawable.ic_qmail_about;
    }

    @Override
    protected void showLicensePage() {
        // Opens the license list in LicenseDeclareActivity; CLEAR_TOP removes any activities
        // stacked above an existing instance.
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setClass(getContext(), LicenseDeclareActivity.class);
        startActivity(i);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        super.init(rootView);

        // Debug mode must be on and a debug config must exist; either one alone keeps the normal
        // list.
        boolean isDebugVersion = DebugLog.isEnableDebugMode(getActivity(), false) && QnapDeviceIcon.getDebugConfig() != null;
        // The ids are handed to setAboutItemsSupported in the order written here.
        int orderIdList[] = {-1000, -1013, -1007, -1003, -1004, -1005, -1006, -1010, -1011, -1012};
        if (isDebugVersion) {
            // the debug build additionally shows item -1009
            orderIdList = new int[]{-1000, -1013, -1007, -1003, -1004, -1005, -1006, -1009, -1010, -1011, -1012};
        }
        setAboutItemsSupported(orderIdList);
        // The fragment itself handles taps on the version label.
        rootView.findViewById(R.id.qbu_IDTV_Version).setOnClickListener(this);

        return true;
    }

    @Override
    protected boolean useCustomerPortal(int id) {
        QHL_CustomerPortal customerPortal = new QHL_CustomerPortal(id);
        // Hosts such as AboutQmailWithCommActivity and FeedbackActivity supply these details; with
        // any other host the portal starts with only the id.
        if (getActivity() instanceof QBU_INASDetailInfo) {
            customerPortal.setFirmware(((QBU_INASDetailInfo)getActivity()).getFirmwareVersion());
            customerPortal.setNasModel(((QBU_INASDetailInfo)getActivity()).getNASModel());
            customerPortal.setNasDisplay(((QBU_INASDetailInfo)getActivity()).getNASDisplay());
            customerPortal.setStationName(((QBU_INASDetailInfo)getActivity()).getStationName());
            customerPortal.setStationVersion(((QBU_INASDetailInfo)getActivity()).getStationVersion());
        }
        customerPortal.start(getContext());
        return true;
    }
}
