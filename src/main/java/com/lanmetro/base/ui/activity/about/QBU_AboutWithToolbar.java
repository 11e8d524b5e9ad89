/*
 * Activity that puts the subclass's about fragment into the main container, titled "about" and
 * with the back arrow shown.
 */
package com.lanmetro.base.ui.activity.about;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The about screen: shows getAboutFragment() with a back button.
 */
public abstract class QBU_AboutWithToolbar extends QBU_Toolbar {

    protected abstract Fragment getAboutFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.qbu_about);
        }
        Fragment fragment = getAboutFragment();
        // Without a fragment, setup stops here and reports false, after the title has already been
        // set.
        if (fragment == null) {
            return false;
        }
        replaceFragmentToMainContainer(fragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
