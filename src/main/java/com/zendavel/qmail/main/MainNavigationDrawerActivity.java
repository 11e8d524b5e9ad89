/*
 * Runs the main screen shown after login. It fills a slide menu with the mail accounts and folders
 * of the selected server, opens the chosen folder as an EmailListFragment, and routes the fixed
 * menu items for settings, download folders, about, help and logout. Account and folder data
 * arrive through two QmailServiceManager listeners: the account listener stores
 * mMailAccountInfoList, and the folder listener reads it to build each account's group, keeps only
 * the current zone's folders and selects the default account's inbox on first load. Slide menu ids
 * pack a folder type times MAIL_ITEM_BASE plus an account position, and onSlideMenuItemClick
 * unpacks them again. A second chain of listeners runs push-notification pairing, moving
 * pairStatus, unpairStatus and the pair ID between the stored server record and mSelServer and
 * prompting the user at each failure.
 */
package com.zendavel.qmail.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zendavel.helpdesk.QHL_CustomerPortal;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailAccountInfo;
import com.zendavel.qmail.R;
import com.zendavel.qmail.about.AboutFragment;
import com.zendavel.qmail.about.AboutQmailWithCommActivity;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.ListComparator;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.commonbase.FragmentCallback;
import com.zendavel.qmail.downloadfoldermanager.DownloadFolderManagerActivity;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerFragment;
import com.zendavel.qmail.model.AccountsModel;
import com.zendavel.qmail.model.MailFolderModel;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.setting.SettingsFragment;
import com.zendavel.qmail.setting.SettingsWithCommActivity;
import com.zendavel.qmail.setting.SystemConfig;
import com.zendavel.qmail.transferstatus.DownloadManager;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_QMailCacheDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.openintents.filemanager.util.CommonUtils;

public class MainNavigationDrawerActivity extends QBU_MainFrameWithSlideMenu implements FragmentCallback, QBU_INASDetailInfo {

    private static final String DEBUG_TAG = "[DEBUG][MainNavigationDrawerActivity]----";
    protected QCL_Server mSelServer = null;
    protected QCL_Session mSession = null;
    /**
     * Both fields alias this activity, so the anonymous listeners and runnables below can use it
     * as a Context or an Activity without qualifying the outer class.
     */
    protected Context mContext = MainNavigationDrawerActivity.this;
    protected Activity mActivity = MainNavigationDrawerActivity.this;
    protected DownloadManager mDownloadManager = null;
    protected MailStationAPI mMailStationAPI = null;
    /**
     * Passed to acquireSession in updateMailRelateInfo to receive the outcome of the session
     * request.
     */
    protected QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    protected QtsHttpCancelController mCancelController = new QtsHttpCancelController();
    /**
     * Set from QmailServiceManager.initControl in initControl. initMainFrameControl treats any
     * value other than 1 as not ready: it sets the field to 1 and delays the first account query
     * by 400 ms. A value of 1 runs the query at once.
     */
    protected int serviceReady = 0;
    private androidx.fragment.app.Fragment mParentFragment = null;
    /**
     * Caches child fragments by their slide menu id, so switchChildFragmentById builds each one
     * only once and reuses it afterwards.
     */
    private HashMap<Integer, Object> mChildFragmentMap = new HashMap<>();
    private MMSAccountFolderInfo mAccountFolderInfo = null;
    /**
     * Transparent busy dialog driven by showProgressDialog. It is separate from mProgressDialog,
     * which only the pairing listeners use.
     */
    private Dialog mDialog = null;
    private ProgressDialog mProgressDialog;
    /**
     * Built on the first showErrorDialog call and reused after that. Later calls only show it
     * again, so its title and message stay those of the first error.
     */
    private AlertDialog mErrorDialog = null;
    private EmailListFragment mEmailListFragment = null;
    /**
     * Set in onDestroy and cleared in onCreate and onResume. Runnables posted by the listeners
     * return early while it is true, so a late server reply does not change the menu of a
     * destroyed activity.
     */
    private boolean mFlagTerminated = false;
    /**
     * Step between folder types in slide menu ids. With 0x100 = 256, the types are inbox 256, sent
     * 512, draft 1024, junk 2048, trash 4096 and custom 8192. The account position is added below
     * the step, so decoding holds only while positions stay under 256.
     */
    private static final int MAIL_ITEM_BASE = 0x100;
    private static final int MAIL_ITEM_INBOX = MAIL_ITEM_BASE;
    private static final int MAIL_ITEM_SENT = MAIL_ITEM_BASE * 2;
    private static final int MAIL_ITEM_DRAFT = MAIL_ITEM_BASE * 4;
    private static final int MAIL_ITEM_JUNK = MAIL_ITEM_BASE * 8;
    private static final int MAIL_ITEM_TRASH = MAIL_ITEM_BASE * 16;
    private static final int MAIL_ITEM_CUSTOM = MAIL_ITEM_BASE * 32;

    /**
     * Latest account list from the account listener. The folder listener, saveSelectedAccount and
     * removeSlideMenuItem all index or search it, so it must be set before folder results arrive.
     */
    private MMSMailAccountInfo mMailAccountInfoList;
    private QCL_QMailCacheDatabaseManager mQMailCacheDatabaseManager;
    /**
     * Used by updateSlideMenuItem to reorder the menu groups after each insertion.
     */
    private ListComparator mListCmp = new ListComparator(2);
    private NasFileListFragment mNasFileListFragment = null;
    private String mComposeId = null;
    /**
     * Static, so every instance of this activity shares it; getAccountFolderList searches it by
     * account number.
     */
    private static ArrayList<AccountsModel> mAccountModelList = new ArrayList<AccountsModel>();
    private QBW_ServerController serverController = null;
    /**
     * Loaded from the stored server record by getPairStatusFromDB. A non-empty value means a pair
     * was created before, so usePushNotification queries that pair instead of starting a new
     * initialisation.
     */
    private String pairID = "";
    /**
     * Working copies of the stored pair and unpair states. Listeners change them and then write
     * mSelServer back through serverController.
     */
    private int pairStatus = 0, unpairStatus = 0;
    public static final int PUSH_NOTIFICATION_PAIR_STATUS_NOT_INITIAL = 0;
    public static final int PUSH_NOTIFICATION_PAIR_STATUS_ENABLE = 1;
    public static final int PUSH_NOTIFICATION_PAIR_STATUS_DISABLE = 2;
    public static final int PUSH_NOTIFICATION_PAIR_STATUS_NOT_SUPPORT = 3;
    /**
     * These share values with ENABLE and DISABLE: FORCE equals 1 and SKIP equals 2. Once a dialog
     * sets unpairStatus to DISABLE, usePushNotification reads it as SKIP and stops offering
     * pairing.
     */
    public static final int PUSH_NOTIFICATION_PAIR_STATUS_FORCE = 1;
    public static final int PUSH_NOTIFICATION_PAIR_STATUS_SKIP = 2;
    protected Handler m_Handler = new Handler();
    /**
     * Per-account folder lists keyed by account ID, filled by the folder listener with only the
     * folders of the current zone.
     */
    private HashMap<Integer, MMSAccountFolderInfo> mAccountFolderInfoHashMap = new HashMap<>();

    /**
     * Returns the filtered folder list cached for the account ID, or null when that account's
     * folders have not arrived yet.
     */
    public MMSAccountFolderInfo getAccountFolderInfo(int accountId) {

        if (mAccountFolderInfoHashMap != null) {
            return mAccountFolderInfoHashMap.get(accountId);
        }

        return null;
    }

    public MMSMailAccountInfo getMailAccountInfoList() {
        return mMailAccountInfoList;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity keeps its earlier state, so the server-list refresh flag is set
        // only on a first creation.
        if (savedInstanceState != null) {
            return;
        }

        SystemConfig.UPDATE_SERVERLIST = true;
        mFlagTerminated = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again here so a resumed instance accepts listener updates.
        mFlagTerminated = false;
    }

    @Override
    protected void onDestroy() {
        DebugLog.log("onDestroy");
        // Set before super.onDestroy, so any runnable still queued on the UI thread sees it and
        // skips its menu changes.
        mFlagTerminated = true;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {

        // Tells the service manager the login succeeded, handles push notifications when Google
        // Play services are present, then loads the account list. Any exception is printed, and
        // the method still returns true.
        try {
            QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
            qmailInstance.onServerLoginSuccess();

            if (QCL_AndroidDevice.isGooglePlayServicesAvailable(mContext)) {
                usePushNotification(qmailInstance);
            }

            // A value other than 1 means the service was not ready when initControl ran. The 400
            // ms delay gives it time before the first query, and the flag is set to 1 so later
            // calls query at once.
            if (serviceReady != 1) {
                serviceReady = 1;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        updateMailRelateInfo();
                    }

                }, 400);

            } else {
                updateMailRelateInfo();
            }
            // Lets the user pull the slide menu to refresh; that request arrives in
            // onAskToRefreshSlideMenuContent.
            enableSlideMenuRefreshMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Starts the account query, shows the user and connection in the menu header, then acquires a
     * session on a worker thread. It needs mSelServer from initControl, since it dereferences it
     * directly.
     */
    private void updateMailRelateInfo() {
        // Results come back through mIQueryMailAccountListener and then, per account, through
        // mIQueryFolderListListener.
        QmailServiceManager.getInstance(mContext).queryMailAccount(true, mIQueryMailAccountListener, mIQueryFolderListListener);
        // The header shows user@host, or the cloudlink text chosen by getCurrentDisplayConnect.
        setAccountInfo(R.drawable.sidemenu_user, mSelServer.getName(), mSelServer.getUsername() + "@" + getCurrentDisplayConnect());

        // Session setup can block on the network, so it runs on a worker thread and only the UI
        // change is posted back.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The session manager is a process-wide singleton. It is initialised once,
                    // with a MailStationAPI for this server as its authentication API and with
                    // redirect support turned on.
                    boolean bInit = QBW_SessionManager.getSingletonObject().isInited();
                    if (bInit == false) {
                        DebugLog.log(DEBUG_TAG + "mContext = " + mContext + ", mMailStationAPI = " + mMailStationAPI);
                        if (mMailStationAPI == null) {
                            mMailStationAPI = new MailStationAPI(mContext, mSelServer);
                        }
                        QBW_SessionManager.getSingletonObject().init(
                                new QBW_SessionManagerConfiguration.Builder(mContext)
                                        .setAuthenticationAPI(mMailStationAPI)
                                        .seLoginStatusListener(null)
                                        .setSupportRedirect(true)
                                        .build()
                        );
                    }
                    // The acquired session is kept in mSession, which getStationVersion and the
                    // help portal read later.
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The instant backup switch appears only when a session exists and its
                            // NAS app version passes validNASFWversion against "1.1.0". Otherwise
                            // the zone type is reset to 0, so folder filtering uses that zone.
                            if (mSession != null && QCL_FirmwareParserUtil.validNASFWversion("1.1.0", mSession.getNASAppVersion())) {
                                showInstantBackupSwitchArea(true, CommonResource.getCurrentZoneType(mContext));
                            } else {
                                CommonResource.setCurrentZoneType(mContext, 0);
                            }
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected boolean processBackPressed() {
        // when back pressed on main page, prompt dialog to user
        String strLogoutConfirmMessage = String.format(getResources().getString(R.string.confirm_to_logout), mSelServer.getName());
        // Pressing back on the main page asks before logging out. The confirm button runs logout,
        // and the other button only closes the dialog.
        QBU_DialogManagerV2.showAlertDialog(mActivity,
                strLogoutConfirmMessage,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        return true;
    }

    @Override
    protected boolean initControl() {
        // Nothing here runs when the base initialisation fails. Otherwise the method returns true
        // even if reading the server or opening the cache throws.
        boolean bSuperInit = super.initControl();

        if (bSuperInit == false) {
            return false;
        }
        boolean isActivityRunning = false;
        Intent i = getIntent();
        try {
            if (i != null) {
                // The server chosen on the login screen arrives as the "server" parcelable, and
                // every later step depends on it.
                mSelServer = i.getParcelableExtra("server");

                if (mSelServer == null) {
                    DebugLog.log("[DEBUG][MainNavigationDrawerActivity]----initControl > mSelServer == null");
                } else {
                    DebugLog.log("[DEBUG][MainNavigationDrawerActivity]----initControl > mSelServer :" + mSelServer.getUniqueID());
                }

                if (mSelServer != null) {
                    // Stores the server's unique ID under "temp_server" in shared preferences.
                    CommonUtils.putSharedPreferenceValue(mContext, "temp_server", mSelServer.getUniqueID());
                }
                // The service manager's answer decides whether initMainFrameControl delays the
                // first account query.
                serviceReady = QmailServiceManager.getInstance(mContext).initControl(mSelServer);
            }
            // Opens the mail cache database that the insert helpers below clear and refill.
            mQMailCacheDatabaseManager = new QCL_QMailCacheDatabaseManager(mContext);
            mQMailCacheDatabaseManager.getReadableDatabase();
            isActivityRunning = ServerLoginActivity.activityIsRunning();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.log("MainNavigationDrawerActivity, activity is Running:" + isActivityRunning);
        return true;
    }


    /**
     * The listener field is declared as the base interface, so it is cast to reach resetAccount,
     * which clears the selection and queries the accounts again.
     */
    public void forceRefreshMailAccount() {
        ((IQmailServiceListener.IQmailQueryAccountListener) mIQueryMailAccountListener).resetAccount();
    }

    @Override
    protected void onAskToRefreshSlideMenuContent() {
        try {
            // Pull-to-refresh passes false here, while the first load and resetAccount pass true.
            QmailServiceManager.getInstance(mContext).queryMailAccount(false, mIQueryMailAccountListener, mIQueryFolderListListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFirmwareVersion() {
        // Gives the help-desk interface an empty firmware string; the portal launched from the
        // menu reads the firmware from mSelServer instead.
        return "";
    }


    @Override
    public String getNASModel() {

        if (mSelServer != null) {
            return mSelServer.getModelName();
        }
        return "";
    }

    @Override
    public String getNASDisplay() {

        if (mSelServer != null) {
            return mSelServer.getDisplayModelName();
        }
        return "";
    }

    @Override
    public String getStationName() {
        return getResources().getString(R.string.station_name);
    }

    @Override
    public String getStationVersion() {

        // Empty until updateMailRelateInfo has acquired a session.
        if (mSession != null) {
            return mSession.getNASAppVersion();
        }
        return "";
    }


    private void logout() {
        DebugLog.log("logout()");
        try {
            // Opens the login screen only when it is not already running. FLAG_ACTIVITY_CLEAR_TOP
            // removes the activities above it in the task.
            if (ServerLoginActivity.activityIsRunning() == false) {
                startActivityWidthFlags(ServerLoginActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
            if (qmailInstance != null) {
                // Ends the session the service manager holds. clearAccountPrefData then drops the
                // stored account selection, so the next login starts without one.
                CommonResource.logout(mActivity, qmailInstance.getSession());
            }
            clearAccountPrefData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try block, so the activity closes even when a logout step throws.
        finish();
    }

    @Override
    protected boolean onSlideMenuItemClick(SlideMenuItem slideMenuItem) {

        // A null item is reported as handled and nothing else happens.
        if (slideMenuItem == null) {
            return true;
        }

        try {
            // Negative ids are fixed drawer entries, and any other id is a mail item decoded in
            // the default branch. Items that open another activity return false, while in-page
            // changes fall through to return true.
            switch (slideMenuItem.mId) {
                case -1006:
                    //logout App
                    logout();
                    break;

                case -1008: {

                    //set current zone type was 1, instant backup mode
                    CommonResource.setCurrentZoneType(this, 1);
                    // Changing the zone type re-queries the accounts, so the folder lists are
                    // rebuilt with the other zone's folders.
                    forceRefreshMailAccount();
                    if (mEmailListFragment != null) {
                        // The mode is a static field of EmailListFragment and is written only when
                        // a list fragment exists.
                        EmailListFragment.mShowSwitchBackupInstantMode = 1;
                    }
                    break;
                }
                case -1007: {

                    //set current zone type was 0, Rolling backup mode
                    CommonResource.setCurrentZoneType(this, 0);
                    forceRefreshMailAccount();
                    if (mEmailListFragment != null) {
                        EmailListFragment.mShowSwitchBackupInstantMode = 0;
                    }
                    break;
                }
                case -1003:

                    // Settings open as a separate activity, with the server, the from_logining
                    // flag and the action_settings action.
                    Intent intent = new Intent();
                    intent.putExtra("from_logining", true);
                    intent.putExtra("server", mSelServer);
                    // Passes an empty version when the session has not been acquired yet.
                    intent.putExtra("StationVersion", getStationVersion());
                    intent.setClass(this, SettingsWithCommActivity.class);
                    intent.setAction("action_settings");
                    startActivity(intent);
                    return false;

                case -1002:
                    // The download folder manager opens as its own activity with no extras.
                    Intent i = new Intent();
                    i.setClass(this, DownloadFolderManagerActivity.class);
                    startActivity(i);
                    return false;

                case -1004: {
                    //slide menu: about app.

                    Intent intent1 = new Intent();
                    intent1.putExtra("server", mSelServer);
                    intent1.putExtra("StationVersion", getStationVersion());
                    intent1.setClass(this, AboutQmailWithCommActivity.class);
                    startActivity(intent1);
                    return false;
                }

                case -1102: {
                    // The help portal starts only when a server is known, and the station version
                    // is added only once a session exists. With no server the item does nothing.
                    QHL_CustomerPortal customerPortal = new QHL_CustomerPortal(2);
                    if (mSelServer != null) {
                        customerPortal.setFirmware(mSelServer.getFWversion());
                        customerPortal.setNasModel(mSelServer.getModelName());
                        customerPortal.setNasDisplay(mSelServer.getDisplayModelName());
                        customerPortal.setStationName(getResources().getString(R.string.station_name));
                        if (mSession != null) {
                            customerPortal.setStationVersion(mSession.getNASAppVersion());
                        }
                        customerPortal.start(this);
                    }
                }
                return false;
                default:
                    // The previous list fragment is deinitialised before a new one is made for
                    // each mail item click.
                    if (mEmailListFragment != null) {
                        mEmailListFragment.deinit();
                    }
                    mEmailListFragment = new EmailListFragment();
                    mEmailListFragment.mTitleString = slideMenuItem.mTitle;
                    // item id = folder type * MAIL_ITEM_BASE + account position
                    int accountId = slideMenuItem.mId % MAIL_ITEM_BASE;
                    int itemType = slideMenuItem.mId / MAIL_ITEM_BASE;
                    // Only the six folder types open a list. Ids with any other type, such as
                    // group headers, leave the new fragment unattached.
                    if (itemType == 1 || itemType == 2 || itemType == 4 || itemType == 8 || itemType == 16 || itemType == 32) {
                        String folderName = "";
                        try {
                            if (QCL_AndroidDevice.isGooglePlayServicesAvailable(mContext)) {
                                DebugLog.log("getIntent() action = " + getIntent().getAction());
                                Bundle extra = getIntent().getBundleExtra("openMail");
                                if (extra != null) {
                                    DebugLog.log("getIntent() notificationBundle = " + extra);
                                    folderName = extra.getString("folder");
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        // When the activity was opened from a notification, the folder named in
                        // the "openMail" bundle is selected instead of the clicked item, and the
                        // busy dialog is raised while it loads.
                        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("openMail") && folderName != null && folderName.length() > 0) {
                            showProgressDialog(0);
                            saveSelectedAccount(accountId, folderName);
                        } else {
                            // The folder is matched by its original display name from the server,
                            // not by the localized menu title.
                            saveSelectedAccount(accountId, slideMenuItem.getOriginalDisplayName());
                        }
                        replaceFragmentToMainContainer(mEmailListFragment);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected String getCurrentServerUniqueID() {
        if (mSelServer != null) {
            return mSelServer.getUniqueID();
        }
        return null;
    }

    @Override
    public void onSwitchChildFragment(androidx.fragment.app.Fragment childFragment) {
        // Child fragments are added on top of the main container with the back-stack flag set.
        addFragmentToMainContainer(childFragment, true);
    }

    @Override
    public void backToMainFragment() {
        try {
            // Pops every fragment stacked above the main frame, hides the up arrow and refreshes
            // the current list.
            popAllFragmentsBackStackFromParentFragment(mMainFrameFragment);
            setActionBarDisplayHomeAsUpEnabled(false);
            if (mEmailListFragment != null) {
                mEmailListFragment.refreshFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateSlideMenuUnreadCount(int unreadCount, int isCountadd) {
        try {
            // The tail text of the selected menu item holds its count, and an empty tail is read
            // as 0.
            SlideMenuItem slideMenu = getSlideMenuItemSelected();
            if (slideMenu.mTailed == null || slideMenu.mTailed.equals("")) {
                slideMenu.mTailed = "0";
            }
            int count = Integer.parseInt(slideMenu.mTailed);
            // Each of the three accepted isCountadd values adds unreadCount the same way, and a
            // negative value lowers the count; any other value leaves it unchanged. Example: tail
            // "5" with unreadCount -7 gives -2, which is clamped to 0.
            if (isCountadd == -1) {
                if (unreadCount != 0) {
                    count = count + unreadCount;
                    slideMenu.mTailed = Integer.toString((count >= 0) ? count : 0);
                }
            } else if (isCountadd == 0) {

                if (unreadCount != 0) {
                    count = count + unreadCount;
                    slideMenu.mTailed = Integer.toString((count >= 0) ? count : 0);
                }
            } else if (isCountadd == 1) {
                if (unreadCount != 0) {
                    count = count + unreadCount;
                    slideMenu.mTailed = Integer.toString((count >= 0) ? count : 0);
                }
            }

            // A zero count is shown as an empty tail rather than "0".
            if (slideMenu.mTailed.equals("0")) {
                slideMenu.mTailed = "";
            }

            redrawSlideMenuItems();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void showProgressDialog(final int progress) {
        // The work is posted to the UI thread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Progress 0 replaces a showing busy dialog with a new one, 100 dismisses it,
                    // and other values do nothing. A dialog that exists but is not showing is kept
                    // rather than recreated.
                    if (progress == 0) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        if (mDialog == null) {
                            mDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, true, true, "");
                        }
                    } else if (progress == 100) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showErrorDialog(boolean isHideProgress, String title, String msg) {
        try {

            // Creates the dialog only once; after that, a hidden dialog is only shown again.
            if (mErrorDialog == null) {
                mErrorDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

            } else if (!mErrorDialog.isShowing()) {
                mErrorDialog.show();
            }

            // Lets the caller close the busy dialog in the same step as showing the error.
            if (isHideProgress) {
                showProgressDialog(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the fragment for a fixed drawer id, or returns null for any other id.
     */
    androidx.fragment.app.Fragment createChildFragment(int fragmentId) {
        Bundle bundle = null;
        androidx.fragment.app.Fragment fragment = null;
        switch (fragmentId) {

            case -1002:
                fragment = new FileListManagerFragment();
                // Static flag on the fragment class, set before the fragment is returned.
                FileListManagerFragment.isLogin = true;
                return fragment;
            case -1003:
                bundle = new Bundle();
                bundle.putBoolean("from_logining", true);

                // Settings receive the current server and the from_logining flag in their
                // arguments.
                bundle.putParcelable("server", mSelServer);
                fragment = new SettingsFragment();
                fragment.setArguments(bundle);
                return fragment;
            case -1004:
                fragment = new AboutFragment();
                return fragment;
            default:
                return null;

        }
    }

    /**
     * The shorter overloads fill in defaults: detect-only calls never save to the back stack, and
     * the tagged call never runs detect-only.
     */
    private void switchChildFragmentById(int fragmentId, boolean bDetectOnly) {
        switchChildFragmentById(fragmentId, false, null, bDetectOnly);
    }

    private void switchChildFragmentById(int fragmentId, boolean saveToStack, String tag) {
        switchChildFragmentById(fragmentId, saveToStack, tag, false);
    }

    private void switchChildFragmentById(int fragmentId, boolean saveToStack, String tag, boolean bDetectOnly) {
        try {
            Integer childFragmentId = fragmentId;
            // A cached fragment is shown again instead of being rebuilt. Only a newly created
            // fragment is added to the cache, and a null from createChildFragment changes nothing.
            androidx.fragment.app.Fragment childFragment = (androidx.fragment.app.Fragment) mChildFragmentMap.get(childFragmentId);
            if (childFragment != null) {
                if (saveToStack) {
                    replaceFragmentToMainContainer(childFragment, true);
                } else {
                    replaceFragmentToMainContainer(childFragment);
                }
                return;
            }
            androidx.fragment.app.Fragment fragment = createChildFragment(fragmentId);
            if (fragment != null) {
                if (saveToStack) {
                    replaceFragmentToMainContainer(fragment, true);
                } else {
                    replaceFragmentToMainContainer(fragment);
                }
                mChildFragmentMap.put(childFragmentId, fragment);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an explicit intent for the class with the given flags and starts it.
     */
    private void startActivityWidthFlags(Class<?> activityClass, int activityFlags) {
        Intent intent = new Intent();
        intent.setFlags(activityFlags);
        intent.setClass(mActivity, activityClass);
        startActivity(intent);
    }

    public QCL_Server getServer() {
        return mSelServer;
    }

    /**
     * Stores the chosen account and folder in shared preferences and in the service manager, so
     * other screens can read the current selection.
     */
    private void saveSelectedAccount(int position, String displayName) {
        DebugLog.log("saveSelectedAccount listIndex = " + position + ", displayName = " + displayName);
        try {
            int accountId = -1;
            if (mMailAccountInfoList != null) {
                // position is an index into the account list, not an account ID. An out-of-range
                // index throws, and the exception is only printed.
                accountId = mMailAccountInfoList.getAccountList().get(position).getAccountID();
            }
            // Without an account list the ID stays -1, and the service's selected account is reset
            // instead of set.
            if (accountId < 0) {
                QmailServiceManager.getInstance(mContext).resetSelectedAccountID();
                DebugLog.log("Not found accountId");
                return;
            }
            QmailServiceManager.getInstance(mContext).setSelectedAccountId(accountId);
            // The folder list comes from the service manager for the account ID just selected.
            List<MMSAccountFolderEntry> lstFolderEntry = QmailServiceManager.getInstance(mContext).getMailFolderList(accountId);

            if (lstFolderEntry != null) {
                MMSAccountFolderEntry itemEntry = null;
                for (MMSAccountFolderEntry itemEntryTmp : lstFolderEntry) {
                    // Takes the first folder whose display name matches. With no match, the stored
                    // folder name is empty.
                    if (itemEntryTmp.getDisplayNam().equals(displayName)) {
                        itemEntry = itemEntryTmp;
                        break;
                    }
                }

                String folderName = (itemEntry != null) ? itemEntry.getFolderName() : "";
                String emailActName = mMailAccountInfoList.getAccountList().get(position).getAccountName();
                String emailDisplyName = mMailAccountInfoList.getAccountList().get(position).getDisplayName();

                // These are the four preferences that clearAccountPrefData removes on logout.
                CommonUtils.putSharedPreferenceValue(mContext, SystemConfig.KEY_ACCOUNT_ID, accountId);
                CommonUtils.putSharedPreferenceValue(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_ID, emailActName);
                CommonUtils.putSharedPreferenceValue(mContext, SystemConfig.KEY_ACCOUNT_SELECTED_FOLDER_NAME, folderName);
                CommonUtils.putSharedPreferenceValue(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_NAME, emailDisplyName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the same four keys that saveSelectedAccount writes.
     */
    private void clearAccountPrefData() {
        CommonUtils.removeSharedPreferenceEntry(mContext, SystemConfig.KEY_ACCOUNT_ID);
        CommonUtils.removeSharedPreferenceEntry(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_ID);
        CommonUtils.removeSharedPreferenceEntry(mContext, SystemConfig.KEY_ACCOUNT_SELECTED_FOLDER_NAME);
        CommonUtils.removeSharedPreferenceEntry(mContext, SystemConfig.KEY_ACCOUNT_EMAIL_NAME);
    }

    /**
     * Receives account query results and posts every menu change to the UI thread.
     */
    private IQmailServiceListener mIQueryMailAccountListener = new IQmailServiceListener.IQmailQueryAccountListener() {
        @Override
        public void onTaskStart() {
        }

        @Override
        public void resetAccount() {
            // Clearing the selection first lets the folder listener select the default inbox again
            // when the new results arrive.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        clearSlideMenuItemSelected();
                        QmailServiceManager.getInstance(mContext).queryMailAccount(true, mIQueryMailAccountListener, mIQueryFolderListListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void noAccountDetected() {

            // With no accounts there is nothing to show, so the activity closes after the toast.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, getString(R.string.not_found_any_account), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }

        @Override
        public void showMessageDialogue(int msgTxtId) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the refresh spinner before the warning; the dialog's button closes the
                    // activity through mExitAppBtnClickListener.
                    startSlideMenuRefreshAnimation(false);
                    QBU_DialogManagerV2.showMessageDialog(
                            mContext,
                            getString(R.string.warning),
                            getString(msgTxtId),
                            0,
                            mExitAppBtnClickListener);
                }
            });
        }

        @Override
        public void onTaskInterrupted(String action) {
        }

        @Override
        public void onTaskProgress(int progress) {
            // Forwards progress to the shared busy dialog, so 0 opens it and 100 closes it.
            showProgressDialog(progress);
        }

        @Override
        public void onTaskComplete(boolean bTaskfullyCompleted, Object listItem, final int pos, final int totalItemCount) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A non-negative pos removes one account group, and removeSlideMenuItem
                        // matches it against account IDs. A negative pos carries a new account
                        // list.
                        if (pos >= 0) {
                            removeSlideMenuItem(pos);
                        } else {
                            startSlideMenuRefreshAnimation(false);
                            // The list is ignored, with a toast, when it is missing or the
                            // activity is already destroyed.
                            if (listItem == null || mFlagTerminated) {
                                Toast.makeText(mContext, "onTaskComplete, listItem is null", Toast.LENGTH_LONG).show();
                                return;
                            }
                            mMailAccountInfoList = (MMSMailAccountInfo) listItem;
                            int i = 0;
                            int iGroupIndex = 0;
                            SlideMenuItem slideMenuGroupItem = null;
                            // Each account becomes a group whose id is its list position, the same
                            // position that folder ids add to their type step.
                            for (MMSMailAccountEntry entry : mMailAccountInfoList.getAccountList()) {
                                if (entry != null) {
                                    // A null entry leaves slideMenuGroupItem as the previous
                                    // account's item, which is then inserted again at this index.
                                    slideMenuGroupItem = new SlideMenuItem(i, entry.getDisplayName(), entry.getAccountName(), false);
                                }
                                updateSlideMenuItem(iGroupIndex, slideMenuGroupItem, null);
                                i++;
                                iGroupIndex = i;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Handles one account's folder list per call; accountId is the account the folders belong to.
     */
    private IQmailServiceListener mIQueryFolderListListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {
        }

        @Override
        public void onTaskInterrupted(String action) {
        }

        @Override
        public void onTaskProgress(int progress) {
            showProgressDialog(progress);
        }

        @Override
        public void onTaskComplete(boolean bTaskfullyCompleted, final Object listItem, final int accountId, int arg3) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing folder list or a destroyed activity ends the call silently,
                        // while a missing or empty account list shows an error.
                        if (listItem == null || mFlagTerminated) {
                            return;
                        }
                        if (mMailAccountInfoList == null) {
                            showErrorDialog(true, getString(R.string.error), getString(R.string.get_data_error));
                            return;
                        }
                        ArrayList<MMSMailAccountEntry> accountList = mMailAccountInfoList.getAccountList();
                        if (accountList == null || accountList.size() <= 0) {
                            showErrorDialog(true, getString(R.string.error), getString(R.string.get_data_error));
                            return;
                        }

                        // pos is the index of the answering account and pos2 the index of the
                        // default account. If no entry matches, pos stays 0, so the folders go
                        // under the first account.
                        int pos = 0;
                        int pos2 = -1;
                        int index = 0;
                        for (MMSMailAccountEntry mailAccountEntry : mMailAccountInfoList.getAccountList()) {
                            if (mailAccountEntry.getAccountID() == accountId) {
                                pos = index;
                            }
                            if (mailAccountEntry.getAccountID() == mMailAccountInfoList.getDefaultAccountID()) {
                                pos2 = index;
                            }
                            index++;
                        }
                        // index counts the entries, so it is 0 only for an empty list, which the
                        // check above has already returned from.
                        MMSMailAccountEntry mailAccount = (index > 0) ? mMailAccountInfoList.getAccountList().get(pos) : null;

                        SlideMenuItem slideMenuGroupItem = (mailAccount != null) ? new SlideMenuItem(pos, mailAccount.getDisplayName(), mailAccount.getAccountName(), false) : null;

                        // keep only the folders of the current zone
                        mAccountFolderInfo = new MMSAccountFolderInfo();
                        // Example: with current zone 1 and folders in zones 0, 1 and 1, the two
                        // zone-1 entries are kept and the total is set to 2.
                        MMSAccountFolderInfo temp = (MMSAccountFolderInfo) listItem;
                        for (int i = 0; i < temp.getFolderList().size(); i++) {
                            if (temp.getFolderList().get(i).getZone() == CommonResource.getCurrentZoneType(mActivity)) {
                                mAccountFolderInfo.getFolderList().add(temp.getFolderList().get(i));
                            }
                        }
                        mAccountFolderInfo.setTotal(mAccountFolderInfo.getFolderList().size());

                        ArrayList<MMSAccountFolderEntry> accountFolderList = mAccountFolderInfo.getFolderList();

                        if (accountFolderList != null) {
                            // The filtered list replaces any earlier one for this account in the
                            // cache read by getAccountFolderInfo.
                            mAccountFolderInfoHashMap.put(accountId, mAccountFolderInfo);

                            List<SlideMenuItem> folderNameList = new ArrayList<SlideMenuItem>();

                            int iFolderCount = accountFolderList.size();

                            for (int i = 0; i < iFolderCount; i++) {
                                // getMailFolderModelData gives each folder its packed id, icon and
                                // title for this account position.
                                MailFolderModel folder = getMailFolderModelData(mailAccount, accountFolderList.get(i), pos);

                                SlideMenuItem item = null;
                                // Zone 1 folders show their total item count, and other zones show
                                // the unread count. A count of 0 builds an item with no tail.
                                int count = accountFolderList.get(i).getZone() == 1 ? accountFolderList.get(i).getSize() : accountFolderList.get(i).getUnReadSize();
                                if (count == 0) {
                                    item = new SlideMenuItem(folder.getId(), folder.getResourceID(), folder.getLocalizedName());
                                } else {
                                    item = new SlideMenuItem(folder.getId(), folder.getResourceID(), folder.getLocalizedName(), String.valueOf(count));
                                }

                                try {
                                    // Item type 2 marks these as child rows under the account
                                    // group.
                                    item.mItemType = 2;
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }

                                // Keeps the server display name so onSlideMenuItemClick can match
                                // the folder even when the title is localized.
                                item.setOriginalDisplayName(accountFolderList.get(i).getDisplayNam());
                                folderNameList.add(item);
                            }

                            updateSlideMenuItem(pos, slideMenuGroupItem, folderNameList);

                            SlideMenuItem slideMenuItemSelected = getSlideMenuItemSelected();
                            // When the default account was not found in the list, the first
                            // account counts as the default.
                            if (pos2 == -1) {
                                pos2 = 0;
                            }
                            // An item is selected automatically only on the first load, when
                            // nothing is selected, and only for the default account's folders.
                            if (slideMenuItemSelected == null && pos == pos2) {
                                String folderName = "";
                                try {
                                    if (QCL_AndroidDevice.isGooglePlayServicesAvailable(mContext)) {
                                        android.os.Bundle extra = getIntent().getBundleExtra("openMail");
                                        if (extra != null) {
                                            folderName = extra.getString("folder");
                                        }
                                    }
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                                DebugLog.log("defaultAccountPosition = " + pos2);
                                // MAIL_ITEM_BASE + pos2 is the inbox id of the default account;
                                // for example, pos2 = 1 gives 257. Selecting it and then passing
                                // it to onSlideMenuItemClick opens that inbox just as a tap would.
                                setSlideMenuItemSelected(MAIL_ITEM_BASE + pos2);
                                expandSlideMenuGroupItem(pos2, true);
                                DebugLog.log("getSlideMenuItemSelected = " + getSlideMenuItemSelected());
                                onSlideMenuItemClick(getSlideMenuItemSelected());
                                startSlideMenuRefreshAnimation(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private String getCurrentDisplayConnect() {
        String strDisplayConnect = "";
        if (mSelServer != null) {
            strDisplayConnect = mSelServer.getHost();
        }

        try {
            String strServerLastConnectAddr = "";
            if ((mSelServer != null) && (mSelServer.getLastConnectAddr() != null) && (!mSelServer.getLastConnectAddr().isEmpty())) {
                strServerLastConnectAddr = mSelServer.getLastConnectAddr();
                strDisplayConnect = strServerLastConnectAddr;
                if ((strServerLastConnectAddr != null) && (!strServerLastConnectAddr.isEmpty())) {
                    if (strServerLastConnectAddr.equals("127.0.0.1")) {
                        strDisplayConnect = getString(R.string.str_connect_via_cloudlink);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return strDisplayConnect;
    }

    /**
     * Used by the warning dialog in showMessageDialogue; any click closes the activity.
     */
    private DialogInterface.OnClickListener mExitAppBtnClickListener
            = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Copies the notification's account, folder, uid and pair ID into the service manager, or
     * empty strings when the activity was not opened from a notification. It then decides whether
     * to query an existing pair or start pairing.
     */
    public void usePushNotification(QmailServiceManager qmailInstance) {
        try {
            String accountId = "";
            String folderName = "";
            String uId = "";
            String pairId = "";
            if (mActivity.getIntent() != null && mActivity.getIntent().getBundleExtra("openMail") != null) {
                Bundle extra = mActivity.getIntent().getBundleExtra("openMail");
                accountId = extra.getString("account_id");
                folderName = extra.getString("folder");
                uId = extra.getString("uid");
                pairId = extra.getString("pair_id");
                // Removing the extra means later getBundleExtra("openMail") calls on this intent
                // return null, so the notification data is consumed once.
                mActivity.getIntent().removeExtra("openMail");
                qmailInstance.setPNMailInfo(accountId, folderName, uId, pairId);
            } else {
                qmailInstance.setPNMailInfo("", "", "", "");
            }
            // Must run before the checks below, since it fills pairID, pairStatus, unpairStatus
            // and serverController.
            getPairStatusFromDB();
            // A stored unpair state of 2 means the user turned pairing down, so neither a query
            // nor an initialisation is started.
            if (unpairStatus != PUSH_NOTIFICATION_PAIR_STATUS_SKIP) {
                //createPair
                if (pairID != null && pairID.length() > 0) {
                    qmailInstance.queryPNPair(mQueryPNPairListener);
                } else {
                    qmailInstance.initialPushNotification(mInitialPushNotificationServiceListener);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    /**
     * Reads the stored record for mSelServer and keeps a new QBW_ServerController, which later
     * listeners use to write pair info back. It needs mSelServer to be set.
     */
    public void getPairStatusFromDB() {
        serverController = new QBW_ServerController(mActivity);
        pairID = serverController.getServer(mSelServer.getUniqueID()).getPairID();
        pairStatus = serverController.getServer(mSelServer.getUniqueID()).getPairStatus();
        unpairStatus = serverController.getServer(mSelServer.getUniqueID()).getUnpairStatus();
    }

    /**
     * Handles the reply to initialPushNotification. A null reply, "false" or any unlisted value
     * ends in a dialog whose Pair button retries initialisation and whose Cancel button disables
     * pairing.
     */
    private IQmailServiceListener mInitialPushNotificationServiceListener = new IQmailServiceListener() {

        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskInterrupted(String action) {

        }

        @Override
        public void onTaskProgress(int progress) {

        }

        @Override
        public void onTaskComplete(boolean bTaskfullyCompleted, Object result, int action, int errorCode) {

            DebugLog.log("isEnd = " + bTaskfullyCompleted + ", result = " + result + ", arg1 = " + action + ",arg2 = " + errorCode);

            try {
                String dialogMessage;
                // Reloads the stored state, since a dialog may have changed it since
                // usePushNotification ran.
                getPairStatusFromDB();
                String initialResult = (String) result;
                if (initialResult != null) {
                    // A "true" or "false" reply shows the server answers, so a server marked as
                    // not supporting push is reset to not initialised.
                    if ((pairStatus == PUSH_NOTIFICATION_PAIR_STATUS_NOT_SUPPORT && (initialResult.equalsIgnoreCase("true") || initialResult.equalsIgnoreCase("false")))) {
                        pairStatus = PUSH_NOTIFICATION_PAIR_STATUS_NOT_INITIAL;
                        mSelServer.setPairStatus(pairStatus);
                        serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                    }
                    // First-time case: the user is asked. Agreeing checks permission and creates a
                    // pair through mCreatePNPairListener; declining stores unpair state DISABLE.
                    if (unpairStatus == PUSH_NOTIFICATION_PAIR_STATUS_NOT_INITIAL && initialResult.equalsIgnoreCase("true")) {
                        dialogMessage = getResources().getString(R.string.receive_notifications_from_the_nas);
                        QBU_DialogManagerV2.showAlertDialog(mActivity, dialogMessage, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                CommonResource.checkPermissionAndDoPair(mActivity, mCreatePNPairListener);
                            }

                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                mSelServer.setUnpairStatus(unpairStatus);
                                serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                dialog.dismiss();
                            }
                        });
                        return;
                    } else if (pairID != null && pairID.length() > 0 && initialResult.equalsIgnoreCase("true")) {
                        // With a known pair ID and a "true" reply, the existing pair is checked
                        // instead of a new one being created.
                        try {
                            QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
                            qmailInstance.queryPNPair(mQueryPNPairListener);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (initialResult.equalsIgnoreCase("false")) {
                        dialogMessage = mActivity.getResources().getString(R.string.is_not_allowed_to_receive_notifications_please_enable_it);
                    } else if (initialResult.equalsIgnoreCase("2")) {
                        // Reply "2" marks the server as not supporting push and ends without a
                        // dialog.
                        pairStatus = PUSH_NOTIFICATION_PAIR_STATUS_NOT_SUPPORT;
                        mSelServer.setPairStatus(pairStatus);
                        serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                        return;
                    } else if (initialResult.equalsIgnoreCase("37")) {
                        // Reply "37" shows the login-required message, and its only button
                        // disables pairing.
                        final String loginDialogMessage = mActivity.getResources().getString(R.string.you_must_be_logged_in_to_receive_notifications_on_web_browsers_and_mobile_devices);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.setMessage(loginDialogMessage);
                                    alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.qbu_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                            mSelServer.setUnpairStatus(unpairStatus);
                                            serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                            }
                        });
                        return;
                    } else {
                        dialogMessage = mActivity.getResources().getString(R.string.is_not_allowed_to_receive_notifications_please_enable_it);
                    }
                } else {
                    DebugLog.log("cgi failed !! maybe this NAS not support Qmail push notification");
                    dialogMessage = mActivity.getResources().getString(R.string.connect_fail_try_again);
                }
                // The message is copied into a final local so the posted runnable can use it.
                final String finalDialogMessage = dialogMessage;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setMessage(finalDialogMessage);

                            alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.pair), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                    try {
                                        QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
                                        qmailInstance.initialPushNotification(mInitialPushNotificationServiceListener);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            alertDialogBuilder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                    mSelServer.setUnpairStatus(unpairStatus);
                                    serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Handles the reply to pair creation; a non-empty string result is taken as the new pair ID.
     */
    private IQmailServiceListener mCreatePNPairListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskInterrupted(String action) {

        }

        @Override
        public void onTaskProgress(final int progress) {
            DebugLog.log("progress = " + progress);
            MainNavigationDrawerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress 0 creates a new cancelable pairing dialog, and 100 dismisses it if
                    // it is showing.
                    if (progress == 100) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            DebugLog.log("mProgressDialog.dismiss()");
                            mProgressDialog.dismiss();
                        }
                    } else if (progress == 0) {
                        mProgressDialog = new ProgressDialog(mContext);

                        mProgressDialog.setMessage(MainNavigationDrawerActivity.this.getString(R.string.pairing));
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.show();
                    }
                }
            });
        }

        @Override
        public void onTaskComplete(boolean bTaskfullyCompleted, Object result, int action, int errorCode) {
            DebugLog.log("isEnd = " + bTaskfullyCompleted + ", result = " + result + ", arg1 = " + action + ",arg2 = " + errorCode);
            try {
                String createPairResult = (String) result;
                if (createPairResult != null && createPairResult.length() > 0) {
                    // A new controller is created here, so saving does not depend on
                    // getPairStatusFromDB having run.
                    serverController = new QBW_ServerController(mActivity);
                    pairStatus = PUSH_NOTIFICATION_PAIR_STATUS_ENABLE;
                    unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_ENABLE;
                    mSelServer.setPairID(createPairResult);
                    mSelServer.setPairStatus(pairStatus);
                    mSelServer.setUnpairStatus(unpairStatus);
                    // Both states become ENABLE along with the pair ID, and mSelServer is saved as
                    // the stored record.
                    serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.successfully_paired), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // An empty or null result offers Pair, which retries creation after the
                    // permission check, or Cancel, which disables pairing.
                    final String dialogMessage = mActivity.getResources().getString(R.string.connect_fail_try_again);
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setMessage(dialogMessage);
                                alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.pair), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                        CommonResource.checkPermissionAndDoPair(mActivity, mCreatePNPairListener);
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                        mSelServer.setUnpairStatus(unpairStatus);
                                        serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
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
    };

    /**
     * Handles the reply to queryPNPair for an existing pair ID and picks a dialog by the returned
     * status string.
     */
    private IQmailServiceListener mQueryPNPairListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskInterrupted(String action) {

        }

        @Override
        public void onTaskProgress(int progress) {

        }

        @Override
        public void onTaskComplete(boolean bTaskfullyCompleted, Object result, int action, int errorCode) {
            DebugLog.log("isEnd = " + bTaskfullyCompleted + ", result = " + result + ", arg1 = " + action + ",arg2 = " + errorCode);
            try {
                String queryPairResult = (String) result;
                if (queryPairResult != null) {
                    if (queryPairResult.equalsIgnoreCase("enabled")) {
                        unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_ENABLE;
                        // "enabled" needs no prompt. unpairStatus is set to ENABLE, and mSelServer
                        // is written back as it stands.
                        serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                    } else if (queryPairResult.equalsIgnoreCase("disabled")) {
                        // "disabled" offers to turn the pair on again through setPNPair with
                        // mSetPNPairListener.
                        String dialogMessage = mActivity.getResources().getString(R.string.pn_service_is_disabled_enable_it_and_try_again);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.setMessage(dialogMessage);
                                    alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.qbu_enable), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            dialog.dismiss();
                                            try {
                                                QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
                                                qmailInstance.setPNPair(mSetPNPairListener, true);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    alertDialogBuilder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                            mSelServer.setUnpairStatus(unpairStatus);
                                            serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                            }
                        });
                    } else if (queryPairResult.equalsIgnoreCase("deleted")) {
                        // "deleted" offers to create a new pair, again after the permission check.
                        final String dialogMessage = mActivity.getResources().getString(R.string.failed_to_check_push_service_create_pair_again);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.setMessage(dialogMessage);
                                    alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.pair), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            dialog.dismiss();
                                            CommonResource.checkPermissionAndDoPair(mActivity, mCreatePNPairListener);
                                        }
                                    });
                                    alertDialogBuilder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                            mSelServer.setUnpairStatus(unpairStatus);
                                            serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                            }
                        });
                    } else {
                        DebugLog.log("status = " + queryPairResult);
                        // Reply "3", logged as an authentication failure, and reply "37" both show
                        // the login-required message, whose button disables pairing.
                        if (queryPairResult.equalsIgnoreCase("3")) {
                            DebugLog.log("3 : Authentication Failure");
                            final String dialogMessage = mActivity.getResources().getString(R.string.you_must_be_logged_in_to_receive_notifications_on_web_browsers_and_mobile_devices);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setMessage(dialogMessage);
                                        alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.qbu_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                                mSelServer.setUnpairStatus(unpairStatus);
                                                serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                                dialog.dismiss();
                                            }
                                        });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                }
                            });
                            return;
                        } else if (queryPairResult.equalsIgnoreCase("37")) {
                            final String dialogMessage = mActivity.getResources().getString(R.string.you_must_be_logged_in_to_receive_notifications_on_web_browsers_and_mobile_devices);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setMessage(dialogMessage);
                                        alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.qbu_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                                mSelServer.setUnpairStatus(unpairStatus);
                                                serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                                dialog.dismiss();
                                            }
                                        });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                }
                            });
                            return;
                        } else if (queryPairResult.equalsIgnoreCase("0")) {
                            // Reply "0" starts initialisation again, as on a first run.
                            try {
                                QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
                                qmailInstance.initialPushNotification(mInitialPushNotificationServiceListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // Any other status offers to create a new pair.
                        final String dialogMessage = mActivity.getResources().getString(R.string.failed_to_check_push_service_create_pair_again);

                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.setMessage(dialogMessage);
                                    alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.pair), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            dialog.dismiss();
                                            CommonResource.checkPermissionAndDoPair(mActivity, mCreatePNPairListener);
                                        }
                                    });
                                    alertDialogBuilder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                            mSelServer.setUnpairStatus(unpairStatus);
                                            serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                            }
                        });
                    }
                } else {
                    // With no reply at all, the user can repeat the query or disable pairing.
                    final String dialogMessage = mActivity.getResources().getString(R.string.connect_fail_try_again);
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setMessage(dialogMessage);
                                alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                        try {
                                            QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
                                            qmailInstance.queryPNPair(mQueryPNPairListener);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                        mSelServer.setUnpairStatus(unpairStatus);
                                        serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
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
    };


    /**
     * Handles the reply to setPNPair. "1" means success, "3", "37" and "0" are handled as in the
     * query listener, and other statuses are only logged.
     */
    private IQmailServiceListener mSetPNPairListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskInterrupted(String action) {

        }

        @Override
        public void onTaskProgress(final int progress) {
            DebugLog.log("progress = " + progress);

            MainNavigationDrawerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress == 100) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            DebugLog.log("mProgressDialog.dismiss()");
                            mProgressDialog.dismiss();
                        }
                    } else if (progress == 0) {
                        mProgressDialog = new ProgressDialog(mContext);

                        mProgressDialog.setMessage(MainNavigationDrawerActivity.this.getString(R.string.pairing));
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.show();
                    }
                }
            });
        }

        @Override
        public void onTaskComplete(boolean bTaskfullyCompleted, Object result, int action, int errorCode) {
            DebugLog.log("isEnd = " + bTaskfullyCompleted + ", result = " + result + ", arg1 = " + action + ",arg2 = " + errorCode);
            try {
                String setPairResult = (String) result;
                if (setPairResult != null) {
                    if (setPairResult.equalsIgnoreCase("1")) {
                        DebugLog.log("set device status success");
                        // Success stores ENABLE for both states and shows a toast.
                        pairStatus = PUSH_NOTIFICATION_PAIR_STATUS_ENABLE;
                        unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_ENABLE;
                        mSelServer.setPairStatus(pairStatus);
                        mSelServer.setUnpairStatus(unpairStatus);
                        serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.successfully_paired), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                            }
                        });
                    } else {
                        DebugLog.log("status = " + setPairResult);
                        if (setPairResult.equalsIgnoreCase("3")) {
                            DebugLog.log("3 : Authentication Failure");
                            final String dialogMessage = mActivity.getResources().getString(R.string.you_must_be_logged_in_to_receive_notifications_on_web_browsers_and_mobile_devices);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setMessage(dialogMessage);
                                        alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.qbu_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                                mSelServer.setUnpairStatus(unpairStatus);
                                                serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                                dialog.dismiss();
                                            }
                                        });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                }
                            });
                            return;
                        }
                        if (setPairResult.equalsIgnoreCase("37")) {
                            final String dialogMessage = mActivity.getResources().getString(R.string.you_must_be_logged_in_to_receive_notifications_on_web_browsers_and_mobile_devices);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                        alertDialogBuilder.setCancelable(false);
                                        alertDialogBuilder.setMessage(dialogMessage);
                                        alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.qbu_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                                mSelServer.setUnpairStatus(unpairStatus);
                                                serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                                dialog.dismiss();
                                            }
                                        });

                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                }
                            });
                            return;
                        }
                        if (setPairResult.equalsIgnoreCase("0")) {
                            try {
                                QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
                                qmailInstance.initialPushNotification(mInitialPushNotificationServiceListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // A null reply offers to send the enable request again or to disable pairing.
                    final String dialogMessage = mActivity.getResources().getString(R.string.connect_fail_try_again);
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setMessage(dialogMessage);
                                alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                        try {
                                            QmailServiceManager qmailInstance = QmailServiceManager.getInstance(mContext);
                                            qmailInstance.setPNPair(mSetPNPairListener, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        unpairStatus = PUSH_NOTIFICATION_PAIR_STATUS_DISABLE;
                                        mSelServer.setUnpairStatus(unpairStatus);
                                        serverController.updateServerPairInfo(mSelServer.getUniqueID(), mSelServer);
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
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
    };

    /**
     * Searches the static model list in order and returns the folders of the first model whose
     * account number matches, or null when none matches.
     */
    public static List<MMSAccountFolderEntry> getAccountFolderList(int accountId) {
        List<MMSAccountFolderEntry> mboxes = null;

        Iterator iterator = mAccountModelList.iterator();
        while (iterator.hasNext()) {
            AccountsModel model = (AccountsModel) iterator.next();
            if (model.getAccountNo() == accountId) {
                mboxes = model.getFolderList();
                break;
            }
        }

        return mboxes;
    }

    /**
     * A null list leaves the table untouched. Otherwise every stored account row is removed before
     * the new rows are written.
     */
    private void insertAccountsDataIntoDB(ArrayList<MMSMailAccountEntry> accountList, int defaultAccountID) {

        if (accountList != null) {
            mQMailCacheDatabaseManager.clearMailAccounts();
            for (MMSMailAccountEntry account : accountList) {
                ContentValues cv = new ContentValues();
                cv.put("account_id", account.getAccountID());
                cv.put("account_name", account.getAccountName());
                cv.put("account_display_name", account.getDisplayName());
                cv.put("is_active", 1);
                // Only entries whose ID equals defaultAccountID get is_default 1; if none matches,
                // no row is marked default.
                if (account.getAccountID() == defaultAccountID) {
                    cv.put("is_default", 1);
                } else {
                    cv.put("is_default", 0);
                }
                cv.put("nas_id", mSelServer.getUniqueID());
                // Special folder names are read under the same keys that getMailFolderModelData
                // uses to recognise the sent, drafts, junk and trash folders.
                cv.put("special_foder_drafts", account.getSpecialFolderName("drafts_mbox"));
                cv.put("special_foder_sent", account.getSpecialFolderName("sent_mbox"));
                cv.put("special_foder_junk", account.getSpecialFolderName("junk_mbox"));
                cv.put("special_foder_trash", account.getSpecialFolderName("trash_mbox"));
                mQMailCacheDatabaseManager.insertMailAccounts(cv);
            }
            try {
                // After the insert, CommonResource.writeToSD is called; an IOException is only
                // logged.
                CommonResource.writeToSD(mContext);
            } catch (IOException e) {
                DebugLog.log(e.getMessage());
            }
        }
    }

    /**
     * Replaces one account's cached folders: only that account's rows are cleared, then all new
     * rows are inserted in one call.
     */
    private void insertAccountsFolders(ArrayList<MMSAccountFolderEntry> accountFolderList, int accountId) {
        if (accountFolderList != null) {
            mQMailCacheDatabaseManager.clearMailAccountFolder(accountId);
            List<ContentValues> cvList = new ArrayList<ContentValues>();
            for (MMSAccountFolderEntry folder : accountFolderList) {
                ContentValues cv = new ContentValues();
                cv.put("account_id", accountId);
                cv.put("nas_id", mSelServer.getUniqueID());
                cv.put("folder_name", folder.getFolderName());
                cv.put("folder_diaply_name", folder.getDisplayNam());
                cv.put("folder_item_count", folder.getSize());
                cv.put("folder_folder_unread_itemCount", folder.getUnReadSize());
                cv.put("is_active", 1);
                cv.put("zone_type", folder.getZone());
                cvList.add(cv);
            }
            // The list is copied into an array of the same size because the insert helper takes an
            // array.
            ContentValues[] cvArray = new ContentValues[cvList.size()];
            cvList.toArray(cvArray);
            mQMailCacheDatabaseManager.insertMailAccountFolders(cvArray);
            try {
                CommonResource.writeToSD(mContext);
            } catch (IOException e) {
                DebugLog.log(e.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the notification settings screen starts pairing whatever the resultCode.
        if (requestCode == QCL_NotificationHelper.REQUEST_CODE_NOTIFICATION_SETTING) {
            CommonResource.doPair(this, mCreatePNPairListener);
        } else {
            androidx.fragment.app.Fragment fragment = getVisibleFragmentFromMainContainer();
            // Results go straight to the visible compose or email list fragment; all others go to
            // the base class.
            if (fragment instanceof ComposeEmailFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            } else if (fragment instanceof EmailListFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    public String getComposeId() {
        return mComposeId;
    }

    public void setComposeId(String id) {
        mComposeId = id;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.content_container;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.layout_main_fragment_with_more_control;
    }

    @Override
    protected boolean enableSlideMenuManualControl() {
        return false;
    }

    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    protected boolean isSlideMenuGroupItemSupported(int groupId) {
        // Returns true only for the five fixed drawer ids listed. Account groups use other ids and
        // get false.
        boolean bIsSuported = false;

        switch (groupId) {
            case -1006:
            case -1005:
            case -1004:
            case -1003:
            case -1002:
                bIsSuported = true;
                break;
            default:
                break;
        }
        return bIsSuported;
    }

    @Override
    protected void onDrawerOpened(int gravity, boolean isOpen) {
    }

    @Override
    protected int getItemBackgroundResId() {
        return R.drawable.list_selector_slide_menu;
    }

    @Override
    protected int getItemSelectedBackgroundResId() {
        return R.drawable.list_selector_slide_menu_selected;
    }

    public boolean isDrawersOpen() {
        return false;
    }

    /**
     * Maps a folder to its menu id, title and icon; the id is pos plus the type step, so account
     * 2's sent folder gets 2 + 512 = 514. Inbox is matched by name, ignoring case, and is checked
     * first; the other types need an exact match against the account's special folder names.
     */
    private MailFolderModel getMailFolderModelData(MMSMailAccountEntry mailAccount, MMSAccountFolderEntry folder, int pos) {

        MailFolderModel mailFolderModel = new MailFolderModel();
        if (folder.getFolderName().equalsIgnoreCase("INBOX")) {
            mailFolderModel.setId(pos + MAIL_ITEM_BASE);
            mailFolderModel.setLocalizedName(getString(R.string.str_inbox));
            mailFolderModel.setResourceID(R.drawable.sidemenu_inbox);
        } else if (folder.getFolderName().equals(mailAccount.getSpecialFolderName("sent_mbox"))) {
            // A localized title is used only when the server name is the plain default; a renamed
            // folder keeps its own name.
            mailFolderModel.setId(pos + MAIL_ITEM_BASE * 2);
            if (folder.getDisplayNam().equalsIgnoreCase("Sent")) {
                mailFolderModel.setLocalizedName(getString(R.string.str_sent));
            } else {
                mailFolderModel.setLocalizedName(folder.getDisplayNam());
            }
            mailFolderModel.setResourceID(R.drawable.sidemenu_sent);
        } else if (folder.getFolderName().equals(mailAccount.getSpecialFolderName("trash_mbox"))) {
            // MAIL_ITEM_BASE * 8 * 2 equals MAIL_ITEM_BASE * 16, the trash step of 4096.
            mailFolderModel.setId(pos + MAIL_ITEM_BASE * 8 * 2);
            if (folder.getDisplayNam().equalsIgnoreCase("Trash")) {
                mailFolderModel.setLocalizedName(getString(R.string.str_trash));
            } else {
                mailFolderModel.setLocalizedName(folder.getDisplayNam());
            }
            mailFolderModel.setResourceID(R.drawable.sidemenu_trash);
        } else if (folder.getFolderName().equals(mailAccount.getSpecialFolderName("drafts_mbox"))) {
            mailFolderModel.setId(pos + MAIL_ITEM_BASE * 4);
            if (folder.getDisplayNam().equalsIgnoreCase("Drafts")) {
                mailFolderModel.setLocalizedName(getString(R.string.str_drafts));
            } else {
                mailFolderModel.setLocalizedName(folder.getDisplayNam());
            }
            mailFolderModel.setResourceID(R.drawable.sidemenu_draft);
        } else if (folder.getFolderName().equals(mailAccount.getSpecialFolderName("junk_mbox"))) {
            // Junk uses the generic folder icon rather than its own.
            mailFolderModel.setId(pos + MAIL_ITEM_BASE * 8);
            if (folder.getDisplayNam().equalsIgnoreCase("Junk")) {
                mailFolderModel.setLocalizedName(getString(R.string.str_spam));
            } else {
                mailFolderModel.setLocalizedName(folder.getDisplayNam());
            }
            mailFolderModel.setResourceID(R.drawable.sidemenu_folder);
        } else {
            // MAIL_ITEM_BASE * 8 * 4 equals MAIL_ITEM_BASE * 32, the custom step of 8192, so every
            // other folder decodes to type 32.
            mailFolderModel.setId(pos + MAIL_ITEM_BASE * 8 * 4);
            mailFolderModel.setLocalizedName(folder.getDisplayNam());
            mailFolderModel.setResourceID(R.drawable.sidemenu_folder);
        }
        return mailFolderModel;
    }

    /**
     * synchronized covers only the posting of the runnable; the menu work runs later on the UI
     * thread, in posting order.
     */
    private synchronized void updateSlideMenuItem(final int iGroupIndex, final SlideMenuItem slideMenuGroupItem, final List<SlideMenuItem> folderNameList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mFlagTerminated)
                        return;
                    // Records whether the selected item is one of this group's new children, so
                    // the selection can be restored after the rebuild.
                    SlideMenuItem itemSelected = getSlideMenuItemSelected();
                    boolean bChildItemSelected = false;
                    if (itemSelected != null && folderNameList != null) {
                        for (SlideMenuItem slideMenuItem : folderNameList) {
                            if (slideMenuItem.mId == itemSelected.mId) {
                                bChildItemSelected = true;
                                break;
                            }
                        }
                    }
                    // Removing by id before inserting keeps one group per account when results
                    // arrive again, and the comparator then restores the order.
                    removeSlideMenuItemById(slideMenuGroupItem.mId);
                    insertSlideMenuItem(iGroupIndex, slideMenuGroupItem, folderNameList, false);
                    sortSlideMenuItem(mListCmp);
                    redrawSlideMenuItems();
                    // Reselecting by id works because folder ids are rebuilt the same way from the
                    // account position and folder type.
                    if (bChildItemSelected) {
                        setSlideMenuItemSelected(itemSelected.mId);
                        expandSlideMenuGroupItem(iGroupIndex, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * pos is matched against account IDs here. The last matching entry gives the group index to
     * remove, no match removes nothing, and exceptions are discarded.
     */
    private synchronized void removeSlideMenuItem(final int pos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mFlagTerminated)
                        return;
                    // With no groups yet, there is nothing to remove.
                    if (getSlideMenuGroupItemCount() == 0)
                        return;
                    int iGroupIndex = -1;
                    int i = 0;
                    for (MMSMailAccountEntry entry : mMailAccountInfoList.getAccountList()) {
                        if (entry.getAccountID() == pos)
                            iGroupIndex = i;
                        i++;
                    }
                    if (iGroupIndex > -1) {
                        removeSlideMenuGroupItem(iGroupIndex);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

}
