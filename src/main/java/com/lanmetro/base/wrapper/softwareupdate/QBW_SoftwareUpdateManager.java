/*
 * Looks up the latest version of the running app from a JSON service and offers the download.
 * checkSoftwareUpdate does the blocking HTTP request and stores the status, the latest version and
 * the download address in static volatile fields that the other methods read.
 * getSoftwareUpdateStatus runs that check on a new thread; after setAppInitLaunch, it also shows a
 * dialog on the main looper when an update is found. openUpdatePage uses the stored address, so it
 * reflects the last check that read one.
 */
package com.lanmetro.base.wrapper.softwareupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update service for the latest version of this app ({"version": "...", "url": "..."}
 * at the update address, a setting in preferences "qbw_software_update"/"update_url", with "%s"
 * standing for the package name) and offers the update.
 */
public class QBW_SoftwareUpdateManager {

    /**
     * Status values kept in sStatus, which callers compare against.
     */
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_CHECKING = 1;
    public static final int STATUS_UP_TO_DATE = 2;
    public static final int STATUS_UPDATE_AVAILABLE = 3;

    public static final String PREFERENCES_NAME = "qbw_software_update";
    public static final String KEY_UPDATE_URL = "update_url";
    /**
     * Used when the preference holds no address; %s is filled with the package name.
     */
    private static final String DEFAULT_UPDATE_URL = "https://update.zendavel.com/mobile/%s/latest.json";
    /**
     * Serves as both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * These fields are shared across threads, hence volatile; each holds the outcome of the latest
     * check.
     */
    private static volatile int sStatus = STATUS_UNKNOWN;
    private static volatile String sLatestVersion = "";
    private static volatile String sDownloadUrl = "";
    private static volatile boolean sAppInitLaunch = false;

    /** The next check runs for the app start: an update found is offered at once. */
    public static void setAppInitLaunch() {
        sAppInitLaunch = true;
    }

    /**
     * Starts a check in the background and returns the status known now (STATUS_CHECKING while
     * it runs). At the app start an available update is offered in a dialog on the context.
     *
     * @param currentVersion the version to compare with; "" for this app's installed version
     */
    public static int getSoftwareUpdateStatus(final Context context, final String currentVersion) {
        // Without a context, or while a check runs, no new thread starts and the current status is
        // returned.
        if (context == null || sStatus == STATUS_CHECKING) {
            return sStatus;
        }
        // Set before the thread starts, so a second call in the meantime returns early.
        sStatus = STATUS_CHECKING;
        new Thread() {
            @Override
            public void run() {
                int status = checkSoftwareUpdate(context, currentVersion);
                // The flag is cleared when the first check finishes, so the dialog is offered at
                // most once per setAppInitLaunch.
                boolean offer = sAppInitLaunch && status == STATUS_UPDATE_AVAILABLE;
                sAppInitLaunch = false;
                // The dialog needs an Activity to host it; with any other context the result is
                // only stored.
                if (offer && context instanceof Activity) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog((Activity) context);
                        }
                    });
                }
            }
        }.start();
        // Read after the thread is started, so this is normally STATUS_CHECKING.
        return sStatus;
    }

    /** Asks the update service now (blocking); returns the status and keeps the latest version. */
    public static int checkSoftwareUpdate(Context context, String currentVersion) {
        sStatus = STATUS_CHECKING;
        String current = TextUtils.isEmpty(currentVersion) ? getInstalledVersion(context) : currentVersion;
        // For example, with package "com.example.app" the %s in the address becomes
        // "com.example.app".
        String url = String.format(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_UPDATE_URL, DEFAULT_UPDATE_URL), context.getPackageName());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any response other than 200 counts as a failure, and the stored version and address
            // stay as they were.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                sStatus = STATUS_FAILED;
                return sStatus;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            JSONObject json = new JSONObject(body.toString());
            sLatestVersion = json.optString("version", "");
            sDownloadUrl = json.optString("url", "");
            // Missing keys read as "", so a reply without "version" ends as up to date. A positive
            // compareAPPversion(current, latest) is what marks an update.
            sStatus = !sLatestVersion.isEmpty() && QCL_FirmwareParserUtil.compareAPPversion(current, sLatestVersion) > 0
                    ? STATUS_UPDATE_AVAILABLE : STATUS_UP_TO_DATE;
        } catch (Exception e) {
            // Network, JSON and format errors all end as STATUS_FAILED.
            DebugLog.log("software update check failed: " + e);
            sStatus = STATUS_FAILED;
        } finally {
            // Disconnects on every path, including the early return.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sStatus;
    }

    public static String getLatestVersion() {
        return sLatestVersion;
    }

    public static String getInstalledVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Both a null versionName and an unknown package give "".
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Opens the update: the download address the service gave, else the app's store page. */
    public static void openUpdatePage(Context context) {
        String url = !TextUtils.isEmpty(sDownloadUrl) ? sDownloadUrl : "market://details?id=" + context.getPackageName();
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, such as the
            // application context.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // When no app can handle the address, nothing opens and only the log records it.
            DebugLog.log(e);
        }
    }

    private static void showUpdateDialog(final Activity activity) {
        // A finishing activity cannot host the dialog, so it is skipped.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.qbw_update_available, sLatestVersion))
                .setPositiveButton(R.string.qbw_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUpdatePage(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
