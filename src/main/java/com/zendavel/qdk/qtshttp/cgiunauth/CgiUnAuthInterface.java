package com.zendavel.qdk.qtshttp.cgiunauth;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.cgiunauth.jsonTypeRef.CheckSsidAuthResult;
import com.zendavel.qdk.qtshttp.cgiunauth.jsonTypeRef.GetWifStatusResult;
import com.zendavel.qdk.qtshttp.cgiunauth.jsonTypeRef.GetWifiInterfaceListResult;
import com.zendavel.qdk.qtshttp.cgiunauth.jsonTypeRef.SetWifiConfigRequest;
import com.zendavel.qdk.qtshttp.cgiunauth.jsonTypeRef.SetWifiConfigResult;
import com.zendavel.qdk.qtshttp.cgiunauth.jsonTypeRef.UploadWifiCertResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.ChangePasswordResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.DefaultResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.GetAdminListResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.GetNasInitAll;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.NasInitApplyStatus;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.NasInitDiskInfo;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.NasInitDiskList;

/**
 * Requests to the NAS that do not need a logged-in session.
 */
public interface CgiUnAuthInterface {

	// ========================================================================
	// Login page
	/**
	 * Checks whether the admin account still uses the default password.
	 */
	public DefaultResult checkAdminDefaultPassword(String username, String password,
			QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Creates an account and disables the admin account.
	 */
	public DefaultResult createAccountDisableAdmin(String accountName, String accountPassword, String username,
			String password, QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Resets the password and disables the admin account.
	 */
	public DefaultResult resetPasswordDisableAdmin(String username, String password, String newPassword,
			String confirmNewPassword, QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Changes admin account password
	 */
	public ChangePasswordResult changePassword(String username, String password, String newPassword,
			String confirmNewPassword, QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Gets the list of administrator accounts.
	 */
	public GetAdminListResult getAdminList(String username, String password, QtsHttpCancelController cancelController)
			throws Exception;

	/**
	 * Returns the Terms of Use text for the given language code, as used in the lang query value.
	 */
	public String getTermsOfUse(String lang, QtsHttpCancelController cancelController) throws Exception;

	// ========================================================================
	// ========================================================================
	// FW Wizard
	/**
	 * To check if nas can be initialized or not. If nas is already initialized, this function returns false.
	 */
	public boolean isNasCanBeInitialized(QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Lists the disks seen by the NAS during first-time setup.
	 */
	public NasInitDiskList getDiskList(QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Gets disk details for the setup wizard, separate from the disk list above.
	 */
	public NasInitDiskInfo getDiskInfo(QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Get the NAS init language bundle.
	 * 
	 * @param lang
	 *            the language of the bundle to get.
	 * @param cancelController
	 *            the cancel controller for this request.
	 * @return the language bundle content.
	 * @throws Exception
	 *             {@inheritDoc}
	 */
	public String getNasInitMultipleLanguage(String lang, QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Sets the administrator user name and password during first-time setup. Both values go into
	 * the request query string.
	 */
	public CgiUnAuth.CgiResponse setNasInitAccount(String adminUser, String adminPassword,
			QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Sets the NAS server name during first-time setup.
	 */
	public CgiUnAuth.CgiResponse setNasInitServerName(String serverName, QtsHttpCancelController cancelController)
			throws Exception;

	/**
	 * Sends the automatic firmware update schedule. Each field of the data object becomes one
	 * query value of the request.
	 */
	public CgiUnAuth.CgiResponse setFirmwareUpdate(FirmwareUpdateData firwmareUpdateData,
			QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Sets the time zone and the time server to synchronize with.
	 * 
	 * @param timeZone
	 *            time zone
	 * @param timeServer
	 *            the location of time server
	 */
	public CgiUnAuth.CgiResponse setNasInitTimeInfo(int timeZone, String timeServer,
			QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Only use manual mode. Input parameter :
	 * 
	 * @param timeZone
	 *            time zone
	 * @param year
	 *            NAS system's year
	 * @param month
	 *            NAS system's month
	 * @param day
	 *            NAS system's day
	 * @param hour
	 *            NAS system's hour
	 * @param minute
	 *            NAS system's minute
	 * @param second
	 *            NAS system's second
	 */
	public CgiUnAuth.CgiResponse setNasInitTimeInfoManually(int timeZone, String year, String month, String day,
			String hour, String minute, String second, QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Switches the NAS network to DHCP during first-time setup. No address values are sent.
	 */
	public CgiUnAuth.CgiResponse enableNasInitDHCP(QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Fetches all setup values collected so far in one request.
	 */
	public GetNasInitAll getNasInitDataAll(QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Starts applying the collected setup values. Poll the apply and step status methods to follow
	 * progress.
	 */
	public CgiUnAuth.CgiResponse startNasInitQuickInstall(QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Reports the progress of the setup started by startNasInitQuickInstall.
	 */
	public NasInitApplyStatus getApplyStatus(QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Returns the current setup step status as raw text.
	 */
	public String getStepStatus(QtsHttpCancelController cancelController) throws Exception;

	// ======================================================================================================================

	/**
	 * Get WiFi interface list.
	 * 
	 * @param cancelController
	 *            the cancel controller for this request.
	 * @return the list of Wi-Fi interfaces
	 * @throws Exception
	 *             {@inheritDoc}
	 */
	public GetWifiInterfaceListResult getWifiInterfaceList(QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Get WiFi status.
	 * 
	 * @param ifname
	 *            the WiFi name, get a list from {@link #getWifiInterfaceList(QtsHttpCancelController)}
	 * @param cancelController
	 *            the cancel controller for this request.
	 * @return the WiFi configurations.
	 * @throws Exception
	 *             {@inheritDoc}
	 */
	public GetWifStatusResult getWifiStatus(String ifname, QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Get configs to connect to this WiFi SSID.
	 * 
	 * @param ssid
	 *            the SSID name
	 * @param ifname
	 *            the WiFi name
	 * @param cancelController
	 *            the cancel controller for this request.
	 * @return the WiFi authorization configuration.
	 * @throws Exception
	 *             {@inheritDoc}
	 */
	public CheckSsidAuthResult checkSsidAuth(String ssid, String ifname, QtsHttpCancelController cancelController)
			throws Exception;

	/**
	 * Upload WiFi cert.
	 * 
	 * @param ifname
	 *            the WiFi name
	 * @param certName
	 *            the cert name being uploaded
	 * @param certPath
	 *            the path of the cert file
	 * @param password
	 *            the password of cert
	 * @param cancelController
	 *            the cancel controller for this request.
	 * @return the result of this upload.
	 * @throws Exception
	 *             {@inheritDoc}
	 */
	public UploadWifiCertResult uploadWifiCert(String ifname, String certName, String certPath, String password,
			QtsHttpCancelController cancelController) throws Exception;

	/**
	 * Set WiFi configuration.
	 * 
	 * @param request
	 *            the WiFi configuration to set.
	 * @param cancelController
	 *            the cancel controller for this request.
	 * @return the result of setting the configuration.
	 * @throws Exception
	 *             {@inheritDoc}
	 */
	public SetWifiConfigResult setWifiConfig(SetWifiConfigRequest request, QtsHttpCancelController cancelController)
			throws Exception;

	// ========================================================================

	/**
	 * Firmware Update data.
	 * <p/>
	 * todo=set_auto_update&type=auto&h=2&m=0&week_day=1&d=0&v3_action_mode=0
	 */
	public class FirmwareUpdateData {
		/**
		 * Sent as v3_action_mode.
		 */
		public int actionMode; // (v3_action_mode) :
							   // 0:auto,
							   // 1:dowmload only
		public int day; // (d) : The day of update.
		/**
		 * Sent as h, paired with minute to give the time of day.
		 */
		public int hour; // (h) : The hour of update.
		/**
		 * Sent as m.
		 */
		public int minute; // (m) : The minute of update.
		/**
		 * Sent as type. The class comment's example sends it as the value auto.
		 */
		public int recurrence; // (type): The type of the date time.
		/**
		 * Sent as week_day. Counting starts at 0.
		 */
		public int weekDay; // (week_day): week day, start at 0
	}

}
