/*
 * Hosts the upload file list screen in a toolbar activity and handles the result of the folder
 * permission picker. Setup puts a new UploadFilesListFragment in the main container and shows an
 * up button with the upload title. When the picker returns, the chosen URI is turned into a path.
 * An accepted path becomes the download folder and the visible list fragment is told to continue;
 * otherwise a toast names the folder that is required. The grid column count is read from style
 * resources chosen by orientation and by the static PIN_THE_LEFT_PANEL flag.
 */
package com.zendavel.qmail.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qmail.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;

public class UploadFilesActivity extends QBU_Toolbar {
    /**
     * Static, so it is shared by all instances; it only decides which landscape style
     * getGridViewNumColumns reads.
     */
    public static boolean PIN_THE_LEFT_PANEL = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        replaceFragmentToMainContainer(new UploadFilesListFragment());
        mActionBar = getSupportActionBar();
        // getSupportActionBar can return null when the theme has no action bar, so the title and
        // up button setup is skipped then.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.upload);
        }
        changeGridViewNumColumns();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102: result of the document tree (folder permission) picker
        if (requestCode == QBW_ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_FOLDER) {
            // A null intent skips all handling, so no dialog is closed and no toast is shown.
            if (data != null) {
                String selectedFolderPath = "";
                // If resolving or formatting throws, the path stays empty or unformatted and still
                // goes on to the permission check below.
                try {
                    selectedFolderPath = QCL_SAFFunc.getAbsolutePath(this, data.getData(), true);
                    selectedFolderPath = QBW_ChooseFolderWithPermission.formatDir(selectedFolderPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (QBW_ChooseFolderWithPermission.isPermissionChooseTargetFolder(selectedFolderPath)) {
                    QBW_ChooseFolderWithPermission.setAsDownloadFolderPath(this, selectedFolderPath);
                    QBW_ChooseFolderWithPermission.shouldSetDocumentFolderPermission(this, requestCode, resultCode, data);
                    QBU_DialogMgr.getInstance().closeDialog();
                    // Only a visible UploadFilesListFragment is told to continue; any other
                    // fragment is left alone.
                    Fragment fragment = getVisibleFragmentFromMainContainer();
                    if (fragment instanceof UploadFilesListFragment) {
                        UploadFilesListFragment uploadFilesListFragment = (UploadFilesListFragment) fragment;
                        uploadFilesListFragment.initAfterFolderPermissionGranted();
                    }
                } else {
                    QBU_DialogMgr.getInstance().closeDialog();
                    Toast.makeText(this, getString(R.string.permission_folder_not_get, QBW_ChooseFolderWithPermission.getPermissionChooseFolder()), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeGridViewNumColumns();
    }

    private void changeGridViewNumColumns() {
        getGridViewNumColumns();
    }

    public int getGridViewNumColumns() {
        TypedArray typedArray = null;
        // Any orientation other than portrait, including undefined, uses one of the landscape
        // styles.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            typedArray = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns, new int[]{android.R.attr.numColumns});
        } else {
            if (PIN_THE_LEFT_PANEL) {
                typedArray = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns_Landscape_PinLeftDrawer, new int[]{android.R.attr.numColumns});
            } else {
                typedArray = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns_Landscape_LeftDrawerClose, new int[]{android.R.attr.numColumns});
            }
        }
        // Falls back to 4 columns when the chosen style has no numColumns value; recycle releases
        // the array once it has been read.
        int numColumns = typedArray.getInt(0, 4);
        typedArray.recycle();
        return numColumns;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.layout_main_fragment_with_more_control;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.content_container;
    }
}
