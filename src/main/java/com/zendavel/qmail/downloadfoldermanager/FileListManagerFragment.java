/*
 * Shows the app's download folder on local storage as a list or a grid, lets the user step into
 * subfolders and back, opens or views files, and deletes or renames entries. The folder stack
 * mLinkedCurrentFolderPath is joined into the current path and handed to FileListManagerUtil. Each
 * navigation cancels the running BackgroundOperationTask and starts a new one that lists that path
 * off the main thread. onPostExecute only applies a result whose path still matches the current
 * folder, passing it to setFileList, which fills the shared list and grid adapters. Listing starts
 * in init() once storage access (and on API 30+ download-folder access) is in place, and single or
 * multi pick mode decides which click listeners and ActionMode are active.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MultiIconUtil;
import com.zendavel.qmail.commonbase.BaseActionBarActivity;
import com.zendavel.qmail.commonbase.FragmentCallback;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.openintents.filemanager.util.MimeTypes;

public class FileListManagerFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {
    protected FragmentCallback mFragmentCallback =null;
    private LinearLayout listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private TextView numberofFiles = null;

    /**
     * Folder stack: the first entry is the full download folder path (or the default browse folder
     * under it), and each later entry is "/" plus one subfolder name, so joining the entries in
     * order gives the folder on screen; back navigation pops the last entry.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    private QCL_FileItem mCurrentFile = null;

    private boolean mFilterList;
    private LayoutInflater mInflater;
    private MimeTypes mMimeTypes;
    private InputMethodManager mImm;

    private static final int MENU_OPEN = 2;
    private static final int MENU_SEND = 3;
    private static final int MENU_DELETE = 4;
    private static final int MENU_RENAME = 5;
    /**
     * Page size that folder entry and refresh restore into showCount; setFileList shows the "more"
     * text only when totalItem is above showCount.
     */
    private static final int DEFAULT_SHOW_ITEM_COUNT = 500;
    public static int showStart = 0;
    public static int showCount = DEFAULT_SHOW_ITEM_COUNT;
    /**
     * Static and shared by every instance: -1 means show the list from the top, otherwise it is
     * the position the scroll listener recorded, which onPostExecute restores after the next
     * listing.
     */
    public static int resumePosition = -1;
    public static int totalItem = 0;
    /**
     * Reset to 0 on refresh; while it is 0, setFileList takes its first branch when choosing the
     * summary text.
     */
    public static int cacheCount = 0;
    public static boolean isLogin;
    private static final int MULTI_DEL = 0;

    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }
    /**
     * Its ordinal is what the adapters get through setMode: 0 for single pick and 1 for multi
     * pick.
     */
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private BackgroundOperationTask mBackgroundTask = null;
    private View mRootView = null;
    private boolean mIsOnCreateCalled = false;
    private boolean mInit = false;
    /**
     * Set when download-folder access is missing so that onStart does not start loading; cleared
     * by initAfterFolderPermissionGranted and resetSafPermissionFlag.
     */
    private boolean mWaitingForSafPermission = false;
    private boolean mRefreshFlag = false;
    /**
     * While true, tapping a non-image file hands it to another app through an intent.
     */
    private boolean mOpenFileByOtherApp = true;
    private boolean mEnterNas = false;
    private int mFileCount = 0;
    private int mSelectCount = 0;

    private String mDownloadFolderPath = null;
    private String mCurrentPath = "";
    private String filter_key ="";
    private ActionMode mActionMode = null;
    private String mDefaultBrowseFolder = null;
    private QCL_FileItem mPopupMenuSelectedFileItem = null;

    private QCL_Server mServer = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast makes a host activity that does not implement FragmentCallback fail at attach
        // time with a readable message, rather than later at the first callback.
        try {
            mFragmentCallback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list/grid choice is read before any view is built so that initUI can show the right
        // view type at once; a missing value defaults to list view.
        SharedPreferences settings = mActivity.getSharedPreferences("filelist_manager_preferences", 0);
        mListViewType = settings.getBoolean("is_list_view", true);
        setHasOptionsMenu(true);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        boolean isWaitingForSafPermission = false;
        if (!CommonResource.hasDownloadFolderPermission(this, mActivity)) {
            mWaitingForSafPermission = true;
            return isWaitingForSafPermission;
        }
        if(mInit) {
            initUI();
            onDownloadFolderClicked();
        }
        return isWaitingForSafPermission;
    }

    @Override
    protected void deinit() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public String getActionBarTitleString() {
        return mActivity.getString(R.string.qbu_download_folder);
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filelist_manager_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // The Edit item is shown only when the last listing had entries; it is left alone while
        // the ActionMode is up, because the ActionMode's own menu replaces the bar.
        if(mActivity != null && mActionMode == null ) {
            boolean hasFile = mFileList != null && mFileCount > 0 ;
            if(menu.findItem(R.id.action_edit) != null) {
                menu.findItem(R.id.action_edit).setVisible(hasFile);
            }
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home is routed to the same folder-up logic as back, and false lets the host see the
            // event too.
            case android.R.id.home:
                processBackPressed();
                result = false;
                break;
            case R.id.action_edit:
                if(mActionMode==null) {
                    pickModeEvent.onClick(null);
                }
                break;
            case R.id.action_refresh:
                        // On API 30 and up, refresh does nothing until download-folder access
                        // exists; then a refresh runs at once if storage permission is held, or
                        // after the permission request returns, whatever its result.
                        if (Build.VERSION.SDK_INT >= 30) {
                            if (CommonResource.hasDownloadFolderPermission(this, mActivity)) {
                                if (CommonResource.hasStoragePermission(mActivity)) {
                                    enterRefreshEvent.onClick(null);
                                } else {
                                    if(mActivity!=null && mActivity instanceof QBU_Toolbar) {
                                        CommonResource.checkStoragePermission(mActivity, granted -> enterRefreshEvent.onClick(null));
                                    }
                                }
                            }
                        }else{
                             // Below API 30, a held permission refreshes directly; otherwise the
                             // request runs and only a grant leads to a full init(), which
                             // rebuilds the UI and lists the current folder.
                             if (CommonResource.hasStoragePermission(mActivity)) {
                                enterRefreshEvent.onClick(null);
                            }else{
                                 if(mActivity!=null && mActivity instanceof QBU_Toolbar) {
                                     CommonResource.checkStoragePermission(mActivity, (granted) -> {
                                     if(granted){
                                         init();
                                     }
                                 });
                                }
                             }
                    }

                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Cancels any listing in progress and forgets the scroll position, then pops one folder level.
     * It returns true when it moved up, and false at the download folder root so the host can
     * handle back itself.
     */
    @Override
    public boolean processBackPressed() {
        if(mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        resumePosition = -1;

        // mCurrentPath is the joined folder stack; when it is "/" or empty no listing is on
        // screen, so multi pick mode is not reset.
        if(!(mCurrentPath.equals("/") || mCurrentPath.equals("") ))
            resetToSinglePickMode();

        if(mLinkedCurrentFolderPath.size() > 1) {
            mLinkedCurrentFolderPath.removeLast();
            FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
            if(mBackgroundTask!=null){
                mBackgroundTask.cancel(true);
                mBackgroundTask=null;
            }
            mBackgroundTask = (BackgroundOperationTask) new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The per-item popup menu sends its delete and rename choices to
        // OnPopupMenuItemClickListener, which acts on mPopupMenuSelectedFileItem.
        setPopupMenuItemListener(new OnPopupMenuItemClickListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");
        try {
            // Clears the flag that initUI sets, so it stays true only until the next resume.
            if (mIsOnCreateCalled) {
                mIsOnCreateCalled = false;
            }
        }catch (NullPointerException e){
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading starts here only on first show (empty folder stack) and only when not waiting
        // for download-folder access; a host that is not a QBU_Toolbar gets no automatic load.
        if(mLinkedCurrentFolderPath.size() == 0 && !mWaitingForSafPermission){
            if(mActivity!=null && mActivity instanceof QBU_Toolbar) {
                if (Build.VERSION.SDK_INT >= 30) {
                    if (CommonResource.hasDownloadFolderPermission(this, mActivity)) {
                        // On API 30 and up, init runs after the storage permission check whatever
                        // its result; runOnUiThread keeps init, which touches views, on the main
                        // thread.
                        CommonResource.checkStoragePermission(mActivity, (granted) -> {
                            if(mActivity!=null){
                                mActivity.runOnUiThread(() -> init());
                            }
                        });
                    }else{
                        mWaitingForSafPermission = true;
                    }
                }else{
                    // Below API 30, init runs only when the permission is granted, so a denial
                    // leaves the folder stack empty and the screen unloaded.
                    CommonResource.checkStoragePermission(mActivity, (granted) -> {
                        if (granted) {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(() -> init());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The column count is changed only when it is positive and differs from the grid's current
     * value, so a relayout happens only on a real change.
     */
    public void changeGridViewNumColumns() {
        int grid_num = getGridViewNumColumns();
        if (grid_num>0 && mGridView!=null && mGridView.getNumColumns()!=grid_num){
            mGridViewNumColumns = grid_num;
            mGridView.setNumColumns(mGridViewNumColumns);
        }
    }

    /**
     * mInit marks that the first load has happened, which makes later init(ViewGroup) calls
     * rebuild and return to the root. The listing uses the folder path that initUI has just pushed
     * to FileListManagerUtil.
     */
    private void init() {
        mInit = true;
        initUI();
        mBackgroundTask = (BackgroundOperationTask) new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
    }

    /**
     * Looks up the views, starts in single pick mode, takes the server from a
     * MainNavigationDrawerActivity host (null otherwise), works out the download folder path and
     * seeds the folder stack with it.
     */
    private void initUI() {
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        mGridViewNumColumns = getGridViewNumColumns();
        if(mGridViewNumColumns>0)
            mGridView.setNumColumns(mGridViewNumColumns);
        displayFilesByViewType();

        numberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);

        mListView.setFooterDividersEnabled(true);
        listViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        showSingleSelectMode();

        mInflater = LayoutInflater.from(mActivity);
        mMimeTypes = FileListManagerUtil.getMimeTypes(mActivity);
        mImm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        resumePosition = -1;

        if (mActivity instanceof MainNavigationDrawerActivity) {
            mServer = ((MainNavigationDrawerActivity)mActivity).getServer();
        }else {
            mServer = null;
        }

        String appName = SystemConfig.DOWNLOAD_FOLDER_APP_NAME;
        String currentPath = QBW_ChooseFolderWithPermission.getDownloadPath(getContext(), appName);
        mDownloadFolderPath = FileListManagerUtil.getFolderPath(mActivity, isLogin, mServer, currentPath);
        // A trailing slash is removed so that appended "/name" entries never give a double slash
        // and setPath's replace matches; for example "/a/b/" becomes "/a/b".
        if(mDownloadFolderPath.length()>0) {
            if (mDownloadFolderPath.charAt(mDownloadFolderPath.length() - 1) == '/')
                mDownloadFolderPath = mDownloadFolderPath.substring(0, mDownloadFolderPath.length() - 1);
        }
        // With no download folder path it returns before seeding the stack, so the stack stays
        // empty and no breadcrumb is built.
        if(TextUtils.isEmpty(mDownloadFolderPath)) return;
        // The default browse folder is used only if it starts with the download folder path (a
        // plain string prefix check); otherwise browsing starts at the download folder root.
        if(mDefaultBrowseFolder!=null && mDefaultBrowseFolder.startsWith(mDownloadFolderPath))
            mLinkedCurrentFolderPath.add(mDefaultBrowseFolder);
        else
            mLinkedCurrentFolderPath.add(mDownloadFolderPath);
        FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);

        initViewComponents();
        DebugLog.log("CommonResource.getCurrentFolderPath(): " + FileListManagerUtil.getCurrentFolderPath());
        DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");
        mIsOnCreateCalled = true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The long-pressed position indexes mFileList directly, so the list must still be the one
        // shown when the menu opened.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        int index = info.position;
        boolean isFolder=mFileList.get(index).getType().equals("Folder");
        int type = 0;
        // Each menu id is turned into the numeric command that doFileDetailCommand takes together
        // with the folder flag: open 0, send 2, delete 8, rename 5. Other ids return false so that
        // other handlers can take them.
        switch (aItem.getItemId()) {
            case MENU_OPEN:
                type = 0;
                break;
            case MENU_SEND:
                type = 2;
                break;
            case MENU_DELETE:
                type = 8;
                break;
            case MENU_RENAME:
                type = 5; //type    5: rename
                break;
            default:
                return false;
        }
        doFileDetailCommand(isFolder, index, type);
        return true;
    }

    /**
     * Back behaves like processBackPressed, but at the root it can finish the activity when
     * SUPPORT_ACTION_HOME_KEY_TO_FINISH is set. Every other key returns false, so the caller
     * handles it.
     */
    public boolean keyDownEvent(int keyCode, KeyEvent event) {
    	boolean isProcessed=false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if(mBackgroundTask != null) {
                mBackgroundTask.cancel(true);
                mBackgroundTask = null;
            }
            resumePosition = -1;

            if(!(mCurrentPath.equals("/") || mCurrentPath.equals("") ))
                resetToSinglePickMode();

            if(mLinkedCurrentFolderPath.size() > 1) {
                mLinkedCurrentFolderPath.removeLast();
                FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
                if(mBackgroundTask!=null){
                    mBackgroundTask.cancel(true);
                    mBackgroundTask=null;
                }
                mBackgroundTask = (BackgroundOperationTask) new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
                isProcessed = true;
            }else {
            	if(FileListManagerUtil.SUPPORT_ACTION_HOME_KEY_TO_FINISH){
            		mActivity.finish();
                	isProcessed = true;
            	}else{
            		isProcessed = false;
            	}
            }
            break;

        default:
            break;
        }

        return isProcessed;
    }

    /**
     * Called once download-folder access is granted. On API 30 and up with a QBU_Toolbar host it
     * checks storage permission first and ignores the result if the fragment has since been
     * detached or lost its view. The wait flag is cleared before init so that onStart does not
     * block later loads.
     */
    public void initAfterFolderPermissionGranted(){
        if(Build.VERSION.SDK_INT>=30 && mActivity!=null && mActivity instanceof QBU_Toolbar) {
                CommonResource.checkStoragePermission(mActivity, (granted) -> {
                    if (isAdded() && getView() != null) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> {
                                mWaitingForSafPermission = false;
                                init();
                            });
                        }
                    }
                });
        }else{
            if(mActivity!=null) {
                mWaitingForSafPermission = false;
                init();
            }
        }
    }
    public void resetSafPermissionFlag(){
        mWaitingForSafPermission = false;
    }

    /**
     * Resets the stack to the download folder root alone and lists it. currentPickMode is only
     * ever set to enum values, so the reset to single pick runs on every call.
     */
    public void onDownloadFolderClicked(){
        if(currentPickMode != null) {
            resetToSinglePickMode();
        }
        mLinkedCurrentFolderPath.clear();
        mLinkedCurrentFolderPath.add(mDownloadFolderPath);
        FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
        if(mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        mBackgroundTask = (BackgroundOperationTask) new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
    }

    public void setEnterNas(boolean enterNas) {
        this.mEnterNas = enterNas;
    }

    /**
     * Read only by initUI, so it must be set before the first init to have any effect.
     */
    public void setDefaultBrowseFolder(String defaultBrowseFolder) {
        this.mDefaultBrowseFolder = defaultBrowseFolder;
    }
    
    /**
     * Joins the stack into mCurrentPath ("/" when the stack is empty), shows the list layout and
     * rebuilds the breadcrumb. onPreExecute calls it so the breadcrumb changes as soon as a
     * listing starts.
     */
    private void initViewComponents() {
    	String current_folder = "";
    	for(Iterator<String> iter = mLinkedCurrentFolderPath.iterator(); iter.hasNext();) {
    		current_folder += iter.next();
    	}
    	if (current_folder.equals(""))
    		mCurrentPath = "/";
        else
        	mCurrentPath = current_folder;
        
        initListView();
		setPath();
    } 
    
    private void initListView() {
		DebugLog.log("show listview");
		if(listViewLayout!=null)
			listViewLayout.setVisibility(View.VISIBLE);
		if(noticeTextViewLayout!=null)
			noticeTextViewLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Fills up to four breadcrumb TextViews. The download root is replaced with "/" plus its
	 * label, so split gives an empty first element, then the label, then the subfolders.
	 */
	private void setPath() {
		int[] idCurrentPath = {R.id.CurrentPath,R.id.CurrentPath2,R.id.CurrentPath3,R.id.CurrentPath4};
		TextView tv;
		String tempPath = mCurrentPath;
		tempPath =tempPath.replace(mDownloadFolderPath, "/"+getResources().getString(R.string.qbu_download_folder));
		DebugLog.log("tempCurrentPath = " + tempPath);
		String[] pathArrays	 = tempPath.split("/");
        String viewPath ="";
		for(int i = 1;i <=4;i++){
			tv = (TextView)mRootView.findViewById(idCurrentPath[i-1]);
			// Element 0 is always the empty piece before the leading slash, so crumbs start at
			// index 1. For label/a the array is ["", label, a]: crumbs 1 and 2 show label and a,
			// and crumbs 3 and 4 are hidden.
			if(pathArrays.length > 1 && i < pathArrays.length){
				tv.setVisibility(View.VISIBLE);
                if(4>= pathArrays.length-1) {
                    viewPath = pathArrays[i];
                }else{
                    // For deeper paths the last four pieces are shown: ["", label, a, b, c, d, e]
                    // has length 7, so the index is 2+i and the crumbs read b, c, d, e.
                    viewPath = pathArrays[pathArrays.length - 4 + i - 1];
                }
                tv.setText(viewPath);

                tv.setOnClickListener(pathEvent);
            }else{
                tv.setVisibility(View.INVISIBLE);
            }
        }
	}	
	
	/**
	 * Tapping a crumb cuts the folder stack back to that crumb's folder and lists it. The id is
	 * mapped to 0 to 3, and the path is split in the same way as in setPath so the indexes line
	 * up.
	 */
	private View.OnClickListener pathEvent = new View.OnClickListener() {
        public void onClick(View v) {		
        	//reset the path        	
        	int view_id = v.getId();
        	if(currentPickMode != null) resetToSinglePickMode();
        	String tempPath = mDownloadFolderPath;
        	String[] pathArrays	= mCurrentPath.replace(tempPath, "/"+getResources().getString(R.string.qbu_download_folder)).split("/");
    		
        	switch(view_id){
        		case R.id.CurrentPath:
        			view_id = 0;
        			break;
        		case R.id.CurrentPath2:
        			view_id = 1;
        			break;
        		case R.id.CurrentPath3:
        			view_id = 2;
        			break;
        		case R.id.CurrentPath4:
        			view_id = 3;
        			break;
        	}
        	
        	// Only crumbs 0 to 2 navigate; a tap on the fourth crumb does nothing apart from the
        	// pick mode reset above.
        	if((view_id+1) < 4){
	        	tempPath = "";
                if(4 >= pathArrays.length-1) {

                    // With a short path, the crumb at pathArrays.length-2 is the current folder,
                    // so tapping it returns without a reload; for ["", label, a, b], crumb 2 (b)
                    // is ignored.
                    if(view_id == pathArrays.length-2) return;
                    for(int i = 0; i <= view_id; i++)
                        tempPath += "/" + pathArrays[i + 1];
                }else {
                    // For a long path, crumb view_id shows piece length-4+view_id, so pieces 1 to
                    // that index are kept: with length 7 and crumb 0 the result is /label/a/b.
                    for(int i = 0; i <= pathArrays.length - 5 + view_id; i++)
                        tempPath += "/" + pathArrays[i + 1];
                }

	        	pathArrays = tempPath.split("/");
	        	mLinkedCurrentFolderPath.clear();

                // Piece 1 is the label that stands for the download root, so the stack is rebuilt
                // as the real root path plus "/" and each piece from index 2 on.
                mLinkedCurrentFolderPath.add(mDownloadFolderPath);
	        	for(int j = 2;j < pathArrays.length;j++){	
	        		mLinkedCurrentFolderPath.add("/" + pathArrays[j]);
	        	}
	        	FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
	      		if(mBackgroundTask!=null){
                    mBackgroundTask.cancel(true);
                    mBackgroundTask=null;
                }
	        	mBackgroundTask = (BackgroundOperationTask) new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        	}
        }
    };
    
    private AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {

            // Each bound is checked because a click can come in after the adapter or list has been
            // replaced by a newer listing, in which case it is dropped.
            if (index < 0
					|| mFileListAdapter == null
                    || mFileListAdapter.getCount()<=index
					|| mFileList==null
					|| mFileList.size()<1
					|| mFileList.size()<=index)
				return;

			QCL_FileItem fileItem = mFileList.get(index);
			if(fileItem == null) return;
        	DebugLog.log("fileItem.getName(): " + fileItem.getName());

            mCurrentFile = fileItem;
        	// The image check on the path comes before the folder check, so images open in the
        	// photo player with the current server.
        	if(CommonResource.isImage(mCurrentFile.getPath())){
                CommonResource.gotoPhotoPlayer(getActivity(), mServer, fileItem.getPath(), true, "");
            }else {
                if (fileItem.getType().equals("Folder")) {
                    mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                    FileListManagerUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);

                    // Entering a folder resets paging to the first DEFAULT_SHOW_ITEM_COUNT items
                    // and the scroll position, so the new folder opens at its top.
                    showStart = 0;
                    showCount = DEFAULT_SHOW_ITEM_COUNT;
                    resumePosition = -1;

                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    mBackgroundTask = (BackgroundOperationTask) new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
                } else {
                    if (mOpenFileByOtherApp) {
                        FileListManagerUtil.openFileViaIntent(mActivity, new QCL_File(getContext(), fileItem.getPath()), FileListManagerUtil.getFileExtension(fileItem.getName()));
                    }
                }
            }
		}               	       
    };
    
    /**
     * Multi pick row tap. The checkbox ends up as the opposite of the adapter's stored selection,
     * that state is written back to the adapter, and the selected count is found by scanning every
     * position.
     */
    private AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.cBox.toggle();
            MultiSelectAdapter adapter;
            if(mListViewType)
                adapter=mFileListAdapter;
            else
                adapter=mFileGridAdapter;
            holder.cBox.setChecked(!adapter.isSelected(position));
            if(adapter != null){
                int selectCount = 0;
                int count = adapter.getCount();
                adapter.setSelected(position, holder.cBox.isChecked());
                for (int i = 0; i < count; i++) {
                    if (adapter.isSelected(i)) {
                        selectCount += 1;
                    }
                }
                // Both views are set, whichever is visible, so switching between list and grid
                // keeps the same checked rows.
                mListView.setItemChecked(position, holder.cBox.isChecked());
                mGridView.setItemChecked(position, holder.cBox.isChecked());
                selectCountChanged(selectCount);
            }
        }
    };    
    
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Switches the pick mode and then toggles the pressed row, so a long press in single
			// pick mode enters multi pick with that row selected.
			pickModeEvent.onClick(null);
			onUpdateItemCheckedStatusEvent.onItemClick(arg0, arg1, arg2, arg3);
			return true;
		}    	
    };
    
    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener(){
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
            int viewId = v.getId();
            // Only the list and grid get this menu; any other view that reaches the listener is
            // ignored.
            if ((viewId != mListView.getId())
                    && (viewId != mGridView.getId())) {
                return;
            }

            try{
                QCL_FileItem file = null;
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                file = mFileList.get(info.position);
                File f = new QCL_File(getContext(), file.getPath());
                menu.setHeaderTitle(file.getName());
                // Send is offered only for files, while rename and delete are added for files and
                // folders alike; the header icon is the folder drawable or the file type icon.
                if (f.isDirectory()) {
                    menu.setHeaderIcon(getResources().getDrawable(R.drawable.downloadfolder));
                } else {
                    menu.setHeaderIcon(MultiIconUtil.getIconFilterDrawable(file, mActivity));
                    menu.add(0, MENU_SEND, 0, R.string.str_send);
                }
                menu.add(0, MENU_RENAME, 0, R.string.rename);
                menu.add(0, MENU_DELETE, 0, R.string.delete);
            }catch (ClassCastException e) {
                DebugLog.log(e);
            }
        }
    };

    private View.OnClickListener pickModeEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // With no list or an empty listing there is nothing to select, so Edit and long press
            // cannot enter multi pick mode.
            if (mListView == null || mFileList == null || mFileList.size() < 1)
                return;

            MultiSelectAdapter adapter=null;
            if(mListViewType)
                adapter=mFileListAdapter;
            else
                adapter=mFileGridAdapter;
            // Flips between the two modes; only the adapter for the current view type is given the
            // new mode ordinal and redrawn.
            if(adapter != null){
                switch (currentPickMode) {
                    case MODE_SINGLE_PICK:
                    {
                        currentPickMode = PickMode.MODE_MULTI_PICK;
                        showMultiSelectMode();
                    }
                    break;

                    case MODE_MULTI_PICK:
                    {
                        currentPickMode = PickMode.MODE_SINGLE_PICK;
                        showSingleSelectMode();
                    }
                    break;
                }

                try {
                    adapter.setMode(currentPickMode.ordinal());
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
    };

    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Records the row to return to after the next listing: a first visible item of 10
            // stores 11, and being at the very top stores -1.
            if (firstVisibleItem > 0){
                resumePosition = firstVisibleItem + 1;

            }
            else
                resumePosition = -1;

            DebugLog.log("resumePosition: " + resumePosition
                    + ", firstVisibleItem: " + firstVisibleItem);
        }
    };

    /**
     * Unlike pickModeEvent it does not toggle: it always forces single pick, and it skips
     * everything when no listing is shown.
     */
    private void resetToSinglePickMode() {
        if (mListView == null || mFileList == null || mFileList.size() < 1)
            return;

        MultiSelectAdapter adapter=null;
        if(mListViewType)
            adapter=mFileListAdapter;
        else
            adapter=mFileGridAdapter;
        if(adapter != null){
            currentPickMode = PickMode.MODE_SINGLE_PICK;
            showSingleSelectMode();

            try {
                adapter.setMode(currentPickMode.ordinal());
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    private void showSingleSelectMode() {
        // Finishing the ActionMode runs onDestroyActionMode, which clears the checked rows in both
        // views and adapters.
        if (mActionMode!=null) {
            mActionMode.finish();
        }
        try {
            if(mListView==null)
                mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
            mListView.setLongClickable(true);
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            // The same adapter is attached again so the rows rebind with the new choice mode.
            mListView.setAdapter(mListView.getAdapter());
            mListView.setOnItemClickListener(singleEvent);
            if(mGridView==null)
                mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
            mGridView.setLongClickable(true);
            mGridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            mGridView.setAdapter(mGridView.getAdapter());
            mGridView.setOnItemClickListener(singleEvent);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Switches both views to multiple choice with row taps toggling selection, clears every stored
     * selection in both adapters, and starts the ActionMode. The host must be an AppCompatActivity
     * for the cast to hold.
     */
    private void showMultiSelectMode() {
        if(mListView==null)
            mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        if(mGridView==null)
            mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mListView.setLongClickable(false);
        mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);

        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mGridView.setLongClickable(false);
        mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);

        if(mFileListAdapter !=null) {
            int count = mFileListAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mFileListAdapter.setSelected(i, false);
            }
        }
        if(mFileGridAdapter !=null) {
            int count = mFileGridAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mFileGridAdapter.setSelected(i, false);
            }
        }

        mActionMode = ((AppCompatActivity)mActivity).startSupportActionMode(mActionModeCallback);
        // Starting at zero leaves the title blank and hides delete until a row is picked.
        selectCountChanged(0);
    }

    private void openFile(File file) {
        if (!file.exists()) {
            Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileListManagerUtil.getUri(file);
            String mimeType = mMimeTypes != null ? mMimeTypes.getMimeType(file.getName()) : "*/*";
            intent.setDataAndType(uri, mimeType);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Runs one named operation off the main thread: the string given to execute picks an entry in
     * mOperationMap. mPath is fixed when the task is made and is compared with the current folder
     * so that stale results are not shown.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<QCL_FileItem>> {
        private ProgressDialog mProgressDialog;
        private String mPath = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
        private HashMap<String, doBackgroundOperation> mOperationMap= new HashMap<String, doBackgroundOperation>();
        private ArrayList<QCL_FileItem> mTaskFileList = null;
        /**
         * Result codes for the operations; the operation classes are keyed by the same strings
         * passed to execute.
         */
        private int mErrorCode = SUCCESS;

        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1; 
        public static final String PARAM_DELETE_FILE = "deleteFile"; 
        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile"; 
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile"; 
        public static final String PARAM_RENAME_PATH = "renamePath";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";
        
        public BackgroundOperationTask(String path, Bundle bundle) {
    		mPath = path;
    		mBundle = bundle;
    		mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
    		mOperationMap.put("doDeletePath", new doDeletePath());
    		mOperationMap.put("doRenamePath", new doRenamePath());
    		mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
		}
        
        @Override
        protected void onPreExecute() {
        	DebugLog.log("onPreExecute() called");
        	super.onPreExecute();
        	try {
        		// In the default non-silent mode the breadcrumb updates at once and a cancelable
        		// progress dialog appears; dismissing it cancels the task, and after a finished
        		// result that cancel has no effect.
        		if (!mSilentMode) {
            	 	initViewComponents();
            		mProgressDialog = ProgressDialog.show(mActivity, null, 
            				getResources().getString(R.string.loading), true, true);
        	        mProgressDialog.setCancelable(true);
        			mProgressDialog.setCanceledOnTouchOutside(false);                  
        	        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
        				@Override
        				public void onDismiss(DialogInterface dialog) {
        					BackgroundOperationTask.this.cancel(true);
        				}
        			});
        	        // Scroll listeners are detached while loading so that swapping adapters and
        	        // resetting the selection do not overwrite resumePosition.
        	        if(mListView!=null)
                        mListView.setOnScrollListener(null);
        	        if(mGridView!=null)
                        mGridView.setOnScrollListener(null);
                }
        	} catch (Exception e) {
                DebugLog.log(e);
                // If an exception occurs, cancel this asynchronous task to
                // release resources
                cancel(true);
            }
        	DebugLog.log("onPreExecute() left");
        }
        
        @Override
		protected ArrayList<QCL_FileItem> doInBackground(String... currentOperation) {
			DebugLog.log("doInBackground(String... currentOperation) called");
			try {
				if (currentOperation[0]!=null) {
					DebugLog.log("currentOperation: " + currentOperation[0]);
					// An unknown operation name makes get return null; the resulting exception is
					// caught and logged, and the task returns whatever list it has, null if none.
					mOperationMap.get(currentOperation[0]).invoke();
				} else {
					DebugLog.log("Shall not happen! currentOperation[0] is null!");
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}
			if (mTaskFileList!=null)
				DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
			return mTaskFileList;
		}
        
        @Override
		protected void onCancelled() {
        	DebugLog.log("onCancelled() called");
        	if (!mSilentMode) {
	        	// Only the task that is still current for the current folder clears the shown list
	        	// and shows the cancelled notice. A task cancelled because navigation replaced it
	        	// has already been swapped out of mBackgroundTask, so it leaves the new listing
	        	// alone.
	        	if (mPath.equals(FileListManagerUtil.getCurrentFolderPath()) && mBackgroundTask == BackgroundOperationTask.this) {
		        	if (mTaskFileList!=null
		        		&& mTaskFileList.size()>0) {
						mTaskFileList.clear();
		        	}
					if (mFileList!=null) {
						DebugLog.log("Calling mFileList.clear()");
		        		mFileList.clear();
					}
					initCancelledNoticeView();
	        	}
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			}
        	mRefreshFlag = false;
			super.onCancelled();
		}
        
		@Override
		protected void onPostExecute(ArrayList<QCL_FileItem> aTaskFileList) {
			DebugLog.log("onPostExecute() called");
			super.onPostExecute(aTaskFileList);
        	if (!isCancelled()) {
        		// The result is stored in FileListManagerUtil even if the user has since moved to
        		// another folder; only the screen update below checks the path.
        		FileListManagerUtil.setFileList(aTaskFileList);
            	if (aTaskFileList!=null) {
                	DebugLog.log("fileList.size(): " + aTaskFileList.size());
				}
				if (mPath.equals(FileListManagerUtil.getCurrentFolderPath())) {
					if (mSilentMode) {
						initViewComponents();
					}
	            	// The click, long click and choice mode setup is applied again for the current
	            	// pick mode, because replacing adapters resets the views.
	            	switch (currentPickMode) {
					case MODE_SINGLE_PICK:
		            	mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		            	mListView.setAdapter(mListView.getAdapter());
		                mListView.setLongClickable(true);
		                mListView.setOnItemClickListener(singleEvent);
		                mListView.setOnScrollListener(null);
		                mGridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		                mGridView.setAdapter(mGridView.getAdapter());
		                mGridView.setLongClickable(true);
		                mGridView.setOnItemClickListener(singleEvent);
		                mGridView.setOnScrollListener(null);
						break;
                        
                    case MODE_MULTI_PICK:
                        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                        mListView.setLongClickable(false);
                        mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
                        mListView.setOnScrollListener(null);
                        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                        mGridView.setLongClickable(false);
                        mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
                        mGridView.setOnScrollListener(null);
						break;
					}
	            	
	            	// A non-null list, empty or not, goes through sorting and setFileList, so the
	            	// no-file notice is shown only for a null result.
	            	if(aTaskFileList != null && aTaskFileList.size() >= 0){
	            		sortingFile(aTaskFileList);
	            		setFileList(aTaskFileList, 0);
	            	}
	            	else {
	            		initNoFileNoticeView();
	            	}
                	mRefreshFlag = false;
                    if(mActionMode==null) {
                        // The count is updated only outside the ActionMode; it decides whether the
                        // Edit item is visible on the next options menu pass.
                        mFileCount = (aTaskFileList == null ? 0 : aTaskFileList.size());
                        mActivity.invalidateOptionsMenu();
                        if(mActivity instanceof MainNavigationDrawerActivity) {
                            String currentPath = QBW_ChooseFolderWithPermission.getDownloadPath(getContext(), SystemConfig.DOWNLOAD_FOLDER_APP_NAME);
                            // The up arrow is shown everywhere except the root folder, which is
                            // computed with the login flag set to true.
                            boolean rootFolder = FileListManagerUtil.getCurrentFolderPath().equals(FileListManagerUtil.getFolderPath(mActivity, true, mServer, currentPath));
                            ((MainNavigationDrawerActivity) mActivity).setActionBarDisplayHomeAsUpEnabled(!rootFolder);
                        }
                    }
	            }
	            DebugLog.log("resumePosition: " + resumePosition);
	            // The saved scroll row is restored only if it is inside the new list; otherwise
	            // both views go back to the top. The scroll listener is attached again only
	            // afterwards so that this jump is not recorded.
	            if(resumePosition != -1 && resumePosition<mListView.getCount()){
	            	mListView.setSelection(resumePosition);
	            	mGridView.setSelection(resumePosition);
	            } else {
                    mListView.setSelection(0);
                    mGridView.setSelection(0);
                }
	            mListView.setOnScrollListener(scrollEvent);
	            mGridView.setOnScrollListener(scrollEvent);
	            if (!mSilentMode) {
	            	if (mProgressDialog != null && mProgressDialog.isShowing()) {
	            		DebugLog.log("mProgressDialog.dismiss()");
	            		mProgressDialog.dismiss();
	            	}
	            }
            }
        }

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		private class doListItemsInCurrentPath implements doBackgroundOperation {
			@Override
			public void invoke() {
				if(mActivity!=null) {
					SharedPreferences settings = mActivity.getSharedPreferences("filelist_manager_preferences", 0);
					int filterValue = 1;
					if(settings != null) {
						filterValue = settings.getInt("show_hidden_files", 1);
					}
				}
				// Lists mPath through FileListManagerUtil on the worker thread; the result is
				// returned to onPostExecute through mTaskFileList.
				mTaskFileList = FileListManagerUtil.getFileListInFolder(mPath, mActivity);
			}
		}   
		
		private class doDeletePath implements doBackgroundOperation {
			@Override
			public void invoke() {
			}
		}
		
		private class doRenamePath implements doBackgroundOperation {
	
			@Override
			public void invoke() {
			}
		}

		private class doMultipleDeletion implements doBackgroundOperation {
			@Override
			public void invoke() {
			}
		}

	}
    
    /**
     * Puts the cancel text in place of the list when the current listing was cancelled.
     */
    private void initCancelledNoticeView() {
		TextView textView;
		textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
    	textView.setText(R.string.cancel);
    	if(listViewLayout!=null)
            listViewLayout.setVisibility(View.INVISIBLE);
    	if(noticeTextViewLayout!=null)
    		noticeTextViewLayout.setVisibility(View.VISIBLE);
	}

	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, android.view.Menu menu) {
			MenuInflater inflater = actionMode.getMenuInflater();
			inflater.inflate(R.menu.filelist_manager_multi_select_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, android.view.Menu menu) {
            // Relies on the menu order select all, then delete: select all is always visible,
            // while delete is shown only when mSelectCount is above zero.
            int[] resourceId = {R.id.action_select_all,R.id.action_delete};
            for(int i=0;i<2;i++){
                MenuItem item = menu.getItem(i);
                if(resourceId[i] != R.id.action_select_all){
                    item.setVisible(mSelectCount>0);
                }
            }
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
	            case R.id.action_delete:
                    showDeleteMultiFileDialog();
                    break;

                case R.id.action_select_all:
                    multi_allEvent.onClick(null);
                    break;

                default:
                    return false;
            }
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
            // if action mode is not current mode, ignore.
            if(mActionMode != actionMode) {
                return;
            }
            // Every position is cleared in both views and both adapters, with the list adapter's
            // count as the bound, since both adapters hold the same mFileList.
            int count;
            if(mFileListAdapter ==null)
                count = 0;
            else
			    count = mFileListAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mListView.setItemChecked(i, false);
                mGridView.setItemChecked(i, false);
                mFileListAdapter.setSelected(i, false);
                mFileGridAdapter.setSelected(i, false);
            }
            // If the ActionMode was closed by the system or the user rather than by a mode switch,
            // this returns the views to single pick mode.
            if(currentPickMode == PickMode.MODE_MULTI_PICK)
			    pickModeEvent.onClick(null);
            mActionMode = null;
        }
	};

    private View.OnClickListener multi_allEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MultiSelectAdapter adapter;
            if(mListViewType)
                adapter=mFileListAdapter;
            else
                adapter=mFileGridAdapter;
            // If every row is already selected all are cleared, otherwise all are selected: with 3
            // rows of which 2 are selected, all 3 end up selected and the count is 3. An empty
            // adapter counts as all selected and ends with 0.
            if(adapter != null) {
                boolean allSelected = true;
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (!adapter.isSelected(i)) {
                        allSelected = false;
                    }
                }
                if (allSelected) {
                    for (int i = 0; i < count; i++) {
                        adapter.setSelected(i, false);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        adapter.setSelected(i, true);
                    }
                }
                adapter.notifyDataSetChanged();
                int selectCount = 0;
                for(int i=0;i<count;i++){
                    if(adapter.isSelected(i)){
                        selectCount += 1;
                    }

                }
                // Both views get the same checked state as the adapter, for the same reason as in
                // the row tap handler.
                for (int i = 0; i < count; i++) {
                    mListView.setItemChecked(i, !allSelected);
                    mGridView.setItemChecked(i, !allSelected);
                }
                selectCountChanged(selectCount);
            }
        }
    };

    /**
     * Ignored without an ActionMode. The stored count feeds onPrepareActionMode, the title stays
     * blank at zero, and invalidate makes the delete item's visibility follow the count.
     */
    private void selectCountChanged(int selectCount) {
        if(mActionMode == null)
            return;
        mSelectCount = selectCount;
        mActionMode.setTitle(selectCount<=0?null:String.valueOf(selectCount));
        mActionMode.invalidate();
    }

    /**
     * A full reload of the current folder: paging, scroll position and cacheCount are reset, and
     * any listing in progress is cancelled before the new one starts. Deletes and renames call it
     * when they succeed.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        public void onClick(View v) {
            mRefreshFlag=true;
            resumePosition = -1;

            showStart = 0;
            showCount = DEFAULT_SHOW_ITEM_COUNT;
            cacheCount = 0;

            if(mBackgroundTask!=null){
                mBackgroundTask.cancel(true);
                mBackgroundTask=null;
            }

            mBackgroundTask = (BackgroundOperationTask) new BackgroundOperationTask(FileListManagerUtil.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");

        }};
    /**
     * The layouts are looked up again here rather than relying on the fields set in initUI.
     */
    private void initNoFileNoticeView() {
		DebugLog.log("show no file notice");
		listViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
		noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
		TextView textView;
		textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
    	textView.setText(R.string.no_files_in_this_folder);
    	if(listViewLayout!=null)
            listViewLayout.setVisibility(View.INVISIBLE);
    	if(noticeTextViewLayout!=null)
    		noticeTextViewLayout.setVisibility(View.VISIBLE);
	}

    /**
     * Shows a listing. Entries named ".cache" (any case) are removed in place, folders and files
     * are counted, and the adapters are refreshed. A null list stops after storing it, so the old
     * summary text stays.
     */
    private void setFileList(ArrayList<QCL_FileItem> fileList, int deleteNum){	
		this.mFileList = fileList;
		DebugLog.log("fileList.size() :" + fileList.size());

        if(fileList == null)
            return;
		
        Iterator<QCL_FileItem> it = fileList.iterator();
        while (it.hasNext()){
        	QCL_FileItem file = it.next();
        	if(file.getName().equalsIgnoreCase(".cache"))
        		it.remove();   		  
        }
        
        int folderNumber = 0;
    	int fileNumber = 0;
    	
    	for (QCL_FileItem item : fileList) {
    		if (item.getType().equals("Folder")
				|| item.getType().equals("QSyncFolder")){
    			folderNumber++;    			
    		}
    		else fileNumber++;
    	}
    	
        String numbers;
        if (folderNumber > 0) {
        	// deleteNum is added to the folder count only; the one shown caller passes 0, so 2
        	// folders and 1 file read as "2" plus the plural folder string, then ", 1" plus the
        	// singular file string.
        	numbers = "" + (folderNumber + deleteNum);
        	if (folderNumber > 1)
        		numbers += " " + getResources().getString(R.string.folders);
        	else
        		numbers += " " + getResources().getString(R.string.folder);
        	
        	if (fileNumber > 0){
        		numbers += ", ";
        		numbers += fileNumber;
        		if (fileNumber > 1)
                	numbers += " " + getResources().getString(R.string.files);
                else
                	numbers += " " + getResources().getString(R.string.file);
        	}
        } else if (fileNumber > 0) {
        	numbers = fileNumber + "";
        	if (fileNumber > 1)
            	numbers += " " + getResources().getString(R.string.files);
            else
            	numbers += " " + getResources().getString(R.string.file);
        } else {
        	numbers = "";
        }

    	// With cacheCount at 0 the first branch runs, and the counts are shown unless totalItem is
    	// above showCount, in which case the text reads "more".
    	if ((cacheCount != totalItem && showCount <= totalItem) || cacheCount == 0) {
    		if (totalItem <= showCount) {
    			numberofFiles.setText(numbers);
        		numberofFiles.setOnClickListener(null);
    		}
    		else {
    			numberofFiles.setText("more");
    		}
    	}else {
    		numberofFiles.setText(numbers);
    		numberofFiles.setOnClickListener(null);
    	}
    	numberofFiles.setPadding(0, 10, 0, 0);

    	mListView.setLongClickable(false);
        // The long-press and context-menu listeners are set again on every listing so that both
        // views carry them after their adapters are replaced.
        mListView.setOnItemLongClickListener(onItemLongClickListener);
        mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);

        mGridView.setLongClickable(false);
        mGridView.setOnItemLongClickListener(onItemLongClickListener);
        mGridView.setOnCreateContextMenuListener(onCreateContextMenuListener);

    	DebugLog.log("files: " + numbers);

    	updateFileListLayout();
	}
    
    private void updateFileListLayout() {
    	// Runs only on the main thread; a call from any other thread changes no adapter.
    	if((Looper.myLooper() == Looper.getMainLooper())) {
        	// The first listing creates one adapter for the list layout and one for the grid
        	// layout, both over the same mFileList and started in the current pick mode. Later
        	// listings only swap in the new data.
        	if(mFileListAdapter==null){
                QCL_Server server=null;
                if(mActivity instanceof  MainNavigationDrawerActivity){
                    server=((MainNavigationDrawerActivity)mActivity).getServer();
                }else if (mActivity instanceof  DownloadFolderManagerActivity){
                    server=((BaseActionBarActivity)mActivity).getServer();
                }

                mFileListAdapter=new MultiSelectAdapter(mActivity, server, null,
                        mFileList, R.layout.element_file_list_listview_item,
                        new String[]{"ItemImage","ItemTitle","ItemText","ItemSize","listImage"},
                        new int[]{R.id.ItemImage,R.id.ItemTitle,R.id.ItemText,R.id.ItemSize, R.id.listImage}, currentPickMode.ordinal());
                mFileListAdapter.setListViewType(true);
                mFileListAdapter.setOnFileInfoClickListener(this);
                mFileGridAdapter =new MultiSelectAdapter(mActivity, server,null,
                        mFileList, R.layout.element_file_list_gridview_item,
                        new String[]{"ItemImage","ItemTitle","ItemText","ItemSize","listImage"},
                        new int[]{R.id.ItemImage,R.id.ItemTitle,R.id.ItemText,R.id.ItemSize, R.id.listImage}, currentPickMode.ordinal());
                mFileGridAdapter.setListViewType(false);
                mFileGridAdapter.setOnFileInfoClickListener(this);
            }else {
                mFileListAdapter.setData(mFileList);
                mFileListAdapter.notifyDataSetChanged();
                mFileGridAdapter.setData(mFileList);
                mFileGridAdapter.notifyDataSetChanged();
            }
            // Both adapters are given the current folder and attached again each time, which
            // resets the views' scroll; onPostExecute restores it afterwards.
            mFileListAdapter.setCurrentPath(FileListManagerUtil.getCurrentFolderPath());
            mListView.setAdapter(mFileListAdapter);
            mFileGridAdapter.setCurrentPath(FileListManagerUtil.getCurrentFolderPath());
            mGridView.setAdapter(mFileGridAdapter);
        }
    }
    
    private void showDeleteMultiFileDialog() {
        String message = null;

        MultiSelectAdapter adapter;
        if(mListViewType)
            adapter=mFileListAdapter;
        else
            adapter=mFileGridAdapter;
        // Positions 0 to size-1 are read from the selection map, so its keys must be consecutive
        // row indexes; when nothing is selected no dialog opens.
        final Map<Integer, Boolean> checkmap = adapter.getSelected();
        int listCount = 0;
        for (int i=0; i<checkmap.size(); i++) {
            if (checkmap.get(i))
                listCount++;
        }
        if (listCount == 0)
            return;


        // A single selection names that entry in the prompt, while several selections show their
        // count.
        if (listCount == 1) {
            for (int i = 0; i < checkmap.size(); i++) {
                if (checkmap.get(i) == true) {
                    message = getString(R.string.really_delete, ((QCL_FileItem)adapter.getItem(i)).getName());
                    break;
                }
            }
        } else {
            message = getString(R.string.really_delete_multiselect, listCount);
        }

        final MultiSelectAdapter finalAdapter = adapter;
        new AlertDialog.Builder(mActivity)
                .setTitle(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ActionMode is finished after the delete task starts, which clears
                        // the selections; the list reloads when the task succeeds.
                        deleteMultiFile(checkmap, finalAdapter);
                        if(mActionMode!=null)
                            mActionMode.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .create()
                .show();
    }

    /**
     * Gathers the selected rows' files into one list so that a single RecursiveDeleteTask deletes
     * them in order.
     */
    private void deleteMultiFile(Map<Integer, Boolean> checkmap, MultiSelectAdapter adapter) {
        if(checkmap ==null || checkmap.size() <= 0 ||
                adapter ==null ||adapter.getCount()<=0)
            return;
        QCL_FileItem fileItem;
        List<File> filesToDelete=new LinkedList<>();
        for (int i=0; i<checkmap.size(); i++) {
            if (checkmap.get(i)) {
                fileItem = (QCL_FileItem) adapter.getItem(i);
                filesToDelete.add(new QCL_File(getContext(), fileItem.getPath()));
            }
        }
        if(filesToDelete.size()>0) {
            new RecursiveDeleteTask().execute(filesToDelete);
        }
    }

    /**
     * Single-item delete from the popup menu; a null item opens no dialog.
     */
    private void showDeleteFileDialog(final QCL_FileItem fileItem) {
        if(fileItem==null)
            return;
        String message = getString(R.string.really_delete, fileItem.getName());
        new AlertDialog.Builder(mActivity)
                .setTitle(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile(fileItem);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .create()
                .show();
    }

    private void deleteFile(QCL_FileItem fileItem) {
        if(fileItem==null)
            return;
        deleteFileOrFolder(new QCL_File(getContext(), fileItem.getPath()));
    }

    private void deleteFileOrFolder(File file) {
        new RecursiveDeleteTask().execute(file);
    }

    /**
     * Deletes files and folder trees on a worker thread and returns one result code; errorFile
     * holds the entry that could not be deleted, for the message.
     */
    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
        private static final int success = 0;
        private static final int err_deleting_folder = 1;
        private static final int err_deleting_child_file = 2;
        private static final int err_deleting_file = 3;
        private File errorFile;

        /**
         * Depth first: a folder's children are deleted before the folder itself, and the first
         * failure stops the walk. A folder holding one file that will not delete returns
         * err_deleting_child_file with that file.
         */
        private int recursiveDelete(File file) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isDirectory()) {
                            int rt = recursiveDelete(child);
                            if(rt>0)
                                return rt;
                        }else {
                            if(!child.delete()) {
                                errorFile = child;
                                return err_deleting_child_file;
                            }
                        }
                    }
                }
            }
            // A folder can only be deleted once its children are gone. After a failed delete,
            // isFile decides between the file code and the folder code.
            if(!file.delete()){
                errorFile = file;
                if(file.isFile())
                    return err_deleting_file;
                return err_deleting_folder;
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Object... args) {
            Object fileOrList = args[0];
            // Takes either one File or a List of Files; for a list it stops at the first error,
            // and entries deleted before it stay deleted.
            if(fileOrList instanceof List) {
                List list = (List) fileOrList;
                for (Object file : list) {
                    int rt = recursiveDelete((File) file);
                    if(rt!=0)
                        return rt;
                }
                return success;
            }
            return recursiveDelete((File) fileOrList);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the folder reloads and a short confirmation appears; each error code
            // shows its own message with the failing path.
            switch (result) {
                case success:
                    enterRefreshEvent.onClick(null);
                    Toast.makeText(mActivity, R.string.deleteDone, Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_folder:
                    Toast.makeText(mActivity, getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                case err_deleting_child_file:
                    Toast.makeText(mActivity, getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_file:
                    Toast.makeText(mActivity, getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
            }
            // Outside the ActionMode the options menu is rebuilt so that the Edit item follows the
            // new state.
            if(mActionMode==null)
                mActivity.invalidateOptionsMenu();
        }
    }

    private void showRenameFileDialog(final File file) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.qbu_rename_dialog, null);
        TextView nameText=(TextView)view.findViewById(R.id.folderFileNameText);
        // The label says file name or folder name, and the field starts with the current name.
        if(!file.isDirectory()){
            nameText.setText(R.string.str_file_name);
        }else{
            nameText.setText(R.string.str_folder_name);
        }
        final EditText et =(EditText)view.findViewById(R.id.folderFileNameEdit);
        et.setText(file.getName());

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.str_rename)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        renameFileOrFolder(file, et.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .create()
                .show();
    }

    private void renameFileOrFolder(File file, String newName) {
        // A new name without any dot gets the old name's extension from
        // FileListManagerUtil.getExtension added; folders are treated the same way, and an empty
        // name is passed on unchanged.
        if(newName!=null && newName.length()>0 && newName.lastIndexOf('.')<0) {
            newName += FileListManagerUtil.getExtension(file.getName());
        }
        String absolutePath=file.getAbsolutePath();
        // The new entry is placed in the same parent folder, taken as everything before the last
        // '/' of the absolute path.
        File newFile=FileListManagerUtil.getFile(absolutePath.substring(0,absolutePath.lastIndexOf('/')),newName);
        rename(file,newFile);
    }

    private void rename(File file, File newFile) {
        int errMsgId;
        // On success the current folder reloads; either way a short toast reports the result, with
        // a folder or file failure message chosen from the original entry.
        boolean result = file.renameTo(newFile);
        if (result) {
            errMsgId = R.string.str_rename_successful;
            enterRefreshEvent.onClick(null);
        } else {
            errMsgId = (file.isDirectory() ? R.string.error_renaming_folder : R.string.error_renaming_file);
        }
        Toast.makeText(mActivity, errMsgId, Toast.LENGTH_SHORT).show();
    }

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onFileInfoClick(View v, boolean isImage, int position, QCL_FileItem qclFileItem, Drawable drawable, QCL_Server server, QCL_Session session) {
	}

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragement_file_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    private class OnPopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Delete asks for confirmation first; rename opens the name dialog for the same entry.
            switch (item.getItemId()){
                case R.id.delete_action:
                    showDeleteFileDialog(mPopupMenuSelectedFileItem);
                    return true;

                case R.id.rename_action:
                    showRenameFileDialog(new QCL_File(getContext(), mPopupMenuSelectedFileItem.getPath()));
                    return true;

                default:
                    return false;
            }
        }
    }

	/**
	 * Shape of each operation BackgroundOperationTask can run; the instances are stored under
	 * their execute names in mOperationMap.
	 */
	public interface doBackgroundOperation {
		void invoke();
	}
    
}
