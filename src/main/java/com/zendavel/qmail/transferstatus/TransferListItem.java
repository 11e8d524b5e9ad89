/*
 * Shows one transfer as a RelativeLayout row: each setter checks its cached child view, runs init
 * to look all children up when that view is still null, then formats and writes its value. The
 * show*Status methods set the visibility of the buttons, the progress bar and the size and speed
 * texts for one transfer state. Button clicks travel through inner listener classes to separate
 * TransferItemActionNotifyListener callbacks with an action code, the position stored by setData
 * and this row. mContext, set only by setContext, is handed to the size formatter, init included,
 * so setContext belongs before the first setter.
 */
package com.zendavel.qmail.transferstatus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

public class TransferListItem extends RelativeLayout {

    /**
     * Public, so callers can reach the icon view directly; like every cached child it stays null
     * until init runs, which the first setter call triggers.
     */
    public ImageView itemImage;
    private TextView textViewFileNameInfo;
    private TextView textViewNASName;
    private TextView textViewAverageSpeed;
    private TextView textViewSlash;
    private TextView textViewTotalSize;
    private TextView textViewTransferSize;
    private TextView textViewStartTime;
    /**
     * Action codes passed as the first argument of actionExecuted; the pause button sends
     * ACTION_CANCEL, while ACTION_REMOVE, ACTION_RETRY and ACTION_PLAY come from the remove, retry
     * and play buttons.
     */
    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_RETRY = 3;
    public static final int ACTION_OPEN = 4;
    public static final int ACTION_PLAY = 5;
    private TextView textViewItemStatus;
    private Context mContext;
    private TextView textViewFolderPathInfo;
    private QCL_FileItem data;
    private int position;
    private ProgressBar progressBar;
    private TransferItemActionNotifyListener actionNotifyListener;
    private TransferItemActionNotifyListener removeItemActionNotifyListener;
    private TransferItemActionNotifyListener retryItemActionNotifyListener;
    private TransferItemActionNotifyListener openItemActionNotifyListener;
    private TransferItemActionNotifyListener pauseItemActionNotifyListener;
    private TransferItemActionNotifyListener playItemActionNotifyListener;
    private SelectedListener selectedListener;
    /**
     * Row layout pressed on the last ACTION_DOWN; ItemOnTouchListener resets its background on any
     * later event, even one that arrives for another view.
     */
    private View previousTouchItemView;
    private int status;
    /**
     * The constructors only pass through to RelativeLayout and look up no children; child fields
     * are filled later by init, on the first setter that needs one.
     */
    public TransferListItem(Context context) {
        super(context);


    }

    public TransferListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up every child view by id within this row, resets both size texts to the formatted
     * size of 0, and gives each of the four button views it finds its click listener, skipping any
     * button id absent from the layout. init has no guard of its own, so it runs again whenever a
     * setter still finds its view null, attaching fresh listeners and resetting both sizes to 0
     * each time.
     */
    private void init() {

        itemImage = (ImageView) findViewById(R.id.imageView_ListItem_Icon);
        textViewFileNameInfo = (TextView) findViewById(R.id.textView_SlaveInfo);
        textViewNASName = (TextView) findViewById(R.id.textView_NASName);
        textViewAverageSpeed = (TextView) findViewById(R.id.textView_AverageSpeed);
        textViewFolderPathInfo = (TextView) findViewById(R.id.textView_MainInfo);

        textViewTransferSize = (TextView) findViewById(R.id.textView_TransferSize);
        textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(mContext, 0));
        textViewTotalSize = (TextView) findViewById(R.id.textView_TotalSize);
        textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(mContext, 0));

        textViewStartTime = (TextView) findViewById(R.id.textView_ItemStartTime);
        textViewItemStatus = (TextView) findViewById(R.id.textView_ItemStatus);

        textViewSlash = (TextView) findViewById(R.id.textView_Slash);

        progressBar = (ProgressBar) findViewById(R.id.progressBar_Transfer);

        // The loop bound 4 is the array's length written out, so adding a button id here also
        // means raising the bound; the switch then maps each found id to its listener class.
        int[] buttonImageViewIds = {R.id.imageview_Retry, R.id.imageview_Pause, R.id.imageview_Play, R.id.imageview_Remove};
        for (int i = 0; i < 4; i++) {
            View view = findViewById(buttonImageViewIds[i]);
            if (view != null) {
                switch (buttonImageViewIds[i]) {
                    case R.id.imageview_Retry:
                        view.setOnClickListener(new ButtonRetryOnClickListener());
                        break;
                    case R.id.imageview_Pause:
                        view.setOnClickListener(new ButtonPauseOnClickListener());
                        break;
                    case R.id.imageview_Play:
                        view.setOnClickListener(new ButtonPlayOnClickListener());
                        break;
                    case R.id.imageview_Remove:
                        view.setOnClickListener(new BtnRemoveOnClickListener());
                        break;

                }
            }

        }
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public void setNasName(String text) {
        if (textViewNASName == null) {
            init();
        }
        // Like the other setters, this relies on init finding the id in the inflated layout: if
        // the view is still null after init, this line throws NullPointerException, so the row's
        // layout must contain every text and image id init reads.
        textViewNASName.setText(text);
    }

    public void setAverageSpeed(float averageSpeed) {
        if (textViewAverageSpeed == null) {
            init();
        }
        // Example: an averageSpeed of 1536.7 is truncated to 1536 by the long cast, formatted as a
        // size, then wrapped in parentheses with /s appended.
        textViewAverageSpeed.setText("(" + QCL_FileSizeConvert.convertToStringRepresentation(mContext, (long) averageSpeed) + "/s)");
    }

    public void setImage(Drawable drawable) {
        if (itemImage == null) {
            init();
        }
        itemImage.setImageDrawable(drawable);
    }

    public void setFileName(String fileName) {
        if (textViewFileNameInfo == null) {
            init();
        }
        textViewFileNameInfo.setText(fileName);
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the bar keeps its space and views laid out
     * relative to it do not move; the other show methods use GONE.
     */
    public void showProgress(boolean visble) {
        if (progressBar == null) {
            init();
        }
        if (visble)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.INVISIBLE);
    }

    public void setProgress(int progress) {
        if (progressBar == null) {
            init();
        }
        // The value goes straight to ProgressBar, which clamps it to 0 through the bar's max, so
        // callers pass a figure on that scale.
        progressBar.setProgress(progress);
    }

    public void setTextTransferedSize(long transferedSize) {
        if (textViewTransferSize == null) {
            init();
        }
        textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(mContext, transferedSize));
    }

    public void setTextTotalSize(long totalSize) {
        if (textViewTotalSize == null) {
            init();
        }
        textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(mContext, totalSize));
    }

    public void setTextStartTime(String startTime) {
        if (textViewStartTime == null) {
            init();
        }
        textViewStartTime.setText(startTime);
    }

    public void setTextTargetPath(String targetPath) {
        if (textViewFolderPathInfo == null) {
            init();
        }
        textViewFolderPathInfo.setText(targetPath);
    }

    /**
     * This overload takes a string resource id that TextView resolves, while the CharSequence
     * overload shows text as given, so an int meant as text must go through String.valueOf first.
     */
    public void setTextStatus(int resourceId) {
        if (textViewItemStatus == null) {
            init();
        }
        textViewItemStatus.setText(resourceId);
    }

    public void setTextStatus(CharSequence text) {
        if (textViewItemStatus == null) {
            init();
        }
        textViewItemStatus.setText(text);
    }

    /**
     * Every show*Status method sets all nine visibility switches, so switching from any earlier
     * state leaves nothing stale; the default state hides all buttons and the bar but keeps slash,
     * speed and transferred size shown.
     */
    public void showDefaultButtonStatus() {
        this.showPlayButton(false);
        this.showPauseButton(false);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(false);
        this.showProgress(false);
        this.showSlashText(true);
        this.showAverageSpeed(true);
        this.showTransferSize(true);
    }

    //Waiting => Set ImageButton Remove Pause
    public void showWaitingStatus() {
        this.showPlayButton(false);
        this.showPauseButton(true);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(true);
        // Only difference from showTransferringStatus: the progress bar stays hidden while
        // waiting.
        this.showProgress(false);
        this.showSlashText(true);
        this.showAverageSpeed(true);
        this.showTransferSize(true);
    }

    //Start uploading or downloading => Set ImageButton Remove Pause
    public void showTransferringStatus() {
        this.showPlayButton(false);
        this.showPauseButton(true);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(true);
        this.showProgress(true);
        this.showSlashText(true);
        this.showAverageSpeed(true);
        this.showTransferSize(true);
    }

    //Upload has finished => Set ImageButton Remove
    public void showUploadSuccessStatus() {
        // Upload and download success set identical visibility: only Remove shown, slash, speed
        // and transferred size hidden. The total size text is never toggled by any show method, so
        // it keeps whatever visibility the layout gave it.
        this.showPlayButton(false);
        this.showPauseButton(false);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(true);
        this.showProgress(false);
        this.showSlashText(false);
        this.showAverageSpeed(false);
        this.showTransferSize(false);
    }

    //Download has finished
    public void showDownloadSuccessStatus() {
        this.showPlayButton(false);
        this.showPauseButton(false);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(true);
        this.showProgress(false);
        this.showSlashText(false);
        this.showAverageSpeed(false);
        this.showTransferSize(false);
    }

    //Transfer is paused => Set ImageButton Remove Play
    public void showTransferPausedStatus() {
        // Paused, stopped and failed-for-Wi-Fi-only produce the same visibility: Play and Remove
        // shown, bar hidden, all size and speed texts shown.
        this.showPlayButton(true);
        this.showPauseButton(false);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(true);
        this.showProgress(false);
        this.showSlashText(true);
        this.showAverageSpeed(true);
        this.showTransferSize(true);
    }

    //Transfer is stopped => Set ImageButton Play Remove
    public void showTransferStoppedStatus() {
        this.showPlayButton(true);
        this.showPauseButton(false);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(true);
        this.showProgress(false);    //VisibleProgress is FALSE
        this.showSlashText(true);    //VisibleSlashText    is TRUE
        this.showAverageSpeed(true); //VisibleAverageSpeed is True
        this.showTransferSize(true); //VisibleTransferSize is True
    }

    //Transfer is skipped => Set ImageButton Play Remove
    public void showTransferSkippedStatus() {
        // Same buttons as the paused state, but slash, speed and transferred size are hidden as in
        // the success states.
        this.showPlayButton(true);
        this.showPauseButton(false);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(true);
        this.showProgress(false);
        this.showSlashText(false);
        this.showAverageSpeed(false);
        this.showTransferSize(false);
    }

    //Transfer has failed =>Set ImageButton Retry, Pause & Remove
    public void showTransferFailedStatus() {
        this.showPlayButton(false);
        this.showPauseButton(true);
        this.showOpenButton(false);
        // Failed is the only state that shows the Retry button.
        this.showRetryButton(true);
        this.showRemoveButton(true);
        this.showProgress(false);
        this.showSlashText(true);
        this.showAverageSpeed(true);
        this.showTransferSize(true);
    }

    //Transfer has failed for WIFI only => Set ImageButton Play Remove
    public void showTransferFailedWifiOnlyStatus() {
        this.showPlayButton(true);
        this.showPauseButton(false);
        this.showOpenButton(false);
        this.showRetryButton(false);
        this.showRemoveButton(true);
        this.showProgress(false);
        this.showSlashText(true);
        this.showAverageSpeed(true);
        this.showTransferSize(true);
    }

    public void showOpenButton(boolean visible) {
    }

    /**
     * Button visibility methods look the view up on every call instead of caching it and never
     * call init, so a layout without that button id is simply ignored; hidden buttons use GONE and
     * take no space.
     */
    public void showPauseButton(boolean visible) {
        View view = findViewById(R.id.imageview_Pause);
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showPlayButton(boolean visible) {
        View view = findViewById(R.id.imageview_Play);
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showRetryButton(boolean visible) {
        View view = findViewById(R.id.imageview_Retry);
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showRemoveButton(boolean visible) {
        View view = findViewById(R.id.imageview_Remove);
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showSlashText(boolean visible) {
        if (textViewSlash == null) {
            init();
        }
        // VISIBLE and GONE here are the constants inherited from View.
        if (visible)
            textViewSlash.setVisibility(VISIBLE);
        else
            textViewSlash.setVisibility(GONE);
    }

    public void showAverageSpeed(boolean visible) {
        if (textViewAverageSpeed == null) {
            init();
        }
        if (visible)
            textViewAverageSpeed.setVisibility(VISIBLE);
        else
            textViewAverageSpeed.setVisibility(GONE);
    }

    public void showTransferSize(boolean visible) {
        if (textViewTransferSize == null) {
            init();
        }
        if (visible)
            textViewTransferSize.setVisibility(VISIBLE);
        else
            textViewTransferSize.setVisibility(GONE);
    }

    /**
     * Stores the file item and the position every action callback reports, so a row rebound to
     * another index needs setData again; init runs first when the views have not been looked up
     * yet.
     */
    public void setData(QCL_FileItem data, int position, int status) {
        if (textViewFolderPathInfo == null) {
            init();
        }

        this.data = data;
        this.position = position;
    }

    public QCL_FileItem getData() {
        return this.data;
    }

    public int getPosition() {
        return position;
    }

    public void setTransferItemActionNotifyListener(TransferItemActionNotifyListener listener) {
        actionNotifyListener = listener;
    }

    /**
     * Each button has its own listener slot; the click handlers check for null, so a button whose
     * listener is not set does nothing when clicked.
     */
    public void setTransferItemRemoveActionNotifyListener(TransferItemActionNotifyListener listener) {
        removeItemActionNotifyListener = listener;
    }

    public void setTransferItemRetryActionNotifyListener(TransferItemActionNotifyListener listener) {
        retryItemActionNotifyListener = listener;
    }

    public void setTransferItemOpenActionNotifyListener(TransferItemActionNotifyListener listener) {
        openItemActionNotifyListener = listener;
    }

    public void setTransferItemPauseActionNotifyListener(TransferItemActionNotifyListener listener) {
        pauseItemActionNotifyListener = listener;
    }

    public void setTransferItemPlayActionNotifyListener(TransferItemActionNotifyListener listener) {
        playItemActionNotifyListener = listener;
    }

    /**
     * A null listener also removes the row's click listener; otherwise ItemOnClickListener is
     * installed, and it reads selectedListener at click time, so a later non-null replacement
     * takes effect without reinstalling.
     */
    public void setSelectedListener(SelectedListener listener) {
        selectedListener = listener;
        setOnClickListener((selectedListener == null) ? null : new ItemOnClickListener());
    }

    class ButtonOpenOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (openItemActionNotifyListener != null)
                openItemActionNotifyListener.actionExecuted(ACTION_OPEN, position, TransferListItem.this);
        }

    }

    /**
     * Reports ACTION_CANCEL, not a separate pause code, so the pause listener receives the cancel
     * action code.
     */
    class ButtonPauseOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (pauseItemActionNotifyListener != null)
                pauseItemActionNotifyListener.actionExecuted(ACTION_CANCEL, position, TransferListItem.this);
        }

    }

    class ButtonPlayOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (playItemActionNotifyListener != null)
                playItemActionNotifyListener.actionExecuted(ACTION_PLAY, position, TransferListItem.this);
        }

    }

    class ButtonRetryOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (retryItemActionNotifyListener != null)
                retryItemActionNotifyListener.actionExecuted(ACTION_RETRY, position, TransferListItem.this);
        }

    }

    class BtnRemoveOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (removeItemActionNotifyListener != null)
                removeItemActionNotifyListener.actionExecuted(ACTION_REMOVE, position, TransferListItem.this);

        }

    }

    /**
     * On ACTION_DOWN paints the pressed colour on the row layout found in v (findViewById also
     * matches v itself) and remembers it; on any other action such as move, up or cancel it
     * restores the normal colour on the remembered view and on v's layout. Returning false leaves
     * the event unconsumed so click handling still runs.
     */
    class ItemOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                RelativeLayout layout = v.findViewById(R.id.relativeLayout_TransferListItem);
                layout.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor_press));
                previousTouchItemView = v.findViewById(R.id.relativeLayout_TransferListItem);
            } else {
                if (previousTouchItemView != null) {
                    previousTouchItemView.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
                }
                RelativeLayout layout = v.findViewById(R.id.relativeLayout_TransferListItem);
                layout.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
            }
            return false;
        }

    }

    /**
     * Forwards a row click to the current selectedListener, passing this row as the selected item.
     */
    class ItemOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            if (selectedListener != null) {
                selectedListener.notifyItemSelected(TransferListItem.this);
            }

        }

    }
}
