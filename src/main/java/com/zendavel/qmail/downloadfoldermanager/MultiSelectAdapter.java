/*
 * Backs a list or grid of QCL_FileItem rows for folder browsing with optional multi-select. The
 * adapter copies the caller's items into its own list. It also keeps a position-keyed selection
 * map, which the constructor, setData and addData extend with false entries; getView reads that
 * map to tick checkboxes when the pick mode is 1. getView inflates or recycles a row through
 * MultiSelectViewHolder, fills in text and icons, and wires the row's button layout to
 * FolderImageEvent or ImageEvent. Those handlers report the tapped position to an
 * OnFileInfoClickListener. setCurrentPath, setMode and setListViewType take effect on the next
 * rows drawn, because getView reads them each time.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendavel.qmail.GlideApp;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MultiIconUtil;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private Drawable mDrawableListShareFolderItem;
	private Drawable mDrawableListFolderItem;
	private Drawable mDrawableImageFolderItem;
	/**
	 * Selection state per adapter position. In pick mode 1, every position that getView draws
	 * needs an entry here, because the stored Boolean is unboxed there.
	 */
	private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
	private List<QCL_FileItem> mList = null;
	private AbsListView.OnScrollListener mListViewOnScrollListener = new MultiSelectAdapter.ListViewOnScrollListener();
	private int mScrollState = 0;
	/**
	 * Updated by the scroll listener's onScroll and returned by getFirstVisibleItemPosition.
	 */
	private int mFirstViewPosition = 0;
	/**
	 * An empty string or "/" means the root: folder detail buttons are not wired there, and
	 * outside pick mode getView hides the button layout.
	 */
	private String mCurrentPath = "";
	private QCL_Session mSession = null;
	private View.OnClickListener mQsyncFolderOnClickListener = null;
	private View.OnClickListener mOnClickListener = null;
	private boolean mLongClickable = false;
	private boolean mListViewType = true;
	private OnFileInfoClickListener mOnFileInfoClickListener = null;
	private QCL_Server mSelServer;
	private int mPickMode;

	/**
	 * Copies data into a new ArrayList, so later changes to the caller's list are not seen until
	 * setData or addData is called. Positions 0 to size-1 are marked unselected. Folder drawables
	 * load only when a Context is given, and both folder drawables come from the same resource.
	 */
	public MultiSelectAdapter(Context c, QCL_Server server, QCL_Session session, List<QCL_FileItem> data, int listViewTextColor, String[] allCheckExtType, int[] invalidFileArray, int pickMode) {
		this.mDrawableListShareFolderItem = null;
		this.mDrawableListFolderItem = null;
		this.mDrawableImageFolderItem = null;
		this.mContext = c;
		this.mInflater = LayoutInflater.from(c);
		this.mList = new ArrayList(data);
		this.mPickMode = pickMode;
		this.mSelServer = server;
		this.mSession = session;
		this.mIsSelected.clear();

		for(int i = 0; i < data.size(); ++i) {
			this.mIsSelected.put(i, false);
		}

		if (this.mContext != null) {
			this.mDrawableListShareFolderItem = this.mContext.getResources().getDrawable(com.zendavel.qmail.R.drawable.downloadfolder);
			this.mDrawableListFolderItem = this.mContext.getResources().getDrawable(com.zendavel.qmail.R.drawable.downloadfolder);
			this.mDrawableImageFolderItem = this.mContext.getResources().getDrawable(com.zendavel.qmail.R.drawable.icon_view_detail_effect);
		}
	}

	public void setListViewType(boolean listView) {
		this.mListViewType = listView;
	}

	/**
	 * Handles taps on a folder row's button layout. The Integer position tag comes from the
	 * layout's first child. The item is looked up in FileListManagerUtil.getFileList(), not in
	 * this adapter's list, and reported with no drawable and isClickFolderImage set to true.
	 */
	public View.OnClickListener FolderImageEvent = new View.OnClickListener(){
		public void onClick(View v) {
			LinearLayout linearLayout = (LinearLayout)v;
			View view = (MultiSelectAdapter.this.mListViewType ? linearLayout.getChildAt(0) : linearLayout.getChildAt(0));
			int pos = (Integer)view.getTag();
			if (MultiSelectAdapter.this.mOnFileInfoClickListener != null) {
				MultiSelectAdapter.this.mOnFileInfoClickListener.onFileInfoClick(v, true, pos, FileListManagerUtil.getFileList().get(pos), (Drawable)null, MultiSelectAdapter.this.mSelServer, MultiSelectAdapter.this.mSession);
			}

		}
	};
	/**
	 * Handles taps on a file row's button layout. After reading the position tag from the first
	 * child, it walks up the parent chain until an ancestor contains a listImage view. The click
	 * is reported with that view's drawable only when one is showing and a listener is set.
	 */
	public View.OnClickListener ImageEvent = new View.OnClickListener() {
		public void onClick(View v) {
			LinearLayout ll = (LinearLayout)v;
			int pos = (Integer)(MultiSelectAdapter.this.mListViewType ? ll.getChildAt(0) : ll.getChildAt(0)).getTag();
			ImageView imageView = null;

			for(ViewGroup parent = (ViewGroup)v.getParent(); parent != null; parent = (ViewGroup)parent.getParent()) {
				imageView = (ImageView)parent.findViewById(com.zendavel.qmail.R.id.listImage);
				if (imageView != null) {
					break;
				}
			}

			if (imageView != null && imageView.getDrawable() != null && MultiSelectAdapter.this.mOnFileInfoClickListener != null) {
				MultiSelectAdapter.this.mOnFileInfoClickListener.onFileInfoClick(v, false, pos, FileListManagerUtil.getFileList().get(pos), imageView.getDrawable(), MultiSelectAdapter.this.mSelServer, MultiSelectAdapter.this.mSession);
			}

		}
	};
	public int getCount() {
		return this.mList.size();
	}

	public Object getItem(int position) {
		return this.mList.get(position);
	}

	public long getItemId(int position) {
		return (long)position;
	}

	/**
	 * Builds a fresh row through getView with no convertView, so the image is whatever getView set
	 * right away, such as a type icon or a placeholder. The cast expects that drawable to be a
	 * BitmapDrawable.
	 */
	public Bitmap getBitmapAt(int position) {
		MultiSelectViewHolder holder = (MultiSelectViewHolder)this.getView(position, (View)null, (ViewGroup)null).getTag();
		Drawable d = holder.mListImage.getDrawable();
		return ((BitmapDrawable)d).getBitmap();
	}

	/**
	 * Recycles convertView through the holder stored in its tag. Any exception is logged, and the
	 * partly filled view is returned instead of the exception propagating.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			MultiSelectViewHolder holder ;
			if (convertView == null) {
				v = this.mInflater.inflate(this.mListViewType ? R.layout.element_file_list_listview_item : R.layout.element_file_list_gridview_item, (ViewGroup)null);
				holder = new MultiSelectViewHolder();
				holder.cBox = (CheckBox)v.findViewById(com.zendavel.qmail.R.id.multiSelect_cb);
				holder.mItemTitle = (TextView)v.findViewById(com.zendavel.qmail.R.id.ItemTitle);
				holder.mItemText = (TextView)v.findViewById(com.zendavel.qmail.R.id.ItemText);
				holder.mItemSize = (TextView)v.findViewById(com.zendavel.qmail.R.id.ItemSize);
				holder.mItemImage = (ImageView)v.findViewById(com.zendavel.qmail.R.id.ItemImage);
				holder.mListImage = (ImageView)v.findViewById(com.zendavel.qmail.R.id.listImage);
				holder.buttonLayout = (LinearLayout)v.findViewById(com.zendavel.qmail.R.id.ButtonLayout);
				holder.linearLayoutMainInfo = (LinearLayout)v.findViewById(com.zendavel.qmail.R.id.linearLayout_MainInfo);
				holder.linearLayoutSlaveInfo = (LinearLayout)v.findViewById(com.zendavel.qmail.R.id.linearLayout_SlaveInfo);
				v.setTag(holder);
				holder.buttonLayout.setTag(holder);
			} else {
				v = convertView;
				holder = (MultiSelectViewHolder)convertView.getTag();
			}

			// The row-level listener and long-click flag are applied only when a listener was set
			// through setOnClickListener.
			if (this.mOnClickListener != null) {
				v.setOnClickListener(this.mOnClickListener);
				v.setLongClickable(this.mLongClickable);
			}

			holder.mItemTitle.setSelected(true);
			DebugLog.log("position: " + position);
			// The play icon is hidden first so a recycled row never keeps it; it is shown again
			// only for video items.
			View playIcon = v.findViewById(R.id.playIcon);
			if(playIcon!=null )
				playIcon.setVisibility(View.GONE);
			if (this.mList != null && position < this.mList.size()) {
				// ImageEvent and FolderImageEvent read this tag to learn which position was
				// tapped.
				holder.mItemImage.setTag(position);
				QCL_FileItem item = this.mList.get(position);
				if (item != null){

					holder.position = position;
					// Cleared so a recycled row does not keep the previous item's handler; root
					// folders are then left without one.
					holder.buttonLayout.setOnClickListener((View.OnClickListener)null);
					if (playIcon != null && item.getType().equals(FileListManagerUtil.VIDEO_TYPE))
						playIcon.setVisibility(View.VISIBLE);
					if (item.getType().equals(FileListManagerUtil.FOLDER_TYPE)) {
						// Cancels any Glide load still bound to a recycled view, so a late
						// thumbnail cannot replace the folder icon.
						GlideApp.with(this.mContext).clear(holder.mListImage);
						holder.mListImage.setImageDrawable(this.mDrawableListFolderItem);
						// Folder details are only available below the root
						if (!this.mCurrentPath.equals("/") && !this.mCurrentPath.equals("")) {
							holder.mItemImage.setImageResource(R.drawable.icon_view_detail_effect);
							holder.buttonLayout.setOnClickListener(MultiSelectAdapter.this.FolderImageEvent);
						}

						holder.mItemTitle.setText(item.getName());
						holder.mItemText.setText("");
						holder.mItemSize.setText("");
						holder.linearLayoutMainInfo.setVerticalGravity(15);
						holder.linearLayoutSlaveInfo.setVisibility(View.GONE);
					} else {
						holder.mItemTitle.setText(item.getName());
						holder.mItemImage.setImageResource(R.drawable.icon_view_detail_effect);
						holder.mItemText.setText(item.getTime() + "\n");

						// getSize is parsed as a byte count; a null or non-numeric size falls back
						// to "0KB".
						try {
							holder.mItemSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(mContext, Long.parseLong(item.getSize())));
						} catch (Exception e) {
							DebugLog.log(e);
							holder.mItemSize.setText("0KB");
						}

						holder.buttonLayout.setOnClickListener(MultiSelectAdapter.this.ImageEvent);
						// Only the list layout shows the secondary info row again, after a folder
						// row may have hidden it on a recycled view.
						if (this.mListViewType) {
							holder.linearLayoutSlaveInfo.setVisibility(View.VISIBLE);
						}

						// Thumbnails are tried only for photo, audio and video items, and only
						// when SystemConfig.DISPLAY_PHOTO_THUMB is 1; every other file gets a
						// name-based icon.
						if ((FileListManagerUtil.PHOTO_TYPE.equals(item.getType()) || FileListManagerUtil.AUDIO_TYPE.equals(item.getType()) || FileListManagerUtil.VIDEO_TYPE.equals(item.getType()) ) && SystemConfig.DISPLAY_PHOTO_THUMB==1) {
							// For a ToGoBox session the type icon is set first. It is replaced by
							// the item's in-memory thumbnail only for photos that have one.
							if (mSession != null &&  mSession.isToGoBox() ) {
								holder.mListImage.setImageDrawable(FileListManagerUtil.getFileIconDrawable(item.getName(), MultiSelectAdapter.this.mContext));
								if (FileListManagerUtil.PHOTO_TYPE.equals(item.getType()) && item.getThumbnail() != null) {
									holder.mListImage.setImageBitmap(item.getThumbnail());
								}
							} else {
								// Otherwise Glide loads the local file, showing the type icon
								// while loading and on error, with disk caching off but memory
								// caching kept.
								QCL_File f = new QCL_File(this.mContext, item.getPath());
								GlideApp.with(this.mContext)
										.load(f)
										.placeholder(MultiIconUtil.getIconFilterDrawableResId(item))
										.error(MultiIconUtil.getIconFilterDrawableResId(item))
										.diskCacheStrategy(DiskCacheStrategy.NONE)
										.skipMemoryCache(false).into(holder.mListImage);
							}
						} else {
							// Clears any pending Glide request before the static icon is set, so a
							// recycled row's earlier load cannot overwrite it.
							GlideApp.with(this.mContext).clear(holder.mListImage);
							holder.mListImage.setImageDrawable(FileListManagerUtil.getFileIconDrawable(item.getName(), MultiSelectAdapter.this.mContext));
						}
					}
				}
			}

			// Pick mode 1 swaps the button layout for a checkbox that reflects mIsSelected. Any
			// other mode shows the button layout only when mCurrentPath is longer than one
			// character: "/" hides it and "/Download" shows it.
			if (this.mPickMode == 1) {
				holder.cBox.setVisibility(View.VISIBLE);
				holder.buttonLayout.setVisibility(View.GONE);
				holder.cBox.setChecked(this.mIsSelected.get(position));
			} else {
				holder.cBox.setVisibility(View.GONE);
				holder.buttonLayout.setVisibility(this.mCurrentPath != null && this.mCurrentPath.length() > 1 ? View.VISIBLE : View.GONE);
			}

			return v;
		} catch (Exception e) {
			DebugLog.log(e);
			return v;
		}
	}

	/**
	 * Replaces the items while keeping selection flags where the list grows. Going from 3 to 5
	 * items adds false at positions 3 and 4 and leaves 0 to 2 as they were. Going from 5 to 3, or
	 * staying the same size, clears the map and resets positions 0 to 2 to false. A null list is
	 * ignored.
	 */
	public void setData(List<QCL_FileItem> data) {
		if (data != null) {
			if (this.mList != null) {
				if (this.mList.size() < data.size()) {
					int size = this.mList.size();
					for(int i = size; i < data.size(); ++i) {
						this.mIsSelected.put(i, false);
					}
				} else {
					this.mIsSelected.clear();

					for(int i = 0; i < data.size(); ++i) {
						this.mIsSelected.put(i, false);
					}
				}

				// Cleared in place only after the selection map is adjusted, since the growth
				// check above needs the old size.
				this.mList.clear();
			} else {
				this.mList = new ArrayList();
				this.mIsSelected.clear();

				for(int i = 0; i < data.size(); ++i) {
					this.mIsSelected.put(i, false);
				}
			}

			this.mList.addAll(data);

			DebugLog.log("data.size(): " + data.size());
			DebugLog.log("mList.size(): " + this.mList.size());
		}
	}

	/**
	 * Appends items and marks only the new positions unselected; with 10 existing items and 3 new
	 * ones, keys 10, 11 and 12 are added.
	 */
	public void addData(List<QCL_FileItem> data) {
		if (data != null) {
			if (this.mList != null) {
				for(int i = 0; i < data.size(); ++i) {
					// Uses the size before the addAll below, which is why the keys are written
					// first.
					this.mIsSelected.put(this.mList.size() + i, false);
				}
			} else {
				this.mList = new ArrayList();
				this.mIsSelected.clear();

				for(int i = 0; i < data.size(); ++i) {
					this.mIsSelected.put(i, false);
				}
			}

			this.mList.addAll(data);
		}

	}

	public void setCurrentPath(String path) {
		this.mCurrentPath = path;
	}

	public void setQsyncFolderOnclickListener(View.OnClickListener qsyncFolderOnClickListener) {
		this.mQsyncFolderOnClickListener = qsyncFolderOnClickListener;
	}

	public void setMode(int mode) {
		this.mPickMode = mode;
	}

	public AbsListView.OnScrollListener getOnScrollListener() {
		return this.mListViewOnScrollListener;
	}

	public int getFirstVisibleItemPosition() {
		return this.mFirstViewPosition;
	}

	public void updateSessionInfo(QCL_Session session) {
		this.mSession = session;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	public void setItemLongClickable(boolean longClickable) {
		this.mLongClickable = longClickable;
	}

	public static String generateUrl(QCL_Session isSession, QCL_FileItem item) {
		try {
			if (item.isFolderType()) {
				return "file://" + CommonResource.formatDir(item.getPath());
			}
			return "file://" + item.getPath();

		} catch (Exception e) {
			DebugLog.log(e);
			return "";
		}
	}

	public void setOnFileInfoClickListener(OnFileInfoClickListener listener) {
		this.mOnFileInfoClickListener = listener;
	}


	public interface OnFileInfoClickListener {
		public void onFileInfoClick(View clickView, boolean isClickFolderImage, int position, QCL_FileItem item, Drawable clickImageDrawable, QCL_Server server,QCL_Session session);

	}

	/**
	 * Tracks the first visible position for getFirstVisibleItemPosition and records the scroll
	 * state on the adapter.
	 */
	class ListViewOnScrollListener implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;
		private int visibleItemCount = 15;
		private int firstVisibleItem = 0;

		ListViewOnScrollListener() {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			MultiSelectAdapter.this.mFirstViewPosition = firstVisibleItem;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			MultiSelectAdapter.this.mScrollState = scrollState;
			switch (scrollState) {
			// State 0 is idle, where a garbage collection is requested; state 1 is touch
			// scrolling, where the starting first visible position is noted.
			case 0:
				System.gc();
				break;
			case 1:
				this.prevoiusViewFirstPosition = view.getFirstVisiblePosition();
			}

		}

		public int getfirstVisibleItemPosition() {
			return this.firstVisibleItem;
		}
	}
	/**
	 * Writes straight to the map; positions beyond the list are accepted and kept until setData
	 * clears the map.
	 */
	public void setSelected(int position, boolean isSelected) {
		this.mIsSelected.put(position, isSelected);
	}

	/**
	 * Unboxes the stored flag, so the position must already have an entry.
	 */
	public boolean isSelected(int position) {
		return this.mIsSelected.get(position);
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller show up in getView.
	 */
	public Map<Integer, Boolean> getSelected() {
		return this.mIsSelected;
	}
}
