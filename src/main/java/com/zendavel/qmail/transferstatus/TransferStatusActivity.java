/*
 * Shows a transfer summary screen with panels for downloads, uploads, automatic photo uploads and
 * background tasks, each with an incomplete count and either a transfer rate or a running-task
 * count. On resume it fetches the download service, starting it if absent, and posts a delayed
 * refresh-all message. Handling that message registers progress listeners and refreshes every
 * panel. Each listener then only posts a refresh message, so all view updates run in
 * summaryInfoHandler. On pause the listeners are removed and every pending refresh message is
 * dropped, so nothing is updated while the screen is hidden.
 */
package com.zendavel.qmail.transferstatus;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.commonbase.BaseActionBarActivity;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.debugtools.DebugLog;

public class TransferStatusActivity extends BaseActionBarActivity {

    //======================================= member variable =============================
	private DownloadService 								mDownloadService = null;

    private Thread                                          mProcessSummaryInfoThread = null;

    private boolean                                         mTransferStatusSummaryPageOn = false;


    /**
     * Root view of each panel. The panels share child ids, so their count and rate views must be
     * looked up under these roots rather than the whole activity.
     */
    private View 											mRelativeLayoutSummaryInfo_Download;
    private View 											mRelativeLayoutSummaryInfo_Upload;
    private View 											mRelativeLayoutSummaryInfo_AutoPhotoUpload;
    private View                                            mRelativeLayoutSummaryInfo_BackgroundTask;

    private TextView 										mTextViewIncompleteCount_Download;
    private TextView 										mTextViewIncompleteCount_Upload;
    private TextView 										mTextViewIncompleteCount_AutoPhotoUpload;
    private TextView                                        mTextViewIncompleteCount_BackgroundTask;

    private TextView 										mTextViewTransferRate_Download;
    private TextView 										mTextViewTransferRate_Upload;
    private TextView 										mTextViewTransferRate_AutoPhotoUpload;
    private TextView                                        mTextViewRunningCount_BackgroundTask;

    /**
     * Detail views shown or hidden by the matching mTurnOn flag, looked up on the activity rather
     * than inside the panel.
     */
    private View 											mViewDownloadInfo;
    private View 											mViewUploadInfo;
    private View 											mViewAutoUploadInfo;
    private View                                            mViewBackgroundTaskInfo;

    /**
     * These flags are only read in init, so by default only the download detail view is visible.
     */
    private boolean 										mTurnOnDownloadInfo = true;
    private boolean  										mTurnOnUploadInfo = false;
    private boolean 										mTurnOnAutoUploadInfo = false;
    private boolean                                         mTurnOnBackgroundInfoInfo = false;

    /**
     * Set in initMainFrameControl; startProcessSummaryInfo and the refresh-all message dereference
     * it without a null check, so it has to be set before onResume runs.
     */
    private DownloadManager 								mDownloadManger = null;

    private BackgroundTaskManager                           mBackgroundTaskManager;

    //======================================= define member method =============================
    private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener() {
        @Override
        public void onDownloadTransfer(int totalIncompleteCount, float totalTransferRate) {
            DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");

            // Coalesces bursts of progress callbacks: while a download refresh is queued, further
            // callbacks do nothing. For example, callbacks at 0, 100 and 200 ms give one refresh
            // at 250 ms, and a callback at 300 ms queues the next one for 550 ms. The arguments
            // are ignored because the refresh re-reads the totals from the service.
            if (!summaryInfoHandler.hasMessages(MSG_REFRESH_DOWNLOAD)) {
                summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_DOWNLOAD, 250);
            }            
        }
    };
    
    private OnAutoPhotoUploadTransferListener mOnAutoPhotoUploadTransferListener = new OnAutoPhotoUploadTransferListener() {

        @Override
        public void onAutoPhotoUploadTransfer(int totalIncompleteCount, float totalTransferRate) {
            DebugLog.log("TransferStatusSummary: onAutoPhotoUploadTransfer");
            // Same 250 ms coalescing as the download listener, here for the automatic photo upload
            // panel.
            if (!summaryInfoHandler.hasMessages(MSG_REFRESH_AUTO_PHOTO_UPLOAD)) {
                summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_AUTO_PHOTO_UPLOAD, 250);
            }            
        }
    };

    private StatusUpdateListener mStatusUpdateListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask task) {
            DebugLog.log("TransferStatusSummary: onBackgroundTaskStateChanged");
            // Not coalesced here; each status change queues an immediate message, and
            // handleMessage clears any remaining duplicates after refreshing.
            summaryInfoHandler.sendEmptyMessage(MSG_REFRESH_BACKGROUND_TASK);
        }
    };

    /**
     * Message codes for summaryInfoHandler. Only MSG_REFRESH_ALL also registers the listeners.
     */
    private static final int MSG_REFRESH_ALL = 0;
    private static final int MSG_REFRESH_DOWNLOAD = 1;
    private static final int MSG_REFRESH_UPLOAD = 2;
    private static final int MSG_REFRESH_AUTO_PHOTO_UPLOAD = 3;
    private static final int MSG_REFRESH_BACKGROUND_TASK = 4;

    private View.OnTouchListener layoutTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DebugLog.log("v: " + v);
            DebugLog.log("event: " + event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{                	
                    v.setBackgroundColor(Color.rgb(12, 127, 171));
                }
                break;
                case MotionEvent.ACTION_MOVE: case MotionEvent.ACTION_UP:{
                	v.setBackgroundColor(Color.rgb(255, 255, 255));
                }
            }

            return false;
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity. Whatever thread a listener is called on, the refresh methods and their
     * view updates run on that looper.
     */
    private Handler summaryInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_ALL:
                    // The service may still have been null at resume while it was starting, so it
                    // is fetched again here. If it is still null, the download listener stays
                    // unregistered until the next resume.
                    if (mDownloadService == null)
                        mDownloadService = mDownloadManger.getDownloadService();
                    registerProcessListener(true);

                    refreshDownloadStatus();
                    refreshUploadStatus();
                    refreshAutoPhotoUploadStatus();
                    refreshBackgroundTaskStatus();
                    break;
                case MSG_REFRESH_DOWNLOAD:
                    refreshDownloadStatus();
                    break;
                case MSG_REFRESH_UPLOAD:
                    refreshUploadStatus();
                    break;
                case MSG_REFRESH_AUTO_PHOTO_UPLOAD:
                    refreshAutoPhotoUploadStatus();
                    break;
                case MSG_REFRESH_BACKGROUND_TASK:
                    refreshBackgroundTaskStatus();
                    break;
            }

            // Drops further messages with the same code queued meanwhile. For example, three
            // background-task updates posted during one refresh collapse into the single refresh
            // that already read the latest counts.
            removeMessages(msg.what);
        }
    };

    private View.OnClickListener backEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException npe) {
                finish();
            }
        }
    };

    //======================================= Override super method =============================

    @Override
    protected int getIdMainContentLayout() {
        return com.zendavel.qmail.R.layout.activity_transfer_status;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // The base setup runs first, then the views are bound, then the title is set once the
        // action bar exists.
        super.initMainFrameControl(savedInstanceState);
        init();

        if (mActionBar != null){
            mActionBar.setTitle(com.zendavel.qmail.R.string.qbu_background_task);
        } 
        // Creates the download manager for this activity and the selected server; the resume logic
        // depends on it.
        mDownloadManger = DownloadManager.initialize (mActivity, mSelServer);
        
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy ();
        DebugLog.log ("onDestroy");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops listeners and clears queued refreshes so no update runs while the screen is not
        // visible.
        mTransferStatusSummaryPageOn = false;
        DebugLog.log("Pause");
        startProcessSummaryInfo (false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTransferStatusSummaryPageOn = true;
        QBW_NetworkUtil.updateNetworkInfo (mContext);
        DebugLog.log("onResume");
        startProcessSummaryInfo (true);
    }

    //======================================= define member method =============================

    private void init() {
        // Any exception during setup is logged and not rethrown, and it skips the setup of every
        // panel after the one that failed.
        try {
            mRelativeLayoutSummaryInfo_Download = findViewById(com.zendavel.qmail.R.id.include_summary_info_download);
            
            // A panel whose root is absent from the layout is skipped entirely.
            if(mRelativeLayoutSummaryInfo_Download != null){
            	mTextViewIncompleteCount_Download = (TextView) mRelativeLayoutSummaryInfo_Download.findViewById(com.zendavel.qmail.R.id.textView_IncompleteCount);
            	mTextViewTransferRate_Download = (TextView) mRelativeLayoutSummaryInfo_Download.findViewById(com.zendavel.qmail.R.id.textView_TransferRate);

            	if(mTextViewTransferRate_Download != null)
            		mTextViewTransferRate_Download.setText("0KB/s");

            	// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing download
            	// center in the task instead of stacking a second copy.
            	mRelativeLayoutSummaryInfo_Download.setOnClickListener(new View.OnClickListener() {

            		@Override
                    public void onClick(View v) {
            			//open download center
            			Intent download = new Intent(mContext, DownloadCenterActivity.class);
            			download.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(download);
                    }
            	});

            	mViewDownloadInfo = findViewById(com.zendavel.qmail.R.id.view_DownloadInfo);

            	if(mTurnOnDownloadInfo)
            		mViewDownloadInfo.setVisibility(View.VISIBLE);
            	else
            		mViewDownloadInfo.setVisibility(View.GONE);
            }


            mRelativeLayoutSummaryInfo_Upload = findViewById(com.zendavel.qmail.R.id.include_summary_info_upload);
            
            if(mRelativeLayoutSummaryInfo_Upload != null){
            	mTextViewIncompleteCount_Upload = (TextView) mRelativeLayoutSummaryInfo_Upload.findViewById(com.zendavel.qmail.R.id.textView_IncompleteCount);
            	mTextViewTransferRate_Upload = (TextView) mRelativeLayoutSummaryInfo_Upload.findViewById(com.zendavel.qmail.R.id.textView_TransferRate);

            	if(mTextViewTransferRate_Upload != null)
            		mTextViewTransferRate_Upload.setText("0KB/s");

            	mRelativeLayoutSummaryInfo_Upload.setOnClickListener(new View.OnClickListener() {

            		@Override
                    public void onClick(View v) {
            		}
            	});
        
            	mViewUploadInfo = findViewById(com.zendavel.qmail.R.id.view_UploadInfo);

            	if(mTurnOnUploadInfo)
            		mViewUploadInfo.setVisibility(View.VISIBLE);
            	else
            		mViewUploadInfo.setVisibility(View.GONE);
            }


            mRelativeLayoutSummaryInfo_AutoPhotoUpload = findViewById(com.zendavel.qmail.R.id.include_summary_info_auto_photo_upload);
            
            if(mRelativeLayoutSummaryInfo_AutoPhotoUpload != null){
            	mTextViewIncompleteCount_AutoPhotoUpload = (TextView) mRelativeLayoutSummaryInfo_AutoPhotoUpload.findViewById(com.zendavel.qmail.R.id.textView_IncompleteCount);
            	mTextViewTransferRate_AutoPhotoUpload = (TextView) mRelativeLayoutSummaryInfo_AutoPhotoUpload.findViewById(com.zendavel.qmail.R.id.textView_TransferRate);

            	if(mTextViewTransferRate_AutoPhotoUpload != null)
            		mTextViewTransferRate_AutoPhotoUpload.setText("0KB/s");

            	mRelativeLayoutSummaryInfo_AutoPhotoUpload.setOnClickListener(new View.OnClickListener() {

            		@Override
                    public void onClick(View v) {
            		}
            	});

            	mViewAutoUploadInfo = findViewById(com.zendavel.qmail.R.id.view_AutoPhotoUploadInfo);

            	if(mTurnOnAutoUploadInfo)
            		mViewAutoUploadInfo.setVisibility(View.VISIBLE);            		
            	else
            		mViewAutoUploadInfo.setVisibility(View.GONE);
            }
            
            
            // Fetched before the background panel is built so its counts can be filled in at once,
            // before the first refresh arrives.
            mBackgroundTaskManager = BackgroundTaskManager.getInstance();
            
            mRelativeLayoutSummaryInfo_BackgroundTask = findViewById(com.zendavel.qmail.R.id.include_summary_info_background_task);

            if(mRelativeLayoutSummaryInfo_BackgroundTask != null){
                mTextViewIncompleteCount_BackgroundTask = (TextView) mRelativeLayoutSummaryInfo_BackgroundTask.findViewById(com.zendavel.qmail.R.id.textView_IncompleteCount);
                if(mTextViewIncompleteCount_BackgroundTask != null)
                    mTextViewIncompleteCount_BackgroundTask.setText("" + mBackgroundTaskManager.getIncompleteTaskCount());
                
                mTextViewRunningCount_BackgroundTask = (TextView) mRelativeLayoutSummaryInfo_BackgroundTask.findViewById(com.zendavel.qmail.R.id.textView_RunningCount);
                if(mTextViewRunningCount_BackgroundTask != null)
                    mTextViewRunningCount_BackgroundTask.setText("" + mBackgroundTaskManager.getRunningTaskCount());

                mRelativeLayoutSummaryInfo_BackgroundTask.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent highlightBackgroundTask = new Intent(mContext, BackgroundTaskListActivity.class);
                        highlightBackgroundTask.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(highlightBackgroundTask);
                    }
                });

                mViewBackgroundTaskInfo = findViewById(com.zendavel.qmail.R.id.view_BackgroundTaskInfo);

                if(mTurnOnBackgroundInfoInfo)
                    mViewBackgroundTaskInfo.setVisibility(View.VISIBLE);
                else
                    mViewBackgroundTaskInfo.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * True starts the refresh cycle and false tears it down; onResume and onPause call it as a
     * pair.
     */
    private void startProcessSummaryInfo(boolean isResume){
        if(isResume){
        	// May be null if the service is not running; in that case the service is started and
        	// mDownloadService is fetched again when the delayed refresh runs.
        	mDownloadService = mDownloadManger.getDownloadService();

            // start the download service if it is not running yet

            if(mDownloadService == null)
                mDownloadManger.startDownloadService(this);

            // Listeners are registered only when this message is handled, 500 ms later, which
            // gives a newly started service time to become available.
            summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_ALL, 500);
        }else{

            // Listeners are removed before the queue is cleared so that no listener can post a new
            // message after the cleanup.
            registerProcessListener(false);

            // remove messages in handler queue
            int[] refreshList = {
                    MSG_REFRESH_ALL,
                    MSG_REFRESH_DOWNLOAD, 
                    MSG_REFRESH_UPLOAD, 
                    MSG_REFRESH_AUTO_PHOTO_UPLOAD,
                    MSG_REFRESH_BACKGROUND_TASK
            };

            // MSG_REFRESH_ALL has to be removed as well. For example, pausing 200 ms after
            // resuming would otherwise let it run at 500 ms and register the listeners again while
            // paused.
            for(int refresh : refreshList)
                summaryInfoHandler.removeMessages(refresh);
        }
    }

    /**
     * The auto photo upload listener is always toggled through the static utility. The download
     * listener is toggled only when a service is held, and the background manager also starts or
     * stops its own status polling alongside its listener.
     */
    private void registerProcessListener(boolean isRegister){
        if(isRegister){
            if(mDownloadService != null)
                mDownloadService.setOnDownloadTransferListener (mOnDownloadTransferListener, true);

            TransferStatusUtil.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, true);

            if(mBackgroundTaskManager != null) {
                mBackgroundTaskManager.setStatusUpdateListener(mStatusUpdateListener, true);
                mBackgroundTaskManager.startUpdateStatus();
            }
        }else{
            if(mDownloadService != null)
                mDownloadService.setOnDownloadTransferListener (mOnDownloadTransferListener, false);
            
            TransferStatusUtil.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, false);
            
            if(mBackgroundTaskManager != null) {
                mBackgroundTaskManager.setStatusUpdateListener(mStatusUpdateListener, false);
                mBackgroundTaskManager.stopUpdateStatus();
            }
        }
    }

    private void refreshDownloadStatus() {
        if(mDownloadService != null){
            // A null summary leaves the panel showing its previous values.
            SummaryInfo summaryInfo = mDownloadService.getDownloadStatusInfo ();
            if(summaryInfo != null){
                mTextViewIncompleteCount_Download.setText(summaryInfo.getIncompleteCount());
                mTextViewTransferRate_Download.setText(summaryInfo.getTransferRate());
            }
        }
    }

    private void refreshUploadStatus() {
    }
	
	private void refreshAutoPhotoUploadStatus() {
        // The count arrives as text. A negative value means it is not known yet, so the panel
        // shows the loading string and a zero rate. For example, "0" gives "0" and "0KB/s" without
        // asking for a speed, and "3" gives "3" plus the average speed.
        String incompleteCount = TransferStatusUtil.getAutoPhotoUploadIncompleteCount();
        int count = Integer.valueOf(incompleteCount);

        if(count >= 0){
            mTextViewIncompleteCount_AutoPhotoUpload.setText(incompleteCount);
            
            if(count == 0)
            	mTextViewTransferRate_AutoPhotoUpload.setText ("0KB/s");
            else
            	mTextViewTransferRate_AutoPhotoUpload.setText (TransferStatusUtil.getAutoPhotoUploadAverageSpeed(this));
        }
        else{
            mTextViewIncompleteCount_AutoPhotoUpload.setText (R.string.loading);
            mTextViewTransferRate_AutoPhotoUpload.setText ("0KB/s");
        }
    }

    private void refreshBackgroundTaskStatus() {
        // Each view is checked for null because init may not have found it.
        if(mBackgroundTaskManager != null) {
            if(mTextViewIncompleteCount_BackgroundTask != null)
                mTextViewIncompleteCount_BackgroundTask.setText("" + mBackgroundTaskManager.getIncompleteTaskCount());
            if(mTextViewRunningCount_BackgroundTask != null)
                mTextViewRunningCount_BackgroundTask.setText("" + mBackgroundTaskManager.getRunningTaskCount());
        }
    }
}
