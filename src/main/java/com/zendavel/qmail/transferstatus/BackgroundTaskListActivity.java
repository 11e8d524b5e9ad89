/*
 * Screen listing every task the task manager holds, with a total count line. On resume it
 * registers itself as a status listener and starts polling. On pause it unregisters and asks
 * polling to stop. Listener callbacks may arrive on the manager's executor threads, so each one
 * posts a runnable to the main thread that fetches a fresh copy of the list, pushes it into the
 * adapter and rewrites the total.
 */
package com.zendavel.qmail.transferstatus;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.commonbase.BaseActionBarActivity;

import java.util.ArrayList;

public class BackgroundTaskListActivity extends BaseActionBarActivity implements StatusUpdateListener{

	private ListView mListView = null;
	private BackgroundTaskListItemAdapter mAdapter = null;
	private BackgroundTaskManager mBackgroundTaskManager;
	private ArrayList<BackgroundTask> mTaskList = null;
	private TextView mTextViewTotal = null;
	private Handler mMainThreadHandler = new Handler();
	private View.OnClickListener backEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Routes the button through onKeyDown with a null event; if that throws
			// NullPointerException the activity simply finishes.
			try {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);		
			} catch(NullPointerException e) {
				finish();
			}
	    } 
	};

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);

		mListView = (ListView) findViewById(R.id.listView_commonlist);

		// for total count
		mTextViewTotal = (TextView) findViewById(R.id.textView_Total);

		mBackgroundTaskManager = BackgroundTaskManager.getInstance();
		// get task list
		mTaskList = mBackgroundTaskManager.getTaskList();
		// getTaskList returns a copy, so later changes in the manager reach the adapter only
		// through the update runnable.
		mAdapter = new BackgroundTaskListItemAdapter(this, mTaskList);
		mListView.setAdapter(mAdapter);
		
		// update total count
		String totalStatus = getString(R.string.str_total_task) + getString(R.string.comma)
				+ String.valueOf(mBackgroundTaskManager.getTotalTaskCount());
		mTextViewTotal.setText(totalStatus);
		
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.qbu_background_task);
		}

		return true;
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_background_task_list;

	}
	
	@Override
	protected boolean processBackPressed(){
		return false;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering before starting updates lets the first query results reach this screen.
		mBackgroundTaskManager.setStatusUpdateListener(this, true);
		mBackgroundTaskManager.startUpdateStatus();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering must come first, because stopUpdateStatus returns early while any listener
		// is still registered.
		mBackgroundTaskManager.setStatusUpdateListener(this, false);
		mBackgroundTaskManager.stopUpdateStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUpdate(BackgroundTask task) {
		// Ignores which task changed and posts a full refresh, since this may run on an executor
		// thread and views must be touched on the main thread.
		mMainThreadHandler.post(updateUiTaskListRunnable);
	}
	
	private Runnable updateUiTaskListRunnable = new Runnable() {

		@Override
		public void run() {

			// update list
			mTaskList = mBackgroundTaskManager.getTaskList();
			mAdapter.setData(mTaskList);
			mAdapter.notifyDataSetChanged();

			// update total count
			String totalStatus = getString(R.string.str_total_task) + getString(R.string.comma)
					+ String.valueOf(mBackgroundTaskManager.getTotalTaskCount());
			mTextViewTotal.setText(totalStatus);

		}
	};
	

	
}
