/*
 * Row view for one task, with setters that fill its text fields, icon and progress bar. Child
 * views are looked up lazily: each setter calls init while its own field is still null, and init
 * also wires the remove button to ask the manager to remove the task given by setData. The touch
 * listener swaps the row background between pressed and normal colours.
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

public class BackgroundTaskListItem extends RelativeLayout {

	public ImageView itemImage;

	private TextView textViewNASName;
	private TextView textViewTaskType;
	private TextView textViewFrom;
	private TextView textViewTo;
	private TextView textViewStartTime;
	private TextView textViewStatus;
	private ProgressBar progressBar;
	private int position;
	/**
	 * Layout coloured as pressed on the last ACTION_DOWN, reset on the next other touch event.
	 */
	private View previousTouchItemView;
	/**
	 * Task the remove button acts on; set only through setData.
	 */
	private BackgroundTask task;
	private SelectedListener selectedListener;
	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_REMOVE = 2;
	public static final int ACTION_RETRY = 3;
	public static final int ACTION_OPEN = 4;
	public static final int ACTION_PLAY = 5;

	public BackgroundTaskListItem(Context context) {
		super(context);
	}

	public BackgroundTaskListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackgroundTaskListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each setter calls this while its own field is null, so init can run more than once and each
	 * run attaches a new remove listener; a field whose id is missing from the layout stays null
	 * and its setter then throws.
	 */
	private void init() {
		itemImage = (ImageView) findViewById(R.id.imageView_ListItem_Icon);
		textViewNASName = (TextView) findViewById(R.id.textView_NASName);
		textViewTaskType = (TextView) findViewById(R.id.textView_TaskType);
		textViewFrom = (TextView) findViewById(R.id.textView_From);
		textViewTo = (TextView) findViewById(R.id.textView_To);
		textViewStartTime = (TextView) findViewById(R.id.textView_StartTime);
		textViewStatus = (TextView) findViewById(R.id.textView_Status);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Table of clickable icon ids; only the remove button is handled, and ids not found in the
		// layout are skipped.
		int[] iconButtons = new int[] { R.id.imageview_Remove };
		int iconId = 0 ;
		View iconButton = null;
		
		for (int idx = 0 ; idx < iconButtons.length; idx++){
			iconId = iconButtons[idx];
			iconButton = findViewById(iconId);
			if( iconButton != null) {
				switch (iconId) {
					case R.id.imageview_Remove:
						iconButton.setOnClickListener(new BtnRemoveOnClickListener());
						break;
				}
			}
		}
				
	}
	

	public void setData(BackgroundTask task){
		this.task = task;
	}

	public void setImage(Drawable icon) {
		if (itemImage == null) init();
		itemImage.setImageDrawable(icon);
	}

	public void setNasName(String nasName) {
		if (textViewNASName == null) {
			init();
		}
		textViewNASName.setText(nasName);
	}
	
	public void setTaskType(String taskType) {
		if (textViewTaskType == null) {
			init();
		}
		textViewTaskType.setText(taskType);
	}
	
	public void setFrom(String from) {
		if (textViewFrom == null) {
			init();
		}
		textViewFrom.setText(from);
	}
	
	public void showFrom(boolean show) {
		if (textViewFrom == null) {
			init();
		}
		if(show){
			textViewFrom.setVisibility(View.VISIBLE);
		} else {
			// GONE drops the view from layout, unlike showProgress, which uses INVISIBLE and keeps
			// the bar's space.
			textViewFrom.setVisibility(View.GONE);
		}
	}
	
	public void setTo(String to) {
		if (textViewTo == null) {
			init();
		}
		textViewTo.setText(to);
	}
	
	public void showTo(boolean show) {
		if (textViewTo == null) {
			init();
		}
		if(show){
			textViewTo.setVisibility(View.VISIBLE);
		} else {
			textViewTo.setVisibility(View.GONE);
		}
	}
	
	public void setTextStartTime(String startTime) {
		if (textViewStartTime == null) {
			init();
		}
		textViewStartTime.setText(startTime);
	}
		
	public void setTextStatus(String status) {
		if (textViewStatus == null) {
			init();
		}
		textViewStatus.setText(status);
	}

	public void showProgress(boolean show) {
		if (progressBar == null) {
			init();
		}
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	public void setProgress(int progress) {
		if (progressBar == null) {
			init();
		}
		progressBar.setProgress(progress);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setSelectedListener(SelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}
	
	/**
	 * Highlights the row on ACTION_DOWN and restores the normal colour on any other action,
	 * including MOVE, so the highlight clears as soon as the finger moves.
	 */
	class ItemOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View iconButtonLayout, MotionEvent event) {

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	
					((RelativeLayout) iconButtonLayout.findViewById(R.id.relativeLayout_TransferListItem))
							.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor_press));
					previousTouchItemView = iconButtonLayout.findViewById(R.id.relativeLayout_TransferListItem);
				break;
				default:
					if (previousTouchItemView != null) {
						// Resets the view saved at the last press as well as the one under this
						// event, in case they differ.
						previousTouchItemView.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
					}
					((RelativeLayout) iconButtonLayout.findViewById(R.id.relativeLayout_TransferListItem))
							.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
				break;
			}

			// Returning false leaves the event to the view's own handling, so clicks still fire.
			return false;
		}

	}
	
	class BtnRemoveOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The manager drops the task, cancels it on its operate pool and notifies listeners.
			BackgroundTaskManager.getInstance().remove(task);
		}
	}

}
