/*
 * Binds a file row in a QBU_FolderView, showing the item's size as readable text and its time
 * beneath it.
 */
package com.zendavel.qmail.uicomponent;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

public class ListViewFileHolder extends QBU_FolderView.FileHolder{
	/**
	 * Static, so one context serves every holder; setContext must be called before rows bind,
	 * because size formatting uses it.
	 */
	private static Context mContext = null;
	public TextView mDuration = null;
	public TextView mSize = null;
	public ListViewFileHolder(View view) {
		super(view);
		mSize = (TextView)view.findViewById(R.id.qbu_base_item_media_size_info);
		mDuration = (TextView)view.findViewById(R.id.qbu_base_item_media_time_info);

	}
	
	public static void setContext(Context context){
		mContext = context;
	}

	@Override
	public void extraDataBind(Object data) {
		if(data != null){
			QCL_FileItem photoFile = (QCL_FileItem)data;
			if (photoFile != null) {
				try{
					// The size is stored as a string and parsed as a long; if it is null or
					// non-numeric, or formatting fails, the label shows "0KB".
					mSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(mContext, Long.parseLong(photoFile.getSize())));
				}catch(Exception e){
					DebugLog.log(e);
					mSize.setText("0KB");
				}

				if(mDuration != null){
					// A newline is appended after the time text.
					mDuration.setText(photoFile.getTime() + "\n");
				}
			}
		}
	}
}
