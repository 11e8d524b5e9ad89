/*
 * Lets the user browse either the app's download folder or the device's storage roots and pick
 * files, then hands the chosen paths back to the calling activity as its result. Once storage
 * permission is granted, init sets up listeners and calls refreshList, which lists the storage
 * roots itself or starts a DirectoryScanner; the scanner reports back through currentHandler to
 * showDirectoryContents, which fills the list adapter and the breadcrumb. Navigation tracks a
 * display path "/<root name>/..." in mCurrentPath, and getRealCurrentPath maps it onto a real
 * folder in mRootFoldersList. A tap on a file returns that file alone, while a long-press or the
 * edit item starts an action mode with checkboxes. uploadFilesToServer gathers the selected files
 * on a worker thread and posts them to a handler that sets the result and finishes the activity.
 */
package com.zendavel.qmail.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MultiIconUtil;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.openintents.filemanager.DirectoryContents;
import org.openintents.filemanager.DirectoryScanner;
import org.openintents.filemanager.IconifiedText;
import org.openintents.filemanager.IconifiedTextListAdapter;
import org.openintents.filemanager.util.MimeTypeParser;
import org.openintents.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class UploadFilesListFragment extends QBU_BaseFragment implements OnItemLongClickListener {
    /**
     * Result extra key; its value is the ArrayList of absolute file paths chosen for upload.
     */
    public static final String EXTRA_UPLOAD_LIST = "extra_upload_list";
    /**
     * Intent extra holding one of the MODE_ constants below. It is read from the host activity's
     * intent in init(ViewGroup).
     */
    public static final String PARAM_MODE = "MODE";
    public static final int MODE_PATH_QMAIL_UPLOAD_FROM_DOWNLOAD_FOLDER = 0;
    public static final int MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER = 1;
    /**
     * When false, the edit menu item and long-press never start multi-pick.
     */
    private static final boolean SUPPORT_MULTI_SELECT = true;

    private Activity mActivity = null;
    private View mRootView = null;
    /**
     * Stays null until the private init() runs, so onResume refreshes only after the first
     * successful setup.
     */
    private Handler currentHandler =  null;
    private MimeTypes mMimeTypes = null;
    private int mMode = MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER;
    private boolean mFolderPermissionGranted = false;

    /**
     * Real root folders for the current mode: the download folder alone, or every storage path in
     * SD card mode. Rebuilt by resetRootFoldersList before each listing.
     */
    private List<String> mRootFoldersList = new ArrayList<>();
    /**
     * Display name of the root, used as the first segment of mCurrentPath.
     */
    private String mRootPathName = null;
    /**
     * Display path such as "/R/a/b", where R is mRootPathName, not a filesystem path. Null or
     * empty means the root.
     */
    private String mCurrentPath = null;
    /**
     * Scanner currently running, if any. Setting its cancel flag is the only way a running scan is
     * stopped here.
     */
    private DirectoryScanner mDirectoryScanner = null;

    /**
     * Combined rows shown in the list: storage roots first, then folders, then files.
     */
    private ArrayList<IconifiedText> directoryEntries = new ArrayList <> ();
    List <IconifiedText> mListDir   = new ArrayList <> ();
    List <IconifiedText> mListFile  = new ArrayList <> ();
    List <IconifiedText> mListSdCard  = new ArrayList <> ();
    private boolean mNoMedia = false;
    private boolean mWritableOnly = false;

    private Dialog mDialog = null;
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private ActionMode mActionMode = null;
    /**
     * Number of checked files in multi-pick. It drives the action mode title and the visibility of
     * the upload item.
     */
    private int mSelectCount = 0;
    /**
     * Non-null while a collection thread has been started, which blocks a second concurrent upload
     * request.
     */
    private Thread multiUploadInitialThread = null;

    @Override
    protected int getIdFragmentContentLayout() { return R.layout.hd_upload_file_list;}
    @Override
    protected boolean hasFragmentOptionsMenu() { return true;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        mRootView = viewGroup;
        Intent mIntent = mActivity.getIntent();
        if(mIntent != null && mIntent.getExtras() != null) {
            Bundle bundle = mIntent.getExtras();
            mMode = bundle.getInt(PARAM_MODE);
        }
        if(mRootFoldersList == null) {
            mRootFoldersList = new ArrayList<>();
        }
        return true;
    }

    @Override
    protected void deinit() {
        // Sets the list to null, so init(ViewGroup) must run again before any listing.
        if(mRootFoldersList != null) {
            mRootFoldersList.clear();
            mRootFoldersList = null;
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.upload);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
            mDirectoryScanner = null;
        }
        if(currentPickMode != PickMode.MODE_SINGLE_PICK) {
            changePickMode(PickMode.MODE_SINGLE_PICK);
        }
        if (mCurrentPath != null && mCurrentPath.length() > 0 && !mCurrentPath.equals("/" + mRootPathName)) {
            mCurrentPath = mCurrentPath.substring(0, mCurrentPath.lastIndexOf("/"));
            refreshList();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(QBW_SessionManager.getSingletonObject().isInited() == false) {
            return;
        }
        if (mActivity != null && (mActivity instanceof QBU_Toolbar)) {
            if(mMode == MODE_PATH_QMAIL_UPLOAD_FROM_DOWNLOAD_FOLDER) {
                if (Build.VERSION.SDK_INT >= 30) {
                    if(mFolderPermissionGranted || CommonResource.hasDownloadFolderPermission(mActivity, mActivity)) {
                        CommonResource.checkStoragePermission(mActivity, (resultCode) -> {
                            init();
                        });
                    }
                } else {
                    CommonResource.checkStoragePermission(mActivity, (resultCode) -> {
                        if(resultCode) {
                            init();
                        }
                    });
                }
            } else {
                CommonResource.checkStoragePermission(mActivity, (resultCode) -> {
                    if(resultCode) {
                        init();
                    }
                });
            }
        }
    }

    /**
     * Records that download-folder access was granted, so later onStart calls pass their first
     * check. On API 30 and above with a toolbar host, it still checks storage permission and runs
     * init only if the fragment is still attached.
     */
    public void initAfterFolderPermissionGranted() {
        mFolderPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= 30) {
            if (mActivity != null && (mActivity instanceof QBU_Toolbar)) {
                CommonResource.checkStoragePermission(mActivity, (resultCode) -> {
                    if(isAdded() && mActivity != null) {
                        init();
                    }
                });
                return;
            }
        }
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null handler means init has completed, so a return to the fragment rescans the
        // current folder.
        if (currentHandler != null) {
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flags the running scan to stop so it does not keep working while the fragment is paused.
        // The reference is dropped, so the next refreshList starts a fresh scanner.
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
            mDirectoryScanner = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("onDestroy");
        // Closing an open action mode also runs onDestroyActionMode, which clears the selection
        // state.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration mConfiguration) {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_upload_files_list_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mActivity == null)
            return;
        if (mActionMode == null) {
            boolean canEdit = (mListFile != null && mListFile.size() > 0);
            int[] optionMenuArray = new int[]{R.id.action_edit};
            MenuItem mItem = menu.findItem(optionMenuArray[0]);
            if (mItem != null) {
                mItem.setVisible(canEdit);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_edit) {
            if(SUPPORT_MULTI_SELECT) {
                changePickMode(PickMode.MODE_MULTI_PICK);
            }
        } else if (itemId == R.id.action_refresh) {
            // With permission granted, refresh only rescans. Without it, permission is requested
            // and a grant runs the full init.
            if(CommonResource.hasStoragePermission(mActivity)) {

                refreshList();
            } else if (mActivity != null && (mActivity instanceof QBU_Toolbar)) {
                CommonResource.checkStoragePermission(mActivity, (resultCode) -> {
                    if(resultCode) {
                        init();
                    }
                });
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------------------------/
    // private method
    // ------------------------------------------------------------------------------------/
    private void init() {
        currentHandler = new Handler () {
            @Override
            public void handleMessage(Message msg) {
                UploadFilesListFragment.this.handleMessage(msg);
            }
        };
        getMimeTypes();
        resetRootFoldersList();
        switch (mMode) {
            case MODE_PATH_QMAIL_UPLOAD_FROM_DOWNLOAD_FOLDER:
                // The root's display name comes from a string resource, so mCurrentPath segments
                // after it are the only real folder names.
                mRootPathName = mActivity.getString(R.string.qbu_download_folder);
                break;
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                mRootPathName = mActivity.getString(R.string.str_sd_card);
                break;
        }
        // The four breadcrumb views. pathEvent works out which one was clicked by its position in
        // the same id order.
        int[] pathIdArray = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        for (int path : pathIdArray) {
            View mViewItem = mRootView.findViewById(path);
            if (mViewItem != null) {
                mViewItem.setOnClickListener(pathEvent);
            }
        }
        ListView mListView = getListView();
        if(mListView != null) {
            mListView.setOnItemLongClickListener(this);
        }

        GridView gridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        if (gridView != null) {
            gridView.setOnItemLongClickListener(this);
        }
        // Every init starts in single-pick mode, which installs singleEvent as the list's click
        // listener.
        changePickMode(PickMode.MODE_SINGLE_PICK);
        refreshList();
    }

    private void getMimeTypes() {
        // Parses the mimetypes XML resource into mMimeTypes. A parse or read failure becomes a
        // RuntimeException, and the parser is closed in every case.
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        } finally {
            in.close();
        }
    }

    /**
     * Flags any running scan to stop, clears all row lists, detaches both adapters and rebuilds
     * the root folders before listing the folder that mCurrentPath names. resetRootFoldersList
     * runs first because getRealCurrentPath depends on mRootFoldersList.
     */
    private void refreshList() {
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
        }
        directoryEntries.clear();
        mListDir.clear();
        mListFile.clear();
        mListSdCard.clear();

        mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout).setVisibility(View.GONE);
        setListAdapter(null);
        setGridAdapter(null);
        resetRootFoldersList();

        Drawable icon   = null;
        File currentDirectory = null;

        String CurrentFullPath = getRealCurrentPath();
        // A null real path in SD card mode means the root, so each existing storage path is shown
        // as a folder row. The listing is built here at once instead of by a scanner.
        if(CurrentFullPath == null && mMode == MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER) {
            // At the SD card root: list the available storage roots as folders
            icon = getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
            List <IconifiedText> listSdCard = new ArrayList<> ();
            List <IconifiedText> listDir   = new ArrayList <> ();
            List <IconifiedText> listFile  = new ArrayList <> ();
            for(int idx = 0 ; QCL_StorageHelper.getPaths() != null && idx < QCL_StorageHelper.getPaths().length ; idx++) {
                File sdCardFile = new File(QCL_StorageHelper.getPaths()[idx]);
                if(sdCardFile.exists()) {
                    // Each row stores the storage path's parent as its absolute path. Click
                    // handlers then join that parent with the row name to rebuild the full path,
                    // because getRealCurrentPath returns null at this level.
                    listDir.add(new IconifiedText(sdCardFile.getName(), "", icon,new Date(sdCardFile.lastModified()), sdCardFile.isDirectory(), sdCardFile.getAbsolutePath().substring(0,sdCardFile.getAbsolutePath().lastIndexOf("/"))));
                }
            }

            DirectoryContents tempDirectoryContents = new DirectoryContents();
            tempDirectoryContents.listSdCard = listSdCard;
            tempDirectoryContents.listDir = listDir;
            tempDirectoryContents.listFile = listFile;
            showDirectoryContents(tempDirectoryContents);
            return;
        } else if(CurrentFullPath != null){
            // Download-folder access on API 30 and above goes through QCL_File with the activity,
            // instead of a plain File.
            if(mMode == MODE_PATH_QMAIL_UPLOAD_FROM_DOWNLOAD_FOLDER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                currentDirectory = new QCL_File(mActivity, CurrentFullPath);
            } else {
                currentDirectory = new File(CurrentFullPath);
            }
        }
        DebugLog.log("mDirectoryScanner = new DirectoryScanner()");
        DebugLog.log("currentDirectory: " + currentDirectory);
        DebugLog.log("mSdCardPath: ");
        DebugLog.log("directoriesOnly: " + false);
        DebugLog.log("mWritableOnly: " + mWritableOnly);
        // The scanner runs in the background and reports through currentHandler. When the real
        // path was null, the scanner is given a null directory.
        mDirectoryScanner = new DirectoryScanner(currentDirectory, mActivity, currentHandler, mMimeTypes, "", mWritableOnly, false);
        DebugLog.log("mDirectoryScanner.start()");
        mDirectoryScanner.start();
    }

//------------------------------------------------------------------// Message Handler

    private void handleMessage (Message msg) {
        int messageType = msg.what;
        switch (messageType) {
            case 500:
                DirectoryContents directoryContents = (DirectoryContents)msg.obj;
                showDirectoryContents(directoryContents);
                break;
            case 502:
                if (msg.obj != null){
                    notifyIconChanged();
                }
                break;
            default :
                break;
        }
    }

    private void addAllElements (List<IconifiedText> addTo, List <IconifiedText> addFrom) {
        int mSize = addFrom.size();
        for (int i = 0; i < mSize; i++) {
            addTo.add(addFrom.get(i));
        }
    }

    /**
     * Displays a finished listing. The list fields take the scanner's list references in place of
     * the ones refreshList cleared. The scanner reference is dropped because the scan has
     * finished.
     */
    private void showDirectoryContents (DirectoryContents directoryContents) {

        mDirectoryScanner = null;
        if(directoryContents.listDir != null){
            DebugLog.log("contents.listDir.size(): " + directoryContents.listDir.size());
        }
        mListSdCard = directoryContents.listSdCard;
        mListDir    = directoryContents.listDir;
        mListFile   = directoryContents.listFile;
        mNoMedia    = directoryContents.noMedia;

        directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());

        addAllElements(directoryEntries, mListSdCard);
        addAllElements(directoryEntries, mListDir);
        addAllElements(directoryEntries, mListFile);
        // Re-runs onPrepareOptionsMenu, so the edit item follows whether this folder has files.
        mActivity.invalidateOptionsMenu();

        setPath();
        // An empty folder hides the list and shows the notice instead. The return below then skips
        // the count text and leaves the adapter unset.
        mRootView.findViewById(R.id.MediaCenterListLayout).setVisibility((directoryEntries.size() > 0 ? View.VISIBLE : View.GONE));
        mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout).setVisibility((directoryEntries.size() > 0 ? View.GONE : View.VISIBLE));
        if (0 >= directoryEntries.size()) {
            return;
        }

        String numberInfomation = "";
        String textInfomation   = "";

        // Builds the summary with singular or plural words. For 2 folders and 1 file, it reads "2
        // folders, 1 file". With files only, there is no leading comma.
        if (mListDir.size() > 0) {
            textInfomation = mListDir.size() + " "
                    + (mListDir.size() > 1 ? getString(R.string.folders) : getString(R.string.folder));
        }

        if (mListFile.size() > 0) {
            numberInfomation = textInfomation + ((textInfomation.length() > 0) ? ", " : "") + mListFile.size() + " "
                    + (mListFile.size() > 1 ? getString(R.string.files) : getString(R.string.file));
        } else {
            numberInfomation = textInfomation;
        }
        ((TextView)mRootView.findViewById(R.id.FileNumbers)).setText(numberInfomation);

        // A new adapter is built for each listing, which keeps the list's text filter state.
        IconifiedTextListAdapter itla = new IconifiedTextListAdapter(mActivity);
        itla.setListItems(directoryEntries, hasListTextFilter());
        setListAdapter(itla);
    }

    // Navigates to the path segment shown by the clicked breadcrumb view
    private OnClickListener pathEvent = new OnClickListener () {

        @Override
        public void onClick (View v) {
            int mViewId = v.getId();
            if(currentPickMode != PickMode.MODE_SINGLE_PICK) {
                changePickMode(PickMode.MODE_SINGLE_PICK);
            }

             // Treats an unset path as the root, so the split below always has the root segment.
             if (mCurrentPath == null || mCurrentPath.length() <=0 ) {
                 mCurrentPath = "/" + mRootPathName;
            }

            String[] tempCurrentPathString = mCurrentPath.split("/");
            int[] pathId = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            int clickTemp = 0;

            for (clickTemp = 0; clickTemp < 4; clickTemp++) {
                if (mViewId == pathId[clickTemp]) {
                    break;
                }
            }
            if (clickTemp+1 < 4) {
                String newPath = "";
                if (4 >= tempCurrentPathString.length-1 ) {
                    if (clickTemp+1 == tempCurrentPathString.length-1) {
                        return;
                    }
                    for (int i = 0; i <= clickTemp; i++) {
                        newPath += "/" + tempCurrentPathString[i+1];
                    }
                } else {
                    // In a deep path the breadcrumb shows the last four segments, so the view
                    // index is offset. For "/R/a/b/c/d/e" (7 parts), view 0 shows "b", and the
                    // loop keeps segments 1 to 3, giving "/R/a/b".
                    for (int i = 0; i <= tempCurrentPathString.length - (5-clickTemp); i++) {
                        newPath += "/" + tempCurrentPathString[i+1];
                    }
                }
                mCurrentPath = newPath;
                refreshList();
            }
        }

    };

//AdapterView.OnItemClickListener

    private OnItemClickListener singleEvent = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            IconifiedTextListAdapter mListAdapter = (IconifiedTextListAdapter)getListAdapter();
            String currentPath = null;
            if(mListAdapter == null)
                return;

            IconifiedText it = (IconifiedText) mListAdapter.getItem(position);
            {
                // At the SD card root the real path is null, so the row's stored parent path is
                // used to test the entry.
                currentPath = getRealCurrentPath();
                if(currentPath == null) {
                    currentPath = it.getAbsolutePath();
                }
            }

            if(!new File(currentPath, it.getText()).isDirectory()) {
                it.setSelected(true);
                uploadFilesToServer();
                return;
            }
            mCurrentPath += "/" + it.getText();
            refreshList();
        }
    };

    /**
     * Multi-pick tap. It toggles a file's selection and moves mSelectCount by plus or minus one,
     * which updates the action mode. A folder is refused with a toast, and its row is unchecked
     * again.
     */
    private OnItemClickListener updateItemCheckedStatusEvent = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            IconifiedTextListAdapter mListAdapter = (IconifiedTextListAdapter)getListAdapter();
            String currentPath = null;
            if(mListAdapter == null)
                return;

            IconifiedText it = (IconifiedText) mListAdapter.getItem(position);
            {
                currentPath = getRealCurrentPath();
                if(currentPath == null) {
                    currentPath = it.getAbsolutePath();
                }
            }

            if(!new File(currentPath, it.getText()).isDirectory()) {
                it.setSelected(!it.isSelected());
                mSelectCount += it.isSelected()?1:(-1);
                selectCountChanged(mSelectCount);
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
                setListItemChecked(position, false);
            }
            notifyListDataSetChanged();
        }
    };

    /**
     * Receives the collected path list, closes the progress dialog, returns the list as RESULT_OK
     * under EXTRA_UPLOAD_LIST and finishes the host activity.
     */
    private Handler mMultiUploadInitializeFinishHandler = new Handler() {
        public void handleMessage(Message msg) {
            ArrayList<String> pathList = (ArrayList<String>)msg.obj;
            try {

                multiUploadInitialThread = null;
                showProgressDialog(false, true, false);
                Intent uploadIntent = new Intent();
                uploadIntent.putExtra(EXTRA_UPLOAD_LIST, pathList);
                mActivity.setResult(Activity.RESULT_OK, uploadIntent);
                mActivity.finish();
            } catch(Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Shows a non-cancelable progress dialog, then collects on a worker thread the names of
     * selected non-folder rows, joined onto the current real path. A message with the list goes to
     * mMultiUploadInitializeFinishHandler only when at least one file was collected.
     */
    public void uploadFilesToServer() {
        if(multiUploadInitialThread == null) {
            showProgressDialog(true, false, true);
            multiUploadInitialThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ListAdapter adapter = getListAdapter();
                        String mPath = getRealCurrentPath();
                        ArrayList<String> uploadFileList = new ArrayList<String>();
                        IconifiedTextListAdapter la = (IconifiedTextListAdapter)adapter;
                        int count = (la == null) ? 0 : la.getCount();

                        for (int i = 0; i < count; i++) {
                            IconifiedText it = (IconifiedText) la.getItem(i);

                            if (it.isDirectory())
                                continue;

                            if (it.isSelected())
                                uploadFileList.add(mPath + "/" + it.getText());
                        }
                        if (uploadFileList.size() == 0)
                            return;

                        for(int pathIndex = 0; pathIndex < uploadFileList.size(); pathIndex++) {
                            File uploadTmpFile = new File(uploadFileList.get(pathIndex));
                            if(uploadTmpFile.isDirectory()) {

                            }
                        }
                        Message msg = Message.obtain(mMultiUploadInitializeFinishHandler, 0, uploadFileList);
                        mMultiUploadInitializeFinishHandler.sendMessage(msg);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
            multiUploadInitialThread.start();
        }
    }

    /**
     * Switches to the UI thread because uploadFilesToServer may be called off it. Showing a dialog
     * closes any dialog already open first, so only one is tracked in mDialog at a time.
     */
    public void showProgressDialog(boolean isShow, boolean cancelable, boolean cancelableOnTouchOutside) {
        if(mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isShow) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    if (mDialog == null) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, cancelable, cancelableOnTouchOutside, "");
                    }
                }else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            }
        });
    }

    private void notifyIconChanged() {
        notifyListDataSetChanged();
    }

    /**
     * Changes how the list reacts to taps. NONE re-sets the adapter to redraw the rows, enables
     * long-press and opens on tap. MULTIPLE turns off long-press, routes taps to the toggle
     * listener and shows checkboxes while blocking folder selection. Any other value returns
     * without a redraw.
     */
    private void setListChoiceMode (int choiceMode) {
        ListView mListView = getListView();
        if(mListView == null)
            return;
        IconifiedTextListAdapter iconifiedTextListAdapter = (IconifiedTextListAdapter)mListView.getAdapter();

        switch(choiceMode) {
            case ListView.CHOICE_MODE_NONE:
                mListView.setChoiceMode(choiceMode);
                mListView.setAdapter(mListView.getAdapter());           // refresh ListView
                mListView.setLongClickable(true);               // Enables the ListView to check longClick
                mListView.setOnItemClickListener(singleEvent);
                if(iconifiedTextListAdapter != null) {
                    iconifiedTextListAdapter.enableCheckBox(false);
                    iconifiedTextListAdapter.enableFolderSelect(true);
                }
                break;
            case ListView.CHOICE_MODE_MULTIPLE:
                mListView.setChoiceMode(choiceMode);                    // Multi-Select
                mListView.setLongClickable(false);                      // After enable list itemChecked state, user needn't use longClick function.
                mListView.setOnItemClickListener(updateItemCheckedStatusEvent);
                if(iconifiedTextListAdapter != null) {
                    iconifiedTextListAdapter.enableCheckBox(true);
                    iconifiedTextListAdapter.enableFolderSelect(false);
                }
                break;
            default:
                return;
        }
        notifyListDataSetChanged();
    }

    private ListView getListView(){
        return (ListView)mRootView.findViewById(R.id.MediaCenterListView);
    }

    private ListAdapter getListAdapter() {
        ListView mListView = getListView();
        if(mListView != null) {
            return mListView.getAdapter();
        }
        else
            return null;
    }

    private void setListAdapter (ListAdapter adapter) {
        ListView mListView = getListView();
        if(mListView != null) {
            mListView.setAdapter(adapter);
        }
    }

    private void setListItemChecked (int position, boolean isChecked) {
        ListView mListView = getListView();
        if(mListView != null) {
            mListView.setItemChecked(position, isChecked);
        }
    }

    /**
     * Assumes any attached adapter is a BaseAdapter, which holds for the IconifiedTextListAdapter
     * that showDirectoryContents sets.
     */
    private void notifyListDataSetChanged() {
        if(getListAdapter() != null) {
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    private boolean hasListTextFilter() {
        ListView mListView = getListView();
        if(mListView != null) {
            return mListView.hasTextFilter();
        } else {
            return false;
        }
    }

    private CharSequence getListTextFilter() {
        ListView mListView = getListView();
        if(mListView != null) {
            return mListView.getTextFilter();
        } else {
            return null;
        }
    }

    private ListAdapter getGridAdapter() {
        GridView mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        if(mGridView != null) {
            return mGridView.getAdapter();
        }
        else
            return null;
    }

    private void setGridAdapter (ListAdapter adapter) {
        GridView gridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        if(gridView != null) {
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Rebuilds the real roots. Download mode has one entry and creates the folder if it is
     * missing. SD card mode asks QCL_StorageHelper to redetect storage and adds every path it
     * reports.
     */
    private void resetRootFoldersList() {
        mRootFoldersList.clear();
        switch (mMode) {
            case MODE_PATH_QMAIL_UPLOAD_FROM_DOWNLOAD_FOLDER:
                String downloadFolder = CommonResource.getDownloadFolder(mActivity);
                File fileTmp = new File(downloadFolder);
                if(!fileTmp.exists()) {
                    fileTmp.mkdirs();
                }
                mRootFoldersList.add(downloadFolder);
                break;
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                QCL_StorageHelper.determineStorageOptions(mActivity.getApplicationContext());
                if (QCL_StorageHelper.getPaths() != null) {
                    for(int index = 0; index < QCL_StorageHelper.getPaths().length; index++) {
                        mRootFoldersList.add(QCL_StorageHelper.getPaths()[index]);
                    }
                }
        }
    }

    /**
     * Maps the display path to a real one. Example: with root name R and root folder "/x/y", the
     * path "/R/a" becomes "/x/y/a". In SD card mode, the root path gives null, and storage
     * "/s/abc" turns "/R/abc/docs" into "/s/abc/docs".
     */
    private String getRealCurrentPath() {
        if(mRootFoldersList.size() <= 0)
            return null;
        switch (mMode) {
            case MODE_PATH_QMAIL_UPLOAD_FROM_DOWNLOAD_FOLDER:
                if (mCurrentPath != null && mCurrentPath.length() > 0) {
                    return mRootFoldersList.get(0) + mCurrentPath.substring(("/" + mRootPathName).length());
                } else {
                    return mRootFoldersList.get(0);
                }
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                if (mCurrentPath == null || mCurrentPath.length() <= 0 || mCurrentPath.equals("/" + mRootPathName)) {
                    return null;
                }
                for (int idx = 0; idx < QCL_StorageHelper.getPaths().length; idx++) {
                    String externalSDCardPath = QCL_StorageHelper.getPaths()[idx];
                    String replaceKey = "/" + mRootPathName + externalSDCardPath.substring(externalSDCardPath.lastIndexOf("/"));
                    if (!mCurrentPath.startsWith(replaceKey))
                        continue;
                    return externalSDCardPath + mCurrentPath.substring(replaceKey.length());
                }

                // No storage path matched, which can happen if a volume disappears. Clearing
                // mCurrentPath makes setPath show the root again.
                mCurrentPath = null;
                break;
        }
        return null;
    }

    /**
     * Fills the four breadcrumb views from mCurrentPath, which it first sets to "/R" if it is
     * empty. A short path shows each segment in turn and hides the unused views. A longer one
     * shows the last four segments, as pathEvent expects. Only segments with an index below length
     * minus 2 are focusable.
     */
    private void setPath () {
        int[] pathId = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        if (mCurrentPath == null || mCurrentPath.length() <= 0) {
            mCurrentPath = "/" + mRootPathName;
        }
        String tempCurrentPathString = mCurrentPath;
        DebugLog.log("tempCurrentPath = " + tempCurrentPathString);
        String[] ss = tempCurrentPathString.split("/");
        for (int i = 1 ; i<=4; i++) {
            TextView pathView = (TextView) mRootView.findViewById(pathId[i-1]);
            if (ss.length > 1 && i < ss.length) {
                pathView.setVisibility(View.VISIBLE);
                if (i < ss.length-2) {
                    pathView.setFocusable(true);
                } else {
                    pathView.setFocusable(false);
                }
                if (4 >= ss.length-1) {
                    pathView.setText(ss[i]);
                } else {
                    pathView.setText(ss[ss.length-4+i-1]);
                }
            } else {
                pathView.setVisibility(View.INVISIBLE);
                pathView.setFocusable(false);
            }
        }
    }

    /**
     * Multi-pick resets the count, starts the toolbar action mode and enables checkboxes.
     * Single-pick finishes any action mode and restores tap-to-open. currentPickMode is set last,
     * so a callback raised inside still sees the previous mode.
     */
    private void changePickMode(PickMode current) {
        switch (current) {
            case MODE_MULTI_PICK:
                if(SUPPORT_MULTI_SELECT) {
                    mSelectCount = 0;
                    mActionMode = ((QBU_Toolbar) mActivity).startSupportActionMode(mActionModeCallback);
                    setListChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
                break;
            case MODE_SINGLE_PICK:
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                setListChoiceMode(ListView.CHOICE_MODE_NONE);
                break;
        }
        currentPickMode = current;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        IconifiedTextListAdapter mListAdapter = (IconifiedTextListAdapter)getListAdapter();
        String currentPath = null;
        if(mListAdapter == null)
            return true;

        IconifiedText it = (IconifiedText) mListAdapter.getItem(position);
        {
            currentPath = getRealCurrentPath();
            if(currentPath == null) {
                currentPath = it.getAbsolutePath();
            }
        }

        if(!new File(currentPath, it.getText()).isDirectory()) {
            changePickMode(PickMode.MODE_MULTI_PICK);
            it.setSelected(true);
            setListItemChecked(position, true);
            selectCountChanged(1);
            notifyListDataSetChanged();
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.str_cannot_upload_folder), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Ignored when no action mode is open. The title shows the count, or nothing at zero, and
     * invalidate re-runs onPrepareActionMode so the upload item appears only with at least one
     * file selected.
     */
    private void selectCountChanged(int selectCount) {
        if(mActionMode == null) {
            return;
        }
        mSelectCount = selectCount;
        mActionMode.setTitle( (selectCount <= 0 ? null :String.valueOf(mSelectCount)) );
        mActionMode.invalidate();
    }

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK,
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab_upload_files_list_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int[] optionMenuArray = new int[] {
                    R.id.action_upload
            };
            MenuItem mItem = menu.findItem(optionMenuArray[0]);
            if(mItem != null)
            {
                mItem.setVisible(mSelectCount > 0);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            // Acts as a toggle. If any file is unselected, all files get selected; otherwise all
            // get cleared. For example, with 3 files of which 2 are selected, all 3 end up
            // selected. With all 3 selected, the count drops to 0. Folders are never changed.
            if (itemId == R.id.action_select_all) {
                ListAdapter adapter = getListAdapter();
                int index = 0;
                IconifiedTextListAdapter la = (IconifiedTextListAdapter)adapter;
                int count = (la == null) ? 0 : la.getCount();
                boolean checkInfo = false;

                for(; index < count; index++) {
                    IconifiedText it = (IconifiedText) la.getItem(index);
                    if(!it.isDirectory() && !it.isSelected()) {
                        checkInfo = true;
                        break;
                    }
                }

                int selectCount = 0;
                for(index = 0; index < count; index++) {
                    IconifiedText it = (IconifiedText) la.getItem(index);
                    if(!it.isDirectory()) {
                        it.setSelected(checkInfo);
                        setListItemChecked(index, checkInfo);
                        if(checkInfo) {
                            selectCount++;
                        }
                    }
                }
                selectCountChanged(selectCount);
                notifyListDataSetChanged();
                return true;
            } else if (itemId == R.id.action_upload) {
                uploadFilesToServer();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if(mActionMode == mode) {
                mActionMode = null;
                IconifiedTextListAdapter la = (IconifiedTextListAdapter)getListAdapter();
                int count = (la == null) ? 0 : la.getCount();

                for(int index = 0; index < count; index++) {
                    IconifiedText it = (IconifiedText) la.getItem(index);
                    it.setSelected(false);
                    setListItemChecked(index, false);
                }
                if(currentPickMode == PickMode.MODE_MULTI_PICK) {
                    changePickMode(PickMode.MODE_SINGLE_PICK);
                }
            }
        }
    };
}
