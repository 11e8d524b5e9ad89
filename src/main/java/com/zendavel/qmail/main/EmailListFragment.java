/*
 * Shows one mail folder of the selected account as a swipeable, paged list and lets the user
 * compose, search, filter, refresh and act on mails one at a time (swipe buttons and popups) or in
 * a multi-select action bar. Lists arrive from QmailServiceManager.queryMailList through two
 * listeners: one replaces the list on first load, filter change and refresh, the other on
 * load-more pages. Both post their work to the UI thread and share mMailEntryList with
 * EmailListAdapter. Delete, archive, restore, mark and move each collect the selected entries and
 * call MailStationAPI in an AsyncTask; the local cache is changed only after the server reports
 * success (offline read marks excepted), then rows are removed or updated and single-pick mode
 * returns. Account validation prompts, their activity result and a token-saving task are handled
 * here, as is a 60 second pull-to-refresh timeout on a Handler; after deinit sets mFlagTerminated,
 * late list callbacks make no list changes.
 */
package com.zendavel.qmail.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMValidateResult;
import com.zendavel.qmail.R;
import com.zendavel.qmail.adapter.EmailListAdapter;
import com.zendavel.qmail.adapter.SelectFolderAdapater;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.ConnectionHelper;
import com.zendavel.qmail.common.ListComparator;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.common.SimpleDividerItemDecoration;
import com.zendavel.qmail.commonbase.FragmentCallback;
import com.zendavel.qmail.commonbase.QmailFragmentInterface;
import com.zendavel.qmail.model.OnLoadMoreListener;
import com.zendavel.qmail.setting.SystemConfig;
import com.zendavel.qmail.validate.MailAccountValidateActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeRecyclerView;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.openintents.filemanager.util.CommonUtils;

/**
 * Acts as the adapter's click and long-click listener and as the click listener for the action
 * image buttons; the QmailFragmentInterface methods processBackPressed and refreshFragment let the
 * host activity drive back handling and reloads.
 */
public class EmailListFragment extends QBU_BaseFragment implements EmailListAdapter.OnItemLongClickListener, EmailListAdapter.OnItemClickListener, View.OnClickListener, QmailFragmentInterface {
    /**
     * Used as the menu item order in the swipe-more popup and read back with getOrder to tell
     * which option was chosen, so the four values must stay distinct.
     */
    private static final int SWIPE_OPTION_MOVE = 0;
    private static final int SWIPE_OPTION_MARK_FLAG = 1;
    private static final int SWIPE_OPTION_MARK_SEEN = 2;
    private static final int SWIPE_OPTION_MARK_RESTORE = 3;
    /**
     * Message code for mHandler; it is sent delayed when a pull-to-refresh starts and removed when
     * the refresh ends, so it fires only if no result came within the delay.
     */
    private static final int MESSAGE_SWIPE_REFRESH_TIMEOUT = 1;
    /**
     * Format that wraps a server error string in brackets on its own line before it is inserted
     * into a validation error message.
     */
    private static final String EMAIL_SERVER_RETURN_ERROR = "[%s]\n";
    /**
     * actionType values for MoveMail; the trash value switches the progress and result texts to
     * delete wording and makes the task narrow the selection to its own mails before removing
     * rows.
     */
    public static final int MOVE_MAIL_TO_TARGET_FOLDER = 1;
    public static final int MOVE_MAIL_TO_TRASH_FOLDER = 2;
    /**
     * Separator placed between the account name and the folder title by formatTitleString.
     */
    public static String forwardSlashString = " - ";
    /**
     * Folder names compared case-insensitively in init and showMultiSelectMode, and exactly in
     * getMultiSelectIconVisibility, to hide the archive actions when the current folder is already
     * an archive folder.
     */
    public static final String MENU_ITEM_FILTER_NAME_ARCHIVED = "Archived";
    public static final String MENU_ITEM_FILTER_NAME_ARCHIVE = "Archive";
    /**
     * Folder name that, besides the account's own trash folder, sends a mail to permanent deletion
     * in doDeleteAction; the match ignores case.
     */
    public static final String ACTION_DELETE_MAIL_FROM_TRASH_FOLDER = "Trash";
    /**
     * Static, so the value is shared by every instance; showSwitchBackupInfo shows a toast for 0
     * or 1 and then resets it, so each switch is announced at most once.
     */
    protected static int mShowSwitchBackupInstantMode = -1;//-1: dismiss, 0:instant, 1:backup
    /**
     * Request code for MailAccountValidateActivity, matched again in onActivityResult.
     */
    private static int REQUEST_CODE_VALIDATE = 201;
    /**
     * Drawable ids picked by setReadActionIcon and setFlagActionIcon; they stay 0 until a
     * selection has been counted.
     */
    private int mIconMultiSelectSeen = 0;
    private int mIconMultiSelectFlag = 0;
    /**
     * Switched by showMultiSelectMode and showSingleMode; its ordinal is what the adapter receives
     * as its mode.
     */
    private PickMode mCurrentPickMode = PickMode.MODE_SINGLE_PICK;
    private Context mContext;
    private Activity mActivity;
    private Fragment mFragment;
    private FloatingActionButton mBtnComposeEmail;
    private FragmentCallback mFragmentCallback = null;
    private SwipeRefreshLayout mRefreshMailListLayout;
    private RecyclerView mEmailListView;
    private LinearLayoutManager mLayoutManager;
    private TextView mNoNetworkInfoTextView;
    private TextView mValidateInfoTextView;
    private boolean mIsLoading = true;
    private boolean mIsSwipviewOpen;
    /**
     * Server taken from the host activity in init; every API call and cache query uses it.
     */
    protected QCL_Server mSelServer = null;
    /**
     * Created in init only when a server exists; when it is null the server actions in the tasks
     * below return false.
     */
    protected MailStationAPI mMailStationAPI = null;
    /**
     * Overwritten by every background task when it acquires a session before its server call.
     */
    protected QCL_Session mSession = null;
    /**
     * One controller pair per fragment, shared by every task for session acquisition and for
     * cancelling HTTP calls.
     */
    protected QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    protected QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    /**
     * Next page to request; reset to 1 on refresh and filter, and set to the returned page plus
     * one after each non-cached result.
     */
    protected int mPage = 1;
    /**
     * Adapter over mMailEntryList; it also holds the stored selection values and the loading flag
     * that many methods here consult.
     */
    protected EmailListAdapter mEmailListAdapter;
    private RelativeLayout mEmptyRelativeLayout;
    /**
     * Backing list given to EmailListAdapter in init; the adapter reads this same object, so it is
     * cleared and refilled in place and never replaced. While the adapter is loading, a null entry
     * at its end stands for the load-more progress row.
     */
    private List<MMSMailEntry> mMailEntryList = null;
    /**
     * mMailListCount is the total reported by the last result, mTotalMailCount the folder item
     * count read from the cache database; onLoadMore compares the two.
     */
    private int mMailListCount = 0;
    private int mTotalMailCount = 0;
    /**
     * True from the start of a pull-to-refresh until a result, a hide-refresh signal or the
     * timeout ends it; while true, multi-select cannot start.
     */
    private boolean mIsRefreshing = false;
    /**
     * Folder shown and queried; read from shared preferences in init and used for cache lookups
     * and local updates.
     */
    protected String mFolderName = "";
    /**
     * Folder title for the action bar; when empty, formatTitleString falls back to the inbox
     * string.
     */
    public String mTitleString = "";
    private String mAccountName = "";
    private View mRootView = null;
    /**
     * Action bar of multi-select; null outside it, and cleared in onDestroyActionMode when the
     * stored bar closes.
     */
    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    /**
     * Whether the last select-all tap selected every row; it flips on each tap.
     */
    private boolean mIsSelectAll;
    /**
     * Captured on entering multi-select so showSingleMode can restore the scroll position only
     * when the list length has not changed meanwhile.
     */
    private int mLastMailListCount = 0;
    private int mLastVisibleItemPosition = 0;
    /**
     * Action buttons in the content layout; each forwards its tap to onClick.
     */
    private ImageView mIvAtionMove = null;
    private ImageView mIvActionDelete = null;
    private ImageView mIvActionArchive = null;
    private ImageView mIvActionFlag = null;
    private ImageView mIvActionSeenStatus = null;
    private ImageView mIvActionDeleteStatus = null;
    /**
     * Set by showMarkType from the selection: mixed read or flag states make the buttons open a
     * popup asking which way to mark, and mixDeleteFlag enables the restore icon when any selected
     * mail is deleted.
     */
    private boolean mixReadFlag = false;
    private boolean mixFlaggedFlag = false;
    private boolean mixDeleteFlag = false;
    /**
     * Filter value passed with every list query; chosen from the zone's value array in
     * showFilterSubMenu.
     */
    protected int mFilterType = 0;
    /**
     * True while multi-select has a non-empty selection; getMultiSelectIcon picks enabled or
     * disabled icons from it.
     */
    private boolean mIsMutliSelectActive = false;
    /**
     * Action applied when the flag or read button is tapped for a uniform selection; the setters
     * make it the opposite of the selected mails' current state.
     */
    private String mCurrentFlagAction = "unflagged";
    private String mCurrentReadAction = "unread";
    /**
     * Account whose mails are shown; reread from preferences on refresh and in refreshFragment.
     */
    private int mAccountID;
    /**
     * Set in deinit; list callbacks arriving later return without touching the list, only ending a
     * running refresh.
     */
    private boolean mFlagTerminated = false;
    /**
     * Comparator that sortMailListByDate applies after each full-list result.
     */
    private ListComparator mListCmp = new ListComparator(1, 32);
    /**
     * Listener for first-page loads, filter changes and refreshes; each result replaces the whole
     * list. Its callbacks post view work through runOnUiThread, so it runs on the UI thread
     * wherever the service calls them from.
     */
    private IQmailServiceListener mQueryMailListListener = new IQmailServiceListener.IQmailQueryMailListListener() {
        @Override
        public void onTaskStart() {
            // Clears the adapter's loading flag at the start of a full-list query, so getLoading
            // checks in refresh and onLoadMore are not held by an earlier load-more state.
            mEmailListAdapter.setLoading(false);
        }

        @Override
        public void onTaskComplete(boolean isFromCache, Object listItem, int page, int requestUIDAttached) {
            // Everything below touches views and the list the adapter reads, so it runs on the UI
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateNoNetworkInfo();
                        // Announces a pending backup or instant switch with every full-list
                        // result, cached ones included.
                        showSwitchBackupInfo();
                        // After deinit the result is dropped; only a running refresh is ended so
                        // the spinner stops and the timeout message is removed.
                        if (mFlagTerminated) {
                            if (mIsRefreshing) {//while refresh is in process destroy page
                                mIsRefreshing = false;
                                mEmailListAdapter.setLoading(false);
                                mRefreshMailListLayout.setRefreshing(false);
                                mHandler.removeMessages(MESSAGE_SWIPE_REFRESH_TIMEOUT);
                            }
                            return;
                        }
                        MMSMailInfo mailInfo = (MMSMailInfo) listItem;
                        try {
                            // A null result shows the empty notice and hides the list; a result
                            // whose total is zero leaves the current views as they are.
                            if (mailInfo == null || mailInfo.getTotal() == 0) {
                                if (mailInfo == null) {
                                    mEmptyRelativeLayout.setVisibility(View.VISIBLE);
                                    mEmailListView.setVisibility(View.GONE);
                                }
                            } else {
                                mEmptyRelativeLayout.setVisibility(View.GONE);
                                mEmailListView.setVisibility(View.VISIBLE);
                                if (mIsRefreshing) {
                                    mMailEntryList.clear();
                                }
                                // The result replaces the contents in place, so the adapter keeps
                                // reading the same list object.
                                mMailEntryList.clear();
                                mMailEntryList.addAll(mailInfo.getMailList());
                                // In multi-select the adapter's stored selection, a list of uid
                                // values, is matched against the new entry objects so the chosen
                                // rows stay selected after the reload.
                                if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                                    ArrayList<Long> selectedMailItems = mEmailListAdapter.getSelectedItemsList();
                                    if (selectedMailItems != null && selectedMailItems.size() > 0) {
                                        for (MMSMailEntry entry : mMailEntryList) {
                                            for (Long selMailUID : selectedMailItems) {
                                                if (entry.getUid() == selMailUID) {
                                                    entry.setIsSelected(true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Sorting happens before the notify so the adapter draws the final
                                // order.
                                sortMailListByDate();
                                DebugLog.log("" + mMailEntryList.size());
                                mEmailListAdapter.notifyDataSetChanged();
                                CommonResource.notifyEmailItemListChanged();
                                // Stores the reported total for the comparison in onLoadMore.
                                mMailListCount = mailInfo.getTotal();
                                // A cached result leaves mPage alone, so the network result for
                                // the same page still advances it; e.g. a network result for page
                                // 1 sets mPage to 2.
                                if (!isFromCache) {
                                    mPage = page + 1;//increment for next page
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.log(e.getMessage());
                            mEmptyRelativeLayout.setVisibility(View.VISIBLE);
                            mEmailListView.setVisibility(View.GONE);
                        }
                        // Ends a pull-to-refresh after any handled result, the zero-total case
                        // included, and removes the pending timeout.
                        if (mIsRefreshing) {//while refresh is in process.
                            mIsRefreshing = false;
                            mEmailListAdapter.setLoading(false);
                            mRefreshMailListLayout.setRefreshing(false);
                            mHandler.removeMessages(MESSAGE_SWIPE_REFRESH_TIMEOUT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onTaskInterrupted(String errorCode) {
        }

        // Forwards a progress command to the host's progress dialog; the cast expects the host to
        // be MainNavigationDrawerActivity.
        @Override
        public void onTaskProgress(int cmd) {
            if (mActivity != null) {
                ((MainNavigationDrawerActivity) mActivity).showProgressDialog(cmd);
            }
        }

        // Asks the host to reload its accounts, then tells the user on the UI thread; nothing
        // happens when the host is not MainNavigationDrawerActivity.
        @Override
        public void accountNotExist() {
            if (mActivity != null && mActivity instanceof MainNavigationDrawerActivity) {
                ((MainNavigationDrawerActivity) mActivity).forceRefreshMailAccount();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, R.string.can_not_find_this_account, Toast.LENGTH_LONG).show();
                        updateNoNetworkInfo();
                    }
                });
            }
        }

        // Same handling as accountNotExist, with the folder message.
        @Override
        public void folderNotExist() {
            if (mActivity != null && mActivity instanceof MainNavigationDrawerActivity) {
                ((MainNavigationDrawerActivity) mActivity).forceRefreshMailAccount();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, R.string.can_not_find_this_folder, Toast.LENGTH_LONG).show();
                        updateNoNetworkInfo();
                    }
                });
            }
        }

        // The attached value is used as a list position, and the detail pager is opened for it on
        // the UI thread.
        @Override
        public void onNotificationCompleted(int requestUIDAttached) {
            final int position = requestUIDAttached;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchEmailDetailPagerView(position);//channel further details path
                }
            });
        }

        // Only the hide case acts: asked to hide while a refresh runs, the refresh state, spinner
        // and timeout are cleared.
        @Override
        public void showSwipeRefresh(boolean isShow) {
            final boolean showswiperefresh = isShow;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNoNetworkInfo();
                    if (!showswiperefresh && mIsRefreshing) {//while refresh is in process destroy page
                        mIsRefreshing = false;
                        mEmailListAdapter.setLoading(false);
                        mRefreshMailListLayout.setRefreshing(false);
                        mHandler.removeMessages(MESSAGE_SWIPE_REFRESH_TIMEOUT);
                    }
                }
            });
        }

        // Shows the validation prompt on the UI thread with the user name and the possibly empty
        // url from the service.
        @Override
        public void invokeValidateStep(String userName, final String url) {
            final String username = userName;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showValidateAlarm(username, url);
                }
            });
        }

        // Toggles the validation notice on the UI thread; updateValidateInfo keeps it hidden while
        // the no-network notice shows.
        @Override
        public void showValidateInfo(boolean isShow) {
            final boolean showValidateInfo = isShow;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateValidateInfo(showValidateInfo);
                }
            });
        }
    };
    /**
     * Listener for load-more queries. It shows a progress row at the list end while a page is
     * fetched and then replaces the list with the returned result; its account, folder, progress
     * and notification callbacks do nothing.
     */
    private IQmailServiceListener mQueryMailListMoreListener = new IQmailServiceListener.IQmailQueryMailListListener() {

        @Override
        public void onTaskStart() {
            // Adds the trailing progress row; showLoadMoreProgressBar does nothing if the adapter
            // is already loading.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadMoreProgressBar();
                }
            });
        }

        @Override
        public void onTaskComplete(boolean isFromCache, Object listItem, int page, int requestUIDAttached) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateNoNetworkInfo();
                        // With no result or after deinit, only a network result removes the
                        // progress row; a cache result leaves it in place.
                        if (listItem == null || mFlagTerminated) {//On click on load more since list exceeds 100 items.
                            if (!isFromCache) {
                                cancelLoadMoreProgressBar();
                            }
                            return;
                        }
                        // Removing the row also resets the adapter's loading flag, which lets
                        // showLoadMoreProgressBar add the row again for a cached result below.
                        cancelLoadMoreProgressBar();
                        MMSMailInfo mailInfo = (MMSMailInfo) listItem;
                        if (mailInfo != null) {//On click on load more since list exceeds 100 items.
                            // Item count before the update; it is only logged.
                            int listItemCount = mEmailListAdapter.getItemCount();
                            mMailEntryList.clear();
                            mMailEntryList.addAll(mailInfo.getMailList());
                            // Reapplies the multi-select choices by matching the stored selected
                            // values against each entry's id.
                            if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                                ArrayList<Long> selectedMailItems = mEmailListAdapter.getSelectedItemsList();
                                if (selectedMailItems != null && selectedMailItems.size() > 0) {
                                    for (MMSMailEntry entry : mMailEntryList) {
                                        for (Long selMailUID : selectedMailItems) {
                                            if (entry.getId() == selMailUID) {
                                                entry.setIsSelected(true);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            DebugLog.log("" + listItemCount);
                            mEmailListAdapter.notifyDataSetChanged();
                            CommonResource.notifyEmailItemListChanged();
                            // Updates the total that onLoadMore compares against the cached folder
                            // count.
                            mMailListCount = mailInfo.getTotal();
                            // A cached page keeps mPage unchanged, so the following network result
                            // for that page still moves it on.
                            if (isFromCache) {
                                //must inlcude the null item for load more progress bar to remain active.
                                showLoadMoreProgressBar();
                            } else {
                                mPage = page + 1;//increment for next page
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onTaskInterrupted(String errorCode) {
        }

        @Override
        public void onTaskProgress(int cmd) {
        }

        @Override
        public void accountNotExist() {
        }

        @Override
        public void folderNotExist() {
        }

        @Override
        public void onNotificationCompleted(int position) {
        }

        // Ends a running refresh when told to hide the spinner, as the full-list listener does.
        @Override
        public void showSwipeRefresh(boolean isShow) {
            final boolean showswiperefresh = isShow;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNoNetworkInfo();
                    if (!showswiperefresh && mIsRefreshing) {//while refresh is in process destroy page
                        mIsRefreshing = false;
                        mEmailListAdapter.setLoading(false);
                        mRefreshMailListLayout.setRefreshing(false);
                        mHandler.removeMessages(MESSAGE_SWIPE_REFRESH_TIMEOUT);
                    }
                }
            });
        }

        // Same validation prompt handling as the full-list listener.
        @Override
        public void invokeValidateStep(String userName, final String url) {
            final String username = userName;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showValidateAlarm(username, url);
                }
            });
        }

        // Same validation notice handling as the full-list listener.
        @Override
        public void showValidateInfo(boolean isShow) {
            final boolean showValidateInfo = isShow;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateValidateInfo(showValidateInfo);
                }
            });
        }
    };
    /**
     * Pull-to-refresh handler. It refuses to start while a load-more page is pending, in
     * multi-select or without network, each time hiding the spinner again; otherwise it reloads
     * page 1 with auto download on and arms a 60 second timeout.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshMailListListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            updateNoNetworkInfo();
            if (mEmailListAdapter.getLoading()) {
                mRefreshMailListLayout.setRefreshing(false);
                return;
            }
            if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                mRefreshMailListLayout.setRefreshing(false);
                return;
            }
            if (!CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                mRefreshMailListLayout.setRefreshing(false);
                return;
            }
            // Goes on only while the layout reports it is refreshing.
            if (!mRefreshMailListLayout.isRefreshing()) {
                return;
            }
            mIsRefreshing = true;
            mRefreshMailListLayout.setRefreshing(true);
            mEmailListAdapter.setLoading(false);
            // Rereads the account id from preferences so the reload uses the account selected now.
            mAccountID = CommonUtils.getSharedPreferenceIntValue(mContext, SystemConfig.KEY_ACCOUNT_ID);
            mPage = 1;
            setEmailList(mPage, 100, mAccountID, true, mQueryMailListListener);
            // Any earlier timeout is removed before a new one is armed, so only the latest refresh
            // can time out.
            mHandler.removeMessages(MESSAGE_SWIPE_REFRESH_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SWIPE_REFRESH_TIMEOUT, 60 * 1000);//60 sec timeout.
        }
    };
    /**
     * Callback for the multi-select bar started in showMultiSelectMode: it inflates the menu,
     * recomputes icons and visibility on every invalidate, runs the chosen bulk action and
     * restores single-pick mode when the bar closes.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.email_list_multiselect_action_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Walks the first nine items, so the inflated menu must hold at least nine; each gets
            // its icon and visibility from the current selection state.
            for (int i = 0; i < 9; i++) {
                MenuItem item = menu.getItem(i);
                item.setIcon(getMultiSelectIcon(item.getItemId()));
                item.setVisible(getMultiSelectIconVisibility(item.getItemId()));
            }
            updateNoNetworkInfo();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                updateNoNetworkInfo();
                switch (item.getItemId()) {
                    // Server actions need a connection and at least one selected mail; without a
                    // connection a toast is shown instead.
                    case R.id.action_archive:
                        if (ConnectionHelper.isConnected(mContext)) {
                            if (mEmailListAdapter.getSelectItemsCount() > 0) {
                                archiveMail();
                            }
                        } else {
                            showConnectionToast();
                        }
                        break;
                    case R.id.action_delete:
                        if (ConnectionHelper.isConnected(mContext)) {
                            if (mEmailListAdapter.getSelectItemsCount() > 0) {
                                deleteMail();
                            }
                        } else {
                            showConnectionToast();
                        }
                        break;
                    case R.id.action_flag:
                        if (ConnectionHelper.isConnected(mContext)) {
                            if (mEmailListAdapter.getSelectItemsCount() > 0) {
                                markMail("flagged");
                            }
                        } else {
                            showConnectionToast();
                        }
                        break;
                    case R.id.action_move:
                        if (ConnectionHelper.isConnected(mContext)) {
                            if (mEmailListAdapter.getSelectItemsCount() > 0) {
                                // fetchFolderList gives null when the database returns no cursor;
                                // then no dialog is shown.
                                ArrayList<MMSAccountFolderEntry> folderList = fetchFolderList();
                                if (folderList != null) {
                                    showMoveDialogue(folderList);
                                }
                            }
                        } else {
                            showConnectionToast();
                        }
                        break;
                    case R.id.action_restore:
                        // Restore runs only while its icon is in the enabled state, meaning a
                        // selected mail is deleted, and the backup zone (type 1) is current.
                        if ((R.drawable.title_multiselect_restore == getMultiSelectIcon(R.id.action_restore) && CommonResource.getCurrentZoneType(getActivity()) == 1)) {
                            if (ConnectionHelper.isConnected(mContext)) {
                                if (mEmailListAdapter.getSelectItemsCount() > 0) {
                                    restoreMail();
                                }
                            } else {
                                showConnectionToast();
                            }
                        }
                        break;
                    // Read and unread skip the connection check because MarkMail can apply these
                    // two marks locally when offline.
                    case R.id.action_seen:
                        if (mEmailListAdapter.getSelectItemsCount() > 0) {
                            markMail("read");
                        }
                        break;
                    // Toggles between selecting every row and none; the title count and the
                    // enabled state of the action icons follow.
                    case R.id.action_select_all:
                        if (mIsSelectAll) {
                            toggleItems(false, item);
                            mIsSelectAll = false;
                            selectCountChanged(0);
                            updateMultiSelectMenu(false);
                        } else {
                            toggleItems(true, item);
                            mIsSelectAll = true;
                            selectCountChanged(mEmailListAdapter.getSelectItemsCount());
                            updateMultiSelectMenu(true);
                        }
                        DebugLog.log("ActionMenu-SelectAll - clicked");
                        break;
                    case R.id.action_un_flag:
                        if (ConnectionHelper.isConnected(mContext)) {
                            if (mEmailListAdapter.getSelectItemsCount() > 0) {
                                markMail("unflagged");
                            }
                        } else {
                            showConnectionToast();
                        }
                        break;
                    case R.id.action_un_seen:
                        if (mEmailListAdapter.getSelectItemsCount() > 0) {
                            markMail("unread");
                        }
                        break;
                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // Only the bar stored in mActionMode is handled; clearing the field first makes later null
        // checks skip finishing it again. Every row is deselected before single pick returns.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                if (mActionMode == mode) {
                    mActionMode = null;
                    int itemCount = mEmailListAdapter == null ? 0 : mEmailListAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        mEmailListAdapter.setSelected(i, false);
                    }
                    showSingleMode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handler whose only message ends a refresh that got no result within 60 seconds and tells the
     * user; it is bound to the looper of the thread that creates the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SWIPE_REFRESH_TIMEOUT:
                    mIsRefreshing = false;
                    if (mRefreshMailListLayout != null) {
                        mRefreshMailListLayout.setRefreshing(false);
                    }
                    Toast.makeText(mActivity, mActivity.getString(R.string.refresh_timeout), Toast.LENGTH_LONG).show();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Captures the activity and context once, reads the account e-mail name used in the action-bar
     * title and enables the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        mContext = getContext();
        mAccountName = CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_NAME);
        mFragment = this;
        setHasOptionsMenu(true);
        CommonUtils.getSyncTimeStamp(mContext);

    }

    /**
     * Called with the inflated content layout: binds views, wires listeners, builds the adapter
     * over the shared list, creates the API client for the host's server and starts the first page
     * query for the stored account and folder. setListener must follow the adapter's creation
     * because it registers the load-more listener on it.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mBtnComposeEmail = (FloatingActionButton) rootView.findViewById(R.id.fab);
        mRefreshMailListLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_emaillist);
        mEmailListView = (RecyclerView) rootView.findViewById(R.id.recyclerView_emailList);
        mEmptyRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.emailEmptyNoticeLayout);
        mEmptyRelativeLayout.setVisibility(View.GONE);
        mNoNetworkInfoTextView = (TextView) rootView.findViewById(R.id.textview_nonetworkinfo);
        mValidateInfoTextView = (TextView) rootView.findViewById(R.id.textview_validateInfo);
        mRefreshMailListLayout.setOnRefreshListener(onRefreshMailListListener);
        mIvActionDelete = (ImageView) rootView.findViewById(R.id.imageView_action_delete);
        mIvActionDelete.setOnClickListener(this);
        mIvActionArchive = (ImageView) rootView.findViewById(R.id.imageView_action_archive);
        mIvActionArchive.setOnClickListener(this);
        mIvActionFlag = (ImageView) rootView.findViewById(R.id.imageView_action_flag);
        mIvActionFlag.setOnClickListener(this);
        mIvAtionMove = (ImageView) rootView.findViewById(R.id.imageView_action_move);
        mIvAtionMove.setOnClickListener(this);
        mIvActionSeenStatus = (ImageView) rootView.findViewById(R.id.imageView_action_seen_status);
        mIvActionSeenStatus.setOnClickListener(this);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mEmailListView.setLayoutManager(mLayoutManager);
        mEmailListView.setHasFixedSize(true);
        mEmailListView.addItemDecoration(new SimpleDividerItemDecoration(mContext));
        mMailEntryList = new ArrayList<>();
        // The adapter receives mFragmentCallback, already set by onAttach, and the current pick
        // mode as an ordinal.
        mEmailListAdapter = new EmailListAdapter(mContext, mMailEntryList, mFragmentCallback, mEmailListView, mCurrentPickMode.ordinal(), mFragment);
        mEmailListView.setAdapter(mEmailListAdapter);
        setListener();
        mSelServer = ((MainNavigationDrawerActivity) getActivity()).getServer();
        // Without a server no API client is made, and the server actions of the tasks below then
        // return false.
        if (mSelServer != null) {
            mMailStationAPI = new MailStationAPI(mContext, mSelServer);
        }
        mAccountID = CommonUtils.getSharedPreferenceIntValue(mContext, SystemConfig.KEY_ACCOUNT_ID);
        mFolderName = CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_SELECTED_FOLDER_NAME);


        if (mMailEntryList != null) {
            mMailEntryList.clear();
        }
        // First load: page mPage, 100 per page, auto download off, results to the full-list
        // listener.
        setEmailList(mPage, 100, mAccountID, false, mQueryMailListListener);

        // In an archive folder the adapter's swipe archive button is hidden.
        if (mFolderName != null &&
                !mFolderName.isEmpty() &&
                (mFolderName.equalsIgnoreCase(EmailListFragment.MENU_ITEM_FILTER_NAME_ARCHIVED) || mFolderName.equalsIgnoreCase(EmailListFragment.MENU_ITEM_FILTER_NAME_ARCHIVE)) ) {
            mEmailListAdapter.setSwipeArchiveVisible(false);
        }
        // If the fragment was left in multi-select, the rebuilt view starts in single pick.
        if (mCurrentPickMode == PickMode.MODE_MULTI_PICK && mEmailListAdapter != null) {
            showSingleMode();
        }

        updateNoNetworkInfo();
        return true;
    }

    /**
     * Marks the fragment terminated so list callbacks stop updating it, and leaves multi-select by
     * finishing the bar before resetting the views.
     */
    @Override
    protected void deinit() {
        mFlagTerminated = true;
        if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            showSingleMode();
        }
    }


    /**
     * The title joins the account name, the separator and either the folder title or the inbox
     * string.
     */
    @Override
    public String getActionBarTitleString() {
        return formatTitleString();
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.email_list_fragment;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Clears items already in the menu before inflating this fragment's menu.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.email_list_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Search switches to a new SearchFragment through the host callback; the overflow item anchors
     * the popup menu to its action-bar view.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_search:
                    updateNoNetworkInfo();
                    SearchFragment newSearchFragment = new SearchFragment();
                    mFragmentCallback.onSwitchChildFragment(newSearchFragment);
                    return true;
                case R.id.action_more_menu:
                    View menuItemView = getActivity().findViewById(R.id.action_more_menu);
                    showMoreMenu(menuItemView, this);
                    return true;

                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Synchronized on the fragment; sorts mMailEntryList in place with mListCmp.
     */
    private synchronized void sortMailListByDate() {
        Collections.sort(mMailEntryList, mListCmp);
    }

    /**
     * Popup offering filter and select-all. The filter entry is hidden when the passed fragment is
     * a SearchResultFragment, and filtering an empty list only shows a toast.
     */
    protected void showMoreMenu(View anchor, QBU_BaseFragment fragment) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.email_list_popup_menu, popup.getMenu());
        updateNoNetworkInfo();
        if (fragment != null && (fragment instanceof SearchResultFragment)) {
            Menu menu = popup.getMenu();
            MenuItem item = menu.findItem(R.id.action_filter);//filter button
            item.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_filter:
                        DebugLog.log("filter all selected");
                        if (mEmailListAdapter.getItemCount() == 0) {
                            Toast.makeText(mContext, getString(R.string.alert_email_filter_empty_list), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        View menuItemView = getActivity().findViewById(R.id.action_more_menu);
                        showFilterSubMenu(menuItemView);
                        return true;
                    case R.id.action_select_all:
                        DebugLog.log("select all selected");
                        showMultiSelectMode();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }


    /**
     * Builds a single-choice dialog from the zone's filter names and values, online for zone 0 and
     * backup for zone 1, checks the row of the current mFilterType, and on confirm stores the
     * chosen value and reloads. Any other zone type shows nothing.
     */
    private void showFilterSubMenu(View anchor) {
        if (getActivity() == null) {
            return;
        }
        try {
            updateNoNetworkInfo();
            String[] thumbnailSortOptionStringArray = null;
            int[] thumbnailSortOptionValueArray = null;
            if (CommonResource.getCurrentZoneType(mContext) == 0) {
                //online
                thumbnailSortOptionStringArray = getResources().getStringArray(R.array.zone_online_filter_type_name_lists);
                thumbnailSortOptionValueArray = getResources().getIntArray(R.array.zone_online_filter_type_value_lists);
            } else if (CommonResource.getCurrentZoneType(mContext) == 1) {
                //backup
                thumbnailSortOptionStringArray = getResources().getStringArray(R.array.zone_backup_filter_type_name_lists);
                thumbnailSortOptionValueArray = getResources().getIntArray(R.array.zone_backup_filter_type_value_lists);
            }
            if (thumbnailSortOptionStringArray != null && thumbnailSortOptionValueArray != null) {
                final int[] tmpSortingValues = thumbnailSortOptionValueArray;
                // Boxes the value array into a list so indexOf can find the current filter's row;
                // e.g. values 0, 2, 5 with mFilterType 2 check row 1.
                final ArrayList<Integer> sortingTypeValues = new ArrayList<Integer>() {{
                    for (int i = 0, length = tmpSortingValues.length; i < length; i++) {
                        add(tmpSortingValues[i]);
                    }
                }};
                ArrayAdapter<String> sortingTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, thumbnailSortOptionStringArray);

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View sortingFilterView = inflater.inflate(R.layout.hd_filter_selection, null);
                    if (sortingFilterView != null) {
                        final ListView listView = (ListView)sortingFilterView.findViewById(R.id.list);
                        if (listView != null) {
                            listView.setAdapter(sortingTypeAdapter);
                            listView.setItemChecked(sortingTypeValues.indexOf(mFilterType), true);
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(R.string.action_filter).setCancelable(true)
                                    .setView(sortingFilterView);

                            final AlertDialog filterTypeDialog = dialogBuilder.create();
                            filterTypeDialog.setCanceledOnTouchOutside(true);
                            filterTypeDialog.show();
                            sortingFilterView.findViewById(R.id.filterconfirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateNoNetworkInfo();
                                    filterTypeDialog.dismiss();
                                    // The checked row indexes the value list, so the name and
                                    // value arrays must have the same order and length.
                                    mFilterType = sortingTypeValues.get(listView.getCheckedItemPosition());
                                    filterList();
                                }
                            });
                            sortingFilterView.findViewById(R.id.filtercancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateNoNetworkInfo();
                                    filterTypeDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the selection mixes flagged and unflagged mails, letting the user flag or unflag
     * them all.
     */
    private void showFlagMixMenu(View anchor) {
        if (getActivity() == null) {
            return;
        }
        try {
            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.email_list_mutliselect_action_flag_mix_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_flag_all:
                            markMail("flagged");
                            return true;
                        case R.id.action_un_flag_all:
                            markMail("unflagged");
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shown when the selection mixes read and unread mails, letting the user mark them all read or
     * all unread.
     */
    private void showSeenMixMenu(View anchor) {
        if (getActivity() == null) {
            return;
        }
        try {
            PopupMenu popup = new PopupMenu(getActivity(), anchor);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.email_list_mutliselect_action_seen_mix_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_read_all:
                            markMail("read");
                            return true;
                        case R.id.action_un_read_all:
                            markMail("unread");
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads from page 1 with the new filter; any refresh spinner is hidden and a pending
     * load-more row removed first, so the full-list result starts from a clean list.
     */
    private void filterList() {
        try {
            if (mRefreshMailListLayout.isRefreshing()) {
                mRefreshMailListLayout.setRefreshing(false);
            }
            if (mEmailListAdapter.getLoading()) {
                cancelLoadMoreProgressBar();
            }
            mPage = 1;
            setEmailList(mPage, 100, mAccountID, false, mQueryMailListListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back in multi-select leaves it and reports the press as consumed; otherwise returns false so
     * the host handles it.
     */
    @Override
    public boolean processBackPressed() {
        try {
            if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                showSingleMode();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The host must implement FragmentCallback; otherwise attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mFragmentCallback = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * The host callback is not available after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentCallback = null;
    }

    /**
     * Sends every list query through QmailServiceManager with the current filter and folder;
     * results come back on the passed listener. Errors while issuing the query are printed and
     * dropped.
     */
    protected void setEmailList(int page, int temppagesize, int accountID, boolean autoDownload, IQmailServiceListener listener) {
        try {
            QmailServiceManager.getInstance(mContext).queryMailList(accountID, page, temppagesize, mFilterType, mFolderName, autoDownload, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the account password again in a non-cancelable dialog with a show/hide toggle, and
     * sends the entered text to initiateValidateProcess with the flag false.
     */
    private void showDialogAccountValidate(final String user) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /* use view to find user password for buttons */
                View customView = View.inflate(getActivity(), R.layout.dialog_validate_password, null);
                final EditText editTextUserpassword = (EditText) customView.findViewById(R.id.editText_userpassword);
                TextView txtUserName = (TextView) customView.findViewById(R.id.editText_username);
                txtUserName.setText(user);
                final TextView mShowPasswordDetail = (TextView) customView.findViewById(R.id.showpassword_toggle);
                /*setting onclickListener on show password*/
                mShowPasswordDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle's label decides the direction: while it reads show, the field
                        // switches to visible input and the label to hide, and the reverse.
                        if (mShowPasswordDetail.getText().equals(getActivity().getString(R.string.show))) {
                            editTextUserpassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            mShowPasswordDetail.setText(R.string.hide);
                        } else {
                            editTextUserpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            mShowPasswordDetail.setText(R.string.show);
                        }
                        // Puts the cursor back at the end of the text after the input type
                        // changes.
                        editTextUserpassword.setSelection(editTextUserpassword.getText().length());
                    }
                });

                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(R.string.please_reenter_your_password);
                builder.setView(customView);
                builder.setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String pass = "";
                        // An empty field sends an empty string; sendResultToNASAsyncTask then
                        // skips the server call and gets null, so no result dialog follows.
                        if (editTextUserpassword != null && editTextUserpassword.length() > 0) {
                            pass = editTextUserpassword.getText().toString();
                        }
                        initiateValidateProcess(pass, false);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                });
                android.app.AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    /**
     * Explains that validation failed and, on confirm, opens MailAccountValidateActivity for a
     * result when a url is given, or falls back to the password dialog.
     */
    private void showValidateAlarm(final String username, final String url) {
        String alertMessage = String.format(getResources().getString(R.string.validate_fail_confirm));
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(alertMessage)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                        if (url != null && !url.isEmpty()) {
                            Intent intent = new Intent();
                            intent.setClass(mActivity, MailAccountValidateActivity.class);
                            intent.putExtra("username", username);
                            intent.putExtra("url", url);
                            // The request is started on the activity, so its result reaches the
                            // activity's onActivityResult first.
                            mActivity.startActivityForResult(intent, REQUEST_CODE_VALIDATE);
                        } else {
                            showDialogAccountValidate(username);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Handles the action buttons in the view; nothing happens without a selection. The read button
     * runs before the connection check because MarkMail can mark read state locally.
     */
    @Override
    public void onClick(View v) {
        updateNoNetworkInfo();
        if (mEmailListAdapter.getSelectItemsCount() > 0) {
            // With mixed read states the read button opens the read popup; otherwise it applies
            // mCurrentReadAction.
            if (v.getId() == R.id.imageView_action_seen_status) {
                if (mixReadFlag) {
                    showSeenMixMenu(v);
                } else {
                    markMail(mCurrentReadAction);
                }
            }
            // The remaining buttons need a connection; without one a toast is shown.
            if (ConnectionHelper.isConnected(mContext)) {
                switch (v.getId()) {
                    case R.id.imageView_action_delete:
                        deleteMail();
                        break;
                    case R.id.imageView_action_archive:
                        archiveMail();
                        break;
                    case R.id.imageView_action_flag:
                        if (mixFlaggedFlag) {
                            showFlagMixMenu(v);
                        } else {
                            markMail(mCurrentFlagAction);
                        }
                        break;
                    case R.id.imageView_action_move:
                        ArrayList<MMSAccountFolderEntry> folderList = fetchFolderList();
                        if (folderList != null) {
                            showMoveDialogue(folderList);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                showConnectionToast();
            }
        }
    }


    /**
     * Wires the compose button and the adapter's load-more callback; called from init once the
     * adapter exists.
     */
    private void setListener() {

        mBtnComposeEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateNoNetworkInfo();
                if (ConnectionHelper.isConnected(mContext)) {
                    // Sets the static compose mode to 0 before creating the compose fragment;
                    // being static, the value outlives earlier compose screens.
                    ComposeEmailFragment.ACTION_INTENT = 0;
                    ComposeEmailFragment newComposeEmailFragment = new ComposeEmailFragment();
                    mFragmentCallback.onSwitchChildFragment(newComposeEmailFragment);
                } else {
                    showConnectionToast();
                }
            }
        });


        // Reads the folder's item count from the cache database and asks for page mPage only when
        // the folder holds more than 100 mails and fewer than that have been reported; e.g. 250
        // cached and 100 reported fetch the next page, while 80 cached remove the progress row. It
        // skips during a refresh, while a page loads and in multi-select.
        mEmailListAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                try {
                    if (mRefreshMailListLayout.isRefreshing()) {
                        DebugLog.log("onLoad more, swipe is refreshing");
                        return;
                    }
                    // A new database manager per call; the count is keyed by server id, account,
                    // folder and zone.
                    QCL_QMailCacheDatabaseManager db = new QCL_QMailCacheDatabaseManager(mContext);
                    if (mSelServer != null) {
                        mTotalMailCount = db.queryMailFolderItems(mSelServer.getUniqueID(), mAccountID, mFolderName, CommonResource.getCurrentZoneType(mContext));
                    }
                    if (mTotalMailCount > 100 && mMailListCount < mTotalMailCount) {
                        if (mEmailListAdapter.getLoading()) {
                            return;
                        }
                        if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                            return;
                        }
                        setEmailList(mPage, 100, mAccountID, false, mQueryMailListMoreListener);
                    } else {
                        // With nothing more to fetch, any progress row is removed.
                        cancelLoadMoreProgressBar();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the pager at a list position. In the online zone (0) an unseen mail is first marked
     * read in memory and in the cache, queued, and the host's unread count lowered by one. The
     * list is stored in CommonResource and only the position goes into the pager's arguments.
     */
    public void launchEmailDetailPagerView(int position) {
        if (mMailEntryList.size() == 0)
            return;
        try {
            MMSMailEntry mailList = mMailEntryList.get(position);
            if (!mailList.isSeen() && CommonResource.getCurrentZoneType(getActivity()) == 0) {
                mailList.setIsSeen(true);
                // markMailItemsLocally updates the cache row and queues the change through
                // insertNoNetworkProcessItem; no server call is made here.
                markMailItemsLocally(mailList, "read");
                mEmailListAdapter.getItem(position);
                ((MainNavigationDrawerActivity) mActivity).updateSlideMenuUnreadCount(-1, -1);
            }
            mMailEntryList.set(position, mailList);
            // Stores the list in CommonResource before the pager opens.
            CommonResource.setEmailItemsList(mMailEntryList);
            DebugLog.log("" + position);
            mEmailListAdapter.updateAdapter();
            PagerFragment newPagerFragment = new PagerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(SystemConfig.KEY_EMAIL_ITEM_POSITION, position);
            newPagerFragment.setArguments(bundle);
            mFragmentCallback.onSwitchChildFragment(newPagerFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any long press enters multi-select; the pressed position is not used here.
     */
    @Override
    public boolean onItemLongClicked(int position) {
        showMultiSelectMode();
        return true;
    }

    /**
     * Dispatches the swipe buttons by view id: more opens a popup; archive and delete mark the row
     * selected first, since archiveMail and deleteMail act on every selected entry.
     */
    @Override
    public boolean onItemClick(int position, View view) {
        try {
            updateNoNetworkInfo();
            if (view.getId() == R.id.swipeMore) {
                DebugLog.log("Position :" + "SwipeMore" + " - " + position);
                showSwipeMoreMenu(position, view);
            }
            if (view.getId() == R.id.swipeArchive) {
                DebugLog.log("Position :" + "SwipeArchive" + " - " + position);
                if (ConnectionHelper.isConnected(mContext)) {
                    if (mEmailListAdapter != null) {
                        mEmailListAdapter.setSelected(position, true);
                        archiveMail();
                    }
                } else {
                    showConnectionToast();
                }
            }
            if (view.getId() == R.id.swipeDelete) {
                DebugLog.log("Position :" + "SwipeDelete" + " - " + position);
                if (ConnectionHelper.isConnected(mContext)) {
                    if (mEmailListAdapter != null) {
                        mEmailListAdapter.setSelected(position, true);
                        deleteMail();
                    }
                } else {
                    showConnectionToast();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Counts the selected mails by flag, seen and deleted state and hands each pair to the
     * setters, which pick the button icons and the mixed flags.
     */
    private void showMarkType() {
        try {
            List<MMSMailEntry> mailListArray = mEmailListAdapter.getMailItemsList();
            if (mailListArray != null) {
                int selectedMarkedReadCnt = 0;
                int selectedMarkedUnreadCnt = 0;
                int selectedMarkedFlagCnt = 0;
                int selectedMarkedUnflagCnt = 0;
                int selectedMarkedDeleted = 0;
                int selectedMarkedNotDeleted = 0;
                for (MMSMailEntry e : mailListArray) {
                    if (e.isSelected()) {
                        if (e.isFlagged()) {
                            selectedMarkedFlagCnt++;
                        } else {
                            selectedMarkedUnflagCnt++;
                        }
                        if (e.isSeen()) {
                            selectedMarkedReadCnt++;
                        } else {
                            selectedMarkedUnreadCnt++;
                        }
                        if (e.isDeleted()) {
                            selectedMarkedDeleted++;
                        } else {
                            selectedMarkedNotDeleted++;
                        }
                    }
                }
                setReadActionIcon(selectedMarkedReadCnt, selectedMarkedUnreadCnt);
                setFlagActionIcon(selectedMarkedFlagCnt, selectedMarkedUnflagCnt);
                setDeleteActionIcon(selectedMarkedDeleted, selectedMarkedNotDeleted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets mixDeleteFlag to true if any selected mail is deleted; the restore icon in
     * getMultiSelectIcon reads it.
     */
    private void setDeleteActionIcon(int selectedMarkedDeleted, int selectedMarkedNotDeleted) {
        if (selectedMarkedDeleted > 0) {
            mixDeleteFlag = true;
        } else {
            mixDeleteFlag = false;
        }
    }

    /**
     * Chooses the read button icon and action: no selection disables it; read and unread together
     * give the mixed icon and popup and keep the last action; only read mails offer unread; only
     * unread mails offer read. E.g. 2 read and 0 unread set the unread icon and mCurrentReadAction
     * unread.
     */
    private void setReadActionIcon(int selectedMarkedReadCnt, int selectedMarkedUnreadCnt) {
        if (selectedMarkedReadCnt == 0 && selectedMarkedUnreadCnt == 0) {
            mIvActionSeenStatus.setImageResource(R.drawable.title_multiselect_read_disable);
            mixReadFlag = false;
            mCurrentReadAction = "unread";
            mIconMultiSelectSeen = R.drawable.title_multiselect_read_disable;
        } else if ((selectedMarkedReadCnt > 0 && selectedMarkedUnreadCnt > 0)
                || (selectedMarkedReadCnt == selectedMarkedUnreadCnt)) {
            mixReadFlag = true;
            mIvActionSeenStatus.setImageResource(R.drawable.title_multiselect_mix_read);
            mIconMultiSelectSeen = R.drawable.title_multiselect_mix_read;
        } else if (selectedMarkedReadCnt > 0) {
            mIvActionSeenStatus.setImageResource(R.drawable.title_multiselect_unread);
            mixReadFlag = false;
            mCurrentReadAction = "unread";
            mIconMultiSelectSeen = R.drawable.title_multiselect_unread;
        } else if (selectedMarkedUnreadCnt > 0) {
            mIvActionSeenStatus.setImageResource(R.drawable.title_multiselect_read);
            mixReadFlag = false;
            mCurrentReadAction = "read";
            mIconMultiSelectSeen = R.drawable.title_multiselect_read;
        } else {
            mIvActionSeenStatus.setImageResource(R.drawable.title_multiselect_read_disable);
            mixReadFlag = false;
            mCurrentReadAction = "unread";
            mIconMultiSelectSeen = R.drawable.title_multiselect_read_disable;
        }
    }

    /**
     * Same rule for flags: no selection disables it, a mix gives the mixed icon and popup, only
     * flagged offers unflag, only unflagged offers flag. E.g. 0 flagged and 3 unflagged set the
     * flag icon and mCurrentFlagAction flagged.
     */
    private void setFlagActionIcon(int selectedMarkedFlagCnt, int selectedMarkedUnflagCnt) {
        if (selectedMarkedFlagCnt == 0 && selectedMarkedUnflagCnt == 0) {
            mIvActionFlag.setImageResource(R.drawable.title_multiselect_flag_disable);
            mixFlaggedFlag = false;
            mCurrentFlagAction = "unflagged";
            mIconMultiSelectFlag = R.drawable.title_multiselect_flag_disable;
        } else if ((selectedMarkedFlagCnt > 0 && selectedMarkedUnflagCnt > 0)
                || (selectedMarkedFlagCnt == selectedMarkedUnflagCnt)) {
            mixFlaggedFlag = true;
            mIvActionFlag.setImageResource(R.drawable.title_multiselect_mix_flag);
            mIconMultiSelectFlag = R.drawable.title_multiselect_mix_flag;
        } else if (selectedMarkedFlagCnt > 0) {
            mIvActionFlag.setImageResource(R.drawable.title_multiselect_unflag);
            mixFlaggedFlag = false;
            mCurrentFlagAction = "unflagged";
            mIconMultiSelectFlag = R.drawable.title_multiselect_unflag;
        } else if (selectedMarkedUnflagCnt > 0) {
            mIvActionFlag.setImageResource(R.drawable.title_multiselect_flag);
            mixFlaggedFlag = false;
            mCurrentFlagAction = "flagged";
            mIconMultiSelectFlag = R.drawable.title_multiselect_flag;
        } else {
            mIvActionFlag.setImageResource(R.drawable.title_multiselect_unflag);
            mixFlaggedFlag = false;
            mCurrentFlagAction = "unflagged";
            mIconMultiSelectFlag = R.drawable.title_multiselect_unflag;
        }
    }

    /**
     * Builds the row's popup from its state: move always; flag and read toggles in zone 0;
     * otherwise restore, only for a deleted mail. Each item's order is its SWIPE_OPTION value and
     * is read back with getOrder to choose the action; all items share the anchor's id.
     */
    private void showSwipeMoreMenu(final int position, View anchor) {
        updateNoNetworkInfo();
        if (mEmailListAdapter != null) {
            try {
                MMSMailEntry mailItem = mEmailListAdapter.getItem(position);
                String moveString = getString(R.string.action_move);
                String flagString = mailItem.isFlagged() ? getString(R.string.action_un_flag) : getString(R.string.action_flag);
                String readString = mailItem.isSeen() ? getString(R.string.action_un_read) : getString(R.string.action_read);
                String restoreString = mailItem.isDeleted() ? getString(R.string.action_restore) : "";
                PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
                popupMenu.getMenu().add(Menu.NONE, anchor.getId(), SWIPE_OPTION_MOVE, moveString);
                if(CommonResource.getCurrentZoneType(getActivity()) == 0) {
                    popupMenu.getMenu().add(Menu.NONE, anchor.getId(), SWIPE_OPTION_MARK_FLAG, flagString);
                    popupMenu.getMenu().add(Menu.NONE, anchor.getId(), SWIPE_OPTION_MARK_SEEN, readString);
                } else if(!restoreString.isEmpty()){
                    popupMenu.getMenu().add(Menu.NONE, anchor.getId(), SWIPE_OPTION_MARK_RESTORE, restoreString);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        switch (menuItem.getOrder()) {
                            case SWIPE_OPTION_MARK_FLAG:
                                if (ConnectionHelper.isConnected(mContext)) {
                                    // setSingleSelected makes this row the one markMail acts on.
                                    mEmailListAdapter.setSingleSelected(position, true);
                                    // Chooses flagged when the title compares equal to the flag
                                    // string, otherwise unflagged.
                                    if (menuItem.getTitle() == getString(R.string.action_flag)) {
                                        markMail("flagged");
                                    } else {
                                        markMail("unflagged");
                                    }
                                } else {
                                    showConnectionToast();
                                }
                                break;
                            // Read state needs no connection check; MarkMail applies it locally
                            // when offline.
                            case SWIPE_OPTION_MARK_SEEN:
                                mEmailListAdapter.setSingleSelected(position, true);
                                if (menuItem.getTitle() == getString(R.string.action_read)) {
                                    markMail("read");
                                } else {
                                    markMail("unread");
                                }
                                break;
                            case SWIPE_OPTION_MARK_RESTORE:
                                if (ConnectionHelper.isConnected(mContext)) {
                                    mEmailListAdapter.setSingleSelected(position, true);
                                    restoreMail();
                                } else {
                                    showConnectionToast();
                                }
                                break;
                            case SWIPE_OPTION_MOVE:
                                if (ConnectionHelper.isConnected(mContext)) {
                                    // The row is selected only after a non-null folder list, so a
                                    // failed lookup leaves nothing selected.
                                    ArrayList<MMSAccountFolderEntry> folderList = fetchFolderList();
                                    if (folderList != null) {
                                        mEmailListAdapter.setSingleSelected(position, true);
                                        showMoveDialogue(folderList);
                                    }
                                } else {
                                    showConnectionToast();
                                }
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends a null entry as the progress row and marks the adapter loading; the loading flag
     * stops a second row being added. It then scrolls to the end so the row is visible.
     */
    private void showLoadMoreProgressBar() {
        try {
            if (!mEmailListAdapter.getLoading()) {
                mMailEntryList.add(null);
                mEmailListAdapter.notifyItemInserted(mMailEntryList.size() - 1);
                mEmailListAdapter.setLoading(true);
                int itemCount = mEmailListAdapter.getItemCount();
                mEmailListView.scrollToPosition(itemCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the last entry, which is the progress row while the adapter is loading, and clears
     * the flag; nothing may be appended after the row while loading, or a mail would be removed
     * instead.
     */
    private void cancelLoadMoreProgressBar() {
        try {
            if (mEmailListAdapter.getLoading()) {
                mMailEntryList.remove(mMailEntryList.size() - 1);
                // After the removal, size() equals the removed row's former index; e.g. 101
                // entries with the row at 100 leave 100 and notify removal at 100.
                mEmailListAdapter.notifyItemRemoved(mMailEntryList.size());
                mEmailListAdapter.setLoading(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Flags or unflags one row by selecting it so markMail picks it up, together with any other
     * selected rows.
     */
    public void updateMailFlagStatus(boolean isFlagged, int position) {
        mEmailListAdapter.setSelected(position, true);
        if (isFlagged) {
            markMail("flagged");
        } else {
            markMail("unflagged");
        }
    }

    /**
     * E.g. account name Work with no title gives Work, the separator, then the inbox string.
     */
    private String formatTitleString() {
        if (mTitleString.isEmpty()) {
            return mAccountName + forwardSlashString + getString(R.string.str_inbox);
        } else {
            return mAccountName + forwardSlashString + mTitleString;
        }
    }

    /**
     * Lists the account's folders as move targets, removing the one whose display name equals
     * mFolderName and highlighting that name. In SearchResultFragment this happens only when its
     * folder filter type is non-zero. Picking a row moves the selected mails to that folder's name
     * and closes the dialog.
     */
    private void showMoveDialogue(List<MMSAccountFolderEntry> folderList) {
        if (folderList.isEmpty()) {
            return;
        }
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View currentView = inflater.inflate(R.layout.attachment_dialogue, null);
            final ListView listview = (ListView) currentView.findViewById(R.id.attachment_listview);
            // Works on a copy, so the caller's list keeps every folder.
            List<MMSAccountFolderEntry> arrayfolderlist = new ArrayList<MMSAccountFolderEntry>(folderList);
            String highlightName = "";
            if (this instanceof SearchResultFragment) {
                if ((((SearchResultFragment) this).getFilterFolderType() != 0)) {
                    highlightName = this.mFolderName;
                    for (MMSAccountFolderEntry e : arrayfolderlist) {
                        if (e.getDisplayNam().equals(this.mFolderName)) {
                            // The break right after the removal keeps the for-each iterator from
                            // advancing over the changed list.
                            arrayfolderlist.remove(e);
                            break;
                        }
                    }
                }
            } else {
                highlightName = this.mFolderName;
                for (MMSAccountFolderEntry e : arrayfolderlist) {
                    if (e.getDisplayNam().equals(this.mFolderName)) {
                        arrayfolderlist.remove(e);
                        break;
                    }
                }
            }
            SelectFolderAdapater attachmentDialogueAdapater = new SelectFolderAdapater(getActivity(), (ArrayList<MMSAccountFolderEntry>) arrayfolderlist, highlightName);
            listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listview.setAdapter(attachmentDialogueAdapater);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true).setView(currentView);
            builder.setTitle(mContext.getResources().getString(R.string.title_select_folder));
            // The dialog is created before the item listener is set, so the listener can dismiss
            // it.
            final AlertDialog dialog = builder.create();
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    MMSAccountFolderEntry item = (MMSAccountFolderEntry) listview.getItemAtPosition(position);
                    DebugLog.log("" + item.getDisplayNam());
                    moveMail(item.getFolderName());
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters multi-select unless a refresh or load-more is running: stops swipe touch handling and
     * long clicks, records position and item count for later restoring, hides compose and, in an
     * archive folder, the archive button, switches the adapter mode and starts the action bar.
     */
    public void showMultiSelectMode() {
        try {
                if (mIsRefreshing || mEmailListAdapter.getLoading()) {
                    return;
                }
                mCurrentPickMode = PickMode.MODE_MULTI_PICK;
                // Recorded before the mode change; showSingleMode may later replace it with the
                // adapter's last visible item.
                mLastVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                DebugLog.log("first visible item position" + mLastVisibleItemPosition);
                // The view is looked up again if unset; it must be a QBU_SwipeRecyclerView for the
                // cast that follows.
                if (mEmailListView == null) {
                    mEmailListView = (RecyclerView) mRootView.findViewById(R.id.recyclerView_emailList);
                }
                ((QBU_SwipeRecyclerView) mEmailListView).setTouchEvent(false);
                mEmailListView.setLongClickable(false);
                if (mEmailListAdapter != null) {
                    mLastMailListCount = mEmailListAdapter.getItemCount();
                }
                if (mFolderName.equalsIgnoreCase(EmailListFragment.MENU_ITEM_FILTER_NAME_ARCHIVED) || mFolderName.equalsIgnoreCase(EmailListFragment.MENU_ITEM_FILTER_NAME_ARCHIVE)) {
                    mIvActionArchive.setVisibility(View.GONE);
                }
                mBtnComposeEmail.setVisibility(View.INVISIBLE);
                mEmailListAdapter.setMode(mCurrentPickMode.ordinal());
                mEmailListAdapter.notifyDataSetChanged();
                CommonResource.notifyEmailItemListChanged();
                // The returned bar is stored so onDestroyActionMode can match it.
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns to single pick: restores swipe touch, long click and compose, rebinds the adapter,
     * restores the scroll position when the item count is unchanged, shows the empty notice for an
     * empty list or else deselects every row, and clears the mixed flags and stored selection.
     */
    private void showSingleMode() {
        mCurrentPickMode = PickMode.MODE_SINGLE_PICK;
        try {
            // The view must again be a QBU_SwipeRecyclerView for the cast that re-enables swipe
            // touch.
            if (mEmailListView == null) {
                mEmailListView = (RecyclerView) mRootView.findViewById(R.id.recyclerView_emailList);
            }

            ((QBU_SwipeRecyclerView) mEmailListView).setTouchEvent(true);
            mBtnComposeEmail.setVisibility(View.VISIBLE);
            mEmailListView.setLongClickable(true);
            RecyclerView.Adapter mAdapter = mEmailListView.getAdapter();
            // Reassigns the current adapter so the view rebinds its rows.
            mEmailListView.setAdapter(mAdapter);
            mEmailListAdapter.setMode(mCurrentPickMode.ordinal());
            mEmailListAdapter.notifyDataSetChanged();
            CommonResource.notifyEmailItemListChanged();
            // E.g. 120 rows on entry and 120 now restore the adapter's last visible position;
            // after a delete the counts differ and no scroll happens.
            if (mLastMailListCount == mEmailListAdapter.getItemCount()) {
                mLastVisibleItemPosition = mEmailListAdapter.getLastVisibleItem();//sameList restore the position
                mEmailListView.scrollToPosition(mLastVisibleItemPosition);
            }
            if (mEmailListAdapter.getItemCount() == 0) {
                mEmptyRelativeLayout.setVisibility(View.VISIBLE);
                mEmailListView.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < mEmailListAdapter.getItemCount(); i++) {
                    mEmailListAdapter.setSelected(i, false);
                }
            }
            mixFlaggedFlag = false;
            mixReadFlag = false;
            mixDeleteFlag = false;
            updateMultiSelectMenu(false);
            // Clears the adapter's stored selection, which the list listeners would otherwise
            // reapply after a reload.
            mEmailListAdapter.clearSelectItemList();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Selects or deselects every row, redraws, swaps the select-all icon and invalidates the bar
     * so onPrepareActionMode refreshes the other icons.
     */
    private void toggleItems(Boolean isAllChecked, MenuItem item) {
        try {
            if (mEmailListAdapter != null) {
                int itemCount = mEmailListAdapter.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    mEmailListAdapter.setSelected(i, isAllChecked);
                }
            }
            mEmailListAdapter.setMode(mCurrentPickMode.ordinal());
            mEmailListAdapter.setMode(mCurrentPickMode.ordinal());
            mEmailListAdapter.notifyDataSetChanged();
            CommonResource.notifyEmailItemListChanged();
            if (isAllChecked) {
                item.setIcon(R.drawable.ic_selected);
                mActionMode.invalidate();
            } else {
                item.setIcon(R.drawable.ic_select_nomal);
                mActionMode.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the new selection size: shows the count as the bar title, empty for zero,
     * recomputes the action state and invalidates the bar. Does nothing outside multi-select, when
     * mActionMode is null.
     */
    public void selectCountChanged(int count) {
        try {
            if (mActionMode != null) {
                mSelectCount = count;
                // E.g. 3 selected give the title 3; 0 gives no title.
                mActionMode.setTitle(mSelectCount > 0 ? String.valueOf(mSelectCount) : null);
                if (count == 0) {
                    updateMultiSelectMenu(false);
                } else {
                    updateMultiSelectMenu(true);
                    showMarkType();
                }
                mActionMode.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only records whether actions apply to a non-empty selection; the icons change at the next
     * onPrepareActionMode.
     */
    private void updateMultiSelectMenu(boolean isActive) {
        mIsMutliSelectActive = isActive;
    }

    /**
     * Removes the selected rows and leaves multi-select.
     */
    private void removeEmailItems() {
        removeEmailItems(true);
    }

    /**
     * Makes the selection equal the given mails by uid, skipping the null progress row; e.g. uids
     * 1, 2, 3 selected and mails 2, 3 given leave 1 unselected. Delete and trash-move results call
     * it so each task removes only its own rows.
     */
    private void selectOnlyMails(ArrayList<MMSMailEntry> mailList) {
        for (MMSMailEntry entry : mMailEntryList) {
            if (entry == null) {
                continue;
            }
            boolean inList = false;
            for (MMSMailEntry mail : mailList) {
                if (mail.getUid() == entry.getUid()) {
                    inList = true;
                    break;
                }
            }
            entry.setIsSelected(inList);
        }
    }

    /**
     * With true, drops every selected entry from the shared list; with false, removes nothing and
     * only resets the selection. Either way the adapter is refreshed, the bar finished and
     * single-pick state restored.
     */
    private void removeEmailItems(boolean removeSelected) {
        if (mEmailListAdapter == null || mMailEntryList == null) {
            return;
        }
        try {
            DebugLog.log("" + mMailEntryList.size());
            if (removeSelected) {
                // Iterator removal avoids the ConcurrentModificationException that removing inside
                // a for-each would raise.
                Iterator iterator = (Iterator) mMailEntryList.iterator();
                while (iterator.hasNext()) {
                    MMSMailEntry currentMailEntry = (MMSMailEntry) iterator.next();
                    if (currentMailEntry.isSelected()) {
                        iterator.remove();
                    }
                }
            }
            DebugLog.log("" + "After removal" + mMailEntryList.size());
            mEmailListAdapter.notifyDataSetChanged();
            CommonResource.notifyEmailItemListChanged();
            // If the mode is still multi after finishing the bar, showSingleMode restores the
            // single-pick views; otherwise every row is deselected and the stored selection
            // cleared.
            if (mActionMode != null) {
                mActionMode.finish();
            }
            if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                showSingleMode();//to make sure single pick mode actions updated correctly.
            } else {
                if (mEmailListAdapter != null) {
                    for (int i = 0; i < mEmailListAdapter.getItemCount(); i++) {
                        mEmailListAdapter.setSelected(i, false);
                    }
                    mEmailListAdapter.clearSelectItemList();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }
    }


    /**
     * Applies a finished action to the selected entries in memory (flagged, unflagged, read,
     * unread or restore), then redraws and leaves multi-select like removeEmailItems, and finally
     * closes any swipe rows left open. An unknown action changes no entries.
     */
    private void updateEmailItems(final String markFlag) {
        if (mEmailListAdapter == null || mMailEntryList == null) {
            return;
        }
        try {
            DebugLog.log("" + mMailEntryList.size());
            // The action strings are the literals passed by the markMail callers and RestoreMail.
            if (markFlag == "flagged") {
                for (MMSMailEntry entry : mMailEntryList) {
                    if (entry.isSelected()) {
                        entry.setIsFlagged(true);
                    }
                }
            }
            if (markFlag == "unflagged") {
                for (MMSMailEntry entry : mMailEntryList) {
                    if (entry.isSelected()) {
                        entry.setIsFlagged(false);
                    }
                }
            }
            if (markFlag == "read") {
                for (MMSMailEntry entry : mMailEntryList) {
                    if (entry.isSelected()) {
                        entry.setIsSeen(true);
                    }
                }
            }
            if (markFlag == "unread") {
                for (MMSMailEntry entry : mMailEntryList) {
                    if (entry.isSelected()) {
                        entry.setIsSeen(false);
                    }
                }
            }
            if (markFlag == "restore") {
                for (MMSMailEntry entry : mMailEntryList) {
                    if (entry.isSelected()) {
                        entry.setIsDeleted(false);
                    }
                }
            }
            DebugLog.log("" + "After removal" + mMailEntryList.size());
            mEmailListAdapter.notifyDataSetChanged();
            CommonResource.notifyEmailItemListChanged();
            if (mActionMode != null) {
                mActionMode.finish();
            }
            if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                showSingleMode();//to make sure single pick mode actions updated correctly.
            } else {
                if (mEmailListAdapter != null) {
                    for (int i = 0; i < mEmailListAdapter.getItemCount(); i++) {
                        mEmailListAdapter.setSelected(i, false);
                    }
                    mEmailListAdapter.clearSelectItemList();
                }
            }
            ((QBU_SwipeRecyclerView) mEmailListView).closeAllOpenedSwipeViewItems();
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }
    }


    /**
     * After confirmation, splits the selection: mails already in a trash folder are deleted for
     * good with DeleteMail, the rest are moved to the account's trash with MoveMail in trash mode.
     * The trash name defaults to trash and is replaced by the account's trash_mbox special folder
     * when the account is found.
     */
    private void doDeleteAction(final ArrayList<MMSMailEntry> mailList) {
        try {
            // Built on mContext, which must be an activity context for the dialog to show.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
            builder.setMessage(R.string.are_you_sure_you_want_to_delete);
            builder.setCancelable(false)
                    .setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String trashFolderName = "trash";//default english.
                                try {
                                    MainNavigationDrawerActivity mainActivity = (MainNavigationDrawerActivity) mActivity;
                                    ArrayList<MMSMailAccountEntry> accountList = mainActivity.getMailAccountInfoList().getAccountList();
                                    MMSMailAccountEntry mailAccountEntry = null;
                                    for (int i = 0; i < accountList.size(); i++) {
                                        if (accountList.get(i).getAccountID() == mAccountID) {
                                            mailAccountEntry = accountList.get(i);
                                            break;
                                        }
                                    }
                                    if (mailAccountEntry != null) {
                                        // The comparison below checks the looked-up name for null.
                                        trashFolderName = mailAccountEntry.getSpecialFolderName("trash_mbox");
                                    }
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                                ArrayList<MMSMailEntry> permanentDeleteList = new ArrayList<MMSMailEntry>();
                                ArrayList<MMSMailEntry> updatedList = new ArrayList<MMSMailEntry>();
                                for (MMSMailEntry mail : mailList) {
                                    // A mail in folder Trash, in any case, or in the account's
                                    // trash folder goes to permanent deletion; a mail in any other
                                    // folder is moved.
                                    if (mail.getFolder().equalsIgnoreCase(ACTION_DELETE_MAIL_FROM_TRASH_FOLDER) || (trashFolderName != null && mail.getFolder().equalsIgnoreCase(trashFolderName))) {
                                        permanentDeleteList.add(mail);
                                    } else {
                                        updatedList.add(mail);
                                    }
                                }
                                if (permanentDeleteList.size() > 0) {
                                    // Both tasks can run at once for a mixed selection. Each one
                                    // removes its own rows and finishes the action mode when it
                                    // ends.
                                    new DeleteMail(mContext, permanentDeleteList, 0).execute();
                                }
                                if (updatedList.size() > 0) {
                                    new MoveMail(mContext, updatedList, trashFolderName, MOVE_MAIL_TO_TRASH_FOLDER).execute();
                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the selected entries and asks for confirmation; with none selected only a toast is
     * shown.
     */
    private void deleteMail() {
        try {
            if (mEmailListAdapter == null || mMailEntryList == null) {
                return;
            }
            final ArrayList<MMSMailEntry> deleteMailList = new ArrayList<MMSMailEntry>();
            for (MMSMailEntry id : mMailEntryList) {
                if (id.isSelected()) {
                    deleteMailList.add(id);
                }
            }
            if (deleteMailList.size() == 0) {
                Toast.makeText(mContext, R.string.alert_select_email_to_delete, Toast.LENGTH_SHORT).show();
                return;
            }
            doDeleteAction(deleteMailList);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Archives the selected mails without confirmation; with none selected only a toast is shown.
     */
    private void archiveMail() {
        if (mEmailListAdapter == null || mMailEntryList == null) {
            return;
        }
        try {
            ArrayList<MMSMailEntry> archiveMailList = new ArrayList<MMSMailEntry>();
            for (MMSMailEntry id : mMailEntryList) {
                if (id.isSelected()) {
                    archiveMailList.add(id);
                }
            }
            if (archiveMailList.size() == 0) {
                Toast.makeText(mContext, R.string.alert_select_email_to_archive, Toast.LENGTH_SHORT).show();
                return;
            }
            new ArchiveMail(mContext, archiveMailList).execute();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms first and collects the selection only when OK is pressed, so the selection at that
     * moment is used.
     */
    private void restoreMail() {
        if (mEmailListAdapter == null || mMailEntryList == null) {
            return;
        }
        try {
            QBU_DialogManagerV2.showMessageDialog2(getActivity(),
                    getActivity().getResources().getString(R.string.app_name),
                    getActivity().getResources().getString(R.string.are_you_sure_you_want_to_restore_mail),
                    false, "", null,
                    getActivity().getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<MMSMailEntry> restoreMailList = new ArrayList<MMSMailEntry>();
                            for (MMSMailEntry id : mMailEntryList) {
                                if (id.isSelected()) {
                                    restoreMailList.add(id);
                                }
                            }
                            if (restoreMailList.size() == 0) {
                                Toast.makeText(mContext, R.string.alert_select_email_to_restore, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            new RestoreMail(mContext, restoreMailList).execute();
                        }
                    },
                    getActivity().getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs MarkMail on the selected entries with one of flagged, unflagged, read or unread; with
     * none selected only a toast is shown.
     */
    private void markMail(String action) {
        if (mEmailListAdapter == null || mMailEntryList == null) {
            return;
        }
        try {
            ArrayList<MMSMailEntry> markMailList = new ArrayList<MMSMailEntry>();
            for (MMSMailEntry id : mMailEntryList) {
                if (id.isSelected()) {
                    markMailList.add(id);
                }
            }
            if (markMailList.size() == 0) {
                Toast.makeText(mContext, R.string.alert_select_email_to_perform_action, Toast.LENGTH_SHORT).show();
                return;
            }
            new MarkMail(mContext, markMailList, action).execute();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * The parameter is the target folder name. Mails already in that folder, compared without
     * case, are skipped; if none remain, the selection is reset and success shown without a server
     * call.
     */
    private void moveMail(String action) {
        if (mEmailListAdapter == null || mMailEntryList == null) {
            return;
        }
        try {
            ArrayList<MMSMailEntry> moveMailList = new ArrayList<MMSMailEntry>();
            for (MMSMailEntry id : mMailEntryList) {
                if (id.isSelected() && !((id.getFolder()).equalsIgnoreCase(action))) {
                    moveMailList.add(id);
                }
            }
            //we might remove items which exist in currently move folder
            if (moveMailList.size() == 0) {
                // False keeps the rows and only clears the selection and multi-select.
                removeEmailItems(false);
                Toast.makeText(mContext, R.string.action_move_mail_status_success, Toast.LENGTH_SHORT).show();
                return;
            }
            new MoveMail(mContext, moveMailList, action).execute();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes on the calling thread and returns the success or failure text, removing the selected
     * rows on success; an exception leaves the text empty.
     */
    private String actionDeleteMail(ArrayList<MMSMailEntry> mailList) {
        boolean result = false;
        String statusString = "";
        try {
            if (mMailStationAPI != null) {
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                result = mMailStationAPI.deleteMail(mailList, mAccountID, CommonResource.getCurrentZoneType(mContext), mCancelController);
            }
            if (result) {
                statusString = getString(R.string.action_delete_mail_status_success);
                removeEmailItems();
            } else {
                statusString = getString(R.string.action_delete_mail_status_fail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusString;
    }

    /**
     * Shows the no-network notice when disconnected and then hides the validation notice, so the
     * two are not shown together through these methods.
     */
    public void updateNoNetworkInfo() {
        try {
            if (mNoNetworkInfoTextView != null) {
                if (ConnectionHelper.isConnected(mContext)) {
                    mNoNetworkInfoTextView.setVisibility(View.GONE);

                } else {
                    mNoNetworkInfoTextView.setVisibility(View.VISIBLE);
                    updateValidateInfo(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Announces a pending zone switch once; the static mode is reset to -1 after any toast.
     */
    public void showSwitchBackupInfo() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mShowSwitchBackupInstantMode == 0) {//instant
                        Toast.makeText(mContext, getString(R.string.instant_mail_management), Toast.LENGTH_LONG).show();
                    } else if (mShowSwitchBackupInstantMode == 1) {//backup
                        Toast.makeText(mContext, getString(R.string.backup_mail_management), Toast.LENGTH_LONG).show();
                    }
                    mShowSwitchBackupInstantMode = -1;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False hides the notice; true shows it only while the no-network notice is not visible.
     */
    public void updateValidateInfo(boolean isShow) {
        try {
            if (mValidateInfoTextView != null) {
                if (!isShow) {
                    mValidateInfoTextView.setVisibility(View.GONE);
                    return;
                }
                if (mNoNetworkInfoTextView.getVisibility() != View.VISIBLE) {
                    mValidateInfoTextView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a bar item to its enabled or disabled drawable by mIsMutliSelectActive; restore is
     * enabled only when a selected mail is also deleted. Unlisted ids give 0.
     */
    private int getMultiSelectIcon(int itemId) {
        int icon = 0;
        switch (itemId) {
            case R.id.action_archive:
                if (!mIsMutliSelectActive) {
                    icon = R.drawable.title_multiselect_archive_disable;
                } else {
                    icon = R.drawable.title_multiselect_archive;
                }
                break;
            case R.id.action_delete:
                if (!mIsMutliSelectActive) {
                    icon = R.drawable.title_multiselect_delete_disable;
                } else {
                    icon = R.drawable.title_multiselect_delete;
                }
                break;
            case R.id.action_flag:
                if (!mIsMutliSelectActive) {
                    icon = R.drawable.title_multiselect_flag_disable;
                } else {
                    icon = R.drawable.title_multiselect_flag;
                }
                break;
            case R.id.action_move:
                if (!mIsMutliSelectActive) {
                    icon = R.drawable.title_multiselect_move_disable;
                } else {
                    icon = R.drawable.title_multiselect_move;
                }
                break;
            case R.id.action_seen:
                if (!mIsMutliSelectActive) {
                    icon = R.drawable.title_multiselect_read_disable;
                } else {
                    icon = R.drawable.title_multiselect_read;
                }
                break;
            case R.id.action_un_seen:
                if (!mIsMutliSelectActive) {
                    icon = R.drawable.title_multiselect_unread_disable;
                } else {
                    icon = R.drawable.title_multiselect_unread;
                }
                break;
            case R.id.action_un_flag:
                if (!mIsMutliSelectActive) {
                    icon = R.drawable.title_multiselect_unflag_disable;
                } else {
                    icon = R.drawable.title_multiselect_unflag;
                }
                break;
            case R.id.action_restore:
                if (mIsMutliSelectActive) {
                    if(mixDeleteFlag) { //one or all selected.
                        icon = R.drawable.title_multiselect_restore;
                    } else {
                        icon = R.drawable.title_multiselect_restore_disable;//make sure it is disabled
                    }
                } else {
                    icon = R.drawable.title_multiselect_restore_disable;
                }
                break;
        }
        return icon;
    }

    /**
     * Decides which bar items show. Archive hides in archive folders; flag, read and unread items
     * show only in zone 0 and, with a selection, only the one matching the pending action or both
     * when states are mixed; restore shows only in zone 1. E.g. three unread mails selected in
     * zone 0 give mCurrentReadAction read, so seen shows and unseen hides.
     */
    private boolean getMultiSelectIconVisibility(int itemId) {
        boolean visibility = false;
        switch (itemId) {
            case R.id.action_archive:
                DebugLog.log("mFolderName = " + mFolderName);
                visibility = (mFolderName == null || mFolderName.isEmpty() || (!mFolderName.equals(MENU_ITEM_FILTER_NAME_ARCHIVE) && !mFolderName.equals(MENU_ITEM_FILTER_NAME_ARCHIVED)));
                break;
            case R.id.action_delete:
                visibility = true;
                break;
            case R.id.action_flag:
                if (CommonResource.getCurrentZoneType(getActivity()) == 0) {
                    if (mIsMutliSelectActive) {
                        if ((mCurrentFlagAction == "flagged" && !mixFlaggedFlag) || (mixFlaggedFlag)) {
                            visibility = true;
                        }
                    } else {
                        visibility = true;
                    }
                } else {
                    visibility = false;
                }
                break;
            case R.id.action_move:
                visibility = true;
                break;
            case R.id.action_seen:
                if (CommonResource.getCurrentZoneType(getActivity()) == 0) {
                    if (mIsMutliSelectActive) {
                        if ((mCurrentReadAction == "read" && !mixReadFlag) || (mixReadFlag)) {
                            visibility = true;
                        }
                    } else {
                        visibility = true;
                    }
                } else {
                    visibility = false;
                }
                break;
            case R.id.action_un_seen:
                if (CommonResource.getCurrentZoneType(getActivity()) == 0) {
                    if (mIsMutliSelectActive) {
                        if ((mCurrentReadAction == "unread" && !mixReadFlag) || (mixReadFlag)) {
                            visibility = true;
                        }
                    } else {
                        visibility = true;
                    }
                } else {
                    visibility = false;
                }
                break;
            case R.id.action_un_flag:
                if (CommonResource.getCurrentZoneType(getActivity()) == 0) {
                    if (mIsMutliSelectActive) {
                        if ((mCurrentFlagAction == "unflagged" && !mixFlaggedFlag) || (mixFlaggedFlag)) {
                            visibility = true;
                        }
                    } else {
                        visibility = true;
                    }
                } else {
                    visibility = false;
                }
                break;
            case R.id.action_select_all:
                visibility = true;
                break;
            case R.id.action_restore:
                visibility = CommonResource.getCurrentZoneType(getActivity()) == 1;
                break;
        }
        return visibility;
    }

    /**
     * Permanently deletes the given mails on the server in the background, then removes their
     * cache rows. On success the host's unread count is lowered and only these mails leave the
     * list; on failure the selection is reset.
     */
    private class DeleteMail extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        private Context context;
        private ArrayList<MMSMailEntry> mailList;
        private int actionCode;

        public DeleteMail(Context context, ArrayList<MMSMailEntry> entry, int actionCode) {
            this.context = context;
            dialog = new ProgressDialog(context);
            this.mailList = entry;
            this.actionCode = actionCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getString(R.string.action_delete_mail));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                String statusString = "";
                if (result.booleanValue()) {
                    statusString = getString(R.string.action_delete_mail_status_success);
                    // Unread adjustment: in zone 0 each unseen mail counts -1, in other zones
                    // every mail counts -1; e.g. 4 mails with 1 unseen give -1 online and -4
                    // otherwise.
                    if (mContext instanceof MainNavigationDrawerActivity) {
                        int inboxUnreadUpdateCount = 0;
                        if (CommonResource.getCurrentZoneType(getActivity()) == 0) {
                            for (int i = 0; i < mailList.size(); i++) {
                                if (!mailList.get(i).isSeen()) {
                                    inboxUnreadUpdateCount--;//decrement on delete items
                                }
                            }
                        } else {
                            inboxUnreadUpdateCount = inboxUnreadUpdateCount - mailList.size();//decrement on delete items
                        }
                        ((MainNavigationDrawerActivity) mActivity).updateSlideMenuUnreadCount(inboxUnreadUpdateCount, -1);
                    }
                    // Narrows the selection to this task's mails first, since a MoveMail from the
                    // same delete may run alongside.
                    selectOnlyMails(mailList);
                    removeEmailItems();
                } else {
                    statusString = getString(R.string.action_delete_mail_status_fail);
                    if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                        showSingleMode();
                    } else {
                        if (mEmailListAdapter != null) {
                            for (int i = 0; i < mEmailListAdapter.getItemCount(); i++) {
                                mEmailListAdapter.setSelected(i, false);
                            }
                            mEmailListAdapter.clearSelectItemList();
                        }
                    }
                }
                // mActionMode may already be null here after onDestroyActionMode ran; the check
                // skips finishing twice.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                Toast.makeText(mContext, statusString, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Acquires a session before the call; cache rows are deleted only after server success,
         * each under the mail's own folder.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                if (mMailStationAPI != null) {
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                    result = mMailStationAPI.deleteMail(mailList, mAccountID, CommonResource.getCurrentZoneType(mContext), mCancelController);
                }
                if (result == true) {
                    for (int i = 0; i < mailList.size(); i++) {
                        deleteMailItemLocal(mailList.get(i).getUid(), mailList.get(i).getFolder());// update local db.
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Archive task. The local rows are moved to "Archived" and their cached content deleted only
     * after the server reports success.
     */
    private class ArchiveMail extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        private Context context;
        private ArrayList<MMSMailEntry> mailList;
        private int actionCode;

        /**
         * The unread count and row removal after success follow the same rules as DeleteMail.
         */
        public ArchiveMail(Context context, ArrayList<MMSMailEntry> entry) {
            this.context = context;
            dialog = new ProgressDialog(context);
            this.mailList = entry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getString(R.string.action_archive_mail));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                String statusString = "";
                if (result.booleanValue()) {
                    statusString = getString(R.string.action_archive_mail_status_success);
                    // Same unread adjustment as DeleteMail, with 0 passed as the second value.
                    if (mContext instanceof MainNavigationDrawerActivity) {
                        int inboxUnreadUpdateCount = 0;
                        if (CommonResource.getCurrentZoneType(getActivity()) == 0) {
                            for (int i = 0; i < mailList.size(); i++) {
                                if (!mailList.get(i).isSeen()) {
                                    inboxUnreadUpdateCount--;//decrement on delete items
                                }
                            }
                        } else {
                            inboxUnreadUpdateCount = inboxUnreadUpdateCount - mailList.size();//decrement on delete items
                        }
                        ((MainNavigationDrawerActivity) mActivity).updateSlideMenuUnreadCount(inboxUnreadUpdateCount, 0);
                    }
                    // Removes every selected row; the selection is not narrowed first as in the
                    // delete paths.
                    removeEmailItems();
                } else {
                    statusString = getString(R.string.action_archive_mail_status_fail);
                    if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                        showSingleMode();
                    } else {
                        if (mEmailListAdapter != null) {
                            for (int i = 0; i < mEmailListAdapter.getItemCount(); i++) {
                                mEmailListAdapter.setSelected(i, false);
                            }
                            mEmailListAdapter.clearSelectItemList();
                        }
                    }
                }
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                Toast.makeText(mContext, statusString, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                if (mMailStationAPI != null) {
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                    result = mMailStationAPI.archiveMail(mailList, mAccountID, CommonResource.getCurrentZoneType(mContext), mCancelController);
                }
                if (result == true) {
                    for (int i = 0; i < mailList.size(); i++) {
                        // The cached content file is deleted while the row still names the current
                        // folder, because the lookup uses that name; only then is the row moved
                        // with an empty content path.
                        deleteCachedMailContentFile(mailList.get(i).getUid(), mFolderName);
                        ContentValues cv = new ContentValues();
                        cv.put("folder_name", "Archived");
                        cv.put("mail_content_path", "");
                        applyMailActionLocal(cv, mailList.get(i).getUid());// update local db.
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Restore task. The local is_delete flag is cleared only after the server reports success.
     */
    private class RestoreMail extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        private Context context;
        private ArrayList<MMSMailEntry> mailList;

        /**
         * Clears the deleted flag of the given mails on the server and in the cache; the rows stay
         * in the list.
         */
        public RestoreMail(Context context, ArrayList<MMSMailEntry> entry) {
            this.context = context;
            dialog = new ProgressDialog(context);
            this.mailList = entry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getString(R.string.action_restore_mail));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                String statusString = "";
                if (result.booleanValue()) {
                    statusString = getString(R.string.action_restore_mail_status_success);
                    // Rows stay in the list; only their deleted flag is cleared in memory.
                    updateEmailItems("restore");//updating adapter items
                } else {
                    statusString = getString(R.string.action_restore_mail_status_fail);
                    if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                        showSingleMode();
                    } else {
                        if (mEmailListAdapter != null) {
                            for (int i = 0; i < mEmailListAdapter.getItemCount(); i++) {
                                mEmailListAdapter.setSelected(i, false);
                            }
                            mEmailListAdapter.clearSelectItemList();
                        }
                    }
                }
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                Toast.makeText(mContext, statusString, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                if (mMailStationAPI != null) {
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                    // The restore call receives the current folder name rather than the zone type
                    // the other calls take.
                    result = mMailStationAPI.restoreMail(mailList, mAccountID, mFolderName, mCancelController);
                }
                if (result == true) {
                    for (int i = 0; i < mailList.size(); i++) {
                        ContentValues cv = new ContentValues();
                        // Clears is_delete on each restored mail's cache row under the current
                        // folder.
                        cv.put("is_delete", 0);
                        applyMailActionLocal(cv, mailList.get(i).getUid());// update local db.
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }


    /**
     * Marks mails flagged, unflagged, read or unread. Online it needs server success before
     * changing the cache and entries; offline only read and unread are accepted and applied
     * locally, and other actions fail.
     */
    private class MarkMail extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        private Context context;
        private ArrayList<MMSMailEntry> mailList;
        private String markAction = "";
        // Seen states before the mark: markMailItemsLocally changes the entries in doInBackground.
        private boolean[] wasSeen;

        public MarkMail(Context context, ArrayList<MMSMailEntry> entry, String action) {
            this.context = context;
            dialog = new ProgressDialog(context);
            this.mailList = entry;
            this.markAction = action;
            // One slot per entry in mailList order, so index i in onPostExecute refers to the same
            // mail.
            wasSeen = new boolean[entry.size()];
            for (int i = 0; i < wasSeen.length; i++) {
                wasSeen[i] = entry.get(i).isSeen();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getString(R.string.action_mark_mail));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                String statusString = "";
                if (result.booleanValue()) {
                    statusString = getString(R.string.action_mark_mail_status_success);
                    if (mContext instanceof MainNavigationDrawerActivity) {
                        int inboxUnreadUpdateCount = 0;
                        // The unread change is worked out from the seen states before the mark.
                        // Example: marking 3 mails read where 2 were unseen gives -2.
                        if ((markAction.equals("read") || markAction.equals("unread"))) {
                            if (markAction.equals("read")) {
                                for (int i = 0; i < mailList.size(); i++) {
                                    if (!wasSeen[i]) {
                                        inboxUnreadUpdateCount--;//decrement on read items
                                    }
                                }
                            } else if (markAction.equals("unread")) {
                                for (int i = 0; i < mailList.size(); i++) {
                                    if (wasSeen[i]) {
                                        inboxUnreadUpdateCount++;//increment on unread items
                                    }
                                }
                            }
                            ((MainNavigationDrawerActivity) mActivity).updateSlideMenuUnreadCount(inboxUnreadUpdateCount, -1);
                        }
                    }

                    // Also applies the mark to the selected entries in memory and leaves
                    // multi-select.
                    updateEmailItems(markAction);//updating adapter items
                } else {
                    statusString = getString(R.string.action_mark_mail_status_fail);
                    // On failure the bar is finished first, then single-pick state is restored or
                    // the selection cleared.
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                    if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                        showSingleMode();
                    } else {
                        if (mEmailListAdapter != null) {
                            for (int i = 0; i < mEmailListAdapter.getItemCount(); i++) {
                                mEmailListAdapter.setSelected(i, false);
                            }
                            mEmailListAdapter.clearSelectItemList();
                        }
                    }
                }
                Toast.makeText(mContext, statusString, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                // Checked when the task runs, so the online or offline path follows the connection
                // at that time.
                if (ConnectionHelper.isConnected(context)) {
                    if (mMailStationAPI != null) {
                        mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                        result = mMailStationAPI.markMail(mailList, mAccountID, markAction, mCancelController);
                    }
                    if (result == true) {
                        // markMailItemsLocally also sets the entries' state and queues each mail
                        // with insertNoNetworkProcessItem.
                        markMailItemsLocally(mailList, markAction);// update local db.
                    }
                } else {//Offline mark items requested.
                    if (markAction.equals("read") || markAction.equals("unread")) {
                        result = true;
                        markMailItemsLocally(mailList, markAction);//update local items
                    }//Offline otherwise not supported.
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }


    /**
     * Moves mails to targetFolder on the server; the trash variant from doDeleteAction changes
     * only the texts and the selection narrowing. On success cached content files are deleted,
     * cache rows repointed to the target folder, and the rows leave the list.
     */
    private class MoveMail extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        private Context context;
        private ArrayList<MMSMailEntry> mailList;
        private String targetFolder = "";
        private int actionType = -1;

        /**
         * Plain user move; actionType stays -1.
         */
        public MoveMail(Context context, ArrayList<MMSMailEntry> entry, String target) {
            this.context = context;
            dialog = new ProgressDialog(context);
            this.mailList = entry;
            this.targetFolder = target;
        }

        public MoveMail(Context context, ArrayList<MMSMailEntry> entry, String target, int actionFlag) {
            this.context = context;
            dialog = new ProgressDialog(context);
            this.mailList = entry;
            this.targetFolder = target;
            this.actionType = actionFlag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (actionType == MOVE_MAIL_TO_TRASH_FOLDER) {
                String message = mActivity.getResources().getString(R.string.action_delete_mail);
                dialog.setMessage(message);
            } else {
                String message = mActivity.getResources().getString(R.string.action_move_mail);
                dialog.setMessage(message);
            }
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                String statusString = "";
                if (result.booleanValue()) {
                    // Trash moves report with delete texts, user moves with move texts.
                    if (actionType == MOVE_MAIL_TO_TRASH_FOLDER) {//Move to trash folder
                        statusString = mActivity.getResources().getString(R.string.action_delete_mail_status_success);
                    } else {//Move to another folder by user.
                        statusString = mActivity.getResources().getString(R.string.action_move_mail_status_success);
                    }
                    if (mContext instanceof MainNavigationDrawerActivity) {
                        int inboxUnreadUpdateCount = 0;
                        if (CommonResource.getCurrentZoneType(getActivity()) == 0) {
                            for (int i = 0; i < mailList.size(); i++) {
                                if (!mailList.get(i).isSeen()) {
                                    inboxUnreadUpdateCount--;//decrement on delete items
                                }
                            }
                        } else {
                            inboxUnreadUpdateCount = inboxUnreadUpdateCount - mailList.size();//decrement on delete items
                        }
                        ((MainNavigationDrawerActivity) mActivity).updateSlideMenuUnreadCount(inboxUnreadUpdateCount, 1);
                    }
                    // Trash moves narrow the selection because a DeleteMail for the same selection
                    // may run alongside; user moves remove every selected row.
                    if (actionType == MOVE_MAIL_TO_TRASH_FOLDER) {
                        selectOnlyMails(mailList);
                    }
                    removeEmailItems();
                } else {
                    if (actionType == MOVE_MAIL_TO_TRASH_FOLDER) {//Move to trash folder
                        statusString = mActivity.getResources().getString(R.string.action_delete_mail_status_fail);
                    } else {//Move to another folder by user.
                        statusString = mActivity.getResources().getString(R.string.action_move_mail_status_fail);
                    }
                    if (mCurrentPickMode == PickMode.MODE_MULTI_PICK) {
                        showSingleMode();
                    } else {
                        if (mEmailListAdapter != null) {
                            for (int i = 0; i < mEmailListAdapter.getItemCount(); i++) {
                                mEmailListAdapter.setSelected(i, false);
                            }
                            mEmailListAdapter.clearSelectItemList();
                        }
                    }
                }
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                Toast.makeText(mContext, statusString, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                if (mMailStationAPI != null) {
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                    result = mMailStationAPI.moveMail(mailList, mAccountID, targetFolder, CommonResource.getCurrentZoneType(mContext), mCancelController);
                }
                if (result == true) {
                    for (int i = 0; i < mailList.size(); i++) {
                        // As in ArchiveMail, the content file is deleted while the row still names
                        // the current folder, then the row is repointed.
                        deleteCachedMailContentFile(mailList.get(i).getUid(), mFolderName);
                        ContentValues cv = new ContentValues();
                        cv.put("folder_name", targetFolder);
                        cv.put("mail_content_path", "");
                        applyMailActionLocal(cv, mailList.get(i).getUid());// update local db.
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Reads the account's folders for the current zone from the cache into entries, with any
     * column absent from the cursor left at an empty string or 0. Returns a possibly partial list
     * on an error and null only when no cursor comes back; the cursor is closed in every case.
     */
    private ArrayList<MMSAccountFolderEntry> fetchFolderList() {

        QCL_QMailCacheDatabaseManager db = new QCL_QMailCacheDatabaseManager(mContext);
        ArrayList<MMSAccountFolderEntry> folderList = new ArrayList<MMSAccountFolderEntry>();
        Cursor foldercursor = null;
        MMSAccountFolderEntry folderEntry = null;
        try {
            foldercursor = db.fetchAccountFolders(mSelServer.getUniqueID(), mAccountID, CommonResource.getCurrentZoneType(mContext));
            if (foldercursor != null) {
                if (foldercursor.moveToFirst()) {
                    while (!foldercursor.isAfterLast()) {
                        folderEntry = new MMSAccountFolderEntry();
                        folderEntry.setFolderName(foldercursor.getColumnIndex("folder_name") != -1 ? foldercursor.getString(foldercursor.getColumnIndex("folder_name")) : "");
                        folderEntry.setDisplayNam(foldercursor.getColumnIndex("folder_diaply_name") != -1 ? foldercursor.getString(foldercursor.getColumnIndex("folder_diaply_name")) : "");
                        folderEntry.setSize(foldercursor.getColumnIndex("folder_item_count") != -1 ? foldercursor.getInt(foldercursor.getColumnIndex("folder_item_count")) : 0);
                        folderEntry.setUnReadSize(foldercursor.getColumnIndex("folder_folder_unread_itemCount") != -1 ? foldercursor.getInt(foldercursor.getColumnIndex("folder_folder_unread_itemCount")) : 0);
                        folderEntry.setZone(foldercursor.getColumnIndex("zone_type") != -1 ? foldercursor.getInt(foldercursor.getColumnIndex("zone_type")) : 0);
                        folderList.add(folderEntry);
                        foldercursor.moveToNext();
                    }
                }
                return folderList;
            }
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
            return folderList;
        } finally {
            if (foldercursor != null) {
                foldercursor.close();
            }
        }
        return null;
    }

    /**
     * Uses the current folder.
     */
    private void deleteMailItemLocal(long messageId) {
        deleteMailItemLocal(messageId, mFolderName);
    }

    /**
     * Removes one cached mail row by uid, account, folder, server and zone; errors are printed and
     * ignored.
     */
    private void deleteMailItemLocal(long messageId, String folder) {
        try {
            QCL_QMailCacheDatabaseManager db = new QCL_QMailCacheDatabaseManager(mContext);
            db.deleteMailItem(messageId, mAccountID, folder, mSelServer.getUniqueID(), CommonResource.getCurrentZoneType(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the current folder.
     */
    private void applyMailActionLocal(ContentValues cv, long cuid) {
        applyMailActionLocal(cv, cuid, mFolderName);
    }

    /**
     * Writes the given columns to one cached mail row; errors are printed and ignored, so a failed
     * cache write does not change a task's result.
     */
    private void applyMailActionLocal(ContentValues cv, long cuid, String currentFolderName) {
        try {
            QCL_QMailCacheDatabaseManager db = new QCL_QMailCacheDatabaseManager(mContext);
            db.updateMailItem(cv, cuid, mAccountID, currentFolderName, mSelServer.getUniqueID(), CommonResource.getCurrentZoneType(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the stored content path of a cached mail and deletes that file if it exists; a
     * blank or missing path does nothing. It must run before the row's folder changes, since the
     * lookup uses the folder name.
     */
    private void deleteCachedMailContentFile(long id, String currentFolderName) {
        Cursor cursor = null;
        File file;
        try {
            QCL_QMailCacheDatabaseManager db = new QCL_QMailCacheDatabaseManager(mContext);
            cursor = db.fetchMailContent(mSelServer.getUniqueID(), mAccountID, currentFolderName, id);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex("mail_content_path"));
                if (path != null && !(path.trim().isEmpty())) {
                    file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Wraps one entry in a list for the list form.
     */
    private void markMailItemsLocally(MMSMailEntry entry, String markFlag) {
        try {
            ArrayList<MMSMailEntry> mailItems = new ArrayList<>();
            mailItems.add(entry);
            markMailItemsLocally(mailItems, markFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each mail sets the entry's flag or seen state, writes the same column to its cache row
     * under the mail's own folder, and queues the mail through insertNoNetworkProcessItem. An
     * unknown action leaves the entry unchanged but still calls the update and the queue.
     */
    private void markMailItemsLocally(ArrayList<MMSMailEntry> mailList, String markFlag) {
        if (mailList == null) {
            return;
        }
        try {
            DebugLog.log("" + mMailEntryList.size());
            for (int i = 0; i < mailList.size(); i++) {
                ContentValues cv = new ContentValues();
                if (markFlag == "flagged") {
                    cv.put("is_flagged", 1);
                    mailList.get(i).setIsFlagged(true);
                } else if (markFlag == "unflagged") {
                    cv.put("is_flagged", 0);
                    mailList.get(i).setIsFlagged(false);
                } else if (markFlag == "read") {
                    cv.put("is_seen", 1);
                    mailList.get(i).setIsSeen(true);
                } else if (markFlag == "unread") {
                    cv.put("is_seen", 0);
                    mailList.get(i).setIsSeen(false);
                }
                // Each mail's own folder is used rather than mFolderName, so mails from different
                // folders update their own rows.
                applyMailActionLocal(cv, mailList.get(i).getUid(), mailList.get(i).getFolder());// update local db.
                QmailServiceManager.getInstance(mContext).insertNoNetworkProcessItem(mailList.get(i), mAccountID, mailList.get(i).getFolder());
            }
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }
    }


    /**
     * Skipped when the fragment is not added, since getString needs an attached fragment.
     */
    private void showConnectionToast() {
        if (!isAdded()) {
            return;
        }
        Toast.makeText(mContext, getString(R.string.alert_no_internet_connection), Toast.LENGTH_LONG).show();
    }


    /**
     * When shown again, reloads from the cache as many mails as the pages requested so far, e.g.
     * up to 300 for mPage 3, replaces the list and refreshes the title. Hiding does nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            try {
                updateNoNetworkInfo();
                MMSMailInfo cacheMailList = QmailServiceManager.getInstance(mContext).getCacheMailList(mSelServer.getUniqueID(), mAccountID, mFolderName, mFilterType, (mPage * 100), CommonResource.getCurrentZoneType(mContext));
                if (cacheMailList != null) {
                    updateMailEntryList(cacheMailList.getMailList());
                }
                refreshActionBarTitle();
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return;
        }
    }

    /**
     * Handles the validation activity's result. OK with an encryption result sends it with
     * isGoogleValidate true when connected; OK with a user name and url shows the prompt again; OK
     * with neither shows a generic error. Cancel does nothing and any other code shows a
     * login-failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_CODE_VALIDATE) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Under RESULT_OK without data nothing happens.
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            String encryptionResult = (String) bundle.getSerializable("result_encryption");
                            if (encryptionResult != null && !encryptionResult.isEmpty()) {
                                if (ConnectionHelper.isConnected(mContext)) {
                                    initiateValidateProcess(encryptionResult, true);
                                } else {
                                    showConnectionToast();
                                }
                            } else {
                                String username = (String) bundle.getSerializable("result_username");
                                String url = (String) bundle.getSerializable("result_url");
                                if (username != null && !username.isEmpty() &&
                                        url != null && !url.isEmpty()) {
                                    showValidateAlarm(username, url);
                                } else {
                                    String alertMessage = mActivity.getResources().getString(R.string.an_unexpected_error_has_occurred_please_try_again);
                                    // The message template takes one argument, filled with an
                                    // empty string here.
                                    alertMessage = String.format(alertMessage, "");
                                    final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.error)
                                            .setMessage(alertMessage)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface di, int i) {
                                                    di.dismiss();
                                                }
                                            })
                                            .create();
                                    alertDialog.setCanceledOnTouchOutside(true);
                                    alertDialog.show();
                                }
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        Toast.makeText(mContext, getString(R.string.validate_login_fail), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the token-saving task; the password dialog passes false and the validation activity
     * result true, which changes how some status codes are worded.
     */
    private void initiateValidateProcess(String encryptionResult, boolean isGoogleValidate) {
        try {
            new sendResultToNASAsyncTask(encryptionResult, isGoogleValidate).execute();
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }
    }

    /**
     * Saves a validation result to the account on the server and reports the outcome in a dialog.
     * The call runs only with a non-empty value, an API client and an available network; otherwise
     * the result is null and only the progress dialog closes.
     */
    private class sendResultToNASAsyncTask extends AsyncTask<Void, Void, MMValidateResult> {
        private ProgressDialog progressDialog = null;
        private String encryptionResult;
        private boolean isGoogleValidate;

        public sendResultToNASAsyncTask(String encryptionResult, boolean isGoogleValidateFlag) {
            this.encryptionResult = encryptionResult;
            this.isGoogleValidate = isGoogleValidateFlag;
        }

        @Override
        protected MMValidateResult doInBackground(Void... voids) {
            MMValidateResult result = null;
            if (encryptionResult != null && !encryptionResult.isEmpty() &&
                    mMailStationAPI != null &&
                    CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                result = mMailStationAPI.saveTokenToAccount(mAccountID, encryptionResult, mCancelController);
            }
            return result;
        }

        /**
         * The message is set only while the fragment is added, because getString needs an attached
         * fragment.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
            }
            if (isAdded()) {
                progressDialog.setMessage(getString(R.string.validate_connect_nas));
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final MMValidateResult result) {
            super.onPostExecute(result);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                if (result != null) {
                    String alertMessage = "";
                    int alertTitle = R.string.error;
                    // Status 1 shows success and hides the validation notice; every other code
                    // picks a title and message below, starting from the no-response text.
                    if (result.getStatusCode() == 1) {
                        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.validate_success)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                        updateValidateInfo(false);
                    } else {
                        alertMessage = getActivity().getString(R.string.the_server_is_not_respond_try_again);
                        String errorMessage = "";
                        switch (result.getStatusCode()) {
                            // Only the password path replaces the message with the credentials
                            // text, adding the server error when present; the flag-true path keeps
                            // the no-response text under this title.
                            case 31:
                                alertTitle = R.string.validate_login_fail;
                                if (!isGoogleValidate) {
                                    errorMessage = "";
                                    if (result.getErrorString() != null && !result.getErrorString().isEmpty()) {
                                        errorMessage = String.format(EMAIL_SERVER_RETURN_ERROR, result.getErrorString());
                                    }
                                    alertMessage = String.format(getActivity().getString(R.string.check_that_your_login_credentials_are_correct), errorMessage);
                                }
                                break;
                            case 32:
                                alertMessage = getActivity().getString(R.string.validate_upload_fail);
                                break;
                            // The reverse of the case above: the flag-true path shows the server
                            // error inside the generic message, while the password path only
                            // changes the title.
                            case 35:
                                //fetch status from email server and display error message.
                                if (isGoogleValidate) {
                                    errorMessage = "";
                                    if (result.getErrorString() != null && !result.getErrorString().isEmpty()) {
                                        errorMessage = String.format(EMAIL_SERVER_RETURN_ERROR, result.getErrorString());
                                    }
                                    alertMessage = String.format(getActivity().getResources().getString(R.string.an_unexpected_error_has_occurred_please_try_again), errorMessage);
                                } else {
                                    alertTitle = R.string.validate_login_fail;
                                }
                                break;
                            case 33:
                                alertTitle = R.string.the_email_server_is_not_respond;
                                alertMessage = getActivity().getString(R.string.check_the_network_settings_and_try_again);
                                break;
                            case 34:
                                alertTitle = R.string.unable_to_authenticate_the_account;
                                alertMessage = getActivity().getString(R.string.check_the_account_credentials_and_try_again);
                                break;
                            // Adds the server error, wrapped by EMAIL_SERVER_RETURN_ERROR, when
                            // one is given.
                            case 30:
                                alertTitle = R.string.unable_to_authenticate_the_account;
                                errorMessage = "";
                                if (result.getErrorString() != null && !result.getErrorString().isEmpty()) {
                                    errorMessage = String.format(EMAIL_SERVER_RETURN_ERROR, result.getErrorString());
                                }
                                alertMessage = String.format(getActivity().getString(R.string.the_mail_server_returned_an_error), errorMessage);
                                break;
                            // Unlisted codes keep the no-response message under a login-failure
                            // title.
                            default:
                                alertTitle = R.string.validate_login_fail;
                                break;
                        }
                        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(alertTitle)
                                .setMessage(alertMessage)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the list contents in place, stores the list in CommonResource and refreshes the
     * adapter; a null list leaves the current contents.
     */
    protected void updateMailEntryList(ArrayList<MMSMailEntry>  mailList) {
        try {
            if (mMailEntryList == null || mailList == null) {
                return;
            }
            mMailEntryList.clear();
            mMailEntryList.addAll(mailList);
            CommonResource.setEmailItemsList(mMailEntryList);
            mEmailListAdapter.updateAdapter();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Host-triggered reload from page 1 with auto download on, only while connected; unlike
     * pull-to-refresh it sets no refresh state or timeout. The network notice is updated either
     * way.
     */
    @Override
    public void refreshFragment() {
        DebugLog.log("Email List Refresh called");
        if (mContext != null) {
            try {
                if (ConnectionHelper.isConnected(mContext)) {
                    mAccountID = CommonUtils.getSharedPreferenceIntValue(mContext, SystemConfig.KEY_ACCOUNT_ID);
                    mPage = 1;
                    setEmailList(mPage, 100, mAccountID, true, mQueryMailListListener);
                }
                updateNoNetworkInfo();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The ordinals go to EmailListAdapter's constructor and setMode, so the order of the constants
     * matters.
     */
    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }


}
