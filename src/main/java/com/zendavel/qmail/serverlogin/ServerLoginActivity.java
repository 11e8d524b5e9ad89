package com.zendavel.qmail.serverlogin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zendavel.qmail.MyFcmListenerService;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.commonbase.BaseActionBarActivity;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.main.QmailServiceManager;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.widget.listener.QBU_OnSingleClickListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandlerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.debugtools.DebugLog;

import org.openintents.filemanager.util.CommonUtils;

import java.util.ArrayList;

/**
 * The saved NAS servers, the app's home screen: a row logs in to its server and opens the main
 * screen with the "server" extra, its edit button (or a long click) opens EditServerActivity, and
 * "Add NAS" opens the LAN search, from which a server is added. It stays in the back stack under
 * the main screen while the app runs (activityIsRunning). The actions its callers send:
 * navigatelogin (from the splash; logs in to the last server when auto login is on), openMail
 * (a push notification: logs in and hands the push extras to the main screen as its "openMail"
 * bundle), connectTutk (logs in to the last server through CloudLink), qidlogin (QID sign-in for
 * "targetServer", then a login to it) and logout (ends the sessions and the mail work).
 */
public class ServerLoginActivity extends BaseActionBarActivity {
    private static final String TAG = "[ServerLoginActivity] ";
    public static final String ACTION_NAVIGATE_LOGIN = "navigatelogin";
    private static final int REQUEST_CODE_ADD_SERVER = 1;
    private static final int REQUEST_CODE_EDIT_SERVER = 2;
    private static final int REQUEST_CODE_QID_LOGIN = 3;

    /**
     * Instances between onCreate and onDestroy; the sync service ends the process after its sync
     * once none is left.
     */
    private static int sRunningCount = 0;

    private ListView mServerListView = null;
    private ServerListAdapter mServerListAdapter = null;
    private final ArrayList<QCL_Server> mServerList = new ArrayList<QCL_Server>();
    private QBW_NASLoginHandlerV2 mNasLoginHandler = null;
    /**
     * The push extras of an openMail action, handed on with the next main screen opened.
     */
    private Bundle mOpenMailExtras = null;
    /**
     * The server of a QID sign-in started for the qidlogin action or for a login that needs it.
     */
    private QCL_Server mQidTargetServer = null;

    public static boolean activityIsRunning() {
        return sRunningCount > 0;
    }

    /**
     * Brings the screen to the front, closing the screens above it.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ServerLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sRunningCount++;
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mQidTargetServer = savedInstanceState.getParcelable("targetServer");
        }
        // Binds the mail service while the list shows: it connects asynchronously, and the main
        // screen hands it the push mail and the pairing check as soon as it is created.
        QmailServiceManager.getInstance(getApplicationContext());
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.app_server_login;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setTitle(R.string.app_name);
        }
        mServerListView = (ListView) findViewById(R.id.app_server_list);
        mServerListView.setEmptyView(findViewById(R.id.app_server_list_empty));
        mServerListAdapter = new ServerListAdapter(this, mServerList);
        mServerListAdapter.setMode(ServerListAdapter.MODE_EDIT);
        mServerListAdapter.setClickItemNotifyHandler(mLoginItemHandler);
        mServerListAdapter.setLongClickItemNotifyHandler(mEditItemHandler);
        mServerListAdapter.setServerMoreEditNotifyHandler(mEditItemHandler);
        mServerListView.setAdapter(mServerListAdapter);
        findViewById(R.id.app_button_add_server).setOnClickListener(new QBU_OnSingleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ServerLoginActivity.this, SearchNasActivity.class), REQUEST_CODE_ADD_SERVER);
            }
        }));
        updateView();
        // A screen rebuilt after a configuration change does not run its action again.
        if (savedInstanceState == null) {
            handleAction(getIntent());
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        updateView();
        handleAction(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The edit, search and QID pages change the saved servers while this screen waits below.
        SystemConfig.UPDATE_SERVERLIST = false;
        updateView();
    }

    @Override
    protected void onDestroy() {
        sRunningCount--;
        if (mNasLoginHandler != null) {
            mNasLoginHandler.cancel();
        }
        // Leaving the server list ends the app: the service stops its work and cleans the cache.
        if (isFinishing()) {
            QmailServiceManager.getInstance(getApplicationContext()).notifyAppIsTerminated();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("targetServer", mQidTargetServer);
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Reloads the saved servers into the list; safe to call from any thread.
     */
    public void updateView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            });
            return;
        }
        mServerList.clear();
        mServerList.addAll(new QBW_ServerController(this).getServerList());
        if (mServerListAdapter != null) {
            mServerListAdapter.notifyDataSetChanged();
        }
    }

    private void handleAction(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        DebugLog.log(TAG + "action: " + action);
        if (action.equals(CommonResource.ACTION_LOGOUT)) {
            logout(intent);
        } else if (action.equals(MyFcmListenerService.NOTIFICATION_ACTION_OPEN_MAIL)) {
            mOpenMailExtras = intent.getExtras();
            QCL_Server server = getServerByPairId(intent.getStringExtra(MyFcmListenerService.NOTIFICATION_NEW_MAIL_TAG_PAIR_ID));
            login(server != null ? server : getLastServer());
        } else if (action.equals(CommonResource.ACTION_TRY_TUTK)) {
            QCL_Server server = getLastServer();
            if (server != null) {
                createLoginHandler(server).NASLoginWithTUTK(new LoginListener(), server, new QCL_IPInfoItem());
            }
        } else if (action.equals(SystemConfig.ACTION_QID_LOGIN)) {
            mQidTargetServer = intent.getParcelableExtra("targetServer");
            Intent qidIntent = new Intent(this, QBW_QidLogin.class);
            if (intent.getExtras() != null) {
                qidIntent.putExtras(intent.getExtras());
            }
            startActivityForResult(qidIntent, REQUEST_CODE_QID_LOGIN);
        } else if (action.equals(ACTION_NAVIGATE_LOGIN) && SystemConfig.AUTO_LOGIN) {
            login(getLastServer());
        }
    }

    /**
     * The server the main screen last opened (preference "temp_server"), or null.
     */
    private QCL_Server getLastServer() {
        String uniqueId = CommonUtils.getSharedPreferenceStringValue(this, SystemConfig.PREFERENCES_TEMP_SERVER);
        if (uniqueId == null || uniqueId.isEmpty()) {
            return null;
        }
        return new QBW_ServerController(this).getServer(uniqueId);
    }

    private QCL_Server getServerByPairId(String pairId) {
        if (pairId != null && !pairId.isEmpty()) {
            for (QCL_Server server : new QBW_ServerController(this).getServerList()) {
                if (pairId.equals(server.getPairID())) {
                    return server;
                }
            }
        }
        return null;
    }

    /**
     * Ends the sessions of the server (the "server" extra, else the last one) on the NAS, stops
     * the sync and the other mail work of the service, and shows the list.
     */
    private void logout(Intent intent) {
        QCL_Server extraServer = intent.getParcelableExtra("server");
        final QCL_Server server = extraServer != null ? extraServer : getLastServer();
        QmailServiceManager serviceManager = QmailServiceManager.getInstance(getApplicationContext());
        serviceManager.stopSyncMailThread();
        serviceManager.notifyAppIsTerminated();
        CommonResource.setSessionInfo(null);
        if (server != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    QBW_SessionManager.getSingletonObject().releaseAllSessions(server, new QBW_CommandResultController());
                }
            }).start();
        }
    }

    private QBW_NASLoginHandlerV2 createLoginHandler(QCL_Server server) {
        if (mNasLoginHandler != null) {
            mNasLoginHandler.cancel();
        }
        mNasLoginHandler = new QBW_NASLoginHandlerV2.Builder(this).setQBW_AuthenticationAPI(new MailStationAPI(this, server))
                .setLaunchBehavior(1)
                .setSupportRedirect(true)
                .create();
        return mNasLoginHandler;
    }

    /**
     * Logs in to a saved server. A password that was not remembered is asked for first; a saved
     * server without a network opens the main screen on its cached mail.
     */
    private void login(QCL_Server server) {
        if (server == null) {
            return;
        }
        if ("0".equals(server.getDoRememberPassword()) && server.getPassword().isEmpty()) {
            askPasswordAndLogin(server);
            return;
        }
        server.cleanAlreadyConnectList();
        server.cleanConnectList();
        if (!CommonResource.checkNetworkAvailable(this, server)) {
            if (server.isNewServer()) {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
            } else {
                openMainScreen(server);
            }
            return;
        }
        createLoginHandler(server).NASLoginWithUDP(new LoginListener(), server, new QCL_IPInfoItem());
    }

    private void askPasswordAndLogin(final QCL_Server server) {
        View dialogView = View.inflate(this, R.layout.dialog_username_or_password, null);
        final EditText editTextUsername = (EditText) dialogView.findViewById(R.id.editText_username);
        final EditText editTextPassword = (EditText) dialogView.findViewById(R.id.editText_userpassword);
        final CheckBox checkBoxRemember = (CheckBox) dialogView.findViewById(R.id.checkBox_RememberPassword);
        editTextUsername.setText(server.getUsername());
        checkBoxRemember.setChecked(false);
        new AlertDialog.Builder(this)
                .setTitle(server.getName())
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        server.setUsername(editTextUsername.getText().toString());
                        server.setPassword(editTextPassword.getText().toString());
                        server.setRememberPassword(checkBoxRemember.isChecked() ? "1" : "0");
                        if (server.getPassword().isEmpty()) {
                            return;
                        }
                        login(server);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openMainScreen(QCL_Server server) {
        Intent intent = new Intent(this, MainNavigationDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("server", server);
        if (mOpenMailExtras != null) {
            intent.setAction(MyFcmListenerService.NOTIFICATION_ACTION_OPEN_MAIL);
            intent.putExtra(MyFcmListenerService.NOTIFICATION_ACTION_OPEN_MAIL, mOpenMailExtras);
            mOpenMailExtras = null;
        }
        startActivity(intent);
    }

    private void startQidLogin(QCL_Server server, boolean tokenExpired) {
        mQidTargetServer = server;
        Intent intent = new Intent(this, QBW_QidLogin.class);
        intent.putExtra("targetServer", server);
        if (tokenExpired) {
            intent.putExtra("assignedQid", server.getQid());
            intent.putExtra("qidLoginUrlSite", QCL_CloudUtil.getSigninSiteByQid(this, server.getQid()));
        }
        startActivityForResult(intent, REQUEST_CODE_QID_LOGIN);
    }

    private void showLoginError(int errorCode) {
        switch (errorCode) {
            case 1:
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
                break;
            case 3:
            case 22:
                Toast.makeText(this, R.string.str_permission_error, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateView();
        // A QID sign-in that succeeded logs in to its server again, with fresh connection info.
        if (requestCode == REQUEST_CODE_QID_LOGIN && resultCode == RESULT_OK && mQidTargetServer != null) {
            QCL_Server server = new QBW_ServerController(this).getServer(mQidTargetServer.getUniqueID());
            mQidTargetServer = null;
            if (server != null) {
                server.resetLastConnectionInfo(false);
                QBW_SessionManager.getSingletonObject().removeAllSession(server);
                login(server);
            }
        }
    }

    private final Handler mLoginItemHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 >= 0 && msg.arg1 < mServerList.size()) {
                login(mServerList.get(msg.arg1));
            }
        }
    };

    private final Handler mEditItemHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 >= 0 && msg.arg1 < mServerList.size()) {
                startActivityForResult(EditServerActivity.createIntent(ServerLoginActivity.this, mServerList.get(msg.arg1), false,
                        EditServerActivity.ERROR_NONE), REQUEST_CODE_EDIT_SERVER);
            }
        }
    };

    /**
     * The outcome of a login: a session with a sid (status 50) opens the main screen, 53 and 54
     * open the server's edit page with the matching error marks, 60 and 61 ask for the QID
     * sign-in, 52 is a cancel; anything else failed.
     */
    private class LoginListener implements QBW_LoginStatusListener {
        @Override
        public void loginFinished(final int status, final QCL_Session session, QBW_CommandResultController controller) {
            DebugLog.log(TAG + "loginFinished: " + status);
            final QCL_Server server = session != null ? session.getServer() : null;
            final boolean success = status != 52 && status != 53 && status != 54 && status != 60 && status != 61
                    && session != null && session.getSid() != null && !session.getSid().isEmpty();
            if (success) {
                CommonResource.setSessionInfo(new QCL_Session(session));
                if (server != null) {
                    server.setIsNewServer(false);
                    new QBW_ServerController(ServerLoginActivity.this).updateServer(server.getUniqueID(), server);
                }
            }
            final int errorCode = mNasLoginHandler != null ? mNasLoginHandler.getErrorCode() : 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (status == 53 || status == 54) {
                        startActivityForResult(EditServerActivity.createIntent(ServerLoginActivity.this, server, false,
                                status == 54 ? EditServerActivity.ERROR_USERNAME_PASSWORD : EditServerActivity.ERROR_UNKNOWN),
                                REQUEST_CODE_EDIT_SERVER);
                    } else if (status == 60 || status == 61) {
                        startQidLogin(server, status == 61);
                    } else if (status == 52) {
                        Toast.makeText(ServerLoginActivity.this, R.string.cancel_login, Toast.LENGTH_SHORT).show();
                    } else if (success) {
                        SystemConfig.UPDATE_SERVERLIST = true;
                        openMainScreen(server);
                    } else {
                        showLoginError(errorCode);
                    }
                }
            });
        }

        @Override
        public void notifyBatteryInfo(String name, String value) {
        }

        @Override
        public void notifyTwoStepVerification(boolean show) {
        }

        @Override
        public void updateServerAsForceSSL(QCL_Server server) {
            server.setSSL("1");
        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfo) {
        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfo) {
        }

        @Override
        public void notifyConnectionTypeChange(String connectionType) {
        }

        @Override
        public void sendInformation(String information) {
        }
    }
}
