/*
 * Shows file details in a side drawer inside a DrawerLayout and owns the FileDetailsController
 * that fills it. notifyFileInfoClick builds a controller for the chosen file and then opens the
 * drawer, which unlocks it. Closing the drawer through openFileDetailsDrawer(false) locks it again
 * and releases the controller. The controller follows the activity's resume, pause and destroy
 * callbacks. Subclasses supply the drawer listener and decide how every drawer is closed and
 * reported open; Home and Back close open drawers before any default handling.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zendavel.qmail.R;
import com.zendavel.qmail.commonbase.BaseActionBarActivity;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

public abstract class AbstractFileDetailsDrawerLayoutActivity extends BaseActionBarActivity
{
    protected DrawerLayout mDrawerLayoutContainer = null;
    protected View mFileDetailsDrawerView = null;
    protected FileDetailsController mFileDetailsController = null;

    public AbstractFileDetailsDrawerLayoutActivity()
    {}

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState)
    {
        super.initMainFrameControl(savedInstanceState);
        // Both views must be found before the lock call below, because
        // disableFileDetailsDrawerSlideOut returns early while either one is null.
        mDrawerLayoutContainer = findViewById(R.id.drawer_layout_container);
        mFileDetailsDrawerView = findViewById(R.id.file_details_drawer_container);

        // The details drawer starts locked closed, so it cannot be swiped open until a file's
        // details are requested.
        disableFileDetailsDrawerSlideOut(true);

        // When the subclass returns null, the container keeps whatever listener it already had.
        if (getDrawerListener() != null)
            mDrawerLayoutContainer.setDrawerListener(getDrawerListener());

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mFileDetailsController != null)
        {
            mFileDetailsController.release();
            // Clearing the field stops any later onResume or onPause from reaching a released
            // controller.
            mFileDetailsController = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mFileDetailsController != null)
            mFileDetailsController.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mFileDetailsController != null)
            mFileDetailsController.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home is consumed only when a drawer is open; otherwise the break passes it to
                // the superclass.
                if (isDrawersOpen())
                {
                    closeDrawers();
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (isDrawersOpen())
            closeDrawers();
        else
            super.onBackPressed();
    }

    public boolean isFileDetailsDrawerOpen()
    {
        // Before initMainFrameControl runs, or when the layout has no details drawer, it reports
        // closed.
        if (mFileDetailsDrawerView == null)
            return false;

        return mDrawerLayoutContainer.isDrawerOpen(mFileDetailsDrawerView);
    }

    public void openFileDetailsDrawer(boolean open)
    {
        if (mDrawerLayoutContainer == null || mFileDetailsDrawerView == null)
        {
            return;
        }
        else
        {
            // Unlocks while open and locks when closing; locking also releases the current
            // controller.
            disableFileDetailsDrawerSlideOut(!open);
            if (open == false)
                mDrawerLayoutContainer.closeDrawer(mFileDetailsDrawerView);
            else
            {
                // The drawer view must be a ScrollView for these casts; both scroll calls put the
                // new file's details back at the top.
                mDrawerLayoutContainer.openDrawer(mFileDetailsDrawerView);
                ((ScrollView) mFileDetailsDrawerView).fullScroll(View.FOCUS_UP);
                ((ScrollView) mFileDetailsDrawerView).pageScroll(View.FOCUS_UP);
            }
        }
    }

    public void disableFileDetailsDrawerSlideOut(boolean disable)
    {
        if (mDrawerLayoutContainer == null || mFileDetailsDrawerView == null)
            return;

        // Locking discards the current controller; unlocking keeps the one just built.
        if (disable && mFileDetailsController != null)
        {
            mFileDetailsController.release();
            mFileDetailsController = null;
        }
        // A disable value of true gives LOCKED_CLOSED and false gives UNLOCKED, applied only to
        // the details drawer and not to other drawers in the container.
        int drawerLockMode = disable ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
        mDrawerLayoutContainer.setDrawerLockMode(drawerLockMode, mFileDetailsDrawerView);
    }

    public void notifyFileInfoClick(boolean isFinder, int fileIndex, QCL_FileItem fileItem, Drawable fileIconDrawable, QCL_Server server, QCL_Session session)
    {
        if (mDrawerLayoutContainer == null || mFileDetailsDrawerView == null)
            return;

        // The new controller replaces the old one without releasing it here; the old one was
        // released when the drawer last closed.
        mFileDetailsController = FileDetailsController.build(this, mFileDetailsDrawerView, isFinder, fileIndex, fileItem, fileIconDrawable, server, session);
        // Opening also unlocks the drawer, so the user can swipe it shut once it is showing.
        openFileDetailsDrawer(true);
    }

    protected abstract DrawerLayout.DrawerListener getDrawerListener();

    public abstract void closeDrawers();

    public abstract boolean isDrawersOpen();
}
