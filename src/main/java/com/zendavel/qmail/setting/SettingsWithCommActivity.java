/*
 * Hosts SettingsFragment and holds the server, station version and from_logining flag read from
 * the launching intent; the fragment reads the first two through getServer and getStationVersion.
 * onActivityResult dispatches on the request code to fragment methods for sign-out, refreshing the
 * account after login and pairing. All of the dispatch depends on settingsFragment having been set
 * by initMainFrameControl.
 */
package com.zendavel.qmail.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qmail.commonbase.BaseActionBarActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.debugtools.DebugToast;

public class SettingsWithCommActivity extends BaseActionBarActivity {
	private QCL_Server mSelServer = null;
	private Fragment settingsFragment = null;
    private String appVersion = "";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes select the action: 18 signs out, 16 refreshes the account view after a
		// login screen, and the notification-setting code pairs.
		switch (requestCode) {
			case 18: {
				if (resultCode == RESULT_OK) {
					try {
	                    // Defaults apply when no data comes back: accountInfo stays null and the
	                    // device is kept (true).
	                    String accountInfo = null;
	                    boolean isKeepDevice = true;
						if (data != null) {
	                        accountInfo = data.getStringExtra("ACCOUNT_INFO");
	                        isKeepDevice = data.getBooleanExtra("KEEP_LOGOUT_DEVICE", true);
	                    }
	                    ((SettingsFragment) settingsFragment).signoutQidAccount(accountInfo, isKeepDevice);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case 16: {
				Fragment fragment = getVisibleFragmentFromMainContainer();
				// The refresh runs only while the settings fragment is the visible one; the debug
				// toast below reports the result code either way.
				if ((fragment != null) && (fragment instanceof SettingsFragment)){
					if (settingsFragment != null) {
						((SettingsFragment) settingsFragment).getQidIconThread();
						((SettingsFragment) settingsFragment).updateQidAccountUI();
					}
				}
                if (resultCode == RESULT_OK) {
                    DebugToast.show(this, "QID Login Success!", Toast.LENGTH_LONG);
                } else {
                    DebugToast.show(this, "QID Login Failed!", Toast.LENGTH_LONG);
                }

				break;
			}
            // doPair is called whatever the result code is.
            case QCL_NotificationHelper.REQUEST_CODE_NOTIFICATION_SETTING: {
                ((SettingsFragment) settingsFragment).doPair();
                break;
            }
		}
	}

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);
		Bundle bundle = null;
		boolean isFromLogining = false;
		// Missing extras leave mSelServer null and isFromLogining false; getStringExtra returns
		// null when the key is absent, so appVersion can become null despite its "" default.
		Intent intent = getIntent();
		if(intent != null){
			mSelServer = intent.getParcelableExtra("server");
            appVersion = intent.getStringExtra("StationVersion");
			isFromLogining = intent.getBooleanExtra("from_logining", false);
		}
		// Only the from_logining flag reaches the fragment through its arguments; the server and
		// version stay on the activity.
		bundle = new Bundle();
		bundle.putBoolean("from_logining", isFromLogining);
		settingsFragment = new SettingsFragment();
		settingsFragment.setArguments(bundle);
		replaceFragmentToMainContainer(settingsFragment);
		setActionBarDisplayHomeAsUpEnabled(true);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The Up arrow is turned on again after the base back handling runs.
		setActionBarDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public QCL_Server getServer() {
		return mSelServer;
	}

    public String getStationVersion() {
        return appVersion;
    }

    @Override
	protected boolean processBackPressed() {
		return false;
	}
}
