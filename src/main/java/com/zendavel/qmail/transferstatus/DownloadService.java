/*
 * Runs a bound Android service that keeps a process-wide queue of file downloads, pairing each
 * QCL_FileItem with a DownloadTask and saving each item's state as a database row. Scheduling runs
 * on one handler thread, where MANAGE_DOWNLOAD_QUEUE starts the earliest-inserted waiting item on
 * a single-thread pool. When a task reports a TaskResult, update sets the item's status, writes
 * its row and posts the queue message again. Bulk start, stop, pause and remove requests run on a
 * second handler thread when it exists. Queue state is static and shared by every instance of the
 * service: INIT reloads it from the database and DEINIT clears it.
 */
package com.zendavel.qmail.transferstatus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.zendavel.qmail.common.CommonResource;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.database.QCL_DownloadDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implements Observer because addDownloadItem registers the service on every DownloadTask it
 * builds, so each finished task calls update with its TaskResult.
 */
public class DownloadService extends Service implements Observer
{
    /**
     * Each database helper below opens a new QCL_DownloadDatabaseManager with this name and
     * version and closes it before returning, so no connection is kept between calls.
     */
    private static final String DATABASE_NAME = "qmusic_db";
    private static final int DATABASE_VERSION = 4;

    /**
     * INIT, DEINIT and MANAGE_DOWNLOAD_QUEUE are the message codes that mHandler handles. INIT and
     * DEINIT come from onCreate and onDestroy, and MANAGE_DOWNLOAD_QUEUE comes from
     * notifyTaskManagerThread and from the INIT case itself.
     */
    public static final int INIT = 0;
    public static final int DEINIT = 1;
    
    /**
     * Serves both as the fixed pool size and as the cap that manageDownloadQueue checks against
     * mActiveTaskMap. With the value 1, the queue starts a new item only when no task is
     * registered as active.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = 1;
    public static final int MANAGE_DOWNLOAD_QUEUE = 2;

    public static final int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1;
    
    /**
     * Built by mHandler when it handles INIT and shut down on DEINIT. startItem and
     * manageDownloadQueue submit to it directly, so they need an INIT to have been handled first.
     */
    private static ThreadPoolExecutor mThreadPool;
    /**
     * Holds every queued item in the order it was added. Copy-on-write iterators work on a
     * snapshot, so the loops in this class can remove or change entries while scanning without a
     * ConcurrentModificationException. Positions are found with indexOf, which relies on
     * QCL_FileItem.equals.
     */
    private static CopyOnWriteArrayList mDownloadList = new CopyOnWriteArrayList(new ArrayList());
    /**
     * Maps each queued item to its task and is filled at the same moment the item joins
     * mDownloadList. Most lookups skip items that have no entry here.
     */
    private static ConcurrentHashMap<QCL_FileItem, DownloadTask> mFileItemToTaskMap = new ConcurrentHashMap<QCL_FileItem, DownloadTask>();
    /**
     * Lists the items that have been submitted to the pool and not yet finished or cancelled.
     * manageDownloadQueue compares its size with DEFAULT_THREAD_POOL_SIZE, so an entry left here
     * keeps the slot busy.
     */
    private static ConcurrentHashMap<QCL_FileItem, DownloadTask> mActiveTaskMap = new ConcurrentHashMap<QCL_FileItem, DownloadTask>();
    /**
     * Keeps the Future of each active task so that stop, pause and remove can call cancel(true),
     * which interrupts a running download.
     */
    private static ConcurrentHashMap<DownloadTask, Future<TaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<DownloadTask, Future<TaskResult>>();
    
    public static int NF_ID = 2;
    /**
     * These counters are recomputed together by notificationInfo from a snapshot of mDownloadList
     * and are read by the count getters, by isWorking and by getDownloadStatusInfo. Between
     * refreshes they can lag behind the list.
     */
    private static int mTotal = 0;
    private static int mCompleted = 0;
    private static int mFailed = 0;
    private static int mWaiting = 0;
    private static int mIncomplete = 0;
    /**
     * Overwritten on each call to getDownloadStatusInfo or getDownloadTransferRate with the first
     * positive average speed found among the active tasks, or 0 if there is none.
     */
    private static float mTransferRate = 0;
    /**
     * Index into QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS. It moves
     * up one step per auto-retry round, stops at the last entry and drops back to 0 whenever an
     * item is added, so each new batch starts with the first interval.
     */
    private static int mRetryThresholdIndex = 0;
    
    /**
     * While false, mHandler ignores MANAGE_DOWNLOAD_QUEUE and notificationInfo skips the system
     * notification update. INIT sets it to true even when the database restore throws.
     */
    private static boolean mIsInitialized = false;
    private static boolean mShowNotification= false;
    /**
     * Set by stopCurrentRunningTaskAndThread so that MANAGE_DOWNLOAD_QUEUE messages are dropped.
     * It is cleared by INIT, DEINIT and startAllIncompletedNotStopTasksAndThread.
     */
    private static boolean mIsAppPauseThread= false;
    
    /**
     * The thread is static and outlives a service instance, but mHandler is rebuilt in every
     * onCreate, so messages are handled against the newest instance.
     */
    private static HandlerThread mHandlerThread = null;
    private static Handler mHandler = null;
    
    //StatusHandler
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
    /**
     * Message codes for mStatusHandler, one per bulk action. Each public bulk method posts its
     * code when the status thread exists; otherwise it calls the matching action method directly
     * on the caller's thread.
     */
    private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
    private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
    private static final int STATUS_STOP_ALL_TASKS = 3;
    private static final int STATUS_PAUSE_ALL_TASKS = 4;
    private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
    private static final int STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
    private static final int STATUS_REMOVE_ALL_TASKS = 7;
    private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
    private static final int STATUS_REMOVE_ALL_SERVER_TASKS = 9;
    private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = 10;
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;
    
    /**
     * Runs bulk actions one message at a time on its own looper, in the order they were posted,
     * apart from the scheduling done on mHandlerThread.
     */
    private static HandlerThread mStatusHandlerThread = null;
    private static Handler mStatusHandler = null;
    
    /**
     * onBind returns this one binder for every client.
     */
    private final IBinder mBinder = new DownloadServiceBinder();
    
    /**
     * Uptime in milliseconds when a task was last started from the queue or when the last
     * auto-retry round ran. manageDownloadQueue measures the idle time from this value.
     */
    private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
    private Context mAppContext = null;
    public boolean isDownloading = false;
    private PendingIntent mContent = null;
    /**
     * Each bulk action clears this flag when it starts and sets it again when it ends. A call that
     * arrives while the flag is false returns at once without doing anything, so overlapping
     * requests are dropped rather than queued.
     */
    private boolean mPrevoiusActionCompleted = true;
    
    /**
     * Copy-on-write, so notificationInfo and the task speed callback can walk the listeners while
     * other threads add or remove them.
     */
    private List<OnDownloadTransferListener> mOnDownloadTransferListenerList = new CopyOnWriteArrayList<>();
    
    /**
     * Formats the current local time as a zero-padded, fixed-width string. Because of the padding,
     * string order matches time order, and the two comparators below rely on that: 09:30:00 sorts
     * before 10:15:00, which would not hold if the hour were written as 9.
     */
    private String getDateTimeNow()
    {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return(sdf.format(new Date()));
    }
    
    public void setShowNotification(boolean showNotification)
    {
        mShowNotification = showNotification;
    }
    
    
    /**
     * Orders items by insert-time string, oldest first, after lower-casing both values. A null
     * insert time becomes an empty string and sorts ahead of every stamped item. If either
     * argument is null, both strings stay empty and the pair compares as equal.
     */
    private class InsertTimeComparator implements Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            String insertTime1 = "";
            String insertTime2 = "";
            QCL_FileItem taskItem1 = (QCL_FileItem)obj1;
            QCL_FileItem taskItem2 = (QCL_FileItem)obj2;
            if(taskItem1 != null && taskItem2 != null)
            {
                insertTime1 = taskItem1.getInsertTime();
                if(insertTime1 == null)
                {
                    insertTime1 = "";
                }
                insertTime2 = taskItem2.getInsertTime();
                if(insertTime2 == null)
                {
                    insertTime2 = "";
                }
            }
            return insertTime1.toLowerCase().compareTo(insertTime2.toLowerCase());
        }
    }
    
    /**
     * Works the same way as InsertTimeComparator but on the complete time, which update stamps
     * only when a task succeeds or is skipped. Items that have never completed therefore sort
     * first.
     */
    private class CompleteTimeComparator implements Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            String completeTime1 = "";
            String completeTime2 = "";
            QCL_FileItem taskItem1 = (QCL_FileItem)obj1;
            QCL_FileItem taskItem2 = (QCL_FileItem)obj2;
            if(taskItem1 != null && taskItem2 != null)
            {
                completeTime1 = taskItem1.getCompleteTime();
                if(completeTime1 == null)
                {
                    completeTime1 = "";
                }
                completeTime2 = taskItem2.getCompleteTime();
                if(completeTime2 == null)
                {
                    completeTime2 = "";
                }
            }
            return completeTime1.toLowerCase().compareTo(completeTime2.toLowerCase());
        }
    }
    
    /**
     * Builds the list a UI shows. In-progress items come first, ordered by insert time, then done
     * items ordered by complete time. Each non-empty section is led by an empty QCL_FileItem whose
     * list type is 1 or 2. Only statuses 2 and 6 count as done. For example, items with statuses
     * 0, 3 and 2 give: header 1, the 0 and 3 items, header 2, then the 2 item. Items without a
     * mapped task are left out.
     */
    public ArrayList<QCL_FileItem> getDownloadList()
    {
        ArrayList<QCL_FileItem> returnDownloadList = new ArrayList<QCL_FileItem>();
        if(mDownloadList != null && mDownloadList.size() > 0)
        {
            ArrayList<QCL_FileItem> doneDownloadList = new ArrayList<QCL_FileItem>();
            ArrayList<QCL_FileItem> inProgressDownloadList = new ArrayList<QCL_FileItem>();
            Iterator downloadItr = mDownloadList.listIterator();
            while (downloadItr.hasNext()) 
            {
                QCL_FileItem taskItem = (QCL_FileItem) downloadItr.next();
                DownloadTask task = mFileItemToTaskMap.get(taskItem);
                if(task != null)
                {
                    // As a side effect, the task's transferred byte count is forced to its total
                    // for status 2 and to 0 for status 6, so progress reads as full for a finished
                    // download and as empty for a skipped one.
                    if(taskItem.getTransferStatus() == 2)
                    {
                        task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
                        doneDownloadList.add(taskItem);
                    }
                    else if(taskItem.getTransferStatus() == 6)
                    {
                        task.setTransferedFileLengthInBytes(0);
                        doneDownloadList.add(taskItem);
                    }
                    else
                    {
                        inProgressDownloadList.add(taskItem);
                    }
                }
            }
            Collections.sort(inProgressDownloadList, new InsertTimeComparator());
            Collections.sort(doneDownloadList, new CompleteTimeComparator());
            if(inProgressDownloadList.size() > 0)
            {
                QCL_FileItem inProgressHeadItem = new QCL_FileItem();
                inProgressHeadItem.setListType(1);
                returnDownloadList.add(inProgressHeadItem);
            }
            returnDownloadList.addAll(inProgressDownloadList);
            if(doneDownloadList.size() > 0)
            {
                QCL_FileItem doneHeadItem = new QCL_FileItem();
                doneHeadItem.setListType(2);
                returnDownloadList.add(doneHeadItem);
            }
            returnDownloadList.addAll(doneDownloadList);
        }
        
        return returnDownloadList;
    }
    
    /**
     * Returns true on the first queued item whose task's server has the same unique ID as server.
     * A null server, an empty list or items without tasks give false. The server is matched by
     * unique ID, not by object identity.
     */
    public synchronized boolean hasTasks(QCL_Server server)
    {
        boolean hasTasks = false;
        if(server != null && mDownloadList.size() > 0)
        {
            Iterator downloadItr = mDownloadList.listIterator();//Sync
            while (downloadItr.hasNext()) 
            {
                QCL_FileItem taskItem = (QCL_FileItem) downloadItr.next();
                DownloadTask task = mFileItemToTaskMap.get(taskItem);
                if(task != null)
                {
                    QCL_Server taskServer = task.getServer();
                    if(taskServer != null && taskServer.getUniqueID().equals(server.getUniqueID()))
                    {
                        hasTasks = true;
                        break;
                    }
                }
            }
        }
        return hasTasks;
    }

    /**
     * Compares modify time, name, destination path and target path instead of equals, so a newly
     * built QCL_FileItem for the same remote file is recognised. Each listed item must have all
     * four fields non-null, because equals is called on them.
     */
    public synchronized boolean isInDownloadList(QCL_FileItem fileItem)
    {
        boolean isExist = false;
        if(mDownloadList.size() > 0)
        {
            Iterator downloadItr = mDownloadList.listIterator();
            while(downloadItr.hasNext())
            {
                QCL_FileItem itemInList = (QCL_FileItem)downloadItr.next();
                if(itemInList.getTime().equals(fileItem.getTime())
                   && itemInList.getName().equals(fileItem.getName())
                   && itemInList.getDownloadDestPath().equals(fileItem.getDownloadDestPath())
                   && itemInList.getTargetPath().equals(fileItem.getTargetPath()))
                {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }
    
    /**
     * The handler calls this for every MANAGE_DOWNLOAD_QUEUE message. When a slot is free it
     * either submits the earliest-inserted waiting item or, when nothing is waiting, runs the
     * timed auto-retry of failed items. It does nothing while the list is empty or the slot is
     * taken.
     */
    public synchronized void manageDownloadQueue()
    {
        if(mDownloadList.size() > 0)
        {
            DebugLog.log("mThreadPool.getActiveCount(): " + mThreadPool.getActiveCount());
            DebugLog.log("mThreadPool.getQueue().size(): " + mThreadPool.getQueue().size());
            DebugLog.log("mActiveFutureTaskMap.size(): " + mActiveFutureTaskMap.size());
            DebugLog.log("mActiveTaskMap.size(): " + mActiveTaskMap.size());
            if(mActiveTaskMap.size() < DEFAULT_THREAD_POOL_SIZE)
            {
                QCL_FileItem fileItemForDownload = getFirstWaitingItem();
                if(mHandler != null)
                {
                    // Removes any pending delayed check first, so at most one
                    // NotifyManageThreadRunnable is waiting on the handler. The retry branch below
                    // posts a new one when it is still needed.
                    mHandler.removeCallbacks(NotifyManageThreadRunnable);
                }
                if(fileItemForDownload == null)
                {
                    // Seconds of idle time since the last start or retry round. For example, 45
                    // 000 ms of uptime difference gives 45.0.
                    float autoRetryPeriodInSeconds = (SystemClock.uptimeMillis() - mAutoRetryStartPeriod) / 1000.0f;//ms to second.
                    // With no network, no delayed check is posted. The queue then waits until some
                    // other call reaches notifyTaskManagerThread.
                    if(CommonResource.checkNetworkAvailable(this, null))
                    {
                        // Retrying only makes sense while some item is in a status other than 2, 5
                        // or 6. Stopped items (5) count as finished here.
                        if(!areAllItemsDownloaded())
                        {
                            // With index 0, once the idle time passes entry 0, failed items go
                            // back to waiting, the timer restarts and the index moves to 1, so the
                            // next round waits for entry 1. At the last entry the index stays
                            // where it is, and later rounds repeat that longest interval.
                            if(autoRetryPeriodInSeconds > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex])
                            {
                                resetAllFailedTaskToWaiting();
                                mAutoRetryStartPeriod = SystemClock.uptimeMillis();
                                if(mRetryThresholdIndex < (QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length-1))
                                {
                                    mRetryThresholdIndex++;
                                }
                            }
                            if(mHandler != null)
                            {
                                // This is posted even when the threshold was not reached, so while
                                // unfinished items remain and the network is up, the queue is
                                // checked again every entry-many seconds. The entry is read after
                                // the increment above, so it is the new interval.
                                mHandler.postDelayed(NotifyManageThreadRunnable, QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);//second to ms
                            }
                        }
                    }
                }
                else
                {
                    // Starting a task restarts the idle timer, so the auto-retry wait counts from
                    // the last real activity rather than from the last retry round.
                    mAutoRetryStartPeriod = SystemClock.uptimeMillis();
                    DownloadTask downloadTask = mFileItemToTaskMap.get(fileItemForDownload);
                    if(downloadTask != null)
                    {
                        // The task goes into both maps right after submission so that the next
                        // size check sees the slot as taken. update removes both entries when the
                        // task reports.
                        Future<TaskResult> taskFuture = mThreadPool.submit(downloadTask);
                        mActiveFutureTaskMap.put(downloadTask, taskFuture);
                        mActiveTaskMap.put(fileItemForDownload, downloadTask);
                        downloadTask.setOnDownloadTaskListener(mOnDownloadTaskListener);
                    }
                }
            }
        }
    }
    
    /**
     * Posted with a delay onto mHandler by manageDownloadQueue. It just sends
     * MANAGE_DOWNLOAD_QUEUE back to the same handler, so the check runs in turn with the other
     * queue messages. Exceptions are logged so that the handler thread keeps running.
     */
    private final Runnable NotifyManageThreadRunnable = new Runnable()
    {
        public void run() 
        {
            try 
            {
                notifyTaskManagerThread();
            } 
            catch (Exception e) 
            {
                DebugLog.log(e);
            }
        }
    };
    
    /**
     * The rate is the first positive average speed found among the active tasks, not a sum. For
     * example, active speeds of 0 and 120 give 120. The counts come from the last notificationInfo
     * run and are passed to SummaryInfo as strings.
     */
    public SummaryInfo getDownloadStatusInfo()
    {
        mTransferRate = 0;
        if(mActiveTaskMap.size() > 0)
        {
            Iterator mapItr = mActiveTaskMap.entrySet().iterator();
            while (mapItr.hasNext()) 
            {
                Map.Entry pair = (Map.Entry)mapItr.next();
                DownloadTask task = (DownloadTask)pair.getValue();
                if(task != null)
                {
                    if(task.getAverageSpeed() > 0)
                    {
                        mTransferRate = task.getAverageSpeed();
                        break;
                    }
                }
            }
        }
        
        SummaryInfo info = new SummaryInfo(mAppContext, Integer.toString(mTotal), Integer.toString(mCompleted),
                Integer.toString(mFailed), Integer.toString(mIncomplete), Float.toString(mTransferRate));
        return info;
    }
    
    /**
     * @return the waiting item with the earliest insert time, or null if there is none
     */
    private QCL_FileItem getFirstWaitingItem()
    {
        // Collects items in status 0 that have a task, sorts them by insert time and returns the
        // oldest. Items with status 0 but no mapped task are never chosen.
        if(mDownloadList != null && mDownloadList.size() > 0)
        {
            ArrayList<QCL_FileItem> inProgressDownloadList = new ArrayList<QCL_FileItem>();
            Iterator downloadItr = mDownloadList.listIterator();
            while (downloadItr.hasNext()) 
            {
                QCL_FileItem taskItem = (QCL_FileItem) downloadItr.next();
                DownloadTask task = mFileItemToTaskMap.get(taskItem);
                if(task != null)
                {
                    if(taskItem.getTransferStatus() == 0)
                    {
                        task.setTransferedFileLengthInBytes(task.getTransferedFileLengthInBytes());
                        inProgressDownloadList.add(taskItem);
                    }
                }
            }
            Collections.sort(inProgressDownloadList, new InsertTimeComparator());
            if(inProgressDownloadList.size() > 0)
            {
                return inProgressDownloadList.get(0);
            }
        }
        return null;
    }
    
    /**
     * 
     * @return boolean true: if all files in the download list are downloaded; false otherwise
     */
    private boolean areAllItemsDownloaded()
    {
        // An empty list counts as all downloaded. Items without a task are ignored, and any other
        // status returns false as soon as it is found.
        if(mDownloadList != null && mDownloadList.size() > 0)
        {
            Iterator downloadItr = mDownloadList.listIterator();
            while (downloadItr.hasNext()) 
            {
                QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                DownloadTask task = mFileItemToTaskMap.get(fileItem);
                if(task != null)
                {
                    if(fileItem.getTransferStatus() != 2
                       && fileItem.getTransferStatus() != 5
                       && fileItem.getTransferStatus() != 6)
                    {
                        DebugLog.log("fileItem.getTransferStatus(): "+fileItem.getTransferStatus());
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Sets statuses 3, 9 and 12 back to 0. update assigns these for general failures,
     * authentication failures and SSL certificate failures. Statuses 7 and 13 are left as they
     * are. The change is in memory only; the row is updated at the item's next database write.
     */
    private void resetAllFailedTaskToWaiting()
    {
        Iterator downloadItr = mDownloadList.listIterator();
        while (downloadItr.hasNext()) 
        {
            QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
            if(fileItem.getTransferStatus() == 3
               || fileItem.getTransferStatus() == 9
               || fileItem.getTransferStatus() == 12)
            {
                fileItem.setTransferStatus(0);
            }
        }
    }
    
    /**
     * Reads the wifi_only and download_rule preferences. wifi_only becomes network policy 1 or 0,
     * and a download_rule of 1 selects skip-existing while any other value selects overwrite. The
     * item is stamped with the current time, so it sorts after items that are already queued. The
     * database row is written after the item is queued, with no complete time.
     */
    public synchronized void addDownloadItem(QCL_Server server, QCL_FileItem fileItem, String targetPath, boolean writeToDB)
    {
        boolean networkPolicy = getSharedPreferences("qmail_preferences", 0).getBoolean("wifi_only", false);//0:all, 1:wifi0nly
        int downloadRule = getSharedPreferences("qmail_preferences", 0).getInt("download_rule", 0);
        int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
        if(downloadRule == 1)
        {
            overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
        }
        else
        {
            overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
        }
        fileItem.setInsertTime(getDateTimeNow());
        addDownloadItem(server, fileItem, targetPath, networkPolicy?1:0, overwritePolicy);
        if(writeToDB)
        {
            writeFileInfoIntoDB(server, fileItem, false, networkPolicy?1:0, overwritePolicy);
        }
    }

    /**
     * Shared by the public overload and by INIT's database restore, which passes stored policies
     * instead of preferences. The task gets a new QCL_Server built from server, and this service
     * as its observer. An item equal to one already queued is appended again and replaces the
     * mapped task. Resetting the retry index gives the new work the shortest retry interval.
     * Counts are refreshed and the queue is woken even when server or fileItem is null.
     */
    private synchronized void addDownloadItem(QCL_Server server, QCL_FileItem fileItem, String targetPath, int networkPolicy, int overwritePolicy) 
    {
        if(server != null && fileItem != null)
        {
            DebugLog.log("++++++++");
            fileItem.setTargetPath(targetPath);
            DownloadTask downloadTask = new DownloadTask();
            fileItem.setPath(targetPath);
            downloadTask.setServer(new QCL_Server(server));
            downloadTask.setFileItem(fileItem);
            downloadTask.setContext(mAppContext);
            downloadTask.setNetworkPolicy(networkPolicy);//wifi only or not wif only
            downloadTask.setOverwritePolicy(overwritePolicy);
            downloadTask.addObserver(this);
            
            mFileItemToTaskMap.put(fileItem, downloadTask);
            mDownloadList.add(fileItem);
            DebugLog.log("mDownloadList.size(): "+mDownloadList.size());
            mRetryThresholdIndex = 0;
            DebugLog.log("--------");
        }
        notificationInfo();
        notifyTaskManagerThread();
    }
    
    /**
     * Removes the list entry, the task mapping and the database row, then detaches and cancels the
     * task if it is active. The listener is cleared before the cancel, so the cancelled download
     * sends no more speed callbacks. The counts are refreshed afterwards.
     */
    public synchronized void removeItem(QCL_FileItem fileItem)
    {
        // indexOf returns -1 for an item that is not queued, including null when no null is
        // stored. The method then only refreshes the counts.
        int taskIndex = mDownloadList.indexOf(fileItem);
        if(taskIndex >= 0 && taskIndex < mDownloadList.size())
        {
            if(fileItem != null)//Sync
            {
                mDownloadList.remove(taskIndex);
                DebugLog.log("mFileItemToTaskMap.remove(fileItem): "+fileItem.getName());
                DownloadTask downloadTask = mFileItemToTaskMap.remove(fileItem);//Sync
                if(downloadTask != null)
                {
                    deleteFileInfoFromDB(downloadTask.getServer(), fileItem, false);
                }
                DebugLog.log("fileItem: "+fileItem.getName());
                DownloadTask task = mActiveTaskMap.remove(fileItem);
                if(task != null)
                {
                    task.setOnDownloadTaskListener(null);
                    Future<TaskResult> future = mActiveFutureTaskMap.remove(task);//Sync
                    if(future != null)
                    {
                        task.cancel();
                        future.cancel(true);
                    }
                }
                else
                {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }
            }
        }
        notificationInfo();
    }

    /**
     * Posts message event type 2 with the server first, then collects every item whose task
     * belongs to the server's unique ID. It removes them afterwards one by one through removeItem,
     * which also deletes each item's row. A null server makes the unique-ID call throw as soon as
     * an item with a task is found.
     */
    private synchronized void removeAllServerItems(QCL_Server server)
    {
        sendMessageEvent(2, server);
        ArrayList<QCL_FileItem> needToDeleteItemList = new ArrayList<QCL_FileItem>();
        Iterator downloadItr = mDownloadList.listIterator();
        while (downloadItr.hasNext()) 
        {
            QCL_FileItem taskItem = (QCL_FileItem) downloadItr.next();
            DownloadTask task = mFileItemToTaskMap.get(taskItem);
            if(task != null)
            {
                DebugLog.log("task.getServer().getUniqueID(): "+task.getServer().getUniqueID());
                DebugLog.log("server.getUniqueID(): "+server.getUniqueID());
                if(task.getServer().getUniqueID().equals(server.getUniqueID()))
                {
                    needToDeleteItemList.add(taskItem);
                }
            }
        }
        
        if(needToDeleteItemList.size() > 0)
        {
            Iterator needToDeleteItemListIterator = needToDeleteItemList.iterator();
            while(needToDeleteItemListIterator.hasNext())
            {
                QCL_FileItem currItem = (QCL_FileItem)needToDeleteItemListIterator.next();
                removeItem(currItem);
            }
        }
        
        notificationInfo();
    }
    
    /**
     * Posts message event type 2 with a null server, cancels every active future, detaches the
     * speed listener and empties the active maps and the list. Database rows are not touched here;
     * actionRemoveAllTasks deletes them afterwards.
     */
    private synchronized void removeAllItems()
    {
        sendMessageEvent(2, null);
        {
            Iterator mapItr = mActiveTaskMap.entrySet().iterator();
            while (mapItr.hasNext()) 
            {
                Map.Entry pair = (Map.Entry)mapItr.next();
                DownloadTask task = (DownloadTask)pair.getValue();
                Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
                if(future != null)
                {
                    task.cancel();
                    future.cancel(true);
                }
            }
        }
        
        resetDownloadTaskListener();
        mActiveTaskMap.clear();
        mActiveFutureTaskMap.clear();
        mDownloadList.clear();
        
        notificationInfo();
    }
    
    /**
     * Returns null for an item that was never queued or has already been removed.
     */
    public DownloadTask getTask(QCL_FileItem fileItem)
    {
        DownloadTask task = null;
        if(mFileItemToTaskMap != null)
            task = mFileItemToTaskMap.get(fileItem);
        return task;
    }

    /**
     * Restarts one item at once through task.retry and a direct submit, without the slot check
     * that manageDownloadQueue makes. With a one-thread pool, a second submitted task waits in the
     * executor queue while already counted in mActiveTaskMap. Items that are not queued are
     * ignored.
     */
    public synchronized void startItem(QCL_FileItem fileItem)
    {
        int taskIndex = mDownloadList.indexOf(fileItem);
        if(taskIndex >= 0 && taskIndex < mDownloadList.size())
        {
            if(fileItem != null)//Sync
            {
                DownloadTask task = mFileItemToTaskMap.get(fileItem);
                if(task != null)
                {
                    task.retry();
                    Future<TaskResult> taskFuture = mThreadPool.submit(task);
                    mActiveFutureTaskMap.put(task, taskFuture);
                    mActiveTaskMap.put(fileItem, task);    
                    task.setOnDownloadTaskListener(mOnDownloadTaskListener);
                }
            }
        }
        notificationInfo();
        notifyTaskManagerThread();
    }

    /**
     * Re-applies the current download_rule to unfinished items, on the status thread when it
     * exists.
     */
    public synchronized void updateAllIncompletedTaskOverwritePolicy()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
        }
        else
        {
            changeAllIncompletedTaskPolicy();
        }
    }
    
    /**
     * Sets the overwrite policy from download_rule on every item that is not in status 2 or 6 and
     * has a task, and writes each row with the new policy. Statuses and progress are left
     * unchanged.
     */
    private void changeAllIncompletedTaskPolicy()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("changeAllIncompletedTaskPolicy()");
            mPrevoiusActionCompleted = false;
            int downloadRule = getSharedPreferences("qmail_preferences", 0).getInt("download_rule", 0);
            int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
            if(downloadRule == 1)
            {
                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
            }
            else
            {
                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
            }
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    if(fileItem.getTransferStatus() != 2
                       && fileItem.getTransferStatus() != 6)
                    {
                        DownloadTask task = mFileItemToTaskMap.get(fileItem);
                        if(task != null)
                        {
                            task.setOverwritePolicy(overwritePolicy);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), 
                                    task.getOverwritePolicy());
                        }
                    }
                }
            }
            notificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Cancels every unfinished item's active task, points it at currentPath, zeroes its progress
     * and speed, and saves the row. When afterChange is false, statuses stay as they are and
     * nothing is restarted. When it is true, every unfinished item returns to status 0, and the
     * first one that was in status 4 is restarted directly through startItem. If there was none,
     * the queue is woken instead. Each unfinished item must have a non-null destination path,
     * since it is split.
     */
    public synchronized void changeAllIncompletedTaskDownloadPath(String currentPath, boolean afterChange) 
    {
        DebugLog.log("changeAllIncompletedTaskDownloadPath()");
        QCL_FileItem needToStartFileItem = null;
        ArrayList<QCL_FileItem> needToStartList = new ArrayList<QCL_FileItem>();
        if(mDownloadList != null && mDownloadList.size() > 0)
        {
            Iterator downloadItr = mDownloadList.listIterator();
            while (downloadItr.hasNext()) 
            {
                QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                if(fileItem.getTransferStatus() != 2
                   && fileItem.getTransferStatus() != 6)
                {
                    String remotePath = fileItem.getDownloadDestPath();
                    String remoteFolderArray[] = remotePath.split("/");
                    String folderName = null;
                    if(remoteFolderArray != null && remoteFolderArray.length > 0)
                    {
                        folderName = remoteFolderArray[remoteFolderArray.length-1];
                    }
                    // The status-4 check has to come before the reset below; after the reset,
                    // every item reads 0 and none would be picked for the immediate restart.
                    if(fileItem.getTransferStatus() == 4)
                    {
                        needToStartList.add(fileItem);
                    }
                    if(afterChange)
                    {
                        fileItem.setTransferStatus(0);
                    }
                    
                    // Removing the item from mActiveTaskMap frees the slot, so the later startItem
                    // call or queue pass can start a task.
                    DownloadTask task = mActiveTaskMap.remove(fileItem);
                    mActiveTaskMap.putAll(mActiveTaskMap);
                    if(task != null)
                    {
                        task.setOnDownloadTaskListener(null);
                        Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
                        if(future != null)
                        {
                            task.cancel();
                            future.cancel(true);
                        }
                    }
                    else
                    {
                        DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                    }
                    {
                        // The path changes before the row is written below, so the database holds
                        // the new destination.
                        fileItem.setDownloadDestPath(currentPath);
                    }
                    DownloadTask downloadeTask = mFileItemToTaskMap.get(fileItem);
                    if(downloadeTask != null)
                    {
                        downloadeTask.setTransferedFileLengthInBytes(0);
                        downloadeTask.setAverageSpeed(0f);
                        writeFileInfoIntoDB(downloadeTask.getServer(), fileItem, false,
                                downloadeTask.getNetworkPolicy(), 
                                downloadeTask.getOverwritePolicy());
                    }
                }
            }
        }
        if(afterChange)
        {
            if(needToStartList.size() > 0)
            {
                needToStartFileItem = needToStartList.get(0);
                startItem(needToStartFileItem);
            }
            else
            {
                notificationInfo();
                notifyTaskManagerThread();
            }
        }
    }
    
    /**
     * Requeues unfinished items, on the status thread when it exists and otherwise on the caller's
     * thread.
     */
    public synchronized void startAllIncompletedTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
        }
        else
        {
            actionStartAllIncompletedTasks();
        }
    }
    
    /**
     * Sets to 0 every item whose status is not 2, 6 or 4, which includes stopped (5), paused (7),
     * failed and status-13 items, and zeroes their progress and speed. Status-4 items are left
     * untouched, and no active task is cancelled. Each row is saved, then the queue is woken.
     */
    private void actionStartAllIncompletedTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllIncompletedTasks()");
            mPrevoiusActionCompleted = false;
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    if(fileItem.getTransferStatus() != 2
                       && fileItem.getTransferStatus() != 6
                       && fileItem.getTransferStatus() != 4)
                    {
                        fileItem.setTransferStatus(0);
                        
                        DownloadTask task = mFileItemToTaskMap.get(fileItem);
                        if(task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0f);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, 
                                    task.getNetworkPolicy(), task.getOverwritePolicy());
                        }
                    }
                }
            }
            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Runs on the caller's thread even when the status thread exists. It clears mIsAppPauseThread
     * first, so the MANAGE_DOWNLOAD_QUEUE sent at the end is handled instead of dropped. Its
     * filter skips 2, 6 and 5, so stopped items stay stopped while status-4 items are reset to 0,
     * unlike actionStartAllIncompletedTasks.
     */
    public synchronized void startAllIncompletedNotStopTasksAndThread()
    {
        if(mPrevoiusActionCompleted)
        {
            mIsAppPauseThread = false;
            mPrevoiusActionCompleted = false;
            
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    if(fileItem.getTransferStatus() != 2
                       && fileItem.getTransferStatus() != 6
                       && fileItem.getTransferStatus() != 5)
                    {
                        fileItem.setTransferStatus(0);
                        
                        DownloadTask task = mFileItemToTaskMap.get(fileItem);
                        if(task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0f);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, 
                                    task.getNetworkPolicy(), task.getOverwritePolicy());
                        }
                    }
                }
            }
            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Dispatches the force-3G restart in the same way as the other bulk actions.
     */
    public synchronized void startAllIncompletedTasksForce3G()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
        }
        else
        {
            actionStartAllIncompletedTasksForce3G();
        }
    }

    /**
     * Uses the same filter as actionStartAllIncompletedTasks but also sets the force-3G flag on
     * each task, which actionPauseAllTasks checks before pausing. Nothing is written to the
     * database here; the reset status reaches the row at the item's next write, such as the one
     * made by update.
     */
    private void actionStartAllIncompletedTasksForce3G()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllIncompletedTasksForce3G()");
            mPrevoiusActionCompleted = false;
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    if(fileItem.getTransferStatus() != 2
                       && fileItem.getTransferStatus() != 6
                       && fileItem.getTransferStatus() != 4)
                    {
                        fileItem.setTransferStatus(0);
                        
                        DownloadTask task = mFileItemToTaskMap.get(fileItem);
                        if(task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0f);
                            task.setForce3GTransfer(true);
                        }
                    }
                }
            }
            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Re-runs downloads that ended as skipped, on the status thread when it exists.
     */
    public synchronized void startAllOverwriteSkippedTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
        }
        else
        {
            actionStartAllOverwriteSkippedTasks();
        }
    }
    
    /**
     * Acts only on status 6, which update sets for TaskResult SKIPPED. Each such item goes back to
     * waiting with the overwrite policy forced on the task and in its row, whatever download_rule
     * says, so the next attempt replaces the existing file.
     */
    private void actionStartAllOverwriteSkippedTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllOverwriteSkippedTasks()");
            mPrevoiusActionCompleted = false;
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    if(fileItem.getTransferStatus() == 6)
                    {
                        fileItem.setTransferStatus(0);
                        
                        DownloadTask task = mFileItemToTaskMap.get(fileItem);
                        if(task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0f);
                            task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, 
                                    task.getNetworkPolicy(), QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                        }
                    }
                }
            }
            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Dispatches the combined restart of incomplete and skipped items.
     */
    public synchronized void startAllIncompletedAndSkippedTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS);
        }
        else
        {
            actionStartAllIncompleteAndSkippedTasks();
        }
    }
    
    /**
     * Excludes only statuses 2 and 4, so skipped items (6) are restarted along with stopped,
     * paused and failed ones. Every item that is reset gets the overwrite policy currently
     * selected by download_rule, not a forced overwrite.
     */
    private void actionStartAllIncompleteAndSkippedTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllIncompleteAndSkippedTasks()");
            mPrevoiusActionCompleted = false;
            
            int downloadRule = getSharedPreferences("qmail_preferences", 0).getInt("download_rule", 0);
            int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
            if(downloadRule == 1)
            {
                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
            }
            else
            {
                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
            }
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    if(fileItem.getTransferStatus() != 2
                       && fileItem.getTransferStatus() != 4)
                    {
                        fileItem.setTransferStatus(0);
                        
                        DownloadTask task = mFileItemToTaskMap.get(fileItem);
                        if(task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0f);
                            task.setOverwritePolicy(overwritePolicy);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, 
                                    task.getNetworkPolicy(), task.getOverwritePolicy());
                        }
                    }
                }
            }
            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Dispatches the restart of paused and failed items.
     */
    public synchronized void startAllIncompletedWifiPausedTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
        }
        else
        {
            actionStartAllIncompletedWifiPausedTasks();
        }
    }
    
    /**
     * Restarts items in statuses 7, 3, 9 and 12 with the current wifi_only preference applied to
     * each task and its row. This is how paused items come back, since the auto retry resets only
     * 3, 9 and 12. Status-13 items are not restarted here.
     */
    private void actionStartAllIncompletedWifiPausedTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
            mPrevoiusActionCompleted = false;
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    boolean networkPolicy = getSharedPreferences("qmail_preferences", 0).getBoolean("wifi_only", false);//0:all, 1:wifi0nly
                    int networkPolicyInt = networkPolicy?1:0;
                    if(fileItem.getTransferStatus() == 7
                       || fileItem.getTransferStatus() == 3
                       || fileItem.getTransferStatus() == 9
                       || fileItem.getTransferStatus() == 12)
                    {
                        fileItem.setTransferStatus(0);
                        
                        DownloadTask task = mFileItemToTaskMap.get(fileItem);
                        if(task != null)
                        {
                            task.setTransferedFileLengthInBytes(0);
                            task.setAverageSpeed(0f);
                            task.setNetworkPolicy(networkPolicyInt);
                            writeFileInfoIntoDB(task.getServer(), fileItem, false, 
                                    task.getNetworkPolicy(), task.getOverwritePolicy());
                        }
                    }
                }
            }
            notificationInfo();
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Stops every unfinished item, on the status thread when it exists.
     */
    public synchronized void stopAllTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
        }
        else
        {
            actionStopAllTasks();
        }
    }
    
    /**
     * Calls stopItem for every item that is not in status 2 or 6, waiting ones included, so all of
     * them end in status 5. The queue is not woken; status-5 items are never picked by
     * getFirstWaitingItem and count as finished for the auto retry.
     */
    private void actionStopAllTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionStopAllTasks()");
            mPrevoiusActionCompleted = false;
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    if(fileItem.getTransferStatus() != 2
                       && fileItem.getTransferStatus() != 6 )
                    {
                        stopItem(fileItem);
                    }
                }
            }
            notificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Pauses eligible items, on the status thread when it exists.
     */
    public synchronized void pauseAllTasks() 
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
        }
        else
        {
            actionPauseAllTasks();
        }
    }
    
    /**
     * Pauses an unfinished item only when its task is not marked force-3G, the network is
     * available and the connection type is not 2. These checks run again for each item during the
     * loop. Every listed item is expected to have a mapped task, since its force-3G flag is read
     * directly.
     */
    private void actionPauseAllTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionPauseAllTasks()");
            mPrevoiusActionCompleted = false;
            if(mDownloadList != null && mDownloadList.size() > 0)
            {
                Iterator downloadItr = mDownloadList.listIterator();
                while (downloadItr.hasNext()) 
                {
                    QCL_FileItem fileItem = (QCL_FileItem) downloadItr.next();
                    if(fileItem.getTransferStatus() != 2
                       && fileItem.getTransferStatus() != 6
                       && !mFileItemToTaskMap.get(fileItem).isForce3GTransfer()
                       && QBW_NetworkUtil.isAvailable()
                       && QBW_NetworkUtil.getConnectiveType() != 2)
                    {
                        pauseItem(fileItem);
                    }
                }
            }
            notificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * Deletes finished and skipped items, on the status thread when it exists.
     */
    public synchronized void removeAllCompletedTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
        }
        else
        {
            actionRemoveAllCompletedTasks();
        }
    }
    
    /**
     * Walks the list backwards, so remove(index) only shifts entries that have already been
     * visited. For example, with A(2), B(0), C(6) at indexes 0 to 2, index 2 removes C, index 1
     * keeps B and index 0 removes A; a forward walk would skip the entry that slides into a
     * removed slot. An item whose task is found in neither map stays in the list.
     */
    private void actionRemoveAllCompletedTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionRemoveAllCompletedTasks()");
            mPrevoiusActionCompleted = false;
            for(int index=mDownloadList.size()-1;index >= 0;index--)
            {
                QCL_FileItem fileItem = (QCL_FileItem)mDownloadList.get(index);
                if(fileItem != null)
                {
                    if(fileItem.getTransferStatus() == 2
                       || fileItem.getTransferStatus() == 6)
                    {
                        // A finished item can still be registered as active if update has not yet
                        // removed it. In that case it is detached and cancelled, and its task
                        // mapping is dropped here.
                        DownloadTask task = mActiveTaskMap.remove(fileItem);//Sync
                        if(task != null)  
                        {
                            task.setOnDownloadTaskListener(null);
                            Future<TaskResult> future = mActiveFutureTaskMap.remove(task);//Sync
                            if(future != null)
                            {
                                task.cancel();
                                future.cancel(true);
                                mFileItemToTaskMap.remove(fileItem);
                                DebugLog.log("mFileItemToTaskMap.remove(fileItem): "+fileItem.getName());
                            }
                        }
                        DownloadTask downloadTask = null;
                        // Removes the list entry and the DB row when a task is known for the
                        // item. When the earlier branch has already removed the map entry, the
                        // active task is used instead.
                        downloadTask = mFileItemToTaskMap.remove(fileItem);
                        if(downloadTask == null)
                        {
                            downloadTask = task;
                        }
                        if(downloadTask != null)
                        {
                            mDownloadList.remove(index);
                            deleteFileInfoFromDB(downloadTask.getServer(), fileItem, false);
                        }
                    }
                }
            }
            
            notificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * The server travels in msg.obj, and the status handler ignores a message whose server is
     * null. The direct path passes server through unchanged.
     */
    public synchronized void removeAllServerTasks(QCL_Server server)
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            Message msg = Message.obtain();
            msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
            msg.obj = server;
            mStatusHandler.sendMessage(msg);
        }
        else
        {
            actionRemoveAllServerTasks(server);
        }
    }
    
    /**
     * Removes the matching queued items, each of which deletes its own row, and then deletes every
     * row for the server ID. The second step also removes rows that had no entry in the list.
     */
    private void actionRemoveAllServerTasks(QCL_Server server)
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionRemoveAllServerTasks()");
            mPrevoiusActionCompleted = false;
            
            removeAllServerItems(server);
            deleteByServerIdFromDB(server);
            
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Cancels the running downloads, on the status thread when it exists.
     */
    public synchronized void cancelAllRunningTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            Message msg = Message.obtain();
            msg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
            mStatusHandler.sendMessage(msg);
        }
        else
        {
            actionCancelAllRunningTasks();
        }
    }
    
    /**
     * Runs on the caller's thread and cancels only those active tasks of server whose item is in
     * status 4. If any is cancelled, it sets mIsAppPauseThread, so later MANAGE_DOWNLOAD_QUEUE
     * messages are dropped until the flag is cleared, and it returns true. The entries stay in
     * both active maps here. Every active task must have a server, and server must be non-null
     * whenever there is an active task.
     */
    public synchronized boolean stopCurrentRunningTaskAndThread(QCL_Server server)
    {
        boolean isStopThread = false;
        
        if(mPrevoiusActionCompleted)
        {
            mPrevoiusActionCompleted = false;
            ArrayList<QCL_FileItem> stopItemList = new ArrayList<QCL_FileItem>();
            if(mActiveTaskMap.size() > 0)
            {
                for(Map.Entry<QCL_FileItem, DownloadTask> mapItem : mActiveTaskMap.entrySet())
                {
                    if(mapItem != null && mapItem.getKey() != null)
                    {
                        stopItemList.add(mapItem.getKey());
                    }
                }
            }
            
            // Keys are copied into a separate list first, so the loop below works from a fixed set
            // of items.
            Iterator stopItemListItr = stopItemList.iterator();
            while(stopItemListItr.hasNext())
            {
                QCL_FileItem taskItem = (QCL_FileItem) stopItemListItr.next();
                DownloadTask task = mActiveTaskMap.get(taskItem);
                if(task != null
                   && task.getServer().getUniqueID().equals(server.getUniqueID())
                   && taskItem.getTransferStatus() == 4)
                {
                    Future<TaskResult> future = mActiveFutureTaskMap.get(task);//Sync
                    if(future != null)
                    {
                        task.cancel();
                        future.cancel(true); //Interrupt
                        
                        mIsAppPauseThread = true;
                        isStopThread = true;
                    }
                }
                else
                {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }
            }
            
            // When something was stopped, the pause flag is already set, so the handler drops this
            // message without calling manageDownloadQueue.
            notifyTaskManagerThread();
            mPrevoiusActionCompleted = true;
        }
        
        return isStopThread;
    }
    
    /**
     * Detaches, cancels and unregisters every active task, then saves each item's row with its
     * status unchanged. If a cancelled task later reports through update, isCancelled keeps its
     * status as it is. The queue is not woken and the counts are not refreshed here.
     */
    private void actionCancelAllRunningTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionCancelAllRunningTasks()");
            mPrevoiusActionCompleted = false;
            ArrayList<QCL_FileItem> stopItemList = new ArrayList<QCL_FileItem>();
            synchronized (mActiveTaskMap)
            {
                for(Map.Entry<QCL_FileItem, DownloadTask> mapItem : mActiveTaskMap.entrySet())
                {
                    if(mapItem != null && mapItem.getKey() != null)
                    {
                        stopItemList.add(mapItem.getKey());
                    }
                }
            }
            
            Iterator stopItemListItr = stopItemList.iterator();
            while(stopItemListItr.hasNext())
            {
                QCL_FileItem taskItem = (QCL_FileItem) stopItemListItr.next();
                DownloadTask task = mActiveTaskMap.remove(taskItem);
                if(task != null)
                {
                    task.setOnDownloadTaskListener(null);
                    Future<TaskResult> future = mActiveFutureTaskMap.remove(task);//Sync
                    if(future != null)
                    {
                        task.cancel();
                        future.cancel(true); //Interrupt
                    }
                    writeFileInfoIntoDB(task.getServer(), taskItem, false,
                            task.getNetworkPolicy(), 
                            task.getOverwritePolicy());
                }
                else
                {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }
            }
            
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Clears the whole queue and its rows, on the status thread when it exists.
     */
    public synchronized void removeAllTasks()
    {
        if(mStatusHandler != null && mStatusHandlerThread != null)
        {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
        }
        else
        {
            actionRemoveAllTasks();
        }
    }
    
    /**
     * Clears the in-memory queue first and then deletes every row, including rows for servers that
     * had no queued item.
     */
    private void actionRemoveAllTasks()
    {
        if(mPrevoiusActionCompleted)
        {
            DebugLog.log("actionRemoveAllTasks()");
            mPrevoiusActionCompleted = false;
            removeAllItems();
            deleteAllFileInfoFromDB();
            mPrevoiusActionCompleted = true;
        }
    }
    
    /**
     * Sets status 5 before cancelling, so that if the task reports through update, the isCancelled
     * branch leaves that status in place. The first row write covers items that were active. The
     * second, made through the task mapping, also covers items that were only waiting, so every
     * stopped item's row records status 5.
     */
    public synchronized void stopItem(QCL_FileItem fileItem)
    {
        int taskIndex = mDownloadList.indexOf(fileItem);
        if(taskIndex >= 0 && taskIndex < mDownloadList.size())
        {
            if(fileItem != null)
            {
                DebugLog.log("fileItem: "+fileItem.getName());
                fileItem.setTransferStatus(5);
                
                DownloadTask task = mActiveTaskMap.remove(fileItem);
                if(task != null)
                {
                    task.setOnDownloadTaskListener(null);
                    Future<TaskResult> future = mActiveFutureTaskMap.remove(task);//Sync
                    if(future != null)
                    {
                        task.cancel();
                        future.cancel(true); //Interrupt
                    }
                    writeFileInfoIntoDB(task.getServer(), fileItem, false,
                            task.getNetworkPolicy(), 
                            task.getOverwritePolicy());
                }
                else
                {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }
                
                DownloadTask downloadeTask = mFileItemToTaskMap.get(fileItem);//Sync
                if(downloadeTask != null)
                {
                    writeFileInfoIntoDB(downloadeTask.getServer(), fileItem, false,
                            downloadeTask.getNetworkPolicy(), 
                            downloadeTask.getOverwritePolicy());
                }
            }
        }
    }
    
    /**
     * Sets status 7 and cancels the item like stopItem does, but leaves an already stopped item
     * (status 5) alone, so a bulk pause never turns a user stop into a pause. Status-7 items are
     * restarted by actionStartAllIncompletedWifiPausedTasks, not by the auto retry.
     */
    public synchronized void pauseItem(QCL_FileItem fileItem)
    {
        int taskIndex = mDownloadList.indexOf(fileItem);
        if(taskIndex >= 0 && taskIndex < mDownloadList.size())
        {
            if(fileItem != null && fileItem.getTransferStatus() != 5) 
            {
                DebugLog.log("fileItem: "+fileItem.getName());
                fileItem.setTransferStatus(7);
                
                DownloadTask task = mActiveTaskMap.remove(fileItem);
                if(task != null)
                {
                    task.setOnDownloadTaskListener(null);
                    Future<TaskResult> future = mActiveFutureTaskMap.remove(task);//Sync
                    if(future != null)
                    {
                        task.cancel();
                        future.cancel(true); //Interrupt
                    }
                    writeFileInfoIntoDB(task.getServer(), fileItem, false,
                            task.getNetworkPolicy(), 
                            task.getOverwritePolicy());
                }
                else
                {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }
                
                DownloadTask downloadeTask = mFileItemToTaskMap.get(fileItem);//Sync
                if(downloadeTask != null)
                {
                    writeFileInfoIntoDB(downloadeTask.getServer(), fileItem, false,
                            downloadeTask.getNetworkPolicy(), 
                            downloadeTask.getOverwritePolicy());
                }
            }
        }
    }
    
    /**
     * Returns null when the item is not queued or has no task.
     */
    public String getServerHost(QCL_FileItem fileItem)
    {
        if(mDownloadList != null)
        {
            int taskIndex = mDownloadList.indexOf(fileItem);
            if(taskIndex >= 0 && taskIndex < mDownloadList.size())
            {
                if(fileItem != null)//Sync
                {
                    DownloadTask task = mFileItemToTaskMap.get(fileItem);
                    if(task != null)
                        return task.getServerHost();
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the item is not queued or has no task.
     */
    public String getServerName(QCL_FileItem fileItem)
    {
        if(mDownloadList != null)
        {
            int taskIndex = mDownloadList.indexOf(fileItem);
            if(taskIndex >= 0 && taskIndex < mDownloadList.size())
            {
                if(fileItem != null)//Sync
                {
                    DownloadTask task = mFileItemToTaskMap.get(fileItem);
                    if(task != null)
                        return task.getServerName();
                }
            }
        }
        return null;
    }
    
    /**
     * Returns -1 for an item that is not queued and 0 for a queued item without a task, so callers
     * can tell the two cases apart.
     */
    public int getProgress(QCL_FileItem fileItem)
    {
        if(mDownloadList != null)
        {
            int taskIndex = mDownloadList.indexOf(fileItem);
            if(taskIndex >= 0 && taskIndex < mDownloadList.size())
            {
                if(fileItem != null)
                {
                    DownloadTask task = mFileItemToTaskMap.get(fileItem);
                    if(task != null)
                        return task.getProgress();
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Uses the same sentinels as getProgress: -1 when the item is not queued and 0 when it has no
     * task.
     */
    public float getAverageSpeed(QCL_FileItem fileItem)
    {
        if(mDownloadList != null)
        {
            int taskIndex = mDownloadList.indexOf(fileItem);
            if(taskIndex >= 0 && taskIndex < mDownloadList.size())
            {
                if(fileItem != null)
                {
                    DownloadTask task = mFileItemToTaskMap.get(fileItem);
                    if(task != null)
                        return task.getAverageSpeed();
                    return 0f;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns 0 both when the item is not queued and when it has no task.
     */
    public long getTransferedFileLengthInBytes(QCL_FileItem fileItem)
    {
        if(mDownloadList != null)
        {
            int taskIndex = mDownloadList.indexOf(fileItem);
            if(taskIndex >= 0 && taskIndex < mDownloadList.size())
            {
                if(fileItem != null)
                {
                    DownloadTask task = mFileItemToTaskMap.get(fileItem);
                    if(task != null)
                        return task.getTransferedFileLengthInBytes();
                }
            }
        }
        return 0;
    }
    
    /**
     * Returns 0 both when the item is not queued and when it has no task.
     */
    public long getTotalFileLengthInBytes(QCL_FileItem fileItem)
    {
        if(mDownloadList != null)
        {
            int taskIndex = mDownloadList.indexOf(fileItem);
            if(taskIndex >= 0 && taskIndex < mDownloadList.size())
            {
                if(fileItem != null)
                {
                    DownloadTask task = mFileItemToTaskMap.get(fileItem);
                    if(task != null)
                        return task.getTotalFileLengthBytes();
                }
            }
        }
        return 0;
    }

    /**
     * Returns an empty string for a null item; otherwise it passes on the item's insert time,
     * which can itself be null.
     */
    public String getInsertTime(QCL_FileItem fileItem)
    {
        String returnStr = ""; 
        if(fileItem != null)
        {
            returnStr = fileItem.getInsertTime();
        }
        return returnStr;
    }
    
    /**
     * Keys are positions in mDownloadList, not in getDownloadList's output, which adds header rows
     * and sorts the items. An active item that has left the list is skipped. An exception is
     * logged and the partly filled map is returned.
     */
    public HashMap<Integer, Integer> getActiveTaskProgressMap()
    {
        HashMap<Integer, Integer> activeListProgressMap = new HashMap<Integer, Integer>();
        try
        {
            Iterator mapItr = mActiveTaskMap.entrySet().iterator();
            while (mapItr.hasNext()) 
            {
                Map.Entry pair = (Map.Entry)mapItr.next();
                QCL_FileItem fileItem = (QCL_FileItem)pair.getKey();
                int taskIndex = mDownloadList.indexOf(fileItem);
                if(taskIndex != -1)
                {
                    DownloadTask task = (DownloadTask)pair.getValue();
                    if(task != null)
                    {
                        int progress = task.getProgress();
                        activeListProgressMap.put(taskIndex, progress);
                    }
                }
            }
        }
        catch(Exception exx)
        {
            DebugLog.log(exx);
        }
        return activeListProgressMap;
    } 
    
    /**
     * Every bind returns the same binder, which hands out this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) 
    {
        return mBinder;
    }

    /**
     * The application context is stored before the handlers are built, because tasks created while
     * INIT restores the queue receive it through addDownloadItem. An exception while setting up
     * the threads is logged, and the service is left without that handler.
     */
    @Override
    public void onCreate() 
    {
        DebugLog.log("onCreate() called");
        super.onCreate();
        mAppContext = getApplicationContext();
        
        try
        {
            // The threads are static and created only once. A later onCreate reuses them, binds
            // new handlers to this instance and re-sends INIT.
            if(mHandlerThread == null)
            {
                mHandlerThread = new HandlerThread("DownloadServiceHandlerThread");
                
                mHandlerThread.start();
            }
            {
                // A new handler is made on every onCreate even when the thread is reused, so its
                // DownloadService.this refers to the current instance.
                mHandler = new Handler(mHandlerThread.getLooper()) 
                {
                    public void handleMessage(Message msg)
                    {
                        switch(msg.what)
                        {
                            case INIT:
                            {
                                // Stays false during the restore, so the notificationInfo calls
                                // made by each addDownloadItem skip the system notification. The
                                // MANAGE_DOWNLOAD_QUEUE messages they send wait on this looper
                                // until INIT returns, and by then the flag is true.
                                mIsInitialized = false;
                                try 
                                {
                                    // A new fixed pool is built on each INIT; DEINIT shuts down
                                    // the previous one.
                                    mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                                    mHandler.sendEmptyMessage(DownloadService.MANAGE_DOWNLOAD_QUEUE);
                                    
                                    // 1: download task type
                                    TransferTaskDatabaseManager addNewDownloadTaskDB = new TransferTaskDatabaseManager(DownloadService.this, 1);
                                    // Restored items keep their stored insert time, path and
                                    // policies, and the private overload does not write them back
                                    // to the database.
                                    for(DownloadTask task : addNewDownloadTaskDB.queryAllDownloadTask())
                                    {
                                        addDownloadItem(task.getServer(), task.getFileItem(), task.getFileItem().getPath(), task.getNetworkPolicy(), task.getOverwritePolicy());
                                    }
                                    mShowNotification = true;
                                }
                                catch (Exception e) 
                                {
                                    DebugLog.log(e);
                                }
                                // Set even if the restore threw, so the items restored so far can
                                // still be scheduled.
                                mIsInitialized = true;
                                mIsAppPauseThread = false;
                                notifyTaskManagerThread();
                            }
                            break;
                            // shutdownNow interrupts any running download, and all in-memory queue
                            // state is dropped. Rows remain in the database, so the next INIT
                            // rebuilds the queue from them.
                            case DEINIT:
                            {
                                try 
                                {
                                    mIsInitialized = false;
                                    mShowNotification = false;
                                    mIsAppPauseThread = false;
                                    mThreadPool.shutdownNow();
                                    mDownloadList.clear();
                                    mFileItemToTaskMap.clear();
                                    mActiveFutureTaskMap.clear();
                                    DownloadService.this.resetDownloadTaskListener();
                                    mActiveTaskMap.clear();
                                }
                                catch (Exception e) 
                                {
                                    DebugLog.log(e);
                                }
                            }
                            break;
                            // While the service is uninitialised or paused, the message is
                            // dropped, not deferred; a later notifyTaskManagerThread call is
                            // needed to resume.
                            case MANAGE_DOWNLOAD_QUEUE:
                            {
                                if(mIsInitialized && !mIsAppPauseThread)
                                {
                                    DownloadService.this.manageDownloadQueue();
                                }
                            }
                            break;
                        }
                    }
                };
            }
            
            // INIT is sent on every onCreate, so each new instance builds a new pool and reloads
            // the rows.
            if(mHandler != null && mHandlerThread != null)
            {
                mHandler.sendEmptyMessage(INIT);
            }
            
            if(mStatusHandlerThread == null)
            {
                mStatusHandlerThread = new HandlerThread("DownloadServiceStatusHandlerThread");
                
                mStatusHandlerThread.start();
            }
            {
                // Runs one bulk action at a time, in the order the public methods posted them. An
                // action that arrives while mPrevoiusActionCompleted is false returns without
                // effect.
                mStatusHandler = new Handler(mStatusHandlerThread.getLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        DebugLog.log("Status Handler: "+msg.what);
                        switch(msg.what)
                        {
                            case STATUS_START_ALL_INCOMPLETED_TASKS:
                            {
                                actionStartAllIncompletedTasks();
                            }
                            break;
                            case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS:
                            {
                                actionStartAllOverwriteSkippedTasks();
                            }
                            break;
                            case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:
                            {
                                actionStartAllIncompletedWifiPausedTasks();
                            }
                            break;
                            case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
                            {
                                actionStartAllIncompletedTasksForce3G();
                            }
                            break;
                            case STATUS_STOP_ALL_TASKS:
                            {
                                actionStopAllTasks();
                            }
                            break;
                            case STATUS_PAUSE_ALL_TASKS:
                            {
                                actionPauseAllTasks();
                            }
                            break;
                            case STATUS_REMOVE_ALL_COMPLETED_TASKS:
                            {
                                actionRemoveAllCompletedTasks();
                            }
                            break;
                            case STATUS_REMOVE_ALL_TASKS:
                            {
                                actionRemoveAllTasks();
                            }
                            break;
                            case STATUS_CANCEL_ALL_RUNNING_TASKS:
                            {
                                actionCancelAllRunningTasks();
                            }
                            break;
                            case STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
                            {
                                changeAllIncompletedTaskPolicy();
                            }
                            break;
                            case STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS:
                            {
                                actionStartAllIncompleteAndSkippedTasks();
                            }
                            break;
                            case STATUS_REMOVE_ALL_SERVER_TASKS:
                            {
                                // A message with no server is ignored.
                                QCL_Server server = (QCL_Server)msg.obj;
                                if(server != null)
                                {
                                    actionRemoveAllServerTasks(server);
                                }
                            }
                            break;
                        }
                    }
                };
            }
        }
        catch(Exception exx)
        {
            DebugLog.log(exx);
        }
    }

    /**
     * Removes the pending delayed check and then posts DEINIT, which runs after any messages
     * already queued. The static threads are not quit, so the next onCreate reuses them.
     */
    @Override
    public void onDestroy() 
    {
        DebugLog.log("onDestroy() called");
        if(mHandler != null)
        {
            mHandler.removeCallbacks(NotifyManageThreadRunnable);
        }
        
        if(mHandler != null && mHandlerThread != null)
        {
            mHandler.sendEmptyMessage(DEINIT);
        }
        
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) 
    {
        DebugLog.log("onRebind() called");
        super.onRebind(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) 
    {
        DebugLog.log("onStart() called");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        DebugLog.log("onStartCommand() called");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) 
    {
        DebugLog.log("onUnbind() called");
        return super.onUnbind(intent);
    }
    
    /**
     * Bound clients call getService to reach the public queue methods directly.
     */
    public class DownloadServiceBinder extends Binder
    {
        public DownloadService getService()
        {
            return DownloadService.this;
        }
    }
    
    public class MyBinder extends Binder
    {
        public DownloadService getService()
        {
            return DownloadService.this;
        }
    }
    
    /**
     * Returns the count from the last notificationInfo run.
     */
    public int getFileTotalCount() 
    {
        return mTotal;
    }

    /**
     * Counts statuses 2 and 6 as of the last notificationInfo run.
     */
    public int getFileCompletedCount() 
    {
        return mCompleted;
    }

    /**
     * Counts statuses 3, 9 and 12 as of the last notificationInfo run.
     */
    public int getFileFailedCount() 
    {
        return mFailed;
    }
    
    /**
     * Counts status 0 as of the last notificationInfo run.
     */
    public int getFileWaitingCount() 
    {
        return mWaiting;
    }

    /**
     * Equals the total minus the completed count, as of the last notificationInfo run.
     */
    public int getFileIncompleteCount() 
    {
        return mIncomplete;
    }

    /**
     * Used by update so that a failure while refreshing counts or listeners is logged, not thrown.
     */
    private void showNotification()
    {
        try
        {
            notificationInfo();
        }
        catch(Exception exx)
        {
            DebugLog.log(exx);
        }

    }
    
    /**
     * Counts a snapshot of the list: statuses 2 and 6 as completed, 3, 9 and 12 as failed, and 0
     * as waiting. Incomplete is the total minus completed. For example, statuses 2, 6, 3, 0, 5, 7
     * give total 6, completed 2, failed 1, waiting 1 and incomplete 4, since 5 and 7 fall only
     * under incomplete. The notification is updated after INIT, and each listener then gets the
     * incomplete count and the current rate.
     */
    private void notificationInfo() 
    {
        int tmpCompleted = 0;
        int tmpFailed = 0;
        int tmpWaiting = 0;
        int tmpTotal = 0;
        Object[] downloadItems = mDownloadList.toArray();
        tmpTotal = downloadItems.length;
        
        for (int i = 0; i < tmpTotal; i++)
        {
            if (((QCL_FileItem)downloadItems[i]).getTransferStatus() == 2
                    || ((QCL_FileItem)downloadItems[i]).getTransferStatus() == 6)
            {
                tmpCompleted ++;
            }
            else if (((QCL_FileItem)downloadItems[i]).getTransferStatus() == 3
                    || ((QCL_FileItem)downloadItems[i]).getTransferStatus() == 9
                    || ((QCL_FileItem)downloadItems[i]).getTransferStatus() == 12)
            {
                tmpFailed++;
            }
            else if (((QCL_FileItem)downloadItems[i]).getTransferStatus() == 0)
            {
                tmpWaiting ++;
            }
        }
        mTotal = tmpTotal;
        mCompleted = tmpCompleted;
        mFailed = tmpFailed;
        mWaiting = tmpWaiting;
        mIncomplete = tmpTotal - tmpCompleted;
        if(mIsInitialized)
        {
            TransferStatusUtil.updateNotification(mAppContext);
        }
        if(mOnDownloadTransferListenerList.size() > 0)
        {
            float transferRate = getDownloadTransferRate();
            for(OnDownloadTransferListener listener : mOnDownloadTransferListenerList)
            {
                if(listener != null)
                {
                    listener.onDownloadTransfer(mIncomplete, transferRate);
                }
            }
        }
    }

    /**
     * Receives the incomplete count and a rate, both from notificationInfo and from every task
     * speed callback.
     */
    public interface OnDownloadTransferListener 
    {
        void onDownloadTransfer(int incompleteCount, float transferRate);
    }
    
    /**
     * Copies the server's connection fields and the item's fields into one row, with the status
     * and both policies stored as decimal strings. The choice between insert and update depends on
     * counting rows for the server ID and file name. The complete_time column is included only
     * when addCompleteTime is true. A null server is logged and nothing is written. Database
     * exceptions reach the caller, but the manager is closed first.
     */
    private synchronized void writeFileInfoIntoDB(QCL_Server server, QCL_FileItem fileItem, boolean addCompleteTime, int networkPolicy,
            int overwritePolicy) 
    {
        if(server == null)
        {
            DebugLog.logE("Server is null");
            return;
        }
        
        ContentValues values = new ContentValues();
        values.put("server_id", server.getUniqueID());
        values.put("server_name", server.getName());
        values.put("server_host", server.getHost());
        values.put("server_local_ip", server.getLocalIPstring());
        values.put("server_ddns", server.getDDNS());
        values.put("server_external_ip", server.getExternalIP());
        values.put("server_port", server.getPort());
        values.put("ssl_login", server.getSSL());
        values.put("user_name", server.getUsername());
        values.put("password", server.getPassword());
        
        values.put("file_size", fileItem.getSize());
        values.put("source_file_name", fileItem.getName());
        values.put("destination_file_name", fileItem.getName());
        values.put("from_path", fileItem.getTargetPath());
        values.put("to_path", fileItem.getDownloadDestPath());
        values.put("task_status", Integer.toString(fileItem.getTransferStatus()));
        
        values.put("task_action", "Download");
        values.put("content_type", fileItem.getType());
        values.put("insert_time", fileItem.getInsertTime());
        values.put("modify_time", fileItem.getTime());
        values.put("network_policy", Integer.toString(networkPolicy));
        values.put("overwrite_policy", Integer.toString(overwritePolicy));
        values.put("link_id", fileItem.getLinkID());
        
        if(addCompleteTime)
        {
            values.put("complete_time", fileItem.getCompleteTime());
        }
        
        QCL_DownloadDatabaseManager downloadDb = new QCL_DownloadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
        try
        {
        int total = downloadDb.getCount(server.getUniqueID(), fileItem.getName());
        if(total == 0) 
        {
            downloadDb.insert(values);
        }
        else 
        {
            downloadDb.update(values, server.getUniqueID(), fileItem.getName(), addCompleteTime);
        }
        }
        finally
        {
            downloadDb.close();
        }
    }
    
    /**
     * Deletes every row for the server's unique ID. Failures are logged and not rethrown.
     */
    private synchronized void deleteByServerIdFromDB(final QCL_Server server) 
    {
        QCL_DownloadDatabaseManager downloadDb = null;
        try 
        {
            downloadDb = new QCL_DownloadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
            downloadDb.delete(server.getUniqueID());
        } 
        catch (Exception e) 
        {
            DebugLog.log(e);
        } 
        finally 
        {
            if(downloadDb != null) 
            {
                downloadDb.close();
            }
        }
    }
    
    /**
     * Identifies a row by server ID, target path and file name, unless removeAll is true, in which
     * case every row is deleted. Every caller here passes false. Failures are logged.
     */
    private synchronized void deleteFileInfoFromDB(QCL_Server server, QCL_FileItem fileItem, boolean removeAll) 
    {
        QCL_DownloadDatabaseManager downloadDb = null;
        try 
        {
            downloadDb = new QCL_DownloadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
            if(!removeAll)
            {
                downloadDb.delete(server.getUniqueID(), fileItem.getTargetPath(), fileItem.getName());
            }
            else
            {
                downloadDb.deleteAll();
            }
        } 
        catch (Exception e) 
        {
            DebugLog.log(e);
        } 
        finally 
        {
            if(downloadDb != null) 
            {
                downloadDb.close();
            }
        }
    }
    
    /**
     * Deletes every download row. Failures are logged.
     */
    private synchronized void deleteAllFileInfoFromDB() 
    {
        QCL_DownloadDatabaseManager downloadDb = null; 
        try 
        {
            downloadDb = new QCL_DownloadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
            downloadDb.deleteAll();
        } 
        catch (Exception e) 
        {
            DebugLog.log(e);
        } 
        finally
        {
            if(downloadDb != null) 
            {
                downloadDb.close();
            }
        }
    }

    /**
     * Runs when a DownloadTask notifies its observers with a TaskResult, on the thread that makes
     * that call. It finds the queued item, maps the result code to a status unless the task was
     * cancelled, frees the active slot, stamps and saves completion for a success or skip, and
     * refreshes the counts. The finally block always wakes the queue, so the next waiting item
     * starts even when this handling fails.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        boolean isSuccess = false;
        QCL_FileItem task = null;
        try
        {
            DownloadTask downloadTask = (DownloadTask)observable;
            TaskResult result = (TaskResult)data;
            if(downloadTask != null && result != null)
            {
                // The item is found by its TaskResult's file item, so a result for an item that
                // has already been removed gives -1 and only the counts and the queue are touched.
                int index = mDownloadList.indexOf(result.mFileItem);
                if(index != -1 && index < mDownloadList.size())
                {
                    task = (QCL_FileItem)mDownloadList.get(index);//Sync
                    if(task != null)
                    {
                        DebugLog.log("item.getName(): "+task.getName());
                        // A cancelled task keeps the status that stop, pause or another caller
                        // set, so a user stop is not overwritten by the failure the interrupted
                        // download reports.
                        if (!downloadTask.isCancelled())//not stopped by user
                        {
                            if (result.getError() == TaskResult.ReturnCode.SUCCESS)
                            {
                                task.setTransferStatus(2);
                                isSuccess = true;
                            }
                            else if (result.getError() == TaskResult.ReturnCode.SKIPPED)
                            {
                                task.setTransferStatus(6);
                                isSuccess = true;
                            }
                            else if (result.getError() == TaskResult.ReturnCode.FAILED_WIFI_ONLY) 
                            {
                                task.setTransferStatus(7);
                            }
                            else if (result.getError() == TaskResult.ReturnCode.AUTHENTICATION_FAILED) 
                            {
                                task.setTransferStatus(9);
                            }
                            else if (result.getError() == TaskResult.ReturnCode.FAILED_SSLCERTIFICATE) 
                            {
                                task.setTransferStatus(12);
                            }
                            else if (result.getError() == TaskResult.ReturnCode.INSUFFICIENT_SPACE)
                            {
                                task.setTransferStatus(13);
                            }
                            else //General Failure
                            {
                                DebugLog.log("item.getTransferStatus() = QCL_FileListDefineValue.DONE_FAILED");
                                task.setTransferStatus(3);
                            }
                        }
                        // The slot is freed before the finally block posts MANAGE_DOWNLOAD_QUEUE,
                        // so that queue pass can start the next item.
                        mActiveFutureTaskMap.remove(downloadTask);
                        DownloadTask removeTaskFromActiveList = mActiveTaskMap.remove(task);
                        if(removeTaskFromActiveList != null)
                        {
                            removeTaskFromActiveList.setOnDownloadTaskListener(null);
                        }
                        if(isSuccess)
                        {
                            task.setCompleteTime(getDateTimeNow());
                        }
                        // isSuccess controls the complete_time column, so it is written only for
                        // statuses 2 and 6.
                        writeFileInfoIntoDB(downloadTask.getServer(), task, isSuccess,
                                downloadTask.getNetworkPolicy(), 
                                downloadTask.getOverwritePolicy());
                    }
                    else
                    {
                        DebugLog.log("mDownloadList.get(index) is null! index: "+index);
                    }
                }
                else
                {
                    DebugLog.log("mDownloadList.get(index) out of bound! index: "+index);
                }
                showNotification();
            }
            else
            {
                DebugLog.log("taskFuture.get() is null!");
            }
        }
        catch(Exception exx) 
        {
            DebugLog.log(exx);
        }
        finally
        {
            notifyTaskManagerThread();
        }
    }

    /**
     * Posts to mHandler without a null check, so it must not be called before onCreate has built
     * the handler. All queue passes are serialised on that handler's thread.
     */
    public void notifyTaskManagerThread()
    {
        mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);
    }
    
    /**
     * Based on mIncomplete as of the last refresh; stopped and paused items keep it above zero.
     */
    public synchronized boolean isWorking() 
    {
        return mIncomplete > 0;
    }
    
    /**
     * false removes the listener; true adds it unless it is already registered, so a listener is
     * never called twice per event.
     */
    public void setOnDownloadTransferListener(OnDownloadTransferListener listener, boolean addOrRemove)
    {
        if(addOrRemove == false)
        {
            mOnDownloadTransferListenerList.remove(listener);
        }
        else
        {
            if(!mOnDownloadTransferListenerList.contains(listener))
            {
                mOnDownloadTransferListenerList.add(listener);
            }
        }
    }
    
    /**
     * Returns the first positive average speed in the map's iteration order, not a sum; with one
     * active task it is that task's speed.
     */
    private float getDownloadTransferRate()
    {
        mTransferRate = 0;
        if(mActiveTaskMap.size() > 0)
        {
            Iterator mapItr = mActiveTaskMap.entrySet().iterator();
            while (mapItr.hasNext()) 
            {
                Map.Entry pair = (Map.Entry)mapItr.next();
                DownloadTask task = (DownloadTask)pair.getValue();
                if(task != null)
                {
                    if(task.getAverageSpeed() > 0)
                    {
                        mTransferRate = task.getAverageSpeed();
                        break;
                    }
                }
            }
        }
        return mTransferRate;
    }
    
    /**
     * Each task gets this listener when it is submitted and loses it when it is removed or
     * cancelled. It forwards every speed report together with the latest incomplete count.
     */
    private DownloadTask.OnDownloadTaskListener mOnDownloadTaskListener = new DownloadTask.OnDownloadTaskListener()
    {
        @Override
        public void onDownloadTask(float averageSpeedKBs) 
        {
            float transferRate = averageSpeedKBs;
            if(mOnDownloadTransferListenerList.size() > 0)
            {
                for(OnDownloadTransferListener listener : mOnDownloadTransferListenerList)
                {
                    if(listener != null)
                    {
                        listener.onDownloadTransfer(mIncomplete, transferRate);
                    }
                }
            }
        }
    };
    
    /**
     * Detaches the listener from every active task. It is called before the active maps are
     * cleared, so cancelled downloads cannot report a speed after they have been dropped.
     */
    private void resetDownloadTaskListener()
    {
        if(mActiveTaskMap.size() > 0)
        {
            Iterator mapItr = mActiveTaskMap.entrySet().iterator();
            while (mapItr.hasNext()) 
            {
                Map.Entry pair = (Map.Entry)mapItr.next();
                DownloadTask task = (DownloadTask)pair.getValue();
                if(task != null)
                {
                    task.setOnDownloadTaskListener(null);
                }
            }
        }
    }
    
    /**
     * Posts a QCL_MessageEvent on the default EventBus, with type in what and the server, or null,
     * in obj. Both callers here use type 2, passing a server for a removal by server and null for
     * a full clear.
     */
    private void sendMessageEvent(int type, QCL_Server delServer)
    {
        QCL_MessageEvent event = new QCL_MessageEvent();
        event.message = new Message();
        event.message.what = type;
        event.message.obj = delServer;
        EventBus.getDefault().post(event);
    }
}
