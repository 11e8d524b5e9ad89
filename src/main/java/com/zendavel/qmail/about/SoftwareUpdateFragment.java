/*
 * Fills in QBW_SoftwareUpdateFragment with no-op hooks: no options menu, no subtitle, and no work
 * on configuration change, teardown or back press.
 */
package com.zendavel.qmail.about;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateFragment;

public class SoftwareUpdateFragment extends QBW_SoftwareUpdateFragment {
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void deinit() {

    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // Reports setup as successful without touching rootView.
        return true;
    }

    @Override
    protected String getApplicationName() {
        return "";
    }

    @Override
    protected String getNewVersion() {
        // No new version is ever reported, and getApplicationName gives an empty name.
        return null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }
}
