/*
 * Drives the mail compose screen for a new mail, a reply or reply-all, a forward, and editing a
 * saved draft, with the mode chosen by the static ACTION_INTENT value. init binds the views and
 * starts a background thread that acquires a session and loads signatures, then fills the form for
 * the mode on the UI thread; getCloudLinkStatus fetches attachment limits alongside into
 * mCloudLinkInfo. Picked files reach onActivityResult and go to UploadFileWithSizeCheckAsyncTask,
 * which uploads them directly or, past the size limit, offers share links; the results collect in
 * mUploadAttachmentList. Sending checks the recipient fields, snapshots the form with
 * getEmailFieldData and hands it, with the compose id and attachment ids, to an AsyncTask that
 * calls MailStationAPI, while leaving an edited form offers to save a draft. Background tasks and
 * UI code share mSession, mCancelController and the attachment lists.
 */
package com.zendavel.qmail.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSBasicMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSCloudLinkInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSSignatureInfo;
import com.zendavel.qdk.qtshttp.mailstation.MailStation;
import com.zendavel.qmail.R;
import com.zendavel.qmail.adapter.AttachmentListAdapter;
import com.zendavel.qmail.adapter.ContactsListAdapter;
import com.zendavel.qmail.common.AttahmentInfo;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.ConnectionHelper;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.commonbase.FragmentCallback;
import com.zendavel.qmail.controller.FileUploadController;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.model.DeviceContacts;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_CameraConfigurationManager;
import com.lanmetro.common.library.util.QCL_FileChooser;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.openintents.filemanager.util.CommonUtils;

public class ComposeEmailFragment extends QBU_BaseFragment
{
	private TextView tvSender;
	private EditText etComposeEmail,etSubject;
	private WebView webView,webViewSignature;
	private CheckBox includeContent,includeContentSignature;
	/**
	 * The mail being replied to, forwarded or edited as a draft, read from the arguments under
	 * SystemConfig.EMAIL_OBJECT. The reply, forward and draft setups test it for null before using
	 * it, and the send tasks read its uid and folder.
	 */
	private MMSMailEntry item;
	private static final int REQUEST_CODE_PICK_CONTACTS = 100;
	/**
	 * contentURL names the stored body of item, which setReplyUI, setForwardUI and setDraftUI
	 * decrypt through CommonResource before showing it; folderName comes from shared preferences
	 * in onCreate.
	 */
	private String contentURL="",folderName="";
	/**
	 * Request codes that onActivityResult compares against to decide whether a result came from
	 * the device picker, the NAS picker or the camera.
	 */
	private static int REQUEST_CODE_DATA_FROM_DEVICE = 101 ;
	private static int REQUEST_CODE_DATA_FROM_NAS = 102 ;
	private final int REQUEST_CODE_TAKE_PICTURE = 201;
	private final int REQUEST_CODE_TAKE_VIDEO = 301;
	private static int REQUEST_CODE_PICK_MULTIPLE_IMAGE = 2;
	public static final int REQUEST_CODE_MANAGE_EXTERNAL_STORAGE = 401;
	/**
	 * Trimmed body text as it stood right after setDraftUI loaded a draft; checkIsEdited compares
	 * the current body with it to tell whether the draft was changed.
	 */
	String emailContentFormattedString;
	/**
	 * The upload code passes the literals 1 for local path lists and 2 for NAS file items, which
	 * match DATA_FROM_DEVICE and DATA_FROM_NAS here.
	 */
	private final int DATA_FROM_UNKNOW = 0;
	private final int DATA_FROM_DEVICE = 1;
	private final int DATA_FROM_NAS = 2;
	private Context mContext;
	private Activity mActivity=null;
	/**
	 * Static, so it is shared by all instances; showUploadOptionMenu stores the camera's output
	 * target here just before launching the capture intent, and onActivityResult reads it back to
	 * find the captured file.
	 */
	public static Uri outputFileUri;
	/**
	 * mSelServer is taken from the hosting activity in init, and mMailStationAPI is built only
	 * when that server is non-null; the network tasks skip their server call when the API is null.
	 */
	protected QCL_Server mSelServer = null;
	protected MailStationAPI mMailStationAPI = null;
	protected QCL_Session mSession = null;
	protected QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
	private ViewGroup viewGroup;
	
	/**
	 * Static mode selector read by init, getActionBarTitle, sendEmail, checkIsEdited and the draft
	 * task: 0 compose, 1 reply, 2 forward, 3 draft. It is not assigned in this class, so it has to
	 * be set before the fragment is shown, and every instance reads the same value.
	 */
	public static int ACTION_INTENT;
	
	private Fragment mFragment;
	
	/**
	 * Set from the reply_all argument; it picks the reply-all title, the Cc rebuilding in
	 * setReplyUI and the "all" flag passed to replyMail.
	 */
	private boolean isReplyAll;
	
	/**
	 * Account used by the server calls in this class; init loads it from shared preferences and
	 * switchAccount replaces it when the user picks another sender.
	 */
	private int accountID = 0;
	
	/**
	 * Snapshots taken by sendEmail(String) just before validation; setDraftUI also writes
	 * mailContent with the decrypted draft body.
	 */
	boolean isIncludeSource = false;
	String mailContent = "";
	String mailSubject = "";
	
	/**
	 * The To, Cc and Bcc fields; setAutoCompleteAdapter gives them one shared suggestion adapter,
	 * and each gets its own contact-permission popup in init.
	 */
	MultiAutoCompleteTextView etRecipient;
	MultiAutoCompleteTextView etEmailCc;
	MultiAutoCompleteTextView etEmailBcc;
 
	private QCL_QMailCacheDatabaseManager mQMailCacheDatabaseManager;
	
	private FragmentCallback mFragmentCallback = null;
	private ImageView foldEmailsIDs;
	private ImageView switchAccount;
	private ImageView pickContact;
	private ImageView uploadAttachment;
	private ImageView expandUploadAttachments;
	/**
	 * Attachments of the mail being written: uploaded files, share links, and the existing parts
	 * of a forwarded or draft mail found by the attachment query. Its upload ids and compose id
	 * are what the send tasks pass on, and a non-empty list counts as an edit in checkIsEdited.
	 */
	private ArrayList<MMSMailAttachmentEntry> mUploadAttachmentList;
	/**
	 * Uploaded attachments the user removed through addDeleteAttachmentItem;
	 * getDeletedAttachmentStrings joins their MIME ids for the forward and draft sends.
	 */
	private ArrayList<MMSMailAttachmentEntry> deleteAttachmentList = new ArrayList<>();

	
	/**
	 * Accounts offered in the sender menu; showSelectAccountMenu and switchAccount return at once
	 * while it is null.
	 */
	ArrayList<MMSMailAccountEntry> accountList;//accountID,accountName;
	
	private String filePath = null;
	
	/**
	 * When non-null, UploadFileWithSizeCheckAsyncTask waits on this latch rather than starting its
	 * own status fetch.
	 */
	private CountDownLatch getCloudLinkStatusFinishSignal = null;
	/**
	 * Future of the running or last cloud-link status fetch. getCloudLinkStatus replaces it only
	 * once the previous one is done; the size check blocks on it and the NAS link flow chains its
	 * host dialog after it.
	 */
	private CompletableFuture<Void> mRunGettingCloudLinkStatusFuture;
	
	/**
	 * Size limit, hosts and link options for large attachments. The background fetch replaces the
	 * whole object through the synchronized setter, and it starts as a fresh object so reads made
	 * before the first fetch finishes do not see null.
	 */
	private MMSCloudLinkInfo mCloudLinkInfo = new MMSCloudLinkInfo();
	
	/**
	 * Cancel controller kept apart for the attachment query started by setForwardUI and
	 * setDraftUI, so resetting the shared controller does not touch that query.
	 */
	protected QtsHttpCancelController mAttachedCommandResultController = new QtsHttpCancelController();
	/**
	 * Set from the front and back camera checks when a camera option is picked; without a camera
	 * the user gets a warning instead of the capture intent.
	 */
	public boolean  mHasCamera = false; 
	/**
	 * Time of the last accepted send tap, compared in doOptionsItemSelected to drop a second tap
	 * within one second.
	 */
	private long mLastClickTime;
	
	/**
	 * Shared by the three contact popups: tapping the close button of any one sets it false, after
	 * which none of them shows again for this fragment.
	 */
	private boolean mAllowContactPopupWindowShow = true;
	/**
	 * Only the To popup is kept, so setReplyUI can dismiss it after filling To programmatically;
	 * the Cc and Bcc popups are reached only through the listeners their constructors install.
	 */
	private AskContactPermissionPopupWindow recipientContactPopup;
	
	/**
	 * Signatures loaded by the init thread; mmsSignatureInfo holds the one whose standard flag is
	 * "1" once setSignatureUi has found it, and getSelectIdentityId reads its identity id.
	 */
	private ArrayList<MMSSignatureInfo> mSignatureInfoArrayList = new ArrayList<MMSSignatureInfo>();
	private MMSSignatureInfo mmsSignatureInfo;
	/**
	 * Handler for the waiting dialog shown while the init thread acquires the session and loads
	 * signatures.
	 */
	private Handler mProgressHandler;
	
	/**
	 * Cancel controller shared by most server calls: each task resets it before its request, and
	 * deinit or an upload dialog's cancel sets it. Because it is shared, a cancel stays visible to
	 * any request using it until the next reset.
	 */
	protected QtsHttpCancelController mCancelController = new QtsHttpCancelController();
	
	/**
	 * Private preferences file; the upload and NAS-link tasks read its sharelink_ssl flag,
	 * defaulting to true, and pass it to the server call.
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * Reads the mail, its content location and the reply-all flag from the arguments when present,
	 * then prepares what init needs before any view exists: the selected folder name, the cache
	 * database manager and an empty attachment list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=getActivity();
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		if ( args!=null )
		{
			item = (MMSMailEntry) args.getSerializable(SystemConfig.EMAIL_OBJECT);
			contentURL= args.getString("content_url");
			isReplyAll= args.getBoolean("reply_all");
		}
		
		folderName=CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_SELECTED_FOLDER_NAME);
		mQMailCacheDatabaseManager=new QCL_QMailCacheDatabaseManager(mContext);		
		mUploadAttachmentList = new ArrayList<MMSMailAttachmentEntry>();
		// The host is cast to MainNavigationDrawerActivity here and in several other places, so
		// this fragment works only inside that activity; the compose id held by the activity is
		// set to null as the screen opens.
		mActivity = getActivity();		
		((MainNavigationDrawerActivity) getActivity()).setComposeId(null);
		
		mFragment = this;
		
		// Read later from background tasks, so it is created here on the UI thread before init
		// starts any of them.
		mPreferences = mActivity.getSharedPreferences("qmail_preferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * The host must implement FragmentCallback; any other host fails here with ClassCastException.
	 * The send, save and discard paths leave the screen through this callback's
	 * backToMainFragment.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try{
			mFragmentCallback = (FragmentCallback) context;
	    }catch(ClassCastException e){
				throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	/**
	 * Drops the host callback once detached; the callers that leave the screen test isAdded before
	 * using it.
	 */
	@Override
    public void onDetach() {
        super.onDetach();
        mFragmentCallback = null;
    }
	
	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.compose_email_fragment;
	}

	@Override
	public String getActionBarTitleString() {
		return getActionBarTitle();
	}

	@Override
	public String getActionBarSubtitleString() {
		return null;
	}

	/**
	 * Clearing first keeps the host's menu items from showing next to the send action inflated
	 * from email_compose.
	 */
	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.email_compose, menu);
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {
		
	}
	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
		
	}

	private View.OnClickListener doNothingOnClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		// It is used for clipping the touch event of fragment to its children. Do nothing in here.
	}};
	
	/**
	 * Receives the result of the attachment query started by setForwardUI and setDraftUI. Progress
	 * is shown in the activity's progress dialog, and on completion the mail's existing
	 * attachments are merged into mUploadAttachmentList on the UI thread.
	 */
	private IQmailServiceListener mIQmailAttachmentListener = new IQmailServiceListener() {
		@Override
		public void onTaskProgress(int progress) {
			if (mActivity != null) ((MainNavigationDrawerActivity) mActivity).showProgressDialog(progress);
		}

		@Override
		public void onTaskComplete(boolean success, final Object listItem, int action, int errorCode) {
			// A null result leaves the list untouched; success and errorCode are not read, so any
			// non-null result is cast to MMSMailAttachmentInfo.
			if (listItem == null) return;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The list is recreated here when null because this callback can arrive after
					// the field was cleared, before the merge below reads it.
					if (mUploadAttachmentList == null) mUploadAttachmentList = new ArrayList<MMSMailAttachmentEntry>();
					ArrayList<MMSMailAttachmentEntry> mailList = ((MMSMailAttachmentInfo) listItem).getMailList();
					if ((mailList != null) && (mailList.size() > 0))
					{
						for (MMSMailAttachmentEntry attachmentEntry : mailList)
						{
							// Entries with MIME id 0 are skipped; non-zero ids become the
							// attachment's upload id below.
							if (attachmentEntry.getMimeID() == 0) continue;
							
							// Skip attachments that are already in the list
							boolean alreadyAdded = false;
							// Duplicates are matched by MIME id, so two callbacks that both report
							// MIME id 5 add that part once.
							if (mUploadAttachmentList.size() > 0)
							{
								for (MMSMailAttachmentEntry uploadedEntry : mUploadAttachmentList)
								{
									if (uploadedEntry.getMimeID() == attachmentEntry.getMimeID()) alreadyAdded = true;
								}
							}
							if (!alreadyAdded)
							{
								// The MIME id becomes the upload id as text, so MIME id 3 becomes
								// "3", which getAttachmentIDStrings later joins into the id list
								// sent with the mail. Marking it uploaded is what lets that method
								// and the summary text count it.
								attachmentEntry.setUploadAttachmentId(String.valueOf(attachmentEntry.getMimeID()));
								attachmentEntry.setIsUploaded(true);
								mUploadAttachmentList.add(attachmentEntry);
							}
						}
					}
					// Runs even when nothing new was added, so the summary row shows whenever the
					// list holds entries.
					updateAttachmentText();
				}
			});
		}

		@Override
		public void onTaskInterrupted(String msg) {}

		@Override
		public void onTaskStart() {}
	};
	
	/**
	 * Binds the views, wires listeners and suggestions, then starts the mode setup on a background
	 * thread and the cloud-link fetch alongside it, returning true.
	 */
	@Override
	protected boolean init(final ViewGroup containerView) {
		
		viewGroup=containerView;
		containerView.setOnClickListener(doNothingOnClickListener);
		
		tvSender=(TextView) containerView.findViewById(R.id.textView_from_email);
		etComposeEmail=(EditText) containerView.findViewById(R.id.editText_email_compose);
		etSubject=(EditText) containerView.findViewById(R.id.editText_email_subject);
		webView = (WebView) containerView.findViewById(R.id.webview_email_content);
		webViewSignature = (WebView) containerView.findViewById(R.id.webview_signature_content);
		webViewProgressBar = (ProgressBar) containerView.findViewById(R.id.progressBar);
		includeContent=(CheckBox) containerView.findViewById(R.id.checkbox_quoteText);
		includeContentSignature=(CheckBox) containerView.findViewById(R.id.checkbox_signature);
		// The sender label starts from the stored account name; setSignatureUi or switchAccount
		// may replace it later.
		tvSender.setText(CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_NAME));			
		
		foldEmailsIDs = (ImageView) containerView.findViewById(R.id.imageView_openCCcontainer);
		switchAccount = (ImageView) containerView.findViewById(R.id.imageView_swtich_account);
		
		pickContact = (ImageView) containerView.findViewById(R.id.imageView_pick_contact);
		uploadAttachment = (ImageView) containerView.findViewById(R.id.imageView_upload_attachment);
		expandUploadAttachments = (ImageView) containerView.findViewById(R.id.imageView_expand_attachment_view);
		
		// auto-complete
		etRecipient=(MultiAutoCompleteTextView) containerView.findViewById(R.id.autoComplete_email_recipient);
		// Each recipient field gets its own contact-permission popup. Only the To one is kept,
		// because setReplyUI fills To with setText, which fires the popup's text watcher, and then
		// dismisses it.
		recipientContactPopup = new AskContactPermissionPopupWindow(etRecipient);
		
		etEmailCc=(MultiAutoCompleteTextView) containerView.findViewById(R.id.autoComplete_email_recipient_cc);
		new AskContactPermissionPopupWindow(etEmailCc);
		
		etEmailBcc=(MultiAutoCompleteTextView) containerView.findViewById(R.id.autoComplete_email_recipient_bcc);
		new AskContactPermissionPopupWindow(etEmailBcc);
		
		// Focus goes to the body and the keyboard is forced open so typing can start at once;
		// dismissKeyboard and onPause hide it again.
		etComposeEmail.requestFocus();		
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		//Common data resource initialization
		mSelServer=((MainNavigationDrawerActivity) getActivity()).getServer();
		// Without a server mMailStationAPI stays null, and the signature fetch and the send and
		// upload tasks then skip their server calls.
		accountID= CommonUtils.getSharedPreferenceIntValue(mContext, SystemConfig.KEY_ACCOUNT_ID);
		if (mSelServer != null)
			mMailStationAPI = new MailStationAPI(mContext, mSelServer);

		// setAutoCompleteAdapter reads the contacts provider on the UI thread; if that query
		// fails, for example without contact permission, getDeviceContactsList returns an empty
		// list and the fields get no suggestions.
		setListener();
		setAutoCompleteAdapter();
		
		// The waiting dialog is driven by messages from the thread below, so it can be shown and
		// hidden from off the UI thread.
		mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, "", false, null);
		
		// Check the ACTION_INTENT and perform respective task
		Thread downloadThread = new Thread(new Runnable() {
			// Session acquisition and the signature request block on the network, so they run on a
			// plain thread, and the view changes they feed are posted back with runOnUiThread.
			public void run() {
				try{
					// 1: show the waiting dialog, 2: hide it
					if (mProgressHandler != null) {
						mProgressHandler.sendEmptyMessage(1);
					}
					// The session is acquired only when the network check passes; without it
					// mSession keeps its previous value, possibly null.
					if (CommonResource.checkNetworkAvailable(mContext, mSelServer))
					{
						mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
					}
					// Draft mode (3) skips the signature fetch, matching the check below that
					// leaves setSignatureUi out for drafts.
					if ((ACTION_INTENT != 3) && (mMailStationAPI != null)) {
						mCancelController.reset();
						mSignatureInfoArrayList = mMailStationAPI.getSignatureInfo(accountID, mCancelController);
					}
					// The dialog is hidden before the UI work is posted, so the form is filled
					// with the dialog already gone.
					if (mProgressHandler != null) {
						mProgressHandler.sendEmptyMessage(2);
					}
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							// Mode 0 has no branch here: a new mail only receives the signature
							// setup that follows.
							if (ACTION_INTENT == 1) setReplyUI(containerView);
							else if (ACTION_INTENT == 2)setForwardUI();
							else if (ACTION_INTENT == 3) setDraftUI();
						
						if(ACTION_INTENT != 3) {
							setSignatureUi(containerView);
							}
						}
					});
				}
				catch (Exception e)
				{
					DebugLog.log("Exception: "+e.toString());
				}
			}
		});
		// Any exception in the thread is logged and the form keeps its layout defaults for the
		// mode.
		downloadThread.start();
		// Runs on CompletableFuture's common pool alongside the thread above, so the limits can be
		// ready before the user picks a file; UploadFileWithSizeCheckAsyncTask waits for it when
		// it is not.
		getCloudLinkStatus(accountID, mCancelController);
		return true;
	}

	/**
	 * Applies the default signature, the first entry whose standard flag is "1". A signature whose
	 * HTML flag is "0" is appended to the body as text; any other is rendered in webViewSignature
	 * with its checkbox shown. A Bcc address and a name on the signature fill the Bcc field and
	 * the sender label.
	 */
	private void setSignatureUi(View containerView)
	{
		if ((mSignatureInfoArrayList != null)&&(mSignatureInfoArrayList.size() !=0))
		{
			for (MMSSignatureInfo mmsSignatureInfo : mSignatureInfoArrayList)
			{
				// The loop variable hides the field, so this.mmsSignatureInfo is set explicitly;
				// getSelectIdentityId later reads that field.
				if (mmsSignatureInfo.getStandard().equals("1")) {this.mmsSignatureInfo = mmsSignatureInfo;break;}
			}
			// Outside the loop this name is the field again, so this checks whether a default
			// signature was found; with none, the form is left as it is.
			if (mmsSignatureInfo != null)
			{
				String signature = mmsSignatureInfo.getSignature();
				if ((signature != null) && (!signature.isEmpty()))
				{
					try{
						if (this.mmsSignatureInfo.getHtmlSignature().equals("0"))
						{
							if (etComposeEmail != null)
							{
								String mailContent = etComposeEmail.getText().toString().trim();
								// The body is trimmed and the signature follows a separator, so
								// body "Hello" with signature "Regards" becomes
								// "Hello\n\n\n--\nRegards\n".
								mailContent = mailContent + "\n\n\n--\n" + signature + "\n";
								etComposeEmail.setText(mailContent, TextView.BufferType.SPANNABLE);
							}
						} else {
							// HTML signatures are not put in the body text; the server is told to
							// use them through getSelectIdentityId, which reads the checkbox shown
							// here.
							if (webViewSignature!=null) 
							{
								webViewSignature.setVisibility(View.VISIBLE);
								setWebviewSettings(webViewSignature);
								webViewSignature.loadDataWithBaseURL(null, signature, "text/html", "utf-8",null);
							}
							if (includeContentSignature != null) 
							{
								includeContentSignature.setVisibility(View.VISIBLE);
								containerView.findViewById(R.id.deviderSignatureView).setVisibility(View.VISIBLE);
							}
						}
						
						// A signature with a Bcc address opens the Bcc row and replaces any Bcc
						// text with that address.
						if (!TextUtils.isEmpty(mmsSignatureInfo.getBcc()))
						{
							viewGroup.findViewById(R.id.container_bcc).setVisibility(View.VISIBLE);
							viewGroup.findViewById(R.id.devider_bcc).setVisibility(View.VISIBLE);
							etEmailBcc.setText(mmsSignatureInfo.getBcc().trim());
						}
						
						// The signature's name, when set, replaces the stored account name shown
						// as sender.
						if (!TextUtils.isEmpty(mmsSignatureInfo.getName())) tvSender.setText(mmsSignatureInfo.getName());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Wires the form controls: the quote and signature checkboxes toggle their web views, the
	 * arrow opens or closes the Cc and Bcc rows together, the three contact buttons request
	 * permission before listing device contacts, and the attachment buttons open the source menu
	 * or the attached-file list.
	 */
	private void setListener()
	{
		// Unticking only hides the quoted web view; the send and draft paths read
		// includeContent.isChecked separately to tell the server whether to include the original.
		includeContent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isChecked()){ webView.setVisibility(View.VISIBLE);}
				else{
					webView.setVisibility(View.GONE);
				}
			}
		});
		
		// Besides hiding the rendered signature, unticking makes getSelectIdentityId return "" so
		// no identity is sent.
		includeContentSignature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isChecked()){ webViewSignature.setVisibility(View.VISIBLE);}
				else{
					webViewSignature.setVisibility(View.GONE);
				}
			}
		});
		
		foldEmailsIDs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// The Cc row's visibility decides the toggle for both rows. If setSignatureUi
				// opened Bcc alone, the first tap opens Cc and keeps Bcc, and the next tap hides
				// both.
				if(viewGroup.findViewById(R.id.container_cc).getVisibility()==View.VISIBLE){
					viewGroup.findViewById(R.id.container_cc).setVisibility(View.GONE);
					viewGroup.findViewById(R.id.devider_cc).setVisibility(View.GONE);
					viewGroup.findViewById(R.id.devider_bcc).setVisibility(View.GONE);
					viewGroup.findViewById(R.id.container_bcc).setVisibility(View.GONE);
				}else{
					viewGroup.findViewById(R.id.container_cc).setVisibility(View.VISIBLE);
					viewGroup.findViewById(R.id.devider_cc).setVisibility(View.VISIBLE);
					viewGroup.findViewById(R.id.devider_bcc).setVisibility(View.VISIBLE);
					viewGroup.findViewById(R.id.container_bcc).setVisibility(View.VISIBLE);
				}				
			}
		});
		
		pickContact.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				// A new permission request object replaces the one held by the activity on each
				// tap; once granted, SelectContacts reads contacts on the pool and opens the
				// picker for the To field.
				dismissKeyboard();
				((QBU_Toolbar) mActivity).setQbuDynamicPermission(new QBU_DynamicPermission(mActivity, new QBU_DynamicPermissionCallback() {
					@Override
					public void onPermissionsGranted() {
						// Allow
						SelectContacts selContacts = new SelectContacts(etRecipient.getId(), mContext);
						// The field is passed by view id; showContactListDialogue finds it again
						// in viewGroup and appends the chosen addresses there.
						selContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					@Override
					public void onPermissionsDenied(ArrayList<Integer> nonPermissionIdentify) {
						// Can not use function
						Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_SHORT).show();
					}
				}));
				((QBU_Toolbar) mActivity).getQbuDynamicPermission().checkPermission(140, "",null, null);
			}
		});
		
		
		// Same flow as the To button, with etEmailCc's id so the chosen addresses land in Cc.
		viewGroup.findViewById(R.id.imageView_pick_contact_cc).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				dismissKeyboard();				
				((QBU_Toolbar) mActivity).setQbuDynamicPermission(new QBU_DynamicPermission(mActivity, new QBU_DynamicPermissionCallback() {
					@Override
					public void onPermissionsGranted() {
						// Allow
						SelectContacts selContacts = new SelectContacts(etEmailCc.getId(), mContext);
						selContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					@Override
					public void onPermissionsDenied(ArrayList<Integer> nonPermissionIdentify) {
						// Can not use function
						Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_SHORT).show();
					}
				}));
				((QBU_Toolbar) mActivity).getQbuDynamicPermission().checkPermission(140, "",null, null);
			}
		});
		
		
		// Same flow again for the Bcc field.
		viewGroup.findViewById(R.id.imageView_pick_contact_bcc).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				dismissKeyboard();					
				((QBU_Toolbar) mActivity).setQbuDynamicPermission(new QBU_DynamicPermission(mActivity, new QBU_DynamicPermissionCallback() {
					@Override
					public void onPermissionsGranted() {
						// Allow
						SelectContacts selContacts = new SelectContacts(etEmailBcc.getId(), mContext);
						selContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					@Override
					public void onPermissionsDenied(ArrayList<Integer> nonPermissionIdentify) {
						// Can not use function
						Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_SHORT).show();
					}
				}));
				((QBU_Toolbar) mActivity).getQbuDynamicPermission().checkPermission(140, "",null, null);
			}
		});
		
		uploadAttachment.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				showUploadOptionMenu();
			}
		});
		
		expandUploadAttachments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showUploadedAttachmentsDialogue();
			}
		});
	}
	
	/**
	 * Builds one adapter of device contact addresses and shares it across To, Cc and Bcc.
	 * CommaTokenizer completes the text after the last comma, and threshold 1 starts suggestions
	 * from the first typed character. With no contacts the method returns early and the fields
	 * keep whatever adapter they had.
	 */
	private void setAutoCompleteAdapter()
	{
		List<DeviceContacts> mDeviceContactsArray = getDeviceContactsList();
		if (mDeviceContactsArray.isEmpty()) return;
		List<String> mContactsArray = new ArrayList<>();
		// Null entries are skipped; the adapter holds addresses alone, so two contacts sharing an
		// address give two identical suggestions.
		for (DeviceContacts deviceContacts : mDeviceContactsArray) if (deviceContacts != null) mContactsArray.add(deviceContacts.getEmail());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mContactsArray);
		etRecipient.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		etRecipient.setThreshold(1);
		etRecipient.setAdapter(adapter);
		etEmailCc.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		etEmailCc.setThreshold(1);
		etEmailCc.setAdapter(adapter);
		etEmailBcc.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		etEmailBcc.setThreshold(1);
		etEmailBcc.setAdapter(adapter);
	}
	
	/**
	 * Sizes the Bcc label to its measured text width plus 30 pixels, so a measured width of 70
	 * gives a layout width of 100.
	 */
	private void alignTextViews(){
		TextView textViewBcc = (TextView)viewGroup.findViewById(R.id.textView_email_bcc_placeholder);
		int textWidth = CommonResource.getTextviewTextWidth(textViewBcc,getString(R.string.placeholder_email_bcc));
					
		DebugLog.log("Bcc text width: "+textWidth);
		
		ViewGroup.LayoutParams layoutParams = textViewBcc.getLayoutParams();
	    layoutParams.width =  textWidth+30;
	    textViewBcc.setLayoutParams(layoutParams);
	
	}
	
	/**
	 * Prepares a reply: shows the quoted original, hides the account switch, puts the original
	 * sender in To and prefixes the subject. For reply-all it also builds Cc from the original Cc
	 * and To without the user's own address. Any exception is printed and the form stays as far as
	 * it got.
	 */
	private void setReplyUI(View containerView)
	{
		try
		{
		setWebviewSettings(webView);
		
		if(item!=null){
			webView.setVisibility(View.VISIBLE);
			includeContent.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE hides the account switch while keeping its space in the
			// row.
			switchAccount.setVisibility(View.INVISIBLE);
			containerView.findViewById(R.id.deviderView).setVisibility(View.VISIBLE);			
			// Trimmed original From becomes the To of the reply; this setText fires the To popup's
			// watcher, hence the dismiss below.
			etRecipient.setText(item.getFrom().trim());
			
			if (recipientContactPopup != null) recipientContactPopup.dismissPopupWindow();
			
			String title=item.getSubject();
			// The prefix is added only when the subject does not already contain its text, so
			// replying to a mail that already carries the prefix does not stack a second one.
			if(!title.contains(getString(R.string.mail_subject_placeholder))){
				title=getString(R.string.mail_subject_placeholder)+item.getSubject();
			}
			etSubject.setText(title);
			
			if(isReplyAll){
				// Reply-all fills Cc only when the original had a Cc or several To addresses; a
				// single To with empty Cc leaves Cc closed.
				if(!TextUtils.isEmpty(item.getCc()) || item.getTo().contains(",")){
					containerView.findViewById(R.id.container_cc).setVisibility(View.VISIBLE);
					containerView.findViewById(R.id.devider_cc).setVisibility(View.VISIBLE);
					
					String ccString = item.getCc();
					String senderEmail= CommonUtils.getSharedPreferenceStringValue(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_ID);
					String toString = getRecipientString(item.getTo(),senderEmail,true);
					
					//Add recipient in list
					if(toString!=null){
						if(TextUtils.isEmpty(ccString.trim())){
							ccString = toString;
						}else{
							ccString = ccString+","+toString;
						}
					}	
					
					if(!senderEmail.contains(item.getTo()) && ccString.contains(senderEmail) && toString==null){
						ccString = ccString +","+item.getTo();
					}
					
					//Remove Sender
					ccString = getRecipientString(ccString,senderEmail,false);
					
					// After removal of the user the list is lowercased, so the Cc shown may differ
					// in case from the original header.
					if(ccString!=null && !ccString.isEmpty()){
						etEmailCc.setText(ccString.trim());
					}
			}}		
			
			// With a network, replaceMailContent processes the decrypted HTML with the session
			// before display; offline the stored HTML is shown unchanged.
			if(contentURL!=null){
				String mailData = CommonResource.getDecryptedMailContent(mContext,contentURL);
				if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) mailData = CommonResource.replaceMailContent(mSession,mailData);
				webView.loadDataWithBaseURL(null, mailData, "text/html", "utf-8",null);
			}
			
		}
		}
		catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Prepares a forward: shows the original body, adds the forward prefix to the subject once,
	 * and starts the attachment query so the mail's parts are carried into mUploadAttachmentList.
	 */
	private void setForwardUI()
	{			
		setWebviewSettings(webView);
		
		if(item!=null){
			String title=item.getSubject();
			
			//Shift align of sender email
			LinearLayout.LayoutParams paramsTView = (LinearLayout.LayoutParams) tvSender.getLayoutParams();
			// Rebuilding the params keeps the label's width and adds 0.1 to its layout weight.
			tvSender.setLayoutParams(new LinearLayout.LayoutParams(paramsTView.width, LinearLayout.LayoutParams.WRAP_CONTENT,paramsTView.weight+0.1f));
			//--
			
			webView.setVisibility(View.VISIBLE);
			includeContent.setVisibility(View.VISIBLE);
			foldEmailsIDs.setVisibility(View.VISIBLE);
			switchAccount.setVisibility(View.GONE);
			
			viewGroup.findViewById(R.id.deviderView).setVisibility(View.VISIBLE);
			
			pickContact.setVisibility(View.VISIBLE);
			
			// As in the reply case, the prefix is added only when the subject does not already
			// contain its text.
			if(!title.contains(getString(R.string.mail_subject_forward_placeholder))){
				title=getString(R.string.mail_subject_forward_placeholder)+item.getSubject();
			}
			etSubject.setText(title);
			
			if(contentURL!=null){
				String mailData = CommonResource.getDecryptedMailContent(mContext,contentURL);
				if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) mailData = CommonResource.replaceMailContent(mSession,mailData);
				webView.loadDataWithBaseURL(null, mailData, "text/html", "utf-8",null);
			}
			
			// Existing parts of the mail are listed asynchronously; mIQmailAttachmentListener
			// merges them, and the user can then remove them, which feeds
			// getDeletedAttachmentStrings.
			if (item.isHasAttachment()){
	
				mAttachedCommandResultController.reset();
				QmailServiceManager.getInstance(mContext).queryMailAttachment(item.getUid(), accountID, item.getFolder(), mIQmailAttachmentListener, mAttachedCommandResultController);
			}
		}
	}
	
	/**
	 * Refills the form from a saved draft: the stored HTML body is turned into plain text for
	 * editing, To, Cc and Bcc open their rows when set, and existing attachments are queried. The
	 * trimmed body is kept in emailContentFormattedString as the baseline for checkIsEdited.
	 */
	private void setDraftUI()
	{
		DebugLog.log("@setDraftUI method");
		
		setWebviewSettings(webView);

		if(item!=null)
		{
			// The quoted view is hidden because the draft's body goes into the edit field instead.
			webView.setVisibility(View.GONE);
			includeContent.setVisibility(View.GONE);

			viewGroup.findViewById(R.id.deviderView).setVisibility(View.GONE);

			foldEmailsIDs.setVisibility(View.VISIBLE);
			switchAccount.setVisibility(View.GONE);
			
			pickContact.setVisibility(View.VISIBLE);

			String title=item.getSubject();
			etSubject.setText(title);

			if(contentURL!=null)
			{
				mailContent = CommonResource.getDecryptedMailContent(mContext,contentURL);
				if (CommonResource.checkNetworkAvailable(mContext, mSelServer)) mailContent = CommonResource.replaceMailContent(mSession,mailContent);
				
				// Html.fromHtml drops the markup, so a body of "<p>Hi</p>" is edited as "Hi"
				// followed by the line breaks the paragraph produces.
				String convertMail = Html.fromHtml(mailContent).toString();
				etComposeEmail.setText(convertMail, TextView.BufferType.SPANNABLE);
				// The baseline is read back from the field after setText, so the later comparison
				// sees the same text and trimming as the field.
				emailContentFormattedString = etComposeEmail.getText().toString().trim();
			}

			if(!TextUtils.isEmpty(item.getTo()))	etRecipient.setText(item.getTo().trim());

			// Cc and Bcc rows open independently here, unlike the arrow toggle in setListener,
			// which moves both together.
			if(!TextUtils.isEmpty(item.getCc()))
			{
				viewGroup.findViewById(R.id.container_cc).setVisibility(View.VISIBLE);
				viewGroup.findViewById(R.id.devider_cc).setVisibility(View.VISIBLE);
				etEmailCc.setText(item.getCc().trim());
			}

			if(!TextUtils.isEmpty(item.getBcc()))
			{
				viewGroup.findViewById(R.id.container_bcc).setVisibility(View.VISIBLE);
				viewGroup.findViewById(R.id.devider_bcc).setVisibility(View.VISIBLE);
				etEmailBcc.setText(item.getBcc().trim());
			}
			// Draft attachments are fetched like forwarded ones and marked as uploaded, so they
			// are sent again by their MIME ids.
			if (item.isHasAttachment())
			{
				mAttachedCommandResultController.reset();
				QmailServiceManager.getInstance(mContext).queryMailAttachment(item.getUid(), accountID, item.getFolder(), mIQmailAttachmentListener, mAttachedCommandResultController);
			}
		}
	}
	
	/**
	 * Shows the accounts as a popup menu labelled "name<address>". Labels start from the account's
	 * display name, and the default signature's name replaces it when the signature's email equals
	 * the account address ignoring case.
	 */
	private void showSelectAccountMenu(View view)
	{
		if(accountList == null) return;
		
		// Names are reset first so a name set by an earlier run of this menu does not linger.
		for (MMSMailAccountEntry mmsMailAccountEntry : accountList)
		{
			mmsMailAccountEntry.setSignatureName(mmsMailAccountEntry.getDisplayName());
		}
		
				
		if((mSignatureInfoArrayList != null)&&(mSignatureInfoArrayList.size()>0))
		{
			for (MMSSignatureInfo mmsSignatureInfo : mSignatureInfoArrayList)
			{
				// Every entry flagged "1" is checked, and the inner break stops at the first
				// matching account with a non-empty signature name.
				if (mmsSignatureInfo.getStandard().equals("1"))		
				{
					for (MMSMailAccountEntry mmsMailAccountEntry : accountList)
					{
						if ((!TextUtils.isEmpty(mmsSignatureInfo.getEmail()))&&(!TextUtils.isEmpty(mmsMailAccountEntry.getAccountName()))
								&&(mmsSignatureInfo.getEmail().equalsIgnoreCase(mmsMailAccountEntry.getAccountName())))
						{
							if (!TextUtils.isEmpty(mmsSignatureInfo.getName())) {mmsMailAccountEntry.setSignatureName(mmsSignatureInfo.getName());break;}
						}
					}
				}
			}
		}
		
		
		PopupMenu popup = new PopupMenu(getActivity(), view);
		for (MMSMailAccountEntry mmsMailAccountEntry : accountList)
		{
			String accountDisplayName = mmsMailAccountEntry.getSignatureName()+"<"+mmsMailAccountEntry.getAccountName()+">";
			// All items share the anchor view's id, so the chosen account is told apart by its
			// title in switchAccount.
			popup.getMenu().add(Menu.NONE,view.getId(),Menu.NONE,accountDisplayName);
		}		
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {            	
            	switchAccount(item.getTitle().toString());
                return true;
            }
        });
		popup.show();
	}
	
	/**
	 * Finds the account whose label, built the same way as in showSelectAccountMenu, equals the
	 * chosen title and makes it the sender. The first match wins, so two accounts with identical
	 * labels resolve to the earlier one.
	 */
	private void switchAccount(String selectedAccount){
		if(accountList ==null || selectedAccount.isEmpty()) return;
		for (MMSMailAccountEntry mmsMailAccountEntry : accountList){
			String accountDisplayName = mmsMailAccountEntry.getSignatureName()+"<"+mmsMailAccountEntry.getAccountName()+">";
			
			if(accountDisplayName.equals(selectedAccount)){
				tvSender.setText(mmsMailAccountEntry.getSignatureName());
				accountID = mmsMailAccountEntry.getAccountID();
				break;
			}
		}
	}

	/**
	 * Cancels the session request, marks the shared cancel controller and cancels the cloud-link
	 * future. Cancelling a CompletableFuture does not interrupt its running task, so stopping that
	 * request rests on the cancel controller set just before.
	 */
	@Override
	protected void deinit() {
		mCommandResultController.cancel();
		mCancelController.setCancel();
		mRunGettingCloudLinkStatusFuture.cancel(true);	
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}

	/**
	 * Only the send action does work here; any other item is also reported as handled by the final
	 * return true.
	 */
	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_send:

			dismissKeyboard();
			// To prevent click twice
			if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) return false;
			// Taps 400 ms apart: the second sees a difference under 1000 and returns false without
			// sending. The first tap passes because mLastClickTime starts at 0 while
			// elapsedRealtime counts from boot.
			mLastClickTime = SystemClock.elapsedRealtime();

			sendEmail();

			break;
		}
		return true;


	}

	/**
	 * Mode 2 gives the forward title, mode 1 reply-all or reply depending on isReplyAll, and mode
	 * 3 as well as any other value fall back to the compose title.
	 */
	private String getActionBarTitle(){
		
		if(ACTION_INTENT ==2){
			return getString(R.string.title_email_forward);
			
		}
		
		else{
				if(ACTION_INTENT ==1 && isReplyAll){
				return getString(R.string.action_reply_all);
				}
				
				else if(ACTION_INTENT==1){
						return getString(R.string.action_reply);
				}
				else if(ACTION_INTENT ==3){
					return getString(R.string.action_compose);
				}
				else{
					return getString(R.string.action_compose);
				}
		}
	}
	
	/**
	 * Dispatches the send by mode; a value outside 0 to 3 sends nothing.
	 */
	private void sendEmail(){
		
			if(ACTION_INTENT ==1){
					if(isReplyAll) sendEmail("all");
					else sendEmail("");	
			}
			// New mail goes through sendComposeMail, which uses sendMail with no original message.
			if(ACTION_INTENT ==0){
				sendComposeMail();
			}
			if(ACTION_INTENT ==2){
				forwardEmail();
			}
			if(ACTION_INTENT==3){
				sendDraftEmail();
			}
	}
	
	/**
	 * Returns true once a save or discard dialog is shown and false when checkIsEdited finds
	 * nothing changed.
	 */
	@Override
	public boolean processBackPressed() {
		DebugLog.log("Check edited"+checkIsEdited());
		// An edited draft gets the re-save dialog; other modes get the save-draft dialog with the
		// generic message.
		if(checkIsEdited()){ 
			dismissKeyboard();
			if(ACTION_INTENT ==3){				
				showDraftDiscardDialogue();
			}
			else{
			showSaveDraftDialogue(getString(R.string.alert_save_draft_message));
			}
			return true;
		}
		return false;
	}

	/**
	 * Configures a web view for mail HTML: JavaScript off, cache-first loading, wide viewport with
	 * pinch zoom but no zoom buttons, a transparent background and text zoom scaled by a resource
	 * value. Links open outside the app, and SSL errors pass without a prompt only for the
	 * session's host when its certificate is marked as passed.
	 */
	private void setWebviewSettings(final WebView mWebView) {
		
		mWebView.clearCache(true);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		// Mail HTML is shown with scripts disabled; the signature view gets the same settings when
		// setSignatureUi calls this.
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		// This static call applies to every WebView in the process, not just mWebView.
		WebView.enableSlowWholeDocumentDraw();	
		// Cached copies are used before the network when present; clearCache above empties the
		// cache first, so resources are fetched again on first load.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
      	mWebView.getSettings().setLoadWithOverviewMode(true);
      	mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        // Of the two scroll bar styles set in this method, this later one is the one in effect.
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        
        WebSettings webSettings = mWebView.getSettings();
        int fontSizePercent = mContext.getResources().getInteger(R.integer.mail_content_webview_fontzoon);
        // getTextZoom gives a percentage, 100 by default, so a resource value of 1 keeps 100% and
        // a value of 2 gives 200%.
        webSettings.setTextZoom(webSettings.getTextZoom() * fontSizePercent);
		
       // The client is replaced on every call, so the link, SSL and error handling below applies
       // to whichever view was configured last here.
       mWebView.setWebViewClient(new WebViewClient() {
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
               
               // Links are handed to an ACTION_VIEW intent, and returning true keeps the web view
               // from navigating itself.
               Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
               startActivity(i);
               
        return true;
           }
           
           @SuppressWarnings("deprecation")
		@Override
           public void onPageStarted(WebView view, String url, Bitmap favicon) 
           {
               super.onPageStarted(view, url, favicon);
           }
           
           
           @Override
           public void onPageFinished(WebView view, String url) 
           {
              super.onPageFinished(view, url);
           }
           
          
           @Override
           public void onReceivedSslError(WebView view11, final SslErrorHandler handler,
        		   SslError error) {
        	   try {
        		   // Only the NAS's own host proceeds unasked: its certificate is the one accepted
 	               QCL_Server server = ((MainNavigationDrawerActivity) getActivity()).getServer();
 					// The host is compared as an exact string with the session's server host; a
 					// page on that host proceeds at once when the server's certificate check
 					// passed, and any other host, or a missing session, falls through to the
 					// prompt.
 					if (server != null && mSession != null && mSession.getServerHost().equals(Uri.parse(error.getUrl()).getHost())) {
 						if (server.isSslCertificatePass()) {
 							handler.proceed();
 							return;
 						}
 					}
               // Otherwise the user decides: confirming proceeds with the load and cancelling
               // aborts it.
               final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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
             } catch (Exception e) {
 				e.printStackTrace();
 				
 				// If the host lookup or the dialog fails, the load is cancelled rather than left
 				// waiting for an answer.
 				handler.cancel();
 				
 		       }
            }
          
           @Override
           public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			super.onReceivedError(view, request, error);
			DebugLog.log("Webview load error : "+error);
			// getString needs an attached fragment, so the toast is skipped after detach.
			if(isAdded()){
				Toast.makeText(mContext, getString(R.string.alert_load_email), Toast.LENGTH_LONG).show();
			}
		}
       });
	}

	/**
	 * Opens the system contact picker with REQUEST_CODE_PICK_CONTACTS as the request code.
	 */
	public void doLaunchContactPicker(View view) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, REQUEST_CODE_PICK_CONTACTS);
	}

	/**
	 * Reply send path. It snapshots body, subject and the quote checkbox, requires at least one
	 * recipient and that each non-empty field passes CommonResource.isValidEmail, then asks the
	 * user to confirm an empty body or subject before SendEmailAsyncTask runs. The network is
	 * checked just before the task is created.
	 */
	private void sendEmail(String replyAll){
	
		
		// Reset first so the quote flag reflects the checkbox at this send, not an earlier one.
		isIncludeSource = false;
		mailContent = etComposeEmail.getText().toString().trim();
		mailSubject = etSubject.getText().toString().trim();
		
		if(includeContent.isChecked()){
			isIncludeSource = true;
		}
		
		// With all three fields empty a toast is shown and, through the else-if chain, nothing is
		// sent.
		if(TextUtils.isEmpty(etRecipient.getText().toString().trim())&&TextUtils.isEmpty(etEmailCc.getText().toString().trim())&&TextUtils.isEmpty(etEmailBcc.getText().toString().trim())){
		Toast.makeText(mContext, R.string.alert_add_atleast_one_recipeint, Toast.LENGTH_LONG).show();}

		else if (!etRecipient.getText().toString().isEmpty() && !CommonResource.isValidEmail(etRecipient.getText().toString().trim())) {
			// Each field is passed whole to isValidEmail after trimming, so a comma list is
			// accepted or rejected as one string; the first failing field gets the error and the
			// send stops.
			etRecipient.setError(getString(R.string.alert_valid_email_id));
			return;
		}

		else if (!etEmailCc.getText().toString().isEmpty() && !CommonResource.isValidEmail(etEmailCc.getText().toString().trim())) {
			etEmailCc.setError(getString(R.string.alert_valid_email_id));
			return;
		}

		else if (!etEmailBcc.getText().toString().isEmpty() && !CommonResource.isValidEmail(etEmailBcc.getText().toString().trim())) {
			etEmailBcc.setError(getString(R.string.alert_valid_email_id));
			return;
		}

		else if(mailContent.isEmpty() || mailContent.length()==0){
			// An empty body is confirmed first; answering no cancels the dialog and leaves the
			// form as it is.
			new android.app.AlertDialog.Builder(mContext)
			   .setMessage(getString(R.string.alert_mail_contents_empty))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// continue with call
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						// replyAll is "all" or "" as chosen in sendEmail(); the uid of item
						// identifies the mail being answered.
						SendEmailAsyncTask sendEmailAsyncTask = new SendEmailAsyncTask(item.getUid(),replyAll,isIncludeSource,getEmailFieldData(),getAttachmentComposeId(),getAttachmentIDStrings());
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
						dialog.cancel();
					}
				})
				.show();
		}else if(mailSubject.isEmpty() || mailSubject.length()==0){
			// Reached with a non-empty body: an empty subject is confirmed in the same way before
			// sending.
			new android.app.AlertDialog.Builder(mContext)
			   .setMessage(getString(R.string.alert_mail_subject_empty))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// continue with call
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						SendEmailAsyncTask sendEmailAsyncTask = new SendEmailAsyncTask(item.getUid(),replyAll,isIncludeSource,getEmailFieldData(),getAttachmentComposeId(),getAttachmentIDStrings());
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
						dialog.cancel();
					}
				})
				.show();
		}else if(mailContent.isEmpty() || mailContent.length()==0){
			new android.app.AlertDialog.Builder(mContext)
			   .setMessage(getString(R.string.alert_mail_contents_empty))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// continue with call
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						SendEmailAsyncTask sendEmailAsyncTask = new SendEmailAsyncTask(item.getUid(),replyAll,isIncludeSource,getEmailFieldData(),getAttachmentComposeId(),getAttachmentIDStrings());
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
						dialog.cancel();
					}
				})
				.show();
		}else{
						// Everything filled: the reply is sent at once, still behind the network
						// check.
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						SendEmailAsyncTask sendEmailAsyncTask = new SendEmailAsyncTask(item.getUid(),replyAll,isIncludeSource,getEmailFieldData(),getAttachmentComposeId(),getAttachmentIDStrings());
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void goBackToEmailList()
	{
		EmailListFragment fragment = new EmailListFragment();
		mFragmentCallback.onSwitchChildFragment(fragment);
	}
	
	/**
	 * The body field's window token identifies the fragment's window, so the keyboard is hidden
	 * whichever field in that window had focus.
	 */
	private void dismissKeyboard(){
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etComposeEmail.getWindowToken(), 0);
	}
	
	/**
	 * Hides the keyboard that init forced open, before the fragment loses the foreground.
	 */
	@Override
	public void onPause() {
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etComposeEmail.getWindowToken(), 0);
		super.onPause();
	}

	/**
	 * Offers to save the form as a draft or discard it; used when leaving an edited form and after
	 * a send returns -17. In draft mode it asks nothing and returns to the main fragment.
	 */
	private void showSaveDraftDialogue(String message) {
		
		if(ACTION_INTENT ==3){
			if(isAdded()){
				mFragmentCallback.backToMainFragment();
			}
			return;
		}
		
		// The message differs by caller: the generic save prompt on back, or the failed-send
		// message from the send tasks.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setCancelable(true);
		
		builder.setPositiveButton(R.string.str_save,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saving needs the network; without it a toast is shown and the dialog's
					// action does nothing more.
					if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
					dialog.cancel();
					// The quote checkbox state goes along so reply and forward drafts can be saved
					// with the original included or not.
					MailDraftAsyncTask asyncTask = new MailDraftAsyncTask(getEmailFieldData(),mContext,getAttachmentComposeId(),getAttachmentIDStrings(),includeContent.isChecked());
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		
		// Discard leaves the screen without saving; the isAdded check keeps a late click from
		// using a detached callback.
		builder.setNegativeButton(R.string.action_discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if(isAdded()){
					mFragmentCallback.backToMainFragment();
				}
				}
			});
		
		builder.create().show();
	}
	
	/**
	 * New-mail send path: the same recipient checks as the reply path, then an empty subject and
	 * an empty body are each confirmed, subject first, before SendComposeEmailAsyncTask runs with
	 * the form and attachment ids.
	 */
	private void sendComposeMail() {
		
		// With no recipient at all a toast is shown and nothing is sent.
		if(TextUtils.isEmpty(etRecipient.getText().toString().trim())&&TextUtils.isEmpty(etEmailCc.getText().toString().trim())&&TextUtils.isEmpty(etEmailBcc.getText().toString().trim())){
			Toast.makeText(mContext, R.string.alert_add_atleast_one_recipeint, Toast.LENGTH_LONG).show();}
		else if (!etRecipient.getText().toString().isEmpty() && !CommonResource.isValidEmail(etRecipient.getText().toString().trim())) {
			etRecipient.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		else if (!etEmailCc.getText().toString().isEmpty() && !CommonResource.isValidEmail(etEmailCc.getText().toString().trim())) {
			etEmailCc.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		
		else if (!etEmailBcc.getText().toString().isEmpty() && !CommonResource.isValidEmail(etEmailBcc.getText().toString().trim())) {
			etEmailBcc.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		
		else if(etSubject.getText().toString().trim().isEmpty()){
			// An empty subject is confirmed first; a later empty body is confirmed in the next
			// branch only when the subject is filled.
			new android.app.AlertDialog.Builder(mContext)
			   .setMessage(getString(R.string.alert_mail_subject_empty))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// continue with call
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						SendComposeEmailAsyncTask sendEmailAsyncTask = new SendComposeEmailAsyncTask(getEmailFieldData(),getAttachmentComposeId(),getAttachmentIDStrings());
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
						dialog.cancel();
					}
				})
				.show();
		}else if(etComposeEmail.getText().toString().trim().isEmpty()){
			// Subject filled, body empty: the user confirms sending a mail with no text.
			new android.app.AlertDialog.Builder(mContext)
			   .setMessage(getString(R.string.alert_mail_contents_empty))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// continue with call
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						SendComposeEmailAsyncTask sendEmailAsyncTask = new SendComposeEmailAsyncTask(getEmailFieldData(),getAttachmentComposeId(),getAttachmentIDStrings());
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
						dialog.cancel();
					}
				})
				.show();
		}else{
			// Everything filled: the send task starts directly.
			SendComposeEmailAsyncTask sendEmailAsyncTask = new SendComposeEmailAsyncTask(getEmailFieldData(),getAttachmentComposeId(),getAttachmentIDStrings());
			sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Forward path: validates recipients like the others, confirms only an empty subject, and
	 * passes the quote flag, the original mail, the attachment ids and the removed attachments'
	 * MIME ids to ForwardEmailAsyncTask. An empty body is sent without asking.
	 */
	private void forwardEmail() {
		
		if(TextUtils.isEmpty(etRecipient.getText().toString().trim())&&TextUtils.isEmpty(etEmailCc.getText().toString().trim())&&TextUtils.isEmpty(etEmailBcc.getText().toString().trim())){
			Toast.makeText(mContext, R.string.alert_add_atleast_one_recipeint, Toast.LENGTH_LONG).show();}
		else if (!etRecipient.getText().toString().isEmpty() && !CommonResource.isValidEmail(etRecipient.getText().toString().trim())) {
			etRecipient.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		else if (!etEmailCc.getText().toString().isEmpty() && !CommonResource.isValidEmail(etEmailCc.getText().toString().trim())) {
			etEmailCc.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		
		else if (!etEmailBcc.getText().toString().isEmpty() && !CommonResource.isValidEmail(etEmailBcc.getText().toString().trim())) {
			etEmailBcc.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		
		else if(etSubject.getText().toString().trim().isEmpty()){
			new android.app.AlertDialog.Builder(mContext)
			   .setMessage(getString(R.string.alert_mail_subject_empty))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// continue with call
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						// The confirmed path runs on the thread pool with the same arguments as
						// the direct path below.
						ForwardEmailAsyncTask forwardEmailAsyncTask = new ForwardEmailAsyncTask(getEmailFieldData(),includeContent.isChecked(),item,mContext,getAttachmentComposeId(),getAttachmentIDStrings(),getDeletedAttachmentStrings());
						forwardEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
						dialog.cancel();
					}
				})
				.show();
		}else{
			ForwardEmailAsyncTask forwardEmailAsyncTask = new ForwardEmailAsyncTask(getEmailFieldData(),includeContent.isChecked(),item,mContext,getAttachmentComposeId(),getAttachmentIDStrings(),getDeletedAttachmentStrings());
			// execute() queues the task on AsyncTask's serial executor, unlike the thread pool
			// used in the confirmed path.
			forwardEmailAsyncTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Sends a reply through MailStationAPI.replyMail behind a progress dialog; cancelling the
	 * dialog calls mSendMailDialogOnCancelListener, which leaves the screen. Result 0 reports
	 * success and leaves, -17 keeps the form and offers to save a draft, and any other value
	 * reports failure and leaves.
	 */
	private class SendEmailAsyncTask extends AsyncTask<Void, Void, Integer> {
		private long uid;
		private String replyAll="";
		private boolean includeSource=false;
		private ProgressDialog dialog;
		private String subject = "";
		private String content = "";
		private MMSBasicMailEntry basicMailEntry=null;
		String _composeId;
		String _attachmentId;
		public SendEmailAsyncTask(long uid,String replyAll,boolean includeSource,MMSBasicMailEntry basicMailEntry,String composeId,String attachmentId) {
			this.uid=uid;
			this.replyAll = replyAll;
			this.includeSource = includeSource;	
			_composeId=composeId;
			_attachmentId=attachmentId;
			// The dialog is built in the constructor, which runs on the UI thread where the send
			// paths create the task.
			dialog = new ProgressDialog(mContext);
			this.basicMailEntry= basicMailEntry;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(mContext.getString(R.string.action_email_sending));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(mSendMailDialogOnCancelListener);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try{
			// The dialog may already be gone if the user cancelled it, hence the isShowing check.
			if (dialog.isShowing())	dialog.cancel();
			// The whole block is in a try because the fragment may be detached by now; a failure
			// here is printed instead of crashing the UI thread.
			if (result==0) 
			{
				String msg=mContext.getString(R.string.alert_email_sending_success);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				if(isAdded()) mFragmentCallback.backToMainFragment();
			}
			else if(result==-17){
				// -17 keeps the form so the failed mail can still be saved as a draft through
				// showSaveDraftDialogue.
				String msg=mContext.getString(R.string.alert_email_sending_failed);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				showSaveDraftDialogue(mContext.getString(R.string.alert_save_draft_email_failed_message));
			}
			else{
				String msg=mContext.getString(R.string.alert_email_sending_failed);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				if(isAdded()) mFragmentCallback.backToMainFragment();
			}
			}catch(Exception e){e.printStackTrace();}
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int result = 0;

			if(mMailStationAPI != null){
				mCancelController.reset();
				// mSession is refreshed from the session manager right before the call, after the
				// shared cancel controller is reset.
				mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
				
				// The draft flag is false here; MailDraftAsyncTask passes true to this same call
				// when saving a reply draft.
				result = mMailStationAPI.replyMail(item, accountID, replyAll, includeSource, basicMailEntry, _composeId,_attachmentId,false, getSelectIdentityId(), mCancelController);
			}
			return result;
		}
	}
	
/**
 * Forward counterpart of SendEmailAsyncTask, with the same dialog, result codes and navigation; it
 * calls forwardEmail with the ids of the attachments the user removed.
 */
private class ForwardEmailAsyncTask extends AsyncTask<Void, Void, Integer> {
		
		private boolean includeSource=false;
		private ProgressDialog dialog;
		
		private MMSBasicMailEntry entry=null;
		private MMSMailEntry mailItem;
		private Context context;
		String _composeId;
		String _attachmentId;
		String _deletedAttachment;
		public ForwardEmailAsyncTask(MMSBasicMailEntry Data, boolean includeSource,MMSMailEntry mailItem,Context context,String composeId,String attachmentId,String deletedAttachment)
		{
			this.entry = Data;
			this.includeSource = includeSource;
			this.mailItem = mailItem;
			this.context = context;
			_composeId=composeId;
			_attachmentId=attachmentId;
			_deletedAttachment=deletedAttachment;
			dialog = new ProgressDialog(mContext);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(mContext.getString(R.string.action_email_sending));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(mSendMailDialogOnCancelListener);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			
			if(mMailStationAPI != null)
			{
				mCancelController.reset();
				mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
				// _deletedAttachment is a comma list of MIME ids from getDeletedAttachmentStrings,
				// or null when nothing was removed.
				result = mMailStationAPI.forwardEmail(mailItem, accountID, includeSource, entry, _composeId,_attachmentId,_deletedAttachment,false, getSelectIdentityId(), mCancelController);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try{
				if (dialog.isShowing()) dialog.cancel();
				if (result==0) 
				{
					String msg=mContext.getString(R.string.alert_email_sending_success);
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					if (isAdded()) 	mFragmentCallback.backToMainFragment();
				}
				else if(result==-17)
				{
					String msg=mContext.getString(R.string.alert_email_sending_failed);
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					showSaveDraftDialogue(mContext.getString(R.string.alert_save_draft_email_failed_message));
				}
				else
				{
					String msg=mContext.getString(R.string.alert_email_sending_failed);
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					if(isAdded()) mFragmentCallback.backToMainFragment();
				}
			}catch(Exception e){e.printStackTrace();}

		}
	}

/**
 * Sends a new mail through sendMail with a freshly acquired session, handling results like the
 * other send tasks: 0 success, -17 offer a draft, anything else failure.
 */
private class SendComposeEmailAsyncTask extends AsyncTask<Void, Void, Integer> {
	
	private ProgressDialog dialog;
	MMSBasicMailEntry entry;
	String _composeId;
	String _attachmentId;
	public SendComposeEmailAsyncTask(MMSBasicMailEntry Data,String composeId,String attachmentId) {
		
		this.entry = Data;
		_composeId=composeId;
		_attachmentId=attachmentId;
		dialog = new ProgressDialog(mContext);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog.setMessage(mContext.getString(R.string.action_email_sending));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(mSendMailDialogOnCancelListener);
		dialog.show();
	}

	@Override
	protected Integer doInBackground(Void... params) {

		int result = 0;

		if(mMailStationAPI != null)
		{
			mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
			// The MailStation object is looked up only to log its absence; the send goes ahead
			// regardless.
			MailStation mailStation = (MailStation)mSession.getExtraInfo("MailStation");
			if(mailStation==null) DebugLog.log("doInBackground mailStation == null");
			mCancelController.reset();
			// The draft flag is false here; MailDraftAsyncTask passes true to the same call to
			// save a new mail as a draft.
			result = mMailStationAPI.sendMail(mSession, accountID, entry, _composeId, _attachmentId,false, getSelectIdentityId(), mCancelController);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		try{
		if (dialog.isShowing()) dialog.cancel();
			if (result==0) {
				String mail=mContext.getString(R.string.alert_email_sending_success);
				Toast.makeText(mContext, mail, Toast.LENGTH_SHORT).show();
				if(isAdded()) mFragmentCallback.backToMainFragment();
			}else if(result==-17){
				String msg=mContext.getString(R.string.alert_email_sending_failed);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				showSaveDraftDialogue(getString(R.string.alert_save_draft_email_failed_message));
			}else{
				String mail=mContext.getString(R.string.alert_email_sending_failed);
				Toast.makeText(mContext, mail, Toast.LENGTH_SHORT).show();				
				if(isAdded()) mFragmentCallback.backToMainFragment();
			}
		}catch(Exception e){e.printStackTrace();}
	}
}

	/**
	 * Shared by the send tasks' progress dialogs. Touches outside are disabled on those dialogs,
	 * so a cancel comes from the back key; it leaves the compose screen and does not set the
	 * cancel controller.
	 */
	private DialogInterface.OnCancelListener mSendMailDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			DebugLog.log("compose dialog cancel");
			if (isAdded()){	mFragmentCallback.backToMainFragment();	}
		}
	};

	/**
	 * Shows device contacts with checkboxes and, on Done, appends the selected addresses to the
	 * field whose id was given, skipping addresses the field already holds.
	 */
	private void showContactListDialogue(final List<DeviceContacts> contactArray,final int resourceID){
		
		// Nothing is shown for an empty list; SelectContacts toasts before getting here in that
		// case.
		if(contactArray==null || contactArray.isEmpty()) return;
		
		LayoutInflater layoutInflater  = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View addView = layoutInflater.inflate(R.layout.dialogue_seelect_contacts, null);
		
		View view = viewGroup;
		
		ListView list =(ListView) addView.findViewById(R.id.lvContacts);
		
		// The target field is looked up by id inside viewGroup, so resourceID must be one of the
		// recipient fields in this layout.
		final EditText etText = (EditText) view.findViewById(resourceID);
		String insertEmails[] = etText.getText().toString().replaceAll("\".*\"", " ").replaceAll("[><]+"," ").split("[\\s,;]+");
        List<String> insertEmailsList = Arrays.asList(insertEmails);
		
        final List<String> emailList = new ArrayList<>();
		
		for(String email:insertEmailsList){
			// Only tokens matching the lowercase address pattern are kept, so the leading empty
			// token from a split is dropped.
			if(email.matches("^[_a-z0-9-]+([.][_a-z0-9-]+)*@[a-z0-9-]+([.][a-z0-9-]+)*$")){
				emailList.add(email);
				DebugLog.log("correct email:"+email);
			}
		}
		
		
		list.setAdapter(new ContactsListAdapter(mContext, contactArray));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.title_select_contacts))
		.setCancelable(true)
		.setView(addView);
		
		builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
			
				@Override
			public void onClick(DialogInterface dialogInterface, int arg1) {
					
					// The result starts from the field's raw text, so existing names and brackets
					// stay as typed.
					String result = etText.getText().toString();
					
					// A copy, so repeated Done clicks in one dialog all start from the addresses
					// parsed when the dialog opened.
					List<String> tempEmailList = new ArrayList<>(emailList);
					
					tempEmailList.remove("");
					
				for(DeviceContacts contacts:contactArray){				
					if(contacts.isSelected()&& !tempEmailList.contains(contacts.getEmail())){
						if(result.equals("")) result = contacts.getEmail();
						else result = result+","+contacts.getEmail();
						tempEmailList.add(contacts.getEmail());
						}
				}
				etText.setText(result);
				// Clears an error left by a failed validation, since the field content has
				// changed.
				etText.setError(null);
				dialogInterface.dismiss();
			}
			});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		
		AlertDialog dialog = builder.create();
		dialog.show();			
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
	}
	
	/**
	 * Reads every email row of the contacts provider into unselected DeviceContacts, skipping rows
	 * with no address; a contact with two addresses yields two entries. A failure, such as missing
	 * permission, is logged and the entries read so far are returned.
	 */
	public List<DeviceContacts> getDeviceContactsList() {
		List<DeviceContacts> deviceContactsList = new ArrayList<>();
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cursor = null;
		try {
			 // The email data table is queried with no projection or filter, returning all columns
			 // of every email row.
			 cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
             if (cursor != null) {
                 while (cursor.moveToNext()) {
                     String name = cursor.getString(cursor.getColumnIndex(
                             ContactsContract.Data.DISPLAY_NAME));
                     String email = cursor.getString(cursor.getColumnIndex(
                             ContactsContract.CommonDataKinds.Email.DATA));
                     // Rows whose address is null are left out, so the adapters never receive a
                     // null suggestion.
                     if (email != null) {
                         DeviceContacts deviceContacts = new DeviceContacts();
                         deviceContacts.setEmail(email);
                         deviceContacts.setName(name);
                         deviceContacts.setIsSelected(false);
                         deviceContactsList.add(deviceContacts);
                     }
                 }
             }
			} catch (Exception e) {
				DebugLog.log(e.getMessage());
		} finally {
			// The cursor is closed in finally on both the normal and the failing path.
			if (cursor != null) cursor.close();
		}
		return deviceContactsList;
	}

	/**
	 * Snapshots the form into a mail entry for the send and draft tasks; the result does not
	 * follow later edits.
	 */
	private MMSBasicMailEntry getEmailFieldData() {

		MMSBasicMailEntry entry = new MMSBasicMailEntry();
		
		entry.setToEmailId(etRecipient.getText().toString().trim().replace("\"",""));
		entry.setCcEamilId(etEmailCc.getText().toString().trim().replace("\"",""));
		entry.setSubject(etSubject.getText().toString().trim());
		entry.setBccEmailId(etEmailBcc.getText().toString().trim().replace("\"",""));
		// The body is trimmed before sending, matching the trimming checkIsEdited and setDraftUI
		// use.
		entry.setContent(etComposeEmail.getText().toString().trim());

		return entry;
	}

	/**
	 * Decides whether leaving should prompt. Compose counts any non-empty field, reply counts the
	 * body alone because the rest was prefilled, forward counts the address fields and body but
	 * not the prefilled subject, and draft compares each field with the loaded mail and the
	 * baseline body. A non-empty attachment list counts as an edit in all modes.
	 */
	private boolean checkIsEdited() {
		
		if(ACTION_INTENT ==0){
			if(!etRecipient.getText().toString().trim().isEmpty()){
				return true;
			}else if (!etEmailCc.getText().toString().trim().isEmpty()) return true;
			else if (!etEmailBcc.getText().toString().trim().isEmpty()) return true;
			else if (!etComposeEmail.getText().toString().trim().isEmpty()) return true;
			else if (!etSubject.getText().toString().trim().isEmpty()) return true;
		}else if(ACTION_INTENT==1){
			// In reply mode, To, Cc and subject come prefilled from the original, so typing in
			// them alone does not count as an edit.
			if(!etComposeEmail.getText().toString().trim().isEmpty()) return true;
		}else if(ACTION_INTENT ==2){
				if(!etRecipient.getText().toString().trim().isEmpty()){
					return true;
				}else if (!etEmailCc.getText().toString().trim().isEmpty()) return true;
				else if (!etEmailBcc.getText().toString().trim().isEmpty()) return true;
				else if (!etComposeEmail.getText().toString().trim().isEmpty()) return true;
				
			}else if(ACTION_INTENT ==3){

				
				// A null field in item or a missing baseline ends in the catch and counts as
				// unchanged, leaving the attachment check below to decide.
				try{
					if (item!=null)
					{
						// Any difference in To, Cc, Bcc, subject or body from the loaded draft
						// counts, compared after trimming both sides.
						if((!item.getTo().trim().equals(etRecipient.getText().toString().trim()))
								|| (!item.getCc().trim().equals(etEmailCc.getText().toString().trim()))
								|| (!item.getBcc().trim().equals(etEmailBcc.getText().toString().trim()))
								|| (!item.getSubject().trim().equals(etSubject.getText().toString().trim()))
								|| (!emailContentFormattedString.equals(etComposeEmail.getText().toString().trim())))
						{
							return true; 
						}
					}
			
				}catch(Exception e)
				{
					DebugLog.log(e.getMessage());
				}
		}
		
		// Reached when no field check returned true; the attachments loaded for a forward or draft
		// also count here.
		if ((mUploadAttachmentList != null) && (!mUploadAttachmentList.isEmpty())) return true;
		else return false;
		
	}
	
	/**
	 * Reads the cached accounts of the current server from the local database. Missing columns
	 * fall back to 0 or "", and a null cursor or any exception gives null rather than an empty
	 * list.
	 */
	private ArrayList<MMSMailAccountEntry> fetchMailAccounts(){
		
		if(mSelServer == null) return null;
		
		Cursor cursor=null;
		ArrayList<MMSMailAccountEntry> accountEntryArrayList = new ArrayList<MMSMailAccountEntry>();
		try{
			cursor=mQMailCacheDatabaseManager.fetchAccounts(mSelServer.getUniqueID());
			if(cursor!=null){
				if(cursor.moveToFirst()){
					while(!cursor.isAfterLast()){					
						MMSMailAccountEntry accountEntry=new MMSMailAccountEntry();
						// getColumnIndex returns -1 for a missing column, hence the guard before
						// reading each value.
						accountEntry.setAccountID(cursor.getColumnIndex("account_id")!=-1 ? cursor.getInt(cursor.getColumnIndex("account_id")): 0);
						accountEntry.setAccountName(cursor.getColumnIndex("account_name")!=-1 ? cursor.getString(cursor.getColumnIndex("account_name")): "");
						String displayName = cursor.getColumnIndex("account_display_name")!=-1 ? cursor.getString(cursor.getColumnIndex("account_display_name")): "";
						accountEntry.setDisplayName(displayName);
						accountEntryArrayList.add(accountEntry);
						cursor.moveToNext();
					}
				}
			}else{
				return null;
			}
		}catch(Exception e){
			return null;
		}finally{
			if(cursor!=null)cursor.close();
		}
		return accountEntryArrayList;
	}
	
	private String getRecipientString(String inputString,String senderEmail,boolean isToString){
	
		// Both sides are lowercased so the match ignores case, which also lowercases the returned
		// list.
		String toString = inputString.toLowerCase();
		String mEmailId = senderEmail.toLowerCase();
		
		// A single address is never split, so a lone To equal to the user is returned whole, or as
		// null when isToString is true.
		if(toString!=null && toString.contains(",") && toString.contains(mEmailId)){
			String strToArry[] = toString.split(",");
			ArrayList<String> toStringList = new ArrayList<>();
			Collections.addAll(toStringList, strToArry);
			String email = mEmailId.trim().toLowerCase();
			for(String str : toStringList){
				if(str.trim().toLowerCase().contains(email)){
					toStringList.remove(str);
					// Leaving right after the removal keeps the for-each from calling next on a
					// list changed under it, which could throw ConcurrentModificationException.
					break;
				}
			}
			return TextUtils.join(",",toStringList);
		}
		return isToString ? null : toString; 
	}

	/**
	 * Handles results from the file chooser, the device and NAS pickers and the camera; each path
	 * ends in initiateUploadProcess or initiateShareLinkProcess after a connectivity check. Any
	 * exception is printed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try{
			// Result of the file chooser
			if (requestCode == QCL_FileChooser.REQUEST_CODE_FILE_CHOOSER)
			{
				// The chooser result is read before the RESULT_OK check below, so its path list is
				// used whatever the result code.
				ArrayList<String> pathList = QCL_FileChooser.getInstance().onActivityResult(getContext(), requestCode, resultCode, data);
				DebugLog.log("pathList:"+pathList);
				if ((pathList != null)&&(pathList.size() >0))
				{
					if(!ConnectionHelper.isConnected(mContext)){showConnectionToast(); return;}
					initiateUploadProcess(pathList);
				}
			}
			
			// A non-OK code stops here: a cancel (RESULT_CANCELED, 0) is silent and any other code
			// shows the pick error.
			if(resultCode != Activity.RESULT_OK){
				if(isAdded() && resultCode!=0){
					Toast.makeText(mContext, getString(R.string.alert_file_pick_error), Toast.LENGTH_LONG).show();}
					return;}
		
		if (requestCode == REQUEST_CODE_DATA_FROM_DEVICE) {
			if(data==null) { DebugLog.log("Image pick error"); return;}
			// The device picker hands back local paths under "extra_upload_list".
			ArrayList<String> uploadFileList = (ArrayList<String>) data.getExtras().getSerializable("extra_upload_list");
			if ((uploadFileList != null)&&(uploadFileList.size() >0))
			{
				if(!ConnectionHelper.isConnected(mContext)){showConnectionToast(); return;}
				initiateUploadProcess(uploadFileList);
			}
		} else
		if (requestCode == REQUEST_CODE_DATA_FROM_NAS) {			 
			if(data==null) { DebugLog.log("Image pick error"); return;}
			 data.getExtras();
			 // The NAS picker's selection is taken from CommonResource.getShareLinkList rather
			 // than from the returned intent.
			 ArrayList<QCL_FileItem> uploadFileList = CommonResource.getShareLinkList();
				if ((uploadFileList != null)&&(uploadFileList.size() >0))
				{
					if(!ConnectionHelper.isConnected(mContext)){showConnectionToast(); return;}
					initiateShareLinkProcess(uploadFileList);
				}
		}
		else if(requestCode == REQUEST_CODE_TAKE_PICTURE
				|| requestCode == REQUEST_CODE_TAKE_VIDEO){

			// The capture target stored before launch must exist on disk with a non-empty path; a
			// missing file or a null uri shows the pick error.
			if (outputFileUri != null) { 
				File tmpfile = new File(QCL_Uri.getPath(outputFileUri));		
				String outputFilePath = QCL_Uri.getPath(outputFileUri);
				if(tmpfile.exists() && outputFilePath != null && !outputFilePath.isEmpty()) {
					if(ConnectionHelper.isConnected(mContext)){
						ArrayList<String> uploadFileList = new ArrayList<>();
						uploadFileList.add(outputFilePath);
						initiateUploadProcess(uploadFileList);
					}else{
						showConnectionToast();	
					}
				}else{
					if(isAdded()){
					Toast.makeText(mContext, getString(R.string.alert_file_pick_error), Toast.LENGTH_LONG).show();
					}
				}
			}else{
				if(isAdded()){
					Toast.makeText(mContext, getString(R.string.alert_file_pick_error), Toast.LENGTH_LONG).show();
					}
			}	
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the summary row with the count and size text, or hides it when
	 * getUploadAttachmentCountAndSize returns null for an empty list or a detached fragment. It
	 * touches views, so background callers post it to the UI thread.
	 */
	private void updateAttachmentText()
	{			
		String attachmentStr = getUploadAttachmentCountAndSize();
		if (attachmentStr != null)
		{
		DebugLog.log("Upload Attachment Text : "+attachmentStr);
		// The row is made visible on the first attachment; later calls only change its text.
		if(viewGroup.findViewById(R.id.conatainer_uplaod_attachment).getVisibility()==View.GONE){
			viewGroup.findViewById(R.id.conatainer_uplaod_attachment).setVisibility(View.VISIBLE);}			
			TextView attachmentTView = (TextView) viewGroup.findViewById(R.id.textview_uploadAttachment_text);
			attachmentTView.setText(attachmentStr);
		}
		else viewGroup.findViewById(R.id.conatainer_uplaod_attachment).setVisibility(View.GONE);
	}

	/**
	 * Offered when the selection is larger than the server's limit: lists a NAS share-link row
	 * and, when the cloud-link info reports an account for it, a row for the "ByGoogleDrive"
	 * route. Row 0 goes to the NAS link path and any other row to createGoogleDriveLink.
	 */
	private void showExceedSizeDialog(final int dataTypefinal,final ArrayList uploadFileList)	{
		
		try{
			// The dialog is built on the main looper alone; called from another thread this method
			// does nothing.
			if (Looper.myLooper() == Looper.getMainLooper()) {
			
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_exceed_size_alert_with_link_list, null);
				final Dialog dialog = new Dialog(mActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setContentView(view);
				TextView exceedTitleTextView = (TextView)dialog.findViewById(R.id.textview_alert_exceed_max_size);
				// The title embeds the limit in MB taken from the cloud-link info, e.g. a limit of
				// 25 is shown as 25.
				exceedTitleTextView.setText(Html.fromHtml(String.format(mActivity.getString(R.string.alert_attachment_exceed_max_size), getCloudLinkInfo().getMaxFileSizeMB())));
				
				ListView linkListView = (ListView) dialog.findViewById(R.id.listview_link);
				linkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
						
						// The NAS row is added first, so position 0 selects it.
						if(position==0){
							createLinkByQnapNas(dataTypefinal,uploadFileList);
						}else{
							createGoogleDriveLink(dataTypefinal,uploadFileList);
						}
						dialog.dismiss();
					}
				});
		        
		        ArrayList<Map<String, String>> linkList = new ArrayList<Map<String, String>>();
		        
		        Map<String, String> map1 = new HashMap<String, String>();
		        map1.put("key_link_title", mActivity.getString(R.string.title_share_link_nas));
		        map1.put("key_link_info", mActivity.getString(R.string.subtitle_share_link_nas));
		        linkList.add(map1);
		        
		        if(getCloudLinkInfo().isHasGoogleAccount())
		        {
		        	Map<String, String> map2 = new HashMap<String, String>();
		        	map2.put("key_link_title", mActivity.getString(R.string.title_share_link_google_drive));
		        	map2.put("key_link_info", mActivity.getString(R.string.subtitle_share_link_google_driver));
		        	linkList.add(map2);
		        }
		        
		        String[] from = new String[] {"key_link_title", "key_link_info"};
		        int[] to = new int[] { R.id.textView_link_title, R.id.textView_link_info };
		        
		        SimpleAdapter adapter = new SimpleAdapter(mContext, linkList, R.layout.list_row_share_link, from, to);
		        linkListView.setAdapter(adapter);
		        linkListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		        
		        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});	
		        dialog.show();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the upload task for type 1 (local paths) or the NAS-link task for type 2 (NAS items)
	 * with "ByGoogleDrive" as the link target; other types do nothing.
	 */
	private void createGoogleDriveLink(final int dataTypefinal,final ArrayList uploadFileList){
		if(dataTypefinal ==1){ 
			UploadFileAsyncTask upload = new UploadFileAsyncTask(uploadFileList, "ByGoogleDrive",mActivity);
			upload.execute(new Void[0]);
		}
		else if(dataTypefinal == 2){ 
			CreateShareLinkAsyncTask createShareLink = new CreateShareLinkAsyncTask(uploadFileList, "ByGoogleDrive",mActivity);
			createShareLink.execute(new Void[0]);
		}
	}
	
	/**
	 * Creates NAS share links. With cloud link enabled the "cloudlink" target is used at once;
	 * otherwise the user picks a host from the cloud-link host list, after fetching the status
	 * when that list is empty, and the chosen host becomes the target.
	 */
	private void createLinkByQnapNas(final int dataTypefinal,final ArrayList uploadFileList) {
		try{
			// getCloudLinkInfo is read again on each use here, so a fetch finishing in between is
			// seen by the later reads.
			if(getCloudLinkInfo().isCloudlinkEnabled())
				{
					if(dataTypefinal ==1){ 
						UploadFileAsyncTask upload = new UploadFileAsyncTask(uploadFileList, "cloudlink",mActivity);
						upload.execute(new Void[0]);
					}
					else if(dataTypefinal == 2){ 
						CreateShareLinkAsyncTask createShareLink = new CreateShareLinkAsyncTask(uploadFileList, "cloudlink",mActivity);
						createShareLink.execute(new Void[0]);
					}
				}
			else{
				
				// An empty host list triggers a new fetch behind the progress dialog; a filled
				// list gets an already completed future so the chain below runs at once. If a
				// fetch was already running, getCloudLinkStatus returns early and the existing
				// future is chained instead.
				if((getCloudLinkInfo().getHostList() == null) || (getCloudLinkInfo().getHostList().size() == 0))
				{
					((MainNavigationDrawerActivity)mActivity).showProgressDialog(0);
					getCloudLinkStatus(accountID, mCancelController);
				}
				else mRunGettingCloudLinkStatusFuture = CompletableFuture.completedFuture(null);
				
				if (mRunGettingCloudLinkStatusFuture != null)
				{
					// whenComplete runs on the thread that finished the future, so the dialog is
					// posted through runOnUiThread, which drops it when the fragment is gone;
					// inside the lambda this is the fragment.
					mRunGettingCloudLinkStatusFuture.whenComplete((unused, ex) -> runOnUiThread(this, new Runnable() {
						@Override
						public void run() {				
							((MainNavigationDrawerActivity)mActivity).showProgressDialog(100);
							ArrayList<String> hostListFix = new ArrayList<>();
	
							for (String item : getCloudLinkInfo().getHostList())
							{
					        	// Hosts under the two .cn cloud domains listed here are left out
					        	// of the choice.
					        	if ((item.contains(".myqnapcloud.cn")) || (item.contains(".alpha-myqnapcloud.cn"))) continue;
					        	
					        	hostListFix.add(item);
							}
							
							// The dialog preselects index 0, and which indexes into this filtered
							// array, not the original host list.
							final String[] hostListArray = hostListFix.toArray(new String[hostListFix.size()]);
							QBU_DialogManagerV2.showSingleChoiceDialog(mActivity, mActivity.getString(R.string.title_share_link_nas),
									mActivity.getString(R.string.please_select_domainip), hostListArray, 0, null,
									new DialogInterface.OnClickListener() {				
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(dataTypefinal ==1){ 
												UploadFileAsyncTask upload = new UploadFileAsyncTask(uploadFileList, hostListArray[which],mActivity);
												upload.execute(new Void[0]);
											}
											else if(dataTypefinal == 2){ 
												CreateShareLinkAsyncTask createShareLink = new CreateShareLinkAsyncTask(uploadFileList, hostListArray[which],mActivity);
												createShareLink.execute(new Void[0]);
											}	
										}
									}, null);
						}}));
				}
			}}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}
	
	/**
	 * Uploads local files one at a time as attachments of the current compose, behind a dialog
	 * whose cancel sets the shared cancel controller. Each success is added to
	 * mUploadAttachmentList from the background thread, and the last success is returned so
	 * onPostExecute refreshes the summary.
	 */
	private class UploadFileAsyncTask extends AsyncTask<Void, Void, MMSMailAttachmentEntry> {
		private ProgressDialog progressDialog = null;
		private ArrayList<String> mUploadFileList;
		private String mShareLinkIp;
		private Context mContext;
		
		public UploadFileAsyncTask(ArrayList<String> uploadFileList, String shareLinkIp, Context context){
			mUploadFileList = uploadFileList;
			mShareLinkIp = shareLinkIp;
			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset before showing the dialog so a cancel from an earlier run does not stop this
			// one.
			mCancelController.reset();
			if (progressDialog == null) progressDialog = new ProgressDialog(mContext);
			if(isAdded()){progressDialog.setMessage(getString(R.string.message_upload_file_progress));}
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) { mCancelController.setCancel(); }
			});
			progressDialog.show();
		}

		@Override
		protected MMSMailAttachmentEntry doInBackground(Void... params) {
			
			MMSMailAttachmentEntry attachmentEntry = null;

			if(mMailStationAPI != null){
				mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
				if (mUploadAttachmentList == null) mUploadAttachmentList = new ArrayList<MMSMailAttachmentEntry>();
				// The SSL preference defaults to true when it was never stored.
				boolean mSSLChecked = mPreferences.getBoolean("sharelink_ssl", true);
				
				for (String filePath : mUploadFileList)
				{
					// Checked between files, so a cancel stops the loop before the next file
					// starts.
					if (mCancelController.isCancelled()) break;
					// The compose id is read again for each file; the first upload of an empty
					// list passes null, and once its entry is added, later files reuse the compose
					// id it carries.
					MMSMailAttachmentEntry uploadedEntry = mMailStationAPI.uploadAttachment(accountID,getAttachmentComposeId(),mShareLinkIp,null,filePath,mSSLChecked,mCancelController,new IQtsHttpTransferedProgressListener() {
						@Override
						public void onProgress(long size) {
							DebugLog.log("Progress changed : " + size);
						}
					});
					
					// A null entry counts as a failed file and is skipped; when 2 of 3 files
					// succeed the result is non-null and no failure toast is shown.
					if(uploadedEntry!=null) { attachmentEntry = uploadedEntry; mUploadAttachmentList.add(uploadedEntry); }
				}
			}
			return attachmentEntry;
		}

		@Override
		protected void onPostExecute(MMSMailAttachmentEntry result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) progressDialog.cancel();
			
			if (result != null) {
				updateAttachmentText();
			} else {
				// The failure toast is left out when the user cancelled.
				if (!isCancelled() && !mCancelController.isCancelled()) Toast.makeText(mContext, getString(R.string.uploading_fail), Toast.LENGTH_SHORT).show();
			}
			
			// Reset afterwards so later requests on the shared controller are not seen as
			// cancelled.
			mCancelController.reset();
		}
	}
	
	/**
	 * NAS counterpart of UploadFileAsyncTask: one attachNasFile call for the whole selection, with
	 * every returned entry appended to the list.
	 */
	private class CreateShareLinkAsyncTask extends AsyncTask<Void, Void, ArrayList<MMSMailAttachmentEntry>> {
		private ProgressDialog progressDialog = null;
		private ArrayList<QCL_FileItem> mUploadFileList;
		private String mShareLinkIp;
		private Context mContext;

		public CreateShareLinkAsyncTask(ArrayList<QCL_FileItem> uploadFileList, String shareLinkIp, Context context) {
			mUploadFileList = uploadFileList;
			mShareLinkIp = shareLinkIp;
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mCancelController.reset();
			if (progressDialog == null) progressDialog = new ProgressDialog(mContext);
			if(isAdded()){progressDialog.setMessage(getString(R.string.message_upload_file_progress));}
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) { mCancelController.setCancel();}
			});
			progressDialog.show();
		}

		@Override
		protected ArrayList<MMSMailAttachmentEntry> doInBackground(Void... params) {

			ArrayList<MMSMailAttachmentEntry> attachmentEntry = null;

			if (mMailStationAPI != null) {
				mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
				if (mUploadAttachmentList == null) mUploadAttachmentList = new ArrayList<MMSMailAttachmentEntry>();
				boolean mSSLChecked = mPreferences.getBoolean("sharelink_ssl", true);
				mCancelController.reset();
				// The compose id is read once here, so all items of this selection join the same
				// compose.
				attachmentEntry = mMailStationAPI.attachNasFile(accountID, getAttachmentComposeId(), mUploadFileList, mShareLinkIp,mSSLChecked,mCancelController,new IQtsHttpTransferedProgressListener() {
					@Override
					public void onProgress(long size) {}
				});
				
				// A null result adds nothing and triggers the failure toast unless cancelled.
				if (attachmentEntry != null) mUploadAttachmentList.addAll(attachmentEntry);
			}
			return attachmentEntry;
		}

		@Override
		protected void onPostExecute(ArrayList<MMSMailAttachmentEntry> result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) progressDialog.cancel();

			if (result != null) {
				updateAttachmentText();
			} else {
				if (!isCancelled() && !mCancelController.isCancelled()) Toast.makeText(mContext, getString(R.string.uploading_fail), Toast.LENGTH_SHORT).show();
			}
			
			mCancelController.reset();

		}
	}

	
	
	/**
	 * Guarded by isAdded because getString needs an attached fragment.
	 */
	private void showConnectionToast(){
		if(isAdded())
			Toast.makeText(mContext, getString(R.string.alert_no_internet_connection), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Resolves a content uri to its DATA column path. Any failure, including a null cursor or no
	 * rows, is logged and gives null, and the cursor is closed in finally.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor=null;
		try {
	        cursor = context.getContentResolver().query(contentUri, null, null, null, null);
	        cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		}catch(Exception e) {
			DebugLog.log(e.getMessage());
			return null;
		}finally{
			if(cursor!=null)cursor.close();
		}
		
	}
	
	/**
	 * Type 2 marks NAS file items; the size-check task decides between direct link creation and
	 * the oversize dialog.
	 */
	private void initiateShareLinkProcess(ArrayList<QCL_FileItem> uploadFileList) {
		try{
			new UploadFileWithSizeCheckAsyncTask(2,uploadFileList).execute(new Void[0]);
		}catch(Exception e){
			DebugLog.log(e.getMessage());
		}
	}
	
	/**
	 * Type 1 marks local path strings for the same size check.
	 */
	private void initiateUploadProcess(ArrayList<String> filePathList) {
		try{
			new UploadFileWithSizeCheckAsyncTask(1,filePathList).execute(new Void[0]);
		}catch(Exception e){
			DebugLog.log(e.getMessage());
		}
	}
	
	/**
	 * Builds the summary text: uploaded plain files are counted and their sizes summed, share and
	 * Drive links counted apart. Two 1 MB files and one link give the two-file string with the
	 * formatted 2 MB size, a comma, then the one-link string.
	 */
	private String getUploadAttachmentCountAndSize(){		
		
		String result = "";
		// null tells updateAttachmentText to hide the row.
		if(mUploadAttachmentList.isEmpty()) return null;		
		try{
			int attachmentCount=0;
			int shareLinkCount = 0;
			long attachmentSize=0;
			String sizeString="";
			for(MMSMailAttachmentEntry entry: mUploadAttachmentList){
				if(entry!=null && entry.isUploaded()) {
					// Links carry no size into the total; entries not marked uploaded count toward
					// nothing.
					if(entry.isShareLink() || entry.isGoogleDrive()) shareLinkCount++;					
					else { attachmentCount++; attachmentSize+=entry.getSize();}
				}	
				// Formatted inside the loop, so the string ends up reflecting the final sum.
				if(attachmentSize!=0) sizeString = FileListManagerUtil.formatFileSize(mContext,attachmentSize);
				// A detach mid-loop gives null, since the formatting needs an attached context.
				if(!isAdded()) return null;
			}
			
			// The singular resource is used for exactly one file and the plural for more.
			if(attachmentCount>0) {
				int sringValue = attachmentCount==1?R.string.attachment_list_file:R.string.attachment_list_nfile;
				result =String.format(mContext.getString(sringValue), attachmentCount,sizeString);				
			}
			
			// Links are appended after a comma when files were counted, or stand alone otherwise.
			if(shareLinkCount>0){
				if(attachmentCount>0) result = result+",";
				result = result+String.format(mContext.getString(R.string.attachment_list_display_nsharelink), shareLinkCount);
			}
		} catch (Exception e) {
			DebugLog.log(e.getMessage());
		}
		
		return result;
	}

	/**
	 * Lists the attachments in a dialog; nothing is shown for an empty list.
	 */
	private void showUploadedAttachmentsDialogue(){
		if(mUploadAttachmentList==null || mUploadAttachmentList.isEmpty()) return;
		LayoutInflater layoutInflater  = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View addView = layoutInflater.inflate(R.layout.attachment_dialogue, null);
		ListView recipientListView =(ListView) addView.findViewById(R.id.attachment_listview);
		// The adapter receives this fragment along with the list it displays.
		recipientListView.setAdapter(new AttachmentListAdapter(mContext, mUploadAttachmentList,true,mFragment));		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(true).setView(addView);
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		
		// Kept in a field so addDeleteAttachmentItem can dismiss it after a removal.
		mAlertDialog = builder.create();
		mAlertDialog.show();			
		mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
	}
	
	/**
	 * Joins the upload ids of uploaded entries with commas, so ids 12 and 15 give "12,15". An
	 * empty list gives null, while a list with no uploaded entries gives "".
	 */
	private String getAttachmentIDStrings(){
		if(mUploadAttachmentList.isEmpty()) return null;
		
		List<String> attachmentIDList = new ArrayList<>();
		
		for(MMSMailAttachmentEntry entry:mUploadAttachmentList){
			if(entry.isUploaded()){
				attachmentIDList.add(entry.getUploadAttachmentId());
			}			
		}		
		
		final String idString = TextUtils.join(",",attachmentIDList);
		
		DebugLog.log("AttachmentIdString : "+idString);
		
		return idString;
	}

	/**
	 * Returns the first non-empty compose id in the list, or null when the list is empty, has
	 * none, or a lookup throws.
	 */
	private String getAttachmentComposeId(){
		
		try{
			if(mUploadAttachmentList.isEmpty()) return null;			
			for(MMSMailAttachmentEntry entry:mUploadAttachmentList){
				if(entry!=null && !entry.getComposeID().isEmpty()) return entry.getComposeID();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}	
	/**
	 * Dialog listing the attachments; set by showUploadedAttachmentsDialogue and dismissed on
	 * removal.
	 */
	private AlertDialog mAlertDialog =null;
	/**
	 * Public entry point for removing an attachment: closes the list dialog, keeps uploaded
	 * entries in deleteAttachmentList for the forward and draft sends, drops the entry from
	 * mUploadAttachmentList and refreshes the summary on the UI thread.
	 */
	public void addDeleteAttachmentItem(MMSMailAttachmentEntry entryToDelete){
		
		if (mAlertDialog != null && mAlertDialog.isShowing()) mAlertDialog.dismiss();
		
		if(entryToDelete!=null){
			// Entries not marked uploaded have nothing to remove on the server, so they are not
			// recorded.
			if(entryToDelete.isUploaded()) deleteAttachmentList.add(entryToDelete);
			// Removal uses equals on the entry; an entry missing from the list is left alone.
			if(mUploadAttachmentList.contains(entryToDelete)) mUploadAttachmentList.remove(entryToDelete);
			if(isAdded()){
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateAttachmentText();
					}
				});				
			}
		}
	}

	/**
	 * Joins the MIME ids of removed attachments, so ids 4 and 9 give "4,9"; null when nothing was
	 * removed.
	 */
	private String getDeletedAttachmentStrings(){
		if(deleteAttachmentList.isEmpty()) return null;
		
		StringBuilder attachmentIDList = new StringBuilder();
		
		// The comma goes in only while another entry follows, so the string has no trailing
		// separator.
		for(Iterator<MMSMailAttachmentEntry> iter = deleteAttachmentList.iterator(); iter.hasNext();) 
		{
		    attachmentIDList.append(iter.next().getMimeID());
		    if(iter.hasNext())
		    {
		    	attachmentIDList.append(",");
		    }
		}		
		return attachmentIDList.toString();
	}
	
	/**
	 * Shows the attachment source list. Positions 0 to 4 are photo, video, download folder, file
	 * chooser and NAS, in the order they are added below, and each re-checks the network before
	 * acting.
	 */
	private void showUploadOptionMenu()		
	{		
		//Check connection
		if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){ showConnectionToast(); return; }

		try{
			dismissKeyboard();
			
			// Attachment sources need the server, so the network is checked before the menu opens
			// and again on each choice.
			ArrayAdapter<String> _list = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
			// The download-folder label has a fixed word of the shared string replaced with this
			// app's name.
			String fileDownloadFolder = getResources().getString(R.string.str_from_the_download_folder).replace("Qfile", getResources().getString(R.string.app_name));
			String fileFromSDCard = getResources().getString(R.string.str_from_the_sd_card);
			String fileFromNAS = getResources().getString(R.string.from_nas);
			String fileFromCamera = getResources().getString(R.string.select_dialog_upload_camera);
			String videoFromCamera = getResources().getString(R.string.select_dialog_upload_video_camera);
			
			_list.add(fileFromCamera);
			_list.add(videoFromCamera);
			_list.add(fileDownloadFolder);
			_list.add(fileFromSDCard);
			_list.add(fileFromNAS);
			
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
			builder.setAdapter(_list, new DialogInterface.OnClickListener() 
			{			
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent intent = new Intent();
					switch (which) 
					{
					case 0:
					{	
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){ showConnectionToast(); return; }
						
						try
							{
							// The permission helper is used when the host is a QBU_Toolbar;
							// otherwise the camera check runs and nothing is launched.
							if (getActivity() instanceof QBU_Toolbar)
							{
								CommonResource.checkUploadFromCameraPermission(mActivity, isGranted -> {
									if (isGranted)
									{			
										mHasCamera = (QCL_CameraConfigurationManager.checkFrontFacingCameraExist() || QCL_CameraConfigurationManager.checkBackFacingCameraExist());
										if( mHasCamera ) {
											Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											outputFileUri = QCL_Uri.fromFile(FileUploadController.getPhotoCameraUploadFile(mActivity), mActivity, intentCamera);
											// outputFileUri is set before launch so
											// onActivityResult can find the captured file.
											intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
											// Verify that the intent will resolve to an activity
											if (intentCamera.resolveActivity(getActivity().getPackageManager()) != null) 
												getActivity().startActivityForResult(intentCamera, REQUEST_CODE_TAKE_PICTURE);
										}
										else
										{
							        		new android.app.AlertDialog.Builder(mActivity).setCancelable(false)
							        		.setTitle(R.string.warning)
							        		.setMessage(R.string.no_camera_device)
							        		.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() 
							        		{
							        			public void onClick(DialogInterface Dialog, int Button)
							        			{
							        				Dialog.dismiss();
							        			}
							        		}).create().show();
										}
									}
								});
							}
							else
							{
								mHasCamera = (QCL_CameraConfigurationManager.checkFrontFacingCameraExist() || QCL_CameraConfigurationManager.checkBackFacingCameraExist());
							}	
						}
						catch(Exception e)
						{
							DebugLog.log(e);
						}
						break;
					}
					case 1:
					{
						try
						{
							if(!CommonResource.checkNetworkAvailable(mContext, mSelServer))
							{
								showConnectionToast();
								return ;
							}
							if (mActivity instanceof QBU_Toolbar)
							{					
								CommonResource.checkUploadFromCameraPermission(mActivity, isGranted -> {							
								if (isGranted)
								{
									mHasCamera = (QCL_CameraConfigurationManager.checkFrontFacingCameraExist() || QCL_CameraConfigurationManager.checkBackFacingCameraExist());																	
									if(mHasCamera)
									{
										Intent intentCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
										// Same as the photo case with a video target and
										// REQUEST_CODE_TAKE_VIDEO.
										outputFileUri = QCL_Uri.fromFile(FileUploadController.getVideoCameraUploadFile(mActivity), mActivity, intentCamera);										
										intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
										mActivity.startActivityForResult(intentCamera, REQUEST_CODE_TAKE_VIDEO);
									} else {
						        		new android.app.AlertDialog.Builder(mActivity).setCancelable(false)
						        		.setTitle(R.string.warning)
						        		.setMessage(R.string.no_camera_device)
						        		.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() 
						        		{
						        			public void onClick(DialogInterface Dialog, int Button)
						        			{
						        				Dialog.dismiss();
						        			}
						        		}).create().show();
									}
								}
							});
							} else {
								mHasCamera = (QCL_CameraConfigurationManager.checkFrontFacingCameraExist() || QCL_CameraConfigurationManager.checkBackFacingCameraExist());
							}
						}	catch(Exception e)	{
							DebugLog.log(e);
						}
						break;
					}
					case 2:
					{
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){ showConnectionToast(); return; }
						 intent = new Intent();
						 // UploadFilesActivity starts with MODE 0 and returns its paths under
						 // REQUEST_CODE_DATA_FROM_DEVICE.
						 intent.setClass(mActivity, UploadFilesActivity.class);
						 intent.putExtra("MODE",0);
						 getActivity().startActivityForResult(intent, REQUEST_CODE_DATA_FROM_DEVICE);	
						 break;
					}
					case 3:
					{
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){ showConnectionToast(); return; }
						// The chooser's result comes back under
						// QCL_FileChooser.REQUEST_CODE_FILE_CHOOSER, handled at the top of
						// onActivityResult.
						openSDCardInterface();					
						break;
					}
					case 4:
					{
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){ showConnectionToast(); return; }
						 intent = new Intent();
						 // The NAS browser gets the current server so it lists that server's
						 // files.
						 intent.setClass(mActivity, NasFileListActivity.class);
						 intent.putExtra("server",mSelServer);
						 getActivity().startActivityForResult(intent, REQUEST_CODE_DATA_FROM_NAS);
						break;
					}
					default:
						break;
					}
					dialog.dismiss();
				}
			});
			android.app.AlertDialog addModeDlg = builder.create();
			addModeDlg.setCanceledOnTouchOutside(true);
			addModeDlg.show();
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	private void openSDCardInterface()
	{
		openChooser();
	}
	
	/**
	 * The chooser is opened from the activity, and its result code is the one onActivityResult
	 * tests first.
	 */
	private void openChooser()
	{
		QCL_FileChooser.getInstance().openChooser(getActivity(), null);
	}
	
	/**
	 * Sums what is already attached plus the new selection, waits for the cloud-link status so the
	 * limit is known, then on the UI thread chooses a direct upload, NAS linking, or the oversize
	 * dialog. dataType 1 holds local path strings and 2 holds NAS file items, and the raw list is
	 * cast to match.
	 */
	private class UploadFileWithSizeCheckAsyncTask extends AsyncTask<Void, Void, AttahmentInfo> {
		
		private ProgressDialog progressDialog = null;
		private ArrayList uploadFileList;
		private int dataType;
		
		public UploadFileWithSizeCheckAsyncTask(int dataType,ArrayList uploadFileList){
			this.dataType = dataType;
			this.uploadFileList = uploadFileList;
		}
		
		@Override
		protected AttahmentInfo doInBackground(Void... params) {
			AttahmentInfo info = new AttahmentInfo();
			long totalSize = 0;
			
			// Calculate total file size
			totalSize += getUploadedAttachmentSize();
			if(dataType ==1){
				for (String filePath : (ArrayList<String>)uploadFileList)
				{
					File file = new File(filePath);
					if (file.exists()){
					totalSize += file.length();
					}
					else{
						// A missing local file sets -1 and stops the sum; onPostExecute reports it
						// instead of uploading.
						totalSize =-1;
						break;
					}
				}
			}else if(dataType==2){
				for (QCL_FileItem fileItem : (ArrayList<QCL_FileItem>)uploadFileList)
				{
					// NAS sizes arrive as strings and are parsed before adding.
					totalSize += Long.parseLong(fileItem.getSize());
					// A folder marks the whole selection, which later sends it to the NAS link
					// path without the size check.
					if(fileItem.getType().equals(CommonResource.FOLDER_TYPE))
						info.setHasFolder(true);
				}
			}
			try
			{
				// Blocks this background thread until the fetch finishes, so the limit read in
				// onPostExecute is current.
				if (getCloudLinkStatusFinishSignal != null) getCloudLinkStatusFinishSignal.await();
				else
				{
					// Without a latch the fetch is started or joined here when the network and API
					// allow it.
					if((mMailStationAPI != null)&&(CommonResource.checkNetworkAvailable(mContext, mSelServer)))
					{
						mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
						mCancelController.reset();
						getCloudLinkStatus(accountID,mCancelController);
						// the size below is checked against the limit that this status gives
						mRunGettingCloudLinkStatusFuture.get();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The total is stored even when waiting failed; the limit then comes from whatever
			// cloud-link info is present.
			info.setTotalSize(totalSize);
			return info;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog has no cancel listener, so it stays until onPostExecute closes it.
			if (progressDialog == null) progressDialog = new ProgressDialog(mContext);
			if(isAdded()){progressDialog.setMessage(getString(R.string.message_upload_file_progress));}
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(AttahmentInfo attachmentInfo) {
			super.onPostExecute(attachmentInfo);
			try{
			// The whole decision sits in a try because the fragment may be detached by now.
			if (progressDialog.isShowing()) progressDialog.cancel();
			Long totalSize = attachmentInfo.getTotalSize();
			boolean hasFolder = attachmentInfo.isHasFolder();
			// -1 from doInBackground means a picked file was missing; no upload starts.
			if(totalSize==-1) { Toast.makeText(mActivity, mActivity.getString(R.string.error_file_does_not_exists), Toast.LENGTH_LONG).show(); return; }
			// A null info, which the fetch can store, skips the decision and no upload starts.
			if (getCloudLinkInfo() != null)
			{
				long maxAttachmentSize = getCloudLinkInfo().getMaxFileSizeMB();
				// The limit is given in MB and converted to bytes, so 25 becomes 26,214,400.
				maxAttachmentSize = maxAttachmentSize * 1024 * 1024;
			
				// A selection containing a folder never reaches the oversize dialog, whatever its
				// size.
				if ((totalSize > maxAttachmentSize)&&(!hasFolder)) 
				{
					showExceedSizeDialog(dataType,uploadFileList);
				}
				else 
				{
					if(dataType ==1){
						// An empty target marks a plain upload rather than a link.
						UploadFileAsyncTask upload = new UploadFileAsyncTask(uploadFileList, "",mActivity);
						upload.execute(new Void[0]);
						}
					else if(dataType==2){
						// Folders cannot be attached as files, so a folder selection goes through
						// the NAS link path.
						if(hasFolder) createLinkByQnapNas(dataType,uploadFileList);
						else{
						CreateShareLinkAsyncTask createShareLink = new CreateShareLinkAsyncTask(uploadFileList, "",mActivity);
						createShareLink.execute(new Void[0]);
						}}
			} }}catch(Exception e){e.printStackTrace();} 
		}
	}
	
	/**
	 * Sums the sizes of uploaded plain-file entries; links and entries not marked uploaded add
	 * nothing.
	 */
	private Long getUploadedAttachmentSize()
	{
		if(mUploadAttachmentList.isEmpty()) return (long) 0;
		
		long totalSize = 0;
		
		try{
			for(MMSMailAttachmentEntry entry: mUploadAttachmentList){
				if(entry!=null && entry.isUploaded() && entry.isFile()) totalSize+=entry.getSize();
			}
		} catch (Exception e) {
			DebugLog.log(e.getMessage());
		}
		
		return totalSize;
	}
	
	/**
	 * Posts a limit alert to the UI thread so it can be called from background code; returns at
	 * once when detached.
	 */
	private void showUploadAttachmentLimitAlert()
	{
		if((mContext == null) || (!isAdded())) return;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {					
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
				builder.setTitle(getString(R.string.alert_title_upload_attachment_limit));
				builder.setMessage(getString(R.string.alert_content_upload_attachment_limit));
				builder.setCancelable(true);
				
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {								
						dialog.cancel();
					}
				});		
				
				android.app.AlertDialog alert11 = builder.create();
				alert11.show();	
				
			}
		});
	}
	
	/**
	 * Draft-mode send: the same checks as compose, then SendDraftEmailAsyncTask with the draft's
	 * uid as draft id, the attachment ids, the removed ids and isReSave false, which sends rather
	 * than saves again.
	 */
	private void sendDraftEmail() {
		
		DebugLog.log("@draft email function");
		
		if(TextUtils.isEmpty(etRecipient.getText().toString().trim())&&TextUtils.isEmpty(etEmailCc.getText().toString().trim())&&TextUtils.isEmpty(etEmailBcc.getText().toString().trim())){
			Toast.makeText(mContext, R.string.alert_add_atleast_one_recipeint, Toast.LENGTH_LONG).show();}
		else if (!etRecipient.getText().toString().isEmpty() && !CommonResource.isValidEmail(etRecipient.getText().toString().trim())) {
			etRecipient.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		
		else if (!etEmailCc.getText().toString().isEmpty() && !CommonResource.isValidEmail(etEmailCc.getText().toString().trim())) {
			etEmailCc.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		
		else if (!etEmailBcc.getText().toString().isEmpty() && !CommonResource.isValidEmail(etEmailBcc.getText().toString().trim())) {
			etEmailBcc.setError(getString(R.string.alert_valid_email_id));
			return;
		}
		
		else if(etSubject.getText().toString().trim().isEmpty()){
			new android.app.AlertDialog.Builder(mContext)
			   .setMessage(getString(R.string.alert_mail_subject_empty))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// continue with call
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						
						// The draft uid is passed as text; the confirmed paths and the direct path
						// build identical tasks.
						SendDraftEmailAsyncTask sendEmailAsyncTask = new SendDraftEmailAsyncTask(getEmailFieldData(),String.valueOf(item.getUid()),getAttachmentComposeId(), getAttachmentIDStrings(),getDeletedAttachmentStrings(),false);
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
						dialog.cancel();
					}
				})
				.show();
		}else if(etComposeEmail.getText().toString().trim().isEmpty()){
			new android.app.AlertDialog.Builder(mContext)
			   .setMessage(getString(R.string.alert_mail_contents_empty))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
						
						SendDraftEmailAsyncTask sendEmailAsyncTask = new SendDraftEmailAsyncTask(getEmailFieldData(),String.valueOf(item.getUid()),getAttachmentComposeId(), getAttachmentIDStrings(),getDeletedAttachmentStrings(),false);
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
						dialog.cancel();
					}
				})
				.show();
		}else{
			if(!CommonResource.checkNetworkAvailable(mContext, mSelServer)){showConnectionToast(); return;}
			
			SendDraftEmailAsyncTask sendEmailAsyncTask = new SendDraftEmailAsyncTask(getEmailFieldData(),String.valueOf(item.getUid()),getAttachmentComposeId(), getAttachmentIDStrings(),getDeletedAttachmentStrings(),false);
			sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}
	}	
	
	/**
	 * Sends a stored draft (isReSave false) or saves the edited draft again (true), both through
	 * sendDraftMail. After a successful re-save the old local copy of the draft is removed from
	 * the cache database.
	 */
	private class SendDraftEmailAsyncTask extends AsyncTask<Void, Void, Integer> {
		
		
		private ProgressDialog dialog;
		
		MMSBasicMailEntry entry;
		String _composeId;
		String _attachmentId;
		String _draftId;
		String _deletedAttachment;
		/**
		 * Chosen by the caller: true from the discard dialog's Save, false from sendDraftEmail.
		 */
		boolean isReSave;
		
		public SendDraftEmailAsyncTask(MMSBasicMailEntry Data,String draftId,String composeId,String attachmentId,String del,boolean isReSave) {
			
			this.entry = Data;
			_composeId=composeId;
			_attachmentId=attachmentId;
			_draftId=draftId;
			_deletedAttachment=del;
			this.isReSave=isReSave;
			dialog = new ProgressDialog(mContext);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(mContext.getString(R.string.action_email_sending));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(mSendMailDialogOnCancelListener);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int result = 0;

			if(mMailStationAPI != null){
				mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
				String indentityId = getSelectIdentityId();
				mCancelController.reset();
				// The identity id is read before the request so the chosen signature goes with the
				// draft.
				result = mMailStationAPI.sendDraftMail(_draftId,accountID, entry,_composeId,_attachmentId,_deletedAttachment,isReSave,indentityId,mCancelController);
			}
			// The local copy is removed in the background after the server accepted the re-save,
			// keeping the cached list from showing the old draft.
			if(isReSave && result == 0 && item!=null){
				deleteMailItemLocal(item);
			}	
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try{
			if (dialog.isShowing()) dialog.cancel();
			
			// A re-save reports its own success or failure message and returns to the main
			// fragment in both cases.
			if(isReSave) {
				if (result==0) {
					String msg=mContext.getString(R.string.alert_email_save_draft_success);
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();		
					mFragmentCallback.backToMainFragment();
					}else{
					String msg=mContext.getString(R.string.alert_email_save_draft_failed);
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();	
					mFragmentCallback.backToMainFragment();}
				return;}
			
			// A real send reports success or failure and leaves the screen either way; unlike the
			// other send tasks there is no -17 branch.
			if (result==0) 
			{
				String msg=mContext.getString(R.string.alert_email_sending_success);
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				if(isAdded()){	mFragmentCallback.backToMainFragment();}
			}else{
				String msg=mContext.getString(R.string.alert_email_sending_failed);
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				if(isAdded()){	mFragmentCallback.backToMainFragment();}
			}
			}catch(Exception e){e.printStackTrace();}

		}
	}
	
	/**
	 * Saves the current form as a draft. A version comparison against "1.0.2" on the session's app
	 * version, or a null session, selects the plain saveMailToDraft call; otherwise the mode's own
	 * send call runs with the draft flag true.
	 */
	private class MailDraftAsyncTask extends AsyncTask<Void, Void, Integer> {
		
		private ProgressDialog dialog;
		boolean isIncludeSource = false;
		private MMSBasicMailEntry entry;
		private Context context;
		String _composeId;
		String _attachmentId;
		
		public MailDraftAsyncTask(MMSBasicMailEntry Data,Context context,String composeId,String attachmentId,boolean isIncludeSource) {			
			this.entry = Data;
			this.context = context;
			_composeId=composeId;
			_attachmentId=attachmentId;		
			dialog = new ProgressDialog(mContext);
			this.isIncludeSource=isIncludeSource;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(getString(R.string.action_email_draft));
			dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			int result = 0;
			
			if (mMailStationAPI != null)
			{
				// The session is refreshed first because its app version decides which save route
				// is used.
				mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
				mCancelController.reset();
				
				/** check mail station supports 1.0.2 features **/
				if ((mSession == null)||(QCL_FirmwareParserUtil.compareAPPversion("1.0.2", mSession.getNASAppVersion()) < 0))
				{
					// The boolean result is mapped to 0 for success and -1 for failure, matching
					// the integer codes of the other route.
					boolean saveDraft = mMailStationAPI.saveMailToDraft(accountID, entry, _composeId, _attachmentId, mCancelController);
					if (!saveDraft) result = -1;
				}
				else {
					/** Add saved draft mail condition **/
					if (ACTION_INTENT == 1) {
						// Mode 3 has no branch in this block and leaves result 0;
						// showSaveDraftDialogue returns early in draft mode, so this task is not
						// started there.
						if (isReplyAll) result = mMailStationAPI.replyMail(item, accountID, "all", isIncludeSource, getEmailFieldData(), _composeId, _attachmentId, true, getSelectIdentityId(),mCancelController);
						else result = mMailStationAPI.replyMail(item, accountID, "", isIncludeSource, getEmailFieldData(), _composeId, _attachmentId, true, getSelectIdentityId(),mCancelController);
					}
					else if (ACTION_INTENT == 0) result = mMailStationAPI.sendMail(mSession, accountID, entry, _composeId, _attachmentId, true, getSelectIdentityId(),mCancelController);
					else if (ACTION_INTENT == 2) result = mMailStationAPI.forwardEmail(item, accountID, isIncludeSource, entry, _composeId, _attachmentId, getDeletedAttachmentStrings(), true, getSelectIdentityId(),mCancelController);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) dialog.cancel();
			// Both outcomes leave the screen once the toast is shown.
			if (isAdded()) {
				String msg = (result==0) ? getString(R.string.alert_email_save_draft_success) : getString(R.string.alert_email_save_draft_failed);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				mFragmentCallback.backToMainFragment();
			}
		}
	}
	
	/**
	 * For an edited draft: Save re-saves it through SendDraftEmailAsyncTask with isReSave true,
	 * and Discard leaves without saving.
	 */
	private void showDraftDiscardDialogue() {
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
		builder.setMessage(getString(R.string.alert_save_draft_message));
		builder.setCancelable(true);
		//Save Draft
		builder.setPositiveButton(R.string.str_save,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if(ConnectionHelper.isConnected(mContext)){
						// isReSave true makes the task report a save rather than a send and clear
						// the old local copy on success.
						SendDraftEmailAsyncTask sendEmailAsyncTask = new SendDraftEmailAsyncTask(getEmailFieldData(),String.valueOf(item.getUid()),getAttachmentComposeId(), getAttachmentIDStrings(),getDeletedAttachmentStrings(),true);
						sendEmailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else{
						showConnectionToast();
					}
				}
			});
		// Discard
		builder.setNegativeButton(R.string.action_discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if(isAdded()){
					mFragmentCallback.backToMainFragment();
					}
				}
			});
		
		builder.create().show();
		
	}
	
	/**
	 * Returns the default signature's identity id while its checkbox is visible and ticked, and ""
	 * otherwise. setSignatureUi makes that checkbox visible for HTML signatures alone.
	 */
	private String getSelectIdentityId()
	{
		if((includeContentSignature.getVisibility() == View.VISIBLE)&&(mmsSignatureInfo != null))
		{
			if(includeContentSignature.isChecked())
			{
				return mmsSignatureInfo.getIdentityId();
			}
		}
		return "";
	}
	
	/**
	 * Removes a mail from the local cache using the current account, server and zone; used after a
	 * successful draft re-save.
	 */
	private void deleteMailItemLocal(MMSMailEntry mailEntry)
	{
		QCL_QMailCacheDatabaseManager databaseManager = new QCL_QMailCacheDatabaseManager(mContext);
		databaseManager.deleteMailItem(mailEntry.getUid(), accountID, mailEntry.getFolder(), mSelServer.getUniqueID(), CommonResource.getCurrentZoneType(mContext));
	}
	
	/**
	 * Starts a background fetch of the cloud-link status unless one is still running, storing the
	 * result through the synchronized setter. The field holds the new future as soon as this
	 * returns, so callers can chain on or wait for it.
	 */
	private void getCloudLinkStatus(final int accountId,final QtsHttpCancelController cancelController)
	{
		// A fetch still in progress is reused, which keeps init, the size check and the NAS link
		// path from stacking parallel requests.
		if ((mRunGettingCloudLinkStatusFuture != null)&&(!mRunGettingCloudLinkStatusFuture.isDone())) return;
		mRunGettingCloudLinkStatusFuture = CompletableFuture.runAsync(new Runnable() {
			@Override
			public void run() {
				if((CommonResource.checkNetworkAvailable(mContext, mSelServer))&&(mMailStationAPI != null))
				{
					mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
					mCancelController.reset();
					// A null reply replaces the info with null, which makes
					// UploadFileWithSizeCheckAsyncTask skip its decision.
					setCloudLinkInfo(mMailStationAPI.getCloudLinkStatus(accountId,cancelController));
				}
			}
		});
	}
	
	/**
	 * Posts the runnable only while the fragment is added and its activity exists and is not
	 * destroyed; otherwise it is dropped, so late callbacks do not touch a dead screen.
	 */
	protected void runOnUiThread(Fragment fragment, Runnable runnable)
	{
		Activity activity = fragment.getActivity();
		if ((activity != null) && (!activity.isDestroyed()) && fragment.isAdded()) activity.runOnUiThread(runnable);
	}
	
	/**
	 * Loads device contacts off the UI thread, then shows the selection dialog for the field given
	 * by resourceID, caches the list in CommonResource and rebuilds the suggestion adapters.
	 */
	private class SelectContacts extends AsyncTask<Void, Void, List<DeviceContacts>> {
		private ProgressDialog dialog;
		private int resourceID;
		Context context;
		
		public SelectContacts(int resourceID,Context context) {
			this.resourceID =resourceID;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<DeviceContacts> result) {
			super.onPostExecute(result);
			
			// An empty or null list gives a toast and no dialog.
			if (result == null || result.isEmpty()) {
				Toast.makeText(mContext, R.string.alert_no_contacts_available, Toast.LENGTH_SHORT).show();
				return;
			}
			
			showContactListDialogue(result, resourceID);
			// The adapters are rebuilt here because permission has been granted by now, so the
			// earlier empty query can now return addresses.
			CommonResource.setDeviceContactsList(result);
			setAutoCompleteAdapter();
		}

		@Override
		protected List<DeviceContacts> doInBackground(Void... params) {
			return getDeviceContactsList();
		}
	}
	
	private ProgressBar webViewProgressBar = null;
	
	/**
	 * Synchronized with the setter because the fetch writes from a pool thread while UI and
	 * AsyncTask code read.
	 */
	private synchronized MMSCloudLinkInfo getCloudLinkInfo() {
		return mCloudLinkInfo;
	}
	
	private synchronized void setCloudLinkInfo(MMSCloudLinkInfo info) {
		mCloudLinkInfo = info;
	}
	
	/**
	 * Drop-down hint on one recipient field inviting the user to grant contact access. It appears
	 * when text is typed without READ_CONTACTS and hides when the field empties or loses focus.
	 * Its close button stops all such hints through mAllowContactPopupWindowShow, and its ask
	 * button requests the permission and loads suggestions once granted.
	 */
	private class AskContactPermissionPopupWindow {
		/**
		 * Tracks the shown state so further keystrokes do not call showAsDropDown again.
		 */
		private boolean mIsContactPopupWindowShowing = false;
		/**
		 * Field initializers run before the constructor body and use mActivity, which onCreate
		 * sets before init builds these popups.
		 */
		private final PopupWindow mContactPopupWindow = new PopupWindow(mActivity);
		private void dismissPopupWindow()
		{
			mIsContactPopupWindowShowing = false;
			mContactPopupWindow.dismiss();
		}
		
		private TextWatcher emailInputTextWatcher = new TextWatcher() {
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
            @Override 
            public void onTextChanged(CharSequence s, int start, int before, int count) { 
            	try
            	{
            		// Text changes can arrive after detach, e.g. from setText during teardown, so
            		// nothing runs then.
            		if (!isAdded()) return;
            		// With contact permission already granted the hint is not needed.
            		if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) return;
            	
            		// mAnchorView is assigned in the constructor before this watcher is added, so
            		// it is set whenever this runs.
            		if (!TextUtils.isEmpty(((MultiAutoCompleteTextView) mAnchorView).getText()))
            		{
            			// Stays hidden while already shown or after any close button was tapped.
            			if (mIsContactPopupWindowShowing || !mAllowContactPopupWindowShow) return;
						mContactPopupWindow.showAsDropDown(mAnchorView);
						mIsContactPopupWindowShowing = true;
					}
					else
					{
						// Clearing the field hides a shown hint.
						if (mIsContactPopupWindowShowing)
						{
						    dismissPopupWindow();
						}
					}
            	}
            	catch (Exception e)
            	{
            		DebugLog.log(e);
            	}
            } 
            
            @Override 
            public void afterTextChanged(Editable s) {} 
    	};
    	
    	/**
    	 * Losing focus hides the hint so it does not hang under a field the user left.
    	 */
    	private View.OnFocusChangeListener emailInputFocusChange = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && mIsContactPopupWindowShowing)
				{
					dismissPopupWindow();
				}
			}
        };
        private final View mAnchorView;
        
		public AskContactPermissionPopupWindow(View view)
		{
			// A transparent background lets the inflated layout define the look; not focusable, so
			// typing stays in the recipient field.
			mContactPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mContactPopupWindow.setOutsideTouchable(false);
			mContactPopupWindow.setFocusable(false);
			
			View popupView = LayoutInflater.from(mActivity).inflate(R.layout.widget_contact_popup_window, null, false);
			mContactPopupWindow.setContentView(popupView);
			
			ImageButton close = popupView.findViewById(R.id.contact_popup_close);
			if (close != null)
			{
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Shared flag: closing one hint stops the hints of all three fields.
						mAllowContactPopupWindowShow = false;
						if (mIsContactPopupWindowShowing)
                        {
                            dismissPopupWindow();
						}
					}
				});
			}
			
			Button permission = popupView.findViewById(R.id.contact_popup_ask_permission);
			if (permission != null)
			{
				permission.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The hint is closed before the permission request starts so it does not
						// sit over the system prompt.
						mIsContactPopupWindowShowing = false;
						mContactPopupWindow.dismiss();
						
						((QBU_Toolbar) mActivity).setQbuDynamicPermission(new QBU_DynamicPermission(mActivity, new QBU_DynamicPermissionCallback() {
							@Override
							public void onPermissionsGranted() {
								// Allow
								setAutoCompleteAdapter();
							}

							@Override
							public void onPermissionsDenied(ArrayList<Integer> nonPermissionIdentify) {
								// Can not use function
								Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_SHORT).show();
							}
						}));
						((QBU_Toolbar) mActivity).getQbuDynamicPermission().checkPermission(140, "",null, null);
					}
				});
			}
			
			// The anchor is set before the watcher and focus listener are attached, so neither
			// sees it unset.
			mAnchorView = view;
			((MultiAutoCompleteTextView) mAnchorView).addTextChangedListener(emailInputTextWatcher);
			view.setOnFocusChangeListener(emailInputFocusChange);
		}
	}
}
