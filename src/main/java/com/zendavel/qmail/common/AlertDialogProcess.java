/*
 * Asks for confirmation before moving every unfinished download task to a new folder, then
 * performs the move on a new background thread. Nothing is shown when the download service is null
 * or not working, so callers get no listener callback in that case. Confirming reports started,
 * runs the service's path change and reports complete, all on the worker thread. Declining
 * dismisses the dialog and reports cancelled.
 */
package com.zendavel.qmail.common;

import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qmail.R;
import com.zendavel.qmail.transferstatus.DownloadService;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;

public class AlertDialogProcess {
    /**
     * listener may be null, since every callback is guarded. downloadContinue is passed unchanged
     * to the service.
     */
    public static void changeAllIncompletedTaskDownloadPath(Context context, final String downloadFolderPath, QCL_Server server, final DownloadService downloadService, final ItemProcessListenerInterface listener, final boolean downloadContinue){
        if( downloadService == null ){
            return;
        }

        if( downloadService.isWorking() ){

            String message = context.getString(R.string.download_status_has_download_task_message);

            // An unwritable folder only adds a note to the warning text; confirming still starts
            // the path change.
            if( !QCL_StorageHelper.canWrite(downloadFolderPath) ) {
                message += " (" + context.getString(R.string.note_download_folder_path_does_not_have_write_permission) + ")";
            }

            QBU_DialogManagerV2.showMessageDialog3(context, context.getString(R.string.warning)
                    , message
                    , false
                    , ""
                    , null
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The try covers only creating and starting the thread. An exception
                            // thrown inside run() happens on the worker thread, never reaches this
                            // catch, and so never produces onProcessingFailed.
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // These callbacks run off the main thread, so a listener
                                        // that updates views has to post back to the main thread
                                        // itself.
                                        if(listener!=null){
                                            listener.onProcessingStarted();
                                        }
                                        if(downloadService != null) {
                                            downloadService.changeAllIncompletedTaskDownloadPath(downloadFolderPath, downloadContinue);
                                        }
                                        if(listener != null){
                                            listener.onProcessingComplete();
                                        }
                                    }
                                }).start();
                            } catch (Exception ex) {
                                DebugLog.log(ex);
                                if(listener != null){
                                    listener.onProcessingFailed(new FailedReason(FailedReason.FailedType.UNKNOWN, ex));
                                }
                            }
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(listener != null){
                                listener.onProcessingCancelled();
                            }
                        }
                    });
        }
    }
}
