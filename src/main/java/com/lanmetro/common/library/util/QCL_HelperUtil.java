package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo;
import com.lanmetro.common.library.login.QCL_NASRelatedInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class QCL_HelperUtil {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_DATE_FORMAT = "yyyy/MM/dd HH:mm";

    public static String getApplicationName(Context context) {
        if (context == null) {
            return "";
        }
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        return label != null ? label.toString() : context.getPackageName();
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String getDateTimeNow() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    /** The date in the given pattern (null = "yyyy/MM/dd HH:mm"), in the device's time zone. */
    public static String translateDateToString(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern != null ? pattern : DISPLAY_DATE_FORMAT, Locale.getDefault()).format(date);
    }

    /** The device language, "en" or with the region "en-US". */
    public static String getLanguageString(boolean withRegion) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (withRegion && !TextUtils.isEmpty(locale.getCountry())) {
            return language + "-" + locale.getCountry();
        }
        return language;
    }

    /** Shows a toast on the main thread. */
    public static void toastMessage(final Context context, final String message, final int duration) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    /**
     * Downloads url into file (its folder is created). Returns true when the whole body was written;
     * a partial file is deleted. trustAllCertificates lets a self-signed HTTPS host through.
     */
    public static boolean getFileFromServer(Context context, QCL_File file, String url, boolean trustAllCertificates) {
        if (file == null || TextUtils.isEmpty(url)) {
            return false;
        }
        HttpURLConnection connection = null;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection && trustAllCertificates) {
                QCL_QNAPCommonResource.setConnectionInfo((HttpsURLConnection) connection, "", true, null);
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                done = true;
            } finally {
                out.close();
                in.close();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done && file.exists()) {
                file.delete();
            }
        }
        return done;
    }

    /**
     * When the NAS answered an http request with a redirect to its https port (3xx with an https Location),
     * returns that host and port; otherwise null.
     */
    public static QCL_RedirectInfo getRedirectAddress(HttpURLConnection connection, String requestUrl) {
        if (connection == null) {
            return null;
        }
        try {
            int code = connection.getResponseCode();
            if (code < 300 || code >= 400) {
                return null;
            }
            String location = connection.getHeaderField("Location");
            if (TextUtils.isEmpty(location)) {
                return null;
            }
            URL target = new URL(new URL(requestUrl), location);
            if (!"https".equalsIgnoreCase(target.getProtocol())) {
                return null;
            }
            int port = target.getPort() > 0 ? target.getPort() : target.getDefaultPort();
            return new QCL_RedirectInfo(target.getHost(), String.valueOf(port));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /** The package name the cloud link service knows this app by (from the vlink asset, else the app's own). */
    public static String getVlinkAppPackageName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            QCL_VlinkInfo info = QCL_VlinkInfoHelper.loadDataFromAsset(context);
            if (info != null && !TextUtils.isEmpty(info.mAppPackageName)) {
                return info.mAppPackageName;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return context.getPackageName();
    }

    /** True when the login did not yet give the NAS's cuid, firmware or model, so the system info must be asked for. */
    public static boolean needCallSysinfoReq(QCL_NASRelatedInfo info) {
        return info == null || TextUtils.isEmpty(info.getCuid()) || TextUtils.isEmpty(info.getFwVersion())
                || TextUtils.isEmpty(info.getModelname()) || TextUtils.isEmpty(info.getDisplayModelname());
    }
}
