/*
 * Holds the URL templates for requests that need no login: account reset and password pages, the
 * first-run setup wizard, base paths and Wi-Fi setup. Each template starts at "://", so a scheme
 * has to be put in front before use. Its first two %s slots take the host and then the port, and
 * any further slots are filled in the order they appear.
 */
package com.zendavel.qdk.qtshttp.cgiunauth;

public class CgiUnAuthRequestConfig {
	/**
	 * After host and port, the user and pwd slots take the credentials to check. The
	 * write-permission template below adds a third slot for the account name.
	 */
	static final String COMMAND_RESET_GET_ADMINISTRATOR_ACCOUNT ="://%s:%s/cgi-bin/priv/privWizard.cgi?&wiz_func=reset_get_administrator_account&user=%s&pwd=%s";
	static final String COMMAND_GET_WRITE_PERMISSION            = "://%s:%s/cgi-bin/priv/privWizard.cgi?wiz_func=get_write_permission&user=%s&pwd=%s&username=%s";
	static final String COMMAND_RESET_EDIT_ADM_PWD              = "://%s:%s/cgi-bin/priv/privWizard.cgi?&&wiz_func=reset_edit_adm_pwd";
	static final String COMMAND_RESET_CREATE_ACCOUNT_DISABLE_ADMIN = "://%s:%s/cgi-bin/priv/privWizard.cgi?wiz_func=reset_create_account_disable_admin";

	/**
	 * Ends in "?" with no parameters, so any query fields have to be appended or sent another way.
	 */
	static final String COMMAND_CHANGE_PASSWORD                 = "://%s:%s/cgi-bin/change_password.cgi?";

	/**
	 * The third slot completes the file name, so a value X yields quickX.properties.
	 */
	static final String COMMAND_GET_NAS_INIT_MULTIPLE_LANGUAGE  = "://%s:%s/cgi-bin/quick/html/bundle/quick%s.properties";
	static final String COMMAND_GET_NAS_INIT_STEP_STATUS        = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_step_status";
	static final String COMMAND_GET_NAS_INIT_TERMS_OF_USE       = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_tou_html&lang=%s";
	/** Static terms of use HTML page. */
	static final String COMMAND_GET_NAS_INIT_TERMS_OF_USE_STATIC = "://%s:%s/v3_menu/statement/tou/%s.html";
	static final String COMMAND_SET_NAS_INIT_ACCOUNT            = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_password&administrator_user=%s&administrator_passwd=%s";
	static final String COMMAND_GET_NAS_INIT_DISK_LIST          = "://%s:%s/cgi-bin/quick/quick.cgi?todo=quick_storage_get_disk_list";
	static final String COMMAND_GET_NAS_INIT_DISK_INFO          = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_diskinfo";
	static final String COMMAND_SET_NAS_INIT_SERVER_NAME        = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_serverinfo&SERVER_NAME=%s";
	/**
	 * time_mode is fixed at 3 here and takes a named time server. The manual template below fixes
	 * it at 1 and takes date and time fields instead.
	 */
	static final String COMMAND_SET_NAS_INIT_TIME_INFO          = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_timeinfo&time_mode=3&TIMEZONE=%s&SPECIFIC_SERVER=%s";
	static final String COMMAND_SET_NAS_INIT_TIME_INFO_MANUALLY = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_timeinfo&time_mode=1&TIMEZONE=%s&YEAR=%s&MONTH=%s&DAY=%s&HOUR=%s&MINUTE=%s&SECOND=%s";
	static final String COMMAND_SET_NAS_INIT_DHCP               = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_networkinfo&LAN_USAGE=DHCP";
	/**
	 * The slots after the port follow FirmwareUpdateData as recurrence, hour, minute, weekDay, day
	 * and actionMode. For example, hour 2, minute 0 and weekDay 1 fill h=2&m=0&week_day=1.
	 */
	static final String COMMAND_SET_NAS_INIT_FIRMWARE_UPDATE    = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_auto_update&type=%s&h=%s&m=%s&week_day=%s&d=%s&v3_action_mode=%s";
	static final String COMMAND_GET_NAS_INIT_GET_ALL            = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_all";
	static final String COMMAND_SET_NAS_INIT_QUICK_INSTALL      = "://%s:%s/cgi-bin/quick/quick.cgi?todo=do_quick";
	static final String COMMAND_GET_NAS_INIT_APPLY_STATUS       = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_apply_status";

	/**
	 * Bare root and cgi-bin prefixes, with only host and port slots.
	 */
	static final String SYSTEM                                  = "://%s:%s/";
	static final String SYSTEM_BASE                             = "://%s:%s/cgi-bin/";
	static final String COMMAND_GET_CAN_NAS_INIT                = "://%s:%s/cgi-bin/QTS.cgi";

	// Wi-Fi
	/** Get list of WiFi interface names and associate status. */
	static final String COMMAND_GET_WIFI_INTERFACE_LIST = "://%s:%s/cgi-bin/quick/quick.cgi?func=wireless&todo=get_wifi_interface_list";
	/** Get status of a WiFi interface. */
	static final String COMMAND_GET_WIFI_STATUS         = "://%s:%s/cgi-bin/quick/quick.cgi?func=wireless&todo=get_wifi_status&ifname=%s";
	/** Get WiFi SSID config. */
	static final String COMMAND_CHECK_SSID_AUTH         = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_ssid_auth&func=wireless&ssid=%s&ifname=%s";
	/**
	 * Neither this template nor the next has a slot beyond host and port, so the certificate and
	 * the Wi-Fi config cannot travel in the URL.
	 */
	static final String COMMAND_UPLOAD_WIFI_CERT        = "://%s:%s/cgi-bin/quick/quick.cgi?func=wireless&todo=upload_wifi_cert";
	static final String COMMAND_SET_WIFI_CONFIG         = "://%s:%s/cgi-bin/quick/quick.cgi?func=wireless&todo=set_wifi_config";
}
