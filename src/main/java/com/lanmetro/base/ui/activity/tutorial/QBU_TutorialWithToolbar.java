package com.lanmetro.base.ui.activity.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The first-run tutorial as a screen of its own: shows getTutorialFragment() in the main
 * container, without an action bar.
 */
public abstract class QBU_TutorialWithToolbar extends QBU_Toolbar {

    protected abstract Fragment getTutorialFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        if (mActionBar != null) {
            mActionBar.hide();
        }
        Fragment fragment = getTutorialFragment();
        if (fragment == null) {
            return false;
        }
        replaceFragmentToMainContainer(fragment);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
