/*
 * Builds the form for a helpdesk ticket or a reply to an existing ticket. The form holds email,
 * subject, description and a grid of attachments. init binds the views and fills in the stored
 * email. It then zips the app log on a worker thread, adds the zip to attachmentItemList and posts
 * a grid rebuild to the UI thread. Photos, videos and chooser picks arrive in onActivityResult,
 * where each is checked against a 35 MB limit before it joins the same list. The send menu item
 * passes the field text and that list to the FragCallBack on a new thread. setPageType and
 * setCallBack must be called before the view is built and before the menu is used.
 */
package com.zendavel.helpdesk.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.helpdesk.R;
import com.zendavel.helpdesk.base.basic.QBU_NoDividerGridListView;
import com.zendavel.helpdesk.base.basic.SubmitAttachmentItem;
import com.zendavel.helpdesk.base.basic.Ticket;
import com.zendavel.helpdesk.util.QHL_PermissionUtil;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_CameraConfigurationManager;
import com.lanmetro.common.library.util.QCL_FileChooser;
import com.lanmetro.common.library.util.QCL_StorageUtils;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Assumes the host activity is a QHL_HelpdeskBaseActivity. Its case data, loading indicator,
 * dialogs and permission checks are used throughout.
 */
public class QHL_SubmitTicketFrag extends QBU_BaseFragment {
    //輸入欄位 view
    private LinearLayout llEmail;
    private EditText etEmail;
    private LinearLayout llSubject;
    private EditText etSubject;
    private EditText etDescription;
    //附件區 view
    private QBU_NoDividerGridListView gridListView;
    /**
     * Draws attachment items into gridListView. It is kept in step with attachmentItemList by the
     * paired removal in showDeleteAttachConfirm and by the full rebuild in updateSubmitTicketInfo.
     */
    private QHL_AttachmentListHelper helper;

    private QHL_HelpdeskBaseActivity mActivity;
    public Ticket ticket;
    private FragCallBack mCallBack;
    private ViewGroup viewGroup = null;

    //Camera upload
    private String outputFilePath = null;

    /**
     * This list decides what is sent. The log zip, chooser picks and camera captures are appended
     * here, and the send action passes this same list object, not a copy, to the callback.
     */
    public List<SubmitAttachmentItem> attachmentItemList = new ArrayList<>();
    /**
     * Read in init to show or hide the email and subject rows, so it must be set before the view
     * is created. It also picks the send path, the title and the back-press behaviour.
     */
    public int pageType = PAGE_TYPE_SUBMIT_TICKET; // 0 -> 新增Ticket, 1 -> Response
    /**
     * Set only once a log zip has been added, so checkLogFile attaches the log at most once per
     * instance. If zipping yields null, it stays false and a later init tries again.
     */
    public boolean isInitialCheckLog = false;
    public boolean isInitialCheckInformation = false;

    /**
     * Photo and video captures use separate request codes, but onActivityResult handles both the
     * same way, through outputFilePath.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 201;
    private static final int REQUEST_CODE_TAKE_VIDEO = 301;

    public static int PAGE_TYPE_SUBMIT_TICKET = 0;
    public static int PAGE_TYPE_RESPONSE = 1;

    public static String FOLDER_TYPE = "Folder";
    public static final String TEMP_FOLDER_PATH = "/Qmanager/tmp/";
    public static final String FORMAT_SUBJECT = "";
    private static final String TIME_FORMATE = "yyyy-MM-dd HH.mm.ss";

    /**
     * Sizes are compared in bytes as limit times unit: 35 × 1,048,576 = 36,700,160 bytes, and a
     * file must be strictly smaller than that to pass.
     */
    private static final long FILE_UNIT_KB = 1024;
    private static final long FILE_UNIT_MB = 1024 * FILE_UNIT_KB;
    private static final long FILE_LIMIT_MB_QNAP = 35;

    //--------------------------------------Abstract Methods ---------------------------------------
    @Override
    protected boolean init(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
        // The cast fails with ClassCastException for any other host type, before any view is
        // bound.
        mActivity = (QHL_HelpdeskBaseActivity) getActivity();
        setActionBarDisplayHomeAsCrossEnabled(true);
        llEmail = (LinearLayout) viewGroup.findViewById(R.id.qbu_ll_submit_ticket_email);
        etEmail = (EditText) viewGroup.findViewById(R.id.qbu_et_submit_ticket_email);
        try{
            // requireNonNull throws if no activity is attached; the catch only logs, leaving the
            // field blank, as it does when the stored email is empty.
            String account = Objects.requireNonNull(mActivity).environmentInfo.email;
            if(!TextUtils.isEmpty(account)){
                etEmail.setText(account);
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
        llSubject = (LinearLayout) viewGroup.findViewById(R.id.qbu_ll_submit_ticket_subject);
        etSubject = (EditText) viewGroup.findViewById(R.id.qbu_et_submit_ticket_subject);
        // Resets the case subject to the activity default every time the view is built; the
        // subject text field is not filled from it here.
        mActivity.mCaseData.setIssueSubject(mActivity.getDefaultSubject());
        etDescription = (EditText) viewGroup.findViewById(R.id.qbu_et_submit_ticket_description);
        gridListView = (QBU_NoDividerGridListView) viewGroup.findViewById(R.id.qbu_hglv_submit_ticket_attachment);

        if (pageType == PAGE_TYPE_SUBMIT_TICKET) {
            llEmail.setVisibility(View.VISIBLE);
            llSubject.setVisibility(View.VISIBLE);
        } else {
            llEmail.setVisibility(View.GONE);
            llSubject.setVisibility(View.GONE);
        }

        // Clicks on an item's info area go to AttachmentOnItemInfoClickListener, which asks before
        // deleting.
        helper = new QHL_AttachmentListHelper(mActivity, gridListView, null, new AttachmentOnItemInfoClickListener());

        // The loading indicator stays on while the log is zipped off the main thread. The worker
        // then turns it off and posts the grid refresh, so the log attachment appears without
        // blocking the UI.
        mActivity.nowLoading(true);
        //加入檢查LOG
        new Thread(() -> {
            checkLogFile();
            mActivity.nowLoading(false);
            updateSubmitTicketInfo();
        }).start();

        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }


    //----------------------------------Listeners ---------------------------------------------------
    public class AttachmentOnItemInfoClickListener implements QBU_RecycleView.OnItemInfoClickListener {

        @Override
        public void OnItemInfoClick(int position, View view, Object item) {
            // The cast assumes every bound grid item is a SubmitAttachmentItem.
            final SubmitAttachmentItem attachmentItem = (SubmitAttachmentItem) item;
            showDeleteAttachConfirm(attachmentItem);
        }
    }


    //----------------------------------Public Methods ----------------------------------------------
    public void showDeleteAttachConfirm(final SubmitAttachmentItem item) {

        //在ui thread執行
        if (mActivity != null) {
            // Dialogs must be shown on the UI thread, and this method can be reached from any
            // thread; with no activity attached, nothing is shown.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The confirmation text is followed by the item's fileName on a second
                        // line.
                        String msg = getResources().getString(R.string.confrimDelete) + "\n" +
                                item.fileName;
                        QBU_DialogManagerV2.showAlertDialog3(mActivity, "", msg, 0, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Both removals are needed: attachmentItemList decides what is
                                    // sent, and the helper decides what is shown. setupList then
                                    // redraws the grid.
                                    attachmentItemList.remove(item);
                                    helper.removeAttachment(item);
                                    helper.setupList();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, true, true);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
        }
    }


    public void updateSubmitTicketInfo() {

        // Throws on the calling thread if the fragment has lost its activity. The body runs on the
        // UI thread because it touches views.
        Objects.requireNonNull(mActivity).runOnUiThread(() -> {
            try {
                if(attachmentItemList!=null){
                    // Rebuilds from scratch: reset, then re-add every list item, so repeated calls
                    // do not duplicate entries. setupList runs after each addition.
                    helper.reset();
                    for (SubmitAttachmentItem item : attachmentItemList) {
                        helper.addAttachment(item);
                        helper.setupList();
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        });
    }

    /**
     * The callback runs on a new thread, so createTicket is called off the UI thread and must post
     * its own view work. mCallBack must have been set through setCallBack, or this throws inside
     * the thread.
     */
    public void sendTicket(String caseId, String email, String subject, String content, List<SubmitAttachmentItem> itemList) {
        //do send Ticket
        new Thread(() -> {
            DebugLog.log("sendTicket email = " + email);
            DebugLog.log("sendTicket subject = " + subject);
            DebugLog.log("sendTicket content = " + content);
            DebugLog.log("sendTicket itemList = " + itemList);

            dismissKeyboard();
            mCallBack.createTicket(caseId, email, subject, content, itemList);
        }).start();
    }

    /**
     * Reply counterpart of sendTicket, carrying only the case id, text and attachments, with the
     * same threading and callback rules.
     */
    public void sendReplyRecord(String caseId, String content, List<SubmitAttachmentItem> itemList) {
        new Thread(() -> {
            DebugLog.log("sendReplyRecord caseId = " + caseId);
            DebugLog.log("endReplyRecord content = " + content);
            DebugLog.log("endReplyRecord itemList = " + itemList);
            dismissKeyboard();
            mCallBack.createReplyRecord(caseId, content, itemList);
        }).start();
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    /**
     * Builds a folder path from the app name string, so a name of "X" gives "/X/tmp/". A null
     * context falls back to TEMP_FOLDER_PATH.
     */
    public static String getTempFolderPath(Context context) {
        if (context != null) {
            return "/" + context.getString(R.string.app_name) + "/tmp/";
        }
        return TEMP_FOLDER_PATH;
    }

    public void setCallBack(FragCallBack callBack){
        mCallBack = callBack;
    }

    //---------------------------------Private Methods ---------------------------------------------

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qhl_helpdesk_submit_frag;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            // Clears whatever the menu already holds, so only the ticket actions handled in
            // doOptionsItemSelected are shown.
            menu.clear();
            inflater.inflate(R.menu.qhl_helpdesk_create_ticket_actions, menu);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Each branch forwards to the callback or opens a dialog. The method returns false for
        // every item, handled ones included.
        int id = item.getItemId();
        if (id == R.id.qhl_helpdesk_create_ticket_info) {
            //切換到Environment page
            mCallBack.onGotoEnvironment();
        } else if (id == R.id.qhl_helpdesk_create_ticket_attachment) {
            //show upload dialog (camera, video, sdcard)
            this.showUploadOptionMenu();
        } else if (id == R.id.qhl_helpdesk_create_ticket_send) {
            //Send new Ticket or Response
            try {
                String description = etDescription.getText().toString();
                if (pageType == PAGE_TYPE_SUBMIT_TICKET) {
                    // New tickets go out with an empty case id. Responses use the case id of the
                    // ticket from setTicket; a null ticket throws there, and the catch only logs
                    // it.
                    this.sendTicket("", etEmail.getText().toString(), etSubject.getText().toString(), description, attachmentItemList);

                } else if (pageType == PAGE_TYPE_RESPONSE) {
                    this.sendReplyRecord(ticket.caseId, description, attachmentItemList);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        // Any other page type gets an empty title.
        if (pageType == PAGE_TYPE_SUBMIT_TICKET) {
            return getResources().getString(R.string.qbu_helpdesk_create_support_ticket);
        } else if (pageType == PAGE_TYPE_RESPONSE) {
            return getResources().getString(R.string.qbu_helpdesk_response);
        }

        return "";
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * Reads text safely for the back-press check, returning an empty string when the view or its
     * text is null.
     */
    private String getEditTextString(EditText editText) {
        if (editText == null)
            return "";
        if (editText.getText() == null)
            return "";

        return editText.getText().toString();
    }

    @Override
    public boolean processBackPressed() {

        // Only the new-ticket page asks before leaving, and only when the description or subject
        // holds text; email and attachments are ignored. It returns true after showing the dialog
        // and false otherwise.
        if (pageType == PAGE_TYPE_SUBMIT_TICKET) {
            String description = getEditTextString(etDescription);
            String subject = getEditTextString(etSubject);

            if (!TextUtils.isEmpty(description) || !TextUtils.isEmpty(subject)) {
                String cancelMsg = getString(R.string.qbu_helpdesk_cancel_this_support_ticket);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                alertDialog.setMessage(cancelMsg);
                alertDialog.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mCallBack.onBackToMainPage();
                    }
                });

                alertDialog.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //停留
                    }
                });

                AlertDialog alert = alertDialog.create();
                // Touches outside the dialog do not close it, so the user must choose Yes or No.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Paths are checked in order, and the first oversize file shows the alert and stops the
        // loop. With three picks where the second is 40 MB, the first is added, the alert shows,
        // and the third is never looked at.
        if (requestCode == QCL_FileChooser.REQUEST_CODE_FILE_CHOOSER) { // file chooser result
            try {
                ArrayList<String> pathList = QCL_FileChooser.getInstance().onActivityResult(this.getContext(), requestCode, resultCode, data);
                DebugLog.log("pathList:" + pathList);
                if (pathList != null && !pathList.isEmpty()) {
                    for (String path : pathList) {
                        if (!checkFileSizeValid(path, FILE_UNIT_MB, FILE_LIMIT_MB_QNAP)) {
                            showFileOverLimitAlert();
                            return;
                        }
                        SubmitAttachmentItem item = new SubmitAttachmentItem();
                        // Only filePath is set, parsed from the path string; fileName stays unset
                        // for chooser items.
                        item.filePath = Uri.parse(path);
                        attachmentItemList.add(item);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE || requestCode == REQUEST_CODE_TAKE_VIDEO) {
            try {
                // resultCode is not checked; a capture counts if the target file exists, and
                // otherwise nothing is added. A null outputFilePath throws here and lands in the
                // catch.
                final File photoUploadFile = new File(Objects.requireNonNull(outputFilePath));
                if (photoUploadFile.exists()) {
                    if (!checkFileSizeValid(photoUploadFile.getAbsolutePath(), FILE_UNIT_MB, FILE_LIMIT_MB_QNAP)) {
                        // An oversize capture is deleted from the cache right away, since it will
                        // not be attached.
                        if(!photoUploadFile.delete()){
                            DebugLog.log("Failed to delete temp file: " + photoUploadFile.getAbsolutePath());
                        }
                        showFileOverLimitAlert();
                        return;
                    }
                    SubmitAttachmentItem item = new SubmitAttachmentItem();
                    item.filePath = Uri.parse(photoUploadFile.getAbsolutePath());
                    attachmentItemList.add(item);
                }
            } catch (Exception e) {
                DebugLog.log(e);
                // Cleanup after any failure deletes the temp file if it exists. With a null
                // outputFilePath this throws again and the inner catch logs it.
                try {
                    //do clean-up if fail in Camera usage
                    File photoUploadFile = new File(Objects.requireNonNull(outputFilePath));
                    if (photoUploadFile.exists() && !photoUploadFile.delete()) {
                        DebugLog.log("Failed to delete temp file: " + photoUploadFile.getAbsolutePath());
                    }
                } catch (Exception ex) {
                    DebugLog.log(ex);
                }
            }
        }

    }

    /**
     * Asks the input method service to hide the keyboard for each field's window in turn, so it
     * closes whichever field has focus. Any failure, such as views not yet bound, is only logged.
     */
    private void dismissKeyboard() {
        try {
            InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
            manager.hideSoftInputFromWindow(etSubject.getWindowToken(), 0);
            manager.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void showUploadOptionMenu() {
        try {
            //關閉軟鍵盤
            dismissKeyboard();

            // The order of these three entries must match the indices 0, 1 and 2 in the click
            // handler below.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
            adapter.add("" + getResources().getString(R.string.select_dialog_upload_camera));
            adapter.add("" + getResources().getString(R.string.select_dialog_upload_video_camera));
            adapter.add("" + getResources().getString(R.string.str_local_storage));
            AlertDialog.Builder optionMenuDialog = new AlertDialog.Builder(mActivity);
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            View titleView = inflater.inflate(R.layout.qhl_helpdesk_select_menu_title, null);
            optionMenuDialog.setCustomTitle(titleView);

            optionMenuDialog.setAdapter(adapter, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:// take picture
                            uploadMediaFromCamera(false);
                            break;
                        case 1:// take video
                            uploadMediaFromCamera(true);
                            break;
                        case 2:// upload from sdcard
                            openSDCardInterface();
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = optionMenuDialog.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void uploadMediaFromCamera(final boolean isVideo) {
        try {
            // Permission checks and capture run only when the host is a QBU_Toolbar; for any other
            // host nothing is launched.
            if (mActivity instanceof QBU_Toolbar) {
                QHL_PermissionUtil.checkUploadFromCameraPermission(mActivity, isSuccessful -> {
                    if (isSuccessful) {
                        if (hasCamera()) {
                            Intent intent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
                            // The target file path is reserved in the internal cache before the
                            // camera app starts. The getter returns null when the cache directory
                            // is missing.
                            File photoUploadFile = isVideo ? getVideoCameraUploadFile(mActivity) : getPhotoCameraUploadFile(mActivity);
                            if (photoUploadFile == null) {
                                Toast.makeText(requireContext(), "Error creating attached " + (isVideo ? "video" : "image") + " file", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Stored in the field before launch because onActivityResult needs it
                            // to find the captured file. The intent carries a Uri for the same
                            // file as EXTRA_OUTPUT.
                            outputFilePath = photoUploadFile.getAbsolutePath();
                            Uri fileUri = QCL_Uri.fromFile(photoUploadFile, mActivity, intent);
                            if (TextUtils.isEmpty(outputFilePath) || fileUri == null) {
                                Toast.makeText(requireContext(), "Error creating attached " + (isVideo ? "video" : "image") + " file", Toast.LENGTH_SHORT).show();
                                DebugLog.log("Media pick error");
                            } else {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                // If no app can handle the capture intent, nothing is launched and
                                // no message is shown.
                                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                                    // Started through the activity, with request code 301 for
                                    // video and 201 for a photo.
                                    mActivity.startActivityForResult(intent, isVideo ? REQUEST_CODE_TAKE_VIDEO : REQUEST_CODE_TAKE_PICTURE);
                                }
                            }
                        } else {
                            showNoCameraAlert();
                        }
                    }
                });
            } else {
                hasCamera();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void openSDCardInterface() {
        if (mActivity instanceof QBU_Toolbar) {
            QHL_PermissionUtil.checkOpenSDCardPermission(mActivity, isSuccessful -> {
                // The callback opens the chooser only after the permission check succeeds.
                if (isSuccessful) mCallBack.openChooser();
            });
        }
    }

    public static File getVideoCameraUploadFile(Context context) {
        return getCameraUploadFile(context, "mp4");
    }

    public static File getPhotoCameraUploadFile(Context context) {
        return getCameraUploadFile(context, "jpg");
    }

    /**
     * Returns a File for a not-yet-created file in the internal cache folder "ticket_temp". The
     * name is the current time plus the suffix, in the form yyyy-MM-dd HH.mm.ss.mp4, with dots in
     * the time part. It returns null when context is null or the cache directory does not exist,
     * and two calls within the same second yield the same name.
     */
    public  static File getCameraUploadFile(Context context, String suffix) {
        if (context != null) {
            File cacheDir = QCL_StorageUtils.getInternalCacheDir(context, "ticket_temp");
            if (cacheDir != null && cacheDir.exists()) {
                File destDir = new QCL_File(context, cacheDir.getAbsolutePath());
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                SimpleDateFormat curTimeFormat = new SimpleDateFormat(TIME_FORMATE, Locale.TAIWAN);
                String destPath = curTimeFormat.format(new Date()) + "." + suffix;
                DebugLog.log("destPath: " + destPath);
                File photoUploadFile = new QCL_File(context, destDir + "/" + destPath);
                DebugLog.log("getPhotoameraUploadFile" + "photoUploadFile.getAbsolutePath(): " + photoUploadFile.getAbsolutePath() + " photoUploadFile.getPath(): " + photoUploadFile.getPath());

                return photoUploadFile;
            }
        }
        return null;
    }


    /**
     * Assembles appName-appVersion-manufacturer.model-release-Log.zip. For example, "H", "2.1",
     * "M", "A1" and "13" give "H-2.1-M.A1-13-Log.zip". The case data's app version is preferred
     * over the package versionName, and any failure returns an empty name.
     */
    private String getLogFileName() {
        try {
            PackageInfo pInfo = Objects.requireNonNull(mActivity).getPackageManager().getPackageInfo(Objects.requireNonNull(mActivity).getPackageName(), 0);
            String appName = getString(Objects.requireNonNull(mActivity).getApplicationInfo().labelRes);
            String appVersion = mActivity.mCaseData.getAppNameVersion() != null ? mActivity.mCaseData.getAppNameVersion() : pInfo.versionName;
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String version = Build.VERSION.RELEASE;
            String logName = appName + "-" + appVersion + "-" + manufacturer + "." + model + "-" + version + "-" + "Log.zip";
            return logName;
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return "";
    }

    /**
     * Runs on the worker thread started in init. It recreates the list if it is null, then appends
     * one item holding the zip Uri and a readable name.
     */
    private void checkLogFile() {
        if (!isInitialCheckLog) {
            try {
                if (attachmentItemList == null) {
                    attachmentItemList = new ArrayList<>();
                }
                Uri logUri = LogReporter.zipLogger(mActivity);
                if (logUri != null) {
                    SubmitAttachmentItem item = new SubmitAttachmentItem();
                    item.fileName = getLogFileName();
                    item.filePath = logUri;
                    attachmentItemList.add(item);
                    isInitialCheckLog = true;
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Uses File.length(), which is 0 for a missing file, so such a path passes. For example,
     * 36,700,159 bytes passes and 36,700,160 does not.
     */
    private boolean checkFileSizeValid(String path, long unit, long limitMb) {
        File file = new File(path);
        long fileSize = file.length();
        if (fileSize < (limitMb * unit)) {
            return true;
        }
        return false;
    }

    public boolean hasCamera() {
        // True when either a front or a back camera is reported.
        return QCL_CameraConfigurationManager.checkFrontFacingCameraExist() || QCL_CameraConfigurationManager.checkBackFacingCameraExist();
    }

    public void showNoCameraAlert() {
        // Not cancelable, so only the confirm button closes it.
        new AlertDialog.Builder(mActivity)
                .setCancelable(false)
                .setTitle(R.string.warning)
                .setMessage(R.string.no_camera_device)
                .setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public void showFileOverLimitAlert() {
        //在ui thread執行
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces every occurrence of "20" in the message with the limit value 35.
                    String msg = getResources().getString(R.string.over20m);
                    msg = msg.replace("20", "" + FILE_LIMIT_MB_QNAP);

                    mActivity.showConfirmDialog(msg, null, false);
                }
            });
        }
    }


    /**
     * Host hooks: the fragment never uploads or navigates on its own. createTicket and
     * createReplyRecord are called from a background thread; onBackToMainPage and
     * onGotoEnvironment come from dialog or menu clicks.
     */
    public interface FragCallBack{
        void onBackToMainPage();
        void onGotoEnvironment();
        void openChooser();
        void createTicket(String caseId, String email, String subject, String content, List<SubmitAttachmentItem> itemList);
        void createReplyRecord(String caseId, String content, List<SubmitAttachmentItem> itemList);
    }
}
