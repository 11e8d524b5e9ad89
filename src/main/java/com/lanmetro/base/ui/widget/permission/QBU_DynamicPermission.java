/*
 * Maps the library's permission codes to system permissions and runs one request at a time.
 * checkPermission stores the codes and the denied-dialog settings, finds which system permissions
 * are still missing, and then either reports success at once, shows the tip first, or asks the
 * system with REQUEST_CODE. onRequestPermissionsResult reads that stored state again to decide
 * which codes were denied and whether to show the settings dialog before calling the callback.
 * Each checkPermission call replaces the stored state, so an answer that arrives after a newer
 * call is judged against the newer codes.
 */
package com.lanmetro.base.ui.widget.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Runtime permissions by code. checkPermission asks for what is missing (after a tip when one is
 * given and the system advises a rationale) and reports to the callback; the host activity hands
 * the system answer in through onRequestPermissionsResult (QBU_Toolbar does so for the object set
 * with setQbuDynamicPermission). A denial that the system will not ask again for offers the app's
 * settings page when a denied message is given.
 */
public class QBU_DynamicPermission {
    /**
     * Codes are this library's own identifiers, not system request codes; one code can stand for
     * two system permissions, one, or none.
     */
    public static final int PERMISSION_CAMERA = 130;
    public static final int PERMISSION_CONTACTS = 140;
    public static final int PERMISSION_STORAGE = 200;
    public static final int PERMISSION_POST_NOTIFICATIONS = 220;
    public static final int PERMISSION_READ_MEDIA_IMAGES = 230;
    public static final int PERMISSION_READ_MEDIA_VIDEO = 240;
    public static final int PERMISSION_READ_MEDIA_AUDIO = 250;

    /**
     * Every request from this class uses this one code; the answer is matched to the pending codes
     * stored on the object that receives it.
     */
    public static final int REQUEST_CODE = 0x5150;

    private final Activity mActivity;
    private final QBU_DynamicPermissionCallback mCallback;
    /**
     * Replaced by each checkPermission call and read back in onRequestPermissionsResult.
     */
    private ArrayList<Integer> mPendingCodes = new ArrayList<>();
    /**
     * Denied-dialog settings from the last checkPermission call; null when the caller gave none.
     */
    private String mDeniedTitle = null;
    private String mDeniedMessage = null;
    private String mDeniedPositiveText = null;
    private String mDeniedNegativeText = null;
    private DialogInterface.OnClickListener mDeniedPositiveListener = null;
    private DialogInterface.OnClickListener mDeniedNegativeListener = null;

    public QBU_DynamicPermission(Activity activity, QBU_DynamicPermissionCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /** The system permissions behind a code (none for a code this Android version does not need). */
    public static String[] getAndroidPermissions(int code) {
        // An empty array means there is nothing to ask, so callers count the code as granted:
        // STORAGE on SDK 33 or later, the media and notification codes below 33, and any unknown
        // code all pass.
        switch (code) {
            case PERMISSION_CAMERA:
                return new String[]{"android.permission.CAMERA"};
            case PERMISSION_CONTACTS:
                return new String[]{"android.permission.READ_CONTACTS"};
            case PERMISSION_STORAGE:
                if (Build.VERSION.SDK_INT >= 33) {
                    return new String[0];
                }
                return new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            case PERMISSION_POST_NOTIFICATIONS:
                return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.POST_NOTIFICATIONS"} : new String[0];
            case PERMISSION_READ_MEDIA_IMAGES:
                return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES"} : new String[0];
            case PERMISSION_READ_MEDIA_VIDEO:
                return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_VIDEO"} : new String[0];
            case PERMISSION_READ_MEDIA_AUDIO:
                return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_AUDIO"} : new String[0];
            default:
                return new String[0];
        }
    }

    /**
     * True only when every system permission of the code is granted, so a code with no permissions
     * is true; checks the activity passed in, not mActivity.
     */
    public boolean hasPermission(Activity activity, int code) {
        for (String permission : getAndroidPermissions(code)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an empty argument list.
     */
    public boolean hasPermissions(Activity activity, int... codes) {
        for (int code : codes) {
            if (!hasPermission(activity, code)) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions of the codes, without tips. */
    public void checkPermission(ArrayList<Integer> codes) {
        // With every tip and denied argument null, only the system prompt appears and no settings
        // dialog follows a final denial.
        checkPermission(codes, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Asks for one permission. tipMessage (with tipTitle) is shown before asking when the system
     * advises to explain; deniedMessage leads to the settings page after a final denial.
     */
    public void checkPermission(int code, String tipMessage, String tipTitle, String deniedMessage) {
        ArrayList<Integer> codes = new ArrayList<>();
        codes.add(code);
        // The argument order differs from this method's own: tipTitle goes before tipMessage, and
        // deniedMessage fills the sixth slot with no denied title.
        checkPermission(codes, tipTitle, tipMessage, null, null, deniedMessage, null, null, null, null);
    }

    /**
     * Asks for the permissions of the codes. The tip (title, message, button text) is shown first
     * when the system advises to explain. After a denial the system will not ask again for, the
     * denied dialog (title, message) offers the settings page (positive, default "Settings"
     * action) or to leave it (negative); listeners given replace those actions.
     */
    public void checkPermission(ArrayList<Integer> codes, String tipTitle, String tipMessage, String tipButtonText,
                                String deniedTitle, String deniedMessage, String deniedPositiveText, String deniedNegativeText,
                                DialogInterface.OnClickListener deniedPositiveListener,
                                DialogInterface.OnClickListener deniedNegativeListener) {
        // A fresh copy, so later changes to the caller's list do not affect the answer; null codes
        // leave it empty, which reports granted at once.
        mPendingCodes = new ArrayList<>();
        if (codes != null) {
            mPendingCodes.addAll(codes);
        }
        mDeniedTitle = deniedTitle;
        mDeniedMessage = deniedMessage;
        mDeniedPositiveText = deniedPositiveText;
        mDeniedNegativeText = deniedNegativeText;
        mDeniedPositiveListener = deniedPositiveListener;
        mDeniedNegativeListener = deniedNegativeListener;

        final String[] missing = getMissingPermissions(mPendingCodes);
        // Reported synchronously with no system request, so no onRequestPermissionsResult call
        // follows for this check.
        if (missing.length == 0) {
            if (mCallback != null) {
                mCallback.onPermissionsGranted();
            }
            return;
        }
        boolean needRationale = false;
        // The loop does not stop early; one permission the system advises to explain is enough to
        // show the tip.
        for (String permission : missing) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                needRationale = true;
            }
        }
        // The tip needs both the system's advice and a non-empty message; otherwise the request
        // goes straight to the system.
        if (needRationale && !TextUtils.isEmpty(tipMessage)) {
            // The tip cannot be cancelled, so its button, which always sends the request, is the
            // only way out.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setMessage(tipMessage)
                    .setCancelable(false)
                    .setPositiveButton(tipButtonText != null ? tipButtonText : mActivity.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(mActivity, missing, REQUEST_CODE);
                                }
                            });
            if (!TextUtils.isEmpty(tipTitle)) {
                builder.setTitle(tipTitle);
            }
            builder.show();
        } else {
            ActivityCompat.requestPermissions(mActivity, missing, REQUEST_CODE);
        }
    }

    private String[] getMissingPermissions(List<Integer> codes) {
        // The LinkedHashSet keeps the order of the codes and drops repeats, e.g. STORAGE passed
        // twice below SDK 33 yields two entries, not four.
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (int code : codes) {
            for (String permission : getAndroidPermissions(code)) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    /** The system answer; returns false when the request was not one of this object's. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes belong to the caller, which can try its own handlers on false.
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // The permissions and grantResults arrays are not read; the grant state is queried again
        // per pending code, so a code is denied when any of its permissions is still missing, e.g.
        // STORAGE with READ granted and WRITE refused.
        ArrayList<Integer> denied = new ArrayList<>();
        boolean permanentlyDenied = false;
        for (int code : mPendingCodes) {
            for (String permission : getAndroidPermissions(code)) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    // A code with two refused permissions is listed once.
                    if (!denied.contains(code)) {
                        denied.add(code);
                    }
                    // A refused permission for which the system advises no explanation marks the
                    // denial as final.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                        permanentlyDenied = true;
                    }
                }
            }
        }
        if (denied.isEmpty()) {
            if (mCallback != null) {
                mCallback.onPermissionsGranted();
            }
            return true;
        }
        // The dialog is only shown, not waited for: onPermissionsDenied runs right after it
        // appears.
        if (permanentlyDenied && !TextUtils.isEmpty(mDeniedMessage)) {
            showDeniedDialog();
        }
        if (mCallback != null) {
            mCallback.onPermissionsDenied(denied);
        }
        return true;
    }

    /**
     * Builds the settings dialog from the stored denied fields; a given positive listener replaces
     * the settings action entirely, and a null negative listener leaves the button to only dismiss
     * the dialog. Exceptions while building or showing are logged and swallowed.
     */
    private void showDeniedDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setMessage(mDeniedMessage)
                    .setPositiveButton(mDeniedPositiveText != null ? mDeniedPositiveText : mActivity.getString(com.lanmetro.base.ui.R.string.qbu_settings),
                            mDeniedPositiveListener != null ? mDeniedPositiveListener : new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The "package" URI with this app's package name opens this
                                    // app's own details page in system settings.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", mActivity.getPackageName(), null));
                                    // A failing start is logged, and the dialog is already
                                    // closing.
                                    try {
                                        mActivity.startActivity(intent);
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                }
                            })
                    .setNegativeButton(mDeniedNegativeText != null ? mDeniedNegativeText : mActivity.getString(android.R.string.cancel),
                            mDeniedNegativeListener);
            if (!TextUtils.isEmpty(mDeniedTitle)) {
                builder.setTitle(mDeniedTitle);
            }
            builder.show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
