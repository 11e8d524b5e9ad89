/*
 * Base row holder with a position, a path, a checkbox and three action-button views that
 * subclasses inherit.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.view.View;
import android.widget.CheckBox;

public class ViewHolder {
	public int position;
	public String mPath;
	public CheckBox cBox;
	public View mbuttonCopy;
	public View mbuttonEmail;
	public View mbuttonDelete;

	public ViewHolder() {
	}
}
