/*
 * Backs the transfer screen's list with QCL_FileItem rows and draws each one as a task row or as
 * an incomplete or completed summary header, depending on the item's list type. The mode picks the
 * data source. Upload mode reads its counts from TransferStatusUtil, while download mode reads
 * per-row progress, sizes, times and counts from the DownloadService that it gets through
 * DownloadManager. Callbacks registered by startUpdateProgress post to a Handler, which either
 * swaps in a fresh copy of the service's download list or just redraws, so list changes run on the
 * thread that built the adapter. stopUpdateProgress must run under the same mode to unregister
 * those callbacks. Row buttons go to per-action listeners that remove, stop, start or retry items,
 * and a download retry first compares the item's folder with the configured download path before
 * it shows any status-specific confirmation dialog.
 */
package com.zendavel.qmail.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.AlertDialogProcess;
import com.zendavel.qmail.common.FailedReason;
import com.zendavel.qmail.common.ItemProcessListenerInterface;
import com.zendavel.qmail.downloadfoldermanager.DownloadFolderManagerActivity;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_FileListDefineValue;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.openintents.filemanager.util.MimeTypeParser;
import org.openintents.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Adapter for the upload/download transfer list, showing task items and
 * the incomplete/completed summary headers.
 */
public class TransferListItemAdapter extends BaseAdapter
{
    /**
     * Values for mMode, which decides which listeners are registered, which counts the headers
     * show and which row actions are attached.
     */
    public static final int MODE_UPLOAD = 1;
    public static final int MODE_DOWNLOAD = 2;
    /**
     * Starts in upload mode and changes only through the list constructor or direct assignment.
     * startUpdateProgress and stopUpdateProgress must see the same value, or the unregister call
     * goes to the other registry.
     */
    public int mMode = MODE_UPLOAD;
    private Context mContext = null;

    private MimeTypes mMimeTypes;
    /**
     * Loaded once in the constructor from app resources and shared by every row, so binding a row
     * never decodes an icon again.
     */
    private volatile Drawable mPicDrawable;
    private volatile Drawable mDocDrawable;
    private volatile Drawable mXlsDrawable;
    private volatile Drawable mHtmlDrawable;
    private volatile Drawable mPdfDrawable;
    private volatile Drawable mPptDrawable;
    private volatile Drawable mTxtDrawable;
    private volatile Drawable mPhotoDrawable;
    private volatile Drawable mAudioDrawable;
    private volatile Drawable mVideoDrawable;
    private volatile Drawable mSubtitleDrawable;
    private volatile Drawable mUndefinedDrawable;
    private volatile Drawable mFolderDrawable;

    /**
     * Backing list for the adapter, in display order. It stays null until enqueue runs or the
     * refresh handler receives a list, and getCount and getView read it without a null check.
     */
    private ArrayList<QCL_FileItem> mItemList = null;
    private Map<Integer, Boolean> mIsSelectedItem = new HashMap<Integer, Boolean>();

    /**
     * Passed unchanged to every task row's setData. No shown code assigns it, so it keeps its
     * default of 0.
     */
    private int mStatus;
    private LayoutInflater mInflater;
    /**
     * What-code for progress ticks. The handler ignores it and only checks msg.obj, so any empty
     * message has the same effect as a redraw.
     */
    private static final int MSG_REFRESH_ITEM = -1;

    public Handler mHandler = new Handler();
    private boolean mStopUpdateProgress = false;
    /**
     * Server that the adapter was built for. It is reused as the target when incomplete tasks get
     * a new download path, and it is passed as the "server" extra when a downloaded folder is
     * opened.
     */
    private QCL_Server SelServer; 

    private DownloadService mDownloadService = null;

    /**
     * Item whose retry is waiting on the download-path change dialog. It is set before
     * checkDownloadPathAndChange runs, because the processListener callbacks read it and not a
     * parameter.
     */
    private QCL_FileItem mCurrentRetryDownloadFileItem = null;
    
    private Thread mStartUpdateProcessThread = null;

    private DownloadManager mDownloadManager = null;
    
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that builds the
     * adapter, and the adapter must be built on a thread that has one. All list swaps and
     * notifyDataSetChanged calls arrive here from the service callbacks.
     */
    private Handler mNotifyDataSetChangedHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // A message that carries a list replaces mItemList outright and does not merge into
            // it. Empty messages, such as progress ticks and stop actions, keep the current list
            // and only force the rows to rebind.
            if( msg.obj != null )
                mItemList = (ArrayList<QCL_FileItem>) msg.obj;
            
            notifyDataSetChanged();
        }
    };
    
    /**
     * Ignores the row and count arguments and posts a fresh snapshot of the service's whole
     * download list instead.
     */
    private OnDownloadListener mOnDownloadListener = new OnDownloadListener()
    {
        @Override
        public void onDoanload(int row, int fail, int waiting, int complete)
        {
            Message msg = Message.obtain();
            
            if( msg != null )
            {
                // Copies into a new list so the adapter never holds the service's own list object.
                // Later changes in the service then reach the screen only through another
                // callback.
                ArrayList<QCL_FileItem> downloadList = new ArrayList<QCL_FileItem>();
                downloadList.addAll(mDownloadService.getDownloadList());
                msg.obj = downloadList;                 
                mNotifyDataSetChangedHandler.sendMessage(msg);
            }
        }
    };
    
    private OnUploadListener mOnUploadListener = new OnUploadListener()
    {
        @Override
        public void onUpload(int row, int fail, int waiting, int complete)
        {           
        }
    };  
    
    /**
     * Progress and speed are not used here. A plain redraw is enough because showTask reads
     * progress, speed and sizes from mDownloadService each time it binds a row.
     */
    private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener()
    {
        @Override
        public void onDownloadTransfer(int progress, float speed)
        {
            DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
            mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_ITEM);
            
        }
    };
 
    /**
     * The context must be an Activity because DownloadManager.initialize takes one, and any other
     * Context fails the cast. This constructor leaves mItemList null, so setViewList has to run
     * before the list asks for its count.
     */
    public TransferListItemAdapter(Context context, QCL_Server server)
    {
        mContext = context;
        // The inflater is fetched before the null check below, so a null context fails here first.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (mContext != null) {
            mDocDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_doc);
            mXlsDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_xls);
            mHtmlDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_html);
            mPdfDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_pdf);
            mPptDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_ppt);
            mTxtDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_txt);
            mPhotoDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_pic);
            mAudioDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_music);
            mVideoDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_movie);
            mSubtitleDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_subtitle);
            mUndefinedDrawable = mContext.getResources().getDrawable(R.drawable.ico_file_undefined);
            mFolderDrawable = mContext.getResources().getDrawable(R.drawable.downloadfolder);
        }
        // Both modes need the download manager and service, because the headers and the
        // download-side actions read them even when uploads are shown.
        mDownloadManager = DownloadManager.initialize((Activity)mContext, server);
        mDownloadService = mDownloadManager.getDownloadService();
        SelServer=server;
        // Runs the MIME parse in the constructor, so a broken mimetypes resource makes the adapter
        // impossible to build.
        getMimeTypes();
    }

    /**
     * Sets the mode after the shared setup and then appends the initial items. A null list leaves
     * mItemList null, and an empty list leaves it empty.
     */
    public TransferListItemAdapter(Context context, ArrayList<QCL_FileItem> list, int mode, QCL_Server server)
    {
        this(context, server);
        mMode = mode;
        enqueue(list);       
    }

    /**
     * Expects a lower-case extension without the dot, as showTask supplies. Explicit office, web,
     * PDF and text extensions are checked before the media lookup tables, so those tables cannot
     * override them. For example, "Report.PDF" reaches this method as "pdf" and gets the PDF icon,
     * while "xyz" matches nothing and falls through to the undefined icon.
     */
    public Drawable iconfilter(String ext)
    {
        if (ext.equals("doc") || ext.equals("docx"))
            return mDocDrawable;
        if (ext.equals("xls") || ext.equals("xlsx"))
            return mXlsDrawable;        
        if (ext.equals("htm")|| ext.equals("html"))
            return mHtmlDrawable;
        if (ext.equals("pdf"))
            return mPdfDrawable;
        if (ext.equals("ppt") || ext.equals("pptx"))
            return mPptDrawable;
        if (ext.equals("txt"))
            return mTxtDrawable;
        // A non-null lookup result in each shared extension table counts as a match. The tables
        // are tried in order: photo, audio, video, then subtitle.
        if (((QCL_FileListDefineValue.PHOTO_TYPE_LIST.get(ext)) != null))
            return mPhotoDrawable;
        if (((QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(ext)) != null))
            return mAudioDrawable;
        if (((QCL_FileListDefineValue.VIDEO_TYPE_LIST.get(ext)) != null))
            return mVideoDrawable;
        if (((QCL_FileListDefineValue.SUBTITLE_TYPE_LIST.get(ext)) != null))
            return mSubtitleDrawable;
        return mUndefinedDrawable;
    }
    
    /**
     * Registers both the list-change callback and the byte-progress callback. With these two
     * registered, rows update when items are added or removed and also while a file is
     * transferring.
     */
    private void setOnDownloadListener()
    {
        mDownloadManager.setOnDownloadListener(mOnDownloadListener, true);
        mDownloadService.setOnDownloadTransferListener(mOnDownloadTransferListener, true);
    }
    
    /**
     * Registers this adapter's callbacks for the current mode with the true flag. The remove and
     * retry actions call it again after they change items, and a mode other than the two constants
     * registers nothing.
     */
    public void startUpdateProgress()
    {
        if( mMode == MODE_UPLOAD )
        {
            TransferStatusUtil.setOnUploadListener(mOnUploadListener, true);
        }
        else if( mMode == MODE_DOWNLOAD )
        {
            setOnDownloadListener();
        }
    }
    
    /**
     * Unregisters the same listener objects with the false flag. It should be paired with
     * startUpdateProgress under an unchanged mMode, or the service keeps calling back into this
     * adapter.
     */
    public void stopUpdateProgress()
    {
        if( mMode == MODE_UPLOAD )
            TransferStatusUtil.setOnUploadListener(mOnUploadListener, false);
        else if( mMode == MODE_DOWNLOAD )
        {
            mDownloadManager.setOnDownloadListener(mOnDownloadListener, false);
            mDownloadService.setOnDownloadTransferListener(mOnDownloadTransferListener, false);
        }
    }
    
    /**
     * Appends to the current list and does not replace it. For example, three items plus
     * setViewList of two gives five rows, an empty list clears everything, and null changes
     * nothing. It does not call notifyDataSetChanged.
     */
    public void setViewList(ArrayList<QCL_FileItem> files)
    {
        enqueue(files);
    }

    /**
     * Returns the adapter's own list object, so changes the caller makes show up on the next
     * redraw.
     */
    public ArrayList<QCL_FileItem> getList()
    {
        return mItemList;
    }
    
    public void setTransferItemActionNotifyListener(TransferItemActionNotifyListener listener)
    {
        
    }
    
    /**
     * Restarts a download, first asking the user what to change for statuses that need a decision.
     * Status 7 may switch the task to any network, status 6 may overwrite the existing file, and
     * status 12 may accept the certificate. Any other status is restarted directly.
     */
    private void retryDownloadItemProcess(final QCL_FileItem fileItem)
    {        
        // 7: paused, Wi-Fi only
        if(fileItem.getTransferStatus() == 7)
        {
            // Cancel does nothing here, so the item stays paused until it is retried again.
            AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
            dlg.setTitle(R.string.app_name);
            dlg.setMessage(R.string.str_dialog_message_use_3G);
            dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {   
                        DownloadTask task = mDownloadService.getTask(fileItem);
                        
                        if(task != null)
                        {
                            // The task settings are changed before startItem, so the restarted
                            // transfer uses the new network rule. If the service has no task for
                            // the item, the item is still started with its old settings.
                            task.setNetworkPolicy(0);
                            task.setForce3GTransfer(true);
                        }
                        
                        // Exceptions from the task or the service are logged and swallowed, so the
                        // dialog closes even when the restart fails.
                        mDownloadService.startItem(fileItem);
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                }
            });
            dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            dlg.show();
        }
        // 6: skipped because the file already exists
        else if(fileItem.getTransferStatus() == 6)
        {
            // The overwrite choice has the same shape as the network choice: confirm changes the
            // task policy and then starts the item, and cancel leaves it skipped.
            AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
            dlg.setTitle(R.string.app_name);
            dlg.setMessage(R.string.str_dialog_message_overwrite_existing_file);
            dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {   
                        DownloadTask task = mDownloadService.getTask(fileItem);
                        
                        if(task != null)
                        {
                            // With the overwrite rule set, a restart replaces the local file and
                            // is not skipped again because the file already exists.
                            task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                        }
                        
                        mDownloadService.startItem(fileItem);
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                }
            });
            dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            dlg.show();
        }
        // 12: SSL certificate failure
        else if(fileItem.getTransferStatus() == 12)
        {
            // The message format takes the app name as its one argument.
            String reallyWantToContinueMsg = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.app_name));
            
            // This dialog comes from the shared dialog manager, not AlertDialog.Builder. The empty
            // string and null fill its unused optional slot.
            QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.app_name), reallyWantToContinueMsg, false, "", null, mContext.getResources().getString(R.string.confirm),new DialogInterface.OnClickListener()
            { 
                public void onClick(DialogInterface dialog, int which)
                {
                    DownloadTask task = mDownloadService.getTask(fileItem);
                    
                    if(task != null)
                    {
                        task.setSSLCertificatePass(true);
                    }
                    
                    if( mDownloadService != null )
                        mDownloadService.startItem(fileItem);
                }
            },  mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            { 
                // Cancel also restarts the item, but without the certificate pass, so the transfer
                // runs again under the same certificate check.
                public void onClick(DialogInterface dialog, int which)
                {
                    if( mDownloadService != null )
                        mDownloadService.startItem(fileItem);
                }
            });
        }
        else
        {  
            // Statuses that need no user decision, such as stopped or failed, are restarted
            // straight away.
            mDownloadService.startItem(fileItem);
        }
    }

    /**
     * Counts header rows as well as task rows, because headers are stored as items with a list
     * type of 1 or 2.
     */
    @Override
    public int getCount()
    {
        return mItemList.size();
    }

    @Override
    public Object getItem(int id)
    {
        return mItemList.get(id);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Picks one of three builders from the item's list type. A null item, or a list type other
     * than 0, 1 or 2, returns convertView unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View ret = convertView;
        QCL_FileItem item = mItemList.get(position);
        if (item != null)
        {
            // list type 0: task item, 1: incomplete header, 2: completed header
            if (item.getListType() == 0)
            {
                ret = showTask(position, convertView, item);
            }
            else if (item.getListType() == 1)
            {
                ret = showIncompleteTaskHeader(position, convertView, item);
            }
            else if (item.getListType() == 2)
            {
                ret = showCompletedTaskHeader(position, convertView, item);
            }
        }

        // Header builders always inflate a new view, while showTask reuses convertView only when
        // its tag says it already holds a task row.
        return ret;
    }

    /**
     * Mirrors an index from the end of the list. For example, with five items, position 1 maps to
     * 3. An empty list, a null list or a position at or past the size all give 0.
     */
    private int reversePosition(int position)
    {
        int convertPosition = 0;
        if (mItemList != null && mItemList.size() > 0 && position < mItemList.size())
        {
            convertPosition = mItemList.size() - 1 - position;
        }
        return convertPosition;
    }

    /**
     * Creates the backing list on first use, then appends each non-null item in order. Duplicates
     * are kept, so adding the same item twice shows two rows.
     */
    private void enqueue(ArrayList<QCL_FileItem> files)
    {
        if (mItemList == null)
            mItemList = new ArrayList<QCL_FileItem>();
        
        if (files != null)
        {
            if(files != null && files.size() != 0)
            {
                for (QCL_FileItem item : files)
                {
                    if (item != null)
                    {
                        mItemList.add(item);
                    }
                }
            }
            else
            {
                // Only a non-null but empty argument clears the list. This is how callers empty
                // the display without swapping the list object.
                mItemList.clear();
            }
        }
    }
    
    /**
     * Parses the bundled mimetypes XML resource into mMimeTypes.
     */
    private void getMimeTypes() {
        final MimeTypeParser mtp = new MimeTypeParser();

        final XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes=mtp.fromXmlResource(in);
        } catch (final XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (final IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        } finally {
            // The resource parser is closed in every case, including after a parse failure has
            // been turned into a RuntimeException.
            in.close();
        }
    }

    /**
     * Always inflates a fresh header and tags it 1. Because of the tag, showTask never reuses this
     * view as a task row.
     */
    private View showIncompleteTaskHeader(int position, View convertView, QCL_FileItem item)
    {
        View ret = null;
        ret = mInflater.inflate(R.layout.element_listview_item_incomplete_summary_header, null, false);
        ret.setTag(1);
        TextView txtSummary = (TextView) ret.findViewById(R.id.textView_IncompleteSummary);
        if (txtSummary != null)
        {
            // The text is the localized label, the localized comma and a space, followed by the
            // count. In a mode other than the two constants, the layout's default text stays.
            String title = mContext.getString(R.string.str_incomplete_tasks) + mContext.getString(R.string.comma) + " ";
            
            if( mMode == MODE_UPLOAD )
            {
                title += TransferStatusUtil.getUploadIncompleteCount();
                txtSummary.setText(title);
            }
            else if( mMode == MODE_DOWNLOAD )
            {
                title += mDownloadManager.getDownloadIncompleteCount();        
                txtSummary.setText(title);              
            }
        }
        return ret;
    }

    /**
     * Same build as the incomplete header, but with the completed layout, tag 2 and the completed
     * counts from the same source for each mode.
     */
    private View showCompletedTaskHeader(int position, View convertView, QCL_FileItem item)
    {
        View ret = null;
        ret = mInflater.inflate(R.layout.element_listview_item_completed_summary_header, null, false);
        ret.setTag(2);
        TextView txtSummary = (TextView) ret.findViewById(R.id.textView_CompletedSummary);
        if (txtSummary != null)
        {
            String title = mContext.getString(R.string.str_completed_tasks) + mContext.getString(R.string.comma) + " ";
            
            if( mMode == MODE_UPLOAD )
            {
                title += TransferStatusUtil.getUploadCompletedCount();
                txtSummary.setText(title);
            }
            else if( mMode == MODE_DOWNLOAD )
            {
                title += mDownloadManager.getDownloadCompletedCount();  
                txtSummary.setText(title);              
            }
        }
        return ret;
    }
    
    // Shows the hidden Qsync home folder as "/Qsync"
    public static String ReplaceQsync(String path){
        if( path==null) return "";
        // Replaces only the first match of an optional slash, "home/" and the hidden folder
        // segment with the root-level name. Paths with and without a leading slash therefore show
        // the same way, a path without the pattern is returned unchanged, and null becomes an
        // empty string.
        return path.replaceFirst("(\\/){0,1}home\\/.Qsync", "/Qsync");
    }

    /**
     * Binds one transfer item to a row. It sets the path, name, status text and icon, and in
     * download mode it also sets server name, speed, progress, sizes, start time and action
     * listeners. Every field is set on each bind because recycled rows keep whatever the previous
     * item left.
     */
    private TransferListItem showTask(int position, View convertView, QCL_FileItem item)
    {
        TransferListItem ret = null;
        
        if(convertView == null)
        {
            ret = (TransferListItem) mInflater.inflate(R.layout.element_transfer_list_item, null, false);
        }
        else
        {
            // The tag must be an Integer, which all three builders guarantee. Only a view tagged 0
            // is known to be a TransferListItem, so anything else is inflated again.
            if((Integer)convertView.getTag() == 0)
            {
                ret = (TransferListItem)convertView;
            }
            else
            {
                ret = (TransferListItem) mInflater.inflate(R.layout.element_transfer_list_item, null, false);
            }
        }
        
        ret.setContext(mContext);
        ret.setTag(0);
        // setData runs before the listeners are attached, so the action listeners can read the
        // item back from the row through view.getData().
        ret.setData(item, position, mStatus);
        ret.setTextTargetPath(ReplaceQsync(item.getTargetPath()));
        ret.setFileName(item.getName());
        
        // Only download rows react to a tap, because ListItemSelectedListener opens downloaded
        // folders.
        if( mMode == this.MODE_DOWNLOAD )
            ret.setSelectedListener(new ListItemSelectedListener());
        
        // Maps the item's transfer status to a status text and a visual state. Statuses 1 and 4
        // both use the transferring state but with upload and download text, and any value without
        // a case is shown as waiting.
        switch (item.getTransferStatus())
        {
            case 0:
                ret.setTextStatus(R.string.wating);
                ret.showWaitingStatus();
                break;
            case 1:
                ret.setTextStatus(R.string.uploading);
                ret.showTransferringStatus();
                break;
            // Status 2 picks its text and success state by mode. In a mode other than the two
            // constants it keeps whatever the recycled row had.
            case 2:
                if( mMode == MODE_UPLOAD )
                {
                    ret.setTextStatus(R.string.uploaded);
                    ret.showUploadSuccessStatus();
                }
                else if( mMode == MODE_DOWNLOAD )
                {
                    ret.setTextStatus(R.string.downloaded);
                    ret.showDownloadSuccessStatus();
                }
                break;
            // Every failure-type status ends in the failed state whatever the mode, while the text
            // depends on the mode.
            case 3:
                if( mMode == MODE_UPLOAD )
                    ret.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
                else if( mMode == MODE_DOWNLOAD )
                    ret.setTextStatus(R.string.str_download_failed_waiting_for_retry);
                ret.showTransferFailedStatus();
                break;
            case 4:
                ret.setTextStatus(R.string.downloading);
                ret.showTransferringStatus();
                break;
            case 5:
                ret.setTextStatus(R.string.str_stopped);
                ret.showTransferStoppedStatus();
                break;
            case 6:
                if( mMode == MODE_UPLOAD )
                    ret.setTextStatus(R.string.str_upload_skipped);
                else if( mMode == MODE_DOWNLOAD )
                    ret.setTextStatus(String.format(mContext.getString(R.string.download_skipped), mContext.getString(R.string.app_name)));
                ret.showTransferSkippedStatus();
                break;
            case 7:
                ret.setTextStatus(String.format(mContext.getString(R.string.str_paused_wifi_only), mContext.getString(R.string.app_name)));
                ret.showTransferFailedWifiOnlyStatus();
                break;
            case 9:
                if( mMode == MODE_UPLOAD )
                    ret.setTextStatus(R.string.str_failed_authentication_failure);
                else if( mMode == MODE_DOWNLOAD )
                    ret.setTextStatus(R.string.str_failed_authentication_failure);
                ret.showTransferFailedStatus();
                break;
            case 12:
                if( mMode == MODE_UPLOAD )
                    ret.setTextStatus(R.string.str_failed_sslcertificate_failure);
                else if( mMode == MODE_DOWNLOAD )
                    ret.setTextStatus(R.string.str_failed_sslcertificate_failure);
                ret.showTransferFailedStatus();
                break;
            // Status 13 sets text only in download mode. The text is the failed label with ":"
            // turned into a space, followed by the out-of-space label in parentheses.
            case 13:
                if( mMode == MODE_DOWNLOAD )
                    ret.setTextStatus(mContext.getString(R.string.str_failed).replace(":"," ")+"("+mContext.getString(R.string.str_out_of_space) + ")");
                ret.showTransferFailedStatus();
                break;
            // Statuses without a case, including 8, 10 and 11, are shown the same as status 0.
            default:
                ret.setTextStatus(R.string.wating);
                ret.showWaitingStatus();
                break;
        }

        // New listener objects are made on every bind. Each one reads its item from the row view
        // when clicked, so none of them holds on to a stale item.
        if( mMode == MODE_UPLOAD )
        {
            ret.setTransferItemRemoveActionNotifyListener(new RemoveUploadItemActionNotifyListener());
            ret.setTransferItemRetryActionNotifyListener(new RetryUploadItemActionNotifyListener());  
            ret.setTransferItemPauseActionNotifyListener(new StopUploadItemActionNotifyListener());
            ret.setTransferItemPlayActionNotifyListener(new PlayUploadItemActionNotifyListener());
        }
        else if( mMode == MODE_DOWNLOAD )
        {
            // All of these values come from the service for this item at bind time. This is why an
            // empty progress message is enough to move the bars.
            ret.setNasName(mDownloadService.getServerName(item));
            ret.setAverageSpeed(mDownloadService.getAverageSpeed(item));
            ret.setProgress(mDownloadService.getProgress(item));
            ret.setTextTotalSize(mDownloadService.getTotalFileLengthInBytes(item));
            ret.setTextStartTime(mDownloadService.getInsertTime(item));

            // A finished item shows its total length as the transferred size, so completed rows
            // always read full, for example 10 MB of 10 MB.
            if( item.getTransferStatus() == 2 )
                ret.setTextTransferedSize(mDownloadService.getTotalFileLengthInBytes(item));
            else
                ret.setTextTransferedSize(mDownloadService.getTransferedFileLengthInBytes(item));

            ret.setTransferItemRemoveActionNotifyListener(new RemoveDownloadItemActionNotifyListener());
            ret.setTransferItemRetryActionNotifyListener(new RetryDownloadItemActionNotifyListener());
            ret.setTransferItemOpenActionNotifyListener(new OpenDownloadItemActionNotifyListener()); 
            ret.setTransferItemPauseActionNotifyListener(new StopDownloadItemActionNotifyListener());
            ret.setTransferItemPlayActionNotifyListener(new PlayDownloadItemActionNotifyListener());
        }

        // Takes the text after the last dot. A name without a dot gives lastIndexOf -1 and so
        // returns the whole name, for example "notes" stays "notes" and gets the undefined icon,
        // while "a.tar.gz" gives "gz".
        String itemFileFormat = item.getName().substring(item.getName().lastIndexOf(".") + 1);

        // Folders get the folder icon whatever their name, so a folder called "pics.jpg" is not
        // shown as a photo.
        if(item.getType().equals("Folder"))
            ret.setImage(mFolderDrawable);
        else
            ret.setImage(iconfilter(itemFileFormat.toLowerCase()));
        return ret;
    }

    /**
     * Returns true when the item's download folder differs from the configured download path and
     * the path-change flow has started. The caller must then wait for processListener instead of
     * retrying at once. A null item returns false.
     */
    private boolean checkDownloadPathAndChange(QCL_FileItem fileItem)
    {
        boolean changeDownloadPath = false;
        if(fileItem == null)
            return false;
        
        String currentPath = FileListManagerUtil.getDownloadPath(mContext);
        String itemLocalPath = fileItem.getDownloadDestPath();
        // Rebuilds the path with a slash after every segment, so that it can be compared with the
        // configured path, which is assumed to end in "/". For example, "/sdcard/Download" splits
        // into "", "sdcard" and "Download" and becomes "/sdcard/Download/". split drops trailing
        // empty parts, so "/a/b/" also becomes "/a/b/", and a path of just "/" becomes an empty
        // string.
        String[] elements = itemLocalPath.split("/");
        String tmp = "";
        for(String value : elements){
            tmp = tmp + value +"/";
        }
        // Falls back to a new empty server when none was given, so the path-change call always
        // gets a non-null server.
        QCL_Server server = new QCL_Server();
        if(SelServer!=null)
        	server=SelServer;
        
        tmp = tmp.trim();
        
        // Only the all-slashes case leaves tmp empty. That case is treated as matching and skips
        // the path change.
        if(!tmp.equals(""))
        {
            if(!currentPath.equals(tmp))
            {
                // Starts the shared flow that moves every incomplete task to the current path. It
                // reports back through processListener, which then continues the retry.
                AlertDialogProcess.changeAllIncompletedTaskDownloadPath(
                        mContext, currentPath, server, mDownloadService, processListener, false); 
                changeDownloadPath = true;
            }
        }
        
        return changeDownloadPath;
    }
    
    /**
     * Whatever the path-change outcome is, failed, completed or cancelled, the retry of
     * mCurrentRetryDownloadFileItem goes ahead. Starting is the only outcome that does nothing.
     */
    private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface()
    {
        public void onProcessingStarted()
        {

        }
        
        public void onProcessingFailed(FailedReason reason)
        {
            retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
        }
        
        public void onProcessingComplete()
        {
            retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
        }
        
        public void onProcessingCancelled()
        {
            retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
        }
    };
    
    /**
     * After an upload row is removed, the upload listener is registered again.
     */
    private class RemoveUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {
            startUpdateProgress();
        }
    }
    
    /**
     * For upload items, the status picks which dialog to show, matching the download flow for
     * statuses 7, 6 and 12. Other statuses show nothing.
     */
    private class RetryUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {
            // Reads the item from the row and not from the adapter's list, so the position passed
            // in does not matter.
            QCL_FileItem item = view.getData();
            
            if(item != null)
            {
                if(item.getTransferStatus() == 7)
                {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                    dlg.setTitle(R.string.app_name);
                    dlg.setMessage(R.string.str_dialog_message_use_3G);
                    dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    dlg.show();
                }
                else if(item.getTransferStatus() == 6)
                {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                    dlg.setTitle(R.string.app_name);
                    dlg.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    dlg.show();
                }
                else if(item.getTransferStatus() == 12)
                {
                    String reallyWantToContinueMsg = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.app_name));
                    
                    QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.app_name), reallyWantToContinueMsg, false, "", null, mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                    { 
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    }, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    { 
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    });
                }
            }
            // Runs even when the item is null, so the progress listener is registered again after
            // every retry tap.
            startUpdateProgress();
        }
    }
    
    /**
     * Only forces a redraw. The empty message keeps the current list.
     */
    private class StopUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {
            // The what value 0 is not read, because the handler only checks for a list in msg.obj.
            mNotifyDataSetChangedHandler.sendEmptyMessage(0);
        }
    } 
    
    /**
     * Same dialogs as the upload retry for statuses 7, 6 and 12, but it does not register the
     * progress listener again afterwards.
     */
    private class PlayUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {
            QCL_FileItem item = view.getData();
            
            if(item != null)
            {
                if(item.getTransferStatus() == 7)
                {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                    dlg.setTitle(R.string.app_name);
                    dlg.setMessage(R.string.str_dialog_message_use_3G);
                    dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    dlg.show();
                }
                else if(item.getTransferStatus() == 6)
                {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                    dlg.setTitle(R.string.app_name);
                    dlg.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    dlg.show();
                }
                else if(item.getTransferStatus() == 12)
                {
                    String reallyWantToContinueMsg = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.app_name));
                    
                    QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.app_name), reallyWantToContinueMsg, false, "", null, mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                    { 
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    }, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    { 
                        public void onClick(DialogInterface dialog, int which)
                        {
                            
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Removes the item from the download service, and a list-change callback then posts the new
     * list. The callbacks are registered again so that this adapter hears about the removal.
     */
    private class RemoveDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {           
            // A null item from the row is passed to the service unchecked.
            mDownloadService.removeItem(view.getData());
            startUpdateProgress();
        }
    }
    
    /**
     * Retries a download item and checks the download path first, so a retried item does not go to
     * a folder that is no longer the configured one.
     */
    private class RetryDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {
            QCL_FileItem item = view.getData();
            if(item != null)
            {
                // Stored before the path check because the path-change callbacks retry this field
                // and not a local variable.
                mCurrentRetryDownloadFileItem = item;

                // When no path change is needed, the retry runs at once. Otherwise processListener
                // runs it after the path dialog ends.
                if(!checkDownloadPathAndChange(item))
                    retryDownloadItemProcess(item);
            }
            startUpdateProgress();
        }
    }
 
    private class OpenDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {
            if( mMode == MODE_DOWNLOAD )
            {
                
            }
        }
    }

    /**
     * Stops the item in the service and then redraws straight away, so the row shows its new
     * status without waiting for a service callback.
     */
    private class StopDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {            
            mDownloadService.stopItem(view.getData());
            mNotifyDataSetChangedHandler.sendEmptyMessage(0);
        }
    } 
    
    /**
     * Resumes a download item. It uses the same status-specific dialogs as
     * retryDownloadItemProcess but skips the download-path check, so the item restarts into its
     * existing folder.
     */
    private class PlayDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int listType, int position, TransferListItem view)
        {
            // Declared final because the dialog click handlers below capture it.
            final QCL_FileItem fileItem = view.getData();
            
            if(fileItem != null)
            {
                if(fileItem.getTransferStatus() == 7)
                {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                    dlg.setTitle(R.string.app_name);
                    dlg.setMessage(R.string.str_dialog_message_use_3G);
                    dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {   
                                DownloadTask task = mDownloadService.getTask(fileItem);
                                
                                if(task != null)
                                {
                                    task.setNetworkPolicy(0);
                                    task.setForce3GTransfer(true);
                                }
                                
                                mDownloadService.startItem(fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    dlg.show();
                }
                else if(fileItem.getTransferStatus() == 6)
                {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                    dlg.setTitle(R.string.app_name);
                    dlg.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {   
                                DownloadTask task = mDownloadService.getTask(fileItem);
                                
                                if(task != null)
                                {
                                    task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                                }
                                
                                mDownloadService.startItem(fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    dlg.show();
                }
                else if(fileItem.getTransferStatus() == 12)
                {
                    String reallyWantToContinueMsg = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.app_name));
                    
                    QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.app_name), reallyWantToContinueMsg, false, "", null, mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                    { 
                        public void onClick(DialogInterface dialog, int which)
                        {
                            DownloadTask task = mDownloadService.getTask(fileItem);
                            
                            if(task != null)
                            {
                                task.setSSLCertificatePass(true);
                            }
                            
                            if( mDownloadService != null )
                                mDownloadService.startItem(fileItem);
                        }
                    }, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    { 
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if( mDownloadService != null )
                                mDownloadService.startItem(fileItem);
                        }
                    });
                }
                else
                {
                    // The service is checked for null only on this path and in the certificate
                    // dialog, and a null service leaves the item as it is.
                    if( mDownloadService != null )
                        mDownloadService.startItem(fileItem);
                }
            }
        }
    }
    
    /**
     * Handles a tap on a download row. A completed folder opens in DownloadFolderManagerActivity,
     * and every other tap changes nothing.
     */
    class ListItemSelectedListener implements SelectedListener
    {
        @Override
        public void notifyItemSelected(TransferListItem view)
        {           
            if( mMode == MODE_DOWNLOAD )
            {             
                // Only items with status 2, shown as downloaded, can be opened. Taps on waiting,
                // running or failed rows are ignored.
                if(view.getData().getTransferStatus() == 2)
                {
                    if(view.getData().getType().equals("Folder")) {
                    	
                        Intent Intent = new Intent();
                        Intent.setClass(mContext, DownloadFolderManagerActivity.class);
                   
                        // Builds the local folder path as the destination folder plus the item
                        // name, with a slash added only when needed. For example, "/sdcard/Dl" and
                        // "Photos" give "/sdcard/Dl/Photos", and "/sdcard/Dl/" gets no extra
                        // slash.
                        String fPath=view.getData().getDownloadDestPath();
                        
                        if(fPath != null && fPath.lastIndexOf("/") != (fPath.length() - 1))
                            fPath = fPath + "/";
                        
                        fPath += view.getData().getName();
                        
                        // The browse path and the selected server are passed as extras under the
                        // keys "BrowseFolder" and "server".
                        Intent.putExtra("BrowseFolder",fPath);
                        Intent.putExtra("server", SelServer);
                        mContext.startActivity(Intent);
                        
                    }
                }
            }
            else if( mMode == MODE_UPLOAD )
            {
                view.getData().getTransferStatus();
            }
        }
    }
}
