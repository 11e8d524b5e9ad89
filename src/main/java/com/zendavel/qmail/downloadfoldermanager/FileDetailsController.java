/*
 * Fills a details panel for one list item, either a file or a folder, and turns its action buttons
 * into broadcast commands. build checks the container and the item, stores every argument, then
 * init fills the header (image, name, date, path) and branches into folder or file setup. Each
 * setup shows and wires all of its buttons, then hides some of them based on whether a session
 * exists, the session's box type, admin status and firmware checks. Folders also get a background
 * thread that computes the size and posts it to the UI through the Activity context; onResume,
 * onPause and release control that thread. A click maps the button id to an action index, which is
 * broadcast with the folder flag and the list position.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.MultiIconUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_FileListDefineValue;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

import java.io.File;

public class FileDetailsController implements View.OnClickListener {
    /**
     * Button ids looked up in the container; an id with no matching view is skipped wherever this
     * array is walked.
     */
    protected static int[] FolderDetailsMenuItemIds = new int[]{
            R.id.folder_openButton,
            R.id.folder_renameButton, R.id.folder_copyButton,
            R.id.folder_moveButton, R.id.folder_deleteButton,
            R.id.folder_zipButton, R.id.folder_sharelinkButton,
    };

    /**
     * File action button ids, handled the same way as the folder ids: missing views are skipped.
     */
    protected static int[] FileDetailsMenuItemIds = new int[]{
            R.id.file_openButton, R.id.file_openinButton, R.id.file_streaminButton,
            R.id.file_downloadButton, R.id.file_airplayFromNasButton, R.id.file_dlnaFromNasButton,
            R.id.file_sharelinkButton, R.id.file_sharefileButton,
            R.id.file_zipButton, R.id.file_unzipButton,
            R.id.file_renameButton, R.id.file_copyButton,
            R.id.file_moveButton, R.id.file_deleteButton,
            R.id.file_addTranscodeButton, R.id.file_removeTranscodeButton
    };

    /**
     * Must be an Activity when a folder is shown, because the size thread casts it to call
     * runOnUiThread; it is also the context for the command broadcast.
     */
    private Context mContext = null;
    private View mContainerView = null;
    private boolean mIsFolder = false;
    /**
     * Sent unchanged in the broadcast so the receiver can tell which list entry the action
     * targets.
     */
    private int mPosition = 0;
    private QCL_FileItem mFileItem = null;
    private QCL_Server mSelServer = null;
    private QCL_Session mSession = null;
    /**
     * Set in initLayout; the folder size thread joins it with the item name to find the folder on
     * disk.
     */
    private String mFilePath = null;
    /**
     * Only the most recently started size worker is kept here.
     */
    private Thread mComputeSizeThread = null;

    public void release() {
        // Only folders start a size thread, so files have nothing to stop.
        if (mIsFolder) {
            stopComputeSizeThread();
        }
    }

    public static FileDetailsController build(Context context, View containerView, boolean isFolder, int position, QCL_FileItem fileItem, Drawable img, QCL_Server server, QCL_Session session) {
        // Returns null when there is nothing to show or nowhere to show it; the other arguments
        // are not checked here.
        if (containerView == null || fileItem == null) {
            return null;
        }
        FileDetailsController controller = new FileDetailsController();
        controller.mContext = context;
        controller.mContainerView = containerView;
        controller.mIsFolder = isFolder;
        controller.mPosition = position;
        controller.mFileItem = fileItem;
        controller.mSelServer = server;
        controller.mSession = session;
        // The fields must all be set before init, because the layout and visibility code reads
        // them.
        controller.init(img);

        return controller;
    }

    private void init(Drawable img) {
        initLayout(img);
        if (mIsFolder) {
            initFolderDetails();
        } else {
            initFileDetails();
        }
    }

    private void initLayout(Drawable img) {
        // Exactly one of the two button containers is visible, matching the item kind.
        mContainerView.findViewById(R.id.folder_detail_items_container).setVisibility(mIsFolder ? View.VISIBLE : View.GONE);
        mContainerView.findViewById(R.id.file_detail_items_container).setVisibility(mIsFolder ? View.GONE : View.VISIBLE);
        // A supplied drawable takes priority; without one, folders get the fixed folder icon and
        // files get the large icon chosen from the item.
        if (img != null) {
            ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageDrawable(img);
        } else {
            if (mIsFolder) {
                ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageResource(R.drawable.downloadfolder);
            } else {
                ((ImageView) mContainerView.findViewById(R.id.detail_image)).setImageResource(MultiIconUtil.iconLargefilter(mFileItem));
            }
        }
        ((TextView) mContainerView.findViewById(R.id.file_name_text)).setText(mFileItem.getName());
        ((TextView) mContainerView.findViewById(R.id.modify_date_text)).setText(mFileItem.getTime());
        // The path defaults to the current folder; a non-empty search path on the item replaces
        // it, for both the label and the size lookup.
        mFilePath = FileListManagerUtil.getCurrentFolderPath();
        if (mFileItem.getSearchPath() != null && mFileItem.getSearchPath().length() > 0) {
            mFilePath = mFileItem.getSearchPath();
        }
        ((TextView) mContainerView.findViewById(R.id.textView_Path)).setText(mFilePath);
    }

    private void initFolderDetails() {
        // First pass: every folder button found is made visible and routed to onClick.
        for (int i = 0; i < FolderDetailsMenuItemIds.length; i++) {
            View menuItem = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
            if (menuItem == null) {
                continue;
            }
            menuItem.setVisibility(View.VISIBLE);
            menuItem.setOnClickListener(this);
        }
        // Without a session, only open, rename and delete stay visible; the hidden buttons keep
        // their listeners but cannot be tapped.
        if (mSession == null) {
            for (int i = 0; i < FolderDetailsMenuItemIds.length; i++) {
                View menuItem = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
                if (menuItem == null) {
                    continue;
                }
                int visibility = View.GONE;
                switch (FolderDetailsMenuItemIds[i]) {
                    case R.id.folder_openButton:
                    case R.id.folder_renameButton:
                    case R.id.folder_deleteButton:
                        visibility = View.VISIBLE;
                        break;
                }
                menuItem.setVisibility(visibility);
            }
        } else {
            // With a session: a ToGoBox session, or one that fails the 4.0.0 firmware check, hides
            // both zip and share link. Otherwise zip stays visible and share link appears for
            // admins or when the 4.1.0 check passes; for example, a non-admin session that passes
            // 4.0.0 but fails 4.1.0 keeps zip and loses share link.
            if (mSession.isToGoBox()) {
                mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            } else {
                if (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                    mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
                } else {
                    if (!mSession.isAdmin() && !QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion())) {
                        mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
                    } else {
                        mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // The size is computed for every folder, with or without a session.
        startComputeSizeThread();
    }

    private void startComputeSizeThread() {
        // Clears the previous worker first, so the field tracks at most one thread.
        stopComputeSizeThread();

        // The worker shows the calculating text, works out the size off the UI thread, stores it
        // on the item, then posts either the readable size or an empty label.
        mComputeSizeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)mContainerView.findViewById(R.id.file_size_text)).setText(R.string.str_calculating);
                    }
                });
                String size = null;
                // With a session the size is shown as 0. Locally, the folder's contents are summed,
                // which gives 0 for a missing path.
                if(mSession!=null){
                    size="0";
                }else{
                    File filePath = new File(mFilePath, mFileItem.getName());
                    size = String.valueOf(FileSizeConvert.getFileListSize(filePath));
                }
                // The raw string is written to the item before the sign check, so even a negative
                // value is stored; a negative value then clears the label. For example, "-1" is
                // set on the item and the label ends up empty.
                if(size!=null && size.length()>0){
                    mFileItem.setSize(size);
                    long longSize = Long.valueOf(size);
                    if(longSize<0) {
                        size = null;
                    }
                }
                if(size!=null){
                    // The readable text is built on the worker thread; only the setText call runs
                    // on the UI thread.
                    final String uiText = QCL_FileSizeConvert.convertToStringRepresentation(mContext, Long.valueOf(size)).toString();
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)mContainerView.findViewById(R.id.file_size_text)).setText(uiText);
                        }
                    });
                }else{
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)mContainerView.findViewById(R.id.file_size_text)).setText("");
                        }
                    });
                }
            }
        });
        mComputeSizeThread.start();
    }

    private void stopComputeSizeThread() {
        if (mComputeSizeThread != null) {
            // interrupt is called only on a live thread that is not already interrupted; the
            // reference is cleared in every case so the next start creates a fresh thread.
            if (mComputeSizeThread.isAlive() && !mComputeSizeThread.isInterrupted()) {
                mComputeSizeThread.interrupt();
            }
            mComputeSizeThread = null;
        }
    }

    public void onResume() {
        // File panels have no size thread to restart.
        if (!mIsFolder) {
            return;
        }
        // On resume the size is recomputed only with a session that passes the 4.0.0 firmware
        // check; folders without a session keep the size from build.
        if (mSession != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
            startComputeSizeThread();
        }
    }
    public void onPause(){
        if (!mIsFolder) {
            return;
        }
        stopComputeSizeThread();
    }

    private void initFileDetails() {
        // The item's size must be a decimal string, because Long.parseLong throws on anything
        // else, including null.
        String tmp = QCL_FileSizeConvert.convertToStringRepresentation(mContext, Long.parseLong(mFileItem.getSize())).toString();
        ((TextView) mContainerView.findViewById(R.id.file_size_text)).setText(tmp);
        // First pass: every file button found is wired to onClick and made visible, except the
        // airplay, dlna, stream-in and both transcode buttons, which start hidden.
        for (int i = 0; i < FileDetailsMenuItemIds.length; i++) {
            View menuItem = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
            if (menuItem == null) {
                continue;
            }
            int visibility = View.VISIBLE;
            switch (FileDetailsMenuItemIds[i]) {
                case R.id.file_airplayFromNasButton:
                case R.id.file_dlnaFromNasButton:
                case R.id.file_streaminButton:
                case R.id.file_addTranscodeButton:
                case R.id.file_removeTranscodeButton:
                    visibility = View.GONE;
                    break;
            }
            menuItem.setVisibility(visibility);
            menuItem.setOnClickListener(this);
        }
        // Without a session, only open, share file, rename and delete remain.
        if (mSession == null) {
            for (int i = 0; i < FileDetailsMenuItemIds.length; i++) {
                View menuItem = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
                if (menuItem == null) {
                    continue;
                }
                int visibility = View.GONE;
                switch (FileDetailsMenuItemIds[i]) {
                    case R.id.file_openButton:
                    case R.id.file_sharefileButton:
                    case R.id.file_renameButton:
                    case R.id.file_deleteButton:
                        visibility = View.VISIBLE;
                        break;
                }
                menuItem.setVisibility(visibility);
            }
        } else {
            // With a session, the net result is that share link is visible for admins or when the
            // 4.1.0 firmware check passes, and hidden otherwise.
            if (mSession.isAdmin()) {
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
            } else {
                if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion())) {
                    mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
                } else {
                    if (mSession.isAdmin()) {
                        mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
                    } else {
                        mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
                    }
                }
            }
        }
        // Runs after the session branches, so an item that maps to the undefined-file icon loses
        // its open button even without a session.
        if (MultiIconUtil.iconLargefilter(mFileItem) == R.drawable.ico_file_undefined) {
            mContainerView.findViewById(R.id.file_openButton).setVisibility(View.GONE);
        }

        // getType must not return null here, because equals is called on it.
        final String type = mFileItem.getType();
        if (type.equals("audio")) {

        } else if (type.equals("image")) {

        } else if (type.equals("video")) {

        }

        // These later session rules override the earlier visibility. A ToGoBox session hides share
        // link, airplay, dlna, zip, unzip and transcode. Any other session shows unzip only for
        // archive extensions and shows transcode only for an admin with a video that passes the
        // 4.0.0 check; failing that check also hides zip.
        if (mSession != null) {
            if (mSession.isToGoBox()) {
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.GONE);

                mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);

                mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
            } else {
                // A null lookup means the extension is not in the archive map, so unzip is hidden.
                String sub = QCL_FileListDefineValue.ARCHIVE_TYPE_LIST.get(mFileItem.getExtention());
                if (sub != null)
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.VISIBLE);
                else
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);

                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                    if (mSession.isAdmin() && type.equals("video")) {
                        mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.VISIBLE);
                        mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.VISIBLE);
                    } else {
                        mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                        mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                    }
                } else {
                    mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // action index sent with the file detail command broadcast
        int actionIndex = -1;
        // File and folder variants of the same action share an index (copy gives 6 for both), and
        // the receiver uses mIsFolder to tell them apart.
        switch (v.getId()) {
            case R.id.folder_openButton:
            case R.id.file_openButton:
                actionIndex = 0;
                break;
            case R.id.file_openinButton:
                actionIndex = 4;
                break;
            case R.id.file_streaminButton:
                actionIndex = 9;
                break;
            case R.id.file_downloadButton:
                actionIndex = 3;
                break;
            case R.id.file_sharelinkButton:
            case R.id.folder_sharelinkButton:
                actionIndex = 1;
                break;
            case R.id.file_sharefileButton:
                actionIndex = 2;
                break;
            case R.id.file_zipButton:
            case R.id.folder_zipButton:
                actionIndex = 14;
                break;
            case R.id.file_unzipButton:
                actionIndex = 15;
                break;
            case R.id.file_copyButton:
            case R.id.folder_copyButton:
                actionIndex = 6;
                break;
            case R.id.file_moveButton:
            case R.id.folder_moveButton:
                actionIndex = 7;
                break;
            case R.id.file_deleteButton:
            case R.id.folder_deleteButton:
                actionIndex = 8;
                break;
            case R.id.file_renameButton:
            case R.id.folder_renameButton:
                actionIndex = 5;
                break;
            case R.id.file_airplayFromNasButton:
                actionIndex = 12;
                break;
            case R.id.file_dlnaFromNasButton:
                actionIndex = 13;
                break;
            case R.id.file_addTranscodeButton:
                actionIndex = 10;
                break;
            case R.id.file_removeTranscodeButton:
                actionIndex = 11;
                break;
        }
        // An id not in the switch leaves the index at -1, so nothing is broadcast.
        if (actionIndex < 0) {
            return;
        }
        BaseFileListFragment.sendFileDetailCommandBroadcast(mContext, mIsFolder, mPosition, actionIndex);
    }
}
