/*
 * Saves, loads and clears one set of server login details in a private shared-preferences file, so
 * only the most recently written server is kept. Writing copies values from a QCL_Server, turning
 * the port into an int and each "1" flag into a boolean. Reading returns a ContentValues keyed by
 * the same KEY_ constants, with a default for any unset value.
 */
package com.zendavel.qmail.serverlogin;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanmetro.common.library.datastruct.QCL_Server;

public class LoginServerInfo {
	public static final String KEY_ID = "id";
	public static final String KEY_SERVERNAME = "name";
	public static final String KEY_SERVERHOSTIP = "hostip";
	public static final String KEY_SERVERINTERNETIP = "internetip";
	public static final String KEY_SERVERPORT = "port";
	public static final String KEY_LOGINID = "login_id";
	public static final String KEY_LOGINPASSWORD = "login_password";
	public static final String KEY_REMEMBERPASSWORD = "remember_password";
	public static final String KEY_SSLLOGIN = "ssl_login";

	private static final String SHAREDPREFERENCENAME = "loginserver_info";

	public static void writeLoginServerInfo(Context conext , QCL_Server server){
		SharedPreferences abc = conext.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = abc.edit();
		Log.i("setting null", "result:" +( editor==null));
		// The port must parse as an int and both flag getters must be non-null, or this chain
		// throws before commit() and nothing is stored; commit() writes synchronously.
		editor.putString(KEY_ID, server.getUniqueID())
				.putString(KEY_SERVERNAME, server.getName())
				.putString(KEY_SERVERHOSTIP, server.getHost())
				.putString(KEY_SERVERINTERNETIP, server.getExternalIP())
				.putInt(KEY_SERVERPORT, Integer.parseInt(server.getPort()))
				.putString(KEY_LOGINID, server.getUsername())
				.putString(KEY_LOGINPASSWORD, server.getPassword())
				.putBoolean(KEY_REMEMBERPASSWORD, server.getDoRememberPassword().equals("1"))
				.putBoolean(KEY_SSLLOGIN, server.getSSL().equals("1"))
				.commit();

	}

	public static ContentValues readLoginServerInfo(Context conext){
		SharedPreferences abc = conext.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE);
		ContentValues qcpServer = new ContentValues();
		qcpServer.put(KEY_ID, abc.getString(KEY_ID, ""));
		qcpServer.put(KEY_SERVERNAME, abc.getString(KEY_SERVERNAME, ""));
		qcpServer.put(KEY_SERVERHOSTIP, abc.getString(KEY_SERVERHOSTIP, ""));
		qcpServer.put(KEY_SERVERINTERNETIP, abc.getString(KEY_SERVERINTERNETIP, ""));
		// Unset values fall back to empty strings, port 8080, remember-password true and SSL
		// false, so an empty or reset store still yields every key.
		qcpServer.put(KEY_SERVERPORT, abc.getInt(KEY_SERVERPORT, 8080));
		qcpServer.put(KEY_LOGINID, abc.getString(KEY_LOGINID, ""));
		qcpServer.put(KEY_LOGINPASSWORD, abc.getString(KEY_LOGINPASSWORD, ""));
		qcpServer.put(KEY_REMEMBERPASSWORD, abc.getBoolean(KEY_REMEMBERPASSWORD, true));
		qcpServer.put(KEY_SSLLOGIN, abc.getBoolean(KEY_SSLLOGIN, false));

		return qcpServer;
	}

	public static void resetLoginServerInfo(Context context){
		SharedPreferences ref = context.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = ref.edit();
		// Clearing removes every key, so the next read returns only the defaults.
		editor.clear().commit();
	}
}
