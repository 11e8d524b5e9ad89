package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The region the cloud services are reached in (global or China). The user's choice is kept in the
 * preferences "qcl_region" / "in_china"; before any choice the SIM's (else the locale's) country decides.
 */
public class QCL_RegionUtil {

    public static final String PREFERENCES_NAME = "qcl_region";
    public static final String KEY_IN_CHINA = "in_china";

    public static boolean isInChina(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp.contains(KEY_IN_CHINA)) {
            return sp.getBoolean(KEY_IN_CHINA, false);
        }
        String country = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimCountryIso() != null) {
                country = tm.getSimCountryIso();
            }
        } catch (Exception e) {
            country = "";
        }
        if (country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return "cn".equalsIgnoreCase(country);
    }

    public static void setInChina(Context context, boolean inChina) {
        if (context != null) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_IN_CHINA, inChina).apply();
        }
    }
}
