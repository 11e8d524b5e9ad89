/*
 * Reads every stored download row from the shared download database and rebuilds each one as a
 * DownloadTask that pairs a QCL_Server, holding the connection details, with a QCL_FileItem,
 * holding the file and transfer details. The single query method opens a
 * QCL_DownloadDatabaseManager on each call and walks the cursor row by row. A finally block closes
 * both the cursor and the manager, even when reading fails. Rows with no stored network or
 * overwrite policy take defaults from the app's saved preferences. Any exception is logged, and
 * the tasks built up to that point are returned.
 */
package com.zendavel.qmail.transferstatus;

import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_DownloadDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class TransferTaskDatabaseManager {
	public static final int DATABASE_TYPE_UNKNOWN = 0x00;
	public static final int DATABASE_TYPE_DOWNLOAD = 0x01;
	public static final int DATABASE_TYPE_UPLOAD = 0x02;
	public static final int DATABASE_TYPE_AUTO_UPLOAD = 0x03;
	
	private int databaseType = DATABASE_TYPE_UNKNOWN;
	
	private static final int DATABASE_VERSION = 0x04;
	private static final String DATABASE_NAME = "qmusic_db";
	
	private Context context = null;
	
	/**
	 * The context is needed to open the database and read preferences; with a null context the
	 * query opens nothing and returns an empty list.
	 */
	public TransferTaskDatabaseManager(Context context, int databaseType){
		this.context = context;
		this.databaseType = databaseType;
	}
	
	/**
	 * Returns a new list in cursor order, one task per row; a table with no rows gives an empty
	 * list, not null.
	 */
	public ArrayList<DownloadTask> queryAllDownloadTask(){
		ArrayList<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
		Cursor cursor = null;
		QCL_DownloadDatabaseManager dbm = null;
		
		try{
			if(context != null){
				// The database name and version are passed on every call, so each query opens its
				// own helper instead of sharing one.
				dbm = new QCL_DownloadDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);  
				cursor = dbm.queryAll();
			}
			if(cursor != null){
				// The cursor must be positioned on its first row before any read; the count check
				// below keeps an empty cursor from being read.
				cursor.moveToFirst();
				
				// Both preferences are read once, before the loop, and are used only for rows
				// whose own policy column is null.
				boolean wifi_setting 	= context.getSharedPreferences("qmail_preferences", 0).getBoolean("wifi_only", false);
				int overwrite			= context.getSharedPreferences("qmail_preferences", 0).getInt("download_rule", 0);
					
				if(cursor.getCount()>0){
					do{
						QCL_Server server = new QCL_Server();
						
						// The row's _id becomes the server's ID, while the server_id column is
						// stored as the server's unique ID.
						int task_id											= cursor.getInt(cursor.getColumnIndex("_id"));
						String server_id 									= cursor.getString(cursor.getColumnIndex("server_id"));
						String server_name 									= cursor.getString(cursor.getColumnIndex("server_name"));
						String server_host 									= cursor.getString(cursor.getColumnIndex("server_host"));
						String server_local_ip 								= cursor.getString(cursor.getColumnIndex("server_local_ip"));
						String server_external_ip 							= cursor.getString(cursor.getColumnIndex("server_external_ip"));
						String server_port 									= cursor.getString(cursor.getColumnIndex("server_port"));
						String ssl_login 									= cursor.getString(cursor.getColumnIndex("ssl_login"));
						String user_name 									= cursor.getString(cursor.getColumnIndex("user_name"));
						String password										= cursor.getString(cursor.getColumnIndex("password"));
						
						server.setID(String.valueOf(task_id));
						server.setUniqueID(server_id);
						server.setName(server_name);
						server.setHost(server_host);
						server.setLocalIP(server.converStringToIPList(server_local_ip));
						server.setExternalIP(server_external_ip);
						server.setPort(server_port);
						server.setSSL(ssl_login);
						server.setUsername(user_name);
						server.setPassword(password);
						
						String source_file_name								= cursor.getString(cursor.getColumnIndex("source_file_name"));
						String extension = "";
						// The extension is the lowercased text after the last dot, but only if
						// that dot is neither first nor last: "Song.MP3" gives "mp3", while
						// ".hidden" and "file." give "". A null file name throws here, which ends
						// the loop through the catch block.
						int i = source_file_name.lastIndexOf('.');
						if (i > 0 && i < source_file_name.length() - 1) {
							extension = source_file_name.substring(i + 1).toLowerCase();
						}
						
						String from_path 									= cursor.getString(cursor.getColumnIndex("from_path"));
						String to_path 										= cursor.getString(cursor.getColumnIndex("to_path"));
						String content_type 								= cursor.getString(cursor.getColumnIndex("content_type"));
						String insert_time 									= cursor.getString(cursor.getColumnIndex("insert_time"));
						String modify_time 									= cursor.getString(cursor.getColumnIndex("modify_time"));
						String complete_time 								= cursor.getString(cursor.getColumnIndex("complete_time"));
						String file_size 									= cursor.getString(cursor.getColumnIndex("file_size"));
						String network_policy 								= cursor.getString(cursor.getColumnIndex("network_policy"));
						// With wifi_only set the default is 1, otherwise 0; a stored
						// network_policy replaces it, and a non-numeric value throws and stops the
						// loop.
						int network = wifi_setting == true ? 1 : 0;
						if(network_policy != null) {
							network = Integer.valueOf(network_policy);
						}
						String overwrite_policy 							= cursor.getString(cursor.getColumnIndex("overwrite_policy"));
						int overwrite_value = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
						if(overwrite_policy != null) {
							overwrite_value = Integer.valueOf(overwrite_policy);
						} else {
							// A saved download_rule of 1 maps to skip-existing; every other value,
							// including the default 0, maps to overwrite.
							if(overwrite == 1){
								overwrite_value = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
							}else{
								overwrite_value = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
							}
						}
						String linkID 										= cursor.getString(cursor.getColumnIndex("link_id"));
						QCL_FileItem fileItem = new QCL_FileItem(source_file_name,extension,from_path,modify_time, false,file_size);
						
						// task_status is stored as text and parsed here, so a null or non-numeric
						// status throws and ends the loop early.
						fileItem.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
						// tasks stored with status 4 are restored with status 0
						if(fileItem.getTransferStatus() == 4) {
							fileItem.setTransferStatus(0);
						}
						fileItem.setDownloadDestPath(to_path);
						fileItem.setType(content_type);
						fileItem.setInsertTime(insert_time);
						fileItem.setCompleteTime(complete_time);
						fileItem.setLinkID(linkID);
						
						DownloadTask task = new DownloadTask();
						task.setNetworkPolicy(network);
						task.setOverwritePolicy(overwrite_value);
						task.setServer(server);
						task.setFileItem(fileItem);
						downloadTaskList.add(task);
						
						// Advancing past the last row makes isAfterLast true, which ends the
						// do-while after the final task.
						cursor.moveToNext();
					}while(!cursor.isAfterLast());
				}
			}
		}catch(Exception e){
			DebugLog.log(e);
		}finally{
			// Each resource is closed only if it was created, since a null context or a failed
			// query leaves them null.
			if(cursor != null){
				cursor.close();
			}
			if(dbm != null){
				dbm.close();
			}
		}
		
		return downloadTaskList;
	}
}
