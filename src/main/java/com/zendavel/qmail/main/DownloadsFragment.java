/*
 * Browses the app's local download folder as a list, where the user can open files, step into
 * subfolders, delete files with a long press and walk back up. init builds the RecyclerView over
 * downloadsFileList and then either shows the empty state or starts DownloadlListAysncTask, which
 * resolves the root folder off the UI thread and fills the list. Clicking a folder runs
 * UpdateFolderListAsyncTask, which replaces the list and sets currentPath. The back handlers cut
 * the last segment from currentPath and reload that folder. currentPath stays empty until a
 * listing succeeds, and an empty path is treated as being at the root.
 */
package com.zendavel.qmail.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.adapter.DownloadListAdapter;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.SimpleDividerItemDecoration;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DownloadsFragment extends QBU_BaseFragment implements DownloadListAdapter.OnItemLongClickListener, DownloadListAdapter.OnItemClickListener {

    private RecyclerView downloadListView;
    /**
     * The adapter is given this exact list in init, so it is changed in place and is not
     * reassigned after init; replacing it would leave the adapter showing the old list.
     */
    private List<QCL_FileItem> downloadsFileList;
    private Context mContext;
    private Fragment mFragment;
    private LinearLayoutManager mLayoutManager;
    private DownloadListAdapter downloadListAdapter;
    private ViewGroup viewGroup;
    private TextView fileNumberTextView;
    DownloadlListAysncTask asyncTask;
    /**
     * Folder whose contents are on screen. It is set only after a listing returns, so an empty
     * value makes processBackPressed behave as if at the root.
     */
    private String currentPath = "";

    private String lastPath = "";
    /**
     * Passed to getFolderPath when the root download folder is resolved. It is static, so every
     * instance sees the same value.
     */
    public static boolean isLogin = false;
    private TextView emptyTextView;
    private LinearLayout downloadListLayout;
    private QCL_Server mServer = null;

    private LinkedList<String> currentFolderPath = new LinkedList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mFragment = this;
        downloadsFileList = new ArrayList<QCL_FileItem>();

    }

    @Override
    protected boolean init(ViewGroup mRootView) {
        mServer = ((MainNavigationDrawerActivity) getActivity()).getServer();
        viewGroup = mRootView;
        fileNumberTextView = (TextView) mRootView.findViewById(R.id.FileNumbers);
        downloadListView = (RecyclerView) mRootView.findViewById(R.id.list_downloads);
        emptyTextView = (TextView) mRootView.findViewById(R.id.download_emptyView);
        downloadListLayout = (LinearLayout) mRootView.findViewById(R.id.layout_download_list);
        mLayoutManager = new LinearLayoutManager(mContext);
        downloadListView.setLayoutManager(mLayoutManager);
        downloadListView.setHasFixedSize(true);
        downloadsFileList = new ArrayList<QCL_FileItem>();
        downloadListAdapter = new DownloadListAdapter(downloadsFileList, mContext, mFragment);
        downloadListView.setAdapter(downloadListAdapter);
        downloadListView.addItemDecoration(new SimpleDividerItemDecoration(mContext));

        // The existence check uses the external storage root plus DOWNLOAD_FOLDER_NAME, while the
        // task lists the folder resolved through getDownloadPath and getFolderPath. When the check
        // fails, no listing runs and updateFileNumber finds the list empty and shows the empty
        // view.
        File folder = new File(Environment.getExternalStorageDirectory() + SystemConfig.DOWNLOAD_FOLDER_NAME);
        if (!folder.exists()) {
            updateFileNumber();

        }else{
            asyncTask = new DownloadlListAysncTask(mContext);
            asyncTask.execute();
        }

        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {

        // The root is resolved the same way as in DownloadlListAysncTask, so it can be compared
        // with the path the task stored in currentPath.
        String androidDownloadFolge = QBW_ChooseFolderWithPermission.getDownloadPath(getContext(),SystemConfig.DOWNLOAD_FOLDER_APP_NAME);
        androidDownloadFolge = FileListManagerUtil.getFolderPath(mContext, isLogin, mServer, androidDownloadFolge);
        // The root is also compared without its first character, because trimming an absolute path
        // drops the leading slash. For example, "/storage/q/sub" trims to "storage/q", which
        // matches root "/storage/q" once its slash is removed.
        if ((!currentPath.equals(androidDownloadFolge) && !currentPath.isEmpty() && !currentPath.equals(androidDownloadFolge.substring(1)))) {
            // Splitting "/storage/q/sub" gives ["", "storage", "q", "sub"]. Dropping "sub" and
            // joining skips the leading empty segment, which yields "storage/q".
            String[] pathPattern = currentPath.split("/");
            LinkedList<String> mypathlist = new LinkedList<>(Arrays.asList(pathPattern));
            mypathlist.removeLast();
            String temp = "";
            for (String s : mypathlist) {
                if (temp.isEmpty()) {
                    temp = s;
                } else {
                    temp = temp + "/" + s;
                }
            }
            currentPath = temp;
            // Reloads the parent folder and consumes the back press; currentPath is set again when
            // that listing returns.
            new UpdateFolderListAsyncTask(currentPath, mContext).execute();
            return true;
        } else {
            // At the root, or before any listing has succeeded, back asks to confirm logout. Yes
            // finishes the activity, No does nothing, and false is returned in either case.
            String confirmLogout = getResources().getString(R.string.confirm_to_logout);
            QBU_DialogManagerV2.showAlertDialog(getActivity(), confirmLogout, android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        }

        return false;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.downloads_fragment;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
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
    public String getActionBarTitleString() {
        return getString(R.string.qbu_download_folder);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean onItemLongClicked(String path, int position) {
        showDeleteConfirmationDialogue(path, position);
        return true;
    }

    private void showDeleteConfirmationDialogue(final String path, final int position) {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.action_delete_file))
                .setMessage(mContext.getResources().getString(R.string.action_delete_file_description))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // delete local file if user clicked yes
                        if (FileListManagerUtil.deleteFile(path)) {
                            // The row is removed only if the file was actually deleted, so the
                            // list and the disk stay in step.
                            removeAt(position);
                            updateFileNumber();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * notifyItemRangeChanged from the removed position to the end makes the rows that shifted up
     * rebind, so their positions match the list again before the next long click.
     */
    private void removeAt(int position) {
        Toast.makeText(mContext, "File deleted successfully", Toast.LENGTH_LONG).show();
        downloadsFileList.remove(position);
        downloadListAdapter.notifyItemRemoved(position);
        downloadListAdapter.notifyItemRangeChanged(position, downloadsFileList.size());
    }

    /**
     * Function for update folder content size
     */
    private void updateFileNumber() {
        // A null or empty list hides the list layout and shows the empty view. Otherwise the count
        // uses the singular string for one file and the plural for more, so 1 becomes "1 " plus
        // the singular string and 3 becomes "3 " plus the plural string.
        if (downloadsFileList != null && downloadsFileList.size() != 0) {
            downloadListLayout.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
            int tRes = R.string.file;
            if (downloadsFileList.size() > 1) {
                tRes = R.string.files;
            }
            String resultStr = downloadsFileList.size() + " " + mContext.getResources().getString(tRes);
            fileNumberTextView.setText(resultStr);
        } else {
            downloadListLayout.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public boolean onItemClick(QCL_FileItem qclfileItem) {
        DebugLog.log("" + qclfileItem);
        try {
            // Folders are loaded into this same list. Images open in the photo player. Any other
            // item opens through an intent, but only if it still exists as a regular file, with
            // the type taken from the extension of its name. Any exception is printed and the
            // click is still reported as handled.
            if (qclfileItem.getType().equals(FileListManagerUtil.FOLDER_TYPE)) {
                new UpdateFolderListAsyncTask(qclfileItem.getPath(), mContext).execute();
            } else {
               if (CommonResource.isImage(qclfileItem.getPath())) {
                    CommonResource.gotoPhotoPlayer(getActivity(), mServer, qclfileItem.getPath(), true, "");
                } else {
                    File openFile = new File(qclfileItem.getPath());
                    if (openFile.exists() && !openFile.isDirectory()) {
                        FileListManagerUtil.openFileViaIntent(mContext,openFile,FileListManagerUtil.getFileExtension(qclfileItem.getName()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean keyDownEvent(int keyCode, KeyEvent keyevent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike processBackPressed, the root here is the external storage directory plus
            // DOWNLOAD_FOLDER_NAME. At that root, or with an empty path, false is returned with no
            // dialog.
            String nasRootFolder = Environment.getExternalStorageDirectory() + SystemConfig.DOWNLOAD_FOLDER_NAME;
            if ((!currentPath.equals(nasRootFolder) && !currentPath.isEmpty() && !currentPath.equals(nasRootFolder.substring(1)))) {
                // Trims the last path segment in the same way as processBackPressed, then reloads
                // the parent folder.
                String[] pathPattern = currentPath.split("/");
                LinkedList<String> mypathlist = new LinkedList<>(Arrays.asList(pathPattern));
                mypathlist.removeLast();
                String temp = "";
                for (String s : mypathlist) {
                    if (temp.isEmpty()) {
                        temp = s;
                    } else {
                        temp = temp + "/" + s;
                    }
                }
                currentPath = temp;
                new UpdateFolderListAsyncTask(currentPath, mContext).execute();
                return true;
            }
        }
        return false;
    }

    //update list
    private void updateList(String path) {
        // The listing runs on the calling thread, and the adapter refresh is posted to the UI
        // thread. currentPath changes only when the new list is not empty, and the count refresh
        // runs straight away without waiting for the posted Runnable.
        ArrayList<QCL_FileItem> list = FileListManagerUtil.getFileListInFolder(path, mContext);
        if (list != null) {
            downloadsFileList.clear();
            downloadsFileList.addAll(list);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!downloadsFileList.isEmpty()) {
                        downloadListAdapter.notifyDataSetChanged();
                        currentPath = path;
                    }

                }
            });
        }
        updateFileNumber();
    }


    /**
     * This Method is used to read download files list and set the values to list adapter
     */
    private class DownloadlListAysncTask extends AsyncTask<Void, Void, ArrayList<QCL_FileItem>> {
        /**
         * The progress dialog is created with the context passed in, shown before the listing and
         * dismissed once the result arrives.
         */
        private ProgressDialog dialog;

        public DownloadlListAysncTask(Context context) {
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected ArrayList<QCL_FileItem> doInBackground(Void... params) {

            // Resolves the root download folder through the download path helper and
            // getFolderPath, then lists it, all on the background thread.
            String androidDownloadFolder = QBW_ChooseFolderWithPermission.getDownloadPath(getContext(),SystemConfig.DOWNLOAD_FOLDER_APP_NAME);
            androidDownloadFolder = FileListManagerUtil.getFolderPath(mContext, isLogin, mServer, androidDownloadFolder);
            return FileListManagerUtil.getFileListInFolder(androidDownloadFolder, getActivity());
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_FileItem> resultList) {
            super.onPostExecute(resultList);
            if (dialog != null && dialog.isShowing()) {

                dialog.dismiss();

            }
            // Results are appended rather than replacing the list, which init has just created
            // empty. A null or empty result leaves currentPath empty, so back then offers logout.
            if (resultList != null && resultList.size() != 0) {
                downloadsFileList.addAll(resultList);
                downloadListAdapter.notifyDataSetChanged();
                String androidDownloadFolder = QBW_ChooseFolderWithPermission.getDownloadPath(getContext(),SystemConfig.DOWNLOAD_FOLDER_APP_NAME);
                // currentPath is resolved again here on the UI thread, in the same way as in
                // doInBackground.
                currentPath = FileListManagerUtil.getFolderPath(mContext, isLogin, mServer, androidDownloadFolder);

            }
            updateFileNumber();
        }
    }

    /**
     * This class should be used to move to the selected folder path
     */
    private class UpdateFolderListAsyncTask extends AsyncTask<Void, Void, ArrayList<QCL_FileItem>> {
        /**
         * Lists one folder chosen by a click or by the back handlers. The result replaces the
         * shown list on the UI thread.
         */
        private Context context;
        private ProgressDialog dialog;
        private String folderPath;

        public UpdateFolderListAsyncTask(String path, Context context) {
            this.folderPath = path;
            this.context = context;
            dialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected ArrayList<QCL_FileItem> doInBackground(Void... params) {
            // The listing uses the fragment's context rather than the one given to the
            // constructor; that one is used only for the dialog.
            return FileListManagerUtil.getFileListInFolder(folderPath, mContext);
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_FileItem> resultList) {
            super.onPostExecute(resultList);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A null result leaves the previous entries and currentPath untouched, so the screen
            // keeps showing the folder it showed before.
            if (resultList != null) {
                // An empty folder empties the list too, so the entries, the count and the path
                // always refer to the same folder.
                downloadsFileList.clear();
                downloadsFileList.addAll(resultList);
                downloadListAdapter.notifyDataSetChanged();
                currentPath = folderPath;
            }


            updateFileNumber();
        }
    }


    private void savePath(String fullPath) {
        currentFolderPath.add(fullPath);

    }

    private void removePath(String fullPath) {
        currentFolderPath.removeLast();
        List<String> pathItem = Arrays.asList(currentPath.split("/"));
        pathItem.remove(pathItem.size() - 1);
        String temp = "";
        for (String s : pathItem) {
            temp = temp + s + "\t";
        }
        DebugLog.log("path split" + pathItem.size());
    }
}
