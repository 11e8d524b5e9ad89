/*
 * Shows local image files full screen, one at a time, from a list handed in through static state
 * before the activity starts. setPhotoList fills the shared list and current item.
 * initMainFrameControl reads the server and download-folder flag from the launch intent, routes
 * touches on the zoomable image view through a GestureDetector, and then calls showPhotoInfo.
 * showPhotoInfo sets the toolbar text, and displayImage loads the file with Glide behind a loading
 * dialog that the Glide listener dismisses. Flings move the current item through the list, and
 * toolbar actions copy the file out or hand it to another app.
 */
package com.zendavel.qmail.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.common.imagezoom.ImageViewMatrix;
import com.zendavel.qmail.GlideApp;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;

public class PhotoPlayer extends QBU_Toolbar implements View.OnTouchListener {
    /**
     * Only FULL_PHOTO_HORIZONTAL_MODE changes onFling, switching it to vertical swipes. With the
     * field left at its initial NONE value, horizontal swipes page through the list.
     */
    public static final int FULL_PHOTO_NONE_MODE = 0;
    public static final int FULL_PHOTO_VERTICAL_MODE = 1;
    public static final int FULL_PHOTO_HORIZONTAL_MODE = 2;
    private int fullPhotoViewMode = FULL_PHOTO_NONE_MODE;
    /**
     * Fling thresholds checked in onFling: more than 100 pixels of travel along the axis and an
     * absolute velocity above 50, in GestureDetector's pixels-per-second units.
     */
    private static final int FLING_MIN_DISTANCE = 100;
    private static final int FLING_MIN_VELOCITY = 50;

    protected GestureDetector.OnGestureListener mGestureListener;
    protected ActionBar mActionBar = null;
    protected QCL_Server mSelServer = null;

    /**
     * Zoomable view that receives every image load; its scale also decides whether flings may
     * change the photo.
     */
    private ImageViewMatrix currentImage = null;
    /**
     * Played by showPhotoInfo according to slideDirection after a new image is requested.
     */
    private Animation slideInRight = null;
    private Animation slideInLeft = null;
    /**
     * Created lazily by showLoadingDialog, then reused for later loads and dismissed in onDestroy.
     */
    private Dialog loadingProgressDialog = null;

    /**
     * Records which way the last list move went, so the next showPhotoInfo can pick the matching
     * animation.
     */
    private enum SlideDirection{NONE, LEFT, RIGHT};
    private SlideDirection slideDirection = SlideDirection.NONE;

    /**
     * Static, so the list and current item outlive any one activity instance and must be filled
     * before the activity is launched.
     */
    private static ArrayList<QCL_FileItem> photoList = new ArrayList<QCL_FileItem>();
    private static volatile QCL_FileItem currentPhotoItem = null;
    /**
     * Set from the launch intent; when true, onPrepareOptionsMenu hides the download action.
     */
    private boolean isDownloadFolder = false;

    /**
     * Copies the caller's elements into the shared list (clear, then addAll), so later changes to
     * the caller's list are not seen. A null list makes addAll throw NullPointerException after
     * the old contents are already cleared.
     */
    public static void setPhotoList(ArrayList<QCL_FileItem> list, QCL_FileItem currentItem)
    {
        if(PhotoPlayer.photoList==null)
        {
            PhotoPlayer.photoList = new ArrayList<QCL_FileItem>();
        }
        photoList.clear();
        photoList.addAll(list);
        // Stored as given; the paging methods find it with indexOf, so it should equal an element
        // of the list.
        currentPhotoItem = currentItem;
    }

    private GestureDetector gestureDetector = null;

    /**
     * Every touch on the image goes to the gesture detector. When the detector reports the event
     * as handled, Android skips the view's own onTouchEvent for that event; otherwise the view
     * still gets it.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        boolean result = gestureDetector.onTouchEvent(event);
        return result;
    }

    /**
     * Setup order matters: currentImage and mActionBar must be assigned before showPhotoInfo,
     * which uses both. Any exception is logged and the method still returns true.
     */
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        try
        {
            Intent i = getIntent();
            if (i != null)
            {
                mSelServer = i.getParcelableExtra("server");
                isDownloadFolder = i.getBooleanExtra("isDownloadFolder", false);
            }

            mGestureListener = new GestureListener();
            // With a null handler, the detector posts its delayed tap messages on the calling
            // thread's looper.
            gestureDetector = new GestureDetector(this, mGestureListener,null, true);

            currentImage = (ImageViewMatrix) findViewById(R.id.CurrentPhoto);
            currentImage.setFitToScreen(true);
            currentImage.setLongClickable(true);
            // Routes the image's touches to onTouch above.
            currentImage.setOnTouchListener(this);

            mActionBar = getSupportActionBar();
            if (mActionBar != null)
            {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setTitle("");
            }


            showPhotoInfo();

        }
        catch (Exception ex)
        {
            DebugLog.log(ex);
        }

        return (true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again, so the download action's visibility follows
        // isDownloadFolder.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Closes the dialog before the window goes away in super.onDestroy, and drops the
            // reference.
            if (loadingProgressDialog != null && loadingProgressDialog.isShowing())
            {
                loadingProgressDialog.dismiss();
            }

            loadingProgressDialog = null;

        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        super.onDestroy();
    }

    @Override
    protected boolean initControl()
    {
        super.initControl();

        return (true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_player_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Files that are already in the download folder get no download action.
        if(isDownloadFolder)
        {
            if(menu!=null) {
                MenuItem downloadItem = menu.findItem(R.id.action_download);
                downloadItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_download:
                copyFile();
                return true;
            case R.id.action_open_with_other_app:
                openWithOtherApp();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the destination through CommonResource from the server and the item's download
     * destination path, then copies with commons-io. A null or empty destination does nothing. Any
     * exception, including one from a null current item, shows the failure toast.
     */
    protected void copyFile()
    {
        try
        {
            String strDestViewerFilePath = CommonResource.getDestFilePath(this, mSelServer, currentPhotoItem.getDownloadDestPath());
            if((strDestViewerFilePath!=null)&&(!strDestViewerFilePath.isEmpty()))
            {
                File srcFile = new File(currentPhotoItem.getPath());
                if(srcFile.exists())
                {
                    org.apache.commons.io.FileUtils.copyFile(srcFile, new File(strDestViewerFilePath));
                    Toast.makeText(this, getString(R.string.str_download_finish), Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.downloading_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only on an existing regular file. It passes the extension taken from the file name so
     * the helper can choose how to open it. Failures are only printed.
     */
    protected void openWithOtherApp()
    {
        try
        {
            File strSrcViewerFilePath = new File(currentPhotoItem.getPath());
            if(strSrcViewerFilePath.exists()&&!strSrcViewerFilePath.isDirectory())
            {
                FileListManagerUtil.openFileViaIntent(this, strSrcViewerFilePath, FileListManagerUtil.getFileExtension(strSrcViewerFilePath.getName()));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Only onFling adds behaviour; the other overrides defer to SimpleOnGestureListener, whose
     * defaults return false.
     */
    public class GestureListener  extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.d("status", "On Fling");


            // The exact comparison with 1 means any zoom level, however slight, blocks paging.
            if (currentImage.getScale() != 1) {//圖片縮放後鎖住左右切換
                return (false);
            }

            // Guards against a missing start or end event before any coordinates are read.
            if ((e1 == null) || (e2 == null))
            {
                return false;
            }


            if (fullPhotoViewMode != FULL_PHOTO_HORIZONTAL_MODE)
            {//左右滑動切換
                // Example: a swipe from x=500 to x=350 travels 150 > 100, so with enough speed it
                // moves to the next photo. The reverse direction moves to the previous one.
                if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE&& Math.abs(velocityX) > FLING_MIN_VELOCITY)
                {
                    showNextPhoto();
                }
                else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
                {
                    showPreviousPhoto();
                }
            }
            else
            {//上下滑動切換
                if ((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
                {
                    showNextPhoto();
                }
                else if ((e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
                {
                    showPreviousPhoto();
                }
            }

            if (slideDirection != SlideDirection.NONE)
            {
                showPhotoInfo();
            }

            // The base implementation returns false, so a fling never reports itself as consumed,
            // even after the photo changes.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

    }

    /**
     * Updates only currentPhotoItem and slideDirection; displaying is done by showPhotoInfo. On
     * the first item, 0-1 = -1 fails the check, so the item stays and the direction becomes NONE.
     */
    private void showPreviousPhoto()
    {
        int idxPos = photoList.indexOf(currentPhotoItem);
        idxPos = idxPos-1;
        if(idxPos>=0)
        {
            currentPhotoItem = photoList.get(idxPos);
            slideDirection = SlideDirection.RIGHT;
        }
        else
        {
            slideDirection = SlideDirection.NONE;
        }
    }

    /**
     * Example: for a list of 3 at index 2, 2+1 = 3 is not < 3, so nothing changes. If the current
     * item is not in the list, indexOf gives -1 and the first photo (index 0) is chosen.
     */
    private void showNextPhoto()
    {
        int idxPos = photoList.indexOf(currentPhotoItem);
        idxPos = idxPos+1;
        if(idxPos<photoList.size())
        {
            currentPhotoItem = photoList.get(idxPos);
            slideDirection = SlideDirection.LEFT;
        }
        else
        {
            slideDirection = SlideDirection.NONE;
        }
    }

    /**
     * Does nothing when no item is set. The title prefers the download destination path and falls
     * back to the name. Then it requests the image and plays the pending slide animation.
     */
    private void showPhotoInfo()
    {
        if(currentPhotoItem!=null)
        {
            try
            {
                if (mActionBar != null)
                {
                    String strFileInfo = null;
                    File viewerFile = new File(currentPhotoItem.getPath());
                    if (viewerFile.exists()) {
                        try {
                            // The size arrives as a string, for example "2048", and is turned into
                            // a readable size. A value that does not parse leaves strFileInfo
                            // null.
                            long fileSize = Long.parseLong(currentPhotoItem.getSize());
                            strFileInfo = QCL_FileSizeConvert.convertToStringRepresentation(this, fileSize);
                        } catch (Exception fileSizeEx) {
                            strFileInfo = null;
                        }
                    }

                    if((currentPhotoItem.getDownloadDestPath()!=null)&&(!currentPhotoItem.getDownloadDestPath().isEmpty())) {
                        mActionBar.setTitle(currentPhotoItem.getDownloadDestPath());
                    }
                    else
                    {
                        mActionBar.setTitle(currentPhotoItem.getName());
                    }

                    // With no size text, the previous subtitle is left in place rather than
                    // cleared.
                    if(strFileInfo!=null) {
                        mActionBar.setSubtitle(strFileInfo);
                    }
                }

                displayImage(null, currentPhotoItem);

                if(slideDirection != SlideDirection.NONE)
                {
                    switch(slideDirection)
                    {
                        case LEFT:
                            currentImage.startAnimation(slideInLeft);
                            break;
                        case RIGHT:
                            currentImage.startAnimation(slideInRight);
                            break;
                    }
                }

                // Cleared after each display, so a later call not preceded by a fling does not
                // animate.
                slideDirection = SlideDirection.NONE;
            }
            catch (Exception ex)
            {
                DebugLog.log(ex);
            }
        }
    }

    /**
     * Both outcomes dismiss the loading dialog. Returning false lets Glide go on to put the
     * resource, or the error drawable, into the view.
     */
    private final RequestListener glideRequestListener = new RequestListener() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            showLoadingDialog(false);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            showLoadingDialog(false);
            return false;
        }
    };

    private void displayImage(QCL_Session session, QCL_FileItem imgPhoto)
    {
        try
        {
            String imgPath = "file://"+imgPhoto.getPath();


            showLoadingDialog(true);
            // Disk caching is off but the memory cache stays enabled, so revisiting a photo can be
            // served from memory.
            GlideApp.with(this).load(imgPath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .placeholder(R.drawable.qbu_ic_default_image)
                    .error(R.drawable.photo_default_error)
                    .listener(glideRequestListener)
                    .into(currentImage);

        }
        catch (Exception ex)
        {
            DebugLog.log(ex);
        }
    }

    /**
     * Both branches post to the UI thread, so this may be called from any thread. The first show
     * creates the dialog through QBU_DialogManagerV2; later shows reuse it and call show only if
     * it is hidden.
     */
    private void showLoadingDialog(final boolean show)
    {
        if(show)
        {
            runOnUiThread(() -> {
                try
                {
                    if (loadingProgressDialog == null)
                    {
                        loadingProgressDialog = QBU_DialogManagerV2.showTransparentDialog(this, false, true, "");
                        // The user can cancel with back but not by tapping outside.
                        loadingProgressDialog.setCancelable(true);
                        loadingProgressDialog.setCanceledOnTouchOutside(false);
                        loadingProgressDialog.setOnDismissListener(dialog -> {
                        });

                    }
                    else
                    {
                        if (!loadingProgressDialog.isShowing())
                        {
                            loadingProgressDialog.show();
                        }
                    }
                }
                catch (Exception ex)
                {
                    DebugLog.log(ex);
                }
            });
        }
        else
        {
            runOnUiThread(() -> {
                // Null-safe, so a load that finishes before the dialog exists has nothing to
                // dismiss.
                if (loadingProgressDialog != null && loadingProgressDialog.isShowing())
                {
                    loadingProgressDialog.dismiss();
                }
            });
        }
    }

    @Override
    protected int getIdMainContentLayout()
    {
        return (R.layout.hd_photo_player);
    }

    protected boolean processBackPressed()
    {
        return (false);
    }
}
