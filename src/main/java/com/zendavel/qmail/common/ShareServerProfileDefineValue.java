/*
 * Names the preferences store and key used for profile sync, plus status codes 0 to 4 that mark
 * how a profile changed.
 */
package com.zendavel.qmail.common;

public class ShareServerProfileDefineValue {
	public static final String PREFERENCES_NAME					= "share_server_profile_preferences";
	public static final String PREFERENCES_SHARE_SERVER_PROFILE_SYNC = "share_server_profile_sync";
	
	public static int STATUS_UNKNOW = 0;
	public static int STATUS_ADD = 1;
	public static int STATUS_DELETE = 2;
	public static int STATUS_UPDATE = 3;
	public static int STATUS_CONFLICT = 4;
}
