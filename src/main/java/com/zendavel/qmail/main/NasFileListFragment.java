/*
 * Shows the folders and files of a server share in a paged list or grid, and lets the user pick
 * items to hand back to the calling activity. BackgroundOperationTask fetches a folder listing off
 * the UI thread through MailStationAPI and renders it through setFileList and updateFileListLayout
 * into a QBU_FolderView. BackgroundGetMoreFileTask appends each further page of
 * DEFAULT_SHOW_MORE_ITEM_COUNT items. The location is kept in mLinkedCurrentFolderPath as one
 * "/name" segment per level and mirrored into CommonResource; each task compares its own path with
 * CommonResource's current folder so a result for a folder already left is not drawn. A tapped
 * file, or a selection confirmed in the contextual action bar, is stored through
 * CommonResource.setShareLinkList and the activity finishes with RESULT_OK; the host activity is
 * cast to NasFileListActivity throughout.
 */
package com.zendavel.qmail.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSNASFileInfo;
import com.zendavel.qmail.GlideApp;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.common.MultiIconUtil;
import com.zendavel.qmail.setting.SystemConfig;
import com.zendavel.qmail.uicomponent.FolderViewFileHolder;
import com.zendavel.qmail.uicomponent.ListViewFileHolder;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.glidelib.ssl.ServerUrlWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Set up by the QBU_BaseFragment hooks: init reads the "Intent" parcelable, the "DoRootList"
 * boolean and the "AccountId" int from the arguments bundle, wires the views and starts the first
 * listing.
 */
public class NasFileListFragment extends QBU_BaseFragment {
    /**
     * Intent extra read by init: a value like "/Public/docs" becomes the segments "/Public" and
     * "/docs", but it is ignored when DoRootList is set.
     */
    public static final String INTENT_KEY_CURRENT_FOLDER_PATH = "current_folder_path";
    /**
     * Page size of the first listing request; updateFileListLayout also compares the list size
     * with it to build the boolean passed to notifyDataSetChanged.
     */
    private static final int DEFAULT_SHOW_ITEM_COUNT = 500;
    /**
     * Step added to showStart for each further page, and the count each BackgroundGetMoreFileTask
     * asks for.
     */
    private static final int DEFAULT_SHOW_MORE_ITEM_COUNT = 500;
    public static final String EXTRA_UPLOAD_SHARELINK = "extra_upload_sharelink";
    /**
     * Server-side prefix that setPath and pathEvent both rewrite to "/Qsync" before splitting for
     * the breadcrumb, so "/home/.Qsync/a" shows as the parts "", "Qsync", "a"; the two must stay
     * in step or taps would map to the wrong level.
     */
    public static final String mQsyncFolderPath = "/home/.Qsync";
    /**
     * Session acquired by BackgroundOperationTask.doInBackground; the thumbnail loader builds URLs
     * and headers from it, so thumbnails rely on a listing task having run first.
     */
    private QCL_Session session = null;
    protected QBU_FolderView mFileListGridView = null;
    private View mRootView = null;
    private TextView numberofFiles = null;
    private LinearLayout listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private Intent mIntent = null;
    /**
     * From the "DoRootList" argument; when true the first task lists the share roots with
     * OP_ROOT_LIST and the folder path from the intent is dropped.
     */
    private boolean mDoRootList = true;
    /**
     * After a successful root listing, a value longer than one character is split on "/" to
     * rebuild mLinkedCurrentFolderPath, and that folder is then listed as OP_FIRST_FOLDER.
     */
    private String mRootPath = null;
    private QBW_CommandResultController mCommandResultController = null;
    /**
     * Paging state: totalItem is the server total for the current folder, set through setTotal
     * from each response; showStart is the offset of the last page asked for, showCount the first
     * page size, and cacheCount is compared with totalItem in setFileList. resetCountInfo restores
     * all but totalItem.
     */
    public int totalItem = 0;
    public int showStart = 0;
    public int showCount = DEFAULT_SHOW_ITEM_COUNT;
    public int cacheCount = 0;
    protected Activity mActivity = null;
    /**
     * Current location as segments that each start with "/", e.g. ["/Public", "/docs"]; empty
     * means the share root. initViewComponents joins it into currentPath, and copies of it are
     * handed to the activity and to CommonResource.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    /**
     * Joined display path, "/" at the root; it drives the breadcrumb, the options menu and whether
     * a long-press may start multi-select.
     */
    private String currentPath = "";
    /**
     * Items now shown: setFileList replaces it with the list from a response and
     * BackgroundGetMoreFileTask appends later pages to it. Selection is kept as each item's own
     * isSelected flag, not in a separate set.
     */
    protected ArrayList<QCL_FileItem> mFileList = null;
    /**
     * Non-null while the contextual multi-select bar is up; several handlers use it as the test
     * for multi-select, and onDestroyActionMode acts only when the ending mode is this one.
     */
    private ActionMode mActionMode = null;
    InputMethodManager imm;
    /**
     * The listing operation fetches only while this is false, which is its default.
     */
    private boolean FilterList;
    /**
     * Set when a refresh or page load starts and cleared when a listing finishes or is cancelled.
     */
    private boolean refreshFlag = false;
    /**
     * Listing task that other code cancels before starting a new one; only the silent re-list
     * chained from onPostExecute is stored here, the other task starts are not tracked.
     */
    public BackgroundOperationTask mBackgroundTask = null;
    /**
     * True when multi-select was entered by long-pressing an item, so showMultiSelectMode starts
     * the title count at 1 instead of 0.
     */
    private boolean mMultiSelectFromLongClick = false;
    /**
     * Snapshot of CommonResource's real local path taken when a first-level folder is listed;
     * setCurrentRealPathToCom restores it when the fragment is shown again.
     */
    private String mTempCurrentRealLocalPath = "";
    /**
     * Copy of the folder path last pushed to CommonResource, pushed again by
     * setCurrentFolderPathToCom(null) when the fragment becomes visible.
     */
    private LinkedList<String> mTempCurrentFolderPath = null;
    private boolean mIsHidden = false;
    /**
     * Item count of the last finished listing, recorded only outside action mode;
     * doPrepareOptionsMenu shows Edit when it is positive and Sorting when it is above 1.
     */
    private int mFileCount = 0;

    /**
     * Number of selected items, stored by selectCountChanged; onPrepareActionMode shows the upload
     * action only when it is above zero.
     */
    private int mSelectCount = 0;
    protected boolean mListViewType = true; // true: list, false: grid(preview)
    /**
     * When true, onResume runs a silent re-list from page 0 and clears it; false by default.
     */
    private boolean mNeedRefresh = false;
    /**
     * Toggled by pickModeClickProcess: MODE_MULTI_PICK goes with a live mActionMode, and a back
     * press, a breadcrumb tap or the end of the action mode returns to MODE_SINGLE_PICK.
     */
    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK,
    }
    protected MailStationAPI mMailStationAPI = null;
    protected QCL_Server mSelServer = null;
    /**
     * Passed to every MailStationAPI listing call made here.
     */
    protected QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    /**
     * From the "AccountId" argument, 0 when absent; forwarded to goToSelectFolder when a subfolder
     * is opened.
     */
    private int mAccountID = 0;
    /**
     * Progress dialog owned by showProgressDialog, the only method that creates or dismisses it,
     * and always on the UI thread.
     */
    private Dialog mDialog = null;
    /**
     * Non-null while selected items are being gathered for return; it works as a guard so a second
     * tap or upload press cannot start another worker, and mMultiUploadInitializeFinishHandler
     * clears it.
     */
    private Thread multiUploadInitialThread = null;

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    /**
     * Full reload of the current folder from offset 0: it resets paging, cancels any tracked task
     * and starts a new listing with its blocking dialog. Both branches do the same work; the outer
     * test only decides whether the network must be checked first, and with no network it shows a
     * toast and starts nothing. The refresh menu item and sortingTypeChanged call it with a null
     * view.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override

        public void onClick(View v) {
            QCL_Server currentServer = mActivity!=null? ((NasFileListActivity) mActivity).getServer():null;
            if( QBW_NetworkUtil.needCheckNetwork(currentServer) ) {
                if ( QCL_NetworkCheck.networkIsAvailable(getActivity()) ) {
                    refreshFlag = true;
                    resetCountInfo();
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute(new String[]{"doListItemsInCurrentPathNoCache"});
                } else {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    refreshFlag = false;
                }
            } else {
                refreshFlag = true;
                resetCountInfo();
                if(mBackgroundTask != null){
                    mBackgroundTask.cancel(true);
                    mBackgroundTask = null;
                }
                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute(new String[]{"doListItemsInCurrentPathNoCache"});
            }
        }
    };

    /**
     * Bound to the looper of the thread that creates the fragment; the listing operation runs on a
     * worker thread and posts an empty message here so the no-network toast is raised on this
     * looper.
     */
    public Handler noNetworkHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Breadcrumb tap: works out which crumb was pressed and how many levels lie above it, then
     * asks the activity to pop that many levels through jumpToSelectFolder(deletePos). Without
     * network, when the server needs a check, it only shows a toast.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QCL_Server currentServer = mActivity!=null? ((NasFileListActivity) mActivity).getServer():null;
            if( QBW_NetworkUtil.needCheckNetwork(currentServer) ) {
                if ( !QCL_NetworkCheck.networkIsAvailable(getActivity()) ) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            int idx = -1;
            int id = v.getId();
            // The RootPath view is handled as the first crumb, since setPath shows it in place of
            // CurrentPath when the path fits.
            if (id == R.id.RootPath) {
                id = R.id.CurrentPath;
            }
            // The same rewrite as setPath, so the parts counted here match the crumbs on screen.
            String curpath = new String(currentPath);
            if ( (mQsyncFolderPath.length() > 0) && (curpath.startsWith(mQsyncFolderPath)) ) {
                curpath = curpath.replace("/home/.Qsync", "/Qsync");
            }

            if (curpath == null || curpath.length() <= 0)
                curpath = "/";
            // For "/A/B" this gives ["", "A", "B"], so paths.length is one more than the number of
            // folders; the root "/" gives an empty array.
            String[] paths = curpath.split("/");

            // currentPickMode is always set, so this always calls resetToSinglePickMode, which
            // leaves multi-select when there are items.
            if (currentPickMode != null) {
                resetToSinglePickMode();
            }

            // Crumb views from left to right; idx becomes the pressed crumb's place, or stays -1
            // for any other view, which the range test below ignores.
            int[] pathView = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            for (int i = 0; i < pathView.length; i++) {
                if (id == pathView[i]) {
                    idx = i;
                    break;
                }
            }

            if (idx < pathView.length && idx >= 0) {
                // Counting removals on a copy bounds deletePos by the real depth: removeLast
                // throws once the copy is empty, which ends the count.
                LinkedList<String> clone = new LinkedList<String>();
                if (mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size() > 0) {
                    for (int i = 0; i < mLinkedCurrentFolderPath.size(); i++)
                        clone.add(mLinkedCurrentFolderPath.get(i));
                }
                int deletePos = 0;
                // Whole path fits in the four crumbs: one level is popped per part after the
                // pressed crumb. With paths ["", "A", "B", "C"], pressing CurrentPath2 (idx 1,
                // showing "A") runs i = 2 and 3, so deletePos is 2 and the target is /A.
                if (pathView.length >= paths.length) {
                    // Pressing the crumb of the folder already shown changes nothing.
                    if (idx + 1 != paths.length) {
                        for (int i = idx + 1; i < paths.length; i++) {
                            try {
                                clone.removeLast();
                                deletePos++;
                            } catch (NoSuchElementException nsex) {
                                break;
                            }
                        }
                    } else
                        return;
                } else {
                    // Deeper paths show only their last four parts, so the pressed crumb lies (4 -
                    // idx - 1) levels above the current one. With six parts, pressing idx 1 runs i
                    // = 4 and 3, popping two levels to the folder that crumb shows.
                    try {
                        for (int i = pathView.length; i > idx + 1; i--) {
                            clone.removeLast();
                            deletePos++;
                        }
                    } catch (NoSuchElementException nsex) {

                    }

                }

                // Any tracked listing of the old folder is cancelled before the activity moves
                // away.
                if (mBackgroundTask != null) {
                    mBackgroundTask.cancel(true);
                    mBackgroundTask = null;
                }
                if (mActivity != null) {
                    ((NasFileListActivity) mActivity).jumpToSelectFolder(deletePos);
                }
            }
        }
    };

    /**
     * Logs a failed request: msg.obj must hold the Exception and the data bundle may carry a
     * "response" text. Messages with no exception or no exception message are dropped; onDestroy
     * clears pending ones.
     */
    public Handler serverRequestFailedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mActivity == null)
                return;

            final Exception ex = (Exception) msg.obj;
            if (ex == null || ex.getMessage() == null) {
                return;
            }

            try {
                String message = mActivity.getString(R.string.error_generic) + ex.getMessage();
                Bundle b = msg.getData();
                if (b != null) {
                    String text = b.getString("response");
                    if (text != null) {
                        message += " response: " + text;
                    }
                }
                DebugLog.log(message);

            } catch (Exception e) {
                DebugLog.log("Exception: " + e.toString());
            }
        }
    };

    /**
     * Toggles the pick mode; used by the Edit menu item and by item long-press.
     */
    private View.OnClickListener pickModeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickModeClickProcess(false);
        }
    };

    /**
     * Select-all toggle: if every item is already selected it clears them all, otherwise it
     * selects them all. With 3 items of which 2 are selected, all three become selected and the
     * reported count is 3; pressing again clears them and reports 0. An empty list counts as all
     * selected and reports 0.
     */
    private View.OnClickListener multi_allEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mFileList == null) return;

            int selCount = 0;
            boolean isAllSelected = true;
            for (int i = 0; i < mFileList.size(); ++i) {
                if (!mFileList.get(i).isSelected()) {
                    isAllSelected = false;
                }
            }
            if (!isAllSelected) {
                selCount = mFileList.size();
            }
            for (int i = 0; i < mFileList.size(); ++i) {
                mFileList.get(i).setIsSelected(!isAllSelected);
            }
            if (mFileListGridView != null) {
                mFileListGridView.selectAll(!isAllSelected);
            }
            selectCountChanged(selCount);
        }
    };

    /**
     * Called from onDestroyActionMode to flip MODE_MULTI_PICK back to single pick.
     */
    private View.OnClickListener pickModeFromMultiSelectEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickModeClickProcess(true);
        }
    };

    /**
     * Callbacks of the contextual multi-select bar: it inflates the select-all and upload actions,
     * hides upload while nothing is selected, and on teardown clears every selection and leaves
     * multi-pick.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab_nas_file_list_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            try {
                // The order here must match the items of the inflated menu, because
                // menu.getItem(i) is read by place, not by id; a menu with fewer items throws,
                // which is caught and logged.
                int[] qmailActionItems = {
                        R.id.action_select_all,
                        R.id.action_upload,
                };
                for (int i = 0; i < qmailActionItems.length; ++i) {
                    MenuItem item = menu.getItem(i);
                    int itemId = qmailActionItems[i];
                    if (itemId != R.id.action_select_all) {
                        item.setVisible(mSelectCount > 0);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_select_all) {
                multi_allEvent.onClick(null);
            } else if (id == R.id.action_upload) {
                // Gathers the selected items and returns them to the caller.
                processSharelink();
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only the tracked mode resets state; a mode that was already replaced is ignored.
            if (mActionMode != mode) return;
            mMultiSelectFromLongClick = false;
            int fileCount = mFileList == null ? 0 : mFileList.size();
            for (int i = 0; i < fileCount; ++i) {
                mFileList.get(i).setIsSelected(false);
            }

            mFileListGridView.setActionMode(false);
            /* If user using multi-select mode now, when press back should reset to single-select mode  */
            if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                pickModeFromMultiSelectEvent.onClick(null);
            }
            // Cleared last, after the pick-mode flip, so the next Edit or long-press can start a
            // fresh action mode.
            mActionMode = null;
        }

    };

    /**
     * Flips the stored flag of the item at position rather than using the view's selected state,
     * then recounts every item from scratch so the title always reflects the list. A position past
     * the end flips nothing but still recounts; the id argument plays no part.
     */
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mFileList != null) {
                int size = mFileList.size();
                if (position < size) {
                    boolean isChecked = mFileList.get(position).isSelected();
                    mFileList.get(position).setIsSelected(!isChecked);
                }
                int selectedCount = 0;
                for (int i = 0; i < size; i++) {
                    if (mFileList.get(i).isSelected()) {
                        selectedCount++;
                    }
                }
                selectCountChanged(selectedCount);
            }
        }
    };

    /**
     * Tap in single-pick mode: a folder is opened by handing the activity an extended segment
     * list, and any other item is returned to the caller as a one-item selection.
     */
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Inflates the reading-progress layout into a new dialog and keeps its icon, name,
            // progress bar and cancel button in the fields declared further down; the cancel
            // button only dismisses it.
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.hd_reading_progressbar, null);
            dialog = new Dialog(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);
            fileIcon = (ImageView) dialog.findViewById(R.id.read_file_icon);
            fileName = (TextView) dialog.findViewById(R.id.read_file_name);
            progress = (ProgressBar) dialog.findViewById(R.id.read_file_progress);
            cancelBtn = (Button) dialog.findViewById(R.id.read_btn_cancel);
            progress.setMax(100);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Requires the host to be a NasFileListActivity; the server decides whether the
            // network is checked.
            QCL_Server currentServer = ((NasFileListActivity) mActivity).getServer();
            if (mFileList != null) {
                if (position < mFileList.size()) {
                    QCL_FileItem f = mFileList.get(position);
                    if (f != null) {
                        currentFile = f;
                        if (QBW_NetworkUtil.needCheckNetwork(currentServer)) {
                            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();

                                return;
                            }
                        }
                        if (f.getType().equals(CommonResource.FOLDER_TYPE)) {
                            LinkedList<String> clone = new LinkedList<String>();
                            if (mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size() > 0) {
                                for (int i = 0; i < mLinkedCurrentFolderPath.size(); i++)
                                    clone.add(mLinkedCurrentFolderPath.get(i));
                            }
                            // Search results carry their own location, so the segments are rebuilt
                            // from getSearchPath instead of the current folder: "/A/B" gives
                            // ["/A", "/B"], empty pieces are skipped, and "/name" is then
                            // appended.
                            if (f.getSearchPath() != null && f.getSearchPath().length() > 0) {
                                String[] splitPath = f.getSearchPath().split("/");
                                clone.clear();
                                for (int i = 0; i < splitPath.length; i++) {
                                    if (splitPath[i].length() > 0) {
                                        clone.add("/" + splitPath[i]);
                                    }
                                }
                            }
                            clone.add("/" + f.getName());
                            if (mActivity != null) {
                                ((NasFileListActivity) mActivity).goToSelectFolder(clone, mAccountID);
                            }
                        } else {
                            // A one-item list is built on a worker thread and posted to
                            // mMultiUploadInitializeFinishHandler, the same route processSharelink
                            // takes; while a worker is pending further taps are ignored.
                            if (multiUploadInitialThread == null) {
                                showProgressDialog(true, false, true);
                                multiUploadInitialThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ArrayList<QCL_FileItem> uploads = new ArrayList<QCL_FileItem>();
                                            uploads.add(f);
                                            if (uploads.size() != 0) {
                                                Message msg = Message.obtain(mMultiUploadInitializeFinishHandler, 0, uploads);
                                                mMultiUploadInitializeFinishHandler.sendMessage(msg);
                                            } else {
                                                return;
                                            }
                                        } catch (Exception e) {
                                            DebugLog.log(e);
                                        }
                                    }
                                });
                                multiUploadInitialThread.start();
                            }
                        }

                    }
                }
            }
        }
    };

    /**
     * Runs on the fragment's creating looper: clears the worker guard, hides the progress dialog,
     * publishes the list through CommonResource.setShareLinkList and ends the activity with
     * RESULT_OK and an empty Intent, so the caller reads the items from CommonResource, not from
     * the result data.
     */
    private Handler mMultiUploadInitializeFinishHandler = new Handler() {
        public void handleMessage(Message msg) {
            ArrayList<QCL_FileItem> uploads = (ArrayList<QCL_FileItem>) msg.obj;
            try {
                multiUploadInitialThread = null;
                showProgressDialog(false, true, false);
                Intent data = new Intent();
                CommonResource.setShareLinkList(uploads);
                mActivity.setResult(Activity.RESULT_OK, data);
                mActivity.finish();
            } catch (Exception ex) {
                DebugLog.log(ex);
            }
        }
    };

    /**
     * Asks for the next page: showStart is advanced before the task starts and the task takes it
     * as its offset, e.g. 0 becomes 500 for items 500 to 999. A failed or cancelled page moves it
     * back one step. Also called by the count label and when the view reaches its end.
     */
    private View.OnClickListener moreEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QCL_Server currentServer = mActivity!=null? ((NasFileListActivity) mActivity).getServer():null;
            if( QBW_NetworkUtil.needCheckNetwork(currentServer) ) {
                if ( !QCL_NetworkCheck.networkIsAvailable(getActivity()) ) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            refreshFlag = true;
            showStart = showStart + DEFAULT_SHOW_MORE_ITEM_COUNT;
            new BackgroundGetMoreFileTask(CommonResource.getCurrentFolderPath(), showStart).execute(new String[]{});
        }
    };

    // Add for executing different operations in background
    public static interface doBackgroundOperation {
        public void invoke();
    }

    /**
     * Lists one folder off the UI thread and renders it when done. The work is looked up by name
     * in mOperationMap, where only "doListItemsInCurrentPathNoCache" is registered. mCurrentPath
     * is compared with CommonResource's current folder afterwards, so a result for a folder the
     * user has left does not redraw the list. mSilentMode skips the blocking dialog, and mOPType
     * adds the root-list follow-up.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, MMSNASFileInfo> {
        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;
        /**
         * OP_ROOT_LIST makes onPostExecute jump to mRootPath or warn on an empty or failed root
         * list; OP_STANDARD adds no follow-up.
         */
        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;
        /**
         * Value of CommonResource.getTempFileListStatus that marks a denied folder listing;
         * processStatus is compared with it as well.
         */
        private static final int STATUS_FAIL_NO_PERMISSION = 4;
        private static final int STATUS_SUCCESS = 1;
        private static final int STATUS_FAIL = -1;

        /**
         * Blocking dialog of non-silent runs; dismissing it cancels the task.
         */
        private Dialog mProgressDialog;
        private String mCurrentPath = "";
        /**
         * Set by callers after construction and before execute; when true no dialog is shown and
         * onCancelled leaves the screen alone.
         */
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
        /**
         * When true, a finished run chains a silent re-list of the same path and tracks it in
         * mBackgroundTask.
         */
        private boolean mDoListInBackground = false;
        private MMSNASFileInfo mNasFolderInfo = null;
        /**
         * Set to PERMISSION_DENIED by the listing operation; onPostExecute turns it into a warning
         * dialog.
         */
        private int mErrorCode = SUCCESS;
        private boolean mFoundNas = false;
        /**
         * Name of a folder to find in the result with getItemPositionInFileList; cleared once
         * handled.
         */
        private String mCreateNewFolderNameTemp = "";
        private int mOPType = OP_STANDARD;
        private int processStatus = STATUS_SUCCESS;

        /**
         * Lists the share roots at depth 0, otherwise the first showCount items of mCurrentPath
         * with the sort type and direction saved in "qmail_preferences". The result goes to
         * mNasFolderInfo, which doInBackground returns; errors are logged and leave it as it was.
         */
        private class doListItemsInCurrentPathNoCache implements doBackgroundOperation {
            @Override
            public void invoke() {
                try {
                    QCL_Server currentServer = mActivity!= null? ((NasFileListActivity) mActivity).getServer():null;
                    if( QBW_NetworkUtil.needCheckNetwork(currentServer) ) {
                        // This runs on the worker thread, so the toast is raised through the
                        // handler instead of here.
                        if ( !QCL_NetworkCheck.networkIsAvailable(getActivity()) ) {
                            noNetworkHandler.sendEmptyMessage(0);
                            return;
                        }
                    }
                    if (!FilterList) {
                        if (mLinkedCurrentFolderPath.size() <= 0) {
                            //------get shared folder----
                            mNasFolderInfo = mMailStationAPI.getShareRootFolderList(mCancelController);
                            setTotal(mNasFolderInfo.getTotal());
                        } else {
                            // At the first level the path is also saved as the real local path and
                            // snapshotted, so onHiddenChanged can restore it.
                            if (mLinkedCurrentFolderPath.size() == 1) {
                                CommonResource.setCurrentRealLoaclPath(mCurrentPath);
                                mTempCurrentRealLocalPath = CommonResource.getCurrentRealLoaclPath();
                            }
                            int sortingType = mActivity.getSharedPreferences("qmail_preferences", 0).getInt("file_list_sorting_type", 0);

                            int sortingDirection = mActivity.getSharedPreferences("qmail_preferences", 0).getInt("file_list_sorting_direction", 0);

                            // Always from offset 0, since a fresh listing restarts paging; later
                            // pages come from BackgroundGetMoreFileTask.
                            mNasFolderInfo = mMailStationAPI.getFileListInFolder(mCurrentPath, 0, showCount, sortingType, sortingDirection, true, mCancelController);

                            setTotal(mNasFolderInfo.getTotal());
                            // Permission status comes through CommonResource, not the return
                            // value; mNasFolderInfo stays set, so the returned list still renders
                            // before the warning.
                            int checkstatus = CommonResource.getTempFileListStatus();
                            if ( checkstatus == STATUS_FAIL_NO_PERMISSION) {
                                mErrorCode = PERMISSION_DENIED;
                                return;
                            }
                        }

                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        /**
         * currentPath should be CommonResource's current folder at start time, since results are
         * drawn only while the two still match.
         */
        public BackgroundOperationTask(String currentPath, Bundle bundle) {
            mCurrentPath = currentPath;
            mBundle = bundle;

            mOperationMap.put("doListItemsInCurrentPathNoCache", new doListItemsInCurrentPathNoCache());

        }

        /**
         * Adds the operation type that controls root-list follow-up and finish-on-cancel.
         */
        public BackgroundOperationTask(String currentPath, Bundle bundle, int opType) {
            this(currentPath, bundle);
            mOPType = opType;
        }

        /**
         * Shows a cancelable blocking dialog whose dismissal cancels the task, so backing out of
         * it aborts the listing; if the dialog cannot be shown the task is cancelled at once.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (!mSilentMode) {
                    mProgressDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, false, true, "");
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setOnDismissListener(new Dialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }
            } catch (Exception ex) {
                DebugLog.log(ex);
                cancel(true);
            }
        }

        /**
         * Creates or resets the shared command controller, acquires a session for the activity's
         * server into the fragment's session field, then runs the operation named by params[0].
         * Exceptions are logged and mNasFolderInfo, which may be null, is returned either way.
         */
        @Override
        protected MMSNASFileInfo doInBackground(String... params) {
            try {
                if (params[0] != null) {
                    if(mCommandResultController == null)
                        mCommandResultController = new QBW_CommandResultController();
                    else
                        mCommandResultController.reset();
                    session = QBW_SessionManager.getSingletonObject().acquireSession(((NasFileListActivity) mActivity).getServer(),mCommandResultController);
                    mOperationMap.get(params[0]).invoke();
                }
            } catch (Exception ex) {
                DebugLog.log(ex);
            }
            return mNasFolderInfo;
        }

        /**
         * For a non-silent task whose folder is still current it drops the data, empties mFileList
         * and shows the cancelled notice, then closes the dialog; silent tasks only reset
         * refreshFlag.
         */
        @Override
        protected void onCancelled() {
            try {
                if (!mSilentMode) {
                    if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
                        if (mNasFolderInfo != null && mNasFolderInfo.getNasFileList() != null && mNasFolderInfo.getNasFileList().size() > 0) {
                            mNasFolderInfo = null;
                        }
                        if (mFileList != null)
                            mFileList.clear();
                        initCancelledNoticeView();
                    }
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            } catch (Exception e) {
                DebugLog.log("Exception: " + e.toString());
            }
            refreshFlag = false;
            super.onCancelled();
        }

        /**
         * Publishes the list to CommonResource, then redraws only if the user is still on
         * mCurrentPath; a permission toast is shown first when processStatus says so.
         */
        @Override
        protected void onPostExecute(MMSNASFileInfo nasFolderInfo) {
            super.onPostExecute(nasFolderInfo);
            try {
                if (this.processStatus == STATUS_FAIL_NO_PERMISSION)
                    Toast.makeText(mActivity, R.string.str_permission_denied, Toast.LENGTH_LONG).show();
                processStatus = STATUS_SUCCESS;

                ArrayList<QCL_FileItem> fileList = null;

                if (nasFolderInfo != null)
                    fileList = nasFolderInfo.getNasFileList();
                if (!isCancelled()) {
                    CommonResource.setFileList(fileList);
                    if (fileList != null)
                        DebugLog.log("fileList.size(): " + fileList.size());
                    // Stays 0 unless items were listed, so an empty or failed listing never
                    // produces the not-found value -1.
                    int downloadFilePosition = 0;
                    if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
                        // initViewComponents rebuilds currentPath from the segments and redraws
                        // the breadcrumb before the list, error or empty notice is chosen.
                        initViewComponents();
                        // A null list means the request gave no usable result and is shown as a
                        // load error; an empty list shows the no-files notice.
                        if (fileList == null) {
                            initNetworkErrorNoticeView();
                        } else if (fileList.size() > 0) {
                            // totalSize 0 makes the label's folder count just the folders in this
                            // page.
                            setFileList(fileList, 0);
                            downloadFilePosition = getItemPositionInFileList(fileList, CommonResource.FOLDER_TYPE, mCreateNewFolderNameTemp);
                        } else {
                            initNoFileNoticeView();
                        }
                        refreshFlag = false;
                        // Counts and menu refresh are skipped during multi-select, so Edit and
                        // Sorting keep their state until the mode ends.
                        if (mActionMode == null) {
                            mFileCount = fileList == null ? 0 : fileList.size();
                            mActivity.invalidateOptionsMenu();
                        }
                    }
                    // The pending folder name is cleared when it was found, or when no search ran.
                    if (!mCreateNewFolderNameTemp.equals("") && downloadFilePosition != -1) {
                        mCreateNewFolderNameTemp = "";
                    }
                    // The chained task replaces and cancels any tracked one, and is silent so no
                    // second dialog appears.
                    if (mDoListInBackground) {
                        if (mBackgroundTask != null) {
                            mBackgroundTask.cancel(true);
                            mBackgroundTask = null;
                        }
                        mBackgroundTask = new BackgroundOperationTask(mCurrentPath, null);
                        mBackgroundTask.mSilentMode = true;
                        mBackgroundTask.execute(new String[]{"doListItemsInCurrentPathNoCache"});
                    }
                    if (!mSilentMode) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                    }
                    if (mOPType == OP_ROOT_LIST) {
                        if (mErrorCode != PERMISSION_DENIED && fileList != null && fileList.size() > 0) {
                            // e.g. "/Public/docs" splits to ["", "Public", "docs"]; skipping index
                            // 0 gives ["/Public", "/docs"], which is pushed to CommonResource and
                            // then listed as OP_FIRST_FOLDER.
                            if (mRootPath != null && mRootPath.length() > 1) { // jumpToNextFolder
                                String[] folder = mRootPath.split("/");
                                mLinkedCurrentFolderPath.clear();
                                for (int i = 1; i < folder.length; i++)
                                    mLinkedCurrentFolderPath.add("/" + folder[i]);
                                setCurrentFolderPathToCom(mLinkedCurrentFolderPath);
                                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null, OP_FIRST_FOLDER).execute(new String[]{"doListItemsInCurrentPathNoCache"});
                            }
                        } else {
                            // An empty or failed root list, or a denied permission, shows a
                            // warning whose OK button does nothing else.
                            QBU_MessageDialog.show(mActivity, R.string.warning, mErrorCode != PERMISSION_DENIED ? R.string.str_there_was_an_error_loading_the_current_folder : R.string.str_permission_denied, R.string.ok, new QBU_MessageDialog.onClickPositiveButtonListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }
                    } else if (mErrorCode == PERMISSION_DENIED) { // No Permission
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
                    }
                } else {
                    // Root and first-folder loads close the activity in this branch.
                    if (mOPType == OP_ROOT_LIST || mOPType == OP_FIRST_FOLDER) {
                        mActivity.finish();
                    }
                }
            } catch (Exception e) {
                DebugLog.log("Exception: " + e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Reads the arguments, wires the views, builds the segments from the intent path and creates
     * MailStationAPI for the activity's server, then starts the first listing: the share roots
     * with OP_ROOT_LIST when DoRootList is set, else CommonResource's current folder. Errors in
     * the inner block are only logged, so the listing still starts; it returns true in every case.
     */
    @Override
    protected boolean init(ViewGroup container) {
        Bundle bundle = getArguments();
        try {
            mIntent = bundle == null ? null : (Intent) bundle.getParcelable("Intent");
            mDoRootList = bundle.getBoolean("DoRootList");
            mAccountID = bundle.getInt("AccountId", 0);
            mRootView = container;
            mActivity = getActivity();
            mFileListGridView = mRootView.findViewById(R.id.qbu_flgv_recyclerview);
            // Column count depends on orientation; doConfigurationChanged applies it again on
            // rotation.
            mFileListGridView.setColumnCount(getFolderViewColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            mFileListGridView.setVisibility(View.VISIBLE);
            numberofFiles = mRootView.findViewById(R.id.FileNumbers);
            listViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
            noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

            // A fresh controller here; doInBackground resets it before each session request.
            mCommandResultController = new QBW_CommandResultController();
            imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            try {
                String folderPath = mIntent.getStringExtra(INTENT_KEY_CURRENT_FOLDER_PATH);
                if (mDoRootList) {
                    mRootPath = null;
                    folderPath = null;
                }
                if (folderPath != null && folderPath.length() > 0) {
                    // Empty pieces from leading, trailing or doubled slashes are dropped: "/A//B/"
                    // gives ["/A", "/B"].
                    String[] path = folderPath.split("/");
                    for (int i = 0; i < path.length; i++) {
                        if (path[i].length() > 0) {
                            DebugLog.log("pathIndex: " + i + ", paths[pathIndex]: " + path[i]);
                            mLinkedCurrentFolderPath.add("/" + path[i]);
                        }
                    }
                }
                // mSelServer also gives the action bar title, and without it no MailStationAPI is
                // created.
                mSelServer = ((NasFileListActivity) this.getActivity()).getServer();
                if (mSelServer != null)
                    this.mMailStationAPI = new MailStationAPI(this.getActivity(), mSelServer);
            } catch (Exception e) {
                DebugLog.log("Exception: " + e.toString());
            }
            // Draws the breadcrumb from the parsed path before any data arrives.
            initViewComponents();
            if (mDoRootList)
                new BackgroundOperationTask("", null, BackgroundOperationTask.OP_ROOT_LIST).execute(new String[]{"doListItemsInCurrentPathNoCache"});
            else
                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute(new String[]{"doListItemsInCurrentPathNoCache"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Drops pending messages on both public handlers so they neither toast nor log for a destroyed
     * fragment, and ends any action mode.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(serverRequestFailedHandler != null){
            serverRequestFailedHandler.removeCallbacksAndMessages(null);
        }
        if(noNetworkHandler != null){
            noNetworkHandler.removeCallbacksAndMessages(null);
        }
        if(mActionMode != null)
            mActionMode.finish();
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.nas_file_list_fragment;
    }

    @Override
    protected void deinit() {

    }

    /**
     * Title is the name of the server chosen in init.
     */
    @Override
    public String getActionBarTitleString() {
        return mSelServer.getName();
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * Recomputes the columns for the new orientation so the grid matches what init set up.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        if( null!=this.mFileListGridView ){
            this.mFileListGridView.setColumnCount(getFolderViewColumns(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));
        }
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Clears the menu first so repeated creation does not stack duplicate items.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            if (menu != null) {
                menu.clear();
            }

            inflater.inflate(R.menu.activity_nas_file_list_actions, menu);

        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Nothing changes while action mode is up. At the share root every item is hidden through the
     * activity; elsewhere Edit needs at least one item and Sorting at least two. Refresh is then
     * made visible in every case that gets past the first test.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        if (mActivity == null || mActionMode != null) return;

        if (currentPath == null || currentPath.length() <= 0 || currentPath.equals("/")) {
            ((NasFileListActivity) mActivity).hideAllMenuItems(menu);
        } else {
            int[] qmailMenuActionItems = {
                    R.id.action_edit,
                    R.id.action_sorting,
            };
            boolean enableActionItem = (mFileList == null || mFileCount <= 0) ? false : true;
            for (int i = 0; i < qmailMenuActionItems.length; ++i) {
                MenuItem item = menu.findItem(qmailMenuActionItems[i]);
                if (item != null) {
                    if (qmailMenuActionItems[i] == R.id.action_sorting) {
                        item.setVisible(mFileCount > 1);
                    } else {
                        item.setVisible(enableActionItem);
                    }
                }
            }
        }
        if (menu.findItem(R.id.action_refresh) != null)
            menu.findItem(R.id.action_refresh).setVisible(true);
    }

    /**
     * Back to the first page of DEFAULT_SHOW_ITEM_COUNT items; totalItem is left for the next
     * response to set.
     */
    private void resetCountInfo() {
        showStart = 0;
        showCount = DEFAULT_SHOW_ITEM_COUNT;
        cacheCount = 0;
    }

    /**
     * Saves a new sort only when the type or direction changed, then reloads from the first page
     * so the server sorts the whole folder; with no activity nothing is saved or reloaded.
     */
    protected void sortingTypeChanged(int currentType, int currentDirection, int type, int direction, boolean sortOnly) {
        if (currentType != type || currentDirection != direction) {
            if (mActivity != null) {
                SharedPreferences settings = mActivity.getSharedPreferences("qmail_preferences", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("file_list_sorting_type", type);
                editor.putInt("file_list_sorting_direction", direction);
                // commit writes synchronously, so the reload below reads the new values back from
                // the same preferences.
                editor.commit();
            } else {
                return;
            }
            enterRefreshEvent.onClick(null);
        }
    }

    /**
     * Opens the sort dialog with the stored type and direction as its starting choice; the
     * captured values let sortingTypeChanged tell whether anything changed.
     */
    protected void showSortingOptionMenu(final boolean isShowMenuItem) {
        final int currentType = mActivity.getSharedPreferences("qmail_preferences", 0).getInt("file_list_sorting_type", 0);
        final int currentDirection = mActivity.getSharedPreferences("qmail_preferences", 0).getInt("file_list_sorting_direction", 0);
        QBU_DialogManagerV2.showSortingDialog(mActivity, R.array.sorting_type_name_lists, currentType, currentDirection,
                new QBU_SortingDialogOnClickListener() {
                    @Override
                    public void onDirectionButtonClick(String selectedString, int newType, int newDirection) {
                        sortingTypeChanged(currentType, currentDirection, newType, newDirection, false);
                    }
                });
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == R.id.action_refresh) {
                enterRefreshEvent.onClick(null);
            } else if (id == R.id.action_edit) {
                // Enters multi-select only when not already in it; clearing
                // mMultiSelectFromLongClick makes the count start at 0.
                if (mActionMode == null) {
                    mMultiSelectFromLongClick = false;
                    pickModeEvent.onClick(null);
                    mFileListGridView.setActionMode(true);
                }
            } else if (id == R.id.action_sorting) {
                showSortingOptionMenu(false);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * e.g. ["/A", "/B"] becomes "/A/B"; an empty list becomes "/".
     */
    private void initViewComponents() {
        String curpath = "";
        for (String each : mLinkedCurrentFolderPath) {
            curpath += each;
        }
        if (curpath.equals(""))
            curpath = "/";
        currentPath = curpath;

        initListView();
        setPath();
    }

    /**
     * Shows the list and hides the notice, undoing any earlier empty, error or cancelled notice.
     */
    private void initListView() {
        if (listViewLayout != null)
            listViewLayout.setVisibility(View.VISIBLE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills four breadcrumb views from currentPath. When the path has at most four parts (up to
     * three folders) crumb 0 is hidden and the RootPath view stands in for it; deeper paths show
     * only their last four parts with RootPath hidden. Crumbs past the end become invisible, and
     * each shown crumb gets pathEvent.
     */
    private void setPath() {
        int[] paths = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String curpath = new String(currentPath);
        if ( (mQsyncFolderPath.length() > 0) && (curpath.startsWith(mQsyncFolderPath)) ) {
            curpath = curpath.replace("/home/.Qsync", "/Qsync");
        }

        if (curpath == null || curpath.length() <= 0)
            curpath = "/";
        String[] pathsTemp = curpath.split("/");
        for (int i = 0; i < paths.length; i++) {
            TextView textview = (TextView) mRootView.findViewById(paths[i]);
            if (i == 0 || (pathsTemp.length > 0 && i < pathsTemp.length)) {
                textview.setVisibility(View.VISIBLE);
                // Every shown crumb but the last part, the current folder, is focusable; the
                // deep-path branch below redoes this by crumb place.
                if (i < pathsTemp.length - 1)
                    textview.setFocusable(true);
                else
                    textview.setFocusable(false);
                // Deep path: with 6 parts and 4 crumbs, crumb i shows part 6 - 4 + i, i.e. parts 2
                // to 5.
                if (paths.length < pathsTemp.length) {
                    textview.setText(pathsTemp[pathsTemp.length - paths.length + i]);
                    if (i == 0) {
                        textview.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                        mRootView.findViewById(R.id.RootPath).setFocusable(false);
                    }
                    if (i < paths.length - 1)
                        textview.setFocusable(true);
                    else
                        textview.setFocusable(false);
                } else {
                    if (i == 0) {
                        textview.setText("/");
                        textview.setVisibility(View.GONE);
                        textview.setFocusable(false);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setFocusable(true);
                        mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                    } else {
                        textview.setText(pathsTemp[i]);
                    }
                }
                textview.setOnClickListener(pathEvent);
            } else {
                textview.setVisibility(View.INVISIBLE);
                textview.setFocusable(false);
            }
        }
    }

    /**
     * With an empty list nothing changes, not even the pick mode.
     */
    private void resetToSinglePickMode() {
        if (mFileList == null || mFileList.size() < 1) {
            return;
        }
        currentPickMode = PickMode.MODE_SINGLE_PICK;
        if (mActionMode != null) {
            mFileListGridView.setActionMode(false);
        }
        showSingleSelectMode();
    }

    /**
     * Finishing the action mode runs onDestroyActionMode, which clears every selection.
     */
    private void showSingleSelectMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Looks both layouts up again before swapping the list for the empty-folder notice.
     */
    private void initNoFileNoticeView() {
        listViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        TextView textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        textView.setText(R.string.no_files_or_folders);
        if (listViewLayout != null)
            listViewLayout.setVisibility(View.INVISIBLE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the list for the load-error notice; used when a listing returned no list.
     */
    private void initNetworkErrorNoticeView() {
        TextView textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        textView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
        if (listViewLayout != null)
            listViewLayout.setVisibility(View.INVISIBLE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the cancel text in the notice after a non-silent listing was cancelled.
     */
    private void initCancelledNoticeView() {
        TextView textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        textView.setText(R.string.cancel);
        listViewLayout.setVisibility(View.INVISIBLE);
        noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Outside action mode the count is not stored. Zero gives a null title, so the bar shows no
     * number; invalidate re-runs onPrepareActionMode, which shows upload only for a positive
     * count.
     */
    private void selectCountChanged(int newSelCount) {
        if (mActionMode == null) return;

        mSelectCount = newSelCount;
        String title = null;
        if (newSelCount <= 0) {

        } else {
            title = String.valueOf(newSelCount);
        }
        mActionMode.setTitle(title);
        mActionMode.invalidate();
    }

    /**
     * Starts the contextual bar through the activity; a long-press entry starts the title count at
     * 1.
     */
    private void showMultiSelectMode() {

        int count = mMultiSelectFromLongClick? 1 : 0;
        mActionMode = ((NasFileListActivity) mActivity).startSupportActionMode(mActionModeCallback);
        selectCountChanged(count);
    }

    /**
     * Views of the reading-progress dialog built by singleEvent.
     */
    private Dialog dialog;
    private ImageView fileIcon;
    private TextView fileName;
    private Button cancelBtn;
    private ProgressBar progress;
    /**
     * Last item tapped in singleEvent.
     */
    private QCL_FileItem currentFile;

    /**
     * Collects the selected items on a worker thread and returns them through
     * mMultiUploadInitializeFinishHandler. Selected folders get their path set to the current path
     * plus their name, e.g. "/A/B" + "/" + "C" gives "/A/B/C"; files keep their own path. With
     * nothing selected no message is posted.
     */
    private void processSharelink() {
        // Nothing happens while an earlier gather is still pending.
        if (mFileList == null || multiUploadInitialThread != null) {
            return;
        }
        showProgressDialog(true, false, true);
        multiUploadInitialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedList<String> clone = new LinkedList<String>();
                    if (mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size() > 0) {
                        for (int i = 0; i < mLinkedCurrentFolderPath.size(); i++)
                            clone.add(mLinkedCurrentFolderPath.get(i));
                    }
                    String path = "";
                    for (int i = 0; i < clone.size(); i++) {
                        path = path + clone.get(i);
                    }
                    ArrayList<QCL_FileItem> uploads = new ArrayList<QCL_FileItem>();
                    for (int i = 0; i < mFileList.size(); i++) {
                        QCL_FileItem tmp = mFileList.get(i);
                        if (tmp.isSelected()) {
                            if (tmp.getType().equals(CommonResource.FOLDER_TYPE)) {
                                tmp.setPath(path + File.separator + tmp.getName());
                            }
                            uploads.add(tmp);
                        }
                    }
                    DebugLog.log("0802 uploads size :" + uploads.size());
                    if (uploads.size() != 0) {
                        Message msg = Message.obtain(mMultiUploadInitializeFinishHandler, 0, uploads);
                        mMultiUploadInitializeFinishHandler.sendMessage(msg);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

        });
        multiUploadInitialThread.start();
    }

    /**
     * Flips between single and multi pick, starting or finishing the action mode; with no items it
     * does nothing.
     */
    private void pickModeClickProcess(boolean showMultiSelectMenu) {
        if (mFileList == null || mFileList.size() < 1) {
            return;
        }
        switch (currentPickMode) {
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                showMultiSelectMode();
                break;
            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                break;
        }
    }

    /**
     * Returns the index, within the leading run of items of fileType, of the first one whose name
     * equals fileName, or -1. With folders [X, Y] followed by a file, searching for Y gives 1, and
     * searching for Z stops at the file and gives -1.
     */
    private int getItemPositionInFileList(ArrayList<QCL_FileItem> fileList, String fileType, String fileName) {
        int position = 0;
        for (QCL_FileItem item : fileList) {
            // the search stops at the first item that is not of the given type
            if ((fileType != null || item != null) && item.getType().equals(fileType)) {
                if (item.getName() != null) {
                    if (item.getName().equals(fileName)) {
                        return position;
                    }
                }
                ++position;
            } else {
                break;
            }
        }
        position = -1;
        DebugLog.log(" - getItemPositionInFileList : " + fileName + " not found);");
        return position;
    }

    /**
     * Posts its work with runOnUiThread, so worker threads can call it. Showing replaces any
     * dialog already visible; cancel and cancelable are passed on to showTransparentDialog.
     */
    public void showProgressDialog(final boolean isShow, final boolean cancel, final boolean cancelable) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    if (mDialog == null) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, cancel, cancelable, "");
                    }
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Rebuilds every folder view item from mFileList, but only when called on the main looper.
     * Folders use view type 0 and files type 1, matching the holders registered in setFileList. At
     * the share root a folder with an empty name is shown as "Qsync".
     */
    private void updateFileListLayout(boolean useMoreButton) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mFileList != null) {
                mFileListGridView.dropItemList();
                QCL_Server currentServer = ((NasFileListActivity) mActivity).getServer();
                for (int i = 0; i < mFileList.size(); i++) {
                    QCL_FileItem fileItem = mFileList.get(i);

                    if (CommonResource.isFolderType(fileItem.getType())) {
                        String curpath = CommonResource.getCurrentFolderPath();
                        if (curpath != null && !curpath.equals("/") && !curpath.equals("")) {
                            mFileListGridView.addItem(0, fileItem.getName(), true, false, fileItem);
                        } else {
                            // For servers flagged by this check, top-level folders named qsync, sd
                            // or usb are added through the addItem overload that takes an extra
                            // false flag.
                            if (currentServer != null && currentServer.isQGenie()) {
                                if (fileItem.getName().equalsIgnoreCase("qsync") || fileItem.getName().equalsIgnoreCase("sd") || fileItem.getName().equalsIgnoreCase("usb")) {
                                    mFileListGridView.addItem(0, fileItem.getName() != null && !fileItem.getName().isEmpty() ? fileItem.getName() : "Qsync", true, false, false, fileItem);
                                } else {
                                    mFileListGridView.addItem(0, fileItem.getName() != null && !fileItem.getName().isEmpty() ? fileItem.getName() : "Qsync", true, false, fileItem);
                                }
                            } else {
                                mFileListGridView.addItem(0, fileItem.getName() != null && !fileItem.getName().isEmpty() ? fileItem.getName() : "Qsync", true, false, fileItem);
                            }

                        }
                    } else {
                        mFileListGridView.addItem(1, fileItem.getName(), true, false, fileItem);
                    }
                }

                updateMarqueeDisplay();
                // The boolean is true when the list fits within the first page size.
                mFileListGridView.notifyDataSetChanged( mFileList.size()<=DEFAULT_SHOW_ITEM_COUNT);
            }
            // Display mode 1 is the list and 0 the grid, following mListViewType.
            mFileListGridView.setDisPlayMode( mListViewType?1:0);
        }
    }

    /**
     * Stores the list, builds the count label, decides whether the label acts as a "more" control,
     * registers the view holders and listeners on the folder view, then renders. A null list is
     * stored and nothing else happens.
     */
    private void setFileList(ArrayList<QCL_FileItem> fileList, int totalSize) {
        mFileList = fileList;

        if (fileList != null) {
            try {
                String msg = "";
                // An empty list is stored but not drawn; callers show the empty notice instead.
                if (fileList.size() <= 0)
                    return;

                int numberOfFolders = 0;
                int numberOfFiles = 0;
                for (QCL_FileItem item : fileList) {
                    if (item.getType().equals(CommonResource.FOLDER_TYPE))
                        numberOfFolders++;
                    else
                        numberOfFiles++;
                }
                try {
                    if (numberOfFolders > 0) {
                        // totalSize is added to the folder count only; 3 folders and 1 file with
                        // totalSize 0 give "3" plus the plural folder text, then ", 1" plus the
                        // single file text.
                        msg += (totalSize + numberOfFolders) + ((numberOfFolders > 1) ? (" " + this.mActivity.getResources().getString(R.string.folders)) : (" " + this.mActivity.getResources().getString(R.string.folder)));
                        if (numberOfFiles > 0) {
                            msg += ", ";
                            msg += numberOfFiles + ((numberOfFiles > 1) ? (" " + this.mActivity.getResources().getString(R.string.files)) : (" " + this.mActivity.getResources().getString(R.string.file)));
                        }
                    } else if (numberOfFiles > 0) {
                        msg += numberOfFiles + ((numberOfFiles > 1) ? (" " + this.mActivity.getResources().getString(R.string.files)) : (" " + this.mActivity.getResources().getString(R.string.file)));
                    }
                } catch (Exception e1) {
                    DebugLog.log("Exception: " + e1.toString());
                }
                try {
                    boolean useMoreButton = true;
                    // The label becomes a "more" control when the server total exceeds the first
                    // page: with totalItem 1200, showStart 0, showCount 500 and cacheCount 0 it
                    // reads "500/1200, " plus the more text and is clickable; with 500 or fewer
                    // items it shows the plain counts and does nothing on tap.
                    if ((cacheCount != totalItem && showCount <= totalItem) || cacheCount == 0) {
                        if (totalItem > showCount) {
                            numberofFiles.setText(String.valueOf(showStart + showCount) + "/" + String.valueOf(totalItem) + ", " + this.getString(R.string.menu_more));
                            numberofFiles.setOnClickListener(moreEvent);
                            numberofFiles.setFocusable(true);
                            useMoreButton = true;
                        } else {
                            numberofFiles.setText(msg);
                            numberofFiles.setOnClickListener(null);
                            numberofFiles.setFocusable(false);
                            useMoreButton = false;
                        }
                    } else {
                        numberofFiles.setText(msg);
                        numberofFiles.setOnClickListener(null);
                        numberofFiles.setFocusable(false);
                        useMoreButton = false;
                    }

                    numberofFiles.setPadding(0, 10, 0, 0);
                    if(null!=mFileListGridView){
                        // Type 1 uses the list file holder and type 0 the folder holder; these
                        // must match the types passed to addItem.
                        ListViewFileHolder.setContext(mActivity);
                        mFileListGridView.registerCustomViewType(1, 1, R.layout.qbu_custom_list_file_item, ListViewFileHolder.class);
                        mFileListGridView.registerCustomViewType(0, 1, R.layout.qbu_base_grid_folder_item, FolderViewFileHolder.class);
                        mFileListGridView.registerCustomViewType(0, 0, R.layout.qbu_base_grid_folder_item, FolderViewFileHolder.class);
                        mFileListGridView.setOnItemLongClickListener(new QBU_FolderViewListener.OnItemLongClickListener() {
                            @Override
                            public void onItemLongClick(int iPosition, Object item) {
                                // Only inside a folder: at the root currentPath is "/", so a
                                // long-press there does not start multi-select.
                                if (currentPath != null && currentPath.length() > 1) {
                                    mMultiSelectFromLongClick = true;
                                    pickModeEvent.onClick(null);
                                    mFileListGridView.setActionMode(true);
                                }
                            }
                        });
                        mFileListGridView.setOnImageLoadingListener(new QBU_FolderViewListener.OnImageLoadingListener() {
                            @Override
                            public void onImageLoadingRequest(int iPosition, ImageView iconImageView, Object item) {
                                QCL_FileItem fileItem = null;
                                if (item != null) {
                                    fileItem = (QCL_FileItem) item;
                                }
                                if (null != fileItem) {
                                    if (fileItem.getType().equals(CommonResource.FOLDER_TYPE)) {
                                        if (mActivity != null && ((NasFileListActivity) mActivity).getServer() != null) {
                                            if (fileItem.getName() != null) {
                                                if (fileItem.getName().toLowerCase().equals("qsync")) {
                                                    iconImageView.setImageResource(R.drawable.qbu_ic_filetype_qsyncfolder);
                                                } else {
                                                    iconImageView.setImageResource(R.drawable.qbu_ic_filetype_folder);
                                                }
                                            } else {
                                                iconImageView.setImageResource(R.drawable.qbu_ic_filetype_folder);
                                            }
                                        } else {
                                            iconImageView.setImageResource(R.drawable.qbu_ic_filetype_folder);
                                        }
                                    } else if (fileItem.getType().equals(CommonResource.PHOTO_TYPE) || fileItem.getType().equals(CommonResource.AUDIO_TYPE) || fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {
                                        // Media thumbnails are loaded with Glide from a URL and
                                        // headers built from the session. The cache key joins
                                        // server id, path and time, so a changed file gets a new
                                        // entry; the file-type icon is used as both placeholder
                                        // and error image.
                                        if (SystemConfig.DISPLAY_PHOTO_THUMB == 1) {
                                            String path = CommonResource.generateUrl(session, fileItem);
                                            String cacheKey = path;
                                            QCL_Server selServer = ((NasFileListActivity) mActivity).getServer();
                                            if (selServer != null)
                                                cacheKey = String.format("uid%spath%ssize%dtime%s", selServer.getUniqueID(), fileItem.getPath(), 0, fileItem.getTime());
                                            GlideApp.with(mActivity).load(new ServerUrlWrapper(session.getServer().getUniqueID(), path, cacheKey, CommonResource.getHeaderMap(session))).placeholder(MultiIconUtil.getIconFilterDrawableResId(fileItem)).error(MultiIconUtil.getIconFilterDrawableResId(fileItem)).diskCacheStrategy(DiskCacheStrategy.RESOURCE).skipMemoryCache(false).into(iconImageView);
                                        } else {
                                            iconImageView.setImageDrawable(MultiIconUtil.getIconFilterDrawable(fileItem, getActivity()));
                                        }
                                    } else {
                                        iconImageView.setImageDrawable(MultiIconUtil.getIconFilterDrawable(fileItem, getActivity()));
                                    }
                                }

                            }
                        });
                        mFileListGridView.setOnItemSelectListener(new QBU_FolderViewListener.OnItemSelectListener() {
                            @Override
                            public void onItemSelect(int iPosition, boolean iSelected, Object item) {
                                // Passes only the position on; that handler flips the stored flag
                                // itself.
                                onUpdateItemCheckedStatusEvent.onItemClick(null, null, iPosition, iSelected ? 1 : 0);
                            }
                        });
                        mFileListGridView.setOnItemInfoClickListener(new QBU_FolderViewListener.OnItemInfoClickListener() {
                            @Override
                            public void OnItemInfoClick(int iPosition, View itemView, Object item) {

                            }
                        });
                        mFileListGridView.setOnItemClickListener(new QBU_FolderViewListener.OnItemClickListener() {
                            @Override
                            public int onItemClick(int iPosition, Object item) {
                                QCL_FileItem fileItem = null;
                                if (item != null) {
                                    fileItem = (QCL_FileItem) item;
                                }
                                // An item tap is handled by singleEvent with the same position.
                                if( null!=fileItem )
                                    singleEvent.onItemClick(null, null, iPosition, 0);
                                return 0;
                            }
                        });
                        mFileListGridView.setOnDataEndReachedListener(new QBU_FolderViewListener.OnDataEndReachedListener() {
                            @Override
                            public void OnDataEndReached(int iPosition) {
                                // Reaching the end asks for the next page while the server total
                                // is above the end position.
                                if (totalItem > 0 && totalItem > iPosition) {
                                    moreEvent.onClick(null);
                                }
                            }
                        });

                    }

                    updateFileListLayout(useMoreButton);
                } catch (Exception e1) {
                    DebugLog.log("Exception: " + e1.toString());
                }
            } catch (Exception e) {
                DebugLog.log("Exception: " + e.toString());
            }
        }
    }

    /**
     * Fetches one further page of mCount items at offset mStart and appends it to mFileList and
     * the folder view. The label shows a loading text meanwhile; on failure or cancel showStart
     * moves back one step so the next "more" asks for the same page again.
     */
    private class BackgroundGetMoreFileTask extends AsyncTask<String, Integer, MMSNASFileInfo> {
        private MMSNASFileInfo mNasFolderInfo = null;
        private int mStart;
        private int mCount = DEFAULT_SHOW_MORE_ITEM_COUNT;
        private String mCurrentPath;

        public BackgroundGetMoreFileTask(String currentPath, int start) {
            mCurrentPath = currentPath;
            mStart = start;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            numberofFiles.setText(getString(R.string.loading));
            numberofFiles.setOnClickListener(null);
            numberofFiles.setFocusable(false);
        }

        @Override
        protected MMSNASFileInfo doInBackground(String... params) {
            // At depth 0 nothing is fetched and null is returned, which the failure path below
            // handles.
            if (mLinkedCurrentFolderPath.size() > 0) {
                int sortingType = mActivity.getSharedPreferences("qmail_preferences", 0).getInt("file_list_sorting_type", 0);

                int sortingDirection = mActivity.getSharedPreferences("qmail_preferences", 0).getInt("file_list_sorting_direction", 0);
                mNasFolderInfo = mMailStationAPI.getFileListInFolder(mCurrentPath, mStart, mCount, sortingType, sortingDirection, true, mCancelController);
                if (mNasFolderInfo != null)
                    setTotal(mNasFolderInfo.getTotal());
            }
            return mNasFolderInfo;
        }

        @Override
        protected void onPostExecute(MMSNASFileInfo nasFolderInfo) {
            super.onPostExecute(nasFolderInfo);
            if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
                try {
                    if (nasFolderInfo == null) {
                        // Moves back only if no newer page request changed showStart; if the page
                        // at 1000 fails, showStart returns to 500 and the label reads "1000/" plus
                        // the total.
                        if (showStart == mStart)
                            showStart = mStart - mCount;
                        numberofFiles.setText(String.valueOf(showStart + showCount) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.menu_more));
                        numberofFiles.setOnClickListener(moreEvent);
                        numberofFiles.setFocusable(true);
                        return;
                    }
                    ArrayList<QCL_FileItem> fileList = nasFolderInfo.getNasFileList();
                    if (fileList != null) {
                        if (fileList.size() > 0) {
                            //=======set total number of file=========
                            int numberOfFolders = 0;
                            int numberOfFiles = 0;
                            String msg = "";
                            // Counts run over the whole merged list, not just the new page.
                            if (mFileList != null) {
                                mFileList.addAll(fileList);
                                CommonResource.setFileList(mFileList);

                                for (QCL_FileItem item : mFileList) {
                                    if (item.getType().equals(CommonResource.FOLDER_TYPE))
                                        numberOfFolders++;
                                    else
                                        numberOfFiles++;
                                }
                                if (numberOfFolders > 0) {
                                    msg += numberOfFolders + ((numberOfFolders > 1) ? (" " + mActivity.getResources().getString(R.string.folders)) : (" " + mActivity.getResources().getString(R.string.folder)));
                                    if (numberOfFiles > 0) {
                                        msg += ", ";
                                        msg += numberOfFiles + ((numberOfFiles > 1) ? (" " + mActivity.getResources().getString(R.string.files)) : (" " + mActivity.getResources().getString(R.string.file)));
                                    }
                                } else if (numberOfFiles > 0) {
                                    msg += numberOfFiles + ((numberOfFiles > 1) ? (" " + mActivity.getResources().getString(R.string.files)) : (" " + mActivity.getResources().getString(R.string.file)));
                                }
                                // Once mStart + mCount reaches the total, e.g. 1000 + 500 against
                                // 1200, the label becomes a plain count; otherwise it shows the
                                // new end and stays clickable.
                                if (totalItem <= mStart + mCount) {
                                    numberofFiles.setText(msg);
                                    numberofFiles.setOnClickListener(null);
                                    numberofFiles.setFocusable(false);
                                } else {
                                    numberofFiles.setText(String.valueOf(mStart + mCount) + "/" + String.valueOf(totalItem) + ", " + getResources().getString(R.string.menu_more));
                                    numberofFiles.setOnClickListener(moreEvent);
                                    numberofFiles.setFocusable(true);
                                }
                                numberofFiles.setPadding(0, 10, 0, 0);
                            }
                            // add file in the file list of display layout
                            if(null!=mFileListGridView){
                                ((NasFileListActivity) mActivity).getServer();
                                for (int i = 0; i < fileList.size(); i++) {
                                    QCL_FileItem fileItem = fileList.get(i);
                                    if (CommonResource.isFolderType(fileItem.getType())) {
                                        String curpath = CommonResource.getCurrentFolderPath();
                                        if (curpath != null && !curpath.equals("/") && !curpath.equals("")) {
                                            mFileListGridView.addItem(0, fileItem.getName(), false, false, fileItem);
                                        } else {
                                            mFileListGridView.addItem(0, fileItem.getName() != null && !fileItem.getName().isEmpty() ? fileItem.getName() : "Qsync", false, false, fileItem);
                                        }
                                    } else {
                                        mFileListGridView.addItem(1, fileItem.getName(), true, false, fileItem);
                                    }
                                }
                                updateMarqueeDisplay();
                                // Appended pages pass false, where the full rebuild passes whether
                                // the list fits in the first page.
                                mFileListGridView.notifyDataSetChanged( false );
                            }
                        }
                    }
                } catch (Resources.NotFoundException rnfe) {
                    rnfe.printStackTrace();
                }
            }
        }

        /**
         * The same step back as a failed page, so the "more" label offers the page again.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (showStart == mStart)
                showStart = mStart - mCount;
            numberofFiles.setText(String.valueOf(showStart + showCount) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.menu_more));
            numberofFiles.setOnClickListener(moreEvent);
            numberofFiles.setFocusable(true);
        }
    }

    /**
     * Reads "filelist_text_marquee" from "qmail_preferences", where 1, the default, turns the
     * marquee on, and applies it to the folder view titles.
     */
    private void updateMarqueeDisplay(){
        boolean bEnableTextMarquee = false;
        if(null!=mActivity && null!=mActivity.getSharedPreferences("qmail_preferences", 0)){
            int enable = mActivity.getSharedPreferences("qmail_preferences", 0).getInt("filelist_text_marquee", 1);
            if(1==enable){
                bEnableTextMarquee = true;
            }
        }

        if( null!=mFileListGridView ){
            mFileListGridView.setTitleTextEllipsizeMarqueeEnable(bEnableTextMarquee);
        }
    }

    /**
     * Called from the listing tasks on their worker threads.
     */
    public void setTotal(int total) {
        totalItem = total;
    }

    /**
     * Restores the snapshot only when one was taken, so an empty value never overwrites
     * CommonResource.
     */
    public void setCurrentRealPathToCom()
    {
        if(mTempCurrentRealLocalPath!=null && !mTempCurrentRealLocalPath.isEmpty())
            CommonResource.setCurrentRealLoaclPath(mTempCurrentRealLocalPath);
    }

    /**
     * With a list it copies it and pushes the copy; with null it pushes the last copy again, if
     * any. Because of the copy, later edits to the passed list do not change
     * mTempCurrentFolderPath.
     */
    public void setCurrentFolderPathToCom( LinkedList<String> folderPath )
    {
        if( folderPath != null )
        {
            mTempCurrentFolderPath = new LinkedList<String>();
            for( int i=0; i<folderPath.size(); ++i )
                mTempCurrentFolderPath.add(folderPath.get(i));
        }
        if( mTempCurrentFolderPath != null )
            CommonResource.setCurrentFolderPath(mTempCurrentFolderPath);
    }

    /**
     * Saves the choice under "is list view", which onHiddenChanged reads back, then applies it.
     */
    protected void viewTypeChanged(boolean isListView) {
        this.mListViewType = isListView;
        SharedPreferences settings = mActivity.getSharedPreferences("qmail_preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is list view", isListView);
        editor.commit();
        displayFilesByViewType();
    }

    /**
     * The display mode is applied only while the view is visible; the menu is refreshed in either
     * case.
     */
    protected void displayFilesByViewType(){
        if( null!=mFileListGridView && mFileListGridView.getVisibility() == View.VISIBLE ) {
            mFileListGridView.setDisPlayMode(mListViewType?1:0);
        }
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Consumes back only while in multi-pick, so the press leaves multi-select instead of the
     * screen.
     */
    @Override
    public boolean processBackPressed(){
        if (currentPickMode == PickMode.MODE_MULTI_PICK) {
            resetToSinglePickMode();
            return true;
        }
        return false;
    }

    /**
     * Without network, when the server needs a check, it shows a toast and returns before the
     * marquee update, re-list and action-bar setup. A pending refresh runs silently from page 0;
     * otherwise the view is only redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            QCL_Server currentServer = mActivity!= null? ((NasFileListActivity) mActivity).getServer():null;
            if (QBW_NetworkUtil.needCheckNetwork(currentServer)) {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            updateMarqueeDisplay();
            if (mNeedRefresh) {
                resetCountInfo();
                BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null);

                task.mSilentMode = true;
                task.execute(new String[]{"doListItemsInCurrentPathNoCache"});
                mNeedRefresh = false;
            }else{
                if(null!=mFileListGridView){
                    mFileListGridView.notifyDataSetChanged();
                }
            }
            setActionBarDisplayHomeAsUpEnabled(true);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * When shown again it pushes this fragment's saved path state back into CommonResource so the
     * shared path matches it, then reloads the list-or-grid choice from preferences.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mIsHidden = hidden;
        if (mIsHidden == false) {
            try {
                setCurrentRealPathToCom();
                setCurrentFolderPathToCom(null);
                mListViewType = mActivity.getSharedPreferences("qmail_preferences", 0).getBoolean("is list view", true);
                displayFilesByViewType();
            } catch (Exception ex) {
                DebugLog.log(ex);
            }
        }
    }

    /**
     * Starts from the grid span resource and, in landscape inside a slide-menu frame that keeps
     * its menu fixed, subtracts the span the menu takes.
     */
    private int getFolderViewColumns(boolean screenLandscape) {
        int columnsCount = getResources().getInteger(R.integer.qbu_folder_view_grid_span_count);
        if( getActivity() instanceof QBU_MainFrameWithSlideMenu ){
            if( screenLandscape ){
                if( ((QBU_MainFrameWithSlideMenu)getActivity()).willFixSlideMenuDisplayOnLandscapeMode() ){
                    columnsCount -= getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
                }
            }
        }
        return columnsCount;
    }
}
