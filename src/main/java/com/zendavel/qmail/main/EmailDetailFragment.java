/*
 * Shows one mail message: its header fields, its recipients, its body in a WebView and its
 * attachments. Reply, reply-all, forward and draft editing hand the entry to a
 * ComposeEmailFragment through the host's FragmentCallback. The body is requested from
 * QmailServiceManager either during init, when the load flag is set, or later through
 * refreshFragment; its listener decrypts, rewrites and loads the HTML on the UI thread. Attachment
 * lists arrive through a second listener that keeps the last result and decides whether to rebuild
 * or reopen the attachment dialog. Downloads pass a permission callback and then run either as
 * DownloadFile tasks or as a DownloadTask into the app cache that opens the file when done.
 */
package com.zendavel.qmail.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailInfo;
import com.zendavel.qmail.R;
import com.zendavel.qmail.adapter.AttachmentListAdapter;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.ConnectionHelper;
import com.zendavel.qmail.common.DownloadFile;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.common.PermissionCallback;
import com.zendavel.qmail.commonbase.FragmentCallback;
import com.zendavel.qmail.downloadfoldermanager.BaseFileListFragment;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openintents.filemanager.util.CommonUtils;

public class EmailDetailFragment extends BaseFileListFragment {
    /**
     * Order values given to the reply popup's items; onMenuItemClick switches on getOrder(), so
     * these must match the order arguments passed to add() in showRelyOptionsMenu.
     */
    private static final int ACTION_EMAIL_REPLY = 0;
    private static final int ACTION_EMAIL_REPLY_ALL = 1;
    private static final int ACTION_EMAIL_REPLY_FORWARD = 2;
    private Activity mActivity = null;
    private FragmentCallback mFragmentCallback = null;
    /**
     * Server taken from the host activity; it is set in init only when getServer() is non-null,
     * and refreshFragment and getFilePath read its unique ID.
     */
    protected QCL_Server mSelServer = null;
    protected MailStationAPI mMailStationAPI = null;
    /**
     * Session acquired in the content listener and in the background download task;
     * replaceMailContent and the SSL host check read it, so it stays null until one of those has
     * run.
     */
    protected QCL_Session mSession = null;
    /**
     * Passed to every download URL build and transfer; it is reset before each use so that an
     * earlier cancellation does not stop the next request.
     */
    protected QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    protected QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    private TextView sender, subject, date;
    private ImageView reply,menu, downloadAttachment, replyAll, editDraft;
    private WebView webview;
    /**
     * String received by the content listener; it is forwarded unchanged to ComposeEmailFragment
     * under "content_url" and stays empty until the first content result arrives.
     */
    private String contentURL = "";
    /**
     * Last attachment result shown. Each new result is compared with it to decide whether the
     * dialog must be rebuilt. It is set to null when the dialog is cancelled and when a
     * download-all starts or is refused, which forces a rebuild next time.
     */
    private MMSMailAttachmentInfo catchMailAttachmentInfo = null;
    private ProgressBar webviewProgressBar;
    private LinearLayout containerEmailDetails;
    /**
     * Account ID used for server queries and download URLs. It is read in init from the same
     * preference key as mAccountID, which onCreate sets and which keys cache updates and the
     * account lookup.
     */
    int accountID = 0;
    private String folderName = "";
    /**
     * Attachments selected for download; the download-all button and downloadSingleAttachment fill
     * it before the permission callbacks read it.
     */
    private ArrayList<MMSMailAttachmentEntry> mAttachmentList;
    TextView textViewCC, textViewFrom, textViewBCC, textViewDate, textViewTO;
    private TextView textViewViewDetails, textViewHideDetails;
    private Fragment mFragment = this;
    ViewGroup viewGroupMain = null;
    /**
     * Entry displayed. newInstance sets it through setInitData, not through the arguments bundle;
     * the header, body, reply and download code all read it, and init skips content setup when it
     * is null.
     */
    public MMSMailEntry mMailEntry = null;
    /**
     * When true, init starts loading the body at once; otherwise the body loads only when
     * refreshFragment is called.
     */
    private boolean mIsLoadData = false;
    private int mPosition = 0;
    private Context mContext;
    private int mAccountID;
    /**
     * Attachment dialog currently built. It is reused when a new result matches the cache, and it
     * is dismissed and cleared before a single download or a view.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Set when the attachment button starts a query and cleared by the dialog's dismiss listener,
     * so an unchanged result reopens the dialog only after the user asked for it.
     */
    private boolean mIsShowAttachmentDialog = false;
    /**
     * Controls the attachment query; it is reset before each query and cancelled when the dialog
     * is cancelled or when a download-all proceeds.
     */
    protected QtsHttpCancelController mAttachedCommandResultController = new QtsHttpCancelController();
    /**
     * True when the entry's folder is a drafts folder; init sets it and doPrepareOptionsMenu uses
     * it to show the edit-draft item.
     */
    private boolean isDraft = false;
    private long downloadRef;
    private MMSMailInfo item1;
    /**
     * Cache download started by downloadAndViewFile; the progress dialog's cancel listener cancels
     * it.
     */
    DownloadTask downloadTask = null;
    ProgressDialog mProgressDialog;
    /**
     * Attachment waiting for the single-file permission callback, which starts the download after
     * the permission result instead of inside downloadSingleFile.
     */
    private MMSMailAttachmentEntry mDownloadSingleFileMailEntry = null;
    /**
     * Builds the fragment for list position fragPosition and takes the entry from
     * CommonResource.getListItem at that same position; the data goes into fields, so a fragment
     * created without this factory has a null mMailEntry.
     */
    public static EmailDetailFragment newInstance(int fragPosition, boolean isLoadData) {
        EmailDetailFragment fragment = new EmailDetailFragment();
        fragment.setInitData(fragPosition, isLoadData, CommonResource.getListItem(fragPosition));
        return fragment;
    }

    public int getFragmentPosition() {
        return mPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        getArguments();
        folderName = CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_SELECTED_FOLDER_NAME);
        // The account ID from preferences keys the seen-state cache update and the account lookup
        // for the drafts folder in init.
        mAccountID = CommonUtils.getSharedPreferenceIntValue(mContext, SystemConfig.KEY_ACCOUNT_ID);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is null when no download was ever requested.
        if(mAttachmentList!=null) {
            mAttachmentList.clear();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.email_detail_fragment;
    }

    /**
     * Asks QmailServiceManager for this entry's body by uid and folder with the query-time
     * accountID. The result arrives in mIQmailContentListener, so this returns before anything is
     * shown. accountID is set near the end of init, so a call before init passes 0.
     */
    private void prepareDisplayContent() {
        QmailServiceManager.getInstance(mContext).queryMailContent(mMailEntry.getUid(), accountID, SystemConfig.EMAIL_CONTENT_MIMETYPE, SystemConfig.EMAIL_CONTENT_SEEN, mMailEntry.getFolder(), mIQmailContentListener);
    }

    /**
     * Reloads the body. The first time an unread entry is viewed, it also marks the entry seen in
     * memory and in the cache database (is_seen = 1), keyed by uid, account, folder, server and
     * zone type, and then passes the entry to insertNoNetworkProcessItem. mSelServer must be
     * non-null here, because its unique ID is part of the cache key.
     */
    public void refreshFragment() {
        prepareDisplayContent();
        if (!mMailEntry.isSeen()) {
            mMailEntry.setIsSeen(true);
            ContentValues cv = new ContentValues();
            cv.put("is_seen", 1);
            QCL_QMailCacheDatabaseManager mailCache = new QCL_QMailCacheDatabaseManager(mContext);
            mailCache.updateMailItem(cv, mMailEntry.getUid(), mAccountID, mMailEntry.getFolder(), mSelServer.getUniqueID(), CommonResource.getCurrentZoneType(mContext));
            QmailServiceManager.getInstance(mContext).insertNoNetworkProcessItem(mMailEntry, mAccountID, mMailEntry.getFolder());
            // The slide menu count is updated only for zone type 0, and the host must be a
            // MainNavigationDrawerActivity for the cast.
            if (CommonResource.getCurrentZoneType(EmailDetailFragment.this.getActivity()) == 0) {
                ((MainNavigationDrawerActivity) mActivity).updateSlideMenuUnreadCount(-1, -1);
            }
        }
    }

    private void setInitData(int position, boolean isLoadData, MMSMailEntry mMailEntry) {
        mPosition = position;
        mIsLoadData = isLoadData;
        this.mMailEntry = mMailEntry;
    }

    /**
     * Binds the views, configures the WebView and the listeners, and fills the header from
     * mMailEntry. Any exception inside is logged and init still returns true, so a partly filled
     * view can be shown.
     */
    @Override
    protected boolean init(ViewGroup viewGroup) {
        try {
            mActivity = getActivity();

            viewGroupMain = viewGroup;
            // A click listener makes the root view clickable, so taps on empty areas are consumed
            // here instead of reaching views behind this fragment.
            viewGroupMain.setOnClickListener(doNothingOnClickListener);

            sender = (TextView) viewGroupMain.findViewById(R.id.textView_sender);
            subject = (TextView) viewGroupMain.findViewById(R.id.textView_subject);
            date = (TextView) viewGroupMain.findViewById(R.id.textView_date);
            reply = (ImageView) viewGroupMain.findViewById(R.id.reply);
            replyAll = viewGroupMain.findViewById(R.id.reply_all);
            webview = (WebView) viewGroupMain.findViewById(R.id.webview);
            downloadAttachment = (ImageView) viewGroupMain.findViewById(R.id.button_attachment);
            webviewProgressBar = (ProgressBar) viewGroupMain.findViewById(R.id.progressBar);
            containerEmailDetails = (LinearLayout) viewGroupMain.findViewById(R.id.container_details);
            textViewFrom = viewGroupMain.findViewById(R.id.textView_from_email);
            textViewTO = viewGroupMain.findViewById(R.id.textView_email_recipient);
            textViewCC = viewGroupMain.findViewById(R.id.textView_email_cc);
            textViewBCC = viewGroupMain.findViewById(R.id.textView_email_bcc);
            textViewDate = viewGroupMain.findViewById(R.id.textView_email_date);
            textViewViewDetails = viewGroupMain.findViewById(R.id.textview_view_details);
            textViewHideDetails = viewGroupMain.findViewById(R.id.textview_hide_details);
            editDraft = viewGroupMain.findViewById(R.id.button_edit_draft);
            // Long To and CC lists, which getFormattedEmailIds puts one address per line, scroll
            // inside their text views.
            textViewCC.setMovementMethod(new ScrollingMovementMethod());
            textViewTO.setMovementMethod(new ScrollingMovementMethod());

            // One progress dialog is shared by all DownloadTask runs; cancelling it cancels the
            // current task through the listener set in setListeners.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);

            // The WebView client and the click handlers are installed before any content load
            // starts below.
            setWebviewSettings();
            setListeners();
            if (mMailEntry != null) {
                // The assignment inside the condition creates mMailStationAPI only when the
                // activity has a server; the download code checks it against null or catches the
                // failure.
                if ((mSelServer = ((MainNavigationDrawerActivity) getActivity()).getServer()) != null) {
                    mMailStationAPI = new MailStationAPI(mContext, mSelServer);
                }
                sender.setText(CommonUtils.formatName(mMailEntry.getFrom()));
                subject.setText(mMailEntry.getSubject());
                date.setText(CommonUtils.getDate(mContext, mMailEntry.getTimeStamp()));

                // The attachment button keeps its layout visibility unless the entry reports
                // attachments.
                if (mMailEntry.isHasAttachment()) {
                    viewGroupMain.findViewById(R.id.button_attachment).setVisibility(View.VISIBLE);
                }
                // An empty CC or BCC hides its whole row; a non-empty value is shown one address
                // per line.
                if (TextUtils.isEmpty(mMailEntry.getCc())) {
                    viewGroupMain.findViewById(R.id.container_details_cc).setVisibility(View.GONE);
                } else {
                    viewGroupMain.findViewById(R.id.container_details_cc).setVisibility(View.VISIBLE);
                    textViewCC.setText(getFormattedEmailIds(mMailEntry.getCc()));
                    DebugLog.log("Formatted String : " + getFormattedEmailIds(mMailEntry.getCc()));
                }
                if (TextUtils.isEmpty(mMailEntry.getBcc())) {
                    viewGroupMain.findViewById(R.id.container_details_bcc).setVisibility(View.GONE);
                } else {
                    viewGroupMain.findViewById(R.id.container_details_bcc).setVisibility(View.VISIBLE);
                    textViewBCC.setText(getFormattedEmailIds(mMailEntry.getBcc()));
                }
                textViewFrom.setText(mMailEntry.getFrom());
                // An empty To hides its row; no branch shows it again, so a non-empty To relies on
                // the layout's default visibility.
                if (TextUtils.isEmpty(mMailEntry.getTo())) {
                    viewGroupMain.findViewById(R.id.container_details_to).setVisibility(View.GONE);
                } else {
                    textViewTO.setText(getFormattedEmailIds(mMailEntry.getTo()));
                }
                MMSMailAccountEntry accountInfo = null;
                String draftFolderName = null;
                // Finds the account matching mAccountID to read its special drafts folder name. If
                // no account matches, accountInfo stays null and the resulting exception is
                // caught, like any failure reading the list, and "Drafts" is used instead.
                try {
                    ArrayList<MMSMailAccountEntry> accountList = ((MainNavigationDrawerActivity) mActivity).getMailAccountInfoList().getAccountList();
                    for (int i = 0; i < accountList.size(); i++) {
                        if (accountList.get(i).getAccountID() == mAccountID) {
                            accountInfo = accountList.get(i);
                            break;
                        }
                    }
                    draftFolderName = accountInfo.getSpecialFolderName("drafts_mbox");
                } catch (Exception e) {
                    DebugLog.log(e);
                    draftFolderName = "Drafts";
                }

                // The folder is compared ignoring case, so "DRAFTS", "draft" or the account's own
                // drafts folder name all mark the entry as a draft.
                if (mMailEntry.getFolder().equalsIgnoreCase("Drafts") || mMailEntry.getFolder().equalsIgnoreCase("Draft") || mMailEntry.getFolder().equalsIgnoreCase(draftFolderName)) {
                    isDraft = true;
                    reply.setVisibility(View.GONE);
                    // Drafts show a red label instead of the sender and no reply button; editing
                    // goes through the edit-draft button or menu item.
                    sender.setText(getString(R.string.str_drafts));
                    sender.setTextColor(getResources().getColor(R.color.color_red));
                }
                textViewDate.setText(CommonUtils.getDetailDate(mContext, mMailEntry.getTimeStamp()));
                // accountID is read only here, and prepareDisplayContent needs it, so this must
                // stay before that call.
                accountID = CommonUtils.getSharedPreferenceIntValue(mContext, SystemConfig.KEY_ACCOUNT_ID);
                if (mIsLoadData) {
                    prepareDisplayContent();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }


        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration configuration) {

    }

    @Override
    protected void deinit() {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first keeps items from an earlier inflation from staying alongside this
        // fragment's menu.
        menu.clear();
        menuInflater.inflate(R.menu.menu_email_detail_fragment, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // The edit-draft item is visible only for drafts; a null item, when the menu lacks it, is
        // skipped.
        MenuItem item = menu.findItem(R.id.action_edit_draft);
        if (item != null)
            item.setVisible(isDraft);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_edit_draft) {
            DebugLog.log("Delete selected");
            // Editing a draft needs a connection. ACTION_INTENT is a static field on
            // ComposeEmailFragment shared by all instances; it is set to 3 here, the same value
            // the edit-draft button uses, before the new fragment is switched in.
            if (ConnectionHelper.isConnected(mContext)) {
                ComposeEmailFragment.ACTION_INTENT = 3;
                ComposeEmailFragment composeEmailFragment = new ComposeEmailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(SystemConfig.EMAIL_OBJECT, getEmailObject());
                bundle.putString("content_url", contentURL);
                bundle.putBoolean("reply_all", false);
                composeEmailFragment.setArguments(bundle);
                mFragmentCallback.onSwitchChildFragment(composeEmailFragment);
            } else {
                showConnectionToast();
            }
            return true;
        }
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return "";
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure that container activity implement the callback interface
        try {
            // The host must implement FragmentCallback, because every compose action switches
            // fragments through it; any other host fails here with a ClassCastException.
            mFragmentCallback = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentCallback = null; // => avoid leaking
    }

    private void setWebviewSettings() {
        // clearCache(true) also removes disk-cached files. After that, LOAD_CACHE_ELSE_NETWORK
        // prefers cached resources over the network for this view.
        webview.clearCache(true);
        webview.setFocusable(true);
        webview.setFocusableInTouchMode(true);
        webview.getSettings().setJavaScriptEnabled(false);// Mail content is displayed without running scripts
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        WebView.enableSlowWholeDocumentDraw();
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        // Overview mode with a wide viewport zooms out so wide HTML mail fits the screen width;
        // the viewport tag that the content listener injects sets the initial scale.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        // MyWebViewClient sends links outside the app and shows or hides the progress bar while
        // pages load.
        webview.setWebViewClient(new MyWebViewClient());
        webview.setBackgroundColor(Color.TRANSPARENT);
        // Pinch zoom works through the built-in controls while their on-screen buttons stay
        // hidden.
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
    }

    private void setListeners() {
        // Reply opens a popup with reply, forward and, when there are several recipients,
        // reply-all.
        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRelyOptionsMenu(view);
            }
        });

        downloadAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // True when no dialog exists or the existing one is not showing, so taps while the
                // dialog is open are ignored.
                if ((mAlertDialog == null) || (!(mAlertDialog != null && mAlertDialog.isShowing()))) {
                    if (mMailEntry != null) {
                        // The controller is reset so a cancel from the last dialog does not stop
                        // this query; the flag then tells the attachment listener that the user
                        // asked to see the dialog.
                        mAttachedCommandResultController.reset();
                        QmailServiceManager.getInstance(mContext)
                                .queryMailAttachment(mMailEntry.getUid(), accountID, mMailEntry.getFolder(),
                                        mIQmailAttachmentListener, mAttachedCommandResultController);
                        mIsShowAttachmentDialog = true;
                    }
                }
            }
        });
        replyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reply-all button uses the same compose mode as reply, 1, and sets reply_all
                // to true; forward below uses mode 2.
                ComposeEmailFragment.ACTION_INTENT = 1;
                ComposeEmailFragment composeEmailFragment = new ComposeEmailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(SystemConfig.EMAIL_OBJECT, getEmailObject());
                bundle.putString("content_url", contentURL);
                bundle.putBoolean("reply_all", true);
                composeEmailFragment.setArguments(bundle);
                mFragmentCallback.onSwitchChildFragment(composeEmailFragment);
            }
        });
        textViewViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailDetailView();
            }
        });

        textViewHideDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEmailDetailView();
            }
        });

        viewGroupMain.findViewById(R.id.button_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComposeEmailFragment.ACTION_INTENT = 2;
                ComposeEmailFragment composeEmailFragment = new ComposeEmailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(SystemConfig.EMAIL_OBJECT, getEmailObject());
                bundle.putString("content_url", contentURL);
                bundle.putBoolean("reply_all", false);
                composeEmailFragment.setArguments(bundle);
                mFragmentCallback.onSwitchChildFragment(composeEmailFragment);
            }
        });

        // Performs the same handoff as the edit-draft menu item in doOptionsItemSelected.
        editDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConnectionHelper.isConnected(mContext)) {
                    ComposeEmailFragment.ACTION_INTENT = 3;
                    ComposeEmailFragment composeEmailFragment = new ComposeEmailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(SystemConfig.EMAIL_OBJECT, getEmailObject());
                    bundle.putString("content_url", contentURL);
                    bundle.putBoolean("reply_all", false);
                    composeEmailFragment.setArguments(bundle);
                    mFragmentCallback.onSwitchChildFragment(composeEmailFragment);
                } else {
                    if(isAdded())
                        showConnectionToast();
                }
            }
        });

        // Cancelling the shared progress dialog with back cancels the running DownloadTask with
        // interruption; its onCancelled then releases the wake lock.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadTask != null)
                    downloadTask.cancel(true);
            }
        });
    }

    /**
     * Every item shares the clicked view's ID, so the order argument (0 reply, 1 reply-all, 2
     * forward) is what identifies it in the click handler. Reply-all is added only when CC is
     * non-empty or CommonUtils.isMultipleRecipients reports several To addresses; one To address
     * and no CC gives a menu with reply and forward only.
     */
    private void showRelyOptionsMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenu().add(Menu.NONE, v.getId(), 0, getString(R.string.action_reply));
        popup.getMenu().add(Menu.NONE, v.getId(), 2, getString(R.string.title_email_forward));
        if (!(getEmailObject().getCc().isEmpty())) {
            popup.getMenu().add(Menu.NONE, v.getId(), 1, getString(R.string.action_reply_all));
        } else {
            if (CommonUtils.isMultipleRecipients(getEmailObject().getTo())) {
                popup.getMenu().add(Menu.NONE, v.getId(), 1, getString(R.string.action_reply_all));
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ComposeEmailFragment composeEmailFragment = new ComposeEmailFragment();
                Bundle bundle = new Bundle();
                // getOrder() returns the order passed to add(), which matches the ACTION_EMAIL_
                // constants.
                int id = item.getOrder();
                switch (id) {
                    // Each action checks the connection before switching and otherwise shows the
                    // no-connection toast; a fresh fragment and bundle are created on every click.
                    case ACTION_EMAIL_REPLY:
                        if (ConnectionHelper.isConnected(mContext)) {
                            ComposeEmailFragment.ACTION_INTENT = 1;
                            bundle.putSerializable(SystemConfig.EMAIL_OBJECT, getEmailObject());
                            bundle.putString("content_url", contentURL);
                            bundle.putBoolean("reply_all", false);
                            composeEmailFragment.setArguments(bundle);
                            mFragmentCallback.onSwitchChildFragment(composeEmailFragment);
                        } else {
                            showConnectionToast();
                        }
                        break;
                    case ACTION_EMAIL_REPLY_ALL:

                        if (ConnectionHelper.isConnected(mContext)) {
                            ComposeEmailFragment.ACTION_INTENT = 1;
                            bundle.putSerializable(SystemConfig.EMAIL_OBJECT, getEmailObject());
                            bundle.putString("content_url", contentURL);
                            bundle.putBoolean("reply_all", true);
                            composeEmailFragment.setArguments(bundle);
                            mFragmentCallback.onSwitchChildFragment(composeEmailFragment);
                        } else {
                            showConnectionToast();
                        }
                        break;
                    case ACTION_EMAIL_REPLY_FORWARD:
                        if (ConnectionHelper.isConnected(mContext)) {
                            ComposeEmailFragment.ACTION_INTENT = 2;
                            bundle.putSerializable(SystemConfig.EMAIL_OBJECT, getEmailObject());
                            bundle.putString("content_url", contentURL);
                            bundle.putBoolean("reply_all", false);
                            composeEmailFragment.setArguments(bundle);
                            mFragmentCallback.onSwitchChildFragment(composeEmailFragment);
                        } else {
                            showConnectionToast();
                        }
                        break;
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Expands the recipients and the full date, hiding the short date while the details are open.
     */
    private void showEmailDetailView() {
        containerEmailDetails.setVisibility(View.VISIBLE);
        textViewViewDetails.setVisibility(View.GONE);
        date.setVisibility(View.GONE);
        textViewHideDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only while the details are open, so a repeated hide leaves the view as it is.
     */
    private void hideEmailDetailView() {
        if (containerEmailDetails.getVisibility() == View.VISIBLE) {
            containerEmailDetails.setVisibility(View.GONE);
            textViewViewDetails.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            textViewHideDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps navigation out of the mail WebView: links open in other apps, and page load state
     * drives webviewProgressBar.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Whenever it completes it returns true, so the WebView never navigates away from the mail
         * body, and null or empty URLs are ignored. A non-empty URL goes first to the stock
         * browser component; if starting that throws, for example because the component is absent,
         * a plain ACTION_VIEW intent lets the system choose a handler.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url != null && !url.isEmpty()) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                } catch (Exception e) {
                    e.printStackTrace();
                    //open in any of the available browser.
                    Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i1);
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webviewProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webviewProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError er) {
            try {
                QCL_Server server = ((MainNavigationDrawerActivity) EmailDetailFragment.this.getActivity()).getServer();
                // The accepted certificate is the NAS's, so only its own host proceeds unasked.
                if (server != null && server.isSslCertificatePass() && mSession != null
                        && mSession.getServerHost().equals(Uri.parse(er.getUrl()).getHost())) {
                    handler.proceed();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.cannot_confirm_address_is_secure);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the host check itself throws, for example on the activity cast, the load is
                // cancelled.
                handler.cancel();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            DebugLog.log("Webview load error : " + error);
            // Only a main-frame failure is reported to the user, and only while attached, since
            // getString needs the fragment; a failed image or other subresource is just logged.
            if (request.isForMainFrame() && EmailDetailFragment.this.isAdded()) {
                Toast.makeText(mContext, getString(R.string.alert_load_email), Toast.LENGTH_LONG).show();
            }

        }
    }

    private MMSMailEntry getEmailObject() {
        return mMailEntry;
    }

    /**
     * Receives the body query result. onTaskComplete acquires the session on the thread it is
     * called on, then posts the HTML work to the UI thread, where the WebView must be used.
     */
    private IQmailServiceListener mIQmailContentListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskComplete(boolean success, Object listItem, int command, int itemListSize) {
            // A session is acquired only when the server is reachable; replaceMailContent then
            // rewrites the decrypted HTML with it, while offline the decrypted content is shown
            // without that rewrite.
            if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                mSession = QBW_SessionManager.getSingletonObject().
                        acquireSession(mSelServer, mCommandResultController);
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result is kept as contentURL for the compose actions and decrypted into
                    // the HTML to show.
                    contentURL = (String) listItem;
                    String url = CommonResource.getDecryptedMailContent(mContext, contentURL);
                    if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) {
                        url = CommonResource.replaceMailContent(mSession, url);
                    }
                    // A viewport tag is added only when the mail has none, and only by replacing
                    // an exact "<head>"; a head tag with attributes, or no head at all, leaves the
                    // HTML unchanged.
                    if (!url.contains("<meta name=\"viewport\"")) {
                        url = url.replace("<head>", "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=0.75, user-scalable=1;\">");
                    }
                    // A null base URL loads the string as UTF-8 HTML data.
                    webview.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);

                }
            });
        }

        // Progress goes to the host activity's progress dialog; nothing is shown before init has
        // set mActivity.
        @Override
        public void onTaskProgress(int progress) {
            if (EmailDetailFragment.this.mActivity != null)
                ((MainNavigationDrawerActivity) mActivity).showProgressDialog(progress);
        }

        @Override
        public void onTaskInterrupted(String msg) {

        }
    };
    /**
     * Receives attachment lists. A null result is ignored; otherwise the comparison with
     * catchMailAttachmentInfo and all dialog work run on the UI thread.
     */
    private IQmailServiceListener mIQmailAttachmentListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskProgress(int progress) {
            if (EmailDetailFragment.this.mActivity != null)
                ((MainNavigationDrawerActivity) mActivity).showProgressDialog(progress);
        }

        @Override
        public void onTaskComplete(boolean success, Object listItem, int command, int itemListSize) {
            if (listItem == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MMSMailAttachmentInfo mailAttachmentInfo = (MMSMailAttachmentInfo) listItem;
                    ArrayList<MMSMailAttachmentEntry> mailAttachmentEntry = mailAttachmentInfo.getMailList();
                    // An empty or missing list is treated as a failure and shown as the generic
                    // error toast.
                    if (mailAttachmentEntry != null && mailAttachmentEntry.size() > 0) {
                        // The first result is compared with a newly created info object, whose
                        // total and list are the MMSMailAttachmentInfo defaults.
                        if (catchMailAttachmentInfo == null) {
                            catchMailAttachmentInfo = new MMSMailAttachmentInfo();
                        }
                        // A result counts as unchanged when its total equals the cached total and
                        // each new entry's mime ID appears in the cached list. Cached IDs {2, 3}
                        // with total 2 and a new list {3, 2} with total 2 give count 2, which is
                        // equal; a new list {2, 4} gives count 1 and a rebuilt dialog.
                        boolean isEquals = false;
                        if (catchMailAttachmentInfo != null) {
                            if (catchMailAttachmentInfo.getTotal() == mailAttachmentInfo.getTotal()) {
                                ArrayList<MMSMailAttachmentEntry> catchMailAttachmentEntry = catchMailAttachmentInfo.getMailList();
                                int count = 0;
                                for (int i = 0; i < mailAttachmentEntry.size(); i++) {
                                    int dataID = mailAttachmentEntry.get(i).getMimeID();
                                    for (int j = 0; j < catchMailAttachmentEntry.size(); j++) {
                                        if (dataID == catchMailAttachmentEntry.get(j).getMimeID()) {
                                            count++;
                                            break;
                                        }
                                    }
                                }
                                if (count == mailAttachmentEntry.size()) {
                                    isEquals = true;
                                }
                            }
                        }

                        // A changed result replaces any showing dialog with one built from the new
                        // list. An unchanged result opens a dialog only when
                        // mIsShowAttachmentDialog is set, creating one if none exists or reshowing
                        // the hidden one.
                        if (catchMailAttachmentInfo != null && !isEquals) {
                            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                mAlertDialog.dismiss();
                            }
                            mAlertDialog = showAttachmentDialog(mailAttachmentEntry);
                        } else {
                            if (mIsShowAttachmentDialog) {
                                if (mAlertDialog == null) {
                                    mAlertDialog = showAttachmentDialog(mailAttachmentEntry);
                                } else if (!mAlertDialog.isShowing()) {
                                    mAlertDialog.show();
                                }
                            }
                        }
                        // The cache is updated after the decision, so the next result is compared
                        // with this one.
                        if (catchMailAttachmentInfo != null) {
                            catchMailAttachmentInfo.setTotal(mailAttachmentInfo.getTotal());
                            catchMailAttachmentInfo.setMailList(mailAttachmentInfo.getMailList());
                        }
                    } else {
                        Toast.makeText(mContext, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onTaskInterrupted(String msg) {

        }
    };

    /**
     * Builds and shows the attachment dialog for attachmentList and returns it. When the fragment
     * is detached it returns null, callers store that null, and a later result builds a new
     * dialog.
     */
    private AlertDialog showAttachmentDialog(final ArrayList<MMSMailAttachmentEntry> attachmentList) {
        if (!this.isAdded()) {
            return null;
        }
        AlertDialog alertDialog;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View attachmentLayout = inflater.inflate(R.layout.attachment_dialogue, null);
        ListView attachmentListView = (ListView) attachmentLayout.findViewById(R.id.attachment_listview);
        attachmentListView.setAdapter(new AttachmentListAdapter(mContext, attachmentList, false, mFragment));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setCancelable(true).setView(attachmentLayout);

        dialogBuilder.setPositiveButton(getString(R.string.action_download_all), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Download-all stores the list for mDynamicPermissionCallback, which reads
                // mAttachmentList instead of a parameter. From Android 13 (Tiramisu) the callback
                // is called directly as granted; earlier versions go through
                // checkStoragePermission, which reports to the same callback.
                if (mActivity != null && mActivity instanceof QBU_Toolbar) {
                    mAttachmentList = attachmentList;
                    if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                        mDynamicPermissionCallback.getPermissionStatus(true);
                    } else {
                        CommonResource.checkStoragePermission(mActivity, mDynamicPermissionCallback);
                        dialog.dismiss();
                    }
                }
            }
        });

        // Cancel clears the cache and cancels the attachment query, so the next button tap
        // rebuilds the dialog from a fresh result.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                catchMailAttachmentInfo = null;
                mAttachedCommandResultController.setCancel();
            }
        });
        // Fires on every dismissal, including the ones done in code before a download, so an
        // unchanged result does not reopen the dialog until the attachment button is tapped again.
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsShowAttachmentDialog = false;
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
        // The cancel listener, attached after show(), handles back-press cancellation: it clears
        // the cache, cancels the query and forgets the dialog so that a new one is built.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                catchMailAttachmentInfo = null;
                mAttachedCommandResultController.setCancel();
                mAlertDialog = null;
            }
        });
        return alertDialog;
    }

    /**
     * Runs after the storage permission check for download-all; nothing happens when permission is
     * refused.
     */
    public PermissionCallback mDynamicPermissionCallback = new PermissionCallback() {
        @Override
        public void getPermissionStatus(boolean isAllowPermission) {

            if (isAllowPermission) {
                // Offline, the download is abandoned and the attachment query cancelled, so the
                // next attachment tap starts from an empty cache.
                if (!ConnectionHelper.isConnected(mContext)) {
                    showConnectionToast();
                    catchMailAttachmentInfo = null;
                    mAttachedCommandResultController.setCancel();
                    return;
                }

                // From Android 11 (API R) the download folder must be usable. When
                // existsAndPermission() returns -1, the folder chooser opens with the current
                // folder as its default and this returns, so this tap starts no download.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String downloadFolder = CommonResource.getDownloadFolder(mContext);
                    QCL_File qclFile = new QCL_File(mContext, downloadFolder);
                    if (qclFile.existsAndPermission() == -1) {
                        String defaultPath = downloadFolder;
                        QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(EmailDetailFragment.this, defaultPath);
                        return;
                    }
                }

                ArrayList<MMSMailAttachmentEntry> attachmentList = mAttachmentList;
                // The total is the sum of the listed sizes; attachments of 100, 250 and 650 bytes
                // give 1000, which checkFile checks with an empty file name. Downloads start only
                // when checkFile returns false.
                long totalSize = 0;
                for (int i = 0; i < attachmentList.size(); i++) {
                    totalSize += attachmentList.get(i).getSize();
                }

                if (!CommonResource.checkFile(mContext, "", totalSize)) {
                    catchMailAttachmentInfo = null;
                    mAttachedCommandResultController.setCancel();
                    for (int i = 0; i < attachmentList.size(); i++) {
                        // Each attachment gets its own URL, built from the entry's uid and folder
                        // and the attachment's mime ID, and its own DownloadFile task. Without a
                        // MailStationAPI, which init creates only when a server exists, the loop
                        // starts nothing.
                        if (mMailStationAPI != null) {
                            mCancelController.reset();
                            String url = mMailStationAPI.getDownloadFileURL(mMailEntry.getUid(), accountID, attachmentList.get(i).getMimeID(), 1, mMailEntry.getFolder(), mCancelController);
                            downloadFile(url, attachmentList.get(i).getFileName(), attachmentList.get(i).getSize(), attachmentList.get(i).getMimeType());
                        }
                    }

                    // The selection is cleared once all tasks are started, so it does not carry
                    // over to a later download.
                    if (mAttachmentList != null) {
                        mAttachmentList.clear();
                    }
                } else {
                    // When checkFile returns true, nothing is downloaded, only the cache is
                    // dropped, and the attachment query is left running.
                    catchMailAttachmentInfo = null;
                }
            }
        }
    };

    /**
     * Starts one DownloadFile task on the shared thread pool, so several attachments download in
     * parallel, and a toast announces it. Offline, only the connection toast appears. Exceptions
     * while starting, such as from the activity cast, are logged.
     */
    private void downloadFile(String url, String filename, long size, String mimeType) {
        if (ConnectionHelper.isConnected(mContext)) {
            try {
                Toast.makeText(mContext, mContext.getString(R.string.message_downloading_attachment), Toast.LENGTH_LONG).show();
                QCL_Server server = ((MainNavigationDrawerActivity) EmailDetailFragment.this.getActivity()).getServer();
                new DownloadFile(mContext, server, filename, size, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        } else {
            showConnectionToast();
        }
    }

    /**
     * Skipped while detached, because getString needs an attached fragment.
     */
    private void showConnectionToast() {
        if (!this.isAdded()) {
            return;
        }
        Toast.makeText(mContext, getString(R.string.alert_no_internet_connection), Toast.LENGTH_LONG).show();
    }

    /**
     * Grouping email ids
     */
    private String getFormattedEmailIds(String emailIds) {
        if (!emailIds.contains(",")) {
            return emailIds;
        }
        String[] emailIDArray = emailIds.split(",");

        ArrayList<String> list = new ArrayList<String>();
        for (String emailId : emailIDArray) {
            list.add(emailId.trim());
        }
        return TextUtils.join(",\n", list);
    }

    /**
     * Save email attachment list into DB
     */
    private void saveMailAttachmentList(ArrayList<MMSMailAttachmentEntry> mailAttachmentEntry) {
        if (mailAttachmentEntry != null) {
            List<ContentValues> managedList = new ArrayList<ContentValues>();
            ContentValues cv;
            for (MMSMailAttachmentEntry attachment : mailAttachmentEntry) {
                cv = new ContentValues();
                cv.put("account_id", accountID);
                cv.put("nas_id", mSelServer.getUniqueID());
                cv.put("folder_name", folderName);
                cv.put("mail_id", getEmailObject().getUid());
                cv.put("attachment_id", attachment.getMimeID());
                cv.put("mime_type", attachment.getMimeType());
                cv.put("file_name", attachment.getFileName());
                cv.put("size", String.valueOf(attachment.getSize()));
                cv.put("encoding", attachment.getEncoding());
                cv.put("is_downloaded", 0);
                cv.put("is_notified", 0);
                cv.put("status", 1);

                managedList.add(cv);
            }
            ContentValues[] attachmentArray = new ContentValues[managedList.size()];
            managedList.toArray(attachmentArray);

            QCL_QMailCacheDatabaseManager db = new QCL_QMailCacheDatabaseManager(mContext);
            db.insertMailAttachments(attachmentArray);
            try {
                CommonResource.writeToSD(mContext);
            } catch (IOException e) {
                DebugLog.log(e.getMessage());
            }
        }
    }

    /**
     * An empty handler whose only effect is to make the root view clickable, as init uses it.
     */
    private View.OnClickListener doNothingOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
        }
    };

    /**
     * Runs after the permission check for the attachment in mDownloadSingleFileMailEntry; nothing
     * happens when permission is refused.
     */
    private PermissionCallback mDownloadSingleFilePermissionCallback = new PermissionCallback() {
        @Override
        public void getPermissionStatus(boolean isAllowPermission) {
            if (isAllowPermission) {
                // The same Android 11 folder check as download-all: an unusable folder opens the
                // chooser and the download is not started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String downloadFolder = CommonResource.getDownloadFolder(mContext);
                    QCL_File qclFile = new QCL_File(mContext, downloadFolder);
                    if (qclFile.existsAndPermission() == -1) {
                        String defaultPath = downloadFolder;
                        QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(EmailDetailFragment.this, defaultPath);
                        return ;
                    }
                }
                // The file name and size go to checkFile, and the download starts only when it
                // returns false. Any exception, such as from a null MailStationAPI when no server
                // was found, is printed and the download is skipped.
                try {
                    long fileSize = mDownloadSingleFileMailEntry.getSize();
                    if (!CommonResource.checkFile(mContext, mDownloadSingleFileMailEntry.getFileName(), fileSize)) {
                        mCancelController.reset();
                        String url = mMailStationAPI.getDownloadFileURL(mMailEntry.getUid(), accountID, mDownloadSingleFileMailEntry.getMimeID(), 1, mMailEntry.getFolder(), mCancelController);
                        downloadFile(url, mDownloadSingleFileMailEntry.getFileName(), mDownloadSingleFileMailEntry.getSize(), mDownloadSingleFileMailEntry.getMimeType());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private class DeleteMail extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private ProgressDialog dialog;
        private MMSMailEntry mmsMailEntry;
        private ArrayList<MMSMailEntry> mailList = new ArrayList<MMSMailEntry>();

        public DeleteMail(Context context, MMSMailEntry mmsMailEntry) {
            this.context = context;
            dialog = new ProgressDialog(context);
            this.mmsMailEntry = mmsMailEntry;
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
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            String message = "";
            if (result.booleanValue()) {
                message = getString(R.string.action_delete_mail_status_success);

                if (mContext instanceof MainNavigationDrawerActivity) {
                    int unSeenCount = -1;
                    if (CommonResource.getCurrentZoneType(EmailDetailFragment.this.getActivity()) == 0) {
                        unSeenCount = mmsMailEntry.isSeen() == true ? -1 : 0;
                    }
                    ((MainNavigationDrawerActivity) mActivity).updateSlideMenuUnreadCount(unSeenCount, -1);
                }
                CommonResource.notifyEmailItemListChanged();
                mFragmentCallback.backToMainFragment();
            } else {
                message = getString(R.string.action_delete_mail_status_fail);
            }
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            if (mMailStationAPI != null) {
                mailList.add(mmsMailEntry);
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                result = mMailStationAPI.deleteMail(mailList, mAccountID, CommonResource.getCurrentZoneType(mContext), mCancelController);
            }
            if (result) {
                deleteMailItemLocal(mmsMailEntry);
            }
            return result;
        }
    }

    private void doDeleteAction(final MMSMailEntry mmsMailEntry) {
        if (mmsMailEntry == null)
            return;
        android.app.AlertDialog.Builder clean_trash = new android.app.AlertDialog.Builder(mContext);
        clean_trash.setMessage(R.string.confirm_to_clean_trash);
        clean_trash.setCancelable(false).setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new DeleteMail(mContext, mmsMailEntry).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    private void deleteMailItemLocal(MMSMailEntry mmsMailEntry) {
        QCL_QMailCacheDatabaseManager qclQMailCacheDatabaseManager = new QCL_QMailCacheDatabaseManager(mContext);
        qclQMailCacheDatabaseManager.deleteMailItem(mmsMailEntry.getUid(), mAccountID, mmsMailEntry.getFolder(), mSelServer.getUniqueID(), CommonResource.getCurrentZoneType(mContext));
    }

    /**
     * Replaces the selection with just this attachment, reusing the existing list object when
     * there is one, then starts the permission and download path.
     */
    public void downloadSingleAttachment(MMSMailAttachmentEntry attachment) {
        if (mAttachmentList != null) {
            mAttachmentList.clear();
        } else {
            mAttachmentList = new ArrayList<MMSMailAttachmentEntry>();
        }
        mAttachmentList.add(attachment);
        downloadSingleFile(attachment);
    }

    /**
     * Closes the attachment dialog and forgets it, so the next result builds a new one. The
     * attachment is stored in a field because the permission callback, not this method, starts the
     * download; offline, or with a host that is not a QBU_Toolbar, nothing is downloaded.
     */
    private void downloadSingleFile(MMSMailAttachmentEntry attachment) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (attachment != null) {
            if (!ConnectionHelper.isConnected(mContext)) {
                showConnectionToast();
                return;
            }
            mDownloadSingleFileMailEntry = attachment;
            if (mActivity != null && mActivity instanceof QBU_Toolbar) {
                // The same version split as download-all: Android 13 and later skip the storage
                // permission check.
                if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                    mDownloadSingleFilePermissionCallback.getPermissionStatus(true);
                } else {
                    CommonResource.checkStoragePermission(mActivity, mDownloadSingleFilePermissionCallback);
                }
                return;
            }
        }
    }

    /**
     * Opens an attachment, first downloading it into the app cache if needed. Because the path
     * comes from getFilePath, a file downloaded once is reopened without the network; otherwise
     * DownloadTask fetches it to that path and opens it on success. Offline with no cached copy,
     * only the connection toast appears.
     */
    public void downloadAndViewFile(MMSMailAttachmentEntry attachment) {
        if ((mAlertDialog != null && mAlertDialog.isShowing())) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (attachment != null) {
            boolean fileExist = checkIfAttachmentExist(attachment);
            if (fileExist) {
                ((MainNavigationDrawerActivity) EmailDetailFragment.this.getActivity()).getServer();
                openFile(getFilePath(attachment), attachment.getFileName());
            } else {
                if (!ConnectionHelper.isConnected(mContext)) {
                    showConnectionToast();
                    return;
                }
                try {
                    // The controller is reset so an earlier cancel does not abort this download;
                    // the URL is built on the calling thread before the task starts.
                    mCancelController.reset();
                    String url = mMailStationAPI.getDownloadFileURL(mMailEntry.getUid(), accountID, attachment.getMimeID(), 1, mMailEntry.getFolder(), mCancelController);
                    downloadTask = new DownloadTask(mContext, attachment);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Downloads one attachment into its cache path while holding a partial wake lock and showing
     * the shared progress dialog, then opens it. A result of 0 from MailStationAPI.downloadFile is
     * treated as success; any other value shows a failure toast.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Integer> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private MMSMailAttachmentEntry mmsMailAttachmentEntry;
        private String filePath = null;

        public DownloadTask(Context context, MMSMailAttachmentEntry mmsMailAttachmentEntry) {
            this.context = context;
            this.mmsMailAttachmentEntry = mmsMailAttachmentEntry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        /**
         * Runs instead of onPostExecute after a cancel. In this fragment the only cancel comes
         * from the progress dialog, which has already closed, so only the wake lock needs
         * releasing.
         */
        @Override
        protected void onCancelled(Integer result) {
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(Integer result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result.intValue() == 0) {
                ((MainNavigationDrawerActivity) EmailDetailFragment.this.getActivity()).getServer();
                openFile(filePath, mmsMailAttachmentEntry.getFileName());
            } else {
                Toast.makeText(context, getString(R.string.alert_failed_to_load_attachment), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Integer doInBackground(String... sUrl) {
            int ret = 0;
            if (mMailStationAPI != null) {
                // The path is stored in the task so onPostExecute opens the same file the download
                // wrote.
                filePath = getFilePath(mmsMailAttachmentEntry);
                // A session is acquired on the background thread before the transfer, as the
                // content listener does before loading.
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                // The progress listener is empty, so the dialog shows only its loading message.
                ret = mMailStationAPI.downloadFile(sUrl[0], filePath, mCancelController, new IQtsHttpTransferedProgressListener() {
                    @Override
                    public void onProgress(long progress) {
                    }
                });
            }
            return ret;
        }
    }

    /**
     * Images, as judged by CommonResource.isImage on the path, go to the photo player together
     * with the server. Other files open through an intent chosen by extension, but only when the
     * path exists and is not a directory. Errors are logged, not shown.
     */
    private void openFile(String filePath, String fileName) {
        try {
            if (filePath != null) {
                File file = new File(filePath);
                if (CommonResource.isImage(filePath)) {
                    QCL_Server server = ((MainNavigationDrawerActivity) EmailDetailFragment.this.getActivity()).getServer();
                    CommonResource.gotoPhotoPlayer(mActivity, server, filePath, false, fileName);
                } else {
                    if (file.exists() && !file.isDirectory()) {
                        String ext = FileListManagerUtil.getFileExtension(file.getName());
                        FileListManagerUtil.openFileViaIntent(mContext, file, ext);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }

    }

    /**
     * The cache file name joins mime ID, mail uid and server unique ID, followed by the original
     * extension: mime ID 2, uid 15 and unique ID "abc" for report.pdf give cachePath/215abc plus
     * getExtension("report.pdf"). If building that name throws, for example with no server, the
     * plain attachment file name is used. A null attachment yields an empty path.
     */
    private String getFilePath(MMSMailAttachmentEntry attachment) {
        if (attachment == null) {
            return "";
        }
        String cachePath = FileListManagerUtil.getCachePath(mContext);
        DebugLog.log("file base path:" + cachePath);
        String fileName = null;
        try {
            fileName = attachment.getMimeID() + String.valueOf(mMailEntry.getUid()) + mSelServer.getUniqueID();
        } catch (Exception ex) {
            fileName = attachment.getFileName();
        }
        return cachePath + File.separator + fileName + FileListManagerUtil.getExtension(attachment.getFileName());
    }

    /**
     * An attachment counts as present when a file exists at its getFilePath cache path; any
     * exception counts as absent, so the caller downloads it again.
     */
    private boolean checkIfAttachmentExist(MMSMailAttachmentEntry attachment) {
        boolean flag = false;
        try {
            String filepath = getFilePath(attachment);
            File file = new File(filepath);
            flag = file.exists();

        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }
}
