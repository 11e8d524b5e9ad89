/*
 * Runs a NAS login and the follow-up flows that come after it. Each NASLogin call replaces the
 * command-result controller, the internal status listener and the session, then acquires a session
 * on a worker thread and maps the controller's error code to a dialog, a station or web-server
 * step, or a listener result. In parallel, a UDP search sends received packets to a background
 * HandlerThread. That thread matches the sender's MAC against the selected server and records a
 * LAN address it has not seen before. The enable, install and two-step methods reuse the inherited
 * server, controller and session from the most recent attempt. For that reason the constructor,
 * which configures the session-manager singleton and starts the packet thread, must run before any
 * of them.
 */
package com.lanmetro.base.wrapper.loginmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_LoginUtil;
import com.lanmetro.common.library.datastruct.QCL_NASControlInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEvent;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEventParam;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.Map;

public class QBW_NASLoginHandlerV2 extends QBW_NASLoginHandlerDialog {
	/**
	 * Package id of the authenticator app. It is looked up in the installed-application list and
	 * appended to both store links in downloadGoogleAuthenticator.
	 */
	private static final String GOOGLE_AUTHENTICATOR_PACKAGE_NAME = "com.google.android.apps.authenticator2";
	/**
	 * These two values are the only what codes LoadingDialogHandler acts on. Any other what falls
	 * through its switch and does nothing.
	 */
	private static final int LOADING_DIALOG_DISMISS = 0;
	private static final int LOADING_DIALOG_SHOW = 1;
	public static final String MYCLOUDNAS_LOWER_CASE = "mycloudnas";
	public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
	/**
	 * Passed unchanged as verifyType to the session manager's two-step call. In the failure path,
	 * the value 1 leads to the security-code retry dialog and any other value leads to the answer
	 * or try-limit dialogs.
	 */
	public static final int TWO_STEP_VERIFY_BY_ANSWER = 1;
	public static final int TWO_STEP_VERIFY_BY_CODE = 0;
	public static final int showconfirmdlg = 1;

	/**
	 * Session produced by the latest two-step attempt. It is kept apart from mNewSession, and only
	 * the two-step worker thread writes it.
	 */
	private QCL_Session mNewSessionTwoStepVerification = null;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs this object. Its only use is posting the 30-second UDP search timeout.
	 */
	private Handler mHandler = new Handler();
	/**
	 * mStartTime is set when NASLogin begins and mEndTime after the session call returns. Their
	 * difference is logged and stored with setLoginProcessTime. For example, a start of 1000 and
	 * an end of 3500 record 2500 ms.
	 */
	private long mStartTime = 0, mEndTime = 0;
	/**
	 * Address item from the most recent public login call. The install, enable and two-step flows
	 * pass it back into NASLoginWithUDP when they log in again.
	 */
	private QCL_IPInfoItem mIPInfoItem = null;
	private boolean supportRedirect = false;

	/**
	 * The worker thread returns without any callback once its controller is cancelled. So this
	 * listener stops the UDP search, cancels the controller, interrupts the thread, sends message
	 * 2, and reports result 52 itself.
	 */
	private DialogInterface.OnClickListener loginCancelButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			stopUDPthread();
			if (mCommandResultController != null) {
				mCommandResultController.cancel();
			}
			mLoginThread.interrupt();
			progressDialogHandler.sendEmptyMessage(2);
			mNASLoginHandlerListener.loginFinished(52, mNewSession, mCommandResultController);
		}
	};

	/**
	 * Created with the object, so it is tied to the constructing thread's looper. Its
	 * handleMessage ignores every message unless that looper is the main one.
	 */
	private LoadingDialogHandler mLoadingDialogHandler = new LoadingDialogHandler();

	/**
	 * Collects optional settings. By default, launch behaviour and OEM type are 1 and redirect
	 * support is off. The server, controller and listener reach the handler only when they were
	 * set to non-null values.
	 */
	public static class Builder {
		private Context context;
        private QBW_AuthenticationAPI authAPI = null;
        private int launchFrom = 1;
        private int buildOemType = 1;
        boolean supportRedirect = false;

        private QCL_Server mSelServer = null;
        private QBW_CommandResultController mAlreadyUsedCtx = null;
        private QBW_LoginStatusListener  mLoginListener = null;

        public Builder(Context context) {
			this.context = context;
		}

		public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI newAuthAPI) {
			authAPI = newAuthAPI;
			return this;
		}

		public Builder setOemType(int newBuildOemType) {
			buildOemType = newBuildOemType;
			return this;
		}

		public Builder setLaunchBehavior(int newLaunchFrom) {
			launchFrom = newLaunchFrom;
			return this;
		}
		
		public Builder setSupportRedirect(boolean newSupportRedirect){
			supportRedirect = newSupportRedirect;
			return this;
		}

        public Builder setServer(QCL_Server newServer){
            mSelServer = newServer;
            return this;
        }

        public Builder setAlreadyUsedCtx(QBW_CommandResultController newAlreadyUsedCtx){
            mAlreadyUsedCtx = newAlreadyUsedCtx;
            return this;
        }

        public Builder setLoginListener(QBW_LoginStatusListener newListener){
            mLoginListener = newListener;
            return this;
        }

		/**
		 * Each call runs the private constructor. That constructor initializes the session-manager
		 * singleton again, so the most recently created handler's configuration is the one it
		 * holds.
		 */
		public QBW_NASLoginHandlerV2 create() {
			return new QBW_NASLoginHandlerV2(this);
		}
	}

	/**
	 * Copies the builder's values into inherited fields, configures the session manager, and
	 * starts the packet-parsing thread if it does not exist yet.
	 */
	private QBW_NASLoginHandlerV2(Builder builder) {
		mContext = builder.context;
		mAuthAPI = builder.authAPI;
		mLaunchFrom = builder.launchFrom;
		buildOemType = builder.buildOemType;
		supportRedirect = builder.supportRedirect;

        // A null builder value leaves the matching inherited field unchanged instead of clearing
        // it.
        if( builder.mSelServer != null){
            mSelServer = builder.mSelServer;
        }
        if( builder.mAlreadyUsedCtx != null){
            mCommandResultController = builder.mAlreadyUsedCtx;
        }
        if( builder.mLoginListener != null){
			mLoginListener = builder.mLoginListener;
        }

		// Registers the internal listener that exists at construction time. NASLogin later creates
		// a new listener for each attempt and registers that one with setLoginStatusListener.
		QBW_SessionManagerConfiguration configuration = new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(mAuthAPI).setSupportRedirect(supportRedirect).seLoginStatusListener(mNASLoginHandlerListener).build();
		QBW_SessionManager.getSingletonObject().init(configuration);
		
		// The thread and its handler are created only when both are still null, so an already-set
		// pair is not replaced by a second thread.
		if (mParsePacketHandlerThread == null && mParsePacketHandler == null) {
			mParsePacketHandlerThread = new HandlerThread("SearchLocalServerParsePacketHandlerThread");
			mParsePacketHandlerThread.start();
			// Messages are handled on the background looper, so MAC matching and map scanning stay
			// off the thread that posted them.
			mParsePacketHandler = new Handler(mParsePacketHandlerThread.getLooper()){

				@Override
				public void handleMessage(Message msg) {
					// A packet with no parameter object or no byte data is dropped silently.
					QCL_PacketReceivedEventParam reveivedObj = (QCL_PacketReceivedEventParam)msg.obj;
					if(reveivedObj == null){
						return;
					}
					byte[] packet = reveivedObj.getByteArrayData();
					if(packet == null){
						return;
					}

					String strIP = reveivedObj.getLocalAddress();

					String ip = strIP.substring(strIP.indexOf("/")+1, strIP.length());

					// Dashes in the header MAC become colons before a case-insensitive comparison
					// with MAC0. For example, "aa-bb-cc-dd-ee-ff" matches a stored
					// "AA:BB:CC:DD:EE:FF". Replies from any other device are ignored.
					String macAddr = QCL_Protocols.getCmdHeaderMacAddress(packet).replaceAll("-",":");
					if ( mSelServer.getMAC0().compareToIgnoreCase(macAddr) == 0 )
					{
						// Cleared first so that a reply from a known address also drops a new IP
						// remembered from an earlier packet.
						mNewIP = "";
						mUseNewIP = false;
						// the reply comes from an address already known for this NAS
						boolean bKnownIP = false;

						// Only the values of the local-IP map are compared. The keys play no part.
						for (Map.Entry<String, String> en : mSelServer.getLocalIP().entrySet())
				        {
							if (en.getValue().equals(ip))
							{
								bKnownIP = true;
								break;
							}
				        }
						
						// A reply from an address already on record ends the search, and the
						// control point is released so later code starts a new one.
						if (bKnownIP)
						{
							if (mUDPControllPoint != null) {
								mUDPControllPoint.asyncStop();
								mUDPControllPoint = null;
							}
							return;
						}
						
						// An address not yet on record is stored and handed to the current
						// controller. NASLogin's default branch shows the IP-change dialog
						// whenever mNewIP is non-empty.
						mUseNewIP = true;
						mNewIP = ip;

						if(mCommandResultController!=null){
							mCommandResultController.setNewIP(mNewIP);
						}
						DebugLog.log("!!!!!! get new IP " + mNewIP);
					}
				}
			};
		}
	}
	
	/**
	 * Only the context reference is dropped. Every method below reads resources or starts
	 * activities through mContext, so call this only once the handler is no longer used.
	 */
	public void release() {
		mContext = null;
	}

	/**
	 * Works on the controller of the latest attempt and cancels it only once. It needs a
	 * controller to be set, either from the builder or from an earlier NASLogin.
	 */
	public void cancel() {
		if (!mCommandResultController.isCancelled())
			mCommandResultController.cancel();
	}

	/**
	 * Both getters read the current controller. Because NASLogin replaces it on each attempt, they
	 * describe the most recent attempt.
	 */
	public int getErrorCode() {
		return mCommandResultController.getErrorCode();
	}

	public long getLoginProcessTime() {
		return mCommandResultController.getLoginProcessTime();
	}
	
	@Override
	public void getVolumeForInstallStation(final int stationStatus, final boolean isShowErrorMsg, final boolean isReLogin, final QBW_LoginStatusListener listener) {
		String appPackageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
			if (appPackageName.equalsIgnoreCase("com.zendavel.qfile")) {
				installStation(stationStatus, isShowErrorMsg, isReLogin, listener, mSelectVolumeNo);
		} else if(appPackageName.equalsIgnoreCase("com.zendavel.qfilehd")){
			installStation(stationStatus, isShowErrorMsg, isReLogin, listener, mSelectVolumeNo);
		} else{
			new Thread() {
				@Override
				public void run() {
					// Message 8 goes out before the auth API query, and either message 7 or
					// message 2 follows it.
					progressDialogHandler.sendEmptyMessage(8);
					if (mAuthAPI.isInstallStationVolumeSelectable(mCommandResultController)) {
						mLoginStatusListener = listener;
						progressDialogHandler.sendEmptyMessage(7);
					} else{
						progressDialogHandler.sendEmptyMessage(2);
						installStation(stationStatus, isShowErrorMsg, isReLogin, listener, mSelectVolumeNo);
					}
				}
			}.start();
		}
	}

	@Override
	public void installStation(final int stationStatus, final boolean isShowErrorMsg, final boolean isReLogin, final QBW_LoginStatusListener listener, final String selectVolumeNo) {
		// A null volume number becomes an empty string before the worker thread captures it.
		String volumeNo = selectVolumeNo;
		if (volumeNo == null)
			volumeNo = "";
		final String mSelectVolumeNo = volumeNo;
		// Kept in a field because the thread checks that field for null at two points and stops
		// there. Setting it to null ends the flow without the final login or dialog.
		mStartInstallStationThread = new Thread() {
			// Mutable copies of the final parameters, so the install outcome can switch the thread
			// to a new login or to the error dialog.
			boolean reLogin = isReLogin;
			boolean showErrorMsg = isShowErrorMsg;

			@Override
			public void run() {
				String appPackageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
				// The install is attempted only when stationStatus is not 5 and neither flag is
				// set. Otherwise the flags decide the outcome directly. For example, isReLogin
				// true skips the install and logs in again.
				if (stationStatus != 5 && !showErrorMsg && !reLogin) {
					progressDialogHandler.sendEmptyMessage(6);
					// For the two listed package names, the install call's result is not read, so
					// both flags stay false and the flow ends with result 50.
					if (appPackageName.equalsIgnoreCase("com.zendavel.qfile")) {
							mAuthAPI.installStation(mNewSession, mSelectVolumeNo, mCommandResultController, progressDialogHandler);
					} else if(appPackageName.equalsIgnoreCase("com.zendavel.qfilehd")){
							mAuthAPI.installStation(mNewSession, mSelectVolumeNo, mCommandResultController, progressDialogHandler);
					} else{
						QCL_NASControlInfo nasControlInfo = new QCL_NASControlInfo.Builder()
								.setConnectionIp(mCommandResultController.getLastConnectionIP())
								.setConnectionPort(mCommandResultController.getLastConnectionPort())
								.setServer(mSelServer)
								.build();
						boolean isInstallSuccess = mAuthAPI.installStation(nasControlInfo, QBW_NASLoginHandlerV2.this.mSelectVolumeNo, mCommandResultController, progressDialogHandler);
						// A successful install leads to a fresh login. A failure reports 52 and
						// stops if the thread field was cleared, and otherwise marks the error
						// dialog for display.
						if (isInstallSuccess) {
							reLogin = true;
						} else {
							if(mStartInstallStationThread == null){
								progressDialogHandler.sendEmptyMessage(2);
								listener.loginFinished(52,mNewSession, mCommandResultController);
								return;
							}
							showErrorMsg = true;
						}
					}
					progressDialogHandler.sendEmptyMessage(2);
				}
				if (mStartInstallStationThread == null) {
					return;
				}
				// Outcomes are checked in this order. A login again clears the server's connect
				// list and repeats the UDP login with the saved address. With no error flag the
				// result is 50. Otherwise a formatted alarm is shown.
				if (reLogin) {
					mSelServer.cleanAlreadyConnectList();
					NASLoginWithUDP(mNASLoginHandlerListener, mSelServer, mIPInfoItem);
				} else if (!showErrorMsg) {
					listener.loginFinished(50,mNewSession, mCommandResultController);
				} else if (showErrorMsg) {
					String stationName = getStationNameByPackageName();
					String errorMsg;
					// Controller error code 104 selects the no-network text. Any other code
					// selects the generic install-failure text. Both are formatted with the
					// station name.
					if (mCommandResultController.getErrorCode() == 104) {
						errorMsg = String.format(
								mContext.getResources().getString(
										R.string.query_installing_station_status_no_network), stationName);
					} else {
						errorMsg = String.format(
								mContext.getResources().getString(
										R.string.failed_install_station), stationName);
					}
					alarm(mNASLoginHandlerListener, errorMsg ,R.string.dismiss, true, mView);
				}
			}
		};
		mStartInstallStationThread.start();
	}

	@Override
	public void enableStation(final QBW_LoginStatusListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Message 3 is sent before the enable call, and message 2 is always sent after it,
				// whatever the outcome.
				progressDialogHandler.sendEmptyMessage(3);
		    	boolean enableResult = false;
		    	boolean showErrorMsg = false;
				String appPackageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
					if (appPackageName.equalsIgnoreCase("com.zendavel.qfile")) {
							mAuthAPI.enableStation(mNewSession, mCommandResultController, progressDialogHandler);
				} else if(appPackageName.equalsIgnoreCase("com.zendavel.qfilehd")){
							mAuthAPI.enableStation(mNewSession, mCommandResultController, progressDialogHandler);
				} else{
					QCL_NASControlInfo nasControlInfo = new QCL_NASControlInfo.Builder()
							.setConnectionIp(mCommandResultController.getLastConnectionIP())
							.setConnectionPort(mCommandResultController.getLastConnectionPort())
							.setServer(mSelServer)
				    		.build();
					enableResult = mAuthAPI.enableStation(nasControlInfo, mCommandResultController, progressDialogHandler);
					showErrorMsg = !enableResult;
				}
				progressDialogHandler.sendEmptyMessage(2);
				if (enableResult) {
					mSelServer.cleanAlreadyConnectList();
					NASLoginWithUDP(mNASLoginHandlerListener, mSelServer, mIPInfoItem);
				}
				else if (!showErrorMsg) {
					listener.loginFinished(50, mNewSession, mCommandResultController);
				}
				else {
			    		String stationName = getStationNameByPackageName();
			    		String alarmMsg = String.format(mContext.getResources().getString(R.string.failed_enable_station),stationName);
			    		alarm(mNASLoginHandlerListener, alarmMsg, R.string.dismiss, true, mView);
			    	}
			}
		}.start();
	}
	
	@Override
	public void enableWebServer(final QBW_LoginStatusListener listener) {
		new Thread() {
			@Override
			public void run() {
				progressDialogHandler.sendEmptyMessage(4);
				// The connection-type text is updated to the enabling-web string before the
				// blocking call, alongside message 4.
				mNASLoginHandlerListener.notifyConnectionTypeChange(mContext.getResources().getString(R.string.enabling_web));

				QCL_Server server = new QCL_Server(mSelServer);
				QCL_NASControlInfo nasControlInfo = new QCL_NASControlInfo.Builder()
						.setConnectionIp(mCommandResultController.getLastConnectionIP())
						.setConnectionPort(mCommandResultController.getLastConnectionPort())
						.setServer(server)
						.build();
				boolean enableResult = mAuthAPI.enableWebServer(nasControlInfo, mCommandResultController);
				progressDialogHandler.sendEmptyMessage(2);
				// Success returns straight after starting the new login. Every other outcome falls
				// through to the alarm below.
				if (enableResult) {
			    		// success, log in again with a fresh connect list
				    		nasControlInfo.getServer().cleanAlreadyConnectList();

							NASLoginWithUDP(mNASLoginHandlerListener, nasControlInfo.getServer(), mIPInfoItem);
							return;
					}
			// The failure alarm is formatted with the web-server label in place of a station name.
			String alarmMsg = String.format(mContext.getResources().getString(R.string.enable_station_or_server_failed), 
					mContext.getResources().getString(R.string.web_server));
			alarm(mNASLoginHandlerListener, alarmMsg, R.string.dismiss, true, mView);
			}
    	}.start();
	}
	
	/**
	 * Reports false when no login dialog has been created.
	 */
	public boolean progressDialogIsShowing() {
		if (mLoginDialog != null)
			return mLoginDialog.isShowing();
		else
			return false;
	}

	/* NAS Login Handler */
	public void NASLoginWithTUTK(
			QBW_LoginStatusListener mLoginListener,
			QCL_Server server, 
			QCL_IPInfoItem connAddr 
			) {
		// Marks the server to remember its login first and stores the server, listener and
		// address. It then sets the TUTK-only flag, which NASLogin copies into the controller's
		// break flag. That flag blocks the second acquireSession attempt in the login thread.
		try {

			server.setRememberLoginFirstPriority(true);
			mSelServer = server;
			this.mLoginListener = mLoginListener;
			this.mIPInfoItem = connAddr;
			mLoginTryTutkOnly = true;

			new doConnectTUTK(mNASLoginHandlerListener).connect();
		}
		catch (Exception ex)
		{
			// A failure here is only logged, and any running UDP search is stopped. The listener
			// gets no callback.
			DebugLog.log(ex);
			if (mUDPControllPoint != null) {
				mUDPControllPoint.asyncStop();
			}
		}

	}

    /**
     * Stores the caller's listener and address, then forwards to the private overload with the
     * internal listener. Results therefore pass through mNASLoginHandlerListener before reaching
     * the caller's listener.
     */
    public void NASLoginWithUDP(
		QBW_LoginStatusListener mLoginListener,
		QCL_Server server,
		QCL_IPInfoItem connAddr
		) {
		this.mLoginListener = mLoginListener;
		this.mIPInfoItem = connAddr;

		NASLoginWithUDP(mNASLoginHandlerListener, server, connAddr);
	}

	/**
	 * Same as the overload above, with the extra flag carried into the private call.
	 */
	public void NASLoginWithUDP(
		QBW_LoginStatusListener mLoginListener,
		QCL_Server server,
		QCL_IPInfoItem connAddr,
		boolean forceUdp
		) {
		this.mLoginListener = mLoginListener;
		this.mIPInfoItem = connAddr;

		NASLoginWithUDP(mNASLoginHandlerListener, server, connAddr, forceUdp);
	}
	
	/**
	 * NASLogin returns as soon as its worker thread starts, so the UDP search begun by
	 * checkMACandUDP runs while the session is being acquired. Exceptions are only printed.
	 */
	private void NASLoginWithUDP(
		LoginServerStatusListener mLoginListener,
		QCL_Server server,
		QCL_IPInfoItem connAddr
		) {
		try
		{
			NASLogin(mLoginListener, server, connAddr);
			checkMACandUDP(server);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

    private void NASLoginWithUDP(
		LoginServerStatusListener mLoginListener,
		QCL_Server server,
		QCL_IPInfoItem connAddr, boolean forceUdp
		) {
		try
		{
			NASLogin(mLoginListener, server, connAddr);

			checkMACandUDP(server);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * The search starts only when the server has a MAC0, at least one local IP, and
	 * getConnectiveType() returns 2. The loop keeps the first map value seen in iteration order.
	 */
	private void checkMACandUDP(QCL_Server server) {
		try
		{
			if (!server.getMAC0().isEmpty()) {
				String ip = "";
				if(server.getLocalIP().size()>0){
					for (Map.Entry<String, String> en : server.getLocalIP().entrySet())
					{
						if(ip.isEmpty()){
							ip = en.getValue();
						}
					}
				}

				if (!ip.equals("") && QCL_NetworkCheck.getConnectiveType() == 2 ) {
					// Any earlier search is stopped and its queued packets (what 0) are removed,
					// so stale replies cannot set mNewIP for this attempt.
					if (mUDPControllPoint != null) {
						mUDPControllPoint.asyncStop();
					}

					if(mParsePacketHandler!=null){
						mParsePacketHandler.removeMessages(0);
					}
					mUDPControllPoint = new QCL_UDPControllPoint();
					mUDPControllPoint.asyncStart(mUDPPacketReceivedEvent);
					
					// After 30000 ms, waitResultRunnable stops the search whether or not a reply
					// arrived.
					mHandler.postDelayed(waitResultRunnable, 30000);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (mUDPControllPoint != null) {
				mUDPControllPoint.asyncStop();
			}
		}
	}

	/**
	 * Posted by checkMACandUDP as the search timeout.
	 */
	private Runnable waitResultRunnable = new Runnable() {

		@Override
		public void run() {

				stopUDPthread();
		}
	};
	
	/**
	 * Passes each received parameter to the packet thread as a what-0 message, the same what that
	 * checkMACandUDP removes. Packets are dropped while the packet handler is null.
	 */
	private QCL_PacketReceivedEvent mUDPPacketReceivedEvent = new QCL_PacketReceivedEvent()
    {
		@Override
		public void fire(QCL_PacketReceivedEventParam obj)
		{
			if(obj==null){
				return;
			}

			Message msg = Message.obtain();
			if(msg==null){
				return;
			}
			msg.what = 0;
			msg.obj = obj;
			if(mParsePacketHandler!=null){
				mParsePacketHandler.sendMessage(msg);
			}
		}
    };

	@Override
	public void NASLoginWithTwoStepVerification(final QBW_LoginStatusListener listener, final QCL_Server server, final String username, final String password, final int verifyType) {
		progressDialogHandler.sendEmptyMessage(5);
		mCommandResultController.setCallByUi(true);
		mLoginThread = new Thread() {

			@Override
			public void run() {

				// Cancellation is reset both before and after the code is stored, and error code 2
				// is seeded before the attempt.
				mCommandResultController.resetCancel();
				mCommandResultController.setErrorCode(2);
				if (verifyType == QBW_NASLoginHandlerV2.TWO_STEP_VERIFY_BY_ANSWER)
					mCommandResultController.setSecurityCode(password);
				else
					mCommandResultController.setSecurityAnswer(password);
				mCommandResultController.resetCancel();

				mNewSessionTwoStepVerification = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mSelServer, mCommandResultController, verifyType);

				progressDialogHandler.sendEmptyMessage(2);

				// mStartTime is not reset in this method, so the logged time runs from the last
				// NASLogin start until now.
				mEndTime =  System.currentTimeMillis();
				String errorMsg = QCL_PrivacyUtil.getLoginErrorResultString(mCommandResultController.getErrorCode());

				DebugLog.log("mNewSessionTwoStepVerification acquired = " + (mNewSessionTwoStepVerification != null));
				int nErrorCode = mCommandResultController.getErrorCode();

				// Success needs a non-null session with a non-empty sid. The error code is not
				// checked here, unlike NASLogin.
				if (mNewSessionTwoStepVerification != null &&
						mNewSessionTwoStepVerification.getSid().length() > 0) {
					listener.loginFinished(50,mNewSessionTwoStepVerification, mCommandResultController);
					DebugLog.log("[Analysis] Login time: " + (mEndTime-mStartTime) + "ms" );

					mCommandResultController.setLoginProcessTime(mEndTime-mStartTime);

					// Analytics use the session's own server when it has one, and the server
					// argument otherwise.
					QCL_Server logServer = null;
					if (mNewSessionTwoStepVerification.getServer() != null) {
						logServer = mNewSessionTwoStepVerification.getServer();
					}
					else {
						logServer = server;
					}

					if (logServer != null) {
						QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime,
								QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mNewSessionTwoStepVerification.getServerHost()),
										mNewSessionTwoStepVerification.getMyQNAPcloudLinkConnectType()),
								"Success","",server.getUniqueID(),server.isUseAutoPort(),
								mNewSessionTwoStepVerification.getFirmwareVersion(),logServer.getDisplayModelName(),"UI",server.isSSL(),mNewSessionTwoStepVerification.getNASAppVersion());
					}
					return;
				} else{
					// Code 74 starts the UDP login again with the same listener. Codes in the
					// station set go to the switch below. Code 40 shows the admin alarm. Every
					// other code retries through a UI-thread dialog.
					if (nErrorCode == 74) {
						NASLoginWithUDP(listener,mSelServer, mIPInfoItem);
					}
					else if (isStationNotEnableInstall(nErrorCode)) {
						String stationName = getStationNameByPackageName();
						// Each of the 31 codes accepted by isStationNotEnableInstall falls into
						// exactly one case of this switch, so none is left without a dialog.
						switch (nErrorCode) {
						case 35:
						case 36:
						case 37:
						case 43:
						case 81:
						case 100: {
							String alarmMsg = String.format(
									mContext.getResources().getString(R.string.station_not_install_user_is_admin),
									stationName);
							showInstallStationConfirmDlg(listener, mSelServer, alarmMsg, mAuthAPI);
							break;
						}
						case 87:
						case 88:
						case 89:
						case 97:
						case 98:
						case 99: {
							showInstallStationConfirmDlg(listener, mSelServer, "", mAuthAPI);
							break;
						}
						case 13:
						case 17:
						case 20:
						case 32:
						case 51:
						case 83:
						case 84:{
							String alarmMsg = String.format(
									mContext.getResources().getString(R.string.station_not_enable_user_is_admin),
									stationName);
							showEnableStationConfirmDlg(listener, mSelServer, alarmMsg);
							break;
						}
						case 14:
						case 18:
						case 21:
						case 33:
						case 82:
						case 85:
						case 101:{
							String alarmMsg = String.format(
									mContext.getResources().getString(R.string.station_not_enable_user_is_not_admin),
									stationName);
							alarm(listener, alarmMsg, R.string.dismiss, true, mView);
							break;
						}
						case 15:
						case 19:
						case 22:
						case 34:
						case 42:{
							String alarmMsg = String.format(
									mContext.getResources().getString(R.string.user_no_permission),
									stationName);
							alarm(listener, alarmMsg, R.string.dismiss, true, mView);
							break;
						}
						}
					}else if (nErrorCode == 40) {
						String alarmMsg = mContext.getResources().getString(R.string.str_isadmin_error);
						alarm(listener, alarmMsg, R.string.dismiss, true, mView);
					}
					else {
						((Activity) mContext).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// This runs on the UI thread because dialogs cannot be shown from
								// the worker. It relies on mContext being an Activity, since the
								// cast above fails otherwise.
								if (verifyType == QBW_NASLoginHandlerV2.TWO_STEP_VERIFY_BY_ANSWER) {
									String authentocationMsg = mContext.getResources().getString(R.string.incorrect_security_code_please_try_again);
									new AlertDialog.Builder(mContext)
										.setMessage(authentocationMsg)
										.setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.dismiss();
												show2StepVerificationDlg(listener, server, username);
											}
										})
										.setCancelable(false).create().show();
								}
								else {
									// Both counters are strings parsed as integers. With try count
									// "3" and limit "3", the limit message is shown and the flow
									// returns to the code dialog. With "1" and "3", the
									// incorrect-answer message returns to the question dialog.
									if( Integer.parseInt(mCommandResultController.getEmergencyTryCount()) >= Integer.parseInt(mCommandResultController.getEmergencyTryLimit()) ) {
										String authentocationMsg = mContext.getResources().getString(R.string.have_reached_maximum);
										new AlertDialog.Builder(mContext)
											.setMessage(authentocationMsg)
											.setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
													show2StepVerificationDlg(listener, server, username);
												}
											})
											.setCancelable(false).create().show();
									}
									else {
										String authentocationMsg = mContext.getResources().getString(R.string.incorrect_answer);
										new AlertDialog.Builder(mContext)
											.setMessage(authentocationMsg)
											.setPositiveButton(mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
													show2StepVerificationQuestionDlg(listener, server, username);
												}
											})
											.setCancelable(false).create().show();
									}
								}
							}

						});
					}
				}
				// Reached only on failure, because success returns above. It runs after every
				// failure branch, including the code-74 retry. The generic "Login Error" text is
				// logged as "Two Step Error".
				if (server != null) {
					if (errorMsg.equals("Login Error"))
						errorMsg = "Two Step Error";
					QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime,
							QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mCommandResultController.getLastConnectionIP()),
									mCommandResultController.getLastMyQNAPcloudLinkConnectType()),
							"Failure",errorMsg,server.getUniqueID(),server.isUseAutoPort(),
							server.getFWversion(),server.getDisplayModelName(),"UI",server.isSSL(),"");
				}
			}
		};
		mLoginThread.start();
	}

	@Override
	public synchronized void NASLogin(			
			QBW_LoginStatusListener mLoginListener,
			QCL_Server server, 
			QCL_IPInfoItem connAddr
			) {
		// Stores the caller's listener, then forwards to the private method with the internal
		// listener. The lock is held only while the worker thread is set up, not while it runs.
		this.mLoginListener = mLoginListener;
		NASLogin(mNASLoginHandlerListener, server, connAddr);
	}

	private void NASLogin(			
			final LoginServerStatusListener listener,
			final QCL_Server server, 
			final QCL_IPInfoItem connAddr
			) {
		// A null server starts nothing and reports nothing.
		if (server == null){
			return;
		}
		try {
			mStartTime = System.currentTimeMillis();

            progressDialogHandler.sendEmptyMessage(1);

			// The previous attempt is cancelled before its controller is replaced. Its thread
			// checks the controller it captured, sees the cancellation, and returns without a
			// callback.
			mCommandResultController.cancel();
			if(mLoginThread!=null){
				mLoginThread.interrupt();
				mLoginThread = null;
			}

			mNewSession = new QCL_Session();

			// A redirect address is carried over from the old controller only for SSL servers
			// using auto port or having no SSL port of their own (a typed HTTP port). In every
			// other case the new controller starts with an empty redirect ip and port.
			String ip = "";
			String port = "";
			// For example, a server with SSL "1", no auto port and SSL port "443" does not meet
			// the condition, so its new controller starts with empty redirect values.
			if (mCommandResultController.getRedirectIpAddress() != null 
					&& mCommandResultController.getRedirectPort() != null
					&& server.getSSL().equals("1") && (server.isUseAutoPort() || server.getSystemSSLPort().isEmpty())) {
				ip = mCommandResultController.getRedirectIpAddress();
				port = mCommandResultController.getRedirectPort();
			}
			
			mCommandResultController = new QBW_CommandResultController(true);

			// A new internal listener is created and registered with the singleton on each
			// attempt, so session-manager callbacks reach the listener of the current attempt.
			mNASLoginHandlerListener = new LoginServerStatusListener();
			QBW_SessionManager.getSingletonObject().setLoginStatusListener(mNASLoginHandlerListener);

			mCommandResultController.setBreakFlag(mLoginTryTutkOnly);
			mCommandResultController.resetCancel();
			mCommandResultController.resetVlinkErrorCode();
			mCommandResultController.setRedirectIpAddress(ip);
			mCommandResultController.setRedirectPort(port);

            mSelServer = server;

			// Computed once and used twice: here to fill in a missing qid from the cloud device
			// list on the calling thread, and in the error branches for the cloud-host checks. The
			// result of the qid update is not used.
			final String vlinkHostName = QCL_QNAPCommonResource.getVlinkHostName(server);
			if (mSelServer.getQid().isEmpty() && !vlinkHostName.isEmpty()) {
				updateServerQidInfoFromCloudDeviceList();
			}

			mLoginThread = new Thread() {
				@Override
				public void run() {  
					try {
						// Captured at thread start so that cancellation checks keep referring to
						// this attempt's controller even after a newer NASLogin replaces the
						// field.
						QBW_CommandResultController ctx = mCommandResultController;

						// This is the caller's listener field, not the internal listener. It hears
						// the start and end of the attempt.
						if(mLoginListener!=null){
							mLoginListener.notifyOnNasLoginStart(server, connAddr);
						}

                        // When a non-empty address is given, the session is acquired at that
                        // address. A cancelled controller logs a "Cancel" failure and returns
                        // without sending message 2, without the end notice, and without any
                        // result.
                        if( connAddr != null && !connAddr.getAddress().isEmpty()) {
                            mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer,connAddr, ctx);
							mEndTime =  System.currentTimeMillis();
							if (ctx.isCancelled()) {
								QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime,
										QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mCommandResultController.getLastConnectionIP()),
												mCommandResultController.getLastMyQNAPcloudLinkConnectType()),
										"Failure","Cancel",mSelServer.getUniqueID(),
										mSelServer.isUseAutoPort(),mSelServer.getFWversion(),mSelServer.getDisplayModelName(),"UI",mSelServer.isSSL(),"");
								return;
							}

							 // Any code outside this list leads to one more acquireSession on the
							 // server alone, with forced session verification, when there is no
							 // session or the sid is empty and the break flag is off. For example,
							 // code 3 is not listed and is retried.
							 if ( ctx.getErrorCode() == 20 ||
									 ctx.getErrorCode() == 21 ||
									 ctx.getErrorCode() == 37 ||
									 ctx.getErrorCode() == 98 ||
									 ctx.getErrorCode() == 32 ||
									 ctx.getErrorCode() == 33 ||
									 ctx.getErrorCode() == 35 ||
									 ctx.getErrorCode() == 87 ||
									 ctx.getErrorCode() == 17 ||
									 ctx.getErrorCode() == 18 ||
									 ctx.getErrorCode() == 36 ||
									 ctx.getErrorCode() == 97 ||
									 ctx.getErrorCode() == 23 ||
									 ctx.getErrorCode() == 24 ||
									 ctx.getErrorCode() == 40 ||
									 ctx.getErrorCode() == 41 ||
									 ctx.getErrorCode() == 129 ||
									 ctx.getErrorCode() == 49 ||
									 ctx.getErrorCode() == 86 ||
									 ctx.getErrorCode() == 72 ||
									 ctx.getErrorCode() == 84 ||
									 ctx.getErrorCode() == 85 ||
									 ctx.getErrorCode() == 43 ||
									 ctx.getErrorCode() == 88 ||
									 ctx.getErrorCode() == 89 ||
									 ctx.getErrorCode() == 83 ||
									 ctx.getErrorCode() == 82 ||
									 ctx.getErrorCode() == 81 ||
									 ctx.getErrorCode() == 99 ||
									 ctx.getErrorCode() == 51 ||
									 ctx.getErrorCode() == 101 ||
									 ctx.getErrorCode() == 100 ||
									 ctx.getErrorCode() == 112 ||
									 ctx.getErrorCode() == 113 ||
									 ctx.getErrorCode() == 115 ||
									 ctx.getErrorCode() == 63 ||
									 ctx.getErrorCode() == 120 ||
									 ctx.getErrorCode() == 259 ||
									 ctx.getErrorCode() == 260) {
								 // these results are reported as they are, without a second attempt
							 } else if( !ctx.getBreakFlag() ){
								 if(mNewSession == null || mNewSession.getSid().length() <= 0) {
									 QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
									 mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, ctx, true);
								 }
							 }

                        } else {
							// With no usable address, the full host name is stored in the
							// inherited hostFullName. A cloud name, a local IP, or an external,
							// mycloudnas or DDNS entry leads to a forced-verify acquire on the
							// server. Otherwise a single address item is built from the host type.
							hostFullName = QCL_QNAPCommonResource.getFullHostName(mSelServer);

                            if( QCL_QNAPCommonResource.checkHasQNAPcloudName( hostFullName ) ||
                                    mSelServer.getLocalIP().size() != 0 ||
                                    ! mSelServer.getExternalIP().equals("") ||
									! mSelServer.getMycloudnas().equals("")  ||
                                    ! mSelServer.getDDNS().equals("") ) {
                            	QBW_SessionManager.getSingletonObject().setForceSessionVerify(true);
                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer,ctx, true);

                            } else {
                                QCL_IPInfoItem tempIPInfoItem = null;
                                // Without auto port, getConnetItem builds the item with (7, false)
                                // for DDNS and (0, true) for LAN and WAN. With auto port, a new
                                // item takes the server port with the number pairs (7,2), (1,1) or
                                // (0,1) respectively.
                                if (QCL_QNAPCommonResource.checkIsDDNS(hostFullName)) { //using DDNS
                                    if(!mSelServer.isUseAutoPort()){
                                        tempIPInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 7, false);

                                    } else {
                                        tempIPInfoItem = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1,
												7, 2, true, false);
                                    }
                                } else if ( QCL_QNAPCommonResource.checkIsLanIP(hostFullName)) { //using LAN

                                    if(!mSelServer.isUseAutoPort()){
                                        tempIPInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 0, true);

                                    } else {
                                        tempIPInfoItem = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1,
                                                1, 1, true, false);
                                    }

                                } else { //using WAN

                                    if(!mSelServer.isUseAutoPort()){

                                        tempIPInfoItem = QCL_LoginUtil.getConnetItem(mSelServer, hostFullName, hostFullName, true, 0, true);

                                    } else {
                                        tempIPInfoItem = new QCL_IPInfoItem(hostFullName, mSelServer.getPort(), -1,
												0, 1, true, false);
                                    }
                                }
                                mNewSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, tempIPInfoItem, ctx);
                            }
                        }

						// The end notice comes before the cancellation check. On this path, a
						// cancelled attempt still tells the caller's listener that it ended.
						if(mLoginListener!=null){
							mLoginListener.notifyOnNasLoginEnd(server, connAddr);
						}

						mEndTime =  System.currentTimeMillis();
						
						if (ctx.isCancelled()) {
                            QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime,
                                    QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mCommandResultController.getLastConnectionIP()),
                                            mCommandResultController.getLastMyQNAPcloudLinkConnectType()),
                                    "Failure","Cancel",mSelServer.getUniqueID(),
                                    mSelServer.isUseAutoPort(),mSelServer.getFWversion(),mSelServer.getDisplayModelName(),"UI",mSelServer.isSSL(),"");
							return;
						}
						progressDialogHandler.sendEmptyMessage(2);
						// Success needs both a sid and error code 0 on the current controller
						// field. A sid returned together with a non-zero code still takes the
						// failure path.
						if ((mNewSession != null && mNewSession.getSid().length() > 0) && mCommandResultController.getErrorCode() == 0) {
							listener.loginFinished(50,mNewSession, mCommandResultController);
							DebugLog.log("[Analysis] Login time: " + (mEndTime-mStartTime) + "ms" );

							mCommandResultController.setLoginProcessTime(mEndTime - mStartTime);

							QCL_Server logServer = null;
							if (mNewSession.getServer() != null) {
								logServer = mNewSession.getServer();
							}
							else {
								logServer = mSelServer;
							}

							if (logServer != null) {
								QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime,
										QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mNewSession.getServerHost()),
												mNewSession.getMyQNAPcloudLinkConnectType()),
										"Success","",logServer.getUniqueID(),
										logServer.isUseAutoPort(),logServer.getFWversion(),logServer.getDisplayModelName(),"UI",logServer.isSSL(),mNewSession.getNASAppVersion());
							}
						} else {
							DebugLog.log("[Analysis] Login time failed: " + (mEndTime-mStartTime) + "ms" );
							mCommandResultController.setLoginProcessTime(mEndTime - mStartTime);

							String appPackageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
							String appName = getAppNameByPackageName();
							// Code 41 is turned into code 2 when the server's certificate check
							// has passed. For example, 41 with a passed check becomes 2, which has
							// no case of its own and so lands in the default branch.
							if (mCommandResultController.getErrorCode() == 41
									&& mSelServer.isSslCertificatePass()) {
								mCommandResultController.setErrorCode(2);
							}

							if (mSelServer != null && mCommandResultController != null) {
								String errorMsg = QCL_PrivacyUtil.getLoginErrorResultString(mCommandResultController.getErrorCode());
								QCL_PrivacyUtil.addLoginProcessAnalytics(mContext, mStartTime, mEndTime,
										QCL_PrivacyUtil.getLogConnectType(QCL_PrivacyUtil.getIPConnectType(mCommandResultController.getLastConnectionIP()),
										mCommandResultController.getLastMyQNAPcloudLinkConnectType()),
										"Failure",errorMsg,mSelServer.getUniqueID(),
										mSelServer.isUseAutoPort(),mSelServer.getFWversion(),mSelServer.getDisplayModelName(),"UI",mSelServer.isSSL(),"");
							}

							switch (mCommandResultController.getErrorCode()) {

							case 1:
							case 16:
								listener.loginFinished(51, mNewSession, mCommandResultController);
								break;

							case 3:
							case 53: {
								// Dismisses the loading dialog and works out whether a same-NAS
								// confirmation is needed. It then picks the error dialog by
								// mLaunchFrom: 2 for edit mode, 1 for login, and 3 to return 51
								// with the server attached to the session. Any other value gets
								// the generic dialog.
								Thread thread = new Thread() {
									@Override
									public void run() {
										super.run();
										mLoadingDialogHandler.sendEmptyMessage(LOADING_DIALOG_DISMISS);
										boolean needSameNasConfirm = QCL_QNAPCommonResource.checkIsMyQNAPcloud(vlinkHostName)
												&& mCommandResultController.getCloudWithVlinkStatus() == 1
												&& !mSelServer.isSameNasConfirmSuccess();
										if (mLaunchFrom == 2) {
											showEditModeUsernamePasswordErrorDlg(listener, mSelServer, needSameNasConfirm);
										} else if (mLaunchFrom == 1) {
											showLoginUsernamePasswordErrorDlg(listener, mSelServer, needSameNasConfirm);
										} else if (mLaunchFrom == 3) {
											mNewSession.setServer(mSelServer);
											listener.loginFinished(51, mNewSession, mCommandResultController);
										} else {
											showUsernamePasswordErrorDlg(listener, mSelServer, needSameNasConfirm);
										}
									}
								};
								// The same Thread object is given to both the controller and the
								// loading dialog, and a thread can start only once. Whichever path
								// starts it first wins, and the back-key handler catches the
								// second start. The need for confirmation is decided inside the
								// thread, once the vlink status is known.
								if (QCL_QNAPCommonResource.checkIsMyQNAPcloud(vlinkHostName)
										&& mCommandResultController.getCloudWithVlinkStatus() == 0
										&& !mSelServer.isSameNasConfirmSuccess()) {
									// report the error once the vlink status is known, or when the loading dialog is cancelled
									mCommandResultController.setAfterVlinkStatusInitedThread(thread);
									mLoadingDialogHandler.setOnCanceledThread(thread);
									mLoadingDialogHandler.sendEmptyMessage(LOADING_DIALOG_SHOW);
								} else {
									thread.start();
								}
								break;
							}

							case 11:
							{
									// Nine listed package names each get their own fixed
									// minimum-firmware string in the alarm. Any other package
									// receives result 51 instead of an alarm.
									if (appPackageName.equalsIgnoreCase("com.zendavel.qmusic")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"4.0.0");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								} else if (appPackageName.equalsIgnoreCase("com.zendavel.qvideo")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"4.1.0");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);              		
								}else if (appPackageName.equalsIgnoreCase("com.zendavel.qphoto")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"4.0.0");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								} else if (appPackageName.equalsIgnoreCase("com.zendavel.qmanager")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"4.0.0");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								} else if (appPackageName.equalsIgnoreCase("com.zendavel.qmanagerhd")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"4.0.0");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								} else if (appPackageName.equalsIgnoreCase("com.fujitsu.fujitsumanager")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"4.0.0");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								} else if (appPackageName.equalsIgnoreCase("com.mynasapp.genericqmanager")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"3.8.0");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								} else if (appPackageName.equalsIgnoreCase("com.zendavel.qmail")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"4.2.2");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								} else if (appPackageName.equalsIgnoreCase("com.zendavel.com.qgetpro")) {
									String alarmMsg = String.format(
											mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
											"4.2.0");
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								} else
									listener.loginFinished(51,mNewSession, mCommandResultController);
							}
							break;

							// Compared with the two-step switch, this adds 112 to the enable
							// group, 113 to the not-admin group, 114 to the permission group, 115
							// to the install group, and 63 to the install group with no message.
							case 13:
							case 17:
							case 20:
							case 32:
							case 51:
							case 83:
							case 84:
							case 112: {
								String alarmMsg = String.format(
										mContext.getResources().getString(R.string.station_not_enable_user_is_admin), 
										getStationNameByPackageName());
								showEnableStationConfirmDlg(listener, mSelServer, alarmMsg);
								break;
							}

							case 14:
							case 18:
							case 21:
							case 33:
							case 82:
							case 85:
							case 101:
							case 113: {
								String alarmMsg = String.format(
										mContext.getResources().getString(R.string.station_not_enable_user_is_not_admin), 
										getStationNameByPackageName());
								alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								break;
							}

							case 15:
							case 19:
							case 22:
							case 34:
							case 42:
							case 114: {
								String alarmMsg = String.format(
										mContext.getResources().getString(R.string.user_no_permission), 
										getStationNameByPackageName());
								alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								break;
							}

							case 35:
							case 36:
							case 37:
							case 43:
							case 81:
							case 100:
							case 115: {
								String alarmMsg = String.format(
										mContext.getResources().getString(R.string.station_not_install_user_is_admin), 
										getStationNameByPackageName());
								showInstallStationConfirmDlg(listener, mSelServer, alarmMsg, mAuthAPI);
								break;
							}

							case 63:
							case 87:
							case 88:
							case 89:
							case 97:
							case 98:
							case 99:
							{
								// An empty message is passed here, unlike the group above, which
								// formats the station name into its text.
								showInstallStationConfirmDlg(listener, mSelServer, "", mAuthAPI);
							}
							break;

							case 23: {
								// Offers to enable the web server, leading to enableWebServer,
								// while code 24 only shows an alarm.
								showEnableWebServerConfirmDlg(listener, mSelServer, mContext.getResources().getString(R.string.web_is_not_enable));
							}
							break;

							case 24:
								alarm(listener, mContext.getResources().getString(R.string.web_server_is_disable) ,R.string.dismiss, true, mView);
								break;

							case 25: {
								String alarmMsg = String.format(
										mContext.getResources().getString(R.string.please_update_the_app_to_the_latest_version), appName);
								alarm(listener, alarmMsg, R.string.dismiss, true, mView);
							}
							break;

							case 39: {
								showQGenieGuestErrorDlg(listener, mSelServer);
							}
							break;

							case 40: {
								alarm(listener, mContext.getResources().getString(R.string.str_isadmin_error),R.string.dismiss, true, mView);
							}
							break;

							// The certificate dialog gets the address originally passed in, which
							// is null when the login was started without one.
							case 41: {
								String alarmMsgCannotConfirm = mContext.getResources().getString(R.string.cannot_confirm_address_is_secure);
								showVerifyCertificateConfirmDlgV3(listener, mSelServer, alarmMsgCannotConfirm, connAddr);
							}
							break;

							case 49: {
								// Opens the two-step dialog with an empty username.
								show2StepVerificationDlg(listener, mSelServer, "");
							}
							break;

							case 52: {
								String alarmMsg = mContext.getResources().getString(R.string.you_are_not_a_qsync_user);
								alarm(listener, alarmMsg, R.string.dismiss, true, mView);
							}
							break;

							case 54: {
								String alarmMsg = mContext.getResources().getString(R.string.failed_to_initialize);
								// Codes 54 to 60, 61 and 131 label their button with str_dismiss,
								// while most other alarms use dismiss.
								alarm(listener, alarmMsg, R.string.str_dismiss, true, mView);
							}
							break;

							case 55: {
								String alarmMsg = mContext.getResources().getString(R.string.failed_to_access_the_nas_home_folder);
								alarm(listener, alarmMsg, R.string.str_dismiss, true, mView);
							}
							break;

							case 56: {
								String alarmMsg = mContext.getResources().getString(R.string.this_device_is_blocked_by_the_nas_administrator);
								alarm(listener, alarmMsg, R.string.str_dismiss, true, mView);
							}
							break;

							case 57: {
								String alarmMsg = mContext.getResources().getString(R.string.this_device_is_wiped_by_the_nas_administrator);
								alarm(listener, alarmMsg, R.string.str_dismiss, true, mView);
							}
							break;

							case 58: {
								String alarmMsg = mContext.getResources().getString(R.string.force_ssl_redirect);
								alarm(listener, alarmMsg, R.string.str_dismiss, true, mView);
							}
							break;

							case 60: {
								String alarmMsg = mContext.getResources().getString(R.string.your_nas_account_authentication_failed);
								alarm(listener, alarmMsg, R.string.str_dismiss, true, mView);
							}
							break;

							case 61: {
								// The fixed version string is passed as a format argument to
								// getString.
								String compatibleNASFWVersion = "4.3.6";
								String alarmMsg = mContext.getResources().getString(R.string.the_qsync_client_is_not_compatible_with_the_firmware_of_the_nas, compatibleNASFWVersion);
								alarm(listener, alarmMsg, R.string.str_dismiss, true, mView);
								break;
							}

							case 72: {
								String alarmMsg;
								// Uses the firmware of the server argument. When validNASFWversion
								// returns true for "4.4.1" and that firmware, the console text is
								// chosen, and otherwise the library text. Either way it is
								// formatted with this app's label.
								if (QCL_FirmwareParserUtil.validNASFWversion("4.4.1",server.getFWversion())) {
									alarmMsg = String.format(
											mContext.getResources().getString(R.string.str_media_console_should_be_enabled),
											mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								}
								else {
									alarmMsg = String.format(
											mContext.getResources().getString(R.string.str_media_Library_should_be_enabled),
											mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
									alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								}
								break;
							}

							case 73: {
								// A fixed version string, separate from the per-package values
								// under code 11.
								String alarmMsg = String.format(
										mContext.getResources().getString(R.string.only_support_nas_firmware_version_and_above),
										"1.1.2");
								alarm(listener, alarmMsg, R.string.dismiss, true, mView);
								break;
							}

							case 86: {
								show2StepBeforeEnableInstallConfirmDlg(listener, mSelServer, mCommandResultController);
							}
							break;

							case 120: {
								String alarmMsg;
								// The controller's admin flag picks between the admin and user
								// texts, both formatted with the station name.
								if (mCommandResultController.isAdminUser()) {
									alarmMsg = String.format(
											mContext.getResources().getString(R.string.no_media_folder_admin),
											getStationNameByPackageName());
								} else {
									alarmMsg = String.format(
											mContext.getResources().getString(R.string.no_media_folder_user),
											getStationNameByPackageName());
								}
								alarm(listener,alarmMsg,R.string.dismiss, true, mView);
								break;
							}

							case 129: {
								showForceSSLRedirectDlg(listener, mSelServer);
							}
							break;

							case 130: {
								String alarmMsg = mContext.getResources().getString(R.string.you_do_not_have_the_correct_permission_storage_full);
								alarm(listener, alarmMsg, R.string.dismiss, true, mView);
							}
							break;

							case 131: {
								String alarmMsg = mContext.getResources().getString(R.string.qsyncpro_is_not_compatible_with_the_firmware);
								alarm(listener, alarmMsg, R.string.str_dismiss, true, mView);
							}
							break;

							case 260: {
								// Only the com.zendavel.qmanager package turns code 260 into result 71
								// for its listener. Every other package sees the connect-error
								// dialog.
								if (appPackageName.equalsIgnoreCase("com.zendavel.qmanager")) {
									listener.loginFinished(71, mNewSession, mCommandResultController);
								} else {
									showConnectErrorDlg(listener, mSelServer);
								}
								break;
							}

							default: {
								// hasIPv6Address becomes true only when the captured controller
								// reports code 3, and it is passed to the token, qid and
								// connect-error dialogs.
								boolean hasIPv6Address = false;
								if (ctx.getErrorCode() == 3) {
									hasIPv6Address = true;
								}
									// A non-empty mNewIP, set by the packet thread during this
									// attempt, takes priority over every other connect-error
									// dialog.
									if (!mNewIP.equals("")) {
										showIPchangeDlg(listener, mSelServer);
									} else {

										DebugLog.log("QCL_LoginResult.LOGIN_CONNECT_TO_SERVER_FAILED");
										
										// Vlink codes 9000001 and 1013001 lead to the
										// token-expired dialog, and 9000002 to the cloud-server
										// error. Only after these checks come the cloud-host and
										// launch-mode cases.
										if (mCommandResultController.getVlinkErrorCode() == 9000001 || mCommandResultController.getVlinkErrorCode() == 1013001) {
											showTokenExpiredConfirmDlg(listener, mSelServer, hasIPv6Address);
										} else if (mCommandResultController.getVlinkErrorCode() == 9000002) {
											showCloudServerErrorConfirmDlg(listener, mSelServer);
										} else {

											//if using myqnapcloud and UDP search then connection only doing failed(not auth failed),re-select server to fix connect type
											if (QCL_QNAPCommonResource.checkIsMyQNAPcloud(vlinkHostName)&&
													mCommandResultController.getCloudWithVlinkStatus() == 1) {
												DebugLog.log("(Morgan)QCL_LoginResult.LOGIN_CONNECT_TO_SERVER_FAILED: is myQNAPcloud");

												// Without a qid, a successful device-list update
												// starts the UDP login again with an empty address
												// item and the flag set to true. A failed update
												// shows the qid dialog. With a qid, the token dialog
												// is shown.
												if (mSelServer.getQid().isEmpty()) {
													if(updateServerFromCloudDeviceList()){
													NASLoginWithUDP(mNASLoginHandlerListener, mSelServer, new QCL_IPInfoItem(), true);
														return;
													}else{
														showQidLoginConfirmDlg(listener, mSelServer, hasIPv6Address);
														return;
													}
												}else{
													showTokenExpiredConfirmDlg(listener, mSelServer, hasIPv6Address);
													return;
												}
												
											}

											// The same launch modes as the credential branch: 2
											// edit mode, 1 login with a separate demo-site dialog,
											// 3 a result of 51, and any other value the generic
											// connect-error dialog.
											if (mLaunchFrom == 2) {
												showEditModeConnectErrorDlg(listener, mSelServer, hasIPv6Address);
                                            } else if (mLaunchFrom == 1) {
                                                if (mSelServer.getIsDemoSite()) { //show demo connect error notify dialog
                                                	showDemoSiteLoginConnectErrorDlg(listener, mSelServer);
                                                } else {
                                                	showAPPLoginConnectErrorDlg(listener, mSelServer, hasIPv6Address, true);
                                                }

                                            } else if (mLaunchFrom == 3) {
                                                mNewSession.setServer(mSelServer); //let failed login data can also save in DB

												//if login fail, still return session to show detail information
												listener.loginFinished(51, mNewSession, mCommandResultController);

                                            } else {
                                                showConnectErrorDlg(listener, mSelServer);
                                            }
										}
										
									}
								break;
							}
							
						}
						}
					} catch (Exception e) {
						// An exception anywhere in the thread is only printed. In that case
						// neither listener receives a result.
						e.printStackTrace();
					}
				} 
			};

			mLoginThread.start();

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void sendSecurityCodeByMail(final QBW_LoginStatusListener listener) {
		new Thread() {
			@Override
			public void run() {
				progressDialogHandler.sendEmptyMessage(5);
				int sendResult;
				String appPackageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
				DebugLog.log("appPackageName = "+appPackageName);
				mCommandResultController.resetCancel();
				sendResult = mAuthAPI.sendSecurityCodeByMail(mSelServer, mCommandResultController);
				DebugLog.log("sendResult = "+sendResult);
				progressDialogHandler.sendEmptyMessage(2);
				String appName = mContext.getResources().getString(R.string.qmanager);
				// Set before the checks as well as in the first branch, so the value is the same
				// either way.
				int messageResId = R.string.a_security_code_has_been_emailed_to_you;
				if (sendResult == 1) {
					messageResId = R.string.a_security_code_has_been_emailed_to_you;
				} else if (sendResult == 0) {
					messageResId = R.string.failed_to_email_the_security_code;
				} else {
					messageResId = R.string.the_email_notification_service_is_currently_disabled;
				}
				String alarmMsg = String.format(mContext.getResources().getString(messageResId), appName);
				// Uses the confirm label and passes false where most other alarms pass true.
				alarm(listener, alarmMsg, R.string.confirm, false, mView);
			}
		}.start();
	}

	@Override
	public boolean isGoogleAuthenticatorInstalled() {
		// Scans every installed application for an exact package-name match, skipping entries
		// without a name.
		PackageManager packageManager = mContext.getPackageManager();
		for (ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (info.packageName == null)
				continue;
			if (QBW_NASLoginHandlerV2.GOOGLE_AUTHENTICATOR_PACKAGE_NAME.equals(info.packageName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean downloadGoogleAuthenticator() {
		// Tries the store's market URI first and falls back to the web URL when no activity
		// handles it. The fallback call has no catch of its own. The method returns true whenever
		// it returns normally.
		try {
			mContext.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("market://details?id="
							+ QBW_NASLoginHandlerV2.GOOGLE_AUTHENTICATOR_PACKAGE_NAME)));
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
			mContext.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ QBW_NASLoginHandlerV2.GOOGLE_AUTHENTICATOR_PACKAGE_NAME)));
		}
		return true;
	}

	@Override
	public boolean launchGoogleAuthenticator() {
		// Returns false when the package is not found, when it has no launch intent, or when
		// starting that intent throws ActivityNotFoundException.
		PackageManager packageManager = mContext.getPackageManager();
		for (ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (info.packageName == null)
				continue;
			if (QBW_NASLoginHandlerV2.GOOGLE_AUTHENTICATOR_PACKAGE_NAME.equals(info.packageName)) {

                Intent intent = packageManager.getLaunchIntentForPackage(info.packageName);
				if(intent != null){
					try {
						mContext.startActivity(intent);
						return true;
					} catch (ActivityNotFoundException anfe) {
						anfe.printStackTrace();
						return false;
					}
				}else{
                    return false;
                }
			}
		}
		return false;
	}

	public void setSecurityCode(String code) {
		// Fills the inherited security-code field when it exists. Otherwise it only logs.
		if(mEditTextSecurityCode != null){
			mEditTextSecurityCode.setText(code);
		}else{
			DebugLog.log("mEditTextSecurityCode = "+mEditTextSecurityCode);
		}
	}

	/**
	 * Returns false when the device list is empty. Otherwise it replaces mSelServer with the
	 * updated server even when the qid is still missing, and saves the server under its unique id
	 * only when a qid was found.
	 */
	private boolean updateServerQidInfoFromCloudDeviceList() {
		QBW_QidController qidController = new QBW_QidController(mContext);
		int deviceListCount = qidController.getCloudDeviceListCount();
		if(deviceListCount == 0){
			return false;
		}
		mSelServer = qidController.updateSimilarCloudDeviceQidInfoToServer(mSelServer);
		if(mSelServer.getQid() == null || mSelServer.getQid().isEmpty()){
			return false;
		}else{
			QBW_ServerController mServerController = new QBW_ServerController(mContext);
			mServerController.updateServer(mSelServer.getUniqueID(), mSelServer);
			return true;
		}

	}

    /**
     * Same steps as the method above, but uses updateSimilarCloudDeviceToServer. Its result
     * decides whether the default branch logs in again or shows the qid dialog.
     */
    private boolean updateServerFromCloudDeviceList(){
		QBW_QidController qidController = new QBW_QidController(mContext);
		int deviceListCount = qidController.getCloudDeviceListCount();
		if(deviceListCount == 0){
			return false;
		}
		mSelServer = qidController.updateSimilarCloudDeviceToServer(mSelServer);
		if(mSelServer.getQid() == null || mSelServer.getQid().isEmpty()){
			return false;
		}else{
			QBW_ServerController mServerController = new QBW_ServerController(mContext);
			mServerController.updateServer(mSelServer.getUniqueID(), mSelServer);
			return true;
		}
    }
    
	/**
	 * The set holds 31 codes. Its only caller is the two-step failure path.
	 */
	private boolean isStationNotEnableInstall(int errorCode) {
		switch (errorCode) {
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 42:
		case 43:
		case 51:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 87:
		case 88:
		case 89:
		case 97:
		case 98:
		case 99:
		case 100:
		case 101: {
			return true;
		}

		}

		return false;
	}

	/**
	 * Holds at most one loading dialog and one pending thread. Messages are ignored unless handled
	 * on the main looper, so it must be built on the UI thread to work.
	 */
	private class LoadingDialogHandler extends Handler {
		private Dialog loadingDialog = null;
		private Thread onCanceledThread = null;

		@Override
		public void handleMessage(Message msg) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				return;
			}
			switch (msg.what) {
			// Dismissing also drops the pending thread, so the back key can no longer start it
			// after this point.
			case LOADING_DIALOG_DISMISS:
				try {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
				loadingDialog = null;
				onCanceledThread = null;
				break;

			case LOADING_DIALOG_SHOW:
				// A new dialog is made only when none is showing. Its key listener starts the
				// pending thread at most once and returns false, so the back key is not consumed.
				if (loadingDialog == null || !loadingDialog.isShowing()) {
					loadingDialog = QBU_DialogManagerV2.showTransparentDialog(mContext, false, true, "", new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// back key runs the pending thread right away
							if (keyCode == KeyEvent.KEYCODE_BACK && onCanceledThread != null) {
								try {
									onCanceledThread.start();
								} catch (IllegalThreadStateException e) {
									// the thread was already started
								} finally {
									onCanceledThread = null;
								}
							}
							return false;
						}
					});
					if (loadingDialog != null) {
						loadingDialog.show();
					}
				}
				break;
			}
		}

		/**
		 * Set by NASLogin just before the show message, with the same thread it gives to the
		 * controller.
		 */
		public void setOnCanceledThread(Thread onCanceledThread) {
			this.onCanceledThread = onCanceledThread;
		}
	}

	public interface doSelectConnectType {
		void connect();
	}

}
