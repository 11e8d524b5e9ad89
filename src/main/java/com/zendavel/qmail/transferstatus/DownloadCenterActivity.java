/*
 * Shows the download service's queue as a list and lets the user start, overwrite, stop or remove
 * tasks in bulk. initMainFrameControl gets the DownloadManager and its service, starting the
 * service if there is none yet. onResume rebuilds the list adapter from the service's download
 * list and registers a download listener, and onPause unregisters it. The listener updates the
 * total-count text through a Handler and refreshes the adapter through runOnUiThread. Each bulk
 * action asks for confirmation, then runs the service call on a new background thread.
 */
package com.zendavel.qmail.transferstatus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.AlertDialogProcess;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.FailedReason;
import com.zendavel.qmail.common.ItemProcessListenerInterface;
import com.zendavel.qmail.commonbase.BaseActionBarActivity;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class DownloadCenterActivity extends BaseActionBarActivity
{
    /**
     * Can still be null after initMainFrameControl if the service had to be started; onResume asks
     * the manager for it again, and every later use checks for null.
     */
    private DownloadService mService = null;
    private ListView mListView = null;
    /**
     * Recreated on every onResume from the service's current download list, so it never outlives
     * one foreground period.
     */
    private TransferListItemAdapter 	mAdapter = null;
    private TextView 				mTextViewTotal = null;
    private ProgressDialog 			mProcessDialog = null;
    /**
     * Set in initMainFrameControl before any listener is registered; the handler and both update
     * methods use it without a null check, so they rely on that order.
     */
    private DownloadManager mDownloadManager = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, so the
     * total text is always written on that thread even when a download callback arrives on another
     * one. Example: with three queued tasks the text becomes the total-task label, then the comma
     * string, then 3.
     */
    private Handler updateTotalHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if( mTextViewTotal != null )
            {
                String strText = getString( R.string.str_total_task ) + getString( R.string.comma ) + mDownloadManager.getDownloadTotalCount();
                mTextViewTotal.setText( strText );
            }
            // Menu entries may depend on the task count, so the options menu is rebuilt after
            // every count change.
            ActivityCompat.invalidateOptionsMenu( DownloadCenterActivity.this );
        }
    };
    private boolean mStopUpdateProgress = false;
    private OnDownloadListener mOnDownloadListener = new OnDownloadListener()
    {
        @Override
        public void onDoanload( final int taskTotal, int downloadingTaskNum, int downloadedSuccessTaskNum, int downloadedFailTaskNum  )
        {
            updateTotalHandler.sendEmptyMessage( 0 );
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // When the queue is empty, the adapter gets a fresh empty list so rows from
                    // removed tasks do not linger before the refresh.
                    if( mAdapter == null )
                    {
                        return;
                    }
                    if( taskTotal == 0 )
                    {
                        mAdapter.setViewList( new ArrayList<QCL_FileItem>() );
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Passed to AlertDialogProcess when task destinations are rewritten. It shows the progress
     * dialog on start and dismisses it on any outcome, always on the UI thread because callbacks
     * may come from the worker thread.
     */
    private ItemProcessListenerInterface mProcessListener = new ItemProcessListenerInterface()
    {
        @Override
        public void onProcessingStarted()
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // The isShowing check keeps repeated start callbacks from showing the dialog
                    // again.
                    if( mProcessDialog!=null && !mProcessDialog.isShowing() )
                    {
                        mProcessDialog.show();
                    }
                }
            });
        }
        @Override
        public void onProcessingFailed( FailedReason reason )
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if( mProcessDialog!=null )
                    {
                        mProcessDialog.dismiss();
                    }
                }
            });
        }
        @Override
        public void onProcessingComplete()
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if( mProcessDialog!=null )
                    {
                        mProcessDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onProcessingCancelled()
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if( mProcessDialog!=null )
                    {
                        mProcessDialog.dismiss();
                    }
                    // On cancel, the incomplete tasks are still started, just without the path
                    // rewrite; failure and completion only close the dialog.
                    if( mService!=null )
                    {
                        mService.startAllIncompletedTasks();
                    }
                }
            });
        }
    };

    @Override
    protected int getIdMainContentLayout()
    {
        return R.layout.activity_download_center;
    }

    /**
     * init main frame control
     * @param savedInstanceState
     * @return true: success
     */
    @Override
    protected boolean initMainFrameControl( Bundle savedInstanceState )
    {
        // Runs once per activity creation, before the first onResume, so mDownloadManager is ready
        // when onResume and startUpdateProgress use it.
        DebugLog.log( "onCreate() called" );

        super.initMainFrameControl( savedInstanceState );
        mListView = (ListView)findViewById(R.id.listView_commonlist);
        mTextViewTotal = (TextView)findViewById(R.id.textView_Total);
        mDownloadManager = DownloadManager.initialize( this, mSelServer );
        mService = mDownloadManager.getDownloadService();
        // Starting the service does not fill mService here; onResume retries getDownloadService.
        if( mService == null )
        {
            mDownloadManager.startDownloadService( mContext );
        }
        mProcessDialog = new ProgressDialog( this );
        mProcessDialog.setMessage( getString( R.string.loading ) );
        mProcessDialog.setIndeterminate(true);
        // Back cancels the dialog but a touch outside does not, so a stray tap cannot hide the
        // progress of a path rewrite.
        mProcessDialog.setCancelable(true);
        mProcessDialog.setCanceledOnTouchOutside(false);

        if( mActionBar!=null )
        {
            mActionBar.setTitle( R.string.downloadList );
        }
        return true; //success
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected void onPause()
    {
        DebugLog.log( "onPause() called" );
        DebugLog.log( "mService.setDownloadCenterActivityOn(false)" );
        // Stops the adapter's own progress refresh and unregisters the download listener, so a
        // paused activity gets no further list or count updates; onResume undoes both.
        if( mAdapter != null )
        {
            mAdapter.stopUpdateProgress();
        }

        stopUpdateProgress();
        super.onPause();
    }
    @Override
    protected void onResume()
    {
        DebugLog.log( "onResume() called" );
        if( mService == null )
        {
            DebugLog.log("Download Service == null");
            mService = mDownloadManager.getDownloadService();
        }
        // If the service is still unavailable, no adapter is built, but the listener is still
        // registered below.
        if( mService != null && mListView != null )
        {
            // The adapter shares the service's download list rather than a snapshot, so
            // notifyDataSetChanged in the listener shows the service's latest state.
            mAdapter = new TransferListItemAdapter( DownloadCenterActivity.this, mService.getDownloadList(), 2, mSelServer );
            // Per-row progress refresh runs only while the service reports it is working.
            if( mService.isWorking() )
            {
                mAdapter.startUpdateProgress();
            }
            else
            {
                mAdapter.stopUpdateProgress();
            }
            mListView.setOnItemSelectedListener( serverListOnItemSelected );
            mListView.setItemsCanFocus(true);
            mListView.setAdapter(mAdapter);
            if( mService!=null && mService.getDownloadList().size() > 0 )
            {
                mListView.setSelection( 1 );
            }
        }
        // Called on every resume, after the adapter exists, so the first listener callback has an
        // adapter to refresh.
        startUpdateProgress();
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        DebugLog.log( "onDestroy() called" );
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.download_center_menu, menu);

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_start_all_incomplete:
                // The force-without-wifi prompt appears only when the network is available, the
                // connection type reported is 3 and the "wifi_only" preference (default false) is
                // set; otherwise the normal start-all confirmation is shown.
                if( CommonResource.checkNetworkAvailable(mContext, mSelServer) &&
                        QBW_NetworkUtil.getConnectiveType() == 3 &&
                        getSharedPreferences( "qmail_preferences", 0 ).getBoolean( "wifi_only", false ) )
                    showStartAllForce3GConfirm();
                else
                    showStartAllConfirmDB();
                return true;
            case R.id.action_overwrite_all_skipped:
                showOverwriteAllSkippedConfirmDB();
                return true;
            case R.id.action_stop_all:
                showStopAllConfirmDB();
                return true;
            case R.id.action_remove_all:
                showRemoveAllConfirmDB();
                return true;
            case R.id.action_remove_completed:
                showRemoveCompleteConfirmDB();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Confirms starting every incomplete task. On OK, a background thread checks whether any
     * queued destination differs from the current download folder. If one does, all incomplete
     * tasks are moved to that folder through AlertDialogProcess, which reports to
     * mProcessListener. Otherwise the tasks start as they are.
     */
    protected void showStartAllConfirmDB()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );

        // Setting Dialog Title
        alertDialog.setTitle(R.string.str_start_all_incomplete);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    // The try only catches failures in creating or starting the thread; exceptions
                    // inside run are not caught here.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Checked again inside the thread because the dialog may be confirmed
                            // long after it was built.
                            if( mService != null )
                            {
                                if(isDownloadFolderPathChanged())
                                {
                                    AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mContext, CommonResource.getDownloadFolder(mContext), mSelServer, mService, mProcessListener, true);
                                }
                                else
                                    mService.startAllIncompletedTasks();
                            }
                        }
                    }).start();
                }
                catch (Exception ex)
                {
                    DebugLog.log(ex);
                }
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Walks the service's download list and returns true at the first item whose rebuilt
     * destination is non-empty and differs from the default download path. Returns false when
     * there is no service, no items, or no such difference.
     */
    private boolean isDownloadFolderPathChanged()
    {
        if( mService != null )
        {
            ArrayList<QCL_FileItem> qcl_fileItemArrayList = mService.getDownloadList();
            String defaultPath = FileListManagerUtil.getDownloadPath(this);
            for (QCL_FileItem qcl_fileItem : qcl_fileItemArrayList)
            {
                if (qcl_fileItem != null)
                {
                    // Example: a destination of "/sdcard/Download" splits into "", "sdcard" and
                    // "Download", and the loop rebuilds "/sdcard/Download/" with a trailing slash.
                    // That string is what gets compared with the default path.
                    String []pathTemp = qcl_fileItem.getDownloadDestPath().split("/");
                    String itemDefalutPath = "";
                    // Only items with list type 0 are rebuilt; for any other type the path stays
                    // empty, and the check below skips the item.
                    if(qcl_fileItem.getListType() == 0)
                    {
                        for(int i=0; i<pathTemp.length; i++)
                        {
                            itemDefalutPath += pathTemp[i]+"/";
                        }
                    }
                    else
                    {
                        itemDefalutPath ="";
                    }
                    itemDefalutPath = itemDefalutPath.trim();

                    if(!itemDefalutPath.equals("") && !defaultPath.equals(itemDefalutPath))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
        else
            return false;
    }

    /**
     * Same start-all flow as the normal confirmation, but calls the service's force variant and
     * never rewrites destinations.
     */
    protected void showStartAllForce3GConfirm()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.str_start_all_incomplete);
        alertDialog.setMessage(R.string.str_dialog_message_use_3G);
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( mService != null )
                            {
                                mService.startAllIncompletedTasksForce3G();
                            }
                        }
                    }).start();
                }
                catch (Exception ex)
                {
                    DebugLog.log(ex);
                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        alertDialog.show();
    }

    /**
     * On OK, asks the service on a background thread to restart every skipped task with
     * overwriting.
     */
    protected void showOverwriteAllSkippedConfirmDB()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
        // Setting Dialog Title
        alertDialog.setTitle(R.string.str_overwrite_all_skipped);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( mService != null )
                            {
                                mService.startAllOverwriteSkippedTasks();
                            }
                        }
                    }).start();
                }
                catch (Exception ex)
                {
                    DebugLog.log(ex);
                }
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * On OK, asks the service on a background thread to stop all tasks.
     */
    protected void showStopAllConfirmDB()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );

        // Setting Dialog Title
        alertDialog.setTitle(R.string.str_stop_all);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( mService != null )
                            {
                                mService.stopAllTasks();
                            }
                        }
                    }).start();
                }
                catch (Exception ex)
                {
                    DebugLog.log(ex);
                }
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * On OK, asks the service on a background thread to remove every task. Any resulting listener
     * callback with a total of zero empties the adapter.
     */
    protected void showRemoveAllConfirmDB()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );

        // Setting Dialog Title
        alertDialog.setTitle(R.string.str_remove_all);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( mService != null )
                            {
                                mService.removeAllTasks();
                            }
                        }
                    }).start();
                }
                catch (Exception ex)
                {
                    DebugLog.log(ex);
                }
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * On OK, asks the service on a background thread to remove only completed tasks.
     */
    protected void showRemoveCompleteConfirmDB()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );

        // Setting Dialog Title
        alertDialog.setTitle(R.string.str_remove_completed);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( mService != null )
                            {
                                mService.removeAllCompletedTasks();
                            }
                        }
                    }).start();
                }
                catch (Exception ex)
                {
                    DebugLog.log(ex);
                }
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Offers the same five bulk actions as the options menu in a list dialog. It builds and shows
     * the dialog only on the main looper and does nothing on any other thread.
     */
    private void showActionMenu()
    {
        if( Looper.myLooper() == Looper.getMainLooper() )
        {
            final CharSequence[] mainItems = { getResources().getString( R.string.str_start_all_incomplete ),
                    getResources().getString( R.string.str_overwrite_all_skipped ),
                    getResources().getString( R.string.str_stop_all ),
                    getResources().getString( R.string.str_remove_all ),
                    getResources().getString( R.string.str_remove_completed ) };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setItems( mainItems, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // The positions follow the order of mainItems, so reordering that array
                    // changes which action each row runs.
                    switch (which)
                    {
                        case 0:
                            if( CommonResource.checkNetworkAvailable(mContext, mSelServer) &&
                                    QBW_NetworkUtil.getConnectiveType() == 3 &&
                                    getSharedPreferences( "qmail_preferences", 0 ).getBoolean( "wifi_only", false ) )
                                showStartAllForce3GConfirm();
                            else
                                showStartAllConfirmDB();
                            break;
                        case 1:
                            showOverwriteAllSkippedConfirmDB();
                            break;
                        case 2:
                            showStopAllConfirmDB();
                            break;
                        case 3:
                            showRemoveAllConfirmDB();
                            break;
                        case 4:
                            showRemoveCompleteConfirmDB();
                            break;
                    }
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Registers the shared listener and sends one immediate message, so the total text is correct
     * before any download event arrives.
     */
    public void startUpdateProgress()
    {
        mDownloadManager.setOnDownloadListener( mOnDownloadListener, true );
        updateTotalHandler.sendEmptyMessage( 0 );
    }

    /**
     * Unregisters the same listener instance that startUpdateProgress registered. The handler is
     * not cleared, so a message already queued can still update the text once.
     */
    public void stopUpdateProgress()
    {
        mDownloadManager.setOnDownloadListener( mOnDownloadListener, false );
    }

    ///////////////////////////////////////////////////////////
    ///serverListOnItemSelected
    ///////////////////////////////////////////////////////////
    AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener()
    {
        // Hands focus to the newly selected row: the previously focused child becomes unfocusable
        // and the selected view takes focus. This works together with setItemsCanFocus(true) set
        // in onResume.
        public void onItemSelected( AdapterView<?> adapterView, View view, int position, long l )
        {
            DebugLog.log( "serverListOnItemSelected - view tag: " + view.getTag() + " position: " + position );

            View selectView = adapterView.getFocusedChild();
            if( selectView != null  )
            {
                selectView.setFocusable( false );
            }
            if( view != null )
            {
                view.setFocusable( true );
                view.requestFocus();
            }
        }

        public void onNothingSelected( AdapterView<?> adapterView )
        {
        }
    };
}
