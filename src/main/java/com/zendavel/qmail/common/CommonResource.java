/*
 * Holds process-wide state and helper routines shared by the mail client's screens. Static fields
 * carry the login session, the current mail list and its single change listener, account info,
 * contacts, the folder path segments and several file lists, so one screen sets a value here and
 * another reads it later. The other methods check download-folder space, resolve cache and
 * download paths, back up the database and read encrypted mail files. They also build server
 * connections and URLs from a session, rewrite relative content links in mail HTML, show dialogs
 * and toasts, and request runtime permissions through QBU_Toolbar activities. Several methods cast
 * their context to Activity to post UI work, and cache deletion and server-list updates each run
 * on a new background thread.
 */
package com.zendavel.qmail.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.mailstation.AESHelper;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.downloadfoldermanager.FileSizeConvert;
import com.zendavel.qmail.main.IQmailServiceListener;
import com.zendavel.qmail.main.PhotoPlayer;
import com.zendavel.qmail.main.QmailServiceManager;
import com.zendavel.qmail.model.DeviceContacts;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.setting.SystemConfig;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_FileListDefineValue;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.openintents.filemanager.util.CommonUtils;
import org.openintents.filemanager.util.MimeTypes;

public class CommonResource
{
	public static final int DEFAULT_PAGE_SIZE = 100;
	/**
	 * String.format template filled with uid, path, size and time in that order; the third
	 * argument must be an integral value because it fills %d.
	 */
	public static final String IMAGELOADER_CACHE_NAME = "uid%spath%ssize%dtime%s";
	private static final long MAXFILEAGE = 2678400000L;

	/**
	 * Shared login session; it stays null until setSessionInfo is called, so every reader must
	 * handle null.
	 */
	private static QCL_Session mSession = null;
	private static MMSMailAccountInfo mMailAccountInfoList = null;

	private static PageRefreshInfo mPageRefreshInfo = new PageRefreshInfo();

    private final static String TAG = "CommonResource -";
	public final static String ACTION_LOGOUT = "logout";
	public final static String ACTION_TRY_TUTK="connectTutk";
	public static final int GOTO_SERVER_LOGIN = 1;
	private static MimeTypes mMimeTypes = null;

	private static TransferHttpServer mTransferHttpServer = null;

	/**
	 * Folder path kept as ordered segments; getCurrentFolderPath joins them with no separator, so
	 * each segment must carry its own slashes.
	 */
	private static LinkedList<String> currentFolderPath = new LinkedList<String>();		//for data store used want to save and resume folder path and file list

	/**
	 * setEmailItemsList replaces this list as a whole, so references handed out earlier keep
	 * pointing at the old list.
	 */
	private static List<MMSMailEntry> emailItemsList = new ArrayList<MMSMailEntry>();
    private static List<MMSMailAccountEntry> accountEntryList = new ArrayList<MMSMailAccountEntry>();
    private static List<MMSAccountFolderEntry> folderEntryList = new ArrayList<MMSAccountFolderEntry>();
    private static List<DeviceContacts> deviceContactsList = new ArrayList<DeviceContacts>();

	public static interface OnListChangeListener{
		public void onListChange();
	}

	/**
	 * Only one listener is kept: each getEmailItemsList call replaces it, and
	 * notifyEmailItemListChanged reaches only the latest caller.
	 */
	private static OnListChangeListener mMailListOnChangeListener = null;

	/**
	 * Callers must invoke this after changing or replacing the list, because neither
	 * setEmailItemsList nor getListItem notifies anyone.
	 */
	public static void notifyEmailItemListChanged(){
		if(mMailListOnChangeListener != null){
			mMailListOnChangeListener.onListChange();
		}
	}

	/**
	 * Returns the live list, not a copy, and registers the listener as a side effect, so a screen
	 * that only reads still becomes the notified one.
	 */
	public static List<MMSMailEntry> getEmailItemsList(OnListChangeListener listener){
		mMailListOnChangeListener = listener;
		return emailItemsList;
	}

	public static void setEmailItemsList(List<MMSMailEntry> list){

		emailItemsList = list;
	}

	/**
	 * The index must lie within the current list; an index outside it throws
	 * IndexOutOfBoundsException from the list.
	 */
	public static MMSMailEntry getListItem(int index){
		return emailItemsList.get(index);
	}

	public static MMSMailAccountInfo getmMailAccountInfoList()
	{
		return mMailAccountInfoList;
	}

	public static void setmMailAccountInfoList(MMSMailAccountInfo MailAccountInfoList)
	{
		mMailAccountInfoList = MailAccountInfoList;
	}

	public static List<DeviceContacts> getDeviceContactsList()
	{
		return deviceContactsList;
	}

	public static void setDeviceContactsList(List<DeviceContacts> DeviceContactsList)
	{
		deviceContactsList = DeviceContactsList;
	}
	
	/**
	 * Returns true only when every address passes the pattern below. Input containing commas is
	 * split and each part is checked through a recursive call.
	 */
	public static boolean isValidEmail(final String mailAddress) {

		String receiver = mailAddress;
		if (mailAddress.contains(",")) {
			String[] dividerByCommaList = mailAddress.split(",");
			boolean isValid = false;
			for (String address : dividerByCommaList) {
				receiver = CommonUtils.extractEmailId(address);
				receiver = receiver.trim();
				isValid = isValidEmail(receiver);
				if (!isValid) break;
			}
			return isValid;
		}
		receiver = CommonUtils.extractEmailId(receiver);
		String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
				+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

		Pattern pattern = Pattern.compile(regex);

		Matcher matcher = pattern.matcher(receiver);

		return matcher.matches();
	}

	/**
	 * Maps four standard folder names to localized strings, ignoring case, so "inbox" and "INBOX"
	 * both get the same label. Any other name, such as "Archive", is returned unchanged.
	 */
	public static String getMultiLanguageFolderName(Context context, String folderName) {
		if (folderName.equalsIgnoreCase("INBOX")) {
			return context.getResources().getString(R.string.str_inbox);
		} else if (folderName.equalsIgnoreCase("Sent")) {
			return context.getResources().getString(R.string.str_sent);
		} else if (folderName.equalsIgnoreCase("Trash")) {
			return context.getResources().getString(R.string.str_trash);
		} else if (folderName.equalsIgnoreCase("Drafts")) {
			return context.getResources().getString(R.string.str_drafts);
		}
		return folderName;
	}

	/**
	 * Copies the database file "qmail_db" to "qmail.db" at the external storage root. The
	 * databases directory is found by replacing "files" with "databases" in the files-dir path.
	 * Nothing happens when storage is not writable or the database is absent, and IO errors
	 * propagate to the caller.
	 */
	public static void writeToSD(Context mContext) throws IOException {
		File sd = Environment.getExternalStorageDirectory();
		String filesPath = mContext.getFilesDir().getAbsolutePath();
		String databasePath = filesPath.replace("files", "databases") + File.separator ;

		if (sd.canWrite()) {
			File currentDB = new File(databasePath, "qmail_db");
			File backupDB = new File(sd, "qmail.db");

			if (currentDB.exists()) {
				try (FileInputStream inputStream = new FileInputStream(currentDB);
					 FileOutputStream outputStream = new FileOutputStream(backupDB)) {
					FileChannel src = inputStream.getChannel();
					FileChannel dst = outputStream.getChannel();
					// Copies the whole source in one call from offset 0; FileOutputStream
					// truncates the target, so an earlier backup is overwritten.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		}
	}

	/**
	 * Reads an encrypted mail body file and returns the text that AESHelper.decrypt produces. It
	 * returns "" when the file is missing or empty, or when reading or decryption throws.
	 */
	public static String getDecryptedMailContent(Context context, String filePath){
		File file;
		String result = "";

		// A path with a scheme prefix is cut at its first slash, so "file:/data/m.eml" becomes
		// "/data/m.eml".
		if(filePath.contains(":")){
			filePath = filePath.substring(filePath.indexOf("/"));
		}
		file = new File(filePath);

		StringBuilder text = new StringBuilder();

		if(file != null && file.exists()) {
			String line;

			try {
				BufferedReader br = new BufferedReader(new FileReader(file));

				// Lines are joined without newline characters, so the decryptor receives one
				// continuous string.
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
				br.close();

				if (!text.toString().isEmpty()) {
					result = AESHelper.decrypt(text.toString());
				}
			} catch (IOException e) {
                DebugLog.log(e.getMessage());
			} catch (Exception e) {
                DebugLog.log(e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Returns at once on a null context or an empty nasId. Otherwise all work runs on a new
	 * thread, so the caller is not told when deletion finishes or whether it succeeded.
	 */
	public static void deleteAllCacheByNAS(Context context, final String nasId){
		if(context == null || nasId == null || nasId.isEmpty()){
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				QCL_Server server = QmailServiceManager.getInstance(context).getServer();
				// Sync is stopped only when the active server's unique ID equals nasId; sync for
				// any other server keeps running.
				if(server != null && !server.getUniqueID().isEmpty() && server.getUniqueID().equals(nasId)) {
					QmailServiceManager.getInstance(context).stopSyncMailThread();
				}

				QCL_QMailCacheDatabaseManager qmailDbManager = new QCL_QMailCacheDatabaseManager(context);
				Cursor pSQLCursor = null;
				try {
					pSQLCursor = qmailDbManager.fetchAllMailContentByServer(nasId);
					if (pSQLCursor != null && pSQLCursor.moveToFirst()) {
						do {
							// Each row's mail_content_path names a cached body file; a null path
							// or a missing file is skipped, and the skip is logged for a missing
							// file.
							String mailPath = pSQLCursor.getString(pSQLCursor.getColumnIndex("mail_content_path"));
							if(mailPath != null) {
								File file = new File(mailPath);
								if (file != null) {
									if (file.exists()) {
                                        DebugLog.log("deleteAllCacheByNAS delete :" + mailPath);
										file.delete();
									}
									else{
                                        DebugLog.log("deleteAllCacheByNAS file is not exists");
									}
								}
							}
						}while (pSQLCursor.moveToNext());
					}
                    DebugLog.log("deleteAllCacheByNAS delete files done");
					// Database rows are cleared only after the file loop completes. An exception
					// in the loop skips clearCache and leaves the rows in place.
					qmailDbManager.clearCache(nasId);
				} catch (Exception e) {
                    DebugLog.log(e);
				}finally {
					// The cursor is closed on every path, including after an exception.
					if(pSQLCursor != null){
						pSQLCursor.close();
					}
				}
			}
		}).start();
	}

	public static boolean isExternalStorageExist(){
		// Check Storage Status
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == true)
		{
			return true;
		}

		return false;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 into Qmail/tmp on external storage, named by the
	 * current time in milliseconds. Returns the full path, or null if writing throws.
	 */
	public static String saveImage(Bitmap finalBitmap) {

		String root = Environment.getExternalStorageDirectory().toString();

		File myDir = new File(root + "/Qmail/tmp/");
		if(!myDir.exists()){
			myDir.mkdirs();
		}
		String fname = "/image"+ "-" + System.currentTimeMillis() + ".jpg";
		File file = new File (myDir, fname);

		try {
			FileOutputStream out = new FileOutputStream(file);
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// myDir's string form has no trailing slash and fname begins with one, so the
			// concatenation forms the full file path.
			return myDir + fname;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Measures the pixel bounds of s drawn with the view's own paint, so the view's font and text
	 * size apply. The result is the inked extent, which can differ from the advance width that
	 * measureText reports.
	 */
	public static int getTextviewTextWidth(TextView view, String s) {
		Rect bounds = new Rect();
		TextPaint textPaint = view.getPaint();
		textPaint.getTextBounds(s, 0, s.length(), bounds);

		int width = bounds.width();
		return width;
	}

	/**
	 * Looks the extension up in QCL_FileListDefineValue.PHOTO_TYPE_LIST, not in this class's
	 * PHOTO_TYPE_LIST.
	 */
	public static boolean isImage(String fileName){
		try {
			int dotPos = fileName.lastIndexOf('.');
			String extension = "";

			// A dot at index 0 or as the last character leaves the extension empty, so ".png" and
			// "photo." are not images, while "a.PNG" is lowercased to "png" and matches.
			if (0 < dotPos && dotPos < fileName.length() - 1) {
				extension = fileName.substring(dotPos+1).toLowerCase();
			}

			if(QCL_FileListDefineValue.PHOTO_TYPE_LIST.get(extension) != null){
				return true;
			}
		}
		catch (Exception e)
		{
            DebugLog.log(e);
		}

		return false;
	}

	public static String getFileName(String path){
		String fileName = "";
        // Null or empty input returns "", and input with no slash is returned unchanged.
        if(path == null || path.isEmpty()){
            return fileName;
        }

		int start = path.lastIndexOf("/");

		if (start > 0){
			fileName = path.substring(start+1,path.length());
		}else{
            fileName = path;
        }

		return fileName;
	}

	/**
	 * Builds a local download target under the download folder, then the server name, then the
	 * stored account email. It returns "" for a null context or server, or when any step throws.
	 */
	public static String getDestFilePath(Context context, QCL_Server qcl_server, String filename){
		if(context == null || qcl_server == null){
			return "";
		}

		try{
			String destPath = CommonResource.getDownloadFolder(context) + qcl_server.getName()
					+ File.separator
					+ CommonUtils.getSharedPreferenceStringValue(context, SystemConfig.KEY_ACCOUNT_EMAIL_NAME);
			// The directory is created before the existence check, so the returned path always has
			// a parent directory when creation succeeds.
			CommonResource.createDirectory(destPath);

			if((new QCL_File(context, destPath + File.separator + filename)).exists()){

				// On a collision, name(1).ext, name(2).ext and so on are tried up to 10000, and
				// the first free name is taken. With report.pdf and report(1).pdf present, the
				// result ends in report(2).pdf. If all 10000 are taken, the original name is kept.
				for(int i = 1; i <= 10000; i++){
					File file = new File(destPath + File.separator + FilenameUtils.removeExtension(filename) + "(" + i + ")." + FilenameUtils.getExtension(filename));

					if (!file.exists()) {
						filename = FilenameUtils.removeExtension(filename) + "(" + i + ")." + FilenameUtils.getExtension(filename);
						break;
					}
				}
			}

			return destPath + File.separator + filename;

		}catch (Exception ex){
            DebugLog.log(ex.getMessage());
			return "";
		}
	}

	/**
	 * Creates the whole missing directory chain. Failures are logged rather than thrown, so a
	 * caller that depends on the directory existing must check for it itself.
	 */
	public static void createDirectory(String path){
		File dir = new File(path);

		try{
			// create the folder if not exist
			if(!dir.exists()){
				dir.mkdirs();
			}
		}catch (Exception ex){
            DebugLog.log(ex.getMessage());
		}
	}

	/**
	 * Opens PhotoPlayer on one local file. The one-item list and its selected item go through
	 * PhotoPlayer.setPhotoList before the activity starts, while the server and the
	 * download-folder flag travel as intent extras.
	 */
	public static void gotoPhotoPlayer(Activity activity, QCL_Server qcl_server, String filePath, boolean isDownloadFolder, String destPath){

		if(filePath == null || filePath.isEmpty() || activity == null){
			return;
		}

		try{
			File file = new File(filePath);

			QCL_FileItem mFileItem = new QCL_FileItem();
			mFileItem.setPath(file.getAbsolutePath());
			mFileItem.setName(getFileName(filePath));
			mFileItem.setDownloadDestPath(destPath);
			// File.length() returns 0 for a missing file, so a bad path yields size "0" rather
			// than an error.
			mFileItem.setSize(String.valueOf(file.length()));
			ArrayList<QCL_FileItem> fileList = new ArrayList<QCL_FileItem>();
			fileList.add(mFileItem);

			PhotoPlayer.setPhotoList(fileList, mFileItem);

			Intent intent = new Intent();
			intent.putExtra("server", qcl_server);
			intent.putExtra("isDownloadFolder", isDownloadFolder);
			intent.setClass(activity, PhotoPlayer.class);
			activity.startActivity(intent);

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

    // get actual system local cache path
    public static String getAvailableCacheDirPath(Context context){
        // Prefers the app's external cache, falls back to the internal cache, and returns "" for a
        // null context or when both are null.
        String result = "";

        if(context != null){
            if(context.getExternalCacheDir() != null){
                result = context.getExternalCacheDir().toString();
            }else if(context.getCacheDir() != null){
                result = context.getCacheDir().toString();
            }
        }

        return result;
    }

    /**
     * Sums the UTF-16 code units of uuid, so "ab" gives 97 + 98 = 195. Strings with the same
     * characters in any order get the same ID, and a null uuid throws.
     */
    public static int generateNotificationID(String uuid){
		char[] uuidCharArray = uuid.toCharArray();
		int id = 0;

		for (char c:uuidCharArray){
			id += (int) c;
		}

		return id;
	}

	public static int getDownloadFolderLimitedValue(Context context){
		return FileListManagerUtil.getDownloadFolderLimitedValue(context, 0);
	}

	public static String getDownloadFolder(Context context){
		// Resolves the path through the folder-permission helper under the app's download folder
		// name, and logs it on every call.
		String downloadpath= QBW_ChooseFolderWithPermission.getDownloadPath(context, SystemConfig.DOWNLOAD_FOLDER_APP_NAME);
		DebugLog.log("Only Path: " + downloadpath);
		return downloadpath;
	}

	/**
	 * Hands the logout to the server list (action "logout"), which ends the sessions of the
	 * session's server and the mail work, then shows the list.
	 */
	public static void logout(final Context context, final QCL_Session session) {
		Intent logoutIntent = ServerLoginActivity.createIntent(context);
		logoutIntent.setAction(ACTION_LOGOUT);
		// With a null session, the intent carries no server extra.
		if(session != null) {
			logoutIntent.putExtra("server", session.getServer());
		}
		context.startActivity(logoutIntent);
	}

	// qmail login session for handle
	public static QCL_Session getSessionInfo() {
		return mSession;
	}

	/**
	 * Replaces the shared session that getSessionInfo returns; passing null clears it.
	 */
	public static void setSessionInfo(QCL_Session session) {
		mSession = session;
	}

	/**
	 * Non-cancelable dialog whose only button, OK, just dismisses it. The context must be able to
	 * host a dialog, such as an Activity.
	 */
	public static void showMessageAlarm(Context context, String title, String message) {
		new AlertDialog.Builder(context).setCancelable(false).setTitle(title).setMessage(message)
				.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Runnable that merges freshly fetched domain and port info into a server record and saves it
	 * through QBW_ServerController. Any exception is logged and stops the update, and the server
	 * is then left unsaved.
	 */
	public static class updateServerList implements Runnable{
		Context context;
		QCL_Session session;
		QCL_Server server;
		QCL_Server selServer;
		String ServerID;
		QCL_DomainIPList domainIPList;

		public updateServerList(Context context,QCL_Server server, QCL_Server selServer,QCL_Session session, String ServerID, QCL_DomainIPList domainIPList)
		{
			this.context=context;
			this.server=server;
			this.session=session;
			this.ServerID=ServerID;
			this.domainIPList=domainIPList;
			this.selServer=selServer;
		}
		@Override
		public void run() {
			QBW_ServerController controller = new QBW_ServerController(context);
			try {
				HashMap<String,String> lanIpMap=new HashMap<String,String>();
				// LAN IPs are stored as a map from each IP to itself; when the list is null, the
				// server's local IPs stay as they were.
				if(domainIPList.getLanIPs()!=null)
				{
					for(String ip : domainIPList.getLanIPs())
					{
						lanIpMap.put(ip,ip);
					}
					server.setLocalIP(lanIpMap);
				}
				// Uses the cloud device name when it is present, otherwise a name derived by a
				// helper from getMyCloudNas().
				server.setDeviceName(TextUtils.isEmpty(domainIPList.getMyqnapcloudDeviceName())?QCL_QNAPCommonResource.getDeviceNameFromMyqnapcloudDDNS(domainIPList.getMyCloudNas()):domainIPList.getMyqnapcloudDeviceName());
				// The cloud NAS address is appended to domainIPList's own DDNS list before
				// copying, so the caller's list object changes too.
				domainIPList.getDdnsList().add(domainIPList.getMyCloudNas());
				server.setAllDdnsToList(domainIPList.getDdnsList());
				server.setExternalIP(domainIPList.getExtIP());
				// Each port is parsed only when its text is non-empty. Non-numeric text throws
				// NumberFormatException, which the catch below logs before anything is saved.
				if(!TextUtils.isEmpty(domainIPList.getInnerPort()))
				{
					server.setInternalHttpPort(Integer.parseInt(domainIPList.getInnerPort()));
				}
				if(!TextUtils.isEmpty(domainIPList.getInnerPortSsl()))
				{
					server.setInternalHttpsPort(Integer.parseInt(domainIPList.getInnerPortSsl()));
				}
				if(!TextUtils.isEmpty(domainIPList.getExternalPort()))
				{
					server.setExternalHttpPort(Integer.parseInt(domainIPList.getExternalPort()));
				}
				if(!TextUtils.isEmpty(domainIPList.getExternalPortSsl()))
				{
					server.setExternalHttpsPort(Integer.parseInt(domainIPList.getExternalPortSsl()));
				}
				server.setUnknownDomainIP(false);
				// The tunnel ID and the mapped local port come from selServer, the previous
				// record, so the refreshed domain data does not overwrite them.
				server.setVlinkId(selServer.getVlinkId());
				server.setMappedLocalPort(selServer.getMappedLocalPort());
				if(session!=null)
				{
					server.setPassword(session.getPassword());
				}
				server.updateModifiedTime();
				server.setSameNasConfirmSuccess(true);
				// The record is saved under ServerID. If cloud devices are known, a matching cloud
				// entry is merged in and saved again under that result's own unique ID.
				controller.updateServer(ServerID,server);
				QBW_QidController qid=QidControllerManager.getInstance(context);
				if(qid!=null && qid.getCloudDeviceListCount()!=0)
				{
					QCL_Server updateServer = qid.updateSimilarCloudDeviceToServer(server);
					controller.updateServer(updateServer.getUniqueID(),updateServer);
				}
			}catch (Exception e)
			{
				DebugLog.log(e);
			}
		}
	}

	/**
	 * Shows a non-cancelable three-button dialog on the UI thread: keep the refreshed server data,
	 * connect another way, or log out. The context is cast to Activity; a failed cast is caught
	 * and logged, and no dialog appears. Buttons navigate only when gotoWhichActivity equals
	 * GOTO_SERVER_LOGIN; any other value makes them only close the dialog.
	 */
	public static void showLoginProcessConfirmDialog(final Context context, String title, final String message, final QCL_Server updateServer, final QCL_Server oldServer, final QCL_Session updateSession, final String updateServerID, final QCL_DomainIPList newDomains, final int gotoWhichActivity, QBW_CommandResultController controller) {
		if(context != null){
			try{
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Context applicationContext = context.getApplicationContext();
						if(applicationContext!=null){
							View view =  View.inflate(context, R.layout.qbu_widget_login_error_dialog,null);
							TextView errorInfo = (TextView)view.findViewById(R.id.textView_error_info);
							errorInfo.setText(message);

							Button bt1 = (Button) view.findViewById(R.id.button_UseOtherConnection);
							bt1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									QBU_DialogMgr.getInstance().closeDialog();
									// The keep button saves on a new thread, so the server-list
									// update and cloud merge stay off the UI thread.
									new Thread(new updateServerList(context,updateServer,oldServer,updateSession,updateServerID,newDomains)).start();
								}
							});
							bt1.setText(R.string.keep);

							Button bt2 = (Button) view.findViewById(R.id.button_Modify);
							// The middle button offers the tunnel route when the server has a
							// device name and a tunnel ID, or the account sign-in when it has a
							// device name but no device ID. Otherwise the button is hidden.
							if(!TextUtils.isEmpty(QCL_QNAPCommonResource.getDeviceNameFromServer(updateServer))){
								if(!updateServer.getVlinkId().isEmpty()){
									bt2.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v)
										{
											QBU_DialogMgr.getInstance().closeDialog();
											if(gotoWhichActivity == GOTO_SERVER_LOGIN){
												Intent connectTutkIntent = ServerLoginActivity.createIntent(context);
												connectTutkIntent.setAction(ACTION_TRY_TUTK);
												context.startActivity(connectTutkIntent);
											}
										}
									});
									bt2.setText(R.string.use_cloudlink_to_connect);
								}else if(updateServer.getDeviceId().isEmpty()){
									bt2.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v)
										{
											QBU_DialogMgr.getInstance().closeDialog();
											if(gotoWhichActivity == GOTO_SERVER_LOGIN){
												Intent qidLoginIntent = ServerLoginActivity.createIntent(context);
												qidLoginIntent.setAction("qidlogin");

												Bundle data = new Bundle();
												data.putParcelable("targetServer", updateServer);
												qidLoginIntent.putExtras(data);

												context.startActivity(qidLoginIntent);
											}
										}
									});
									bt2.setText(R.string.qid_signin);
								}else{
									bt2.setVisibility(View.GONE);
								}
							}else{
								bt2.setVisibility(View.GONE);
							}

							Button bt3 = (Button) view.findViewById(R.id.button_Save_anyway);
							bt3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									QBU_DialogMgr.getInstance().closeDialog();
									if(gotoWhichActivity == GOTO_SERVER_LOGIN){
										Intent logoutIntent = ServerLoginActivity.createIntent(context);
										logoutIntent.setAction(ACTION_LOGOUT);
										context.startActivity(logoutIntent);
									}
								}
							});
							bt3.setText(R.string.str_logout);

							AlertDialog.Builder adb = new AlertDialog.Builder(applicationContext);
							adb.setTitle(title);
							adb.setCancelable(false);
							try {
								// The inflated view becomes the dialog's content; if the dialog
								// manager throws while showing it, the error is logged and no
								// dialog appears.
								QBU_DialogMgr.getInstance().createDialog(context.getApplicationContext(), QBU_DialogDef.MessageDialog)
										.setCustomView(view)
										.setCancelable(false)
										.show();
							}catch (Exception e)
							{
								DebugLog.log(e);
							}
						}
					}
				});
			}catch (Exception e)
			{
				DebugLog.log(e);
			}
		}
	}

	/**
	 * Converts a raw key/value map into a QCL_DomainIPList, returning null for a null or empty
	 * map. Any non-empty map must contain LANIP_LIST, because it is split without a null check.
	 */
	public static QCL_DomainIPList covertDomainInfo(Map<String,String> info)
	{
		if(info==null || info.size()==0)
		{
			return null;
		}
		QCL_DomainIPList result = new QCL_DomainIPList();
		ArrayList<String> lanIPList=new ArrayList<String>();
		String[] localIP_list = info.get("LANIP_LIST").split(",");
		for(int i = 0 ; i < localIP_list.length ; i++){
			lanIPList.add(localIP_list[i]);
		}
		result.setLanIPs(lanIPList);
		// DDNS_LIST is used when it is present and non-empty, otherwise DDNS.
		String temp=(info.get("DDNS_LIST")!=null && !info.get("DDNS_LIST").isEmpty())?"DDNS_LIST":"DDNS";
		String myddns_list=info.get(temp);
		ArrayList<String> ddnsList=new ArrayList<String>();
		if(!TextUtils.isEmpty(myddns_list))
		{
			String[] ddns = myddns_list.split(",");
			for (int j = 0 ; j < ddns.length ; j++){
				// Spaces are removed from each entry, so "a.example, b.example" yields "a.example"
				// and "b.example".
				ddnsList.add(ddns[j].replace(" ",""));
			}
		}
		result.setDdnsList(ddnsList);
		result.setExtIP(info.get("EXTIP"));
		result.setMyCloudNas(info.get("MyCloudNAS"));
		result.setInnerPort(info.get("INNERPORT"));
		result.setInnerPortSsl(info.get("INNERPORT_SSL"));
		result.setExternalPort(info.get("EXTPORT"));
		result.setExternalPortSsl(info.get("EXTPORT_SSL"));
		return result;
	}

	/**
	 * Starts or stops the single shared transfer server. Disabling always returns true, even when
	 * no server was running.
	 */
	public static boolean startTransferHttpServer(Context context, boolean enable,String rootPath){
		boolean result = true;

		if(enable) {
			if(mTransferHttpServer == null) {
				mTransferHttpServer = new TransferHttpServer(context);
			}

			// A failed start drops the instance, so the next enable builds a new one rather than
			// retrying the old one.
			result = mTransferHttpServer.startHttpServer(rootPath);
			if(!result) {
				mTransferHttpServer = null;
			}
		}
		else{
			if(mTransferHttpServer != null) {
				mTransferHttpServer.stopHttpServer();
			}

			mTransferHttpServer = null;
		}

		return result;
	}

	public static void resetAllPageRefreshFlag(){
		if (mPageRefreshInfo != null){
			mPageRefreshInfo.resetAll();
		}
	}

	public static boolean checkNetworkAvailable(Context context, QCL_Server server){
		// Servers that need no network check count as reachable without querying connectivity.
		if (server != null && !QBW_NetworkUtil.needCheckNetwork(server)){
			return true;
		}else{
			return QBW_NetworkUtil.networkIsAvailable(context);
		}
	}

	/**
	 * On TAS devices, sets the download-folder size limit once. The "reset_tas_folder_size" flag
	 * in qmail_preferences prevents any later run.
	 */
	public static void resetTASDownloadFolderSize(Activity activity){
		if(QCL_BoxServerUtil.isTASDevice()) {
			SharedPreferences sp = activity.getSharedPreferences("qmail_preferences", 0);
			SharedPreferences.Editor editor = sp.edit();
			int firstTimeTag = sp.getInt("reset_tas_folder_size", 0);
			if(firstTimeTag == 0)
			{
				// Inside this branch, the ternary always yields Integer.MAX_VALUE. limitIndex
				// stays 0 when LIMIT_FOLDER_SIZE has no entry equal to it.
				int limit = QCL_BoxServerUtil.isTASDevice() ? Integer.MAX_VALUE : 500;
				int limitIndex = 0;
				for(int i = 0; i < SystemConfig.LIMIT_FOLDER_SIZE.length; i++)
				{
					if(limit == SystemConfig.LIMIT_FOLDER_SIZE[i])
					{
						limitIndex = i;
						break;
					}
				}
				// The flag is committed before the limit is applied, so if applying the limit
				// throws, it is still never retried.
				editor.putInt("reset_tas_folder_size", 1).commit();
				FileListManagerUtil.setDownloadFolderLimitedValue(activity, limitIndex, 0);
			}
		}
	}

	/**
	 * One-shot on TAS devices: turns realtime_transcode off the first time only, guarded by its
	 * own flag.
	 */
	public static void resetTASRealtimeTranscode(Activity activity){
		if(QCL_BoxServerUtil.isTASDevice()) {
			SharedPreferences sp = activity.getSharedPreferences("qmail_preferences", 0);
			SharedPreferences.Editor editor = sp.edit();
			int firstTimeTag = sp.getInt("reset_tas_realtime_transcode", 0);
			if(firstTimeTag == 0)
			{
				editor.putInt("reset_tas_realtime_transcode", 1).commit();
				editor.putBoolean("realtime_transcode", false).commit();
			}
		}
	}

	/**
	 * One-shot on TAS devices: turns auto_login off the first time only, guarded by its own flag.
	 */
	public static void resetTASAutoLogin(Activity activity){
		if(QCL_BoxServerUtil.isTASDevice()) {
			SharedPreferences sp = activity.getSharedPreferences("qmail_preferences", 0);
			SharedPreferences.Editor editor = sp.edit();
			int firstTimeTag = sp.getInt("reset_tas_auto_login", 0);
			if(firstTimeTag == 0)
			{
				editor.putInt("reset_tas_auto_login", 1).commit();
				editor.putBoolean("auto_login", false).commit();
			}
		}
	}

    public static void setCurrentFolderPath(LinkedList<String> currentFolderPath)
    {
        CommonResource.currentFolderPath = currentFolderPath;
    }

    /**
     * Concatenates the segments in order, so ["/Qmail/", "docs/"] gives "/Qmail/docs/". A null or
     * empty list gives "".
     */
    public static String getCurrentFolderPath()
    {
        String currentFolderPathCoonect = "";
        try
        {
            if(currentFolderPath != null && currentFolderPath.size() > 0)
            {
                Iterator<String> iter = CommonResource.currentFolderPath.iterator();
                while (iter.hasNext())
                {
                    currentFolderPathCoonect += iter.next();
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return currentFolderPathCoonect;
    }

    /**
     * Returns the live list, so callers that change it change the shared path.
     */
    public static LinkedList<String> getCurrentFolderPathLinkedList(){
        return currentFolderPath;
    }

	public static String getDownloadFolderLimitedValueString(Context context){
		return FileListManagerUtil.getDownloadFolderLimitedValueString(context);
	}

	public static void setDownloadFolderLimitedValue(Context context,int index){
		FileListManagerUtil.setDownloadFolderLimitedValue(context, index, 0);
	}

	public static int checkDownloadFolderAvailableSize(Context context,long fileSize){
		return FileListManagerUtil.checkDownloadFolderAvailableSize(context, fileSize);
	}

	/**
	 * Returns true when the file cannot be stored, despite the variable name. It returns false for
	 * a non-positive size, and true when a check throws.
	 */
	public static boolean checkFile(final Context context, final String fileName, long fileSize){
		boolean avaliable=false;
		try{

			if (fileSize <= 0){
				return false;
			}

			// The space check runs first. When it fails, || skips the over-size probe; each check
			// shows its own toast.
			if(!hasAvailableSize(context, fileName, fileSize) || isFileSizeOverLimitation(context, fileName, fileSize)){
				avaliable= true;
			}else{
				avaliable= false;
			}
		}
		catch(Exception ex)
		{
            DebugLog.log("Exception: " + ex.toString());
			avaliable= true;
		}
		return avaliable;
	}

	/**
	 * Probes whether the download folder's storage can hold a single file of this size, but only
	 * for sizes of at least 2 GiB. Returns true when the probe fails.
	 */
	public static boolean isFileSizeOverLimitation(final Context context, final String fileName, long fileSize){
		boolean overLimitation = false;

		if (context == null){
			return overLimitation;
		}

		// 2 GiB is 2147483648 bytes. Casting 2 to long first keeps the product out of int range,
		// where it would overflow to -2147483648.
		if(fileSize < (long)2 * 1024 * 1024 * 1024 ){
			return overLimitation;
		}

		String downloadPath = CommonResource.getDownloadFolder(context);
		String filePath = downloadPath + File.separator + "fileSizeOverLimitation";
		RandomAccessFile rndAccessFile = null;
		try {
			// Writes one byte at offset fileSize - 1 in a scratch file. Storage that cannot hold a
			// file of that length makes the seek or write throw, and that sets overLimitation.
			rndAccessFile = new RandomAccessFile(filePath, "rws");
			rndAccessFile.seek(fileSize -1 );
			rndAccessFile.writeByte((byte) 0xff);
			rndAccessFile.close();
			rndAccessFile = null;
		} catch (FileNotFoundException ex) {
            DebugLog.log(ex);
			overLimitation = true;
		}catch(IllegalArgumentException ex){
            DebugLog.log(ex);
			overLimitation = true;
		}catch(IOException ex){
            DebugLog.log(ex);
			overLimitation = true;
		}finally{
			if(rndAccessFile != null){
				try {
					rndAccessFile.close();
				} catch (IOException ex) {
					DebugLog.log(ex);
				}
			}
			File file = new File(filePath);
			// The scratch file is deleted whether the probe succeeded or not.
			file.delete();
		}

		if(overLimitation){
			try{
				final String itemName = fileName == null?"":fileName;

				// The toast is posted to the main Looper. Toast needs a Looper, and this method may
				// run off the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, itemName + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
					}
				});

			}catch (Exception ex){
                DebugLog.log(ex);
			}
		}

		return overLimitation;
	}

	/**
	 * Decides whether fileSize fits, based on free space and on the folder-size cap chosen in
	 * settings. Every failure shows a toast on the UI thread, and context must be an Activity for
	 * that cast.
	 */
	public static boolean hasAvailableSize(final Context context, final String fileName, final long fileSize) {
		QCL_File downloadFile = new QCL_File(context, getDownloadFolder(context));
		String[] limitSizeList = context.getResources().getStringArray(R.array.limit_value);

		SharedPreferences settingsFileList = context.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
		// The "folder_size" index selects an entry of the limit_value array, with 0 as the
		// default.
		int limitIndex=settingsFileList.getInt("folder_size", 0);

		// A cap of 0 means the folder has no size limit.
		long maxFolderSize = Long.parseLong(limitSizeList[limitIndex]);

		try{
			if (!downloadFile.exists()){
				downloadFile.mkdirs();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		if(downloadFile.exists()){
			StatFs stat = new StatFs(downloadFile.getPath());
			// Casting the block size to long before multiplying keeps large volumes from
			// overflowing int.
			long availableSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			long maxSize = availableSpace;		//effective limit for the download folder

			// The effective limit is the smaller of the cap and the free space; when there is no
			// cap, it is the free space alone.
			if(maxFolderSize != 0 && maxFolderSize < availableSpace){
				maxSize = maxFolderSize;
			}

			long folderSize = 0 ;

			try
			{
				// If measuring the folder throws, folderSize stays 0, so only the new file counts
				// against the cap.
				folderSize = FileSizeConvert.getFileSize(downloadFile);
			}
			catch (Exception ex)
			{
                DebugLog.log(ex);
			}

			final String itemName = fileName == null?"":fileName;

			// With a cap, the folder total must fit. For example, a free space of 10 GB, a 5 GB
			// cap, a 4 GB folder and a 2 GB file give 6 GB > 5 GB, so the method returns false.
			// When the cap exceeds free space, the file alone must also fit in free space.
			if(maxFolderSize != 0) {
				if (maxFolderSize > availableSpace) {
					if (fileSize > maxSize || (fileSize + folderSize) > maxFolderSize) {
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, itemName + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
							}
						});
						return false;
					}
				}else{
					if ((fileSize + folderSize) > maxSize){
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, itemName + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
							}
						});
						return false;
					}
				}
			}else{
				// Without a cap, only the new file is compared with free space; the folder's
				// current size is ignored.
				if(fileSize > maxSize){
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, itemName + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
						}
					});
					return false;
				}
			}
			return true;
		}

		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, context.getString(R.string.no_available_storage), Toast.LENGTH_SHORT).show();
			}
		});
		// Reached only when the download folder still does not exist after mkdirs.
		return false;
	}

	public static boolean checkDownloadFolderAvailableSizeFromIndex(Context context, long size, int folderIndex){
		return FileListManagerUtil.downloadFolderUsedSizeLessThanLimitedValue(context, size, folderIndex);
	}

	/**
	 * The cache methods mirror the download-folder ones above. Each delegates to
	 * FileListManagerUtil, and the index-based variant checks against the limit at a given
	 * settings index.
	 */
	public static String getCacheLimitedValueString(Context context){
		return FileListManagerUtil.getCacheLimitedValueString(context);
	}

	public static void setCacheLimitedValue(Context context,int index){
		FileListManagerUtil.setCacheLimitedValue(context, index, 0);
	}

	public static int checkCacheAvailableSize(Context context, long fileSize){
		return FileListManagerUtil.checkCacheAvailableSize(context, fileSize);
	}

	public static boolean checkCacheAvailableSizeFromIndex(Context context, long size, int cacheIndex){
		return FileListManagerUtil.cacheUsedSizeLessThanLimitedValue(context, size, cacheIndex);
	}

	public static int getCacheLimitedValue(Context context){
		return FileListManagerUtil.getCacheLimitedValue(context, 0);
	}

	//rewrites relative content file links to absolute urls carrying the current session id
	public static String replaceMailContent(QCL_Session session, String content) {
		// Without a session, content is returned unchanged.
		if (session == null) {
			return content;
		}

		try {
			// The base URL joins the session's SSL prefix, host and port strings exactly as
			// returned.
			String url = session.getSSL() + session.getServerHost() + session.getPort() + "/qmail/mailapi/";
			int startIndex = 0;
			String replacedString = "";
			String targetString = "";
			String stringAfterReplaced = "";
			String oldSid = "";
			String newSid="";
			int sidStart = 0;
			int sidEnd = 0;

			while (true) {

				startIndex = content.indexOf("./api.php?func=get_content_file", startIndex);
				if (startIndex <= 0) {
					break;
				}

				// A link runs to the next double quote. If there is none, substring throws, and
				// the catch returns content with the earlier links already rewritten.
				replacedString = content.substring(startIndex, content.indexOf("\"", startIndex));
				targetString = replacedString.replace("&amp;", "&");
				String temp = targetString;
				int tempFolderIndex = Integer.valueOf(targetString.indexOf("&folder="));
				int tempPartIndex = Integer.valueOf(targetString.indexOf("&part"));
				DebugLog.log("0518 afterReplace: " + temp);
				// The folder value between "&folder=" and "&part" is URL-encoded when part follows
				// folder, so "&folder=My Box&part=2" becomes "&folder=My+Box&part=2".
				if (tempPartIndex > tempFolderIndex) {
					String tempFolder = targetString.substring(tempFolderIndex + 8, tempPartIndex);
					String orignFolder = temp.replace(tempFolder, URLEncoder.encode(tempFolder, "UTF-8"));
					temp = orignFolder;
				}
				// substring(2) drops the leading "./", so the link becomes the base URL plus
				// "api.php?func=get_content_file...".
				stringAfterReplaced=url + temp.substring(2);
				// A rewritten link reads "mailapi/api.php", which does not contain "./api.php", so
				// it is not matched again. Advancing startIndex moves the search past the current
				// hit.
				startIndex++;

				if (!replacedString.isEmpty() && !stringAfterReplaced.isEmpty()) {
					// String.replace rewrites every identical copy of the link in one pass.
					content = content.replace(replacedString, stringAfterReplaced);
				}

				sidStart = stringAfterReplaced.isEmpty()?-1:stringAfterReplaced.indexOf("&sid=");
				// "&sid=old" runs up to the next "&" or to the end of the string, and is replaced
				// everywhere in content with "&sid=" plus the current session sid.
				if (sidStart >= 0) {
					sidEnd = stringAfterReplaced.indexOf("&", sidStart + 1);
					oldSid = sidEnd > 0?stringAfterReplaced.substring(sidStart, sidEnd):stringAfterReplaced.substring(sidStart);
					newSid = "&sid=" + session.getSid();

					if (!oldSid.isEmpty() && !newSid.isEmpty()) {
						content = content.replace(oldSid, newSid);
					}
				}
			}

			return content;
		}
		catch (Exception e) {
            DebugLog.log(e);
		}

		return content;
	}

	/**
	 * Each call registers a fresh ConnectivityChangeBroadcastReceiver for connectivity changes;
	 * registration errors are printed and swallowed.
	 */
	public static void registerConnectReceiver(Context context) {
		if (context != null) {
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				context.registerReceiver(new ConnectivityChangeBroadcastReceiver(), filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String formatDir(String dir) {
		if (dir == null || dir.isEmpty()) {
			return "";
		}
		// Adds a trailing slash when it is missing; null or empty input gives "".
		return dir.charAt(dir.length() - 1) != '/' ? dir + "/" : dir;
	}

	public static String formatPath(boolean isFolder, String dir, String name) {
		// Folders get a trailing slash and files do not, and dir is expected to end in a slash
		// already. With dir "/a/" and name "b", a folder gives "/a/b/" and a file "/a/b".
		if (isFolder) {
			return formatDir(dir + name);
		}
		return formatDir(dir) + name;
	}

	/**
	 * Extension-to-category maps, filled once in the static block below; keys are lowercase
	 * extensions without the dot.
	 */
	public static HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<String, String>();
	public static String FOLDER_TYPE = "Folder";
	public static String AUDIO_TYPE = "audio";
	public static String MUSIC_TYPE = "music";
	public static String PHOTO_TYPE = "image";
	public static String VIDEO_TYPE = "video";
	public static String DOCUMENT_TYPE = "document";
	public static String ARCHIVE_TYPE = "archive";
	public static String SUBTITLE_TYPE = "text";
	public static HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> DOCUMENT_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> ARCHIVE_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> SUBTITLE_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();
	public static HashMap<String, String> CHROMECAST_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();

	static {

		/* parser support the following media format */

		AUDIO_TYPE_LIST.put("mp3", AUDIO_TYPE);
		AUDIO_TYPE_LIST.put("m4a", AUDIO_TYPE);
		AUDIO_TYPE_LIST.put("aac", AUDIO_TYPE);
		AUDIO_TYPE_LIST.put("wav", AUDIO_TYPE);
		AUDIO_TYPE_LIST.put("flac", AUDIO_TYPE);

		PHOTO_TYPE_LIST.put("jpg", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("jpeg", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("png", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("gif", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("bmp", PHOTO_TYPE);
		PHOTO_TYPE_LIST.put("webp", PHOTO_TYPE);

		VIDEO_TYPE_LIST.put("3gp", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mp4", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("avi", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mpg", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mpeg", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("ts", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m2ts", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("wmv", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("divx", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mov", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mkv", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("flv", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("rm", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("rmvb", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("vob", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m4v", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("asf", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("trp", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m1v", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m2t", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mts", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("mod", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("tod", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("m2v", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("tp", VIDEO_TYPE);
		VIDEO_TYPE_LIST.put("rmp4", VIDEO_TYPE);

		SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("3gp", VIDEO_TYPE);
		SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("mp4", VIDEO_TYPE);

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


		CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.put("mp4", VIDEO_TYPE);


        DebugLog.log("com.zendavel.qfilehd.activity.welcomepage.common.CommonResource has been initialized!!!");
	}

    public static boolean isFolderType(String type){
        // Matches only the exact, case-sensitive text "Folder"; null or empty returns false.
        if(type == null || type.isEmpty())
        {
            return false;
        }
        return type.equals(FOLDER_TYPE);
    }

    public static int getCurrentZoneType(Context context){
        // Reads zone_type from share_server_profile_preferences, and returns 0 for a null context
        // or when nothing is stored.
        int zoneType = 0;
        if(context != null){
            SharedPreferences serverProfilePrefs = context.getSharedPreferences("share_server_profile_preferences", 0);
            zoneType = serverProfilePrefs.getInt("zone_type",0);
        }
        return zoneType;
    }

    public static void setCurrentZoneType(Context context ,int zoneType){
        try{
            SharedPreferences serverProfilePrefs = context.getSharedPreferences("share_server_profile_preferences", 0);
            // commit writes synchronously, so the value is on disk before this returns; errors are
            // printed, not thrown.
            serverProfilePrefs.edit().putInt("zone_type",zoneType).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared file list handed between screens by reference; it is null until set.
     */
    private static ArrayList<QCL_FileItem> fileList = null;

    public static void setFileList(ArrayList<QCL_FileItem> list)
    {
        fileList = list;
    }

    public static ArrayList<QCL_FileItem> getFileList()
    {
        return fileList;
    }

    private static ArrayList<QCL_FileItem> advancedSearchPathList = new ArrayList<QCL_FileItem>();

    private static String currentRealLocalPath = "";

    public static String getCurrentRealLoaclPath(){
        // Never returns null; a null field reads as "".
        return currentRealLocalPath == null?"":currentRealLocalPath;
    }

    public static void resetCurrentRealLoaclPath(){
        currentRealLocalPath = "";
    }

    public static void setCurrentRealLoaclPath(String path)
    {
        // The path is stored only when it equals the Qsync local path; any other value is ignored.
        // path must not be null, because equals is called on it.
        if(advancedSearchPathList != null && path.equals(QCL_BoxServerUtil.getQsyncLocalPath()))
        {
            currentRealLocalPath = path;
        }
    }

    /**
     * Creates the notification channel "Qmail_Channel_ID", the same ID that doPair checks, at
     * default importance with the system default notification sound. A null manager does nothing.
     */
    public static void initChannel(NotificationManager notificationManager,Context context) {
        if (notificationManager!=null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    "Qmail_Channel_ID",
                    context.getString(R.string.str_email_notification_channle_name),
                    importance);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

            notificationManager.createNotificationChannel(channel);
        }
    }

	private static int tempFileTotalSize = 0;
	private static int tempGetFileListStatus = 0;

	/**
	 * Holds a status code for file-list loading, shared between screens; it starts at 0.
	 */
	public static int getTempFileListStatus(){
		return tempGetFileListStatus;
	}

    public static void setTempFileListStatus(int getFileListStatus){
        tempGetFileListStatus = getFileListStatus;
    }

    /**
     * List of uploaded items for share links; it is null until set.
     */
    private static ArrayList<QCL_FileItem> uploadShareLinkList = null;

    public static void setShareLinkList(ArrayList<QCL_FileItem> list)
    {
        uploadShareLinkList = list;
    }

    public static ArrayList<QCL_FileItem> getShareLinkList()
    {
        return uploadShareLinkList;
    }

    public static String replaceBlank(String str){
        // URLEncoder turns spaces into "+" and a literal plus into "%2B", so this changes only
        // encoded spaces: "my+file.jpg" becomes "my%20file.jpg".
        if(str.contains("+")){
            return str.replace("+","%20");
        }
        return str;
    }

    public static String generateUrl(QCL_Session session,QCL_FileItem targetFile){

        try {
            if(session == null) {
                String preViewUrl = "file://";
                return preViewUrl + targetFile.getPath() + "/" + targetFile.getName();
            }

            String path;
            String returnUrl;

            // The item's search path is preferred; otherwise the shared current folder path is
            // used.
            if (targetFile.getSearchPath() != null && !targetFile.getSearchPath().isEmpty()) {
                path = replaceBlank(URLEncoder.encode(targetFile.getSearchPath(), "UTF-8"));
            } else {
                path = replaceBlank(URLEncoder.encode(getCurrentFolderPath(), "UTF-8"));
            }

            String name = replaceBlank(URLEncoder.encode(targetFile.getName(), "UTF-8"));
            StringBuilder url = new StringBuilder(session.getSSL())
                    .append(session.getServerHost())
                    .append(session.getPort())
                    .append("/qmail/mailapi/filemanager.php?func=get_thumb")
                    .append("&sid=")
                    .append(session.getSid())
                    .append("&path=")
                    .append(path)
                    .append("&name=")
                    .append(name)
                    .append("&size=80");
            returnUrl = url.toString();

            return returnUrl;
        }
        catch (Exception ex) {
            DebugLog.log(ex);
            return "";
        }

    }

    /**
     * The short overload uses an empty agent and no timeout flag.
     */
    public static QtsHttpServerInfo generateQtsHttpServerInfo(String host,QCL_Server server){
        return generateQtsHttpServerInfo(host,"",false,server);
    }
    /**
     * Resolves host to an IP and copies the server's credentials and flags into the info. Returns
     * null when anything throws, so callers must check the result.
     */
    public static QtsHttpServerInfo generateQtsHttpServerInfo(String host,String agent,boolean setTimeout,QCL_Server server){
        try {
            String ip = QCL_BoxServerUtil.transferHostNameToIP(host);
			QtsHttpServerInfo qtsHttpServerInfo = new QtsHttpServerInfo(ip, server.getUsername(), server.getPassword(), server.isSSL(),
					agent, server.getUniqueID(), server.isSslCertificatePass(), setTimeout);

            // Remember is set only when the stored value is exactly "1"; the qtoken is passed on
            // only when non-empty.
            if(server.getDoRememberPassword().equals("1")){
				qtsHttpServerInfo.setRemember(true);
            }
            if(!TextUtils.isEmpty(server.getQtoken())){
				qtsHttpServerInfo.setQtoken(server.getQtoken());
            }
            return qtsHttpServerInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Creates a QtsHttpServer and sets its port, forwarding IP and timeout. A non-numeric httpPort
     * throws NumberFormatException, which is caught, and the method returns null.
     */
    public static QtsHttpServer generateQtsHttpServer(Context context, QtsHttpServerInfo qtsHttpServerInfo, QCL_Server server, String hostName, String httpPort, VlinkController1_1 vlinkController){
        QtsHttpServer httpServer = new QtsHttpServer(qtsHttpServerInfo,context);
        try {
            if (server.isSSL()) {
				httpServer.setSystemSSLPortNum(Integer.valueOf(httpPort));
            } else {
				httpServer.setSystemPortNum(Integer.valueOf(httpPort));
            }
			String xforwardIp = "";
			// For loopback through the tunnel, the client's public IP from the connection info
			// becomes the X-Forwarded-For value; otherwise it is "".
			if(hostName.equalsIgnoreCase("127.0.0.1") && vlinkController!=null && vlinkController.getCloudDeviceConnectionInfo()!=null){
				xforwardIp = vlinkController.getCloudDeviceConnectionInfo().getClientPublicIp();
			}
			httpServer.setXForwardIp(xforwardIp);
            int timeout = 0;
            // Loopback connections get 120000 ms and all other hosts 30000 ms.
            if(hostName.equals("127.0.0.1")) {
                timeout = 120000;
            } else {
                timeout = 30000;
            }
            httpServer.setTimeout(timeout);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return httpServer;
    }

	/**
	 * When isTiramisuOrLatter() is true, the notification permission is requested first, and
	 * pairing runs only if it is granted. On older versions, pairing runs at once.
	 */
	public static void checkPermissionAndDoPair(Activity activity,IQmailServiceListener listener) {
		if (activity != null) {
			try {
				if (QCL_AndroidVersion.isTiramisuOrLatter()) {
					checkPushNotifyPermission(activity, isUserGranted -> {
						if (isUserGranted) {
							doPariAfterPermissionGranted(activity,listener);
						}
					});
				} else {
					doPariAfterPermissionGranted(activity,listener);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void doPariAfterPermissionGranted(Activity activity, IQmailServiceListener listener){
		// When pairing is refused because the channel is disabled, a dialog offers to open the
		// system notification settings.
		if(!doPair(activity,listener)){
			QBU_DialogManagerV2.showAlertDialog3(
					activity,
					activity.getResources().getString(R.string.str_push_notifications),
					activity.getResources().getString(R.string.str_push_notifications_message),
					0,
					false,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								QCL_NotificationHelper.gotoNotificationSettingPage(activity);
							}catch (Exception ex){
								ex.printStackTrace();
							}
						}
					}, null, null, true, false);
		}
	}

	/**
	 * Pairs only when the "Qmail_Channel_ID" channel is enabled. The return value reports the
	 * channel state, not whether createPNPair succeeded.
	 */
	public static boolean doPair(Activity activity,IQmailServiceListener listener) {
		boolean isChannelEnable = QCL_NotificationHelper.isNotificationChannelEnabled(activity, "Qmail_Channel_ID");
		if (isChannelEnable) {
			try {
				QmailServiceManager.getInstance(activity).createPNPair(listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isChannelEnable;
	}

	/**
	 * Returns an empty map for a null session; otherwise it carries the session's forwarding IP
	 * under x-Forwarded-For.
	 */
	public static HashMap<String,String> getHeaderMap(QCL_Session session){
		HashMap<String, String> requestHeader = new HashMap<>();
		if(session!=null){
			requestHeader.put("x-Forwarded-For", session.getXForwardIp());
		}
		return requestHeader;
	}

	/*** android 11 limitation ***/
	public static boolean hasDownloadFolderPermission(Object callbackCtx,Context context){
		// Same check, with no callback for the folder chooser's result.
		return hasDownloadFolderPermission(callbackCtx,context,null);
	}
	public static boolean hasDownloadFolderPermission(Object callbackCtx,Context context,QBW_ChooseFolderWithPermission.IChooseFolderCallback callback){
		boolean hasPermission = true;
		// Only from API level R up is the folder probed. Older versions always return true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DebugLog.log("CommonResource.getDownloadFolder(context):" + CommonResource.getDownloadFolder(context));
            DebugLog.log("FileListManagerUtil.getDownloadPath(context):" + FileListManagerUtil.getDownloadPath(context));

            // A result of -1 registers the callback first and then opens the chooser, so the
            // chooser can report back. The method returns false at once, and the outcome arrives
            // through the callback.
            if((new QCL_File(context, CommonResource.getDownloadFolder(context))).existsAndPermission() == -1){
                //goto show choose folder page
                QBW_ChooseFolderWithPermission.setChooseFolderCallback(callback);
                QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(callbackCtx,CommonResource.getDownloadFolder(context));
                hasPermission = false;
            }
        }
		return hasPermission;
	}

	/**
	 * Only QBU_Toolbar activities can answer, and any other activity returns false. The permission
	 * helper is created with a null callback when missing; the code set checked depends on
	 * isTiramisuOrLatter().
	 */
	public static boolean hasStoragePermission(Activity activity){
		boolean result = false;

		if(activity instanceof QBU_Toolbar) {
			QBU_Toolbar toolbar = (QBU_Toolbar) activity;

			if(toolbar.getQbuDynamicPermission() == null ) {
				toolbar.setQbuDynamicPermission(new QBU_DynamicPermission(activity, null));
			}

			if(QCL_AndroidVersion.isTiramisuOrLatter()) {
				result = toolbar.getQbuDynamicPermission().hasPermissions(activity, 240, 250, 230);
			}else {
				result = toolbar.getQbuDynamicPermission().hasPermission(activity, 200);
			}
		}

		return result;
	}

	/**
	 * Replaces the toolbar's permission helper with one that forwards the result to callback; a
	 * denial also shows a toast. A non-toolbar activity gets no request and no callback.
	 */
	public static void checkStoragePermission(final Activity activity, final PermissionCallback callback){

		if(activity instanceof QBU_Toolbar) {
			QBU_Toolbar toolbar = (QBU_Toolbar) activity;
			toolbar.setQbuDynamicPermission(new QBU_DynamicPermission(activity, new QBU_DynamicPermissionCallback() {
				@Override
				public void onPermissionsGranted() {
					if(callback != null) {
						callback.getPermissionStatus(true);
					}
				}

				@Override
				public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
					Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
					if(callback != null) {
						callback.getPermissionStatus(false);
					}
				}
			}));

			if(QCL_AndroidVersion.isTiramisuOrLatter()) {
				toolbar.getQbuDynamicPermission().checkPermission(new ArrayList<Integer>() {{
					add(240);
					add(250);
					add(230);
				}});
			}else {
				toolbar.getQbuDynamicPermission().checkPermission(200, null, null, null);
			}
		}
	}

	/**
	 * Same flow as checkStoragePermission, but with a different code set: one code when
	 * isTiramisuOrLatter() is true, two otherwise.
	 */
	public static void checkUploadFromCameraPermission(final Activity activity, final PermissionCallback callback){

		if(activity instanceof QBU_Toolbar) {
			QBU_Toolbar toolbar = (QBU_Toolbar) activity;
			toolbar.setQbuDynamicPermission(new QBU_DynamicPermission(activity, new QBU_DynamicPermissionCallback() {
				@Override
				public void onPermissionsGranted() {
					if (callback != null) {
						callback.getPermissionStatus(true);
					}
				}

				@Override
				public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
					Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
					if (callback != null) {
						callback.getPermissionStatus(false);
					}
				}
			}));

			if(QCL_AndroidVersion.isTiramisuOrLatter()) {
				toolbar.getQbuDynamicPermission().checkPermission(new ArrayList<Integer>() {{
					add(130);
				}});
			}else {
				toolbar.getQbuDynamicPermission().checkPermission(new ArrayList<Integer>() {{
					add(200);
					add(130);
				}});
			}
		}
	}

	/**
	 * The permission is requested only when isTiramisuOrLatter() is true, using the
	 * push-notification title and message. On older versions the helper is installed but no
	 * request is made, so callback is never called.
	 */
	public static void checkPushNotifyPermission(final Activity activity, final PermissionCallback callback){

		if(activity instanceof QBU_Toolbar) {
			QBU_Toolbar toolbar = (QBU_Toolbar) activity;
			toolbar.setQbuDynamicPermission(new QBU_DynamicPermission(activity, new QBU_DynamicPermissionCallback() {
				@Override
				public void onPermissionsGranted() {
					if (callback != null) {
						callback.getPermissionStatus(true);
					}
				}

				@Override
				public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
					Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
					if (callback != null) {
						callback.getPermissionStatus(false);
					}
				}
			}));

			if(QCL_AndroidVersion.isTiramisuOrLatter()) {
				toolbar.getQbuDynamicPermission().checkPermission(new ArrayList<Integer>() {{
					add(220);
				}}, null,null, null,
						activity.getString(R.string.str_push_notifications),activity.getString(R.string.str_push_notifications_message),
						null, null,null, null);
			}
		}
	}

}
