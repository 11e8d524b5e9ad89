/*
 * Reads and writes the portal's values in one private SharedPreferences file. Every string getter
 * returns "" for a key never written, and every string setter stores "" in place of null, so
 * readers never see null. Writes use apply, which updates the in-memory copy at once and saves to
 * disk in the background. Only the sent email, the country and language keys and the log-flow flag
 * can be written here; the account fields are only read.
 */
package com.lanmetro.customerportallibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the customer portal keeps on the device (private preferences): the cloud account it
 * files cases for (id, names, email, access token), the email last used for a case, the chosen
 * country and language keys, and whether the log flow has run once.
 */
public class QCP_QIDInfoStroageUtil {
    private static final String PREFERENCES_NAME = "qcp_qid_info";
    private static final String KEY_USER_ID = "qcp_user_id";
    private static final String KEY_DISPLAY_NAME = "qcp_display_name";
    private static final String KEY_LAST_NAME = "qcp_last_name";
    private static final String KEY_QID_EMAIL = "qcp_qid_email";
    private static final String KEY_ACCESS_TOKEN = "qcp_access_token";
    private static final String KEY_SENT_EMAIL = "qcp_sent_email";
    private static final String KEY_COUNTRY = "qcp_country_key";
    private static final String KEY_LANGUAGE = "qcp_language_key";
    private static final String KEY_LOG_NEW_FLOW_DONE = "qcp_log_new_flow_done";

    /**
     * Fetched on each call; Android keeps one instance per file name per process, so all these
     * methods share the same values.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    private static void putString(Context context, String key, String value) {
        // apply returns at once, and a read right after it in the same process already sees the
        // new value.
        getPreferences(context).edit().putString(key, value != null ? value : "").apply();
    }

    public static String getQCPUserId(Context context) {
        return getString(context, KEY_USER_ID);
    }

    public static String getQCPDisplayName(Context context) {
        return getString(context, KEY_DISPLAY_NAME);
    }

    public static String getQCPLastName(Context context) {
        return getString(context, KEY_LAST_NAME);
    }

    public static String getQCPQidEmail(Context context) {
        return getString(context, KEY_QID_EMAIL);
    }

    public static String getQCPAccessToken(Context context) {
        return getString(context, KEY_ACCESS_TOKEN);
    }

    public static String getQCPSentEmail(Context context) {
        return getString(context, KEY_SENT_EMAIL);
    }

    public static void setQCPSentEmail(Context context, String email) {
        putString(context, KEY_SENT_EMAIL, email);
    }

    public static String getCountryKey(Context context) {
        return getString(context, KEY_COUNTRY);
    }

    public static void setCountryKey(Context context, String countryKey) {
        putString(context, KEY_COUNTRY, countryKey);
    }

    public static String getLanguageKey(Context context) {
        return getString(context, KEY_LANGUAGE);
    }

    public static void setLanguageKey(Context context, String languageKey) {
        putString(context, KEY_LANGUAGE, languageKey);
    }

    /** Marks the log flow as done once (a case was filed). */
    public static void setAlreadyEnableLogNewFlow(Context context) {
        // This class only ever sets the flag to true and has no call that resets it.
        getPreferences(context).edit().putBoolean(KEY_LOG_NEW_FLOW_DONE, true).apply();
    }

    public static boolean isFirstTimeEnableLogNewFlow(Context context) {
        // True until setAlreadyEnableLogNewFlow has run, because the flag defaults to false when
        // never written.
        return !getPreferences(context).getBoolean(KEY_LOG_NEW_FLOW_DONE, false);
    }
}
