/*
 * Maps a file's extension, and failing that its type string, to an icon. The int methods all lead
 * into getIconResIdByExtension, and the one-line wrappers return exactly what it returns.
 * getIconFilterDrawable follows its own, slightly different rules and returns Drawable objects
 * that are loaded once and then kept in static fields for later callers.
 */
package com.zendavel.qmail.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qmail.R;
import com.lanmetro.common.library.datastruct.QCL_FileItem;

public class MultiIconUtil {
	/**
	 * Caches filled lazily, one per icon category; after the first load the same instance is
	 * returned to every caller, so a change one caller makes to it is seen by all.
	 */
	private static Drawable mDocDrawable;
	private static Drawable mXlsDrawable; 
	private static Drawable mPdfDrawable;
	private static Drawable mPptDrawable;
	private static Drawable mUndefinedDrawable;
	private static Drawable mHtmlDrawable;
	private static Drawable mTxtDrawable;
	private static Drawable mZipDrawable;
	private static Drawable mSubtitleDrawable;
	private static Drawable mPhotoDrawable;
	private static Drawable mAudioDrawable;
	private static Drawable mVideoDrawable;
	/**
	 * Folder icon ids exposed to callers; the mapping methods below return the resource directly
	 * and do not read these fields.
	 */
	public static int ICON_FOLDER = R.drawable.qbu_ic_filetype_folder;
	public static int ICON_FOLDER_QSYNC = R.drawable.qbu_ic_filetype_qsyncfolder;

	public static int getIconResIdByFileItem(QCL_FileItem item){
		// The extension is lowercased here and again inside the callee, so mixed-case input such
		// as "PDF" still matches.
		return getIconResIdByExtension(item.getExtention().toLowerCase(), item.getType());
	}
	/**
	 * A listed extension wins over the type, so "docx" gives the Word icon whatever the type is.
	 * The type is tested only when no listed extension matches and the type is non-empty, using
	 * contains, in the order photo, audio, video, folder, archive, subtitle. Example: "mp3" with a
	 * type containing AUDIO_TYPE gives the audio icon, and "mp3" with a null type gives the
	 * unknown icon.
	 */
	public static int getIconResIdByExtension(String extension, String type) {
		if (extension.toLowerCase().equals("doc")|| extension.toLowerCase().equals("docx")) {
			return R.drawable.qbu_ic_filetype_word;
		}
		 else if (extension.toLowerCase().equals("xls") || extension.toLowerCase().equals("xlsx")) {
			return R.drawable.qbu_ic_filetype_excel;
		} else if (extension.toLowerCase().equals("pdf")) {
			return R.drawable.qbu_ic_filetype_pdf;
		}else if (extension.toLowerCase().equals("ppt")||extension.toLowerCase().equals("pptx")) {
			return R.drawable.qbu_ic_filetype_ppt;
		}else if (extension.toLowerCase().equals("html")) {
			return R.drawable.qbu_ic_filetype_html;
		} else if (extension.toLowerCase().equals("txt")) {
			return R.drawable.qbu_ic_filetype_text;
		}else if (extension.toLowerCase().equals("iso")) {
			return R.drawable.qbu_ic_filetype_iso;
		}else if (extension.toLowerCase().equals("rtf")) {
			return R.drawable.qbu_ic_filetype_rtf;
		}else if (extension.toLowerCase().equals("swf")) {
			return R.drawable.qbu_ic_filetype_swf;
		} else if(type != null && !type.equals("")){
			if(type.contains(CommonResource.PHOTO_TYPE)){
				return R.drawable.qbu_ic_filetype_image;
			}else if(type.contains(CommonResource.AUDIO_TYPE)){
				return R.drawable.qbu_ic_filetype_audio;
			}else if(type.contains(CommonResource.VIDEO_TYPE)){
				return R.drawable.qbu_ic_filetype_video;
			}else if(type.contains(CommonResource.FOLDER_TYPE)){
				return R.drawable.qbu_ic_filetype_folder;
			}else if(type.contains(CommonResource.ARCHIVE_TYPE)){
				return R.drawable.qbu_ic_filetype_zip;
			}else if(type.contains(CommonResource.SUBTITLE_TYPE)){
				return R.drawable.ico_file_subtitle;
			}else{
				return R.drawable.qbu_ic_filetype_unknow;
			}
		}
		return R.drawable.qbu_ic_filetype_unknow;
	}
	/**
	 * A null type means only the extension list can pick an icon.
	 */
	public static int iconFilterByExtension(String extension) {
		return getIconResIdByExtension(extension,null);
	}
	/**
	 * This method and the next three are aliases of getIconResIdByFileItem and give identical
	 * results.
	 */
	public static int iconLargefilter(QCL_FileItem item) {
		return getIconResIdByFileItem(item);
	}
	public static int iconfilter(QCL_FileItem item) {
		return getIconResIdByFileItem(item);
	}
	
	public static int getIconFilterResId(QCL_FileItem file){
		return getIconResIdByFileItem(file);
	}
	public static int getIconFilterDrawableResId(QCL_FileItem file){
		return getIconResIdByFileItem(file);
	}
	
	public static int iconFilterByExtension(String extension,String type) {
		return getIconResIdByExtension(extension,type);
	}

	/**
	 * Unlike the id lookup, this method matches "htm", "zip" and "7z" by extension and has no iso,
	 * rtf, swf or folder cases. It compares the type by exact equality rather than substring. The
	 * context is used only the first time a category is requested.
	 */
	public static Drawable getIconFilterDrawable(QCL_FileItem file, Context context){
		String fileExtension = file.getExtention();
		fileExtension = fileExtension.toLowerCase();
		if (fileExtension.toLowerCase().equals("doc") || fileExtension.toLowerCase().equals("docx")){
			if(mDocDrawable == null){
				mDocDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_word);
			}
			return mDocDrawable;
		}else if (fileExtension.toLowerCase().equals("xls") || fileExtension.toLowerCase().equals("xlsx")) {			
			if(mXlsDrawable == null){
				mXlsDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_excel);
			}
			return mXlsDrawable;
		}else if (fileExtension.toLowerCase().equals("htm") || fileExtension.toLowerCase().equals("html")) {
			if(mHtmlDrawable == null){
				mHtmlDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_html);
			}
			return mHtmlDrawable;
		} else if (fileExtension.toLowerCase().equals("pdf")) {
			if(mPdfDrawable == null){
				mPdfDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_pdf);
			}
			return mPdfDrawable;
		} else if (fileExtension.toLowerCase().equals("ppt")||fileExtension.toLowerCase().equals("pptx")) {			
			if(mPptDrawable == null){
				mPptDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_ppt);
			}			
			return mPptDrawable;
		}  else if (fileExtension.toLowerCase().equals("txt")) {
			if(mTxtDrawable == null){
				mTxtDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_text);
			}
			return mTxtDrawable;
		} else if (fileExtension.toLowerCase().equals("zip") || fileExtension.toLowerCase().equals("7z")) {			
			if(mZipDrawable == null){
				mZipDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_zip);
			}			
			return mZipDrawable;
		} else if(CommonResource.PHOTO_TYPE.equals(file.getType())){
			if(mPhotoDrawable==null){
				mPhotoDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_image);
			}
			return mPhotoDrawable;
		} else if(CommonResource.AUDIO_TYPE.equals(file.getType())){
			if(mAudioDrawable==null){
				mAudioDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_audio);
			}
			return mAudioDrawable;
		}else if(CommonResource.VIDEO_TYPE.equals(file.getType())){
			if(mVideoDrawable==null){
				mVideoDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_video);
			}			
			return mVideoDrawable;
		}else if(CommonResource.SUBTITLE_TYPE_LIST.get(fileExtension.toLowerCase())!=null){
			if(mSubtitleDrawable == null){
				mSubtitleDrawable =   context.getResources().getDrawable(R.drawable.ico_file_subtitle);
			}	
			return mSubtitleDrawable;
		}else{
			if(mUndefinedDrawable == null){
				mUndefinedDrawable =   context.getResources().getDrawable(R.drawable.qbu_ic_filetype_unknow);
			}
			return mUndefinedDrawable;
		}
		
	}
}
