/*
 * Tracks upload, auto photo upload and download counters as process-wide static state. It passes
 * changes on to registered listeners and builds the transfer summary notification from those
 * counters. Setters store the raw count strings, parse them to ints only when listeners are
 * registered, then call each non-null listener, while getters return the stored strings.
 * updateNotification reads download counts from a lazily created DownloadManager plus the stored
 * upload counts, then shows or cancels one notification whose ID comes from the package name.
 * Helpers resolve MediaStore content URIs for photo or video paths and compose overlaid
 * thumbnails.
 */
package com.zendavel.qmail.transferstatus;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_FileListDefineValue;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransferStatusUtil {
    /**
     * Edge length in pixels that bitmapOverlay scales its result to; nothing in this class assigns
     * it again.
     */
    private static int mCalcGridViewColumnWidth = 96;
    private static Activity mActivity = null;
    private static Context mContext = null;


    /**
     * Created on first use by updateNotification and reused by every later call.
     */
    private static DownloadManager mDownloadManager = null;

    /**
     * Maps each wrapped context to its connection, so unbinding can find the connection from the
     * token's context; an empty map is the signal that the service can be stopped.
     */
    private static HashMap<Context, UploadServiceBinder> sUploadServiceConnectionMap = new HashMap<Context, UploadServiceBinder>();
    /**
     * Set by startUploadService; both stop methods only log and return when it is null.
     */
    private static UploadServiceToken mUploadServiceToken = null;
    /**
     * Intent handed to stopService; it is reset to null after stopping, so a second stop call
     * skips stopService.
     */
    private static Intent mCurrentUploadServiceIntent = null;

    private static List<OnUploadListener> mOnUploadListenerList = new ArrayList<OnUploadListener>();
    private static List<OnAutoPhotoUploadListener> mOnAutoPhotoUploadListenerList = new ArrayList<OnAutoPhotoUploadListener>();
    private static List<OnAutoPhotoUploadTransferListener> mOnAutoPhotoUploadTransferListenerList = new ArrayList<OnAutoPhotoUploadTransferListener>();

    /**
     * Counts are kept as the decimal strings received; listeners get them parsed to ints, and
     * updateNotification parses the totals with Integer.parseInt.
     */
    private static String mUploadTotalCount = "0";
    private static String mUploadCompletedCount = "0";
    private static String mUploadFailedCount = "0";
    private static String mUploadIncompleteCount = "0";
    private static String mAutoPhotoUploadTotalCount = "0";
    private static String mAutoPhotoUploadCompletedCount = "0";
    private static String mAutoPhotoUploadIncompleteCount = "0";
    /**
     * Bytes per second; changed only through setAutoPhotoUploadAverageSpeed and sent to transfer
     * listeners with every count update.
     */
    private static float mAutoPhotoUploadAverageSpeed = 0;

    public TransferStatusUtil() {
    }

    public static void startUploadService(Context context){
        // The application context is used for binding because it outlives any single activity that
        // calls this.
        mUploadServiceToken = bindToUploadService(context.getApplicationContext());
        mContext = context.getApplicationContext();
    }

    public static void stopUploadService(){
        unbindFromUploadService(mUploadServiceToken);
    }

    /**
     * Unlike stopUploadService, this empties the whole connection map and stops the service even
     * if other connections exist, but only when a service intent is recorded and the token has a
     * context.
     */
    public static void forceStopUploadService(){
        UploadServiceToken serviceToken = mUploadServiceToken;
        if (serviceToken == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        try {
            if(mCurrentUploadServiceIntent != null && serviceToken.mWrappedContext != null){
                if(sUploadServiceConnectionMap != null && sUploadServiceConnectionMap.size() > 0){
                    // Only the connection stored under this token's context is unbound; entries
                    // under other contexts are dropped by clear without an unbind call.
                    UploadServiceBinder binder = sUploadServiceConnectionMap.remove(mUploadServiceToken.mWrappedContext);
                    if (binder != null) {
                        mUploadServiceToken.mWrappedContext.unbindService(binder);
                    }
                    sUploadServiceConnectionMap.clear();
                }
                mUploadServiceToken.mWrappedContext.stopService(mCurrentUploadServiceIntent);
                mCurrentUploadServiceIntent = null;
            }
            DebugLog.log("sUploadService = null");
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    /**
     * The strings are stored first so getters see the new values even with no listeners; parsing
     * only happens when at least one listener is registered.
     */
    public static void setUploadInfo(String totalCount, String completeCount, String faildCount, String incompleteCount){
        mUploadTotalCount = totalCount;
        mUploadCompletedCount = completeCount;
        mUploadFailedCount = faildCount;
        mUploadIncompleteCount = incompleteCount;
        if(mOnUploadListenerList.size() > 0){
            int iTotalCount = 0;
            int iCompleteCount = 0;
            int iFailedCount = 0;
            int iIncompleteCount = 0;


            // A null count becomes 0; a non-numeric string makes Integer.valueOf throw
            // NumberFormatException, which is not caught here.
            if(totalCount != null){
                iTotalCount = Integer.valueOf(totalCount);
            }
            if(completeCount != null){
                iCompleteCount = Integer.valueOf(completeCount);
            }
            if(faildCount != null){
                iFailedCount = Integer.valueOf(faildCount);
            }
            if(incompleteCount != null){
                iIncompleteCount = Integer.valueOf(incompleteCount);
            }
            // setOnUploadListener adds whatever it is given, including null, so null entries are
            // skipped here.
            for (OnUploadListener listener : mOnUploadListenerList) {
                if(listener == null)
                    continue;
                listener.onUpload(iTotalCount, iCompleteCount, iFailedCount, iIncompleteCount);
            }
        }
    }

    public static String getUploadTotalCount(){
        return mUploadTotalCount;
    }

    public static String getUploadCompletedCount(){
        return mUploadCompletedCount;
    }

    public static String getUploadFailedCount(){
        return mUploadFailedCount;
    }

    public static String getUploadIncompleteCount(){
        return mUploadIncompleteCount;
    }

    /**
     * Besides the count listeners, transfer listeners also get the incomplete count with the last
     * stored average speed, so they are called even when the speed has not changed.
     */
    public static void setAutoPhotoUploadInfo(String totalCount, String completeCount, String incompleteCount){
        mAutoPhotoUploadTotalCount = totalCount;
        mAutoPhotoUploadCompletedCount = completeCount;
        mAutoPhotoUploadIncompleteCount = incompleteCount;
        if(mOnAutoPhotoUploadListenerList.size() > 0){
            for (OnAutoPhotoUploadListener listener : mOnAutoPhotoUploadListenerList) {
                if(listener == null)
                    continue;

                // Counts are parsed again for each listener, and null still maps to 0.
                int iTotalCount = 0;
                int iCompleteCount = 0;
                int iIncompleteCount = 0;

                if(totalCount != null){
                    iTotalCount = Integer.valueOf(totalCount);
                }
                if(completeCount != null){
                    iCompleteCount = Integer.valueOf(completeCount);
                }
                if(incompleteCount != null){
                    iIncompleteCount = Integer.valueOf(incompleteCount);
                }

                listener.onAutoPhotoUpload(iTotalCount, iCompleteCount, iIncompleteCount);
            }
        }
        if(mOnAutoPhotoUploadTransferListenerList.size() > 0){
            for (OnAutoPhotoUploadTransferListener listener : mOnAutoPhotoUploadTransferListenerList) {
                if(listener == null)
                    continue;

                int iIncompleteCount = 0;

                if(incompleteCount != null){
                    iIncompleteCount = Integer.valueOf(incompleteCount);
                }

                listener.onAutoPhotoUploadTransfer(iIncompleteCount, mAutoPhotoUploadAverageSpeed);
            }
        }
    }

    public static String getAutoPhotoUploadTotalCount(){
        return mAutoPhotoUploadTotalCount;
    }

    public static String getAutoPhotoUploadCompletedCount(){
        return mAutoPhotoUploadCompletedCount;
    }

    public static String getAutoPhotoUploadIncompleteCount(){
        return mAutoPhotoUploadIncompleteCount;
    }

    /**
     * Transfer listeners are called only when the formatted speed text differs from the previous
     * one, so small changes that format to the same text trigger no callback. With no transfer
     * listeners, both strings stay empty, nothing is formatted, and the value is only stored.
     */
    public static void setAutoPhotoUploadAverageSpeed(Context context, float averageSpeed){
        String strPreviousSpeed = "";
        String strCurrentSpeed = "";
        if(mOnAutoPhotoUploadTransferListenerList.size() > 0){
            // The float is cast to long before formatting, which drops the fraction: 1500.7
            // becomes 1500.
            strPreviousSpeed = QCL_FileSizeConvert.convertToStringRepresentation(context, (long) (Float.parseFloat(String.valueOf(mAutoPhotoUploadAverageSpeed))));
            strCurrentSpeed = QCL_FileSizeConvert.convertToStringRepresentation(context, (long) (Float.parseFloat(String.valueOf(averageSpeed))));
        }

        // The speed is stored before any listener is called, and it is stored even when no
        // listener is called.
        mAutoPhotoUploadAverageSpeed = averageSpeed;
        if(mOnAutoPhotoUploadTransferListenerList.size() > 0 && !strPreviousSpeed.equals(strCurrentSpeed)){
            for (OnAutoPhotoUploadTransferListener listener : mOnAutoPhotoUploadTransferListenerList) {
                if(listener == null)
                    continue;

                int iIncompleteCount = 0;

                if(mAutoPhotoUploadIncompleteCount != null){
                    iIncompleteCount = Integer.valueOf(mAutoPhotoUploadIncompleteCount);
                }

                listener.onAutoPhotoUploadTransfer(iIncompleteCount, averageSpeed);
            }
        }
    }

    public static String getAutoPhotoUploadAverageSpeed(Context context){
        // The stored speed is truncated to whole bytes before formatting and then given a
        // per-second suffix.
        String strUploadSpeed = QCL_FileSizeConvert.convertToStringRepresentation(context, (long)(mAutoPhotoUploadAverageSpeed)) + "/s";
        return strUploadSpeed;
    }

    /**
     * Registering the same listener twice keeps one entry because of the contains check; disabling
     * removes the first equal entry and does nothing if none is present.
     */
    public static void setOnUploadListener(OnUploadListener listener, boolean enable) {
        if (!enable) {
            mOnUploadListenerList.remove(listener);
            return;
        }

        if (!mOnUploadListenerList.contains(listener)) {
            mOnUploadListenerList.add(listener);
        }
    }

    /**
     * Follows the same add-once, remove-on-disable rule as setOnUploadListener.
     */
    public static void setOnAutoPhotoUploadListener(OnAutoPhotoUploadListener listener, boolean enable) {
        if (!enable) {
            mOnAutoPhotoUploadListenerList.remove(listener);
            return;
        }

        if (!mOnAutoPhotoUploadListenerList.contains(listener)) {
            mOnAutoPhotoUploadListenerList.add(listener);
        }
    }

    /**
     * Follows the same add-once, remove-on-disable rule as setOnUploadListener.
     */
    public static void setOnAutoPhotoUploadTransferListener(OnAutoPhotoUploadTransferListener listener, boolean enable) {
        if (!enable) {
            mOnAutoPhotoUploadTransferListenerList.remove(listener);
            return;
        }

        if (!mOnAutoPhotoUploadTransferListenerList.contains(listener)) {
            mOnAutoPhotoUploadTransferListenerList.add(listener);
        }
    }

    /**
     * Returns the text after the last slash: "/dcim/a.jpg" gives "a.jpg", and "/dcim/" gives an
     * empty string. A bare name with no slash also gives an empty string, not the name itself.
     */
    public static String getFileName(String filePath){
        if(filePath == null){
            return null;
        }else{
            int nIndex = filePath.lastIndexOf("/");
            if(nIndex >= 0){
                return filePath.substring(nIndex+1);
            }else{
                return "";
            }
        }
    }

    /**
     * Refreshes download info, then shows the summary only when a total is above zero and the
     * show_transfer_status_notification preference is true. Otherwise it cancels the same ID,
     * which removes a stale notification once transfers end or the setting is off.
     */
    public static void updateNotification(final Context context) {
        if (context == null) {
            return;
        }

        try{
            if(mDownloadManager == null){
                // Created with a null second argument on first use; later calls reuse this
                // manager.
                mDownloadManager = DownloadManager.initialize(context, null);
            }
            mDownloadManager.notifyDownloadInfo();

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is set up before building, because the builder targets the channel ID
            // named here.
            CommonResource.initChannel(nm, context);
            Notification notification = new Notification.Builder(context,"Qmail_Channel_ID").build();
            Intent intent = new Intent(context, TransferStatusActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_transfer_summary);

            String downloadTotalCount = mDownloadManager.getDownloadTotalCount();
            String uploadTotalCount = getUploadTotalCount();
            String autoPhotoUploadTotalCount = getAutoPhotoUploadTotalCount();
            // The ID depends only on the package name, so every call updates or cancels the same
            // notification.
            int notificationID = generateNotificationID(context.getPackageName()+"transfer_summary_id");

            // parseInt throws on a null or non-numeric total; the catch below logs it, and nothing
            // is posted or cancelled.
            int iDownloadCount = Integer.parseInt(downloadTotalCount);
            int iUploadCount = Integer.parseInt(uploadTotalCount);
            int iAutoUploadCount = Integer.parseInt(autoPhotoUploadTotalCount);

            if (iDownloadCount > 0 || iUploadCount > 0 || iAutoUploadCount > 0) {

                String uploadStatusString = "";
                String downloadStatusString = context.getResources().getString(R.string.str_download_incomplete_tasks) + context.getResources().getString(R.string.comma) + mDownloadManager.getDownloadIncompleteCount();
                String autoUploadStatusString = "";
                DebugLog.log("uploadStatusString: "+uploadStatusString);
                DebugLog.log("downloadStatusString: "+downloadStatusString);
                DebugLog.log("autoUploadStatusString: "+autoUploadStatusString);

                String statusString = downloadStatusString +"    "+ uploadStatusString + autoUploadStatusString;
                contentView.setTextViewText(R.id.textView_Title, context.getString(R.string.str_transfer_status));
                contentView.setTextViewText(R.id.textView_Message, statusString);

                Intent cancelIntent = new Intent(context, NotificationIntentReceiver.class);
                // The cancel button sends a broadcast to NotificationIntentReceiver instead of
                // opening the activity.
                PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
                contentView.setOnClickPendingIntent(R.id.notification_btn_cancel, cancelPendingIntent);

                if(context.getSharedPreferences("qmail_preferences", Context.MODE_PRIVATE).getBoolean("show_transfer_status_notification", false)){
                    notification.contentView = contentView;
                    notification.contentIntent = contentIntent;
                    notification.icon = R.drawable.ic_transfer_notification;

                    // All flags are replaced by only-alert-once, so repeated updates refresh the
                    // content without alerting again.
                    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

                    nm.notify(notificationID, notification);
                }else{
                    nm.cancel(notificationID);
                }
            }else{
                nm.cancel(notificationID);
            }
        }catch(Exception e){
            DebugLog.log(e);
        }
    }

    // Sums the character codes of the given string
    private static int generateNotificationID(String url){
        // Example: "ab" gives 97 + 98 = 195; strings with the same characters in any order give
        // the same ID.
        char[] list  = url.toCharArray();
        int id = 0;
        for(int i=0;i < list.length;i++){
            int value = list[i];
            id += value;
        }
        return  id;
    }


    public static boolean hasTransferTasks(QCL_Server server) {
        // Returns false when no download service exists; otherwise it asks that service whether it
        // holds tasks for this server.
        return (DownloadManager.getInstance().getDownloadService() != null && DownloadManager.getInstance().getDownloadService().hasTasks(server));
    }

    /**
     * Finds the MediaStore row whose DATA column equals the path and returns its content URI as a
     * string. Returns null when the extension is neither photo nor video, no row matches, or the
     * query throws.
     */
    public static String getMediaStoreThumbnailContentUriPath(Context context, String filePath){
        String go_uri = null;
        Cursor media_cursor = null;

        try{
            String file_extension = "";
            int dot_index = filePath.lastIndexOf('.');
            // A dot counts only if it is neither first nor last: "IMG.JPG" gives "jpg", while
            // ".nomedia" and "clip." leave the extension empty.
            if(dot_index > 0 && dot_index < (filePath.length() - 1)) {
                file_extension = filePath.substring(dot_index + 1).toLowerCase();
            }
            if(QCL_FileListDefineValue.PHOTO_TYPE_LIST.get(file_extension) != null) {
                media_cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                if (media_cursor != null && media_cursor.moveToFirst())
                {
                    // Only the first matching row is used.
                    long image_id = media_cursor.getInt(media_cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image_id);
                    go_uri = uri.toString();
                }
            }else if(QCL_FileListDefineValue.VIDEO_TYPE_LIST.get(file_extension) != null){
                media_cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ", new String[]{filePath}, null);
                if (media_cursor != null && media_cursor.moveToFirst())
                {
                    long video_id = media_cursor.getInt(media_cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video_id);
                    go_uri = uri.toString();
                }
            }
        }catch(Exception e){
            DebugLog.log(e);
        } finally {
            // The cursor is closed whether the lookup found a row, found nothing, or threw.
            if(media_cursor != null){
                media_cursor.close();
            }
        }
        DebugLog.log("uri: "+go_uri);

        return go_uri;
    }

    // Overlay two pictures and scale the result to the grid column width
    public static Bitmap bitmapOverlay(Bitmap bmp1, Bitmap bmp2) {
        // bmp2 is stretched to bmp1's size and drawn over it before the final square scaling.
        // Returns null if any step throws, including when an input is null.
        try {
            Bitmap bitmap = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
            Bitmap tempBitmap = Bitmap.createScaledBitmap(bmp2, bmp1.getWidth(), bmp1.getHeight(), false);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bmp1, 0, 0, null);
            canvas.drawBitmap(tempBitmap, 0, 0, null);
            // Only the stretched copy is recycled after drawing; the bitmaps passed in are left to
            // the caller.
            tempBitmap.recycle();
            bitmap = Bitmap.createScaledBitmap(bitmap, mCalcGridViewColumnWidth, mCalcGridViewColumnWidth, false);
            return bitmap;
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
    }


    /**
     * Forwards connection callbacks to an optional wrapped callback; with a null callback, both
     * events do nothing.
     */
    private static class UploadServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;
        UploadServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
        }
    }

    private static UploadServiceToken bindToUploadService(Context context) {
        return bindToUploadService(context, null);
    }

    private static UploadServiceToken bindToUploadService(Context context, ServiceConnection callback) {
        return null;
    }

    /**
     * Unbinds only the connection stored for the token's context. The service is stopped only when
     * no connection remains, so other contexts keep it running.
     */
    private static void unbindFromUploadService(UploadServiceToken token) {
        if (token == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }

        ContextWrapper ctxwrapper = token.mWrappedContext;
        UploadServiceBinder binder = sUploadServiceConnectionMap.remove(ctxwrapper);
        if (binder == null) {
            DebugLog.logE("Trying to unbind for unknown Context");
            return;
        }

        ctxwrapper.unbindService(binder);
        if (sUploadServiceConnectionMap.isEmpty()) {
            // no connection is left, so the service can be stopped
            if (mCurrentUploadServiceIntent != null){
                ctxwrapper.stopService(mCurrentUploadServiceIntent);
                mCurrentUploadServiceIntent = null;
            }
            DebugLog.log("sUploadService = null");
        }
    }

    /**
     * Records the context its connection was stored under; unbinding looks the connection up by
     * this context.
     */
    public static class UploadServiceToken {
        ContextWrapper mWrappedContext;

        UploadServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }
}
