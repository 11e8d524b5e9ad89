/*
 * Hosts NotificationsFragment and routes the action bar Up button to the fragment's own back
 * handling, so Up also gets the unsaved-changes check.
 */
package com.zendavel.qmail.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zendavel.qmail.commonbase.BaseActionBarActivity;
import com.lanmetro.debugtools.DebugLog;

public class NotificationsWithCommActivity extends BaseActionBarActivity {

    Fragment notificationsFragment = null;

    @Override
    protected boolean processBackPressed() {
        DebugLog.log("processBackPressed() called");
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is passed to the fragment, which either finishes the activity or shows the discard
        // dialog. It returns false only if the fragment has not been created yet.
        if (id == android.R.id.home) {
            if (notificationsFragment == null) {
                return false;
            }
            ((NotificationsFragment)notificationsFragment).processBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("requestCode = " + requestCode + "resultCode = " + resultCode + "data = " + data);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        // A new fragment is built on each init and kept so that Up can reach it.
        notificationsFragment = new NotificationsFragment();
        replaceFragmentToMainContainer(notificationsFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }
}
