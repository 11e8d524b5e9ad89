/*
 * Static helpers for the app's local files: sorting file names into categories and icons, turning
 * folder contents into QCL_FileItem records, opening a file with an ACTION_VIEW intent, formatting
 * byte counts, and checking the download folder and the mail cache against size limits. Each size
 * limit is stored as an index into the limit_value resource array. That index lives under
 * "folder_size" in filelist_manager_preferences for downloads and under "mail_cache_size_index" in
 * qmail_preferences for the cache. The limit is compared directly with StatFs byte counts, and 0
 * means no limit. The checks combine that limit, the free space StatFs reports and the folder size
 * from FileSizeConvert. The class also keeps process-wide static state: a current file list, a
 * folder path built from segments, and a MIME table parsed once.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zendavel.qmail.R;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.openintents.filemanager.util.MimeTypeParser;
import org.openintents.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class FileListManagerUtil {
    /**
     * Prefix put in front of the metadata lines that getID3Info logs.
     */
    private static String TAG = "FileListManagerUtil - ";

    /**
     * Category strings stored as a QCL_FileItem's type. iconfilter matches them with contains(),
     * and getFileListInFolder uses FOLDER_TYPE for directories. They are public and not final, so
     * reassigning one changes classification for every caller.
     */
    public static String FOLDER_TYPE = "Folder";
    public static String MUSIC_TYPE = "music";
    public static String AUDIO_TYPE = "audio";
    public static String PHOTO_TYPE = "image";
    public static String VIDEO_TYPE = "video";
    public static String DOCUMENT_TYPE = "document";
    public static String ARCHIVE_TYPE = "archive";
    public static String SUBTITLE_TYPE = "text";

    /**
     * Lookup tables keyed by lower-case extension with no dot. filterType and iconfilter only test
     * whether a key is present; the value is the category string. HashMap lookups are
     * case-sensitive, so "JPG" misses unless the caller lower-cases it first.
     */
    public static HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> DOCUMENT_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> ARCHIVE_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> SUBTITLE_TYPE_LIST = new HashMap<String, String>();
    /**
     * Lower-case extension strings with no leading dot.
     */
    public static final String FILE_MIMETYPE_JPEG= "jpeg";
    public static final String FILE_MIMETYPE_PDF = "pdf";
    public static final String FILE_MIMETYPE_MP3 = "mp3";
    public static final String FILE_MIMETYPE_MP4 = "mp4";
    public static final String FILE_MIMETYPE_DOC = "doc";
    public static final String FILE_MIMETYPE_DOCX = "docx";
    public static final String FILE_MIMETYPE_PPT = "ppt";
    public static final String FILE_MIMETYPE_PPTX = "pptx";
    public static final String FILE_MIMETYPE_PNG = "png";
    public static final String FILE_MIMETYPE_TXT = "txt";
    public static final String FILE_MIMETYPE_CSV = "csv";
    public static final String FILE_MIMETYPE_XLS = "xls";
    public static final String FILE_MIMETYPE_HTML = "html";
    public static final String FILE_MIMETYPE_RTF = "rtf";
    /**
     * Fills the extension tables when the class loads, so they are complete before any static
     * method classifies a file. filterType never reads the archive and subtitle tables, so "zip"
     * still gets the type "". The subtitle table only affects the icon that iconfilter picks.
     */
    static
    {

        AUDIO_TYPE_LIST.put("mp3",AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("m4a",AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("aac",AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("wav",AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("flac",AUDIO_TYPE);

        PHOTO_TYPE_LIST.put("jpg",PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("jpeg",PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("png",PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("gif",PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("bmp",PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("webp",PHOTO_TYPE);


        VIDEO_TYPE_LIST.put("3gp",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mp4",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("avi",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mpg",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mpeg",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("ts",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m2ts",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("wmv",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("divx",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mov",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mkv",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("flv",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("rm",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("rmvb",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("vob",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m4v",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("asf",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("trp",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m1v",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m2t",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mts",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mod",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("tod",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m2v",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("tp",VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("rmp4",VIDEO_TYPE);

        DOCUMENT_TYPE_LIST.put("txt", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("doc", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("docx", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("xls", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("xlsx", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("pdf", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("htm", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("html", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("ppt", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("pptx", DOCUMENT_TYPE);

        ARCHIVE_TYPE_LIST.put("7z", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("gzip", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("gz", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("zip", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("bzip2", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("bz2", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("tar", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("rar", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("tgz", ARCHIVE_TYPE);

        SUBTITLE_TYPE_LIST.put("sub", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("sst", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("son", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("srt", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("ssa", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("ass", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("smi", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("psb", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("pjs", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("stl", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("tts", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("vsf", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("zeg", SUBTITLE_TYPE);

        DebugLog.log("com.zendavel.qfilehd.activity.welcomepage.common.CommonResource has been initialized!!!");
    }

    /**
     * Parsed MIME table. It stays null until the first successful getMimeTypes call and is reused
     * after that.
     */
    private static MimeTypes mimeTypes = null;
    /**
     * These two fields hold the exact references handed to the setters, with no copy. Every caller
     * shares the same list and path objects, and changes made through any reference show up for
     * all of them.
     */
    private static LinkedList<String> currentFolderPath = null;
    private static ArrayList<QCL_FileItem> fileList = null;
    public static boolean SUPPORT_ACTION_HOME_KEY_TO_FINISH = true;


    public static void setFileList(ArrayList<QCL_FileItem> list)
    {
        fileList = list;
    }
    public static ArrayList<QCL_FileItem> getFileList()
    {
        return fileList;
    }
    public static void setCurrentFolderPath(LinkedList<String> currentPath)
    {
        currentFolderPath = currentPath;
    }
    /**
     * Joins the segments exactly as stored and adds no separator. For example, ["/sdcard/",
     * "Download/"] gives "/sdcard/Download/". A null list gives "".
     */
    public static String getCurrentFolderPath()
    {
        String path = "";
        if(currentFolderPath != null)
        {
            for(String folder : currentFolderPath)
            {
                path = path + folder;
            }
        }
        return path;
    }
    /**
     * A null file yields null instead of a Uri.
     */
    public static Uri getUri(File f)
    {
        if (f!=null)
        {
            Uri uri = Uri.fromFile(f);
            return uri;
        }
        return null;
    }
	/**
	 * Adds a "/" only when the folder does not already end with one. So "/a" + "b" and "/a/" + "b"
	 * both give "/a/b". A null folderLocation throws at endsWith.
	 */
	public static File getFile(String folderLocation, String fileName)
	{
        String seperator = "/";
        if(folderLocation.endsWith(seperator))
            seperator = "";
        return new File(folderLocation + seperator + fileName);
	}
	
	/**
	 * Uses the directory's absolute path, so a relative directory is resolved against the process
	 * working directory before joining.
	 */
	public static File getFile(File directory, String fileName)
	{
		return getFile(directory.getAbsolutePath(), fileName); 
	}

    /**
     * Both deprecated wrappers delegate to QBW_ChooseFolderWithPermission and pass null as the
     * second argument.
     */
    @Deprecated
    public static String getDefaultDownloadPath(Context context){
        return QBW_ChooseFolderWithPermission.getDefaultDownloadPath(context, null);
    }

    @Deprecated
    public static String getDownloadPath(Context context){
        return QBW_ChooseFolderWithPermission.getDownloadPath(context, null);
    }

    /**
     * When "download_folder_path" was never written, the stored default equals the computed
     * default, so the method returns true. Otherwise it compares the stored string with the
     * default character for character, so a trailing "/" on only one side makes them differ.
     */
    public static boolean isSetToDefaultDownloadPath(Context context)
    {
        String originalDefaultPath = FileListManagerUtil.getDefaultDownloadPath(context);
        SharedPreferences prefs = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        String path = prefs.getString("download_folder_path", originalDefaultPath);
        return path.compareTo(originalDefaultPath)==0;
    }

    /**
     * Same check as the four-argument version, with the out-of-space toast turned on.
     */
    public static boolean checkDownloadFolderHasAvailableSize(final Context context,
                                                              final String name,
                                                              long adjustSize)
    {
        return checkDownloadFolderHasAvailableSize(context, name, adjustSize, true);
    }
    
    /**
     * Returns false and can post a toast when the file about to be saved does not fit. It returns
     * true when it fits, and also when anything throws, because the catch only logs. name is put
     * in front of the out-of-space message; null becomes an empty prefix.
     */
    public static boolean checkDownloadFolderHasAvailableSize(final Context context,
            final String name,
            long adjustSize,
            boolean showToast)
    {
        try
        {
            File file = new File(getDownloadPath(context));
            SharedPreferences prefs = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
            // The stored index picks an entry in limit_value, which is parsed as a long. An index
            // outside the array throws, and the method then returns true through the outer catch.
            int folderSize = prefs.getInt("folder_size", 0);
            long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[folderSize]);
            if(file.exists())
            {
                StatFs stat = new StatFs(file.getPath());
                // Both StatFs values are ints, so each is cast before multiplying. For example,
                // 4096 bytes per block times 1,000,000 blocks is 4,096,000,000, which would
                // overflow an int.
                @SuppressWarnings("deprecation")
                long availSize = (long)stat.getBlockSize() * (long) stat.getAvailableBlocks();
                // With a limit set, availSize becomes min(limit, free space). Example: a 500 MB
                // limit with 2 GB free gives 500 MB.
                if(configavailable!=0)
                    availSize = configavailable<availSize?configavailable:availSize;
                long pathSize = 0;
                try
                {
                    // When the folder size cannot be read, pathSize stays 0 and the check goes on
                    // as if the folder were empty.
                    pathSize = FileSizeConvert.getFileSize(file);
                }catch (Exception e) {
                    DebugLog.log(e);
                }
                String redundantName = "";
                if(name!=null)
                    redundantName = name;
                // Because availSize was capped above, configavailable <= availSize holds exactly
                // when the limit is no larger than the free space. Then the folder's current size
                // counts against the limit. Otherwise only the free space matters.
                if(configavailable!=0)
                {
                    if(configavailable<=availSize)
                    {
                        // Example: limit 500 MB, folder already 450 MB, new file 100 MB. 550 >
                        // 500, so the method returns false.
                        if( pathSize + adjustSize > availSize )
                        {
                            if(showToast)
                            {
                                final String strName = redundantName ;
                                // The toast is posted to the main looper, so this method can be
                                // called from a worker thread. The return value does not wait for
                                // the toast.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, strName + " "+context.getString(R.string.out_of_space), Toast.LENGTH_SHORT).show();
                                            }
                                        } );
                            }
                            return false;
                        }
                    }else{
                        // Here the free space is below the limit and availSize holds the free
                        // space. The folder's own size is ignored and only the new file must fit.
                        if( adjustSize > availSize)
                        {
                            if(showToast)
                            {
                                final String strName = redundantName ;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, strName + " "+context.getString(R.string.out_of_space), Toast.LENGTH_SHORT).show();
                                    }
                                } );
                            }
                            return false;
                        }
                    }
                }else{
                    // With no limit, the only test is whether the new file fits in the free space.
                    if( adjustSize > availSize)
                    {
                        if(showToast)
                        {
                            final String strName = redundantName ;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, strName + " "+context.getString(R.string.out_of_space), Toast.LENGTH_SHORT).show();
                                        }
                                    } );
                        }
                        return false;
                    }
                }
            }else{
                // A missing download folder counts as no storage: a different toast and a result
                // of false.
                if(showToast)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(context, context.getString(R.string.no_available_storage), Toast.LENGTH_SHORT).show();
                                }
                            } );
                }
                return false;
            }
        }catch (Exception e) {
            // Any exception from resources, StatFs or parsing lands here and gives true, so a
            // failed check lets the caller go ahead.
            DebugLog.log(e);
        }
        return true;
    }

    /**
     * Like the size-limit part of the check above, but the caller passes the limit index instead
     * of it being read from preferences. The used size comes from getFileListSize. A missing
     * folder, a bad index or a size error all end in true.
     */
    public static boolean downloadFolderUsedSizeLessThanLimitedValue(Context context, long adjustSize, int folderSize)
    {
        try
        {
            File file = new File(getDownloadPath(context));
            if(file.exists())
            {
                long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[folderSize]);
                StatFs stat = new StatFs(file.getPath());
                long blockSize = (long)stat.getBlockSize();
                long totalBlocks = (long) stat.getAvailableBlocks();
                long totalSpace = blockSize*totalBlocks;
                long pathSize = 0;
                pathSize = FileSizeConvert.getFileListSize(file);
                // False only when a limit is set and used plus incoming bytes exceed it. Example:
                // limit 500, used 480, adjust 30 gives 510, so false.
                if(adjustSize + pathSize > configavailable && configavailable!=0)
                {
                    DebugLog.log("adjustSize: "+adjustSize+", pathSize: "+pathSize+", configavailable: "+configavailable);
                    return false;
                }
            }
        }catch (Exception e) {
            DebugLog.log(e);
        }
        return true;
    }

    /**
     * Applies the download-folder limit from preferences to any file or folder. A null or missing
     * target gives true. If the size cannot be read, it counts as 0, so only adjustSize is
     * compared with the limit.
     */
    public static boolean checkFolderUsedSizeLessThanLimitedValue(Context context, long adjustSize, File targetFile)
    {
        try
        {
            if(targetFile!=null&&targetFile.exists())
            {
                SharedPreferences prefs = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
                int folderSize = prefs.getInt("folder_size", 0);
                long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[folderSize]);
                long pathSize = 0;
                try
                {
                    pathSize = FileSizeConvert.getFileListSize(targetFile);
                }catch (Exception e) {
                    DebugLog.log(e);
                }
                if(adjustSize + pathSize > configavailable && configavailable!=0)
                {
                    DebugLog.log("adjustSize: "+adjustSize+", pathSize: "+pathSize+", configavailable: "+configavailable);
                    return false;
                }
            }
        }catch (Exception e) {
            DebugLog.log(e);
        }
        return true;
    }

    /**
     *
     * @param context
     * @param adjustSize : the size of file you would save in this folder;
     * @return 0:the size of file can be saved; 1:not enough size to store the file(less than the limited value); 2:the system available size is less than the limited value; 3:no available space on the storage;
     */
	public static int checkDownloadFolderAvailableSize(Context context, long adjustSize)
	{
            // Unlike the boolean checks, there is no outer catch, so parse, index and StatFs
            // errors reach the caller. A missing download folder returns 0. The tests run in the
            // order 3, 1, 2.
            File file = new File(getDownloadPath(context));
            if(file.exists())
            {
                SharedPreferences prefs = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
                int folderSize = prefs.getInt("folder_size", 0);
                long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[folderSize]);
                StatFs stat = new StatFs(file.getPath());
                // Free bytes: the block size times the available-block count, both widened to long
                // before multiplying.
                long blockSize = (long)stat.getBlockSize();
                long totalBlocks = (long) stat.getAvailableBlocks();
                long totalSpace = blockSize*totalBlocks;
                long pathSize = 0;
                try
                {
                    pathSize = FileSizeConvert.getFileListSize(file);
                }catch (Exception e) {
                    DebugLog.log(e);
                }
                // Zero free bytes wins over every limit test.
                if(totalSpace==0)
                    return 3;
                // Example: limit 500 MB, free 300 MB, used 100 MB, adjust 50 MB. The sum is 150,
                // which is under 500, but free space is below the limit, so the result is 2. With
                // used 480 MB the sum is 530, so the result is 1 first.
                if(adjustSize + pathSize > configavailable && configavailable!=0)
                {
                    DebugLog.log("adjustSize: "+adjustSize+", pathSize: "+pathSize+", configavailable: "+configavailable);
                    return 1;
                }
                else if(totalSpace<configavailable&&configavailable!=0)
                    return 2;
            }
        return 0;
    }
    /**
     * Reads the limit index through getDownloadFolderLimitedValue and returns that entry of
     * limit_droplist with its unit added. Any failure, including an index past the end of the
     * array, gives "".
     */
    public static String getDownloadFolderLimitedValueString(Context context)
    {
        try
        {
            int downloadFolderLimitedSize = 0;
            downloadFolderLimitedSize = getDownloadFolderLimitedValue(context, 0);//0 = use shared preferences
            String limitSizeArray[] = context.getResources().getStringArray(R.array.limit_droplist);
            appendLimitSizeString(context, limitSizeArray);
            return limitSizeArray[downloadFolderLimitedSize];
        }catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    /**
     * Changes the caller's array in place. The unit string is added to indices 0 (MB), 1 and 2
     * (GB); later entries and a null context leave it unchanged. Calling it twice on the same
     * array adds the unit twice.
     */
    public static void appendLimitSizeString(
            Context context,
            String[] limitSizeArray)
    {
        if(context!=null)
        {
            for(int i=0;i<limitSizeArray.length;i++)
            {
                switch(i)
                {
                    case 0:
                        limitSizeArray[i] = limitSizeArray[i]+context.getResources().getString(R.string.qcl_str_size_mb);
                        break;
                    case 1:
                        limitSizeArray[i] = limitSizeArray[i]+context.getResources().getString(R.string.qcl_str_size_gb);
                        break;
                    case 2:
                        limitSizeArray[i] = limitSizeArray[i]+context.getResources().getString(R.string.qcl_str_size_gb);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     *
     * @param context
     * @param status 0 = use shared preferences
     * @return
     */
    public static int getDownloadFolderLimitedValue(Context context, int status)
    {
        int downloadFolderLimitedSize = 0;
        try
        {
            switch(status)
            {
                case 0:
                    SharedPreferences prefs = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);

                    // The default index is the first slot in SystemConfig.LIMIT_FOLDER_SIZE that
                    // equals Integer.MAX_VALUE on devices where QCL_BoxServerUtil.isTASDevice() is
                    // true, and 500 on all others. If no slot matches, it stays 0.
                    int limitedValue = QCL_BoxServerUtil.isTASDevice()?Integer.MAX_VALUE:500;
                    int defaultIndext = 0;
                    for(int i=0;i<SystemConfig.LIMIT_FOLDER_SIZE.length; i++)
                    {
                        if(limitedValue == SystemConfig.LIMIT_FOLDER_SIZE[i])
                        {
                            defaultIndext = i;
                            break;
                        }
                    }
                    // This default only applies while "folder_size" is unset.
                    // checkDownloadFolderHasAvailableSize, checkFolderUsedSizeLessThanLimitedValue
                    // and checkDownloadFolderAvailableSize read the same key with a fallback of 0.
                    downloadFolderLimitedSize = prefs.getInt("folder_size", defaultIndext);
                    break;
                default:
                    break;
            }
        }catch (Exception e) {
            DebugLog.log(e);
        }
        // Any status other than 0, or any exception, returns index 0.
        return downloadFolderLimitedSize;
    }
    public static void setDownloadFolderLimitedValue(Context context, int value, int status)
    {
        try
        {
            String limitSizeArray[] = context.getResources().getStringArray(R.array.limit_droplist);
            // Out-of-range values are clamped to the last label index. With n labels, both -1 and
            // n become n-1.
            if(value<0||value>=limitSizeArray.length)
                value = limitSizeArray.length-1;
            SharedPreferences prefs = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            switch(status)
            {
                case 0://update shared preferences
                    // commit() writes synchronously, so a read right after this call sees the new
                    // index. Other status values write nothing.
                    editor.putInt("folder_size", value).commit();
                    break;
                default:
                    break;
            }
        }catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void setAsDownloadFolderPath(Context context, String downloadPath)
    {
        try
        {
            // Adds a trailing "/" so that later joins can add the file name directly. Null and
            // empty paths are passed through unchanged.
            if(downloadPath!=null&&!downloadPath.equals("")&&!downloadPath.endsWith("/"))
            {
                downloadPath = downloadPath + "/";
            }
            SharedPreferences prefs = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("download_folder_path", downloadPath);
            editor.commit();
        }catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Uses the app's external files directory. It returns "" when the context is null or that
     * directory is unavailable, and new File("") does not exist, so the cache checks then take
     * their missing-folder path.
     */
    public static String getCachePath(Context context){
        if(context==null)
            return "";
        else if(context.getExternalFilesDir(null)!=null)
            return context.getExternalFilesDir(null).toString();
        else
            return "";
    }

    /**
     * The name is the UID followed by the hashCode of the concatenated box id, content, UID,
     * subject and date, plus ".html". The same five inputs always give the same name, and
     * different inputs can still collide.
     */
    public static String getMailContentFileName(int hash_boxID, String content, long UID, String subject_uni, long date){
        StringBuilder sb = new StringBuilder();
        sb.append(hash_boxID).append(content).append(UID).append(subject_uni).append(date);
        // hashCode can be negative. For example, UID 42 with hash -123 gives "42-123.html".
        String defaultValue = String.valueOf(UID) + sb.toString().hashCode();
        return defaultValue+".html";
    }

    /**
     * Copies the non-null metadata fields into fi and leaves the others as they were. If
     * setDataSource or an extract call throws, the error is logged and fi keeps whatever was set
     * before the failure.
     */
    public static void getID3Info(String path, QCL_FileItem fi)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            /*Album*/
            String album =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            /*Artist*/
            String artist =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            /*CD Track Number*/
            String cdTrackNum =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            /*Date*/
            String date =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            /*Genre*/
            String genre =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            String discNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            if(album!=null)
                fi.setAlbum(album);
            if(artist!=null)
                fi.setArtist(artist);
            if(cdTrackNum!=null)
                fi.setTrackNumber(cdTrackNum);
            if(genre!=null)
                fi.setGenre(genre);
            if(title!=null)
                fi.setTitle(title);
            if(duration!=null)
                fi.setDuration(duration);
            if(year!=null)
                fi.setYear(year);
            if(albumArtist!=null)
                fi.setAlbumArtist(albumArtist);
            if(discNumber!=null)
                fi.setDiscNumber(discNumber);

            DebugLog.log(TAG+"album: "+album+" artist: "+artist+" cdTrackNum: "+cdTrackNum);
            DebugLog.log(TAG+"date: "+date+" genre: "+genre+" title: "+title);
        }catch (Exception e) {
            DebugLog.log(e);
        }finally
        {
            // The retriever is released on every path. A failure during release is only logged.
            try {
                retriever.release();
            }catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Parses R.xml.mimetypes on the first call and caches the result. There is no locking, so two
     * threads making the first call at the same time may each parse, and the later assignment
     * replaces the earlier one.
     */
    public static MimeTypes getMimeTypes(Context context)
    {
        if(mimeTypes!=null)
        {
            return mimeTypes;
        }else{
            MimeTypeParser mtp = new MimeTypeParser();
            MimeTypes ret = null;
            XmlResourceParser in = context.getResources().getXml(R.xml.mimetypes);
            try {
                ret = mtp.fromXmlResource(in);
                // The cache is filled only after a successful parse. A parse or read error becomes
                // a RuntimeException, the field stays null, and the next call tries again.
                FileListManagerUtil.mimeTypes = ret;
            } catch (XmlPullParserException e) {
                Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
                throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
            } catch (IOException e) {
                Log.e("", "PreselectedChannelsActivity: IOException", e);
                throw new RuntimeException("PreselectedChannelsActivity: IOException");
            } finally {
                // The XML parser is closed whether or not parsing succeeded.
                in.close();
            }
            return ret;
        }
    }
	
	/**
	 * Keeps the dot: "report.pdf" gives ".pdf" and "a.tar.gz" gives ".gz". A name with no dot
	 * gives "", and null gives null.
	 */
	public static String getExtension(String fileName) {
		String ret = null;
		if (fileName == null) {
			return ret;
		}

		int point = fileName.lastIndexOf(".");
		if (point >= 0) {
			ret = fileName.substring(point);
		}
		if(ret==null)
		{
			ret = "";
		}
		
		return ret;
	}
	
    public static void openFileViaIntent(Context context, File file,
            String fileExtension)
    {
        // Android's MimeTypeMap is asked first using the caller's extension string. Only when it
        // has no answer is the bundled table searched by file name, and that first lookup may
        // throw a RuntimeException from getMimeTypes.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        if(type==null){
            type = getMimeTypes(context).getMimeType(file.getName());
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(QCL_Uri.fromFile(file, context, intent), type);
        // With no MIME type found, no intent is started and the same "no application" toast is
        // shown. The toasts are made directly, so this method needs a thread with a Looper.
        if (type != null)
        {
            try
            {
                context.startActivity(intent);
            } catch (final ActivityNotFoundException e)
            {
                Toast.makeText(
                        context,
                        context.getString(R.string.alert_no_application_found_to_open_file),
                        Toast.LENGTH_LONG).show();
            } catch (final Exception e)
            {
                // Failures other than ActivityNotFoundException only log their message and show
                // nothing to the user.
                DebugLog.log(e.getMessage());
            }
        }
        else
        {
            Toast.makeText(
                    context,
                    context.getString(R.string.alert_no_application_found_to_open_file),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Walks the tree depth-first and returns only regular files, flattened into one list;
     * directories themselves are left out. A missing directory, or one whose listFiles() returns
     * null, adds nothing.
     */
    public static List<File> getFileList(File dirFile) {
		List<File> resultList = new ArrayList<File>();
		if (dirFile.exists()) {
			File fileList[] = dirFile.listFiles();
			if (fileList == null) {
				return resultList;
			}
			for (File file : fileList) {
				if (file.isDirectory()) {
					resultList.addAll(getFileList(file));
				} else {
					resultList.add(file);
				}
			}
		}

		return resultList;
	}

    /**
     * Builds one QCL_FileItem for each direct child of the folder, with no recursion. It returns
     * null instead of an empty list both when the path is not a directory and when it has no
     * children, so callers must check for null.
     */
    public static ArrayList<QCL_FileItem> getFileListInFolder(String folderPath, Context context)
    {
        QCL_File folder = new QCL_File(context, folderPath);
        File[] fileList = null;
        if(folder.isDirectory()==false)
            return null;
        fileList = folder.listFiles();
        if(fileList==null||fileList.length<=0)
            return null;
        ArrayList<QCL_FileItem> items = new ArrayList<QCL_FileItem>();
        String time="";
        // Dates are formatted as yyyy/MM/dd in the default locale, so any time within the same day
        // gives the same string.
        SimpleDateFormat timeformat = new SimpleDateFormat("yyyy/MM/dd");
        for (File f : fileList)
        {
            QCL_FileItem item = new QCL_FileItem();
            item.setLocalFile(true);
            item.setPath(f.getPath());
            item.setOriginalPath(folderPath);
            String fileName = f.getName();
            item.setName(fileName);
            time= timeformat.format(new Date(f.lastModified())).toString();
            item.setTime(time);
            item.setSize(String.valueOf(f.length()));
            item.setHasSubFolder(f.isDirectory());
            if(f.isDirectory())
                item.setType(FileListManagerUtil.FOLDER_TYPE);
            else
            {
                // The text after the last dot, with the case kept. A name with no dot gives the
                // whole name, because lastIndexOf returns -1 and -1 + 1 = 0.
                String extention = fileName.substring(fileName.lastIndexOf(".")+1);
                item.setExtention(extention);
                // filterType looks up case-sensitively, so "PHOTO.JPG" gets the extension "JPG"
                // and the type "".
                String type = filterType(extention);
                item.setType(type);
            }
            items.add(item);
        }
        return items;
    }
	
    /**
     * The text after the last '.', in lower case. A path with no dot returns the whole path
     * lower-cased, and a dot inside a directory name can be picked up when the file name has none.
     */
    @SuppressLint("DefaultLocale")
    public static String getFileExtension(String filepath){
    	String filename=filepath.substring(filepath.lastIndexOf('.')+1);
    	Log.v("FILE EXTENSION: ", filename);
    	return filename.toLowerCase();
    }

    /**
     * Picks the largest unit whose value is strictly above 1 and prints it with two decimals.
     * Example: 1536 bytes gives KB = 1.5, so "1.50 " plus the KB label. Exactly 1024 bytes gives
     * KB = 1.0, which is not above 1, so the output is "1024.00" plus the byte label.
     */
    public static String formatFileSize(Context context, long fileSize) {

            double KB, MB, GB, TB;
            KB = fileSize / 1024.0 ;
            MB = KB / 1024.0 ;
            GB = MB / 1024.0 ;
            TB = GB / 1024.0 ;

            DecimalFormat dec = new DecimalFormat("0.00");
            String sizeformatValue="";
            if ( TB > 1 ) {
                sizeformatValue = dec.format(TB).concat(" "+context.getResources().getString(R.string.qcl_str_size_tb));
            } else if ( GB > 1 ) {
                sizeformatValue = dec.format(GB).concat(" "+context.getResources().getString(R.string.qcl_str_size_gb));
            } else if ( MB > 1 ) {
                sizeformatValue = dec.format(MB).concat(" "+context.getResources().getString(R.string.qcl_str_size_mb));
            } else if ( KB > 1 ) {
                sizeformatValue = dec.format(KB).concat(" "+context.getResources().getString(R.string.qcl_str_size_kb));
            } else {
                sizeformatValue = dec.format(fileSize).concat(" "+context.getResources().getString(R.string.qcl_str_size_b));
            }

            return sizeformatValue;
    }

    /**
     * Returns false both for a missing path and for a failed delete. File.delete removes a
     * directory only when it is empty.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if(file.exists())
            return file.delete();
        else
            return false;
    }
    
    /**
     * Specific extensions are tested first, then the category from filterType with contains(),
     * then the subtitle table, and anything else gets the unknown icon. Example: "htm" has the
     * type "document", which matches none of the later tests, so it falls through to the unknown
     * icon.
     */
    private static int iconfilter(String extension, String type) {
		int _image;
		if (extension.toLowerCase().equals("doc")|| extension.toLowerCase().equals("docx")) {
			_image = R.drawable.ic_docx;
		} else if (extension.toLowerCase().equals("xls")|| extension.equals("xlsx")) {
			_image = R.drawable.ic_xlsx;
		} else if (extension.toLowerCase().equals("pdf")) {
			_image = R.drawable.ic_pdf;
		} else if (extension.toLowerCase().equals("ppt")|| extension.equals("pptx")) {
			_image = R.drawable.ic_pptx;
		} else if (extension.toLowerCase().equals("html")) {
			_image = R.drawable.ic_html;
		} else if (extension.toLowerCase().equals("txt")) {
			_image = R.drawable.ic_txt;
		}
		else if (type.contains(FileListManagerUtil.AUDIO_TYPE)) {
			_image = R.drawable.ic_audio;
		}
		else if (type.contains(FileListManagerUtil.PHOTO_TYPE)) {
			_image = R.drawable.ic_image;
		} else if (type.contains(FileListManagerUtil.VIDEO_TYPE)) {
			_image = R.drawable.ic_video;
		} else if(FileListManagerUtil.SUBTITLE_TYPE_LIST.get(extension)!=null)	{	
			_image = R.drawable.ico_file_subtitle;
		}
		else {
			_image = R.drawable.ic_unknow;
		}
		return _image;
	}    

	/**
	 * Tests the audio, video, photo and document tables in that order and returns "" for anything
	 * else, including archive and subtitle extensions. The lookup is case-sensitive.
	 */
	private static String filterType(String extension) {
		if (FileListManagerUtil.AUDIO_TYPE_LIST.get(extension)!=null) {
			return FileListManagerUtil.AUDIO_TYPE;
		} else if (FileListManagerUtil.VIDEO_TYPE_LIST.get(extension)!=null) {
			return FileListManagerUtil.VIDEO_TYPE;
		} else if (FileListManagerUtil.PHOTO_TYPE_LIST.get(extension)!=null) {
			return FileListManagerUtil.PHOTO_TYPE;
		} 

		else if (FileListManagerUtil.DOCUMENT_TYPE_LIST.get(extension)!=null) {
			return FileListManagerUtil.DOCUMENT_TYPE;
		} 
		else {
			return "";
		}
	}

    /**
     * getFileExtension lower-cases the extension, so unlike getFileListInFolder, upper-case names
     * still map to their category and icon.
     */
    public static int getFileIcon(String fileName)
    {
        String extension = getFileExtension(fileName);
        String type = filterType(extension);
        int imgRes = iconfilter(extension, type);
        return imgRes;
    }

    /**
     * Same lookup as getFileIcon, but it also loads the drawable from the context's resources.
     */
    public static Drawable getFileIconDrawable(String fileName, Context context)
    {
        String extension = getFileExtension(fileName);
		String type = filterType(extension);
        int imgRes = iconfilter(extension, type);
        Drawable draw = context.getResources().getDrawable(imgRes);
        return draw;
    }

    /**
     * With serverParentFolder set and a server given, the server's name is added as a subfolder.
     * Example: "/data" and server "nas" give "/data/nas". If that step throws, the plain localPath
     * is returned instead.
     */
    public static String getFolderPath(Context context, boolean serverParentFolder, QCL_Server serverInfo, String localPath)
    {
        if(serverParentFolder==true&&serverInfo!=null)
        {
            try
            {
            	 String seperator = File.separator;
                 return localPath+ seperator+serverInfo.getName();
            }catch(Exception e)
            {
                 DebugLog.log( e.getMessage());
            }
        }else{
            return localPath;
        }
        return localPath;
    }


    /**
     * Mirrors getDownloadFolderLimitedValue for the mail cache. The default index is the slot in
     * SystemConfig.LIMIT_FOLDER_SIZE holding 500 on every device, or 0 if none matches.
     * checkCacheAvailableSize and checkCacheAvailableLocalSize fall back to 0 instead.
     */
    public static int getCacheLimitedValue(Context context, int status)
    {
        int cacheLimitedSize = 0;
        try
        {
            switch(status)
            {
                case 0:
                    SharedPreferences prefs = context.getSharedPreferences("qmail_preferences", Context.MODE_PRIVATE);
                    int limitedValue = 500;
                    int defaultIndext = 0;
                    for(int i=0;i<SystemConfig.LIMIT_FOLDER_SIZE.length; i++)
                    {
                        if(limitedValue == SystemConfig.LIMIT_FOLDER_SIZE[i])
                        {
                            defaultIndext = i;
                            break;
                        }
                    }
                    cacheLimitedSize = prefs.getInt("mail_cache_size_index", defaultIndext);
                    break;
                default:
                    break;
            }
        }catch (Exception e) {
            DebugLog.log(e);
        }
        return cacheLimitedSize;
    }
    /**
     * Same clamping to the last label index as setDownloadFolderLimitedValue, but it writes the
     * cache key in qmail_preferences.
     */
    public static void setCacheLimitedValue(Context context, int value, int status)
    {
        try
        {
            String limitSizeArray[] = context.getResources().getStringArray(R.array.limit_droplist);
            if(value<0||value>=limitSizeArray.length)
                value = limitSizeArray.length-1;
            SharedPreferences prefs = context.getSharedPreferences("qmail_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            switch(status)
            {
                case 0://update shared preferences
                    editor.putInt("mail_cache_size_index", value).commit();
                    break;
                default:
                    break;
            }
        }catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Uses the same return codes as checkDownloadFolderAvailableSize, again with no outer catch,
     * but tests 3, then 2, then 1. Example: limit 500 MB, free 300 MB, used 480 MB, adjust 50 MB
     * gives 2 here, while the download version returns 1.
     */
    public static int checkCacheAvailableSize(Context context, long adjustSize)
    {
            File file = new File(getCachePath(context));
            if(file.exists())
            {
                SharedPreferences prefs = context.getSharedPreferences("qmail_preferences", Context.MODE_PRIVATE);
                int folderIndex = prefs.getInt("mail_cache_size_index", 0);
                long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[folderIndex]);
                StatFs stat = new StatFs(file.getPath());
                long blockSize = (long)stat.getBlockSize();
                long totalBlocks = (long) stat.getAvailableBlocks();
                long totalSpace = blockSize*totalBlocks;
                long pathSize = 0;
                try
                {
                    pathSize = FileSizeConvert.getFileListSize(file);
                }catch (Exception e) {
                    DebugLog.log(e);
                }
                if(totalSpace==0)
                    return 3;
                if(totalSpace<configavailable&&configavailable!=0)
                    return 2;
                if(adjustSize + pathSize > configavailable && configavailable!=0)
                {
                    DebugLog.log("adjustSize: "+adjustSize+", pathSize: "+pathSize+", configavailable: "+configavailable);
                    return 1;
                }
            }
        return 0;
    }

    /**
     * Limit check for the cache folder with a limit index from the caller. A missing cache folder,
     * a bad index or any other exception gives true.
     */
    public static boolean cacheUsedSizeLessThanLimitedValue(Context context, long adjustSize, int cacheSize)
    {
        try
        {
            File file = new File(getCachePath(context));
            if(file.exists())
            {
                long configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[cacheSize]);
                StatFs stat = new StatFs(file.getPath());
                long blockSize = (long)stat.getBlockSize();
                long totalBlocks = (long) stat.getAvailableBlocks();
                long totalSpace = blockSize*totalBlocks;
                long pathSize = 0;
                pathSize = FileSizeConvert.getFileListSize(file);
                if(adjustSize + pathSize > configavailable && configavailable!=0)
                {
                    DebugLog.log("adjustSize: "+adjustSize+", pathSize: "+pathSize+", configavailable: "+configavailable);
                    return false;
                }
            }
        }catch (Exception e) {
            DebugLog.log(e);
        }
        return true;
    }


    /**
     * Label for the current cache limit, with its unit added. Any failure gives "".
     */
    public static String getCacheLimitedValueString(Context context)
    {
        try
        {
            int cacheLimitedSize = 0;
            cacheLimitedSize = getCacheLimitedValue(context, 0);//0 = use shared preferences
            String limitSizeArray[] = context.getResources().getStringArray(R.array.limit_droplist);
            appendLimitSizeString(context, limitSizeArray);
            return limitSizeArray[cacheLimitedSize];
        }catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    /**
     * Checks only the local cache folder on the phone against the configured cache limit.
     * @param context
     * @param adjustSize
     * @return
     */
    public static boolean checkCacheAvailableLocalSize(Context context, long adjustSize)
    {
        File file;
        long configavailable;
        // If the path, preference or limit cannot be read, the answer is false, which is the
        // opposite of the fallback in most checks above.
        try{
            file = new File(getCachePath(context));
            SharedPreferences prefs = context.getSharedPreferences("qmail_preferences", Context.MODE_PRIVATE);
            int folderIndex = prefs.getInt("mail_cache_size_index", 0);
            configavailable = Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[folderIndex]);
        }catch(Exception e){
            DebugLog.log(e);
            return false;
        }
        // A missing cache folder also gives false. StatFs runs outside any try, so its errors
        // reach the caller.
        if(file.exists())
        {
            StatFs stat = new StatFs(file.getPath());
            long blockSize = (long)stat.getBlockSize();
            long totalBlocks = (long) stat.getAvailableBlocks();
            long availSize = blockSize*totalBlocks;
            if(configavailable!=0)
                availSize = configavailable<availSize?configavailable:availSize;
            try
            {
                long pathSize = FileSizeConvert.getFileSize(file);
                // With no limit the answer is true. With a limit, both branches return true only
                // when the folder size from getFileSize is strictly below the limit, so the cap on
                // availSize does not change the result.
                if(configavailable==0){
                    return true;
                }else if(configavailable<=availSize){
                    if(pathSize<configavailable){
                        return true;
                    }
                }else{
                    if(pathSize<configavailable){
                        return true;
                    }
                }
            }catch (Exception e) {
                DebugLog.log(e);
            }
        }
        // Reached when the folder is missing, the size is at or over the limit, or reading the
        // size threw.
        return false;
    }
}
