/*
 * Supplies list rows for a collection of QCL_Server entries, binding each server's name, host,
 * username, model image and cloud icon into a ServerListItem view. The mode set by setMode chooses
 * which row layout a new row is inflated from and whether rows get the edit button and the
 * long-click and edit handlers. The three handlers are only stored by their setters and are passed
 * to each row in getView, so they should be set before rows are bound.
 */
package com.zendavel.qmail.serverlogin;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.qmail.R;
import com.lanmetro.base.wrapper.utility.QBW_ServerDisplayHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	public static final int MODE_AUTO_SCAN = 2;
	/**
	 * Defaults to edit mode, so rows show the edit button until setMode changes it; getView reads
	 * it on every bind.
	 */
	private int mMode = MODE_EDIT;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Held by reference, not copied, so getCount and getView see changes the caller makes to the
	 * same list.
	 */
	private ArrayList<QCL_Server> mArrayListServerData;
	private Handler mServerMoreEditNotifyHandler;
	private Handler mClickItemNotifyHandler;
	private Handler mLongClickItemNotifyHandler;

	public ServerListAdapter(Context mContext,
			ArrayList<QCL_Server> arrayListServerData) {
		this.mContext = mContext;
		this.mArrayListServerData = arrayListServerData;
		mInflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setMode(int mode) {
		this.mMode = mode;
	}

	public void setServerMoreEditNotifyHandler(Handler notifyHandler) {
		this.mServerMoreEditNotifyHandler = notifyHandler;
	}

	public void setClickItemNotifyHandler(Handler clickItemNotifyHandler) {
		this.mClickItemNotifyHandler = clickItemNotifyHandler;
	}

	public void setLongClickItemNotifyHandler(
			Handler longClickItemNotifyHandler) {
		this.mLongClickItemNotifyHandler = longClickItemNotifyHandler;
	}

	public int getCount() {
		return mArrayListServerData.size();
	}

	public Object getItem(int position) {
		return mArrayListServerData.get(position);
	}

	public long getItemId(int position) {
		// The row id is the position itself, so an id follows the slot rather than the server.
		return position;
	}

	public View getView(final int mPosition, View convertView, ViewGroup parent) {
		ServerListItem mServerListItem = null;
		QCL_Server mServer;
		// A position at or past the end of the list yields null instead of an exception.
		if (mArrayListServerData.size() <= mPosition)
			return null;
		mServer = mArrayListServerData.get(mPosition);
		// A recycled row is reused with its existing layout; only a new row's layout depends on
		// the mode, and normal mode uses the auto-scan layout.
		if (convertView == null) {
			if (mMode == MODE_EDIT) {
				convertView = mInflater.inflate(R.layout.element_serverlist_item,
						null, false);
			} else {
				convertView = mInflater.inflate(
						R.layout.element_auto_scan_serverlist_item, null,
						false);
			}
		}
		// Both layouts must have a ServerListItem as their root view for this cast to succeed.
		mServerListItem = (ServerListItem) convertView;
		mServerListItem.mPosition = mPosition;
		mServerListItem.setServerData(mServer);
		mServerListItem.setServerName(mServer.getName());
		mServerListItem.setServerHostIP(QCL_BoxServerUtil
				.transferHostNameToIP(mServer.getHost()));
		mServerListItem.setServerUsername(mServer.getUsername());
		// The Qid is cleared on each bind, so a recycled row shows no value from an earlier
		// server.
		mServerListItem.setServerQid("");
		mServerListItem.setClickItemNotifyHandler(mClickItemNotifyHandler);
		if (mMode == MODE_EDIT) {
			mServerListItem.showEditButton(true);
			mServerListItem
					.setLongClickItemNotifyHandler(mLongClickItemNotifyHandler);
			mServerListItem
					.setServerMoreEditNotifyHandler(mServerMoreEditNotifyHandler);
		} else {
			// Normal mode shows the username line, while auto-scan mode hides it.
			if (mMode == MODE_AUTO_SCAN) {
				mServerListItem.setUserNameViewVisibility(View.GONE);
			} else {
				mServerListItem.setUserNameViewVisibility(View.VISIBLE);
			}
			mServerListItem.showEditButton(false);
		}
		int imageID = QBW_ServerDisplayHelper.getImageIdFromModelName(mServer
				.getModelName());
		// Fall back to the display model name when the model name is not recognized
		if (imageID == R.drawable.qbu_ic_nas_unknown) {
			imageID = QBW_ServerDisplayHelper
					.getImageIdFromModelName(mServer.getDisplayModelName());
		}
		mServerListItem.setImageResource(imageID);
		// A belong type of -1 clears the icon by passing 0, 0 selects the owned-device icon, and 1
		// selects the shared-device icon.
		if (mServer.getCloudDeviceBelongType() == -1) {
			mServerListItem.setCloudIconImage(0);
		} else if (mServer.getCloudDeviceBelongType() == 0) {
			mServerListItem.setCloudIconImage(R.drawable.qbu_cloud_mine_nas);
		} else if (mServer.getCloudDeviceBelongType() == 1) {
			mServerListItem.setCloudIconImage(R.drawable.qbu_cloud_share_nas);
		}
		return convertView;
	}
}
