/*
 * Keeps one shared manager that starts and binds the download service and exposes its file counts
 * and queueing calls to the rest of the app. initialize creates or refreshes the singleton, and
 * the constructor, start and initialize paths all bind through bindToDownloadService. That method
 * starts the service, binds it through a fresh ContextWrapper and records the wrapper and its
 * connection in a map, returning a token that holds the wrapper. The service reference only
 * appears once the connection callback fires, so until then the count getters return "0" and
 * addDownloadItem and retryToDownloadFile do nothing. Unbinding removes one map entry and stops
 * the service when the map empties, while forceStopDownloadService unbinds every entry at once.
 */
package com.zendavel.qmail.transferstatus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zendavel.qmail.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager
{
    /**
     * Read and replaced only inside the synchronized static methods, so initialize, deInitialize
     * and getInstance see one consistent instance.
     */
    private static DownloadManager sInstance;
    /**
     * Held weakly so the manager does not keep a finished Activity alive, and replaced only when
     * initialize receives an Activity.
     */
    private WeakReference<Activity> mActivity = null;
    private QCL_Server mServer = null;
    private Context mContext = null;
    /**
     * Non-null only after a bind has succeeded and before the last connection is unbound, which is
     * what stops a second bind from being made.
     */
    private DownloadServiceToken mDownloadServiceToken = null;
    /**
     * Set by the connection callback and cleared on disconnect or on the last unbind; while null,
     * every count reads as zero.
     */
    private DownloadService mDownloadService = null;
    /**
     * Kept from the latest bind so stopService can name the same service later. It is set to null
     * once the service is stopped.
     */
    private Intent mCurrentDownloadServiceIntent = null;

    /**
     * Each bind creates its own ContextWrapper, so every successful bind adds a separate key, and
     * unbinding must use that same wrapper instance.
     */
    private HashMap<Context, DownloadServiceBinder> mDownloadServiceConnectionMap = new HashMap<>();

    /**
     * Copy-on-write so notifyDownloadInfo can iterate while listeners are being added or removed
     * on another thread.
     */
    private List<OnDownloadListener> mOnDownloadListenerList = new CopyOnWriteArrayList<>();


    private DownloadManager(Context context, QCL_Server server)
    {
        downloadManager(context, server);
    }

    /**
     * The first call constructs the instance. Later calls rerun the shared setup on the same
     * instance, which updates the Activity and server but binds again only if no token is held.
     */
    public static synchronized DownloadManager initialize(Context context, QCL_Server server)
    {
        if(sInstance == null) {
            sInstance = new DownloadManager(context, server);
        } else {
            sInstance.downloadManager(context, server);
        }
        return sInstance;
    }

    /**
     * Unbinds and stops the service before dropping the instance, so getInstance returns null
     * until initialize is called again.
     */
    public static synchronized void deInitialize()
    {
        if(sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    /**
     * Returns null before the first initialize and after deInitialize.
     */
    public static synchronized DownloadManager getInstance()
    {
        return sInstance;
    }

    public DownloadService getDownloadService()
    {
        return mDownloadService;
    }

    /**
     * Binds only while no token is held, so repeated calls reuse the current entry in the
     * connection map.
     */
    public void startDownloadService(Context context)
    {
        if(mDownloadServiceToken == null)
            mDownloadServiceToken = bindToDownloadService(context.getApplicationContext());
        // Updated on every call, even when no new bind happens, because addDownloadItem uses it to
        // find the download folder.
        mContext = context.getApplicationContext();
    }

    /**
     * Removes only the connection behind the current token, and the service is stopped only if no
     * other connection is left in the map.
     */
    public void stopDownloadService() {
        unbindFromDownloadService(mDownloadServiceToken);
    }

    /**
     * Unbinds every recorded connection and stops the service, however many bindings exist, then
     * clears the token and the service reference. Exceptions are logged rather than thrown.
     */
    public void forceStopDownloadService() {
        if (mDownloadServiceToken == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        try {
            // Without an intent or a wrapper the unbind and stop steps are skipped, but the
            // service reference and token are still cleared below.
            if (mCurrentDownloadServiceIntent != null && mDownloadServiceToken.mWrappedContext != null) {
                if(mDownloadServiceConnectionMap != null && mDownloadServiceConnectionMap.size() > 0) {
                    // The map is keyed by the ContextWrapper instance, so each binder is unbound
                    // through the wrapper it was bound with before the map is cleared.
                    for (Context key : mDownloadServiceConnectionMap.keySet())
                        key.unbindService(mDownloadServiceConnectionMap.get(key));
                    mDownloadServiceConnectionMap.clear();
                }
                mDownloadServiceToken.mWrappedContext.stopService(mCurrentDownloadServiceIntent);
                mCurrentDownloadServiceIntent = null;
            }
            DebugLog.log("sDownloadService = null");
            mDownloadService = null;
            mDownloadServiceToken = null;
        }
        catch(Exception ex)
        {
            DebugLog.log(ex);
        }
    }

    /**
     * Shared setup for the constructor and repeated initialize calls: remembers an Activity, weakly
     * so that a finished one can be freed, only when one is passed, replaces the server only when a
     * different non-null one arrives, and binds once while no token is held.
     */
    private void downloadManager(Context context, QCL_Server server) {
        if(context instanceof Activity) {
            mActivity = new WeakReference<>((Activity)context);
        }
        if((server != null) && ((mServer == null) || !mServer.equals(server))) {
            mServer = server;
        }

        if(mDownloadServiceToken == null)
            mDownloadServiceToken = bindToDownloadService(context, null);
    }

    /**
     * If the unbind empties the map, the token is already null, so forceStopDownloadService only
     * logs. If other connections remain, it unbinds them and stops the service.
     */
    private void release()
    {
        unbindFromDownloadService(mDownloadServiceToken);
        forceStopDownloadService();
    }

    private DownloadServiceToken bindToDownloadService(Context context) {
        return bindToDownloadService(context, null);
    }

    /**
     * Falls back to the given context when it has no application context. The service is started
     * before binding because flag 0 asks bindService not to create the service, so the bind relies
     * on it already running.
     */
    private DownloadServiceToken bindToDownloadService(Context context, ServiceConnection callback) {
        Context application = context.getApplicationContext();
        if (null == application) {
            application = context;
        }
        mContext = application;
        ContextWrapper cw = null;
        try {
            cw = new ContextWrapper(application);

            mCurrentDownloadServiceIntent = new Intent(cw, DownloadService.class);
            cw.startService(mCurrentDownloadServiceIntent);

            DownloadServiceBinder binder = new DownloadServiceBinder(callback);
            // On success, the wrapper is both the map key and the token's content. On a false
            // result or an exception, null is returned so the token stays empty and a later start
            // call tries again.
            if (cw.bindService((new Intent()).setClass(cw, DownloadService.class), binder, 0)) {
                mDownloadServiceConnectionMap.put(cw, binder);
                return new DownloadServiceToken(cw);
            }
        } catch(Exception ex) {
            DebugLog.log(ex);
        }
        DebugLog.logE("Failed to bind to service");
        return null;
    }

    /**
     * A token whose wrapper is not in the map is logged and ignored. Only removing the last entry
     * stops the service and clears the service reference and the token.
     */
    private void unbindFromDownloadService(DownloadServiceToken token) {
        if (token == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        DownloadServiceBinder binder = mDownloadServiceConnectionMap.remove(cw);
        if (binder == null) {
            DebugLog.logE("Trying to unbind for unknown Context");
            return;
        }
        cw.unbindService(binder);
        if (mDownloadServiceConnectionMap.isEmpty()) {
            if (mCurrentDownloadServiceIntent != null) {
                cw.stopService(mCurrentDownloadServiceIntent);
                mCurrentDownloadServiceIntent = null;
                DebugLog.log("unbindFromDownloadService stopService");
            }
            mDownloadService = null;
            mDownloadServiceToken = null;
        }
    }

    /**
     * Queries the service only when someone is listening. Each count re-checks the reference
     * because the disconnect callback can null it between calls, so a missing service yields
     * zeros. For example, 5 total, 3 done, 1 failed and 1 incomplete reach each non-null listener
     * as (5, 3, 1, 1).
     */
    public void notifyDownloadInfo()
    {
        int totalFilesSize = 0;
        int completedFilesSize = 0;
        int failFilesSize = 0;
        int inCompletedFilesSize = 0;

        if (mOnDownloadListenerList.size() > 0) {
            if(mDownloadService != null)
                totalFilesSize = mDownloadService.getFileTotalCount();
            if(mDownloadService != null)
                completedFilesSize = mDownloadService.getFileCompletedCount();
            if(mDownloadService != null)
                failFilesSize = mDownloadService.getFileFailedCount();
            if(mDownloadService != null)
                inCompletedFilesSize = mDownloadService.getFileIncompleteCount();
            for (OnDownloadListener onDownloadListener : mOnDownloadListenerList) {
                if (onDownloadListener != null)
                    onDownloadListener.onDoanload(totalFilesSize, completedFilesSize, failFilesSize, inCompletedFilesSize);
            }
        }
    }

    public String getDownloadTotalCount()
    {
        if(mDownloadService != null) {
            return Integer.toString(mDownloadService.getFileTotalCount());
        } else {
            return "0";
        }
    }

    public String getDownloadCompletedCount()
    {
        if(mDownloadService != null) {
            return Integer.toString(mDownloadService.getFileCompletedCount());
        } else {
            return "0";
        }
    }

    public String getDownloadFailedCount()
    {
        if(mDownloadService != null) {
            return Integer.toString(mDownloadService.getFileFailedCount());
        } else {
            return "0";
        }
    }

    public String getDownloadIncompleteCount()
    {
        if(mDownloadService != null) {
            return Integer.toString(mDownloadService.getFileIncompleteCount());
        } else {
            return "0";
        }
    }

    /**
     * Passing false removes the listener. Passing true adds it only if absent, so registering
     * twice still gives a single callback per notification.
     */
    public void setOnDownloadListener(OnDownloadListener onDownloadListener, boolean isRegist) {
        if(!isRegist) {
            mOnDownloadListenerList.remove(onDownloadListener);
        } else {
            if (!mOnDownloadListenerList.contains(onDownloadListener)) {
                mOnDownloadListenerList.add(onDownloadListener);
            }
        }
    }

    /**
     * Builds a new QCL_FileItem from the argument and sets the download folder on that new object,
     * while the argument's own path is passed separately. The request is silently dropped while
     * the service is not bound.
     */
    public void addDownloadItem(QCL_Server server, QCL_FileItem fileItem)
    {
        if(mDownloadService != null) {
            QCL_FileItem file = new QCL_FileItem(fileItem);

            file.setDownloadDestPath(CommonResource.getDownloadFolder(mContext));

            mDownloadService.addDownloadItem(server, file, fileItem.getPath(), true);
        }
    }

    public void retryToDownloadFile()
    {
        if(mDownloadService != null) {
            mDownloadService.startAllIncompletedTasks();
        }
    }

    /**
     * Carries the ContextWrapper used as the map key, so unbinding can find the matching
     * connection.
     */
    private class DownloadServiceToken {
        ContextWrapper mWrappedContext;
        DownloadServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Stores the bound service for the manager and forwards each event to an optional callback.
     * Every bind made in this class passes a null callback.
     */
    private class DownloadServiceBinder implements ServiceConnection
    {
        ServiceConnection mCallback;

        DownloadServiceBinder(ServiceConnection callback)
        {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the service hands back its own DownloadService.DownloadServiceBinder. Any
            // other binder type throws a ClassCastException here.
            DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) service;
            mDownloadService = binder.getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            mDownloadService = null;
        }
    }
}
