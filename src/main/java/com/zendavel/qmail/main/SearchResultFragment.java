/*
 * Shows mail matching a search built in SearchFragment, reusing the list behaviour of
 * EmailListFragment. The query, filter object, status filter and folder scope arrive through the
 * constructor, are also saved as fragment arguments, and are read back in onCreate. onCreate also
 * loads the account ID, the account e-mail and the selected folder name from shared preferences.
 * setEmailList turns each list load into a QmailServiceManager search call, and onHiddenChanged
 * refills the list from the search cache when the fragment comes back into view.
 */
package com.zendavel.qmail.main;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSSearchFilterEntry;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

import org.openintents.filemanager.util.CommonUtils;

public class SearchResultFragment extends EmailListFragment {
    private Context mContext = null;
    private Fragment mFragment = null;
    private String folderName = "";
    private int accountID;
    private MMSAccountFolderInfo mAcountFolderInfo;

    private MMSSearchFilterEntry mFilterEntry = new MMSSearchFilterEntry();
    private int mFilterFolderType = 1;
    private String mFilterString = "";
    String accountName = "";

    /**
     * The no-argument constructor keeps the field defaults until onCreate reads back the
     * arguments that the other constructor stored, as when the system re-creates the fragment.
     */
    public SearchResultFragment() {
    }

    /**
     * The same values also go into the arguments bundle under the keys that onCreate reads back.
     */
    public SearchResultFragment(int filterType, String filterString, MMSSearchFilterEntry filterEntry, int folderType) {
        super();
        this.mFilterType = filterType;
        this.mFilterString = filterString;
        this.mFilterEntry = filterEntry;
        this.mFilterFolderType = folderType;
        Bundle args = new Bundle();
        args.putInt("filterType", filterType);
        args.putString("filterString", filterString);
        args.putSerializable("filterEntry", filterEntry);
        args.putInt("filterFolderType", folderType);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments, when present, override whatever the constructor set; without them the field
        // defaults stay, for example mFilterFolderType 1 and an empty query.
        if (getArguments() != null) {
            mFilterType = getArguments().getInt("filterType");
            mFilterString = getArguments().getString("filterString");
            mFilterEntry = (MMSSearchFilterEntry) getArguments().getSerializable("filterEntry");
            mFilterFolderType = getArguments().getInt("filterFolderType");
        }
        mContext = getActivity();
        accountName = CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_ID);
        mFragment = this;
        accountID = CommonUtils.getSharedPreferenceIntValue(mContext, SystemConfig.KEY_ACCOUNT_ID);
        folderName = CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_SELECTED_FOLDER_NAME);
        // Folder info comes only from a MainNavigationDrawerActivity host; any other host leaves
        // mAcountFolderInfo null.
        if (mContext instanceof MainNavigationDrawerActivity) {
            MainNavigationDrawerActivity act = (MainNavigationDrawerActivity) mContext;
            mAcountFolderInfo = act.getAccountFolderInfo(accountID);
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.search_result);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // The search action from the inherited menu is hidden on the results screen; findItem
        // returns null when the menu lacks that item, hence the check.
        MenuItem item = menu.findItem(R.id.action_search);
        if(null != item) {
            item.setVisible(false);
        }
    }

    @Override
    protected void showMoreMenu(View view, QBU_BaseFragment frag) {
        // Always passes this fragment, whatever the frag argument is.
        super.showMoreMenu(view, this);
    }

    @Override
    protected void setEmailList(int start, int end, int currentZoneType, boolean forceRefresh, IQmailServiceListener notifyListener) {
        // The adapter gets the folder info before the query runs; the value may be null if the
        // host was not a MainNavigationDrawerActivity.
        if (mEmailListAdapter != null) {
            mEmailListAdapter.setAcountFolderInfo(mAcountFolderInfo);
        }

        // The start and end bounds, zone type, refresh flag and listener pass through unchanged,
        // alongside every filter value.
        QmailServiceManager.getInstance(mContext).searchMailList(currentZoneType, mFolderName, mFilterType, mFilterString, mFilterEntry, mFilterFolderType, start, end, forceRefresh, notifyListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            try {
                // Reads cached results without a new request; the count argument is mPage * 100,
                // so page 3 asks for 300. If anything throws, it is only logged, the list keeps
                // its contents and the title is not refreshed.
                MMSMailInfo mailList = QmailServiceManager.getInstance(mContext).getSearchCacheMailList(mSelServer.getUniqueID(), accountID, mFolderName,
                        mFilterType, mFilterEntry, mFilterString, mFilterFolderType, mPage * 100, CommonResource.getCurrentZoneType(mContext));
                if (mailList != null) {
                    updateMailEntryList(mailList.getMailList());
                }
                refreshActionBarTitle();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * 0 means all folders, 1 the current folder, and 2 the current folder with its subfolders, as
     * SearchFragment sets it.
     */
    public int getFilterFolderType() {
        return mFilterFolderType;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }
    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.search_result_fragment;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }
}
