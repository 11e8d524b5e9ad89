/*
 * Keeps the first-run flag in private shared preferences. isFirstTimeRunMode reads it and gives
 * true when the key was never written; setFirstTimeRunMode writes it asynchronously with apply().
 * A null context reads as false and writes nothing.
 */
package com.lanmetro.base.ui.activity.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The first-run flag: true until the tutorial has been gone through once (kept in the
 * preferences "QBU_TUTORIAL_PROPERTY" under "bFirstIn").
 */
public class QBU_Tutorial {
    public static final String PREFERENCE_TUTORIAL_NAME = "QBU_TUTORIAL_PROPERTY";
    public static final String PREFERENCE_TUTORIAL_KEY = "bFirstIn";

    public static boolean isFirstTimeRunMode(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_TUTORIAL_NAME, Context.MODE_PRIVATE);
        // The default of true makes a fresh install, or one whose app data was cleared, count as a
        // first run.
        return sp.getBoolean(PREFERENCE_TUTORIAL_KEY, true);
    }

    public static void setFirstTimeRunMode(Context context, boolean firstTime) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCE_TUTORIAL_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PREFERENCE_TUTORIAL_KEY, firstTime).apply();
    }
}
