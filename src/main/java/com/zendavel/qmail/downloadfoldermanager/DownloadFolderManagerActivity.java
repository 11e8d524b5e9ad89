/*
 * Hosts a file list fragment inside a drawer-layout activity that also owns a file-details drawer.
 * initMainFrameControl creates the FileListManagerFragment, sets its static isLogin flag to false
 * and places it in the main container. Back presses and the action-bar home button both go through
 * processBackPressed: the fragment gets the back key first, and the activity finishes only if the
 * fragment does not consume it. The drawer callbacks rebuild the options menu, and the drawer
 * queries map to the file-details drawer alone.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zendavel.qmail.R;
import com.zendavel.qmail.commonbase.FragmentCallback;

public class DownloadFolderManagerActivity extends AbstractFileDetailsDrawerLayoutActivity implements DrawerLayout.DrawerListener
        , FragmentCallback {
    /**
     * Created in initMainFrameControl, so it is null before that, which is why the back and column
     * code check it.
     */
    private FileListManagerFragment mFileListManagerFragment = null;

    /**
     * Empty FragmentCallback implementations: these requests from the fragment are accepted and
     * ignored on this screen.
     */
    @Override
    public void backToMainFragment(){

    }

    @Override
    public void updateSlideMenuUnreadCount(int menuId, int count) {

    }

    @Override
    public void onSwitchChildFragment(Fragment fragment) {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow uses the same path as the hardware back key, so the two behave alike.
        switch (item.getItemId()) {
            case android.R.id.home:
                return processBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected boolean processBackPressed(){
        // keyDownEvent gets the back key code with a null KeyEvent, so the fragment must not read
        // the event; true means the fragment consumed the press and the activity stays open.
        if(mFileListManagerFragment != null && mFileListManagerFragment.keyDownEvent(KeyEvent.KEYCODE_BACK, null)){
            return true;
        }
        // Reached only when there is no fragment or it declined the key; the method returns true
        // in both outcomes.
        finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mFileListManagerFragment = new FileListManagerFragment();
        // isLogin is static, so the value is shared by every FileListManagerFragment; it is set
        // before the fragment is placed in the container.
        FileListManagerFragment.isLogin = false;
        replaceFragmentToMainContainer(mFileListManagerFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected DrawerLayout.DrawerListener getDrawerListener(){
        // The base class gets this activity as its drawer listener, which routes the drawer
        // callbacks below here.
        return this;
    }

    @Override
    protected int getIdMainContentLayout(){
        return R.layout.activity_file_list_manager;
    }

    @Override
    protected int getIdMainContainerView(){
        return R.id.content_container;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Passes true to disableFileDetailsDrawerSlideOut once the drawer has closed, then
        // rebuilds the menu.
        disableFileDetailsDrawerSlideOut(true);
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public boolean isDrawersOpen() {
        // Only the file-details drawer counts toward the drawer state.
        return isFileDetailsDrawerOpen();
    }

    @Override
    public void closeDrawers() {
        openFileDetailsDrawer(false);
    }
    /**
     * Reads numColumns from the portrait or landscape grid style for the current orientation; a
     * style that omits the attribute gives the default of 4.
     */
    public int getGridViewNumColumns() {
        Configuration config = getResources().getConfiguration();
        TypedArray attrArray = null;

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            attrArray = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns, new int[]{android.R.attr.numColumns});
        } else { // landscape
            attrArray = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns_Landscape, new int[]{android.R.attr.numColumns});
        }
        int numColumns = attrArray.getInt(0, 4);
        // Recycled only after getInt has read the value, since the array must not be used after
        // recycle.
        attrArray.recycle();
        return numColumns;
    }

    private void changeGridViewNumColumns() {
        int numColumns = getGridViewNumColumns();
        // The grid is changed only for a positive count that differs from the current one, so an
        // unchanged value causes no relayout.
        if (numColumns > 0) {
            if (mFileListManagerFragment != null && mFileListManagerFragment.mGridView != null &&
                    mFileListManagerFragment.mGridView.getNumColumns() != numColumns) {
                mFileListManagerFragment.mGridView.setNumColumns(numColumns);
            }
        }
    }
}
