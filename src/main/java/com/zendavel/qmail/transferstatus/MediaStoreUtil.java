/*
 * Reads MediaStore rows through the context's ContentResolver: one method returns the largest _ID
 * under a collection URI, the other appends an id to the same URI and returns that row's DATA
 * column. Failures are logged through DebugLog and give -1 or an empty string, as does a missing
 * row, and each cursor is closed in finally.
 */
package com.zendavel.qmail.transferstatus;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmetro.debugtools.DebugLog;

public class MediaStoreUtil {
	public static int getLatestMediaRecordId(Context context, Uri targetUri){
		int targetId = -1;
		Cursor cursor = null;
		try{
			ContentResolver resolver = context.getContentResolver();
			final String[] DATABASE_COLUMNS = new String[] { MediaStore.MediaColumns._ID };
			// Sorting by _ID descending puts the largest id on the first row; an empty collection
			// leaves targetId at -1.
			cursor = resolver.query(targetUri, DATABASE_COLUMNS, null, null, MediaStore.MediaColumns._ID + " DESC");
			if(cursor != null && cursor.moveToFirst()){
				targetId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
		finally{
			if(cursor != null)
				cursor.close();
		}
		return targetId;
	}
	
	public static String getFilePathById(Context context, Uri targetUri, int targetId){
		String filePath = "";
		Cursor cursor = null;
		try{
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ContentUris.withAppendedId(targetUri, targetId), 
										new String[] { MediaStore.MediaColumns._ID, 
														MediaStore.MediaColumns.DATA }, 
										null, 
										null, 
										null);
			if(cursor != null && cursor.moveToFirst()){
				filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			}
		}catch(Exception e){
			DebugLog.log(e);
			return "";
		}
		finally{
			if(cursor != null)
				cursor.close();
		}
		return filePath;
	}
	
	
}
