/*
 * Toolbar activity that hosts NasFileListFragment screens for the server passed in the launching
 * intent's "server" extra. The first fragment gets that intent with the root-list flag set, and
 * the shared folder path in CommonResource is reset to empty. goToSelectFolder pushes a deeper
 * fragment built from a new intent carrying the server and the joined path. jumpToSelectFolder
 * pops fragments to return to an earlier folder.
 */
package com.zendavel.qmail.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.LinkedList;

//---------------------------------------------------------------------------------------
public class NasFileListActivity extends QBU_Toolbar {
    /**
     * Argument keys read by NasFileListFragment: KEY_INTENT carries the intent with server and
     * path extras, and KEY_DO_ROOT_LIST marks whether to list the root.
     */
    public static final String KEY_ACCOUNT_ID = "AccountId";
    public static final String KEY_DO_ROOT_LIST = "DoRootList";
    public static final String KEY_INTENT = "Intent";

    protected QCL_Server mSelServer = null;


    //---------------------------------------------------------------------------------------
    public NasFileListActivity() {
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected int getIdMainContentLayout() {
        return R.layout.layout_main_fragment_with_more_control;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected int getIdMainContainerView() {
        return R.id.content_container;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // Kept so getServer can hand the same server to hosted fragments and to the intents built
        // in goToSelectFolder.
        mSelServer = getIntent().getParcelableExtra("server");;

        NasFileListFragment fragment = new NasFileListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_INTENT, getIntent());
        args.putBoolean(KEY_DO_ROOT_LIST, true);
        // Clears the shared folder path before the root fragment is added, so listing starts at
        // the root.
        CommonResource.setCurrentFolderPath(new LinkedList<String>());
        fragment.setArguments(args);

        replaceFragmentToMainContainer(fragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected boolean processBackPressed() {
        return false;
    }

    //---------------------------------------------------------------------------------------
    public QCL_Server getServer() {
        return mSelServer;
    }

    //---------------------------------------------------------------------------------------
    public void jumpToSelectFolder(int counter) {
        // Pops the main fragment's back stack once per step. A counter of 2, for example, returns
        // two folders up, and zero or less does nothing.
        if (mMainFrameFragment != null && counter > 0) {
            for (int i=0; i<counter; i++) {
                popFragmentBackStackFromParentFragment(mMainFrameFragment);
            }
        }
        setActionBarDisplayHomeAsUpEnabled(true);
    }

    //---------------------------------------------------------------------------------------
    public void hideAllMenuItems(Menu menu) {
        if (menu != null && menu.size() > 0) {
            for (int i=0; i<menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
        }
    }

    //---------------------------------------------------------------------------------------
    public void goToSelectFolder(LinkedList<String> mycurrentfolderpath,int counter) {
        String tempstring = "";
        try {
            // Segments are joined with no separator, so ["a", "b"] becomes "ab"; any separator
            // must already be part of the segments. A null list fails in this loop and reaches the
            // catch, which only logs it.
            for (int i=0; i<mycurrentfolderpath.size(); i++) {
                tempstring += mycurrentfolderpath.get(i);
            }

            if (mycurrentfolderpath != null) {
                // The shared folder path is updated before the new fragment is added, so that
                // fragment sees the same segments that were joined into "current_folder_path".
                CommonResource.setCurrentFolderPath(mycurrentfolderpath);
                Intent myintent = new Intent();
                myintent.putExtra("server", mSelServer);
                myintent.putExtra("current_folder_path", tempstring);


                Bundle args = new Bundle();
                args.putParcelable(KEY_INTENT, myintent);
                // false tells the new fragment to list the folder named in its intent instead of
                // the root.
                args.putBoolean(KEY_DO_ROOT_LIST, false);

                NasFileListFragment fragment = new NasFileListFragment();
                fragment.setArguments(args);
                addFragmentToMainContainer(fragment, true);
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
    }
}
