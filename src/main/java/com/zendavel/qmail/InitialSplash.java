/*
 * Runs the app's first screen on top of the QBU_Splash base. Before the base onCreate it turns on
 * quick IP change and, where enabled, kicks off the auto software update check and the push token
 * setup. It then reads the chosen server, refreshes QID info, finishes when it is a duplicate
 * launcher start, and loads shared SystemConfig values from preferences, screen metrics and stored
 * certificates. When the splash ends, getNextPageIntent starts the mail service and routes to the
 * tutorial on first run, or to server login otherwise.
 */
package com.zendavel.qmail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qmail.about.TutorialWithCommActivity;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.main.QmailService;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.activity.splash.QBU_Splash;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

public class InitialSplash extends QBU_Splash {

    /**
     * Server passed in the "server" extra, or null when the intent lacks one.
     */
    protected QCL_Server SelServer = null;

    /**
     * Delay in milliseconds handed to setTimeout, used only when auto update is enabled.
     */
    private static final int	TIME_JUMPTONEXTPAGE	= 5000;
    private SharedPreferences mPreferences;

    private QBW_ServerController mServerController;

    @Override
    protected Intent getNextPageIntent() {
        // The service start and receiver registration are inside a try block, so a failure there
        // is only printed and the next-page intent is still returned.
        Intent intent = new Intent();
        try {
            Intent intentService = new Intent();
            intentService.setClass( InitialSplash.this, QmailService.class);
            startService(intentService);
            CommonResource.registerConnectReceiver(getApplicationContext());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // First run goes to the tutorial; otherwise the login screen is opened with the
        // "navigatelogin" action so it can tell this entry path apart.
        if(QBU_Tutorial.isFirstTimeRunMode(this) ){    // Check user first time use this app
            intent.setClass( getApplicationContext(), TutorialWithCommActivity.class);
        }else{
            intent.setClass( getApplicationContext(), ServerLoginActivity.class);
            intent.setAction("navigatelogin");
        }
        return intent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        QBW_SessionManager.setSupportQuickChangeIp(true);

        try{
            // Only with auto update enabled does the splash wait 5000 ms and query the update
            // status; an exception here, including from the region check, is logged and startup
            // carries on.
            if (QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(this)){
                setTimeout(TIME_JUMPTONEXTPAGE);
                QBW_SoftwareUpdateManager.setAppInitLaunch();
                QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(this,"");
            }

            QnapDeviceIcon.setChina(QCL_RegionUtil.isInChina(this));
        } catch (Exception e) {
            DebugLog.log(e);
        }

        //push notification setup needs Google Play services; skip it when they are unavailable
        if (QCL_AndroidDevice.isGooglePlayServicesAvailable(this)){
            // Clears the badge count and reads the stored push token, both only when Google Play
            // services are present.
            MyFcmListenerService.resetBadgeCount(getApplicationContext());
            MyFcmListenerService.getTokenFromPrefs(this);
        }

        super.onCreate(savedInstanceState);

        DebugToast.show( getApplicationContext(), "Verson:1120_flavorPublish", Toast.LENGTH_LONG);

        Intent intent = getIntent();

        if(intent != null) {
            // The intent is checked for null before reading the extra, so SelServer stays null
            // when there is no intent.
            SelServer = intent.getParcelableExtra("server");
        }
        QBW_QidHelper.updateAllQIDInfoByThread(this);

        // avoid Application was launched more than once
        if (!InitialSplash.this.isTaskRoot()) {
            // When the activity is not its task's root yet was started from the launcher with
            // ACTION_MAIN, the app is already running below it, so this copy finishes at once and
            // skips the setup that follows.
            final Intent intentLauncher = getIntent();
            final String intentAction = intentLauncher.getAction();
            if (intentLauncher.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Logging and debug toasts switch on only when the FLAG_DEBUGGABLE bit is set in the
        // application flags, that is when the flags masked by that bit are non-zero.
        DebugLog.setEnable(this, (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
        DebugToast.setEnable((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server controller is built and initialised off the main thread, and
                // mServerController is assigned inside this thread.
                mServerController = new QBW_ServerController(InitialSplash.this);
                mServerController.init();
            }
        }).start();

        initSystemConfig();

        // AUTO_LOGIN is first loaded from preferences in initSystemConfig and is then forced to
        // true when the controller has been assigned and reports status 2.
        if(mServerController!=null&&mServerController.getStatus()==2){
            SystemConfig.AUTO_LOGIN = true;
        }
    }

    private void initSystemConfig() {
        //initial window width/height
        WindowManager windowManager = getWindowManager();
        // Window width and height are read from the default display's size into SystemConfig along
        // with the screen's size in inches.
        windowManager.getDefaultDisplay();

        Point outPoint = new Point();
        windowManager.getDefaultDisplay().getSize(outPoint);

        SystemConfig.WINDOW_WIDTH = outPoint.x;
        SystemConfig.WINDOW_HEIGHT = outPoint.y;

        SystemConfig.SCREEN_INCHES = QCL_ScreenUtil.getScreenInch( windowManager );

        DebugLog.log("[QNAP]---WIDTH: " + SystemConfig.WINDOW_WIDTH + " HEIGHT: " + SystemConfig.WINDOW_HEIGHT);
        DebugLog.log("[QNAP]---SCREEN INCHES: " + SystemConfig.SCREEN_INCHES);
        mPreferences = getSharedPreferences(
                "qmail_preferences", MODE_PRIVATE);

        //reset settings on TAS devices
        if(QCL_BoxServerUtil.isTASDevice()){
            // On TAS devices the download folder size, realtime transcoding and auto login
            // settings are reset, and wifi_only is written as false before it is read below, so
            // WIFI_ONLY ends up false there.
            CommonResource.resetTASDownloadFolderSize( this );
            //reset wifi only
            mPreferences.edit().putBoolean("wifi_only", false).commit();
            CommonResource.resetTASRealtimeTranscode(this);
            CommonResource.resetTASAutoLogin(this);
        }
        SystemConfig.DOWNLOAD_WRITE_RULE = mPreferences.getInt("download_rule", 0);
        SystemConfig.AUTO_LOGIN = mPreferences.getBoolean("auto_login", false);
        SystemConfig.WIFI_ONLY = mPreferences.getBoolean("wifi_only", false);
        SystemConfig.SLEEP_MODE = mPreferences.getBoolean("sleep_mode", false);

        int limitedValue = CommonResource.getDownloadFolderLimitedValue(getApplicationContext());
        // The stored values are used as indexes into LIMIT_FOLDER_SIZE, so a stored value of 0
        // picks its first entry and one past the array's end throws
        // ArrayIndexOutOfBoundsException.
        SystemConfig.FOLDER_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[limitedValue];

        int cacheValue = CommonResource.getCacheLimitedValue(getApplicationContext());
        SystemConfig.CACHE_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[cacheValue];

        int sleepTime = mPreferences.getInt("sleep_time", 0);
        // sleep_time defaults to 0, which selects the first SET_TIME entry.
        SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[sleepTime];

        SystemConfig.MUSIC_SHAKER = mPreferences.getBoolean("music_shaker", true);
        SystemConfig.CACHE_PATH = CommonResource.getAvailableCacheDirPath(this);
        SystemConfig.HEADSET_CONTROL = mPreferences.getBoolean("headset_control",
                true);

        SystemConfig.TURN_ON_RTT = mPreferences.getBoolean("realtime_transcode",true);

        SystemConfig.DOWNLOAD_FOLDER_PATH = CommonResource.getDownloadFolder(getApplicationContext());

        //keep the left panel pinned by default on large screens and above
        int screenLayoutSize = QCL_ScreenUtil.getScreenLayoutSize(getApplicationContext());
        // The pin default depends on screen size: for example, an xlarge layout (4) is at least
        // large (3) and defaults to pinned, while a normal layout (2) does not; a stored value
        // overrides either default.
        if(Configuration.SCREENLAYOUT_SIZE_LARGE <= screenLayoutSize)
            SystemConfig.PIN_THE_LEFT_PANEL = mPreferences.getBoolean("pin_the_left_panel", true);
        else
            SystemConfig.PIN_THE_LEFT_PANEL = mPreferences.getBoolean("pin_the_left_panel", false);
        SystemConfig.DISPLAY_TRANSFER_NOTIFICATION_BAR = mPreferences.getBoolean("show_transfer_status_notification", false);

        // The context is set first, and the certificates stored in the database are loaded after
        // it.
        CertificateHelper.setContext(getApplicationContext());
        CertificateHelper.loadCertificateFromDB(this);
    }

    @Override
    protected int getIDimgLandscapeSplash() {
        // Splash image used in landscape, with the portrait one below; the base class chooses
        // between them.
        return R.drawable.ic_landscape_splash;
    }

    @Override
    protected int getIDimgProtraitSplash() {
        return R.drawable.ic_portrait_splash;
    }
}
