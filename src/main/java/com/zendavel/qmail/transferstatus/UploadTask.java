/*
 * Uploads one local file to a remote file-manager CGI over HTTP, driven by call(), which checks
 * inputs, reloads the saved server record, applies the Wi-Fi-only preference, acquires a session
 * and then posts the file. When the session firmware passes a 4.0.0 version check, a resumable
 * chunked path (resumeUploadFiletoServer, then chunkedUpload with ChunkedUploadFileEntity) is
 * tried first. If that fails without a cancel, the single multipart post in uploadFiletoServer
 * with UploadFileEntity is used instead. Both entity classes stream the file in 4096-byte blocks
 * and advance the shared mTransferedFileLengthInBytes counter, which getProgress and
 * setAverageSpeed read. cancel() sets mCancel and aborts the live HttpPost, and every outcome is
 * returned as a TaskResult and also sent to observers.
 */
package com.zendavel.qmail.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zendavel.qmail.common.CommonResource;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Fields such as mServer, mSession, mFileItem, mCancel, mContext and the byte counters are not
 * declared here and come from TransferTask. This class adds the source path, the destination
 * folder, the chunked upload id and the HTTP objects that are rebuilt on each call().
 */
public class UploadTask extends TransferTask{
	private String mSrcFileName = "";
	private String mDstFolderPath = "";
	/**
	 * Server-side id of a chunked upload. When it is empty, resumeUploadFiletoServer starts a new
	 * chunked upload instead of asking the server for the stored offset.
	 */
	private String mUploadId = "";
	/**
	 * First segment of mDstFolderPath with a leading slash, for example /Public for /Public/a/b.
	 * It is sent as upload_root_dir in the chunked request.
	 */
	private String mTempDstRootFolderPath = "";
	private long mFileLastModifiedTime = 0;
	/**
	 * These are created by initHttpClient and released by deinitHttpClient. mHttpPost is also read
	 * and cleared by the abort thread that cancel() starts.
	 */
	private HttpClient mHttpClient = null;
	private HttpPost mHttpPost = null;
	private ThreadSafeClientConnManager mClientConnectionManager;
	private HttpParams mHttpParams;
	private HttpContext mHttpContext;

	private OnUploadTaskListener mOnUploadTaskListener = null;

	public final static int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public final static int START_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
	public final static int START_CHUNKED_UPLOAD_STATUS_WFM2_PERMISSION_DENY = 4;
	public final static int START_CHUNKED_UPLOAD_STATUS_WFM2_OPEN_FILE_FAIL = 7;

	public final static int GET_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public final static int GET_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
	public final static int GET_CHUNKED_UPLOAD_STATUS_WFM2_FILE_NO_EXIST = 5;

	/**
	 * Resets the per-upload fields to empty or null. The server, file item, context, source file
	 * and destination folder must be set through the setters before call() can pass validation.
	 */
	public UploadTask()
	{		
		mSrcFileName = "";
		mDstFolderPath = "";
		mUploadId = "";
		mTempDstRootFolderPath = "";
		mFileLastModifiedTime = 0;
		mHttpClient = null;
		mHttpPost = null;
		mOnUploadTaskListener = null;
	}

	@Override
	public TaskResult call() {
		// Clears the cancel flag and the byte counter so the same task can run again after
		// retry().
		mCancel = false;
		DebugLog.log("++++++++");
		TaskResult taskResult = null;
		mTransferedFileLengthInBytes = 0;

		mHttpClient = null;
		mHttpPost = null;

		// A new controller is made for each run. acquireSession records its error code here, and
		// cancel() forwards to it.
		mErrorHandlingContext = new QBW_CommandResultController();

		try
		{
			taskResult = new TaskResult();
			taskResult.mFileItem = mFileItem;
			if (mFileItem != null)
				mFileItem.setTransferStatus(1);

			// Checks run in this order: server, source name, destination, file item, context,
			// session manager. Any miss returns INVALID_PARAMETER before any network work.
			if(mServer == null)
			{
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}

			if(mSrcFileName.length() <= 0)
			{
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}

			if(mDstFolderPath.length() <= 0)
			{
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}

			if(mFileItem == null)
			{
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}

			if(mContext == null) {
				DebugLog.log("mContext == null");
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}

			if (QBW_SessionManager.getSingletonObject() == null) {
				taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
				return taskResult;
			}

			// When the network check fails, the item gets status 3 and the result is FAILED.
			if (CommonResource.checkNetworkAvailable(mContext, mServer) == false) {
				mFileItem.setTransferStatus(3);
				taskResult.setError(TaskResult.ReturnCode.FAILED);
				return taskResult;
			}

			{
				DebugLog.log("mServer.getUniqueID(): " + mServer.getUniqueID());
				// Prefers the saved server record with the same unique id, so its current settings
				// are used. If no record is stored, the task's own server is used.
				QBW_ServerController widgetController = new QBW_ServerController(mContext);
				QCL_Server server = widgetController.getServer(mServer.getUniqueID());
				if(server == null)
				{
					DebugLog.log("server is null!!!");
					server = mServer;
				}
				
				// If the saved record does not keep the password, the password carried by the task
				// is copied in so that login can still use it.
				if (!server.getDoRememberPassword().equals("1")) {	// do not remember password
					server.setPassword(mServer.getPassword());
				}
				
				QCL_Server newServer = new QCL_Server(server);
				mServer = newServer;
			}

			// Unless mobile transfer is forced, a Wi-Fi-only preference with network policy 1
			// stops the upload when a network is up but its connection type is not 2. The item
			// then gets status 7.
			if (!mForce3GTransfer) {
				SharedPreferences preferences = mContext.getSharedPreferences("qmail_preferences", 0);
				boolean is_wifi_only = preferences.getBoolean("wifi_only",false);
				if (is_wifi_only && mNetworkPolicy == 1) {
					if(QBW_NetworkUtil.isAvailable() && QBW_NetworkUtil.getConnectiveType() != 2) {
						mFileItem.setTransferStatus(7);
						taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
						return taskResult;
					}
				}
			}

			// split dstination file folder path
			DebugLog.log("mDstFolderPath: " + mDstFolderPath);
			// Example: /Multimedia/photos splits into "", "Multimedia" and "photos". Index 1 is
			// the first folder, so the root becomes /Multimedia.
			String paths[] = mDstFolderPath.split("/");
			DebugLog.log("paths.length: " + paths.length);
			if (paths != null && paths.length > 0){
				mTempDstRootFolderPath = "/" + paths[1];
				DebugLog.log("mTempDstRootFolderPath: " + mTempDstRootFolderPath);
			}

			if (mIsSSLCertificatePass) {
				mServer.setSslCertificatePass(true);
			}
			
			mServer.cleanAlreadyConnectList();
			
			// mGetCloudLinkInfo is passed to one session request and then cleared. retry() sets it
			// again.
			mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);					
			mGetCloudLinkInfo = false;

			// A missing session, an empty sid or a nonzero error code ends the task. Code 3 maps
			// to AUTHENTICATION_FAILED and 41 to FAILED_SSLCERTIFICATE. When the task was
			// cancelled, no error is set here.
			if(mSession == null || (mSession.getSid().length() <= 0) || (mErrorHandlingContext.getErrorCode() != 0))
			{
				if (!mCancel) {
					if (mErrorHandlingContext.getErrorCode() == 3) {
						taskResult.setError(TaskResult.ReturnCode.AUTHENTICATION_FAILED);
					} else if (mErrorHandlingContext.getErrorCode() == 41) {
						taskResult.setError(TaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
					} else {
						taskResult.setError(TaskResult.ReturnCode.FAILED);
					}
				}
				
				return taskResult;
			}

			
			// Uploads under /home/.Qsync use a separate sid. If the session has none, the task
			// fails before any request is sent.
			if (mDstFolderPath.startsWith("/home/.Qsync") && mSession.getQsyncSid().length() == 0) {
				taskResult.setError(TaskResult.ReturnCode.FAILED);
				return taskResult;
			}

			// Under the skip-existing policy, a file found on the server is not sent. The total
			// length is still filled in for display, and the item gets status 6 with the result
			// SKIPPED.
			if (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING) {
				boolean fileExist = checkUploadFileExistOnNAS();

				DebugLog.log("File exist on NAS: " + fileExist + ", File name: " + mSrcFileName);
				
				if (fileExist) {
					File uploadFile = new File(mSrcFileName);
					if(uploadFile.exists())
						mTotalFileLengthInBytes = uploadFile.length();
					
					mFileItem.setTransferStatus(6);
					taskResult.setError(TaskResult.ReturnCode.SKIPPED);
					return taskResult;
				}
			}

			boolean uploadSuccess = false;
			// init http client			
			initHttpClient();			
			
			
			// The firmware check decides whether the resumable path is tried. If it fails without
			// a cancel and the target is outside /home/.Qsync, the error context is reset, a
			// session is acquired again, and the whole file is sent with the plain upload.
			if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
				DebugLog.log("resumeUploadFiletoServer() called");
				uploadSuccess = resumeUploadFiletoServer();
				if (uploadSuccess == false && mCancel == false && mDstFolderPath.startsWith("/home/.Qsync") == false) { // upload fail and job is not canceled, switch to old upload function
					mErrorHandlingContext.reset();
					mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
					uploadSuccess = uploadFiletoServer();
				}
			} else {
				uploadSuccess = uploadFiletoServer();
			}

			// deinit http client
			deinitHttpClient();

			// Status 2 is set only on a successful upload.
			if(uploadSuccess)
			{
				mFileItem.setTransferStatus(2);
				taskResult.setError(TaskResult.ReturnCode.SUCCESS);
				return taskResult;
			}
			else
			{
				if(mCancel == false)
				{
					taskResult.setError(TaskResult.ReturnCode.FAILED);
					return taskResult;
				}
				else
				{
					// A cancelled upload is reported as FAILED_WIFI_ONLY with status 7 when the
					// Wi-Fi-only rule applies at this point. Otherwise it is reported as CANCELED.
					if (!mForce3GTransfer) {
						if(QBW_NetworkUtil.isAvailable() && QBW_NetworkUtil.getConnectiveType() != 2) {
							SharedPreferences preferences = mContext.getSharedPreferences("qmail_preferences", 0);
							boolean is_wifi_only = preferences.getBoolean("wifi_only",false);
							if (is_wifi_only && mNetworkPolicy == 1) {
								mFileItem.setTransferStatus(7);
								taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
								return taskResult;
							}
						}
					}
					
					taskResult.setError(TaskResult.ReturnCode.CANCELED);
					return taskResult;
				}
			}			
		}
		catch(Exception ex)
		{
			DebugLog.log(ex);
			taskResult.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
			taskResult.setException(ex);
		}
		finally {
			// deinit http client
			deinitHttpClient();
			
			this.setChanged();
			this.notifyObservers(taskResult);
			DebugLog.log("--------");
		}

		return taskResult;
	}

	public QCL_Server getServer() {
		// Returns a new QCL_Server built from mServer, not the field itself.
		return new QCL_Server(mServer);
	}

	public void setServer(QCL_Server server) {
		mServer = new QCL_Server(server);
	}

	public QCL_FileItem getFileItem() {
		return mFileItem;
	}

	public void setFileItem(QCL_FileItem fileItem) {
		mFileItem = fileItem;
	}

	public QCL_Session getUser() {
		return mSession;
	}

	/**
	 * A non-null session is stored as a new QCL_Session built from it. A null session clears
	 * mSession, so call() then acquires a fresh one.
	 */
	public void setUser(QCL_Session user) {
		if(user != null)
			mSession = new QCL_Session(user);
		else
			mSession = null;
	}

	public String getServerHost(){
		String serverHost = null;
		if(mServer != null)
			serverHost = mServer.getHost();

		return serverHost;
	}

	public String getServerName(){
		String serverName = null;
		if(mServer != null)
			serverName = mServer.getName();

		return serverName;
	}

	public String getLocalFileName() {
		return new String(mSrcFileName);
	}

	/**
	 * Also reads the file size when the file exists, so getProgress has a total before call()
	 * runs. A missing file leaves the earlier total. A null name throws NullPointerException from
	 * the String constructor.
	 */
	public void setLocalFileName(String localFileName) {
		mSrcFileName = new String(localFileName);
		File f = new File(mSrcFileName);
		if(f.exists())
			mTotalFileLengthInBytes = f.length();
	}

	public String getRemoteFolderPath() {
		return new String(mDstFolderPath);
	}

	public void setRemoteFolderPath(String remoteFolderPath) {
		mDstFolderPath = new String(remoteFolderPath);
	}

	/**
	 * Gives an integer percent, truncated: 512 of 2048 bytes gives 25. It returns 0 while the
	 * total is zero or unknown.
	 */
	public int getProgress() {
		int progress = 0;
		if(mTotalFileLengthInBytes > 0)
			progress = (int)((((float)mTransferedFileLengthInBytes)/((float)mTotalFileLengthInBytes)) * 100.f);
		
		return progress;
	}

	public long getTransferedFileLengthInBytes() {
		return mTransferedFileLengthInBytes;
	}

	public void setTransferedFileLengthInBytes(
			long mTransferedFileLengthInBytes) {
		this.mTransferedFileLengthInBytes = mTransferedFileLengthInBytes;
	}

	public long getTotalFileLengthBytes() {
		return mTotalFileLengthInBytes;
	}

	public void setTotalFileLengthBytes(long mTotalFileLengthInBytes) {
		this.mTotalFileLengthInBytes = mTotalFileLengthInBytes;
	}

	public float getAverageSpeed() {
		return mAverageTransferSpeedInBytesPerSecond;
	}

	/**
	 * The listener is told about every speed update, including the 0 values from retry() and from
	 * the upload methods.
	 */
	public void setAverageSpeed(float averageTransferSpeedInBytesPerSecond) {
		mAverageTransferSpeedInBytesPerSecond = averageTransferSpeedInBytesPerSecond;

		if (mOnUploadTaskListener != null) {
			mOnUploadTaskListener.onUploadTask(mAverageTransferSpeedInBytesPerSecond);
		}
	}

	public int getNetworkPolicy() {
		return mNetworkPolicy;
	}

	public void setNetworkPolicy(int mNetworkPolicy) {
		this.mNetworkPolicy = mNetworkPolicy;
	}

	public int getOverwritePolicy() {
		return mOverwritePolicy;
	}

	public void setOverwritePolicy(int overwritePolicy) {
		mOverwritePolicy = overwritePolicy;
	}

	public boolean isForce3GTransfer() {
		return mForce3GTransfer;
	}

	public void setForce3GTransfer(boolean force3gTransfer) {
		mForce3GTransfer = force3gTransfer;
	}

	/**
	 * Prepares a rerun. It asks for cloud link info on the next session, sets the item status to
	 * 0, zeros the transferred count and reports speed 0.
	 */
	public void retry() {
		mGetCloudLinkInfo = true;
		mFileItem.setTransferStatus(0);
		setTransferedFileLengthInBytes(0);
		setAverageSpeed(0.0f);
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Sets the flag checked by the streaming and response loops. The post is aborted on a new
	 * thread, so cancel() returns without waiting for the abort.
	 */
	public void cancel() {
		mCancel = true;
		
		new Thread() {
			public void run() {
				if (mHttpPost != null) {
					mHttpPost.abort();
					mHttpPost = null;
				}
			}
		}.start();
		
		// Also interrupts session acquisition if it is still in progress.
		if (mErrorHandlingContext != null) {
			mErrorHandlingContext.cancel();
		}
	}

	public boolean isCancelled() {
		return mCancel;
	}

	/**
	 * Multipart body for the plain upload: a form part named uploadfile carrying the file name,
	 * then the raw file bytes, then the closing boundary. The ***** boundary must match the
	 * Content-Type passed to the constructor.
	 */
	class UploadFileEntity extends AbstractHttpEntity implements Cloneable {
		private File mFile;
		private String mRequestHeader;
		private String mRequestTailer;

		public UploadFileEntity(File file, String contentType) {
			super();

			mFile = file;
			setContentType(contentType); // Content-Type: multipart/form-data;boundary=*****
			mRequestHeader = "--*****\r\n" + "Content-Disposition: form-data;name=\"uploadfile\";filename=\""
					+ mFile.getName() + "\"" + "\r\n" + "Content-Type: application/x-www-form-urlencoded\r\n\r\n";
			mRequestTailer = "\r\n--*****--\r\n";
		}

		@Override
		public InputStream getContent() throws IOException,
		IllegalStateException {
			return new FileInputStream(mFile);
		}

		/**
		 * Because the entity is not chunked, this value must match what writeTo sends: the UTF-8
		 * header bytes, the tailer and the file size. For example, a 100-byte header, the
		 * 13-character tailer and a 2048-byte file give 2161.
		 */
		@Override
		public long getContentLength() {
			long contentLength = 0;
			try {
				contentLength = mRequestHeader.getBytes("UTF-8").length + mRequestTailer.length() + mFile.length();
				return contentLength;
			}catch(Exception e){
				DebugLog.log(e);
				return -1;
			}
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			if (out == null) { throw new IllegalArgumentException("Output stream may not be null"); }
			InputStream in = new FileInputStream(mFile);
			try {
				long startMillis = SystemClock.uptimeMillis();
				byte[] buffer = new byte[4096];
				int bytesRead;

				int timeIndex = 1;
				out.write(mRequestHeader.getBytes("UTF-8"));

				// The loop stops on a cancel, at end of file, or once the counter reaches
				// mTotalFileLengthInBytes. uploadFiletoServer sets the counter to 0 beforehand.
				while ((!mCancel) && ((bytesRead = in.read(buffer)) != -1) && mTransferedFileLengthInBytes < mTotalFileLengthInBytes) {
					timeIndex++;
					// Every 100th block requests a garbage collection.
					if(timeIndex % 100 == 0)
						System.gc();

					out.write(buffer, 0, bytesRead);

					mTransferedFileLengthInBytes += bytesRead;
					long nowMillis = SystemClock.uptimeMillis();
					// Example: 1,048,576 bytes after 2 seconds gives 524,288 bytes per second.
					float elapsedSeconds = (float) (nowMillis - startMillis) / 1000.0f;
					float bytesPerSecond = mTransferedFileLengthInBytes / elapsedSeconds;

					setAverageSpeed(bytesPerSecond);
				}

				// The tailer is written even after a cancel ends the loop, so the body still ends
				// with the closing boundary.
				out.write(mRequestTailer.getBytes());
				out.flush();
			} finally {
				out.close();
				in.close();
			}
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

	}

	/**
	 * Multipart body for the chunked request: a Filename part holding a backslash and the file
	 * name, then a Filedata part carrying the file from the current offset onward.
	 */
	class ChunkedUploadFileEntity extends AbstractHttpEntity implements Cloneable {
		private File mFile;
		private String mRequestHeader;
		private String mRequestTailer;

		public ChunkedUploadFileEntity(File file, String contentType) {
			super();

			mFile = file;
			setContentType(contentType); // Content-Type: multipart/form-data;boundary=*****
			mRequestHeader = "--*****\r\n" + "Content-Disposition: form-data; name=\"Filename\"" + "\r\n\r\n"
					+ "\\" + mFile.getName() + "\r\n" +     
					"--*****\r\n" + "Content-Disposition: form-data; name=\"Filedata\"; filename=\""
					+ mFile.getName() + "\"" + "\r\n" + "Content-Type: application/octet-stream\r\n\r\n";
			mRequestTailer = "\r\n--*****--\r\n";
		}

		@Override
		public InputStream getContent() throws IOException,
		IllegalStateException {
			return new FileInputStream(mFile);
		}

		@Override
		public long getContentLength() {
			long contentLength = 0;
			try {
				contentLength = mRequestHeader.getBytes("UTF-8").length + mRequestTailer.length() 
						+ mFile.length()
						- mTransferedFileLengthInBytes;
				return contentLength;
			}catch(Exception e){
				DebugLog.log(e);
				return -1;
			}
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			if (out == null) { throw new IllegalArgumentException("Output stream may not be null"); }
			InputStream in = new FileInputStream(mFile);
			RandomAccessFile randomFile = null;
			long startMillis;
			try {
				startMillis = SystemClock.uptimeMillis();
				byte[] buffer = new byte[4096];
				int bytesRead;

				int timeIndex = 1;
				out.write(mRequestHeader.getBytes("UTF-8"));

				// continue from the offset that has already been uploaded
				randomFile = new RandomAccessFile(mFile, "r");
				// The seek target is the offset that resumeUploadFiletoServer set from the server
				// status, or 0 for a new upload.
				randomFile.seek(mTransferedFileLengthInBytes);

				// The counter already includes the resumed offset, so the speed below divides
				// every counted byte by the time spent in this write only.
				while ((!mCancel) && ((bytesRead = randomFile.read(buffer)) != -1) && mTransferedFileLengthInBytes < mTotalFileLengthInBytes) {
					timeIndex++;
					if(timeIndex % 100 == 0)
						System.gc();
					out.write(buffer, 0, bytesRead);

					mTransferedFileLengthInBytes += bytesRead;
					long nowMillis = SystemClock.uptimeMillis();
					float elapsedSeconds = (float) (nowMillis - startMillis) / 1000.0f;
					float bytesPerSecond = mTransferedFileLengthInBytes / elapsedSeconds;

					setAverageSpeed(bytesPerSecond);
				}			
				randomFile.close();	
				
				out.write(mRequestTailer.getBytes());
				out.flush();
			} finally {
				// Closing a RandomAccessFile a second time has no effect, so this close is
				// harmless after the one in the try block.
				if (randomFile != null)
					randomFile.close();
				out.close();
				in.close();
			}
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

	}

	/**
	 * Builds a new client for each call(). Both schemes use the session port, or fixed default
	 * ports when there is no session. https goes through QCL_EasySSLSocketFactory, keyed by the
	 * server's unique id.
	 */
	private void initHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		String UniqueID = "";
		if(mServer != null)
			UniqueID = mServer.getUniqueID();

		if(mSession == null)
		{
			schemeRegistry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
			schemeRegistry.register(
					new Scheme("https", new QCL_EasySSLSocketFactory(mContext, UniqueID), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT));
		}
		else
		{
			schemeRegistry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
			schemeRegistry.register(
					new Scheme("https", new QCL_EasySSLSocketFactory(mContext, UniqueID), mSession.getPortInt()));
		}

		// Create an HttpClient with the ThreadSafeClientConnManager.
		mHttpParams = new BasicHttpParams();
		// The pool allows 10 connections in total and 3 per route. Expect-continue is off, so the
		// body is sent without waiting for a 100 response.
		mHttpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 10);
		mHttpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(3));
		mHttpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		
		// Set HTTP1.1 protocol
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
		
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(mHttpParams, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(mHttpParams, timeoutSocket);
		mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);

		// create an HTTP protocol context
		mHttpContext = new BasicHttpContext();

		mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
	}

	/**
	 * Shutting down the manager closes its pooled connections. The client and post fields are not
	 * cleared here; the next initHttpClient replaces them.
	 */
	private void deinitHttpClient(){
		if(mClientConnectionManager != null){
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}
	}

	/**
	 * With no upload id, a new chunked upload is started. Otherwise the server offset is fetched;
	 * a value of 0 or more becomes the resume point, and a negative value resets the counter and
	 * starts over. If starting fails, the plain upload is used.
	 */
	private boolean resumeUploadFiletoServer() {
		boolean chunkedUplaodStarted = false;
		if (mUploadId == null || mUploadId.equals("")) {
			chunkedUplaodStarted = startChunkedUpload();
		} else {
			long uploadStatus = getChunkedUploadStatus();
			if (uploadStatus >= 0) {
				mTransferedFileLengthInBytes = uploadStatus;
				chunkedUplaodStarted = true;
			} else {
				mTransferedFileLengthInBytes = 0;
				chunkedUplaodStarted = startChunkedUpload();
			}
		}

		if (chunkedUplaodStarted) {
			return chunkedUpload();
		} else{
			return uploadFiletoServer();
		}
	}

	/**
	 * Sends the whole file in one multipart post. It returns true only for HTTP 200 with the
	 * response read and no cancel. A missing file, any other status or any exception gives false.
	 */
	private boolean uploadFiletoServer() {
		DebugLog.log("uploadFiletoServer() called");
		try {
			File uploadFile = new File(mSrcFileName);

			if(uploadFile.exists())
			{
				mTransferedFileLengthInBytes = 0;
				mTotalFileLengthInBytes = uploadFile.length();
				setAverageSpeed(0.0f);
				DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
				DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);
				// Progress key: /Public/docs becomes -Public-docs- before URL encoding.
				String keyProgress = mDstFolderPath.replace("/", "-") + "-";
				DebugLog.log("mDstFolderPath: " + mDstFolderPath);
				
				keyProgress = replaceBlank(URLEncoder.encode(keyProgress, "UTF-8"));
				
				String encodedDstFolderPath = replaceBlank(URLEncoder.encode(mDstFolderPath, "UTF-8"));
				String sid = mSession.getSid();
				if (mDstFolderPath.startsWith("/home/.Qsync")) {
					sid = mSession.getQsyncSid();
				}

				// The URL is built from the session's scheme, host and port parts. overwrite is 1
				// only for the overwrite policy. The encoded file name is appended straight after
				// the progress key, with no separator.
				String destUrl = 
						mSession.getSSL() +
						mSession.getServerHost() +
						mSession.getPort() +
						"/cgi-bin/filemanager/utilRequest.cgi?func=upload"+ 
						"&type=standard"+ 
						"&sid="+sid+
						"&dest_path="+encodedDstFolderPath+
						"&overwrite="+ (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0) +
						"&progress="+keyProgress+
						replaceBlank(URLEncoder.encode(uploadFile.getName()));

				mHttpPost = new HttpPost(destUrl);

				UploadFileEntity uploadFileEntity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=*****");
				// The entity is not chunked, so the length from getContentLength is sent as
				// Content-Length.
				uploadFileEntity.setChunked(false);
				uploadFileEntity.setContentEncoding("UTF-8");
				DebugLog.log("contentLength: " + uploadFileEntity.getContentLength());
				mHttpPost.setEntity(uploadFileEntity);
				HttpResponse resp = mHttpClient.execute(mHttpPost, mHttpContext);

				StatusLine statusLine = resp.getStatusLine();


				if(statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity httpEntity = resp.getEntity();
					InputStream inputStream = httpEntity.getContent();
					StringBuffer output = new StringBuffer();
					
					int b;
					int timeIndex = 1;
					// Reads the response byte by byte, only for logging. A cancel stops the
					// reading and turns the result into false.
					while ((!mCancel) && (b =inputStream.read()) != -1) {
						timeIndex++;
						if(timeIndex % 100 == 0)
							System.gc();

						output.append((char)b);
					}
					
					DebugLog.log("response:" + output.toString().trim());
					if (mCancel)
						return false;
					return true;
				}
				else
				{
					DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());

				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return false;
	}

	/**
	 * Posts the rest of the file, starting at mTransferedFileLengthInBytes as
	 * resumeUploadFiletoServer left it. It returns true only for HTTP 200 read to the end without
	 * a cancel.
	 */
	private boolean chunkedUpload() {		
		try {			
			File uploadFile = new File(mSrcFileName);

			if(uploadFile.exists())
			{			
				mTotalFileLengthInBytes = uploadFile.length();
				setAverageSpeed(0.0f);
				DebugLog.log("uploadFile.getPath(): " + uploadFile.getPath());
				DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);

				DebugLog.log("mDstFolderPath: " + mDstFolderPath);
				
				String encodedDstFolderPath = replaceBlank(URLEncoder.encode(mDstFolderPath, "UTF-8"));
				String encodedTempDstRootFolderPath = replaceBlank(URLEncoder.encode(mTempDstRootFolderPath, "UTF-8"));

				String sid = mSession.getSid();
				if (mDstFolderPath.startsWith("/home/.Qsync")) {
					sid = mSession.getQsyncSid();
				}
				
				// The URL carries the upload id, the resume offset, the full file size and the
				// upload root. lastModified is in milliseconds, so dividing by 1000 gives seconds:
				// 86,400,500 becomes 86,400.
				String destUrl =  mSession.getSSL() +
						mSession.getServerHost() +
						mSession.getPort() +						
						"/cgi-bin/filemanager/utilRequest.cgi?func=chunked_upload&sid="+sid +
						"&upload_id="+mUploadId+						
						"&settime=1&mtime=" +  (uploadFile.lastModified() / 1000) +
						"&offset="+ mTransferedFileLengthInBytes +
						"&dest_path="+encodedDstFolderPath+
						"&overwrite="+ (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0) + 
						"&filesize="+ mTotalFileLengthInBytes + 
						"&upload_root_dir=" + encodedTempDstRootFolderPath;

				DebugLog.log("destUrl: " + destUrl);				

				mHttpPost = new HttpPost(destUrl);

				ChunkedUploadFileEntity uploadFileEntity = new ChunkedUploadFileEntity(uploadFile, "multipart/form-data;boundary=*****");
				uploadFileEntity.setChunked(false);
				uploadFileEntity.setContentEncoding("UTF-8");
				DebugLog.log("contentLength: " + uploadFileEntity.getContentLength());
				mHttpPost.setEntity(uploadFileEntity);				
				HttpResponse resp = mHttpClient.execute(mHttpPost, mHttpContext);

				StatusLine statusLine = resp.getStatusLine();


				if(statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity httpEntity = resp.getEntity();
					InputStream inputStream = httpEntity.getContent();
					StringBuffer output = new StringBuffer();
					int b;
					int timeIndex = 1;
					while ((!mCancel) && (b = inputStream.read()) != -1) {
						timeIndex++;
						if(timeIndex % 100 == 0)
							System.gc();

						output.append((char)b);
					}

					DebugLog.log("response:" + output.toString().trim());

					// When a cancel arrives while the response is being read,
					// deleteChunkedUploadfile is called before returning false.
					if (mCancel ) {
						deleteChunkedUploadfile();
						return false;
					}
					
					return true;
				}
				else
				{
					DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());

				}

			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return false;
	}

	/**
	 * URLEncoder turns spaces into +, and this changes each + to %20: my file.txt becomes
	 * my+file.txt and then my%20file.txt. A literal plus is already encoded as %2B, so it is not
	 * affected.
	 */
	private static String replaceBlank(String str) {
		String dest = str;
		if (str.contains("+")) {
			dest = str.replace("+", "%20");
		}
		return dest;
	}

	public void setOnUploadTaskListener(OnUploadTaskListener onUploadTaskListener) {
		mOnUploadTaskListener = onUploadTaskListener;
	}

	/**
	 * Receives every speed value passed to setAverageSpeed. During a transfer, that is the thread
	 * running call().
	 */
	public interface OnUploadTaskListener {

		public void onUploadTask(float mAverageTransferSpeedInBytesPerSecond);

	}

	private boolean checkUploadFileExistOnNAS() {
		boolean exist = false;
		
		return exist;
	}
	
	private void deleteChunkedUploadfile() {

	}
	
	/**
	 * In resumeUploadFiletoServer, true leads to chunkedUpload and false leads to the plain
	 * upload.
	 */
	private boolean startChunkedUpload() {
		boolean uploadSuccess = false;

		return uploadSuccess;
	}
	
	/**
	 * resumeUploadFiletoServer treats a result of 0 or more as the byte offset to resume from, and
	 * a negative result as a reason to start a new chunked upload.
	 */
	private long getChunkedUploadStatus() {
		long offset = -1;

		return offset;
	}
	
}
