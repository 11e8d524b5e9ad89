/*
 * Binds a folder row in a QBU_FolderView, finding the title view once and setting its text to
 * black whenever an item is bound.
 */
package com.zendavel.qmail.uicomponent;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.datastruct.QCL_FileItem;

public class FolderViewFileHolder extends QBU_FolderView.FolderHolder{
	public TextView mTitle = null;
	public FolderViewFileHolder(View view) {
		super(view);
		mTitle = (TextView)view.findViewById(R.id.qbu_base_item_tittle);
	}

	@Override
	public void extraDataBind(Object data) {
		if(data != null){
			// The cast throws if the bound data is not a QCL_FileItem; the later null check cannot
			// fail once data is non-null.
			QCL_FileItem fileItem = (QCL_FileItem) data;
			if (fileItem != null) {
			    if (mTitle != null) {
			       mTitle.setTextColor(Color.BLACK);
			    }
			}
		}
	}
}
