/*
 * Holds the child views of one file row so getView can reuse a recycled row without new lookups.
 * It adds layout, image and text references to the inherited checkbox, and its own position field
 * hides the inherited one.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MultiSelectViewHolder extends ViewHolder {
	public RelativeLayout listViewItemLayout;
	public LinearLayout buttonLayout;
	public ImageView mListImage;
	public TextView mItemTitle;
	public TextView mItemText;
	public TextView mItemSize;
	public ImageView mItemImage;
	public int position;
	public LinearLayout linearLayoutMainInfo;
	public LinearLayout linearLayoutSlaveInfo;
	public boolean mIsSelected;
	public View playIconView;

	public MultiSelectViewHolder() {
	}
}
