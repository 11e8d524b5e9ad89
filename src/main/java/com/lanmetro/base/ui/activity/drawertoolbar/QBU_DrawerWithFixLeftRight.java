/*
 * Extends the toolbar frame with a DrawerLayout whose left drawer is tracked by two flags.
 * mLeftDrawerLockedClosed is set by lockLeftDrawerClosed; mLeftDrawerFixed is recomputed by
 * applyFixMode from screen size and orientation. applyFixMode runs at creation, after each
 * configuration change and after each lock change, and updateDrawerIndicator follows so the home
 * button shows either the drawer icon or the back arrow. openLeftDrawer, onBackPressed and the
 * home button all read these flags, so through them a fixed drawer can't be closed and a locked
 * one can't be opened.
 */
package com.lanmetro.base.ui.activity.drawertoolbar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * A QBU_Toolbar inside a DrawerLayout with a left drawer (qbu_left_drawer) and a right drawer
 * (qbu_right_drawer). Unless enableSlideMenuManualControl(), the home button opens the left drawer
 * while no page is stacked (and goes back otherwise). On large screens in landscape the left
 * drawer can be fixed open beside the content (willFixSlideMenuDisplayOnLandscapeMode). The right
 * drawer starts locked when defaultOnRightDrawerLocked(); onDrawerOpened reports each drawer
 * opening (true) and closing (false) with its gravity.
 */
public abstract class QBU_DrawerWithFixLeftRight extends QBU_Toolbar {
    protected DrawerLayout mDrawerLayout = null;
    protected ViewGroup mLeftDrawer = null;
    protected ViewGroup mRightDrawer = null;
    protected ActionBarDrawerToggle mDrawerToggle = null;
    /**
     * Also blocks the fixed mode, so a drawer locked closed is never shown beside the content.
     */
    private boolean mLeftDrawerLockedClosed = false;
    /**
     * Whether applyFixMode last locked the drawer open beside the content. It is used to undo the
     * fixed layout only when actually leaving that mode.
     */
    private boolean mLeftDrawerFixed = false;

    /** A drawer was opened (true) or closed (false); gravity is Gravity.START or Gravity.END. */
    protected abstract void onDrawerOpened(int gravity, boolean isOpen);

    /** Whether the right drawer starts locked closed. */
    protected abstract boolean defaultOnRightDrawerLocked();

    /** True when the subclass opens and closes the drawers itself (no home-button toggle). */
    protected boolean enableSlideMenuManualControl() {
        return false;
    }

    @Override
    protected int getIdBaseFrameLayout() {
        return R.layout.qbu_drawer_frame;
    }

    @Override
    protected void onBaseFrameCreated(Bundle savedInstanceState) {
        super.onBaseFrameCreated(savedInstanceState);
        mDrawerLayout = findViewById(R.id.qbu_drawer_layout);
        mLeftDrawer = findViewById(R.id.qbu_left_drawer);
        mRightDrawer = findViewById(R.id.qbu_right_drawer);
        if (defaultOnRightDrawerLocked()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        }
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Any drawer view other than mRightDrawer is reported as Gravity.START.
                QBU_DrawerWithFixLeftRight.this.onDrawerOpened(drawerView == mRightDrawer ? Gravity.END : Gravity.START, true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                QBU_DrawerWithFixLeftRight.this.onDrawerOpened(drawerView == mRightDrawer ? Gravity.END : Gravity.START, false);
            }
        });
        if (!enableSlideMenuManualControl()) {
            // The toggle is bound to the toolbar only while the toolbar is visible. Otherwise the
            // action bar's home item drives it through onOptionsItemSelected.
            if (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.qbu_open_menu, R.string.qbu_close_menu);
            } else {
                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.qbu_open_menu, R.string.qbu_close_menu);
            }
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            // ActionBarDrawerToggle calls this listener when the drawer indicator is off, so the
            // back arrow performs a back press instead of opening the drawer.
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            mDrawerToggle.syncState();
        }
        // Runs after the toggle exists, so the fixed mode is applied to a fully set up drawer. The
        // indicator itself is synced later, in onPostCreate.
        applyFixMode();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the activity has restored its state, so the icon matches the drawer and the
        // back stack.
        updateDrawerIndicator();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        // Example: rotating a large tablet from portrait to landscape turns the fixed mode on. The
        // indicator is refreshed only when the fixed state actually changed.
        boolean wasFixed = mLeftDrawerFixed;
        applyFixMode();
        if (wasFixed != mLeftDrawerFixed) {
            updateDrawerIndicator();
        }
    }

    /** Keeps the left drawer closed and unopenable (true) or lets it open again (false). */
    public void lockLeftDrawerClosed(boolean lock) {
        // The flag is stored even before the layout exists, so an early lock still keeps
        // willFixSlideMenuDisplayOnLandscapeMode false once the frame is built.
        mLeftDrawerLockedClosed = lock;
        if (mDrawerLayout == null) {
            return;
        }
        if (lock) {
            // The drawer is closed without animation and then locked, so it can't be swiped open
            // again.
            mDrawerLayout.closeDrawer(Gravity.START, false);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        }
        applyFixMode();
        updateDrawerIndicator();
    }

    /** Whether the left drawer is shown fixed beside the content (large screen, landscape). */
    public boolean willFixSlideMenuDisplayOnLandscapeMode() {
        Configuration config = getResources().getConfiguration();
        // Example: a device whose screen size is SCREENLAYOUT_SIZE_LARGE or XLARGE gives true in
        // landscape. A normal phone in landscape, or any device in portrait, gives false.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return !mLeftDrawerLockedClosed
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void applyFixMode() {
        if (mDrawerLayout == null || mLeftDrawer == null) {
            return;
        }
        boolean fix = willFixSlideMenuDisplayOnLandscapeMode();
        View content = findViewById(R.id.qbu_drawer_content);
        if (content != null && content.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            // The content is pushed right by the drawer's layout width, so the fixed drawer
            // doesn't cover it.
            lp.leftMargin = fix ? mLeftDrawer.getLayoutParams().width : 0;
            content.setLayoutParams(lp);
        }
        if (fix) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.START);
            // A scrim of 0 keeps the content undimmed while the drawer stays open beside it.
            mDrawerLayout.setScrimColor(0);
        } else if (mLeftDrawerFixed) {
            mDrawerLayout.setDrawerLockMode(mLeftDrawerLockedClosed ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    : DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            mDrawerLayout.setScrimColor(0x99000000);
            mDrawerLayout.closeDrawer(Gravity.START, false);
        }
        mLeftDrawerFixed = fix;
    }

    public void openLeftDrawer(boolean open) {
        // A fixed drawer ignores both open and close requests; a drawer locked closed ignores only
        // open requests.
        if (mDrawerLayout == null || mLeftDrawerFixed) {
            return;
        }
        if (open && !mLeftDrawerLockedClosed) {
            mDrawerLayout.openDrawer(Gravity.START);
        } else if (!open) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /** The drawer indicator shows while no page is stacked; otherwise the back arrow. */
    protected void updateDrawerIndicator() {
        if (mDrawerToggle == null) {
            return;
        }
        // Example: with the drawer unlocked, not fixed and an empty back stack, the drawer icon
        // shows. With one stacked page, or with the drawer fixed or locked, the back arrow shows.
        boolean showDrawer = !mLeftDrawerLockedClosed && !mLeftDrawerFixed && getBackStackEntryCountFromMainContainer() == 0;
        mDrawerToggle.setDrawerIndicatorEnabled(showDrawer);
        if (!showDrawer && mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        mDrawerToggle.syncState();
    }

    @Override
    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        // Without a toggle, or with the left drawer locked, the base toolbar handles the up arrow
        // as usual.
        if (mDrawerToggle == null || mLeftDrawerLockedClosed) {
            super.setActionBarDisplayHomeAsUpEnabled(enabled);
            return;
        }
        // With the drawer: the back arrow for a stacked page, else the drawer indicator.
        mDrawerToggle.setDrawerIndicatorEnabled(!enabled && !mLeftDrawerFixed);
        if (mActionBar != null) {
            // Home stays displayed in either case; the toggle decides whether it draws the drawer
            // icon or the arrow.
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        mDrawerToggle.syncState();
    }

    @Override
    public void refreshActionBarTitleFromMainContainer() {
        super.refreshActionBarTitleFromMainContainer();
        // Each title refresh from the main container also rechecks the back stack for the
        // indicator.
        updateDrawerIndicator();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open, unfixed left drawer, then an open right drawer, and only
        // after that does a normal back press.
        if (mDrawerLayout != null && !mLeftDrawerFixed && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        }
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home item only while it shows the drawer icon. While the back
        // arrow shows, the press falls through to the base class.
        if (mDrawerToggle != null && mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
