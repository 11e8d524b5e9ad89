/*
 * Drives a settings screen that is hosted by either MainNavigationDrawerActivity or
 * SettingsWithCommActivity. It loads stored preferences into switches and labels, sends every row
 * click through one dispatcher to a handler for that setting, and writes changes back to
 * SharedPreferences and to static SystemConfig fields. Storage limits for the download folder and
 * the mail cache are picked from a chooser and then checked on a background thread, which can open
 * an out-of-space dialog whose OK button stores a limit that fits. Push notification pairing goes
 * through QmailServiceManager and three listeners that update the label, the stored server record
 * and dialogs. QID accounts are listed from a local database, their avatars are fetched on a
 * worker thread, and sign-out runs off the UI thread before the list is rebuilt.
 */
package com.zendavel.qmail.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.helpdesk.QHL_CustomerPortal;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.downloadfoldermanager.FileSizeConvert;
import com.zendavel.qmail.main.IQmailServiceListener;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.main.QmailServiceManager;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.io.File;
import java.util.ArrayList;

import org.openintents.filemanager.util.CommonUtils;

/**
 * Keeps view references, the host activity, worker threads and the last push status in fields, so
 * that click handlers, listeners and threads started from init and onResume can reach them later.
 * onCreate sets mActivity and mPreferences, and code throughout the class reads them without a
 * null check.
 */
public class SettingsFragment extends QBU_BaseFragment {
    private SharedPreferences mPreferences;
    private TextView mMailSyncDays;
    private TextView mLocalFolderSize;
    private TextView mMailCacheSize;
    private View mRootView = null;
    private SwitchCompat mCheckBoxAutoLogin;
    private SwitchCompat mCheckBoxWifiOnly;
    private SwitchCompat mCheckBoxShareLinkSSL;
    /**
     * Written by the sizing thread each time the download folder is measured, so it holds the path
     * that was measured last.
     */
    private String mCurrentDownloadFolderPath = "";
    private Activity mActivity;
    /**
     * Handle to the most recent download folder check thread. A new check starts only when this is
     * null or the old thread has finished, so two checks never run at the same time.
     */
    private Thread mCheckFolderSizeThread = null;
    /**
     * Same single-runner rule as the download folder check, for the mail cache check.
     */
    private Thread mCheckCacheSizeThread = null;
    private String mCurrentCachePath = "";
    /**
     * Pairing progress dialog. It is created when a pairing listener reports progress 0 and
     * dismissed when a listener reports 100. The create listener and the set listener share this
     * one field.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Container that holds one row per signed-in QID account, followed by the sign-in row.
     * updateQidAccountUI rebuilds it.
     */
    LinearLayout manageQIDUI = null;
    /**
     * Sign-in row, inflated once and reused. Each rebuild detaches it and adds it back, so it
     * stays below the account rows.
     */
    View signinQID = null;
    /**
     * Pairs each account id with the row view added to manageQIDUI. The next rebuild uses these
     * pairs to remove exactly those views before it adds new ones.
     */
    private ArrayList<QID_AccountViewInfo> mQIDAccountListMap = new ArrayList<>();
    private androidx.appcompat.app.AlertDialog mQidSignoutDialog = null;
    /**
     * Holds the latest sign-out thread. A new sign-out replaces the reference without waiting for
     * an earlier thread to finish.
     */
    private Thread mSignoutQidThread = null;
    private VlinkController1_1 mVlinkController = null;
    /**
     * Waiting-dialog handler from QBU_DialogManagerV2. The code sends message 1 before a long
     * operation starts and message 2 when its result arrives.
     */
    private Handler mProgressHandler = null;
    /**
     * Push notification status label. onResume looks it up before it sends the pair query, because
     * the query listener writes on or off into it and the row click reads that text back.
     */
    private TextView textViewNotification = null;
    /**
     * Last status string returned by the pair query, such as enabled, disabled or deleted. The row
     * click checks for disabled to choose between re-enabling the pairing and creating a new one.
     * Until the first answer arrives it holds the empty string, which leads to the new-pairing
     * branch.
     */
    private String pnStatus = "";
    /**
     * Server record of the host activity. init reads it and the query listener refreshes it; it
     * supplies the customer portal details and the unpair-status check.
     */
    QCL_Server mQclServer = null;
    /**
     * Argument key that onResume reads. The push notification row is wired up and shown only when
     * this boolean argument is true.
     */
    public static final String FROM_LOGINING="from_logining";
    /**
     * Request codes passed to the host activity's startActivityForResult. Because the activity
     * method is called, the results arrive in that activity's onActivityResult and not in this
     * fragment.
     */
    public static final int REQUEST_CODE_QID_LOGIN = 16;
    public static final int REQUEST_CODE_QID_LOGOUT = 18;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.activity_settings;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    /**
     * Builds the screen from the inflated layout and needs onCreate to have set mActivity and
     * mPreferences first. It shows the up arrow on SettingsWithCommActivity, and on
     * MainNavigationDrawerActivity only outside landscape. It then copies the host's server record
     * into mQclServer for later use by the customer portal.
     */
    @Override
    protected boolean init(ViewGroup viewGroup) {
        mRootView = viewGroup;

        if (mActivity != null) {
            if (mActivity instanceof SettingsWithCommActivity) {
                ((SettingsWithCommActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else if (mActivity instanceof MainNavigationDrawerActivity) {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    ((MainNavigationDrawerActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
            if (mActivity instanceof MainNavigationDrawerActivity) {
                mQclServer = ((MainNavigationDrawerActivity) mActivity).getServer();
            } else if (mActivity instanceof SettingsWithCommActivity) {
                mQclServer = ((SettingsWithCommActivity) mActivity).getServer();
            }
        }

        mLocalFolderSize = (TextView) mRootView.findViewById(R.id.textView_LocalFolderSize);



        // The controller is created once and kept. signoutQidAccount also creates it on demand if
        // it is still null.
        if (mVlinkController == null) {
            mVlinkController = new VlinkController1_1(mActivity);
        }

        mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, "", false, null);
        manageQIDUI = (LinearLayout) viewGroup.findViewById(R.id.manage_qid);
        mMailCacheSize = (TextView) viewGroup.findViewById(R.id.textView_LocalCacheSize);
        mMailSyncDays = (TextView) viewGroup.findViewById(R.id.textView_days_of_sync);
        mCheckBoxAutoLogin = (SwitchCompat) viewGroup.findViewById(R.id.checkBox_AutoLogin);
        // Reloads the static flag from preferences so that the switch and the flag used by the
        // toggle handler start out equal. An absent key counts as off.
        SystemConfig.AUTO_LOGIN = mPreferences.getBoolean("auto_login", false);
        mCheckBoxAutoLogin.setChecked(SystemConfig.AUTO_LOGIN);


        mCheckBoxWifiOnly = (SwitchCompat) viewGroup.findViewById(R.id.checkBox_WifiOnly);
        // The Wi-Fi-only flag follows the same pattern: the static flag is reloaded from
        // preferences and defaults to off when the key is absent.
        SystemConfig.WIFI_ONLY = mPreferences.getBoolean("wifi_only", false);
        mCheckBoxWifiOnly.setChecked(SystemConfig.WIFI_ONLY);

        mCheckBoxShareLinkSSL = (SwitchCompat) viewGroup.findViewById(R.id.checkBox_SSL);
        // Share link SSL has no SystemConfig copy and defaults to on when the key is absent. Its
        // toggle reads and writes the preference directly.
        boolean sslsettings = mPreferences.getBoolean("sharelink_ssl", true);
        mCheckBoxShareLinkSSL.setChecked(sslsettings);
        // Starts the avatar download thread, which rebuilds the account list through
        // updateQIDUIHandler when it finishes. The list is then built immediately from whatever
        // icons are already on disk, so the screen does not wait for downloads.
        getQidIconThread();
        updateQidAccountUI();

        // Every row shares one dispatcher keyed on view id. An id that is missing from the layout
        // is skipped by the null check instead of failing.
        int[] viewList = {R.id.signin_qid, R.id.folder_size, R.id.autoLogin,
                R.id.region_setting, R.id.wifiOnly, R.id.mail_cache_size, R.id.days_of_mail_sync, R.id.sharelinkSSL};

        for (int id : viewList) {
            View view = viewGroup.findViewById(id);
            if (view != null) view.setOnClickListener(this.listItemClickEvent);
        }

        ((LinearLayout) mRootView.findViewById(R.id.DevelopLayout)).setVisibility((LogReporter.isShowLogReportUI(getContext())) ? View.VISIBLE : View.GONE);

        // Tapping the developer section title pushes a QBU_DevelopFragment into the host's main
        // container and hands it a customer portal callback.
        TextView mDevelopTitle = mRootView.findViewById(R.id.tv_DEVELOPER_SECTION);
        mDevelopTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity fragActivity = getActivity();
                QBU_DevelopFragment.OnCustomerPortal customerPortal = new QBU_DevelopFragment.OnCustomerPortal() {
                    @Override
                    public void onStart() {
                        // The NAS details are filled in only when a server record is known.
                        // Without one, the portal starts with none of those fields set.
                        QHL_CustomerPortal customerPortal = new QHL_CustomerPortal(2);
                        if (null != mQclServer) {
                            customerPortal.setFirmware(mQclServer.getFWversion());
                            customerPortal.setNasModel(mQclServer.getModelName());
                            customerPortal.setNasDisplay(mQclServer.getDisplayModelName());
                            customerPortal.setStationName(getResources().getString(R.string.station_name));
                            customerPortal.setStationVersion(getStationVersion());
                        }
                        customerPortal.start(mActivity);
                    }
                };

                // Hosts of any other type get no developer screen from this tap.
                if (fragActivity instanceof SettingsWithCommActivity) {
                    QBU_DevelopFragment devFrag = new QBU_DevelopFragment();
                    devFrag.enableCustomerPortal(customerPortal);
                    ((SettingsWithCommActivity) fragActivity).addFragmentToMainContainer(devFrag, true);
                } else if (fragActivity instanceof MainNavigationDrawerActivity) {
                    QBU_DevelopFragment devFrag = new QBU_DevelopFragment();
                    devFrag.enableCustomerPortal(customerPortal);
                    ((MainNavigationDrawerActivity) fragActivity).addFragmentToMainContainer(devFrag, true);
                }
            }
        });

        // setValues runs last, so the labels it fills have already been looked up above.
        setValues();
        return true;
    }
    /**
     * Asks the host activity for its station version. It returns the empty string for any other
     * kind of host or when the call throws, so callers never get null from this method itself.
     */
    public String getStationVersion() {
        Activity fragActivity = getActivity();
        try {
            if (fragActivity instanceof SettingsWithCommActivity) {
                return  ((SettingsWithCommActivity) fragActivity).getStationVersion();
            } else if (fragActivity instanceof MainNavigationDrawerActivity) {
                return  ((MainNavigationDrawerActivity) fragActivity).getStationVersion();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
    /**
     * Shows the download folder size only when the host implements QBU_Toolbar. On API 30 and
     * above it measures at once. Below that it first asks for storage permission and measures only
     * if permission is granted, so a refusal leaves the label unchanged.
     */
    private void showDownloadFolderSize() {
        if(mActivity instanceof QBU_Toolbar){
            if(android.os.Build.VERSION.SDK_INT >= 30){
                calculateAndShowDownloadFolderSize();
            }else{
                CommonResource.checkStoragePermission(mActivity, (granted)->{
                    if(granted){
                        calculateAndShowDownloadFolderSize();
                    }
                });
            }
        }
    }

    /**
     * Measures the download folder on a new thread. isAdded and mActivity are checked again before
     * each UI post, because the fragment may be detached while the folder is walked. The label
     * first shows the preparing text and then the limit, a slash, the used label and the measured
     * size. For example, a 1 GB limit with 250 MB of files gives 1 GB/ followed by the used label
     * and 250 MB.
     */
    private void calculateAndShowDownloadFolderSize() {
        new Thread(()->{
            if(!isAdded() || mActivity == null){
                return;
            }
            // The path is resolved again on every call, so a changed download folder setting is
            // picked up without restarting the screen.
            mCurrentDownloadFolderPath = CommonResource.getDownloadFolder(mActivity);

            try {
                if(isAdded() && mActivity != null){
                    mActivity.runOnUiThread(()->{
                        if(isAdded() && mLocalFolderSize != null) mLocalFolderSize.setText(getString(R.string.preparing));
                    });
                    QCL_File downloasDir = new QCL_File(mActivity, mCurrentDownloadFolderPath);
                    // The used size comes from adding up the file list under the folder, and is
                    // then turned into a readable unit string.
                    String usedFolderSize = QCL_FileSizeConvert.convertToStringRepresentation(mActivity, FileSizeConvert.getFileListSize(downloasDir));
                    String limitFolderSizeWithUsedSize = CommonResource.getDownloadFolderLimitedValueString(mActivity) + "/" + getString(R.string.used) + " " + usedFolderSize;
                    if(isAdded() && mActivity != null){
                        mActivity.runOnUiThread(()->{
                            if(isAdded() && mLocalFolderSize != null) mLocalFolderSize.setText(limitFolderSizeWithUsedSize);
                        });
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }).start();
    }

    /**
     * Shows the cache limit on a new thread: first the preparing text, then the limit string from
     * CommonResource. Unlike the download folder label, no used size is added.
     */
    private void showCacheSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCurrentCachePath = FileListManagerUtil.getCachePath(mActivity);
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) mMailCacheSize.setText(getString(R.string.preparing));
                        }
                    });
                    new File(mCurrentCachePath);
                    String limitFolderSizeWithUsedSize = CommonResource.getCacheLimitedValueString(mActivity);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMailCacheSize.setText(limitFolderSizeWithUsedSize);
                        }
                    });
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }).start();
    }

    /**
     * Stores a new cache limit index and copies its size into SystemConfig.CACHE_LIMIT_SIZE. It
     * then starts the background check and passes the old index, so that an out-of-space dialog
     * can fall back from it. selection must be a valid index into LIMIT_FOLDER_SIZE.
     */
    private void checkCacheSize(int selection) {
        int previousSelection = CommonResource.getCacheLimitedValue(mActivity);
        CommonResource.setCacheLimitedValue(mActivity, selection);
        SystemConfig.CACHE_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[selection];
        startCheckCacheAvailableSizeThread(previousSelection);
    }

    /**
     * The previous index is read before the new one is stored, because the check thread needs the
     * old value to choose a fallback. The new index is then copied as a size into
     * SystemConfig.FOLDER_LIMIT_SIZE.
     */
    private void checkDownloadFolderSelectedSize(int selection) {
        int downloadFolderLimitIndex = CommonResource.getDownloadFolderLimitedValue(mActivity);
        CommonResource.setDownloadFolderLimitedValue(mActivity, selection);
        SystemConfig.FOLDER_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[selection];
        startCheckDownloadFolderAvailableSizeThread(downloadFolderLimitIndex);
    }

    /**
     * Starts the download folder check unless one is still running; in that case this call starts
     * nothing, although the caller has already stored the new limit. If
     * checkDownloadFolderAvailableSize returns 1, the out-of-space dialog opens on the UI thread
     * with the previous index. The size label is refreshed in either case.
     */
    private void startCheckDownloadFolderAvailableSizeThread(final int previousSelection) {
        if (mCheckFolderSizeThread == null || !mCheckFolderSizeThread.isAlive()) {
            mCheckFolderSizeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (CommonResource.checkDownloadFolderAvailableSize(mActivity, 0) == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.warning), mActivity.getString(R.string.out_of_space), R.string.confirm, new OutOfSpaceClickPositiveButtonListener(previousSelection));
                            }
                        });
                    }
                    showDownloadFolderSize();
                }
            });
            mCheckFolderSizeThread.start();
        }
    }

    /**
     * Cache version of the same check. A result of 1 from checkCacheAvailableSize opens the
     * out-of-space dialog with the cache fallback listener, and the cache label is refreshed
     * afterwards in either case.
     */
    private void startCheckCacheAvailableSizeThread(final int previousSelection) {
        if (mCheckCacheSizeThread == null || !mCheckCacheSizeThread.isAlive()) {
            mCheckCacheSizeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (CommonResource.checkCacheAvailableSize(mActivity, 0) == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.warning), mActivity.getString(R.string.out_of_space), R.string.confirm, new cacheOutOfSpaceClickPositiveButtonListener(previousSelection));
                            }
                        });
                    }
                    showCacheSize();
                }
            });
            mCheckCacheSizeThread.start();
        }
    }

    @Override
    public void onStart() {
        // Refreshes the download folder size each time the fragment becomes visible, so space
        // freed elsewhere shows up when the user returns.
        super.onStart();
        showDownloadFolderSize();
    }

    /**
     * Recomputes the parts of the screen that depend on the host's current server and station
     * version: the share link group, the push notification row and the developer section, then the
     * region label. Any exception in the first block hides the push notification row. Region
     * errors are caught separately, so a failure in one block does not skip the other.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume called!!");
        try {
            String STATION_VER = "";
            QCL_Server server = null;

            if (mActivity instanceof MainNavigationDrawerActivity) {
                server = ((MainNavigationDrawerActivity) mActivity).getServer();
                STATION_VER = ((MainNavigationDrawerActivity) this.mActivity).getStationVersion();
            } else if (mActivity instanceof SettingsWithCommActivity) {
                server = ((SettingsWithCommActivity) mActivity).getServer();
                STATION_VER = ((SettingsWithCommActivity) this.mActivity).getStationVersion();
            }
            if (STATION_VER != null) {
                DebugLog.log("0515 appVersion: " + STATION_VER);
            }
            // The share link group is shown only when a server exists, the station version is
            // non-empty and compareAPPversion against 1.4.0 returns zero or more. In every other
            // case it is hidden.
            if (server != null && STATION_VER != null && !STATION_VER.isEmpty() && QCL_FirmwareParserUtil.compareAPPversion("1.4.0", STATION_VER) >= 0) {
                ((LinearLayout) mRootView.findViewById(R.id.sharelinkGroup)).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) mRootView.findViewById(R.id.sharelinkGroup)).setVisibility(View.GONE);
            }
            // Without Google Play services the push row is hidden. With them, the row is changed
            // here only when checkNetworkAvailable accepts the current server.
            if (!QCL_AndroidDevice.isGooglePlayServicesAvailable(this.mActivity.getApplicationContext())) {
                ((LinearLayout) mRootView.findViewById(R.id.linearLayout_PushNotifications)).setVisibility(View.GONE);
            } else {
                if (CommonResource.checkNetworkAvailable(this.getActivity().getApplicationContext(), server)) {
                    Bundle args = getArguments();
                    Boolean isLogining = args.getBoolean(FROM_LOGINING);
                    DebugLog.log("isLogining = "+isLogining);
                    // The row is wired up and its status queried only when the fragment was opened
                    // with FROM_LOGINING set to true; otherwise the row is hidden.
                    if(isLogining){
                        ((LinearLayout) mRootView.findViewById(R.id.linearLayout_PushNotifications)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click decides by the label text. If the label reads the on
                                // string, the notifications screen opens. Otherwise a dialog
                                // offers either to re-enable a disabled pairing or to create a new
                                // one.
                                if (textViewNotification != null && textViewNotification.getText().toString().equalsIgnoreCase(mActivity.getResources().getString(R.string.on))) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent();
                                                intent.setClass(mActivity, NotificationsWithCommActivity.class);
                                                startActivity(intent);

                                            } catch (Exception e) {
                                                DebugLog.log(e);
                                            }
                                        }
                                    });
                                } else {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A disabled pairing is re-enabled through setPNPair
                                                // with mSetPNPairListener. Any other state,
                                                // including the empty status before the query
                                                // answers, offers a new pairing that goes through
                                                // permission checking into mCreatePNPairListener.
                                                if (pnStatus != null && pnStatus.equalsIgnoreCase("disabled")) {
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                                                    dialog.setCancelable(false);
                                                    dialog.setMessage(mActivity.getResources().getString(R.string.pn_service_is_disabled_enable_it_and_try_again));
                                                    dialog.setPositiveButton(mActivity.getResources().getString(R.string.qbu_enable), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            try {
                                                                // The waiting dialog is shown before setPNPair, and
                                                                // the set listener sends message 2 to close it when
                                                                // the answer arrives.
                                                                mProgressHandler.sendEmptyMessage(1);
                                                                QmailServiceManager.getInstance(mActivity).setPNPair(mSetPNPairListener, true);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    dialog.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    AlertDialog alert = dialog.create();
                                                    alert.setCanceledOnTouchOutside(false);
                                                    alert.show();
                                                } else {
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                                                    dialog.setCancelable(false);
                                                    dialog.setMessage(mActivity.getResources().getString(R.string.receive_notifications_from_the_nas));
                                                    dialog.setPositiveButton(mActivity.getResources().getString(R.string.pair), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            CommonResource.checkPermissionAndDoPair(mActivity, mCreatePNPairListener);

                                                        }
                                                    });
                                                    dialog.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    AlertDialog alert = dialog.create();
                                                    alert.setCanceledOnTouchOutside(false);
                                                    alert.show();
                                                }
                                            } catch (Exception e) {
                                                DebugLog.log(e);
                                            }
                                        }
                                    });
                                }

                            }
                        });
                        // Looked up after the click listener is set but before the query below,
                        // because the query listener writes into this label as soon as it answers.
                        textViewNotification = (TextView) mRootView.findViewById(R.id.textView_Notifications);
                        // The query is skipped when the pair status is 3, and the same test hides
                        // the row just below. The row is therefore shown, and queried, only for a
                        // server whose pair status is any other value.
                        if (server!=null && server.getPairStatus() != 3) {
                            if (mProgressHandler != null) {
                                mProgressHandler.sendEmptyMessage(1);
                            }
                            QmailServiceManager.getInstance(mActivity).queryPNPair(mQueryPNPairListener);
                        }
                        if(server==null || server.getPairStatus() == 3){
                            ((LinearLayout) mRootView.findViewById(R.id.linearLayout_PushNotifications)).setVisibility(View.GONE);
                        }else{
                            ((LinearLayout) mRootView.findViewById(R.id.linearLayout_PushNotifications)).setVisibility(View.VISIBLE);
                        }
                    }else{
                        ((LinearLayout) mRootView.findViewById(R.id.linearLayout_PushNotifications)).setVisibility(View.GONE);
                    }
                }
            }
            ((LinearLayout) mRootView.findViewById(R.id.DevelopLayout)).setVisibility((LogReporter.isShowLogReportUI(getContext())) ? View.VISIBLE : View.GONE);
        } catch (Exception exception) {
            DebugLog.log(exception);
            ((LinearLayout) mRootView.findViewById(R.id.linearLayout_PushNotifications)).setVisibility(View.GONE);
        }

        try {
            updateRegionUI();
        } catch (Exception exception) {
            DebugLog.log(exception);
        }
    }

    /**
     * Public entry point that starts pairing through CommonResource.doPair with the create
     * listener and returns its result. The pairing outcome arrives later, in
     * mCreatePNPairListener.
     */
    public boolean doPair() {
        return CommonResource.doPair(mActivity, mCreatePNPairListener);
    }

    /**
     * Handles the answer to queryPNPair; data carries the status string. A null status counts as a
     * connection failure and offers a retry that sends the same query again with this listener. UI
     * work is posted through runOnUiThread, so the handling does not depend on the thread that
     * delivers the answer.
     */
    private IQmailServiceListener mQueryPNPairListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskProgress(int progress) {

        }

        @Override
        public void onTaskComplete(boolean done, Object data, int action, int errorCode) {
            // The waiting dialog is closed first, so every branch below starts with it gone.
            if (mProgressHandler != null) mProgressHandler.sendEmptyMessage(2);
            DebugLog.log("isEnd = " + done + ", result = " + data + ", arg1 = " + action + ",arg2 = " + errorCode);
            try {
                // enabled sets the label to on, and both disabled and deleted set it to off. Any
                // other non-null value is treated as an error code in the final branch.
                pnStatus = (String) data;
                if (pnStatus == null) {
                    final String message = mActivity.getResources().getString(R.string.connect_fail_try_again);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                        mActivity);
                                builder1.setCancelable(false);
                                builder1.setMessage(message);
                                builder1.setPositiveButton(mActivity.getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                try {
                                                    QmailServiceManager.getInstance(mActivity).queryPNPair(mQueryPNPairListener);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                builder1.setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });


                                AlertDialog alert = builder1.create();
                                alert.setCanceledOnTouchOutside(false);
                                alert.show();
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }

                        }
                    });
                } else if (pnStatus.equalsIgnoreCase("enabled")) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textViewNotification.setText(mActivity.getResources().getString(R.string.on));
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }

                        }
                    });
                } else if (pnStatus.equalsIgnoreCase("disabled")) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textViewNotification.setText(mActivity.getResources().getString(R.string.off));
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                } else if (pnStatus.equalsIgnoreCase("deleted")) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textViewNotification.setText(mActivity.getResources().getString(R.string.off));
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                } else {
                    DebugLog.log("status = " + pnStatus);

                    // Reads the server from the host again, so the unpair-status check sees the
                    // current record and not the one taken in init.
                    if (mActivity instanceof MainNavigationDrawerActivity) {
                        mQclServer = ((MainNavigationDrawerActivity) mActivity).getServer();
                    } else if (mActivity instanceof SettingsWithCommActivity) {
                        mQclServer = ((SettingsWithCommActivity) mActivity).getServer();
                    }

                    // When the user confirms the login-required dialog, the unpair status is set
                    // to 2 and saved. Later queries that return an error code then skip every
                    // dialog in this block for that server.
                    if (mQclServer != null && mQclServer.getUnpairStatus() != 2) {
                        // Codes 3 and 37 show the same login-required message and take the same OK
                        // action; only code 3 writes an extra log line.
                        if (pnStatus.equalsIgnoreCase("3")) {
                            DebugLog.log("3 : Authentication Failure");

                            final String message = mActivity.getResources().getString(R.string.you_must_be_logged_in_to_receive_notifications_on_web_browsers_and_mobile_devices);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                                mActivity);
                                        builder1.setCancelable(false);
                                        builder1.setMessage(message);
                                        builder1.setPositiveButton(mActivity.getResources().getString(R.string.qbu_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        mQclServer.setUnpairStatus(2);
                                                        QBW_ServerController serverCtrl = new QBW_ServerController(mActivity);
                                                        serverCtrl.updateServer(mQclServer.getUniqueID(), mQclServer);
                                                        dialog.dismiss();
                                                    }
                                                });
                                        AlertDialog alert = builder1.create();
                                        alert.setCanceledOnTouchOutside(false);
                                        alert.show();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }

                                }
                            });

                        } else if (pnStatus.equalsIgnoreCase("37")) {
                            final String message = mActivity.getResources().getString(R.string.you_must_be_logged_in_to_receive_notifications_on_web_browsers_and_mobile_devices);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                                mActivity);
                                        builder1.setCancelable(false);
                                        builder1.setMessage(message);
                                        builder1.setPositiveButton(mActivity.getResources().getString(R.string.qbu_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        mQclServer.setUnpairStatus(2);
                                                        QBW_ServerController serverCtrl = new QBW_ServerController(mActivity);
                                                        serverCtrl.updateServer(mQclServer.getUniqueID(), mQclServer);
                                                        dialog.dismiss();
                                                    }
                                                });
                                        AlertDialog alert = builder1.create();
                                        alert.setCanceledOnTouchOutside(false);
                                        alert.show();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }

                                }
                            });

                        } else {
                            // Any other code offers to pair again, which goes through permission
                            // checking into the create listener.
                            final String message = mActivity.getResources().getString(R.string.failed_to_check_push_service_create_pair_again);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                                mActivity);
                                        builder1.setCancelable(false);
                                        builder1.setMessage(message);
                                        builder1.setPositiveButton(mActivity.getResources().getString(R.string.pair),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        CommonResource.checkPermissionAndDoPair(mActivity, mCreatePNPairListener);
                                                    }
                                                });
                                        builder1.setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        AlertDialog alert = builder1.create();
                                        alert.setCanceledOnTouchOutside(false);
                                        alert.show();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }

                                }
                            });

                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        @Override
        public void onTaskInterrupted(String e) {

        }

    };

    /**
     * Handles creation of a new pairing. Progress 0 opens a cancelable pairing dialog and progress
     * 100 dismisses it, both posted to the UI thread; other progress values are ignored.
     */
    private IQmailServiceListener mCreatePNPairListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskProgress(final int progress) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress == 100) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            DebugLog.log("mProgressDialog.dismiss()");
                            mProgressDialog.dismiss();
                        }
                    } else if (progress == 0) {
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setMessage(SettingsFragment.this.getString(R.string.pairing));
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.show();
                    }
                }
            });
        }

        @Override
        public void onTaskComplete(boolean done, Object data, int action, int errorCode) {
            DebugLog.log("isEnd = " + done + ", result = " + data + ", arg1 = " + action + ",arg2 = " + errorCode);
            try {
                if (mProgressHandler != null) mProgressHandler.sendEmptyMessage(2);
                // A non-empty token means success. It becomes the server's pair id, both pair and
                // unpair status are set to 1, the record is saved, and the notifications screen
                // opens after a toast. An empty or null token shows a retry dialog that starts
                // pairing again.
                String token = (String) data;
                if (token != null && token.length() > 0) {
                    QBW_ServerController serverCtrl = new QBW_ServerController(mActivity);
                    QCL_Server server = null;
                    if (mActivity instanceof MainNavigationDrawerActivity) {
                        server = ((MainNavigationDrawerActivity) mActivity).getServer();
                    } else if (mActivity instanceof SettingsWithCommActivity) {
                        server = ((SettingsWithCommActivity) mActivity).getServer();
                    } else {
                        // For a host of any other type there is no server to update, so the method
                        // returns with no toast and no retry dialog.
                        return;
                    }
                    server.setPairID(token);
                    server.setPairStatus(1);
                    server.setUnpairStatus(1);
                    serverCtrl.updateServer(server.getUniqueID(), server);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.successfully_paired), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent();
                                intent.setClass(mActivity, NotificationsWithCommActivity.class);
                                startActivity(intent);

                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                } else {
                    final String message = mActivity.getResources().getString(R.string.connect_fail_try_again);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                        mActivity);
                                builder1.setCancelable(false);
                                builder1.setMessage(message);
                                builder1.setPositiveButton(mActivity.getResources().getString(R.string.pair),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                CommonResource.checkPermissionAndDoPair(mActivity, mCreatePNPairListener);
                                            }
                                        });
                                builder1.setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder1.create();
                                alert.setCanceledOnTouchOutside(false);
                                alert.show();
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }

                        }
                    });
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }

        }

        @Override
        public void onTaskInterrupted(String e) {

        }

    };
    /**
     * Handles re-enabling an existing pairing. It shows and dismisses the progress dialog the same
     * way as the create listener, but success is a data string equal to 1, and the stored pair id
     * is left as it is.
     */
    private IQmailServiceListener mSetPNPairListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskProgress(final int progress) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress == 100) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            DebugLog.log("mProgressDialog.dismiss()");
                            mProgressDialog.dismiss();
                        }
                    } else if (progress == 0) {
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setMessage(SettingsFragment.this.getString(R.string.pairing));
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.show();
                    }
                }
            });

        }

        @Override
        public void onTaskComplete(boolean done, Object data, int action, int errorCode) {
            DebugLog.log("isEnd = " + done + ", result = " + data + ", arg1 = " + action + ",arg2 = " + errorCode);
            try {
                if (mProgressHandler != null) mProgressHandler.sendEmptyMessage(2);
                String message = (String) data;
                if (message != null && message.equalsIgnoreCase("1")) {
                    DebugLog.log("set device status success");
                    QBW_ServerController serverCtrl = new QBW_ServerController(mActivity);
                    QCL_Server server = null;
                    if (mActivity instanceof MainNavigationDrawerActivity) {
                        server = ((MainNavigationDrawerActivity) mActivity).getServer();
                    } else if (mActivity instanceof SettingsWithCommActivity) {
                        server = ((SettingsWithCommActivity) mActivity).getServer();
                    } else {
                        return;
                    }
                    // Only the two statuses change here, because the existing pairing keeps its
                    // id.
                    server.setPairStatus(1);
                    server.setUnpairStatus(1);
                    serverCtrl.updateServer(server.getUniqueID(), server);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.successfully_paired), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent();
                                intent.setClass(mActivity, NotificationsWithCommActivity.class);
                                startActivity(intent);

                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                } else {
                    // A failed re-enable offers a new pairing through the create listener instead
                    // of calling setPNPair again.
                    final String errorMsg = mActivity.getResources().getString(R.string.connect_fail_try_again);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                        mActivity);
                                builder1.setCancelable(false);
                                builder1.setMessage(errorMsg);
                                builder1.setPositiveButton(mActivity.getResources().getString(R.string.pair),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                CommonResource.checkPermissionAndDoPair(mActivity, mCreatePNPairListener);
                                            }
                                        });
                                builder1.setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder1.create();
                                alert.setCanceledOnTouchOutside(false);
                                alert.show();
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }

                        }
                    });
                }

            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        @Override
        public void onTaskInterrupted(String e) {

        }

    };

    /**
     * OK handler for the download folder out-of-space dialog. It keeps the limit index that was
     * active before the change.
     */
    class OutOfSpaceClickPositiveButtonListener implements DialogInterface.OnClickListener {
        int previousSelection = 0;

        public OutOfSpaceClickPositiveButtonListener(int previousSelection) {
            this.previousSelection = previousSelection;
        }

        /**
         * If the previous index still fits, it is restored. Otherwise the indices above it are
         * tried in order and the first that fits is stored; if none fits, the last entry of
         * limit_value is stored. For example, with five entries and a previous index of 1, indices
         * 2, 3 and 4 are checked and the first that passes wins; 4 is stored if none pass.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0, this.previousSelection)) {//revert to previous state if user does not free up enough space
                int getIndex = getResources().getStringArray(R.array.limit_value).length - 1;
                for (int i = this.previousSelection + 1; i < getResources().getStringArray(R.array.limit_value).length; i++) {
                    if (CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0, i)) {
                        getIndex = i;
                        break;
                    }
                }
                CommonResource.setDownloadFolderLimitedValue(mActivity, getIndex);
            } else {
                CommonResource.setDownloadFolderLimitedValue(mActivity, this.previousSelection);
            }
            // The label is refreshed afterwards so it shows the limit that was finally stored.
            showDownloadFolderSize();
        }
    }

    /**
     * Same fallback search as the download folder listener, applied to the cache limit through
     * checkCacheAvailableSizeFromIndex. The cache label is refreshed at the end.
     */
    class cacheOutOfSpaceClickPositiveButtonListener implements DialogInterface.OnClickListener {
        int previousSelection = 0;

        public cacheOutOfSpaceClickPositiveButtonListener(int previousSelection) {
            this.previousSelection = previousSelection;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!CommonResource.checkCacheAvailableSizeFromIndex(mActivity, 0, this.previousSelection)) {//revert to previous state if user does not free up enough space
                int getIndex = getResources().getStringArray(R.array.limit_value).length - 1;
                for (int i = this.previousSelection + 1; i < getResources().getStringArray(R.array.limit_value).length; i++) {
                    if (CommonResource.checkCacheAvailableSizeFromIndex(mActivity, 0, i)) {
                        getIndex = i;
                        break;
                    }
                }
                CommonResource.setCacheLimitedValue(mActivity, getIndex);
            } else {
                CommonResource.setCacheLimitedValue(mActivity, this.previousSelection);
            }
            showCacheSize();
        }
    }

    /**
     * Built with only a callback, so the handler is bound to the Looper of the thread that
     * constructs the fragment. Any message, whatever its what value, rebuilds the account list.
     * The avatar thread posts here so that the rebuild runs on that thread and not on the worker.
     */
    public Handler updateQIDUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            updateQidAccountUI();
            return true;
        }
    });

    /**
     * Reads the stored QID accounts and, if there is at least one, downloads missing avatar icons
     * on a worker thread. The loop stops when the activity is finishing, the network drops or the
     * cursor passes its last row. An icon file that already exists is not fetched again.
     */
    public void getQidIconThread() {
        try {
            // Opens the same database name and version 4 that updateQidAccountUI and
            // queryQidInfoFromDB use, so all three read the same account table.
            QCL_QidInfoDatabaseManager qidInfoDBManager = new QCL_QidInfoDatabaseManager(getActivity(), "qmail_db", null, 4);
            Cursor cursor = qidInfoDBManager.query();
            if (cursor != null) {
                // The cursor is handed to the worker thread, which owns it from here and closes
                // it with the database manager; on the zero-row path both are closed here.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The activity and network checks run again before each account,
                                // so a long list stops downloading as soon as either one changes.
                                while (!getActivity().isFinishing() && QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                                    String account = cursor.getString(cursor.getColumnIndex("qid"));
                                    String url = QCL_CloudUtil.getQIDAvatarLink(getActivity(), account);
                                    QCL_File iconPath = QCL_CloudUtil.getQIDIconPath(getActivity(), account);
                                    if (iconPath != null && !iconPath.exists()) {
                                        QCL_HelperUtil.getFileFromServer(getActivity(), iconPath, url, false);
                                    }
                                    cursor.moveToNext();
                                    if (cursor.isAfterLast()) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cursor.close();
                                qidInfoDBManager.close();
                            }
                            // Sent after the finally block, so the list is rebuilt even when a
                            // download throws partway through.
                            updateQIDUIHandler.sendEmptyMessage(0);
                        }
                    });
                    thread.start(); // spawn thread
                } else {
                    cursor.close();
                    qidInfoDBManager.close();
                }
            } else {
                qidInfoDBManager.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the QID detail screen for the account id stored in the row's tag by
     * updateQidAccountUI; a null view sends an empty id. The host activity receives the result
     * under REQUEST_CODE_QID_LOGOUT.
     */
    private View.OnClickListener qidDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String accountId = "";
            if (view != null) {
                accountId = (String) view.getTag();
            }
            Intent qbuIntent = new Intent();
            qbuIntent.putExtra("ACCOUNT_INFO", accountId);
            qbuIntent.setClass(mActivity, QBW_QidDetailActivity.class);
            mActivity.startActivityForResult(qbuIntent, REQUEST_CODE_QID_LOGOUT);
        }
    };

    /**
     * Rebuilds the account list from the database. Old rows recorded in mQIDAccountListMap are
     * removed, one row is inflated for each database row, and the shared sign-in row is added
     * last. The cursor and database manager are closed in finally; an exception is logged and
     * leaves whatever rows were already added.
     */
    public void updateQidAccountUI() {
        if (signinQID == null) {
            signinQID = View.inflate(mActivity, R.layout.qbu_custom_setting_signin_qid_item, null);
        }
        if (manageQIDUI != null) {
            // Detached first so that adding it back at the end places it after the account rows.
            // removeView does nothing when the view is not currently a child.
            manageQIDUI.removeView(signinQID);
        }

        if (mQIDAccountListMap == null) {
            mQIDAccountListMap = new ArrayList<>();
        }

        QCL_QidInfoDatabaseManager qidInfoDBManager = new QCL_QidInfoDatabaseManager(getActivity(), "qmail_db", null, 4);
        Cursor cursor = qidInfoDBManager.query();
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                int cursorCount = cursor.getCount(); // account number

            /*remove all account*/
                if (mQIDAccountListMap != null && mQIDAccountListMap.size() > 0) {
                    // Rows from the previous build are removed by reference before the map is
                    // cleared, so repeated rebuilds do not pile up duplicate rows.
                    for (int i = 0; i < mQIDAccountListMap.size(); i++) {
                        View accountView = mQIDAccountListMap.get(i).getAccountView();
                        if (accountView != null) {
                            manageQIDUI.removeView(accountView);
                        }
                    }
                    mQIDAccountListMap.clear();
                }

                // The do-while needs at least one row, which the count check ensures. moveToNext
                // followed by the isAfterLast test ends the loop after the final row.
                if (cursorCount > 0) {

                    do {

                        String account = cursor.getString(cursor.getColumnIndex("qid"));
                        DebugLog.log("1012 account :" + account);
                        View v = View.inflate(mActivity, R.layout.qbu_custom_setting_qid_account_item, null);
                        QID_AccountViewInfo accountViewMap = new QID_AccountViewInfo(account, v);
                        mQIDAccountListMap.add(accountViewMap);

                        TextView qidTV = (TextView) v.findViewById(R.id.qid_account_info);
                        String nick = QCL_CloudUtil.getNickInfo(getActivity(), account);
                        // An empty or missing nickname falls back to the account id. The first
                        // character of the result is the letter shown when no avatar is on disk;
                        // for example, the nickname example shows e.
                        if (nick == null || nick.isEmpty()) {
                            nick = account;
                        }
                        if (qidTV != null) {
                            qidTV.setText(nick);
                        }
                        StringBuilder tvNickStr = new StringBuilder(nick);
                        TextView shotNickName = (TextView) v.findViewById(R.id.short_nickname);
                        if (shotNickName != null) {
                            shotNickName.setText(String.valueOf(tvNickStr.charAt(0)));
                        }

                        ImageView accoutImgView = (ImageView) v.findViewById(R.id.accout_img);
                        ImageView iv_avatar_transparent = (ImageView) v.findViewById(R.id.accout_img_transparent);
                        if (accoutImgView != null) {
                            QCL_File iconFile = QCL_CloudUtil.getQIDIconPath(getActivity(), account);
                            // When an icon file is present, its bitmap replaces the letter and the
                            // transparent overlay is shown. Without one, the overlay is hidden and
                            // the letter stays visible.
                            if (iconFile != null && iconFile.exists()) {
                                accoutImgView.setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
                                if (shotNickName != null) {
                                    shotNickName.setVisibility(View.GONE);
                                }
                                if (iv_avatar_transparent != null) {
                                    iv_avatar_transparent.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (iv_avatar_transparent != null) {
                                    iv_avatar_transparent.setVisibility(View.GONE);
                                }
                            }
                        }

                        LinearLayout accountArea = (LinearLayout) v.findViewById(R.id.qid_account_area);
                        if (accountArea != null) {
                            String accountInfo = account;
                            // The tag carries the account id to qidDetailClickListener, which
                            // reads it back with getTag.
                            accountArea.setTag(accountInfo);
                            accountArea.setOnClickListener(qidDetailClickListener);
                        }

                        manageQIDUI.addView(v);

                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }

                if (manageQIDUI != null) {
                    // Added only when the query returned a cursor; with a null cursor the sign-in
                    // row stays detached after the removal above.
                    manageQIDUI.addView(signinQID);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            qidInfoDBManager.close();
        }
    }

    /**
     * Signs a QID out on a background thread. A null or empty id does nothing. With no network a
     * toast is shown and the method returns. Without a waiting-dialog handler no work starts at
     * all.
     */
    public void signoutQidAccount(final String qid, final boolean keepCloudDevice) {
        if (qid != null && !qid.equals("")) {
            if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }
            if (mProgressHandler != null) {
                mProgressHandler.sendEmptyMessage(1);
                mSignoutQidThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (mVlinkController == null)
                            mVlinkController = new VlinkController1_1(mActivity);
                        QBW_ServerController mServerCtrl = new QBW_ServerController(mActivity);
                        // The servers for this id are listed before they are deleted or reset, so
                        // the cloud link cleanup below still receives them.
                        ArrayList<QCL_Server> serverList = mServerCtrl.getServerList(qid, true);

                        /*To delete cloudLinkServer*/
                        if (!keepCloudDevice) {
                            // When keepCloudDevice is false, the servers tied to the id are
                            // deleted. When it is true, they are kept but their QID fields are
                            // reset.
                            mServerCtrl.deleteServerByQid(qid);
                        } else {
                            clearCloudDeviceBelongType(qid);
                        }

                        if (qid != null && !qid.isEmpty()) {
                            // Only the id is filled in; the other two fields are passed as empty
                            // strings.
                            QCL_CloudInfo cloudInfo = new QCL_CloudInfo("", qid, "");
                            /*sign out qid*/
                            mVlinkController.signOutQid(cloudInfo, true);
                            /*remove server tunnel id and service certificate*/
                            QBW_CloudLinkInfoManager.getInstance().clearServerCloudLinkInfoByQid(serverList);
                        }
                        QCL_CloudUtil.deleteCloudDeviceListFromDB(getActivity(), qid);
                        // The list rebuild and the hide message run on the UI thread once all the
                        // storage changes are done.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateQidAccountUI();
                                if (mProgressHandler != null)
                                    mProgressHandler.sendEmptyMessage(2);
                            }
                        });
                    }
                };
                mSignoutQidThread.start();
            }
        }
    }

    /**
     * Resets the QID fields of each server listed for the id and saves each one back, so those
     * servers stay stored with their QID data cleared.
     */
    private void clearCloudDeviceBelongType(String qid) {
        QBW_ServerController mServerCtrl = new QBW_ServerController(mActivity);
        ArrayList<QCL_Server> serverList = mServerCtrl.getServerList(qid);
        for (int i = 0; i < serverList.size(); i++) {
            serverList.get(i).resetQIDInfo();
            mServerCtrl.updateServer(serverList.get(i).getUniqueID(), serverList.get(i));
        }
    }

    /**
     * Dismisses and clears the sign-out dialog only when it is showing. A dialog that exists but
     * is hidden keeps its reference.
     */
    private void closeQidSignoutDialog() {
        if (mQidSignoutDialog != null && mQidSignoutDialog.isShowing()) {
            mQidSignoutDialog.dismiss();
            mQidSignoutDialog = null;
        }
    }


    /**
     * Links an account id to the row view built for it, so that a rebuild can find and remove the
     * old rows.
     */
    public class QID_AccountViewInfo {
        private String accountId;
        private View accountView;

        public QID_AccountViewInfo(String accountId, View accountView) {
            this.accountId = accountId;
            this.accountView = accountView;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public View getAccountView() {
            return accountView;
        }

        public void setAccountView(View accountView) {
            this.accountView = accountView;
        }
    }

    /**
     * Takes the host activity and opens the qmail_preferences file here. init, the click handlers
     * and the threads all read these two fields afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
        mPreferences = mActivity.getSharedPreferences("qmail_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns the access and refresh tokens from the first row that matches qid, or null when
     * nothing matches or the query throws. The finally block closes the cursor and the database
     * manager on every path, including the early return inside the try.
     */
    public ContentValues queryQidInfoFromDB(String qid) {
        ContentValues cv = new ContentValues();
        QCL_QidInfoDatabaseManager qidInfoDBManager = null;
        Cursor cursor = null;
        try {
            qidInfoDBManager = new QCL_QidInfoDatabaseManager(getActivity(), "qmail_db", null, 4);
            cursor = qidInfoDBManager.query(qid);//query QID account

            if (cursor != null && cursor.moveToFirst()) {
                cv.put("access_token", cursor.getString(cursor.getColumnIndex("access_token")));
                cv.put("refresh_token", cursor.getString(cursor.getColumnIndex("refresh_token")));
                return cv;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (qidInfoDBManager != null) {
                qidInfoDBManager.close();
            }
        }
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doConfigurationChanged(Configuration config) {

    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.settings);
    }

    /**
     * Fills the sync days and cache size labels from preferences. Sync days default to
     * SystemConfig.DEFAULT_SYNC_DAYS when unset. A stored cache index picks an entry of
     * limit_droplist after appendLimitSizeString has added size text; an unset index shows the
     * default size followed by the MB unit. Any exception, such as an index outside the list, is
     * logged and stops the remaining labels from being filled.
     */
    private void setValues() {
        try {
            if (mPreferences != null && mPreferences.contains("mail_sync_days")) {
                int days = mPreferences.getInt("mail_sync_days", 0);
                mMailSyncDays.setText(days + " " + mActivity.getResources().getString(R.string.days));
            } else {
                mMailSyncDays.setText(SystemConfig.DEFAULT_SYNC_DAYS + " " + mActivity.getResources().getString(R.string.days));
            }
            if (mPreferences.contains("mail_cache_size_index")) {
                String[] cacheSizeList = getResources().getStringArray(R.array.limit_droplist);
                FileListManagerUtil.appendLimitSizeString(mActivity, cacheSizeList);
                int cacheSizeIndex = mPreferences != null ? mPreferences.getInt("mail_cache_size_index", 0) : 0;
                String mCacheSize = cacheSizeList[cacheSizeIndex];
                mMailCacheSize.setText(mCacheSize);
            } else {
                String mCacheSize = SystemConfig.DEFAULT_CACHE_SIZE + mActivity.getResources().getString(R.string.qcl_str_size_mb);
                mMailCacheSize.setText(mCacheSize);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Opens a single-choice list of limits with the current one selected. Choosing the same entry
     * does nothing; any other choice goes to checkDownloadFolderSelectedSize.
     */
    private View.OnClickListener folderSizeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int prevSelected = CommonResource.getDownloadFolderLimitedValue(mActivity);
            String title = mActivity.getString(R.string.folder_size);
            String[] itemTextArray = mActivity.getResources().getStringArray(R.array.limit_droplist);
            FileListManagerUtil.appendLimitSizeString(mActivity, itemTextArray);
            QBU_DialogManagerV2.showSingleChoiceDialog2(mActivity, title, itemTextArray, prevSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (prevSelected != which) {
                        checkDownloadFolderSelectedSize(which);
                    }
                }
            });
        }
    };

    /**
     * Flips the stored share link SSL flag and sets the switch to the new value. commit writes
     * synchronously, so the preference is saved before the switch changes.
     */
    private View.OnClickListener sharelinkSSLEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean sslsetting = mPreferences.getBoolean("sharelink_ssl", true);
            mPreferences.edit().putBoolean("sharelink_ssl", !sslsetting).commit();
            mCheckBoxShareLinkSSL.setChecked(!sslsetting);
        }
    };

    /**
     * Toggles the static auto-login flag and stores it, then sets the switch from the flag so it
     * shows the value that was just saved.
     */
    private View.OnClickListener autoLoginEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SystemConfig.AUTO_LOGIN) {
                SystemConfig.AUTO_LOGIN = false;
                mPreferences.edit().putBoolean("auto_login", false).commit();
            } else {
                SystemConfig.AUTO_LOGIN = true;
                mPreferences.edit().putBoolean("auto_login", true).commit();
            }
            mCheckBoxAutoLogin.setChecked(SystemConfig.AUTO_LOGIN);
        }
    };

    /**
     * Opens the region setting screen. The label is refreshed by updateRegionUI in onResume when
     * this fragment returns to the front.
     */
    private View.OnClickListener regionByEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity fragAct = getActivity();

            Intent intent = new Intent(fragAct, QBU_RegionSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Flips the static Wi-Fi-only flag, stores it through CommonUtils, updates the switch and
     * restarts the mail sync thread so that sync runs again with the new flag.
     */
    private View.OnClickListener wifiOnlyEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (SystemConfig.WIFI_ONLY) {
                SystemConfig.WIFI_ONLY = false;
            } else {
                SystemConfig.WIFI_ONLY = true;
            }
            CommonUtils.putSharedPreferenceValue(mActivity, "wifi_only", SystemConfig.WIFI_ONLY);
            mCheckBoxWifiOnly.setChecked(SystemConfig.WIFI_ONLY);
            QmailServiceManager.getInstance(mActivity).restartSyncMailThread(false);
        }
    };

    /**
     * Same chooser as the folder size, but for the cache limit; a changed choice goes to
     * checkCacheSelectedSize.
     */
    private View.OnClickListener mailCacheSizeSettingEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int prevSelection = CommonResource.getCacheLimitedValue(mActivity);
            String title = mActivity.getString(R.string.placeholder_setting_mail_cache_size);
            String[] lists = mActivity.getResources().getStringArray(R.array.limit_droplist);
            FileListManagerUtil.appendLimitSizeString(mActivity, lists);
            QBU_DialogManagerV2.showSingleChoiceDialog2(mActivity, title, lists, prevSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (prevSelection != which) {
                        checkCacheSelectedSize(which);
                    }
                }
            });
        }
    };

    /**
     * Updates the label and stores the value with commit. The caller restarts mail sync.
     */
    private void saveSelectedMailSyncDaysValue(int newValue) {
        mMailSyncDays.setText(newValue + " " + mActivity.getResources().getString(R.string.days));
        mPreferences.edit().putInt("mail_sync_days", newValue).commit();
    }

    /**
     * Offers a picker from 1 to 90 days that starts at the stored value, or at
     * SystemConfig.DEFAULT_SYNC_DAYS when none is stored. Only a changed value is saved and
     * restarts mail sync. For example, with 30 stored, picking 45 saves 45 and restarts sync,
     * while pressing OK on 30 does nothing. Cancel closes the dialog without any action.
     */
    private void showSyncDaysDialogue() {
        final int defaultValue = mPreferences.getInt("mail_sync_days", SystemConfig.DEFAULT_SYNC_DAYS);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogueView = inflater.inflate(R.layout.dialogue_mail_sync_days, null);

        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogueView);

        final NumberPicker np = (NumberPicker) dialogueView.findViewById(R.id.numberPicker_sync_days);
        np.setMaxValue(90);
        np.setMinValue(1);
        np.setValue(defaultValue);
        np.setWrapSelectorWheel(false);

        alertDialog.setTitle(getString(R.string.placeholder_setting_mail_days_of_sync));
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int tempDays = np.getValue();
                DebugLog.log("defaultValue :" + defaultValue + ", newValue:" + tempDays);
                if (tempDays != defaultValue) {
                    saveSelectedMailSyncDaysValue(tempDays);
                    QmailServiceManager.getInstance(mActivity).restartSyncMailThread(false);
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Used by the cache chooser. It reads the old index before storing the new one, copies the new
     * size into SystemConfig.CACHE_LIMIT_SIZE, and then starts the check with the old index as the
     * fallback.
     */
    private void checkCacheSelectedSize(int selection) {
        int cacheLimitIndex = CommonResource.getCacheLimitedValue(mActivity);
        CommonResource.setCacheLimitedValue(mActivity, selection);
        SystemConfig.CACHE_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[selection];
        startCheckCacheAvailableSizeThread(cacheLimitIndex);
    }

    /**
     * Shows the China or the global region label, depending on QCL_RegionUtil; errors are only
     * printed.
     */
    private void updateRegionUI() {
        try {
            TextView text_region = (TextView) mRootView.findViewById(R.id.region_text);
            if (text_region != null) {
                text_region.setText(QCL_RegionUtil.isInChina(getActivity()) ? R.string.qbu_region_china : R.string.qbu_region_global);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes each row click by view id. The setting listeners are called with a null view, and
     * none of them reads its view argument. Ids not listed fall through with no action.
     */
    private View.OnClickListener listItemClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.days_of_mail_sync:
                    showSyncDaysDialogue();
                    break;
                case R.id.autoLogin:
                    autoLoginEvent.onClick(null);
                    break;
                case R.id.sharelinkSSL:
                    sharelinkSSLEvent.onClick(null);
                    break;
                case R.id.region_setting:
                    regionByEvent.onClick(null);
                    break;
                case R.id.folder_size:
                    folderSizeEvent.onClick(null);
                    break;
                case R.id.wifiOnly:
                    wifiOnlyEvent.onClick(null);
                    break;
                case R.id.mail_cache_size:
                    mailCacheSizeSettingEvent.onClick(null);
                    break;
                case R.id.signin_qid:
                    manageQIDEvent.onClick(null);
                    break;
            }
        }
    };


    /**
     * Starts the QID login screen through the host activity with REQUEST_CODE_QID_LOGIN, so the
     * result goes to that activity's onActivityResult.
     */
    private View.OnClickListener manageQIDEvent = new View.OnClickListener() {
        @Override
        public void onClick(View getQIDEvent) {
            Intent qbuIntent = new Intent();
            qbuIntent.setClass(mActivity, QBW_QidLogin.class);
            mActivity.startActivityForResult(qbuIntent, REQUEST_CODE_QID_LOGIN);
        }
    };
}
