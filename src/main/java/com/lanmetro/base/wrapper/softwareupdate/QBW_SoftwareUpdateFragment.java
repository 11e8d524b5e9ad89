/*
 * Shows the installed version, the latest known version and an update button. onViewCreated binds
 * the views and either trusts the version from getNewVersion or calls checkForUpdate.
 * checkForUpdate runs the blocking QBW_SoftwareUpdateManager.checkSoftwareUpdate on a worker
 * thread and hands the status and latest version to showResult on the UI thread.
 */
package com.lanmetro.base.wrapper.softwareupdate;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.R;

/**
 * The software update page: the installed and the latest version, a check and the update
 * button. The app may give the name shown (getApplicationName, "" for the app's label) and the
 * latest version it already knows (getNewVersion, null to ask the update service).
 */
public abstract class QBW_SoftwareUpdateFragment extends QBU_BaseFragment {

    private TextView mStatusText = null;
    private TextView mLatestText = null;
    private Button mCheckButton = null;
    private Button mUpdateButton = null;

    protected abstract String getApplicationName();

    protected abstract String getNewVersion();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbw_software_update;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        String name = getApplicationName();
        // An empty or null name is replaced by the app label from the package manager.
        if (TextUtils.isEmpty(name)) {
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        ((TextView) view.findViewById(R.id.qbw_update_app_name)).setText(name);
        ((TextView) view.findViewById(R.id.qbw_update_current_version)).setText(
                getString(R.string.qbw_current_version, QBW_SoftwareUpdateManager.getInstalledVersion(context)));
        mLatestText = view.findViewById(R.id.qbw_update_latest_version);
        mStatusText = view.findViewById(R.id.qbw_update_status);
        mCheckButton = view.findViewById(R.id.qbw_update_check);
        mUpdateButton = view.findViewById(R.id.qbw_update_button);
        mCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate();
            }
        });
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QBW_SoftwareUpdateManager.openUpdatePage(v.getContext());
            }
        });
        String known = getNewVersion();
        // A known version is shown as an available update without any network check.
        if (!TextUtils.isEmpty(known)) {
            showResult(QBW_SoftwareUpdateManager.STATUS_UPDATE_AVAILABLE, known);
        } else {
            checkForUpdate();
        }
    }

    private void checkForUpdate() {
        final Context context = getContext();
        // getContext is null when the fragment is not attached; nothing is checked then.
        if (context == null) {
            return;
        }
        mStatusText.setText(R.string.qbw_checking_update);
        // The button stays disabled until showResult runs, so each click gives one check.
        mCheckButton.setEnabled(false);
        // The worker thread holds the application context, not the activity.
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                // Passing "" makes the manager compare against the installed version.
                final int status = QBW_SoftwareUpdateManager.checkSoftwareUpdate(appContext, "");
                final String latest = QBW_SoftwareUpdateManager.getLatestVersion();
                // A null activity means the fragment was detached, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because the fragment may be removed
                        // between the post and the run.
                        if (isAdded()) {
                            showResult(status, latest);
                        }
                    }
                });
            }
        }.start();
    }

    private void showResult(int status, String latestVersion) {
        mCheckButton.setEnabled(true);
        // An empty latest version leaves the earlier latest-version text as it was.
        if (!TextUtils.isEmpty(latestVersion)) {
            mLatestText.setText(getString(R.string.qbw_latest_version, latestVersion));
            mLatestText.setVisibility(View.VISIBLE);
        }
        // The update button is visible only for STATUS_UPDATE_AVAILABLE.
        mUpdateButton.setVisibility(status == QBW_SoftwareUpdateManager.STATUS_UPDATE_AVAILABLE ? View.VISIBLE : View.GONE);
        if (status == QBW_SoftwareUpdateManager.STATUS_UPDATE_AVAILABLE) {
            mStatusText.setText(getString(R.string.qbw_update_available, latestVersion));
        } else if (status == QBW_SoftwareUpdateManager.STATUS_UP_TO_DATE) {
            mStatusText.setText(R.string.qbw_up_to_date);
        } else {
            // Any other status, STATUS_FAILED included, shows the failure text.
            mStatusText.setText(R.string.qbw_update_check_failed);
        }
    }
}
