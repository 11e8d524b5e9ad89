/*
 * List adapter holding its own copy of the task list and handing each row's drawing to that task's
 * item drawer. setData replaces the copy; the caller must then call notifyDataSetChanged, as the
 * activity does.
 */
package com.zendavel.qmail.transferstatus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.qmail.R;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class BackgroundTaskListItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	ArrayList<BackgroundTask> mTasks = new ArrayList<BackgroundTask>();
	Context mContext;

	public BackgroundTaskListItemAdapter(Context context, ArrayList<BackgroundTask> taskList) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Copies the elements, so later changes to the caller's list don't show until setData.
		mTasks.addAll(taskList);
		DebugLog.log("this.mTasks.size(): "+this.mTasks.size());
	}
	
	public void setData(ArrayList<BackgroundTask> taskList) {
		mTasks.clear();
		mTasks.addAll(taskList);
	}

	@Override
	public int getCount() {
		return mTasks.size();
	}

	@Override
	public Object getItem(int position) {
		return mTasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as id, so ids are not stable across refreshes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated without a parent; recycled views come back as convertView and the drawer
			// refills them.
			convertView = mInflater.inflate(R.layout.element_background_task_list_item, null, false);
		}
		
		// A position beyond the current copy gets the view back unfilled instead of throwing.
		if (position < mTasks.size()) {
			// get the item drawer
			BackgroundTaskItemDrawer drawer = mTasks.get(position).getItemDrawer();
			// attach context and view to the drawer
			drawer.setContext(mContext);
			// The list shows the view the drawer returns, not necessarily convertView.
			drawer.setView(convertView);
			// draw content
			return drawer.draw();
		}

		return convertView;
	}
}
