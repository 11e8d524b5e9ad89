/*
 * Lets the user add a NAS server, either typed in by hand or picked from a search result, or edit
 * a saved one, and then either saves it or logs in to it at once. Setup fills the form from the
 * "server" extra and picks default ports from the SSL flag and a firmware comparison. The Done
 * action validates the fields in getServerEditText and builds the updated server in onDone. onDone
 * writes it through QBW_ServerController and then calls serverlogin or
 * updateServerAndCloseActivity. Login outcomes arrive in Login_listener and are carried onto the
 * main thread by loginHandler and updateErrorIconHandler. mServer is the working copy and
 * mOriginalServer the copy as opened; comparing them decides which tokens, sessions and caches are
 * dropped.
 */
package com.zendavel.qmail.serverlogin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.MailStationAPI;
import com.zendavel.qmail.common.QidControllerManager;
import com.zendavel.qmail.commonbase.BaseActionBarActivity;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.main.QmailServiceManager;
import com.zendavel.qmail.setting.SystemConfig;
import com.zendavel.qmail.transferstatus.DownloadManager;
import com.zendavel.qmail.transferstatus.DownloadService;
import com.zendavel.qmail.transferstatus.TransferStatusUtil;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandlerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_AutoPasteUtil;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EditServerActivity extends BaseActionBarActivity {

    /**
     * Error codes read from the "errorCode" extra and produced again by Login_listener.
     * setErrorMark puts warning icons on host, user and password for ERROR_UNKNOWN, on user and
     * password for ERROR_USERNAME_PASSWORD, and clears every icon for any other value, including
     * ERROR_NONE.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_USERNAME_PASSWORD = 2;
    private static final String TAG = "EditServerActivity - ";
    private final static int REQUEST_CODE_QID_LOGIN = 1;
    /**
     * Serves two roles: it is the fallback when a server reports an empty firmware version, and it
     * is the reference in every compareNASFWversion call. Those calls choose between the
     * system-port defaults and the web-port defaults.
     */
    private static final String DEFAULT_SERVER_FW = "4.0.0";
    private static final String DEFAULT_USERNAME = "admin";
    /**
     * The web-port defaults, used whenever compareNASFWversion(DEFAULT_SERVER_FW, firmware) is
     * negative: "80" without SSL and "8081" with SSL.
     */
    private static final String DEFAULT_WEB_PORT = "80";
    private static final String DEFAULT_WEB_PORT_FOR_SSL = "8081";
    /**
     * Values for msg.what in progressDialogHandler; any other value is ignored there.
     */
    private static final int PROGRESS_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;
    public final static String ACTION_ADDSERVERFROMSERVERSEARCH = "addserverfromserversearch";
    public final static String ACTION_ADDSERVERMANUALLY = "addservermanually";
    public final static int REQUESTCODE_SERVERSETTING_ADDSERVER_GETSERVERNETWORKINFOLIST = 0;
    /**
     * String flags written into the remember-password and SSL fields. They match the "1"/"0"
     * values that the server object's getDoRememberPassword and getSSL are compared against
     * throughout this class.
     */
    private static final String requestON = "1";
    private static final String requestOFF = "0";
    private EditText mServerNameEditText = null;
    private EditText mServerHostEditText = null;
    private EditText mUserNameEditText = null;
    private EditText mUserPasswordEditText = null;
    private LinearLayout mDomainLinearLayout = null;
    private TextView mServerLocalEditText = null;
    private TextView mServerDDNSEditText = null;
    private TextView mServerExternalEditText = null;
    private TextView mUseAutoPortText = null;
    private SwitchCompat mRememberPasswordBox = null;
    private SwitchCompat mUseSSLBox = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Set when Login_listener receives a failure status, so that loginHandler skips navigation.
     * serverlogin clears it at the start of each attempt. If it is still set when loginHandler
     * runs, loginHandler resets it, cancels the login handler and interrupts the domain thread.
     */
    private boolean mCancelLogin = false;
    private QCL_Session mSession = null;
    /**
     * Host text as it was first filled in. getServerEditText compares the field against it to
     * decide whether stored local IPs, DDNS and external IP are kept, and whether the
     * login-refresh flag is set. It stays "" for manual adds, so any host typed there counts as
     * changed.
     */
    private String mServerHostOrig = "";
    /**
     * Working copy that onDone rewrites and saves. It is an empty server for manual adds and a
     * copy of the passed server otherwise. mOriginalServer keeps the state as opened, and the
     * host, user, password and SSL comparisons run against it.
     */
    private QCL_Server mServer = new QCL_Server();
    private QCL_Server mOriginalServer = new QCL_Server();
    private boolean mAddServer = false;
    /**
     * Cleared by getServerEditText when any required value is missing. handDone is triggered only
     * while it stays true.
     */
    private boolean mCheckFlag = true;
    private String mServerName = "";
    private String mServerHost = "";
    private String mUserName = "";
    private String mUserPassword = "";
    private String mRememberPassword = "";
    private String mPort = "";
    private String mUseSSL = "";
    private HashMap<String, String> mLocal_ips = new HashMap<String, String>();
    private String mDdns = "";
    private String mExternal_ip = "";
    /**
     * "1" when the host text differs from mServerHostOrig and "" otherwise; it is handed to
     * setServerInfo in onDone.
     */
    private String mLoginRefresh = "";
    /**
     * True when the host field still matches mServerHostOrig. Only then are the original server's
     * local IPs, DDNS and external IP carried into the saved server.
     */
    private boolean mOldServerHost = true;
    private SwitchCompat mCheckBoxLoginImmediately = null;
    private QBW_NASLoginHandlerV2 mNasLoginHandler = null;
    private Thread mUpdateDomainListThread;
    private long mStartTime = 0;
    private long mEndTime = 0;
    private LinearLayout mAutoportLinearLayout = null;
    private LinearLayout mNicknameLinearLayout = null;
    private SwitchCompat mUseAutoPortBox = null;
    private EditText mInternalPortEditText = null;
    private EditText mExternalPortEditText = null;
    private FrameLayout mGotoAdvancedFrame = null;
    private ScrollView mEditNasWidget = null;
    private boolean mUseAutoPort = true;
    private boolean mUseSSLConnect = false;
    /**
     * Port mode from the spinner, in the order initUserPortPriority adds its strings: 0 LAN port
     * first, 1 Internet port first, 2 LAN only, 3 Internet only. In the advanced area, modes 0 and
     * 2 take the login port from the internal field and modes 1 and 3 from the external field.
     */
    private int mUserUseInputPortMode = 0;
    private String mUserInputInternalPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
    private String mUserInputExternalPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
    private TextView mUserInputInternalPortInfo = null;
    private TextView mUserInputExternalPortInfo = null;
    private ProgressDialog mDoneDialog = null;
    /**
     * True when a server arrived with addServer set, meaning it came from a search. It enables the
     * show-password toggle and lets gotoAdvancedSetting copy the searched server's ports. The host
     * watcher clears it when the host is emptied or the server is a TAS one.
     */
    private boolean mAddServerFromAutoSearch = false;

    private Button mBtnGotoAdvanceSetting = null;
    private Button mBtnGotoSimpleSetting = null;
    private TextView mServerNameEditTitle = null;
    private TextView mServerHostEditTitle = null;
    private TextView mUserNameEditTitle = null;
    private TextView mUserPasswordEditTitle = null;
    private TextView mShowPasswordDetail = null;
    private EditText mPortSimple = null;
    private LinearLayout mHostTitleAllAreaLinearLayout = null;
    private LinearLayout mUsernameTitleAllAreaLinearLayout = null;
    private LinearLayout mUserpdTitleAllAreaLinearLayout = null;
    private Spinner mHostUsePortBySpinner = null;
    /**
     * Both are used by the password watcher while the show-password toggle is disabled. The flag
     * marks that the user is typing in the field. mPasswordTemp holds the single character just
     * typed, or "" after a deletion, and this value replaces the stored password.
     */
    private boolean mPasswordGetFocus = false;
    private String mPasswordTemp = "";
    private LinearLayout mHostSelectPortAllAreaLinearLayout = null;
    private TextView mMoreDetail = null;
    private LinearLayout mAutoPortSimpleArea = null;
    private LinearLayout mAutoPortAdvanceArea = null;
    /**
     * Server passed in the intent. It is null for a manual add and is set back to null when the
     * host watcher drops the search link. Each port filler receives "mSelServer == null" as its
     * addServer argument, so null means new-server defaults.
     */
    private QCL_Server mSelServer = null;
    private MailStationAPI mMailStationAPI = null;

    /**
     * Taken from isTVRemoteByAuto. While true, every host edit resets the ports and drops
     * mSelServer, and the block at the end of setup hides most of the form.
     */
    private boolean mIsTASServer = false;
    private QBW_CommandResultController mCommandResultController = null;
    private QCL_AutoPasteUtil mAutoPasteCtrl = null;
    /**
     * Set by notifyTwoStepVerification. While true, onResume and onPause forward the lifecycle to
     * the auto-paste helper, so that a code copied in another app can be passed to the login
     * handler.
     */
    private boolean isShowDlg = false;
    /**
     * Set only when no server was passed in. onDone then marks the newly added server to try the
     * default port.
     */
    private boolean mManualAdd = false;

    /**
     * Builds the intent that initMainFrameControl reads. All three extras are always present:
     * addServer false means editing a saved server, and errorCode should be one of the ERROR_
     * constants.
     */
    public static Intent createIntent(Context context, QCL_Server server, boolean addServer, int errorCode) {
        Intent intent = new Intent();
        intent.setClass(context, EditServerActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("addServer", addServer);
        intent.putExtra("errorCode", errorCode);
        return intent;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_edit_server;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        boolean addServer = true;
        int errorCode = 0;
        boolean cleanSSL = false;
        // The views must be bound, and their listeners attached, before anything below fills or
        // toggles them.
        initEditServerUI();
        Intent mIntent = getIntent();
        if (mIntent != null) {
            // createIntent always supplies the extras, so getExtras() is expected to be non-null
            // here. A null "server" selects the manual-add branch further down.
            mSelServer = (QCL_Server) getIntent().getExtras().get("server");
            addServer = mIntent.getBooleanExtra("addServer", true);
            errorCode = mIntent.getIntExtra("errorCode", ERROR_NONE);
        }
        mAutoPasteCtrl = QCL_AutoPasteUtil.build(this);
        String currentFirmware;
        if (mSelServer != null) {
            // An empty version string is replaced by DEFAULT_SERVER_FW, so every later
            // compareNASFWversion call has a version to compare.
            if (!mSelServer.getFWversion().equals("")) {
                currentFirmware = mSelServer.getFWversion();
            } else {
                currentFirmware = DEFAULT_SERVER_FW;
            }
            // A passed-in server together with addServer true is treated as a search result.
            if (addServer) {
                mAddServerFromAutoSearch = true;
            }

            mIsTASServer = mSelServer.isTVRemoteByAuto();

            String server_ID = mSelServer.getUniqueID();
            String password = mSelServer.getPassword();
            QCL_Server searchResult = new QCL_Server(mSelServer);
            boolean userNameStatus = searchResult.getUsername().length() > 0 ? true : false;
            mServerNameEditText.setText(searchResult.getName());
            processEditText(mServerNameEditText);

            mServerHostEditText.setText(searchResult.getHost());
            processEditText(mServerHostEditText);
            mServerHostOrig = searchResult.getHost();

            mUserNameEditText.setText(searchResult.getUsername());
            processEditText(mUserNameEditText);
            mCheckBoxLoginImmediately.setChecked(true);

            // A server with no remember-password value is treated as remembering, so the switch
            // starts on. The local cleanSSL first holds this flag and is later reused for SSL.
            if (searchResult.getDoRememberPassword().isEmpty()) {
                searchResult.setRememberPassword("1");
            }
            cleanSSL = searchResult.getDoRememberPassword().equals("1");
            mRememberPasswordBox.setChecked(cleanSSL);
            mUseSSLBox.setVisibility(View.VISIBLE);
            // The password is shown only when remember is "1". If the intent password is empty and
            // remember is off, the copy's password is also set to "". Example: password "" with
            // remember "0" leaves both the field and searchResult's password empty.
            if (password.equals("")) {
                if (!searchResult.getDoRememberPassword().equals("1")) {
                    searchResult.setPassword("");
                } else {
                    mUserPasswordEditText.setText(searchResult.getPassword());
                }
            } else {
                if (searchResult.getDoRememberPassword().equals("1")) {
                    mUserPasswordEditText.setText(password);
                }
            }
            processEditText(mUserPasswordEditText);
            // If setting the switch changes its state, portChange runs and refreshes the port
            // hints and port fields. mServer has not been replaced yet at this point; that happens
            // on the next lines.
            cleanSSL = searchResult.getSSL().equals("1");
            mUseSSLBox.setChecked(cleanSSL);

            DebugLog.log("Server for edit: " + server_ID);
            // Two separate copies are made from the same source, so edits to mServer never touch
            // the baseline that onDone and Login_listener compare against.
            mServer = new QCL_Server(searchResult);
            mOriginalServer = new QCL_Server(searchResult);
            // The toggle is usable only for search results. For a saved server it stays disabled
            // and hidden until the password watcher replaces the stored password with newly typed
            // text.
            if (mAddServerFromAutoSearch) {
                mShowPasswordDetail.setEnabled(true);
            } else {
                mShowPasswordDetail.setEnabled(false);
            }
            mShowPasswordDetail.setVisibility(mAddServerFromAutoSearch ? View.VISIBLE : View.GONE);
        } else {
            // With no server passed: remember starts on, the toolbar and domain rows are hidden,
            // the password toggle is usable, and the firmware falls back to the default.
            mManualAdd = true;
            mRememberPasswordBox.setChecked(true);
            ((FrameLayout) findViewById(R.id.ToolBar)).setVisibility(View.GONE);
            mDomainLinearLayout.setVisibility(View.GONE);
            mCheckBoxLoginImmediately.setChecked(true);
            mShowPasswordDetail.setEnabled(true);
            mShowPasswordDetail.setVisibility(View.VISIBLE);
            currentFirmware = DEFAULT_SERVER_FW;
        }
        // processEditText only requests focus. The final focus is set by setDefaultFocus,
        // setErrorMark and setFocusUI, which run near the end of this method.
        processEditText(mUserNameEditText);
        // Add mode starts in the simple layout, without domain, auto-port or nickname rows, with
        // the advanced button shown and the toolbar hidden. Edit mode shows those rows and the
        // toolbar. Its delete button becomes the focus target above and to the left of the
        // login-immediately switch.
        if (addServer) {
            mDomainLinearLayout.setVisibility(View.GONE);
            mAutoportLinearLayout.setVisibility(View.GONE);
            mNicknameLinearLayout.setVisibility(View.GONE);
            mGotoAdvancedFrame.setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.ToolBar)).setVisibility(View.GONE);
        } else {
            mAutoportLinearLayout.setVisibility(View.VISIBLE);
            mNicknameLinearLayout.setVisibility(View.VISIBLE);
            mGotoAdvancedFrame.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.ToolBar)).setVisibility(View.VISIBLE);
            mCheckBoxLoginImmediately.setNextFocusUpId(R.id.button_DeleteServer);
            mCheckBoxLoginImmediately.setNextFocusLeftId(R.id.button_DeleteServer);

            // The domain block is shown only when the server has at least one local IP, a DDNS
            // name or an external IP.
            if (mServer.getLocalIP().size() == 0 && mServer.getDDNS().isEmpty() && mServer.getExternalIP().isEmpty()) {
                mDomainLinearLayout.setVisibility(View.GONE);
            } else {
                mDomainLinearLayout.setVisibility(View.VISIBLE);
                // Joins the local IP values with ", ". An empty value is skipped, but a separator
                // is still added whenever more entries follow. Example: values "a", "", "b" in
                // iteration order give "a, , b".
                Iterator it = mServer.getLocalIP().entrySet().iterator();
                String local_ips = "";
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    if (!pairs.getValue().toString().isEmpty()) {
                        local_ips = local_ips + pairs.getValue().toString();
                    }
                    if (it.hasNext()) {
                        local_ips = local_ips + ", ";
                    }
                }
                DebugLog.log("localips: " + local_ips);
                mServerLocalEditText.setText(local_ips);

                // Prefixes every DDNS entry with ", " and then removes the first prefix. Example:
                // entries "a" and "b" build ", a, b", which becomes "a, b". An empty list stays
                // "".
                Iterator ddnsIt = mServer.getDdnsList().iterator();
                String dns_list = "";
                while (ddnsIt.hasNext()) {
                    dns_list += ", " + ddnsIt.next();
                }
                if (!dns_list.isEmpty()) {
                    dns_list = dns_list.replaceFirst(", ", "");
                }
                mServerDDNSEditText.setText(dns_list);


                mServerExternalEditText.setText(mServer.getExternalIP());
            }
        }

        // Stored only here; the host watcher and onDone read it later to tell an add from an edit.
        mAddServer = addServer;
        mUseAutoPortBox.setChecked(mServer.isUseAutoPort());

        // A "-1" in either user-input port means no port was ever chosen, so a default is derived.
        // Example: with the port "" and SSL "0", a comparison result of 0 or more gives
        // SYSTEM_PORT_SSL_OFF and a negative one gives "80". A non-empty port is kept as it is.
        if (mServer.getUserInputInternalPort().equals("-1") || mServer.getUserInputExternalPort().equals("-1")) {
            if (mServer.getPort().equals("")) {
                if (mServer.getSSL().equals("1")) {
                    if (QCL_FirmwareParserUtil.compareNASFWversion(DEFAULT_SERVER_FW, currentFirmware) >= 0) {
                        mServer.setPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                    } else {
                        mServer.setPort(DEFAULT_WEB_PORT_FOR_SSL);
                    }
                } else {
                    if (QCL_FirmwareParserUtil.compareNASFWversion(DEFAULT_SERVER_FW, currentFirmware) >= 0) {
                        mServer.setPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                    } else {
                        mServer.setPort(DEFAULT_WEB_PORT);
                    }
                }
            }
            // The resulting port becomes both user-input ports, auto port is forced on, and the
            // port is recorded as the system port for the current SSL state. The web port is also
            // set when the firmware comparison is negative.
            mServer.setUserInputInternalPort(mServer.getPort());
            mServer.setUserInputExternalPort(mServer.getPort());
            mServer.setUseAutoPort(true);
            mUseAutoPortBox.setChecked(true);
            if (mUseSSLBox.isChecked()) {
                mServer.setSystemSSLPort(mServer.getPort());
            } else {
                mServer.setSystemPort(mServer.getPort());
            }
            if (QCL_FirmwareParserUtil.compareNASFWversion(DEFAULT_SERVER_FW, currentFirmware) < 0) {
                if (mUseSSLBox.isChecked()) {
                    mServer.setWebSSLPort(mServer.getPort());
                } else {
                    mServer.setWebPort(mServer.getPort());
                }
            }

        }
        // Fills the port fields. With auto port on, the values come from the server's known ports
        // or from defaults; with it off, from its user-input ports. "mSelServer == null" means
        // new-server defaults are used.
        changeInternalExternalPortInfo(mUseAutoPortBox.isChecked(), mUseSSLBox.isChecked(), mSelServer == null, mServer);
        initUserPortPriority();
        setClickArea();

        // Keeps the keyboard closed when the screen opens, even though several fields requested
        // focus above.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mServerHostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Emptying the host (whitespace is ignored), or any host edit on a TAS server,
                // drops the link to the searched server. The port returns to the SSL default, the
                // four known ports become -1 and mSelServer becomes null, so later port refills
                // use new-server values.
                if (editable.toString().replaceAll("\\s", "").isEmpty() || mIsTASServer) {
                    mAddServerFromAutoSearch = false;
                    mServer.setPort(mUseSSLBox.isChecked() ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON : QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                    mServer.setInternalHttpPort(-1);
                    mServer.setInternalHttpsPort(-1);
                    mServer.setExternalHttpPort(-1);
                    mServer.setExternalHttpsPort(-1);
                    mSelServer = null;
                }
                // While adding with the nickname row hidden, every host edit clears the name.
                // getServerEditText then falls back to the host as the name.
                if (mAddServer && mNicknameLinearLayout.getVisibility() == View.GONE) {
                    mServer.setName("");
                    mServerNameEditText.setText("");
                }
            }
        });

        // Applies mServer's auto-port flag to the switch again, now that mServer has its final
        // state for this screen.
        mUseAutoPortBox.setChecked(mServer.isUseAutoPort());

        // The hint is removed while the field has focus. mPasswordGetFocus tells the password
        // watcher that changes now come from the user's typing.
        mUserPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditServerActivity.this.mUserPasswordEditText.setHint(R.string.str_hint_userpassword);
                    mPasswordGetFocus = false;
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                    EditServerActivity.this.mUserPasswordEditText.setHint("");
                    mPasswordGetFocus = true;
                }
            }
        });

        mUserPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Acts only while the toggle is disabled and the field has focus. It records the text
            // that will replace the stored password: the typed character for a single insert, ""
            // for a single-character delete, or the first new character when an input method
            // replaces text. Example: stored "secret" with "a" typed at the end gives start 6,
            // before 0, count 1, so mPasswordTemp is "a".
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = s.toString();
                if (!mShowPasswordDetail.isEnabled()) {
                    if (mPasswordGetFocus == true) {
                        if (before == 0 && count == 1) { // start editing, go into 1st case.
                            mPasswordTemp = password.substring(start, start + 1);
                        } else if (before == 1 && count == 0) { //Clear it
                            mPasswordTemp = "";
                        } else if (before > 0 && count > 0) { // Most likely related to input method.
                            mPasswordTemp = password.substring(start, start + 1);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newStr = s.toString();
                // This runs on the first user change to a stored password. It enables and shows
                // the toggle and clears the focus flag, so the setText below does not re-enter
                // this branch. After 1 ms it replaces the field with mPasswordTemp and puts the
                // cursor at the end. Continuing the example, the field shows "a" and not
                // "secreta"; deleting one character from "secret" leaves an empty field.
                if (mPasswordGetFocus == true && newStr != null && newStr.length() > 0) {
                    if (!mShowPasswordDetail.isEnabled()) {
                        mShowPasswordDetail.setEnabled(true);
                        mShowPasswordDetail.setVisibility(View.VISIBLE);
                        mPasswordGetFocus = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mUserPasswordEditText.setText(mPasswordTemp);
                                mUserPasswordEditText.setSelection(mUserPasswordEditText.getText().length());
                            }
                        }, 1);
                    }
                }
            }
        });

        mPortSimple.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            // The simple port field drives both advanced fields and both of mServer's user-input
            // ports, so all four always hold the same typed value.
            @Override
            public void afterTextChanged(Editable editable) {
                String port = editable.toString();
                if (mServer != null) {
                    mServer.setUserInputInternalPort(port);
                    mServer.setUserInputExternalPort(port);
                }
                mInternalPortEditText.setText(port);
                mExternalPortEditText.setText(port);
            }
        });
        // Shows the simple port area when the internal and external fields hold the same text, and
        // the advanced area otherwise.
        updatePortArea();
        setDefaultFocus();
        // Marks the fields named by the incoming error code and restores the remember switch from
        // mServer. setFocusUI runs next and requests focus on the name field for edits or the host
        // field for adds.
        setErrorMark(errorCode);
        setFocusUI(mAddServer);

        //Check QNAP device by mobile API from SDK(QCL_BoxServerUtil) , if device is TAS
        //mServer.isTVRemoteByAuto,  don't show [Advanced Settings] option
        if (mServer.isTVRemoteByAuto() && QCL_BoxServerUtil.isTASDevice()) {
            ((FrameLayout) findViewById(R.id.gotoAdvancedSettings)).setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.ToolBar)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.linearlayout_domain)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.server_host_title_allarea)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.server_username_title_allarea)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.server_userpassword_title_allarea)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.remember_password)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layout_AutoPort)).setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //---Auto To paste code---///
        if (isShowDlg) {
            // When the clipboard changed while the screen was away, its text is passed to the
            // login handler as the security code for two-step verification.
            mAutoPasteCtrl.activityOnResume();
            DebugLog.log("isClipboardChanged = " + mAutoPasteCtrl.isClipboardChanged());
            if (mAutoPasteCtrl.isClipboardChanged()) {
                mNasLoginHandler.setSecurtiyCode(mAutoPasteCtrl.getClipboardText());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("onPause");
        // Hides the keyboard of whichever view holds focus, so it does not stay open over the next
        // screen.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            QCL_ScreenUtil.hideSoftInput(this, currentFocus.getWindowToken());
        }

        //---Auto To paste code---///
        if (isShowDlg) {
            // Paired with activityOnResume. It runs only while the two-step dialog is reported as
            // shown.
            mAutoPasteCtrl.activityOnPause();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Done hides the keyboard and runs getServerEditText. When the input is valid, that
            // posts to handDone and the save and login flow continues from there.
            case R.id.action_done:
                hideSoftInput();
                getServerEditText();
                return true;
            case android.R.id.home:
                // Up navigation cancels and leaves without saving anything.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_server_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful QID sign-in (RESULT_OK, as for the page's other callers) triggers work here.
        // The server is reloaded from the database by unique ID, its last connection info is
        // reset, its sessions are removed, and the login is retried. Any other result does nothing.
        if (requestCode == REQUEST_CODE_QID_LOGIN) {
            if (resultCode == RESULT_OK) {
                mServer = new QBW_ServerController(this).getServer(mServer.getUniqueID());
                mServer.resetLastConnectionInfo(false);
                QBW_SessionManager.getSingletonObject().removeAllSession(mServer);
                serverlogin();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Drops pending show and dismiss messages, so none of them touches a dialog after the
        // activity is destroyed.
        progressDialogHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Binds every view and attaches the listeners. Each switch's surrounding row also toggles it
     * through toggleCheckBoxItemEvent, so tapping anywhere on the row works. The simple port
     * starts at the SSL-off default, and all three port hints use mUseSSLConnect, which is still
     * false here.
     */
    private void initEditServerUI() {

        mServerNameEditText = (EditText) findViewById(R.id.server_name_edit);
        mServerNameEditTitle = (TextView) findViewById(R.id.server_name_title);

        mServerHostEditText = (EditText) findViewById(R.id.server_host_edit);
        mServerHostEditTitle = (TextView) findViewById(R.id.server_host_title);

        mNicknameLinearLayout = (LinearLayout) findViewById(R.id.layout_server_name_edit);

        mUserNameEditTitle = (TextView) findViewById(R.id.textView_UserNameElementTitle);
        mUserPasswordEditTitle = (TextView) findViewById(R.id.textView_UserPasswordElementTitle);
        mUserNameEditText = (EditText) findViewById(R.id.user_name_edit);
        mUserPasswordEditText = (EditText) findViewById(R.id.user_password_edit);

        mRememberPasswordBox = (SwitchCompat) findViewById(R.id.remember_password_checkbox);
        View rememberPassword = findViewById(R.id.remember_password);
        if (rememberPassword != null) {
            rememberPassword.setOnClickListener(toggleCheckBoxItemEvent);
        }

        mUseSSLBox = (SwitchCompat) findViewById(R.id.safe_connection_checkbox);
        // portChange is attached before initMainFrameControl sets the SSL switch from the server,
        // so that setting it also refreshes the port hints and port fields.
        mUseSSLBox.setOnCheckedChangeListener(portChange);
        View safeConnect = findViewById(R.id.safe_connection);
        if (safeConnect != null) {
            safeConnect.setOnClickListener(toggleCheckBoxItemEvent);
        }
        mDomainLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_domain);
        mServerLocalEditText = (TextView) findViewById(R.id.localEdit);
        mServerDDNSEditText = (TextView) findViewById(R.id.ddnsEdit);
        mServerExternalEditText = (TextView) findViewById(R.id.externalEdit);
        mServerLocalEditText.setSelected(true);
        mServerDDNSEditText.setSelected(true);
        mServerExternalEditText.setSelected(true);

        mAutoportLinearLayout = (LinearLayout) findViewById(R.id.layout_AutoPort);

        mUseAutoPortBox = (SwitchCompat) findViewById(R.id.autoport_checkbox);
        mUseAutoPortBox.setOnCheckedChangeListener(useAutoPortChange);
        View autoPort = findViewById(R.id.AutoPort);
        if (autoPort != null) {
            autoPort.setOnClickListener(toggleCheckBoxItemEvent);
        }

        mInternalPortEditText = (EditText) findViewById(R.id.internal_port_edit);
        mExternalPortEditText = (EditText) findViewById(R.id.external_port_edit);


        mGotoAdvancedFrame = (FrameLayout) findViewById(R.id.gotoAdvancedSettings);

        mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);

        mUserInputInternalPortInfo = (TextView) findViewById(R.id.internal_port_edit_description);
        mUserInputExternalPortInfo = (TextView) findViewById(R.id.external_port_edit_description);

        mHostUsePortBySpinner = (Spinner) findViewById(R.id.host_port_mode_order);

        mUseAutoPortText = (TextView) findViewById(R.id.textView_AutoPort);
        mHostTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_host_title_allarea);
        mUsernameTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_username_title_allarea);
        mUserpdTitleAllAreaLinearLayout = (LinearLayout) findViewById(R.id.server_userpassword_title_allarea);
        mAutoPortSimpleArea = (LinearLayout) findViewById(R.id.port_simple_display);
        mAutoPortAdvanceArea = (LinearLayout) findViewById(R.id.advance_area);
        mCheckBoxLoginImmediately = (SwitchCompat) findViewById(R.id.checkBox_LoginImmediately);
        View checkBoxLoginDiate = findViewById(R.id.LoginImmediately);
        if (checkBoxLoginDiate != null) {
            checkBoxLoginDiate.setOnClickListener(toggleCheckBoxItemEvent);
        }
        mHostSelectPortAllAreaLinearLayout = (LinearLayout) findViewById(R.id.host_select_port_all);
        // The port-order row is hidden here. The spinner inside it is still configured, and
        // getServerEditText still reads mUserUseInputPortMode.
        mHostSelectPortAllAreaLinearLayout.setVisibility(View.GONE);
        View safeSSl = findViewById(R.id.safe_connection);
        if (safeSSl != null) {
            safeSSl.setOnClickListener(toggleCheckBoxItemEvent);
        }
        mPortSimple = (EditText) findViewById(R.id.port_simple);

        mPortSimple.setText(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
        String portHintText = QCL_QNAPCommonResource.getHintPortText(this, mUseSSLConnect);
        mPortSimple.setHint(portHintText);
        mInternalPortEditText.setHint(portHintText);
        mExternalPortEditText.setHint(portHintText);

        mShowPasswordDetail = (TextView) findViewById(R.id.showpassword_toggle);
        mShowPasswordDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses visible or masked input from the toggle's current label and flips the
                // label. The cursor is then put back at the end of the password.
                if (mShowPasswordDetail.getText().equals(getString(R.string.show))) {
                    mUserPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mShowPasswordDetail.setText(R.string.hide);
                } else {
                    mUserPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mShowPasswordDetail.setText(R.string.show);
                }
                mUserPasswordEditText.setSelection(mUserPasswordEditText.getText().length());
            }
        });

        mMoreDetail = (TextView) findViewById(R.id.more_toggle);
        mMoreDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "More" switches from the simple port area to the advanced one. It seeds both
                // advanced fields with the simple port and moves focus to the internal port.
                mInternalPortEditText.setText(String.valueOf(mPortSimple.getText()));
                mExternalPortEditText.setText(String.valueOf(mPortSimple.getText()));
                mAutoPortAdvanceArea.setVisibility(View.VISIBLE);
                mAutoPortSimpleArea.setVisibility(View.GONE);
                mInternalPortEditText.requestFocus();
            }
        });


        Button mDeleteServerButton = (Button) findViewById(R.id.button_DeleteServer);
        // The touch listener only recolors the text and returns false, so the click listener still
        // fires and opens the delete confirmation.
        mDeleteServerButton.setOnTouchListener(buttonOnTouch);
        mDeleteServerButton.setOnClickListener(deleteEvent);
        mDeleteServerButton.setLongClickable(false);
        mBtnGotoAdvanceSetting = (Button) findViewById(R.id.button_goto_advanced);
        mBtnGotoAdvanceSetting.setOnClickListener(advancedSettingsEvent);
        mBtnGotoAdvanceSetting.setLongClickable(false);
        mBtnGotoSimpleSetting = (Button) findViewById(R.id.button_goto_simple);
        mBtnGotoSimpleSetting.setOnClickListener(simpleSettingsEvent);
        mBtnGotoSimpleSetting.setLongClickable(false);

        // Remember starts on. initMainFrameControl overrides this for passed-in servers using
        // their stored flag.
        mRememberPasswordBox.setChecked(true);
    }

    private void hideSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method reports that it is accepting text and a
        // view holds focus. Otherwise it only logs.
        if (inputManager.isAcceptingText()) {
            DebugLog.log("Software Keyboard was shown");
            if (getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } else {
            DebugLog.log("Software Keyboard was not shown");
        }

    }

    /**
     * Reads and validates the form. Each missing required item adds one line to a single alert, so
     * the user sees every problem at once. On success the values are copied into the m* fields
     * that onDone consumes, handDone is posted, and mServer is returned; on failure the alert is
     * shown and null is returned.
     */
    private QCL_Server getServerEditText() {
        mCheckFlag = true;
        String alertMessage = "";
        if (mServerHostEditText != null && String.valueOf(mServerHostEditText.getText()).length() > 0) {
            // Every whitespace character is removed; for example " my nas " becomes "mynas".
            mServerHost = String.valueOf(mServerHostEditText.getText()).replaceAll("\\s", "");
        } else {
            alertMessage = alertMessage + getString(R.string.str_no_server_host) + "\n";
            DebugLog.log("No serverHost");
            mCheckFlag = false;
        }

        // Check if don't have mServerName --> mServerName = mServerHost
        if (mServerNameEditText != null && String.valueOf(mServerNameEditText.getText()).length() > 0) {
            mServerName = String.valueOf(mServerNameEditText.getText());
        } else {
            // An empty name falls back to the host with whitespace stripped.
            mServerName = mServerHost;
            DebugLog.log("No server name,set with serverHost name");
        }

        if (mUserNameEditText != null && String.valueOf(mUserNameEditText.getText()).length() > 0) {
            mUserName = String.valueOf(mUserNameEditText.getText());
        } else {
            alertMessage = alertMessage + getString(R.string.str_no_username) + "\n";
            DebugLog.log("No userName");
            mCheckFlag = false;
        }

        if (mRememberPasswordBox != null) {
            if (mRememberPasswordBox.isChecked()) {
                mRememberPassword = requestON;
            } else {
                mRememberPassword = requestOFF;
            }

        }
        if (mUserPasswordEditText != null) {

            // An empty password is accepted as "". onDone later decides, from the remember flag,
            // whether to ask for it in a dialog.
            if (String.valueOf(mUserPasswordEditText.getText()).length() > 0) {
                mUserPassword = String.valueOf(mUserPasswordEditText.getText());
            } else {

                mUserPassword = "";
            }
        } else {
            alertMessage = alertMessage + getString(R.string.str_no_password) + "\n";
            DebugLog.log("No userPassword");
            mCheckFlag = false;
        }


        if (mUseSSLBox != null) {
            if (mUseSSLBox.isChecked()) {
                mUseSSL = requestON;
            } else {
                mUseSSL = requestOFF;
            }
        }


        if (mUseAutoPortBox != null) {
            mUseAutoPort = mUseAutoPortBox.isChecked();
        } else {
            mUseAutoPort = false;
        }

        if (mUseAutoPortBox != null) {
            // With auto port on, the simple field is used, or the SSL default when it is empty.
            // Example: SSL on and an empty field give SYSTEM_PORT_SSL_ON, while "8080" gives
            // "8080". The advanced area requires both port fields, and the mode picks which one
            // supplies mPort. Otherwise the simple field is required.
            if (mUseAutoPort) {
                if (mUseSSL == requestON) {
                    mPort = String.valueOf(mPortSimple.getText()).equals("") ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON : String.valueOf(mPortSimple.getText());
                } else {
                    mPort = String.valueOf(mPortSimple.getText()).equals("") ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF : String.valueOf(mPortSimple.getText());
                }

            } else if (mAutoPortAdvanceArea.getVisibility() == View.VISIBLE) {
                if (mInternalPortEditText != null && String.valueOf(mInternalPortEditText.getText()).length() > 0) {
                    if (mUserUseInputPortMode == 0 || mUserUseInputPortMode == 2) {
                        mPort = String.valueOf(mInternalPortEditText.getText());
                    }
                } else {
                    alertMessage = alertMessage + getString(R.string.nolanport) + "\n";
                    mCheckFlag = false;
                }

                if (mExternalPortEditText != null && String.valueOf(mExternalPortEditText.getText()).length() > 0) {
                    if (mUserUseInputPortMode == 1 || mUserUseInputPortMode == 3) {
                        mPort = String.valueOf(mExternalPortEditText.getText());
                    }
                } else {
                    alertMessage = alertMessage + getString(R.string.nointernetport) + "\n";
                    mCheckFlag = false;
                }

            } else {
                if (mPortSimple != null && String.valueOf(mPortSimple.getText()).length() > 0) {
                    mPort = String.valueOf(mPortSimple.getText());
                } else {
                    alertMessage = alertMessage + getString(R.string.nolanport) + "\n";
                    mCheckFlag = false;
                }
            }

        }


        // Both raw field texts are kept as the user-input ports whatever the mode, and onDone
        // stores them on the server.
        if (mInternalPortEditText != null) {
            mUserInputInternalPort = String.valueOf(mInternalPortEditText.getText());
        }

        if (mExternalPortEditText != null) {
            mUserInputExternalPort = String.valueOf(mExternalPortEditText.getText());
        }


        // Compares the raw text, before whitespace is stripped, against the host as first filled.
        // A change in spacing alone therefore counts as a changed host.
        if (String.valueOf(mServerHostEditText.getText()).equals(mServerHostOrig)) {
            mOldServerHost = true;
        } else {
            mOldServerHost = false;
        }


        // The local IP map is cleared and, only for an unchanged host, refilled from the original
        // server. With a changed host it stays empty whenever the displayed field had text.
        if (mServerLocalEditText != null && String.valueOf(mServerLocalEditText.getText()).length() > 0) {
            mLocal_ips.clear();
            if (mOldServerHost) {
                HashMap<String, String> mTemp = mOriginalServer.getLocalIP();
                if (mTemp != null) {
                    mLocal_ips.putAll(mTemp);
                }
            }
        }


        // DDNS and external IP are taken from the displayed text only for an unchanged host.
        // Otherwise they keep their previous values, which start as "".
        if (mServerDDNSEditText != null && String.valueOf(mServerDDNSEditText.getText()).length() > 0) {
            if (mOldServerHost)
                mDdns = String.valueOf(mServerDDNSEditText.getText());
        }


        if (mServerExternalEditText != null && String.valueOf(mServerExternalEditText.getText()).length() > 0) {
            if (mOldServerHost)
                mExternal_ip = String.valueOf(mServerExternalEditText.getText());
        }


        if (mCheckFlag == true) {

            // A changed host sets the refresh flag to "1" before the save starts. handDone runs
            // its work in a later main-thread message, not during this call.
            if (mOldServerHost) {
                mLoginRefresh = "";
            } else {
                mLoginRefresh = "1";
            }
            handDone.sendEmptyMessage(0);

            return mServer;
        } else {
            alarm(alertMessage, getCurrentFocus());
            return null;
        }
    }


    /**
     * Shows a progress dialog that cannot be cancelled and then runs onDone on the main thread.
     * onDone dismisses it once the database writes for an add are done.
     */
    private Handler handDone = new Handler() {
        public void handleMessage(Message msg) {

            mDoneDialog = new ProgressDialog(EditServerActivity.this);

            if (mDoneDialog != null) {
                mDoneDialog.setCanceledOnTouchOutside(false);
                mDoneDialog.setCancelable(false);
                mDoneDialog.show();
            }

            onDone();
        }
    };

    private void onDone() {

        QmailServiceManager qmailServiceManager = QmailServiceManager.getInstance(mContext);
        // The mail sync thread is stopped before the server's settings are rewritten below.
        qmailServiceManager.stopSyncMailThread();

        int updateCloudAccessPermissionResult = 0;
        QCL_ServerListDatabaseManager mDatabaseHelper = new QCL_ServerListDatabaseManager(this);
        try {
            // Marks the server as allowed cloud access in the server-list database. A failure is
            // only printed, and the logged result then stays 0.
            updateCloudAccessPermissionResult = mDatabaseHelper.setCloudAccessPermission(mServer.getUniqueID(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.log("210913 - Update value CloudAccessPermission, result:" + updateCloudAccessPermissionResult);
        // Returns the password field to masked input and the toggle to "Show" before the form
        // values are applied.
        mShowPasswordDetail.setText(R.string.show);
        mUserPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // A host change, measured against mServer's current host, makes setServerInfo blank the
        // NAS identity, firmware, MAC, the four known ports (-1), the last connection and both
        // connection lists, and hides the domain block. For the same host those values are carried
        // over from mServer.
        boolean isEditServerHost = !mServerHost.equals(mServer.getHost());
        if (isEditServerHost) {
            mServer.setServerInfo(mServerName,
                    mServerHost,
                    mUserName,
                    mUserPassword,
                    mRememberPassword,
                    mPort,
                    mUseSSL,
                    mLocal_ips,
                    "",
                    mDdns,
                    mExternal_ip,
                    mLoginRefresh,
                    false,
                    "",
                    "",
                    "",
                    "",
                    -1,
                    -1,
                    -1,
                    -1,
                    "",
                    "",
                    new HashMap<String, String>(),
                    new ArrayList<String>(),
                    -1);
            mDomainLinearLayout.setVisibility(View.GONE);
        } else {
            mServer.setServerInfo(
                    mServerName,
                    mServerHost,
                    mUserName,
                    mUserPassword,
                    mRememberPassword,
                    mPort,
                    mUseSSL,
                    mLocal_ips,
                    "",
                    mDdns,
                    mExternal_ip,
                    mLoginRefresh,
                    mServer.isEnableAutoUpload(),
                    mServer.getPhotoAutoUploadPath(),
                    mServer.getNASUid(),
                    mServer.getFWversion(),
                    mServer.getMAC0(),
                    mServer.getInternalHttpPort(),
                    mServer.getInternalHttpsPort(),
                    mServer.getExternalHttpPort(),
                    mServer.getExternalHttpsPort(),
                    mServer.getLastConnectAddr(),
                    mServer.getLastConnectPort(),
                    mServer.getAlreadytryList(),
                    mServer.getConnectList(),
                    mServer.getLastConnectType()
            );
        }

        // Auto-port flag, user-input ports and port mode are applied after setServerInfo so that
        // they are not overwritten by it.
        mServer.setUseAutoPort(mUseAutoPort);

        //store user input data into QCL_Server
        mServer.setUserInputInternalPort(mUserInputInternalPort);
        mServer.setUserInputExternalPort(mUserInputExternalPort);
        mServer.setHostUseInputPortMode(mUserUseInputPortMode);

        // when address or account is modified, clear qtoken data
        if (!mServer.getHost().equals(mOriginalServer.getHost()) || (!mServer.getUsername().equals(mOriginalServer.getUsername()))
                || (!mServer.getPassword().equals(mOriginalServer.getPassword())) || mServer.getDoRememberPassword().equals("0")) {
            mServer.setQtoken("");
            QBW_SessionManager.getSingletonObject().releaseAllSessions(mServer, new QBW_CommandResultController());
        }
        // A host change also resets the last connection info, replaces mServer with the result of
        // cleanSever, and resets its QID information.
        if (!(mServer.getHost().equals(mOriginalServer.getHost()))) {
            mServer.resetLastConnectionInfo();
            mServer = QCL_QNAPCommonResource.cleanSever(mServer, EditServerActivity.this);
            mServer.resetQIDInfo();
        }


        // A change of host, user name, password or SSL marks the server as new and releases its
        // sessions. serverlogin then skips its offline shortcut, and loginHandler clears the mark
        // after a successful login.
        if (!mServer.getHost().equals(mOriginalServer.getHost()) || (!mServer.getUsername().equals(mOriginalServer.getUsername()))
                || (!mServer.getPassword().equals(mOriginalServer.getPassword())) || mServer.isSSL() != mOriginalServer.isSSL()) {
            mServer.setIsNewServer(true);
            QBW_SessionManager.getSingletonObject().releaseAllSessions(mServer, new QBW_CommandResultController());
        }


        // For an add, a server without a unique ID is inserted. The ID the database assigned is
        // read back as the latest one, and the stored row is reloaded into mServer. A server that
        // already has an ID is updated in place. Edits of saved servers are written later by
        // updateServerAndCloseActivity or by the login callbacks.
        if (mAddServer) {
            QBW_ServerController controller = new QBW_ServerController(EditServerActivity.this);
            if (mManualAdd) {
                mServer.setTryDefaultPort(true);
            }
            if ((mServer.getUniqueID()).equals("")) {
                mServer.updateModifiedTime();
                controller.newServer(mServer);
                String newSerUID = controller.getLatestServerUniqueID();
                if (newSerUID != null && !newSerUID.equals("")) {
                    mServer.setUniqueID(newSerUID);
                }
                QCL_Server newServer = controller.getServerByUniqueID(newSerUID);
                if (newServer != null) {
                    mServer = newServer;
                }
            } else {
                controller.updateServer(mServer.getUniqueID(), mServer);
            }

        }


        if (mDoneDialog != null) {
            mDoneDialog.dismiss();
        }


        // The flow continues only for an add or while the saved server still exists.
        // checkServerExist shows its own dialog and closes the screen when it does not.
        if (mAddServer || checkServerExist()) {
            //Clear the warning icons
            int omitAll = 0;
            setErrorMark(omitAll);

            if (mCheckBoxLoginImmediately != null && mCheckBoxLoginImmediately.isChecked()) {
                mServer.updateModifiedTime();
                // If remember is off and the password is empty, the credentials dialog is shown.
                // If a password was typed, network availability is checked first. If remember is
                // on, the login starts directly, and serverlogin handles the offline case itself.
                if (mServer.getDoRememberPassword().equals("0")) {      //does not remember password
                    if (mUserPassword.isEmpty()) {
                        showDialogIsRemeberPasswordOFF();
                    } else {
                        if (!CommonResource.checkNetworkAvailable(this, mServer)) {
                            Toast.makeText(EditServerActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
                        } else {
                            serverlogin();
                        }
                    }
                } else {
                    serverlogin();
                }
            } else {
                // Without immediate login, a server that differs from the original asks what to do
                // when the original has transfer tasks. Every other case saves and closes
                // directly.
                if (!mServer.equals(mOriginalServer)) {
                    if (TransferStatusUtil.hasTransferTasks(mOriginalServer)) {
                        showCustomizedModifyTaskSelectMenu();
                    } else {
                        updateServerAndCloseActivity();
                    }
                } else {
                    updateServerAndCloseActivity();
                }
            }
        }
    }

    /**
     * Shows progress on the main thread and does the database and download work on a worker
     * thread. It returns early if the server was deleted meanwhile; checkServerExist has then
     * already dismissed the progress. Tasks are restarted only when stopping this server's current
     * task succeeded. closeActivity can be called here because it posts its work to the UI thread.
     */
    private void updateServerAndCloseActivity() {
        DebugLog.log("updateServerAndCloseActivity() called");
        progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
        new Thread(new Runnable() {
            @Override
            public void run() {
                QBW_ServerController controller = new QBW_ServerController(EditServerActivity.this);
                if (!checkServerExist()) {
                    return;
                }
                controller.updateServer(mServer.getUniqueID(), mServer);

                DownloadService downloadService = DownloadManager.getInstance().getDownloadService();
                if (downloadService != null) {
                    if (downloadService.stopCurrentRunningTaskAndThread(mServer)) {
                        downloadService.startAllIncompletedNotStopTasksAndThread();
                    }
                }

                progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
                QCL_HelperUtil.toastMessage(EditServerActivity.this, getResources().getString(R.string.editServerSuccess), Toast.LENGTH_LONG);
                closeActivity();
            }
        }).start();
    }

    private void showCustomizedModifyTaskSelectMenu() {
        // Builds the dialog only on the main thread; a call from any other thread shows nothing.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.qbu_modify_server_task_dialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.setTitle(getResources().getString(R.string.app_name));
            TextView textViewDisclaimer = (TextView) dialog.findViewById(R.id.textview_disclaimer);
            Button btn_left = (Button) dialog.findViewById(R.id.btn_left);
            Button btn_center = (Button) dialog.findViewById(R.id.btn_center);
            Button btn_right = (Button) dialog.findViewById(R.id.btn_right);

            // The disclaimer text is replaced with the transfer-task message when the original
            // server still has transfers.
            if (TransferStatusUtil.hasTransferTasks(mOriginalServer)) {
                textViewDisclaimer.setText(R.string.str_edit_server_prompt_upload_download_message_title);
            }

            // Left keeps the existing tasks and saves.
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    updateServerAndCloseActivity();
                }
            });

            // Center removes the server's certificate and all of its transfer tasks on a worker
            // thread, then saves and closes.
            btn_center.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CertificateHelper.removeCertification(mServer.getUniqueID(), EditServerActivity.this);
                            DownloadService downloadService = DownloadManager.getInstance().getDownloadService();
                            if (downloadService != null) {
                                downloadService.removeAllServerTasks(mServer);
                            }
                            updateServerAndCloseActivity();
                        }
                    }).start();
                }
            });

            // Right only closes the dialog, which leaves the form open and nothing saved.
            btn_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Runs on the UI thread, so worker threads can call it. It returns RESULT_OK, brings
     * ServerLoginActivity forward with the server using FLAG_ACTIVITY_SINGLE_TOP, finishes this
     * screen, and also finishes the search screen if its instance is set.
     */
    private void closeActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClass(EditServerActivity.this, ServerLoginActivity.class);
                intent.putExtra("server", mServer);
                setResult(RESULT_OK);
                startActivity(intent);
                finish();
                // Close the search page too, if it is open
                if (SearchNasActivity.mInstance != null) {
                    SearchNasActivity.mInstance.finish();
                }

            }
        });

    }

    private void alarm(String message, View view) {

        // Shows a single-button alert that cannot be cancelled with the collected messages.
        new AlertDialog.Builder(EditServerActivity.this)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void deleteServerConfirm() {
        showDeleteServerConfirmAlarm();
    }

    private void showDeleteServerConfirmAlarm() {
        new AlertDialog.Builder(EditServerActivity.this)
                .setCancelable(false)
                .setTitle(mServer.getName())
                .setMessage(getResources().getString(R.string.str_remove_server))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
                        // The copy is taken before the thread starts, so the certificate and
                        // database row removed are those of the server as opened. The order is
                        // certificate, cached data, database row, and then the main-thread handler
                        // that closes the screen.
                        final QCL_Server serverToBeDeleted = new QCL_Server(mOriginalServer);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CertificateHelper.removeCertification(serverToBeDeleted.getUniqueID(), EditServerActivity.this);
                                QBW_ServerController serverController = new QBW_ServerController(EditServerActivity.this);
                                CommonResource.deleteAllCacheByNAS(EditServerActivity.this, mServer.getUniqueID());
                                serverController.deleteServer(serverToBeDeleted.getUniqueID());
                                updateServerListHandler.sendEmptyMessage(0);
                            }
                        }).start();
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).create().show();

    }

    private Handler progressDialogHandler = new Handler() {

        public void handleMessage(Message msg) {

            // Messages are acted on only on the main looper. Show replaces any dialog already
            // showing and is skipped while finishing; dismiss runs only when a dialog is showing
            // and the activity is not finishing.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                int message = msg.what;
                switch (message) {
                    case PROGRESS_DIALOG_SHOW:
                        DebugLog.log("PROGRESS_DIALOG_SHOW");
                        if (!isFinishing()) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            String message2 = getString(R.string.str_loading);
                            mProgressDialog = new ProgressDialog(EditServerActivity.this);
                            if (mProgressDialog != null) {
                                mProgressDialog.setMessage(message2);
                                mProgressDialog.setCanceledOnTouchOutside(false);
                                mProgressDialog.show();
                            }
                        }
                        break;
                    case PROGRESS_DIALOG_DISMISS:
                        DebugLog.log("PROGRESS_DIALOG_DISMISS");
                        if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                            mProgressDialog.dismiss();
                        }
                        break;
                }
            }
        }
    };

    private Handler updateServerListHandler = new Handler() {
        // Runs on the main thread after a delete: it dismisses the progress, shows a toast,
        // returns RESULT_OK and finishes.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
            Toast.makeText(EditServerActivity.this, getResources().getString(R.string.deleteDone), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
    };

    private View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Button mTmpBtn = (Button) view.findViewById(view.getId());
            // Paints the text white on every action except ACTION_UP, and always returns false so
            // the click still reaches deleteEvent.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    mTmpBtn.setTextColor(Color.WHITE);
                    return false;

                case MotionEvent.ACTION_UP:
                    return false;
                default:
                    mTmpBtn.setTextColor(Color.WHITE);
                    return false;
            }
        }
    };

    private View.OnClickListener deleteEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deleteServerConfirm();
        }
    };

    private CompoundButton.OnCheckedChangeListener portChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Remembers the SSL state for the port hints, then refreshes the hints and refills the
            // ports for the new state.
            mUseSSLConnect = isChecked;
            portChangeProcess(mUseSSLConnect, mSelServer == null, mServer);

        }
    };

    private CompoundButton.OnCheckedChangeListener useAutoPortChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Auto port on disables every manual port control and refills the ports from the
            // server or from defaults. Auto port off enables the controls and keeps their current
            // text, with the cursor at the end.
            if (isChecked) {
                mInternalPortEditText.setEnabled(false);
                mExternalPortEditText.setEnabled(false);
                mHostUsePortBySpinner.setEnabled(false);
                mUserInputInternalPortInfo.setEnabled(false);
                mUserInputExternalPortInfo.setEnabled(false);
                mPortSimple.setEnabled(false);

                ((TextView) findViewById(R.id.internal_port_edit_title)).setEnabled(false);
                ((TextView) findViewById(R.id.external_port_edit_title)).setEnabled(false);
                ((TextView) findViewById(R.id.useinternalport_title)).setEnabled(false);
                ((TextView) findViewById(R.id.host_port_mode_description)).setEnabled(false);
                ((TextView) findViewById(R.id.port_simple_title)).setEnabled(false);
                ((TextView) findViewById(R.id.more_toggle)).setEnabled(false);

                changeInternalExternalPortInfo(isChecked, mUseSSLBox.isChecked(), mSelServer == null, mServer);

            } else {
                mInternalPortEditText.setEnabled(true);
                mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
                mExternalPortEditText.setEnabled(true);
                mHostUsePortBySpinner.setEnabled(true);
                mUserInputInternalPortInfo.setEnabled(true);
                mUserInputExternalPortInfo.setEnabled(true);
                mPortSimple.setEnabled(true);
                mPortSimple.setSelection(mPortSimple.getText().length());

                ((TextView) findViewById(R.id.internal_port_edit_title)).setEnabled(true);
                ((TextView) findViewById(R.id.external_port_edit_title)).setEnabled(true);
                ((TextView) findViewById(R.id.useinternalport_title)).setEnabled(true);
                ((TextView) findViewById(R.id.host_port_mode_description)).setEnabled(true);
                ((TextView) findViewById(R.id.port_simple_title)).setEnabled(true);
                ((TextView) findViewById(R.id.more_toggle)).setEnabled(true);
            }
        }
    };

    /**
     * Uses the server's firmware, or DEFAULT_SERVER_FW when it is empty. A comparison result of 0
     * or more fills from system ports, and a negative one from web ports. With auto port off, both
     * fields show the server's user-input ports; that path expects srv to be non-null, and every
     * caller passes mServer.
     */
    private void changeInternalExternalPortInfo(boolean isAutoPort, boolean ssl, boolean addServer, QCL_Server srv) {
        String current_Firmware = (srv != null && !srv.getFWversion().equals("")) ? srv.getFWversion() : DEFAULT_SERVER_FW;
        if (QCL_FirmwareParserUtil.compareNASFWversion(DEFAULT_SERVER_FW, current_Firmware) >= 0) {
            if (isAutoPort) {
                fillPortInfo(ssl, addServer, srv);
            } else {
                mInternalPortEditText.setText(srv.getUserInputInternalPort());
                mExternalPortEditText.setText(srv.getUserInputExternalPort());
                mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
            }
        } else {
            if (isAutoPort) {
                fillPortInfoForWeb(ssl, addServer, srv);
            } else {
                mInternalPortEditText.setText(srv.getUserInputInternalPort());
                mExternalPortEditText.setText(srv.getUserInputExternalPort());
                mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
            }
        }

        processEditText(mInternalPortEditText);
        processEditText(mExternalPortEditText);
    }

    /**
     * The hints follow the new SSL state. The ports are refilled through the same firmware choice
     * as changeInternalExternalPortInfo, whatever the auto-port switch shows.
     */
    private void portChangeProcess(boolean ssl, boolean addServer, QCL_Server srv) {
        String current_Firmware = (srv != null && !srv.getFWversion().equals("")) ? srv.getFWversion() : DEFAULT_SERVER_FW;
        String portHintText = QCL_QNAPCommonResource.getHintPortText(this, ssl);
        mPortSimple.setHint(portHintText);
        mInternalPortEditText.setHint(portHintText);
        mExternalPortEditText.setHint(portHintText);

        if (QCL_FirmwareParserUtil.compareNASFWversion(DEFAULT_SERVER_FW, current_Firmware) >= 0) {
            fillPortInfo(ssl, addServer, srv);
        } else {
            fillPortInfoForWeb(ssl, addServer, srv);
        }
    }

    /**
     * Requests focus only. Calling it on several fields in a row leaves focus on the last one.
     */
    private void processEditText(EditText editText) {
        editText.requestFocus();
    }


    @Override
    protected boolean processBackPressed() {
        return false;
    }

    private View.OnClickListener advancedSettingsEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the keyboard before the layout changes, then switches to the advanced layout.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            gotoAdvancedSetting();

        }
    };

    private View.OnClickListener simpleSettingsEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Closes the keyboard, then switches back to the simple layout.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            gotoSimpleSetting();
        }
    };

    private void gotoAdvancedSetting() {
        mBtnGotoAdvanceSetting.setVisibility(View.GONE);
        mBtnGotoSimpleSetting.setVisibility(View.VISIBLE);
        mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);
        if (mEditNasWidget != null) {
            mEditNasWidget.smoothScrollTo(0, 0);
        }

        // Fills an empty nickname with the host, whitespace stripped, before the nickname row is
        // shown.
        if (mServerHostEditText != null && String.valueOf(mServerHostEditText.getText()).length() > 0) {
            mServerHost = String.valueOf(mServerHostEditText.getText()).replaceAll("\\s", "");
        }
        // Check if don't have mServerName --> mServerName = mServerHost
        if (mServerNameEditText != null && String.valueOf(mServerNameEditText.getText()).length() > 0) {
            mServerName = String.valueOf(mServerNameEditText.getText());
        } else {
            mServerName = mServerHost;
            mServerNameEditText.setText(mServerName);
        }
        mNicknameLinearLayout.setVisibility(View.VISIBLE);
        // Only for a search result with auto port on. The internal field takes the searched
        // server's port for the current SSL state, and the external field takes the matching
        // default. Example: a negative comparison with SSL off gives the internal field
        // getWebPort() and the external field "80".
        if (mSelServer != null && mAddServerFromAutoSearch && mUseAutoPortBox.isChecked()) {

            if (QCL_FirmwareParserUtil.compareNASFWversion(DEFAULT_SERVER_FW, mSelServer.getFWversion()) >= 0) {
                if (mUseSSLBox.isChecked()) {
                    mInternalPortEditText.setText(mSelServer.getSystemSSLPort());
                    mExternalPortEditText.setText(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                } else {
                    mInternalPortEditText.setText(mSelServer.getSystemPort());
                    mExternalPortEditText.setText(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                }
            } else {
                if (mUseSSLBox.isChecked()) {
                    mInternalPortEditText.setText(mSelServer.getWebSSLPort());
                    mExternalPortEditText.setText(DEFAULT_WEB_PORT_FOR_SSL);
                } else {
                    mInternalPortEditText.setText(mSelServer.getWebPort());
                    mExternalPortEditText.setText(DEFAULT_WEB_PORT);
                }
            }
        }
        mAutoportLinearLayout.setVisibility(View.VISIBLE);


        setDefaultFocus();
        // In the advanced layout, focus moves down or right from the SSL switch to the auto-port
        // switch.
        mUseSSLBox.setNextFocusDownId(R.id.autoport_checkbox);
        mUseSSLBox.setNextFocusRightId(R.id.autoport_checkbox);
    }

    private void setDefaultFocus() {
        // Focus goes to the first empty field among the nickname (when it is visible) and the
        // host. If neither is empty, focus goes to the user name with the cursor at the end.
        if (mNicknameLinearLayout != null && mNicknameLinearLayout.getVisibility() == View.VISIBLE) {
            if (mServerNameEditText != null && String.valueOf(mServerNameEditText.getText()).length() == 0) {
                mServerNameEditText.requestFocus();
            } else {
                if (mServerHostEditText != null && mServerHostEditText.getVisibility() == View.VISIBLE && String.valueOf(mServerHostEditText.getText()).length() == 0) {
                    mServerHostEditText.requestFocus();
                } else {
                    mUserNameEditText.requestFocus();
                    mUserNameEditText.setSelection(mUserNameEditText.getText().length());
                }
            }
        } else {
            if (mServerHostEditText != null && mServerHostEditText.getVisibility() == View.VISIBLE && String.valueOf(mServerHostEditText.getText()).length() == 0) {
                mServerHostEditText.requestFocus();
            } else {
                mUserNameEditText.requestFocus();
                mUserNameEditText.setSelection(mUserNameEditText.getText().length());
            }
        }
    }

    private void gotoSimpleSetting() {
        // Hides the auto-port and nickname rows, scrolls to the top, and moves the SSL switch's
        // down and right focus back to the advanced button.
        mBtnGotoAdvanceSetting.setVisibility(View.VISIBLE);
        mBtnGotoSimpleSetting.setVisibility(View.GONE);
        mAutoportLinearLayout.setVisibility(View.GONE);
        mNicknameLinearLayout.setVisibility(View.GONE);
        mEditNasWidget = (ScrollView) findViewById(R.id.editserver_widget);
        if (mEditNasWidget != null) {
            mEditNasWidget.smoothScrollTo(0, 0);
        }

        setDefaultFocus();
        mUseSSLBox.setNextFocusDownId(R.id.button_goto_advanced);
        mUseSSLBox.setNextFocusRightId(R.id.button_goto_advanced);
    }

    private void updatePortArea() {
        // Example: internal "443" and external "443" show the simple area with "443"; internal
        // "8080" and external "80" show the advanced area.
        if (String.valueOf(mExternalPortEditText.getText()).equals(String.valueOf(mInternalPortEditText.getText()))) {
            mPortSimple.setText(String.valueOf(mInternalPortEditText.getText()));
            mAutoPortSimpleArea.setVisibility(View.VISIBLE);
            mAutoPortAdvanceArea.setVisibility(View.GONE);
        } else {
            mAutoPortSimpleArea.setVisibility(View.GONE);
            mAutoPortAdvanceArea.setVisibility(View.VISIBLE);
        }
    }

    private void setErrorMark(int errorCode) {
        // ERROR_UNKNOWN marks host, user and password, and marks auto port only when the server
        // has no device name. It focuses the host with the cursor at the end and restores the
        // remember switch from mServer.
        if (errorCode == ERROR_UNKNOWN) {
            mServerHostEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            if (QCL_QNAPCommonResource.getDeviceNameFromServer(mServer).isEmpty()) {
                mUseAutoPortText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            }
            mServerHostEditText.requestFocus();
            mServerHostEditText.setSelection(mServerHostEditText.getText().length());
            if (mServer != null) {
                mRememberPasswordBox.setChecked(mServer.getDoRememberPassword().equals("1"));

            }
        } else if (errorCode == ERROR_USERNAME_PASSWORD) {
            mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edit_nas, 0);
            mUserNameEditText.requestFocus();
            mUserNameEditText.setSelection(mUserNameEditText.getText().length());
            if (mServer != null) {
                mRememberPasswordBox.setChecked(mServer.getDoRememberPassword().equals("1"));
            }
        } else {
            // Any other code clears all four icons; onDone passes 0 here before logging in.
            mServerHostEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUserNameEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUserPasswordEditTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUseAutoPortText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void setClickArea() {
        // Tapping a title or its whole row focuses the matching field with the cursor at the end.
        // The host, name and user fields hide their hints while focused.
        mServerNameEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mServerNameEditText.setSelection(mServerNameEditText.getText().length());
                mServerNameEditText.requestFocus();
            }
        });

        mHostTitleAllAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mServerHostEditText.setSelection(mServerHostEditText.getText().length());
                mServerHostEditText.requestFocus();
            }
        });
        mServerHostEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mServerHostEditText.setSelection(mServerHostEditText.getText().length());
                mServerHostEditText.requestFocus();
            }
        });
        mUserNameEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUserNameEditText.setSelection(mUserNameEditText.getText().length());
                mUserNameEditText.requestFocus();
            }
        });
        mUsernameTitleAllAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUserNameEditText.setSelection(mUserNameEditText.getText().length());
                mUserNameEditText.requestFocus();
            }
        });
        mUserPasswordEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUserPasswordEditText.setSelection(mUserPasswordEditText.getText().length());
                mUserPasswordEditText.requestFocus();
            }
        });
        mUserpdTitleAllAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUserPasswordEditText.setSelection(mUserPasswordEditText.getText().length());
                mUserPasswordEditText.requestFocus();
            }
        });

        mPortSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPortSimple.setSelection(mPortSimple.getText().length());
                mPortSimple.requestFocus();
            }
        });

        mInternalPortEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInternalPortEditText.setSelection(mInternalPortEditText.getText().length());
                mInternalPortEditText.requestFocus();
            }
        });

        mExternalPortEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mExternalPortEditText.setSelection(mExternalPortEditText.getText().length());
                mExternalPortEditText.requestFocus();
            }
        });

        mServerHostEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View itemView, boolean hasFocus) {
                if (!hasFocus) {

                    EditServerActivity.this.mServerHostEditText.setHint(R.string.str_hint_hostip);
                } else {
                    EditServerActivity.this.mServerHostEditText.setHint("");
                }
            }
        });

        mServerNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View itemView, boolean hasFocus) {
                if (!hasFocus) {

                    EditServerActivity.this.mServerNameEditText.setHint(R.string.str_hint_servername);
                } else {
                    EditServerActivity.this.mServerNameEditText.setHint("");
                }
            }
        });

        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View itemView, boolean hasFocus) {
                if (!hasFocus) {

                    EditServerActivity.this.mUserNameEditText.setHint(R.string.str_hint_user_name);
                } else {
                    EditServerActivity.this.mUserNameEditText.setHint("");
                }
            }
        });

        mExternalPortEditText.setOnFocusChangeListener(mPortFocusChangeListener);
        mInternalPortEditText.setOnFocusChangeListener(mPortFocusChangeListener);
        mPortSimple.setOnFocusChangeListener(mPortFocusChangeListener);
    }

    private View.OnFocusChangeListener mPortFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The port fields hide their hint while focused. The hint they get back depends on the
            // SSL state recorded by portChange, and the cursor goes behind the text on focus.
            if (v instanceof EditText) {
                String portHintText = QCL_QNAPCommonResource.getHintPortText(v.getContext(), mUseSSLConnect);
                EditText portEditText = (EditText) v;
                portEditText.setHint(hasFocus ? "" : portHintText);
                if (hasFocus) {
                    portEditText.setSelection(portEditText.length()); // set cursor behind the input text
                }
            }
        }
    };

    private void initUserPortPriority() {
        // The strings are added in the order that mUserUseInputPortMode and getServerEditText rely
        // on, so positions 0 to 3 are the mode numbers. The initial selection comes from mServer's
        // stored mode.
        if (mHostUsePortBySpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            adapter.add(getString(R.string.lan_port_first));
            adapter.add(getString(R.string.internet_port_first));
            adapter.add(getString(R.string.lan_port_only));
            adapter.add(getString(R.string.internet_port_only));
            mHostUsePortBySpinner.setAdapter(adapter);

            mHostUsePortBySpinner.setSelection(mServer.getHostUseInputPortMode());

            mHostUsePortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Copies the selected position, 0 to 3, into the mode field.
                    if (mHostUsePortBySpinner.getSelectedItemPosition() == 0) {
                        mUserUseInputPortMode = 0;
                    } else if (mHostUsePortBySpinner.getSelectedItemPosition() == 1) {
                        mUserUseInputPortMode = 1;
                    } else if (mHostUsePortBySpinner.getSelectedItemPosition() == 2) {
                        mUserUseInputPortMode = 2;
                    } else if (mHostUsePortBySpinner.getSelectedItemPosition() == 3) {
                        mUserUseInputPortMode = 3;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

    }

    private void setFocusUI(boolean addServer) {
        // When editing, it scrolls to the top, focuses the nickname, and makes the nickname the
        // focus target above and left of the host. When adding, it focuses the host and sends
        // focus down from the SSL switch to the advanced button.
        if (!addServer) {

            ScrollView editNasWidget = (ScrollView) findViewById(R.id.editserver_widget);
            if (editNasWidget != null) {
                editNasWidget.smoothScrollTo(0, 0);
            }
            processEditText(mServerNameEditText);
            mServerHostEditText.setNextFocusUpId(R.id.server_name_edit);
            mServerHostEditText.setNextFocusLeftId(R.id.server_name_edit);
        } else {
            processEditText(mServerHostEditText);
            mUseSSLBox.setNextFocusDownId(R.id.button_goto_advanced);
            mUseSSLBox.setNextFocusRightId(R.id.button_goto_advanced);
        }
    }

    /**
     * Returns a stored port, or a web-port default when none is positive. Every port string it
     * reads must parse as an int. Example: SSL off with a comparison of 0 or more, system port "0"
     * and web port "8080" gives "8080"; with both "0" the result is "80". For SSL with a negative
     * comparison, only the web SSL port is tried before "8081".
     */
    private String getPort(QCL_Server srv, boolean ssl) {
        String port_selected;
        String current_Firmware = DEFAULT_WEB_PORT;
        port_selected = (ssl) ? DEFAULT_WEB_PORT_FOR_SSL : DEFAULT_WEB_PORT;
        if (srv != null) {
            current_Firmware = srv.getFWversion();
            if (ssl) {
                if (QCL_FirmwareParserUtil.compareNASFWversion(DEFAULT_SERVER_FW, current_Firmware) >= 0) {
                    if (Integer.parseInt(srv.getSystemSSLPort()) > 0) {
                        port_selected = srv.getSystemSSLPort();
                    }
                    if (Integer.parseInt(srv.getSystemSSLPort()) > 0) {
                        port_selected = srv.getSystemSSLPort();
                    } else if (Integer.parseInt(srv.getWebSSLPort()) > 0) {
                        port_selected = srv.getWebSSLPort();
                    } else {
                        port_selected = DEFAULT_WEB_PORT_FOR_SSL;
                    }
                } else {
                    if (Integer.parseInt(srv.getWebSSLPort()) > 0) {
                        port_selected = srv.getWebSSLPort();
                    } else {
                        port_selected = DEFAULT_WEB_PORT_FOR_SSL;
                    }
                }
            } else {
                if (QCL_FirmwareParserUtil.compareNASFWversion(DEFAULT_SERVER_FW, current_Firmware) >= 0) {
                    if (Integer.parseInt(srv.getSystemPort()) > 0) {
                        port_selected = srv.getSystemPort();
                    } else if (Integer.parseInt(srv.getWebPort()) > 0) {
                        port_selected = srv.getWebPort();
                    } else {
                        port_selected = DEFAULT_WEB_PORT;
                    }
                } else {
                    if (Integer.parseInt(srv.getWebPort()) > 0) {
                        port_selected = srv.getWebPort();
                    } else {
                        port_selected = DEFAULT_WEB_PORT;
                    }
                }
            }
        }
        return port_selected;
    }

    private void fillPortInfo(boolean ssl, boolean addServer, QCL_Server srv) {
        //internal port ,external port
        String iPort;
        String ePort;
        // For a new server both ports are the system default for the SSL state. Otherwise a
        // positive known port wins. Next, if the system command failed, the server's own port is
        // used when its SSL flag matches the requested state, and the web port otherwise. Last
        // comes the system port. Example: SSL requested, internal HTTPS port -1, failed, getSSL()
        // "0" gives getWebSSLPort().
        if (ssl) {
            if (addServer) {
                iPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON;
                ePort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON;
            } else {
                if (srv.getInternalHttpsPort() > 0) {
                    iPort = srv.getInternalHttpsPort() + "";
                } else if (srv.isSystemCmdProcessFailed()) {
                    iPort = (srv.getSSL().equals("1")) ? srv.getPort() : srv.getWebSSLPort();
                } else {
                    iPort = srv.getSystemSSLPort();
                }

                if (srv.getExternalHttpsPort() > 0) {
                    ePort = srv.getExternalHttpsPort() + "";
                } else {
                    if (srv.isSystemCmdProcessFailed()) {
                        ePort = (srv.getSSL().equals("1")) ? srv.getPort() : srv.getWebSSLPort();
                    } else {
                        ePort = srv.getSystemSSLPort();
                    }

                }
            }
        } else {
            if (addServer) {
                iPort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
                ePort = QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF;
            } else {
                if (srv.getInternalHttpPort() > 0) {
                    iPort = srv.getInternalHttpPort() + "";
                } else {
                    if (srv.isSystemCmdProcessFailed()) {
                        iPort = (srv.getSSL().equals("0")) ? srv.getPort() : srv.getWebPort();
                    } else {
                        iPort = srv.getSystemPort();
                    }

                }
                if (srv.getExternalHttpPort() > 0) {
                    ePort = srv.getExternalHttpPort() + "";
                } else {
                    if (srv.isSystemCmdProcessFailed()) {
                        ePort = (srv.getSSL().equals("0")) ? srv.getPort() : srv.getWebPort();
                    } else {
                        ePort = srv.getSystemPort();
                    }

                }
            }
        }
        // The simple field shows the internal port, and updatePortArea decides later which area is
        // visible.
        mPortSimple.setText(iPort);
        mInternalPortEditText.setText(iPort);
        mExternalPortEditText.setText(ePort);

    }

    private void fillPortInfoForWeb(boolean ssl, boolean addServer, QCL_Server srv) {
        //internal port ,external port
        String iPort;
        String ePort;
        // A new server gets "8081" with SSL or "80" without. A saved server uses its known ports
        // when they are positive, and getPort for any that are not.
        if (ssl) {
            if (addServer) {
                iPort = DEFAULT_WEB_PORT_FOR_SSL;
                ePort = DEFAULT_WEB_PORT_FOR_SSL;
            } else {
                if (srv.getInternalHttpsPort() > 0) {
                    iPort = srv.getInternalHttpsPort() + "";
                } else {
                    iPort = getPort(srv, true);
                }
                if (srv.getExternalHttpsPort() > 0) {
                    ePort = srv.getExternalHttpsPort() + "";
                } else {
                    ePort = getPort(srv, true);
                }
            }
        } else {
            if (addServer) {
                iPort = DEFAULT_WEB_PORT;
                ePort = DEFAULT_WEB_PORT;
            } else {
                if (srv.getInternalHttpPort() > 0) {
                    iPort = srv.getInternalHttpPort() + "";
                } else {
                    iPort = getPort(srv, false);
                }
                if (srv.getExternalHttpPort() > 0) {
                    ePort = srv.getExternalHttpPort() + "";
                } else {
                    ePort = getPort(srv, false);
                }
            }
        }
        mPortSimple.setText(iPort);
        mInternalPortEditText.setText(iPort);
        mExternalPortEditText.setText(ePort);

    }

    /**
     * Asks again for credentials when remember is off and no password was entered. The dialog
     * starts with mServer's user name and remember flag, writes the values back to mServer on
     * Login, and starts the login only when the network is available. Cancel only closes the
     * dialog.
     */
    private void showDialogIsRemeberPasswordOFF() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View dialogViewLayout = View.inflate(EditServerActivity.this, R.layout.dialog_username_or_password, null);
                final EditText editTextUsername = (EditText) dialogViewLayout.findViewById(R.id.editText_username);
                final EditText editTextUserpassword = (EditText) dialogViewLayout.findViewById(R.id.editText_userpassword);
                final CheckBox checkBoxRememberPassword = (CheckBox) dialogViewLayout.findViewById(R.id.checkBox_RememberPassword);

                String username = mServer.getUsername();
                boolean isRememberPassword = mServer.getDoRememberPassword().equals("1");
                DebugLog.log(TAG + "isRememberPassword = " + isRememberPassword);
                editTextUsername.setText(username);

                checkBoxRememberPassword.setChecked(isRememberPassword);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(EditServerActivity.this);
                alertDialog.setCancelable(false);
                alertDialog.setView(dialogViewLayout);
                alertDialog.setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Empty fields become "". The remember box, when present, sets the flag to
                        // "1" or "0".
                        String userName = (editTextUsername != null && editTextUsername.length() > 0) ? editTextUsername.getText().toString() : "";
                        String userPassword = (editTextUserpassword != null && editTextUserpassword.length() > 0) ? editTextUserpassword.getText().toString() : "";
                        boolean rememberPassword = (checkBoxRememberPassword != null) ? checkBoxRememberPassword.isChecked() : false;
                        mServer.setUsername(userName);
                        mServer.setPassword(userPassword);
                        mServer.setRememberPassword(rememberPassword ? "1" : "0");
                        QCL_ScreenUtil.hideSoftInput(EditServerActivity.this, editTextUsername.getWindowToken());

                        if (!CommonResource.checkNetworkAvailable(EditServerActivity.this, mServer)) {
                            Toast.makeText(EditServerActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
                        } else {
                            serverlogin();
                        }

                    }
                });

                alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        QCL_ScreenUtil.hideSoftInput(EditServerActivity.this, editTextUsername.getWindowToken());
                    }
                });

                AlertDialog dialog = alertDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Receives the login outcome from QBW_NASLoginHandlerV2 and turns each status into a UI action.
     * Failures and successes are passed to main-thread handlers, and QID statuses open the QID
     * login screen for a result.
     */
    class Login_listener implements QBW_LoginStatusListener {
        @Override
        public void loginFinished(int status, QCL_Session session, QBW_CommandResultController controller) {
            mCommandResultController = controller;
            // Status 50 clears the NAS's cached data when the host, user name or password differs
            // from the original.
            if (status == 50) {
                //host, username or password changed
                if ((!mServer.getHost().equals(mOriginalServer.getHost())) || (!mServer.getUsername().equals(mOriginalServer.getUsername())) ||
                        (!mServer.getPassword().equals(mOriginalServer.getPassword()))) {
                    CommonResource.deleteAllCacheByNAS(EditServerActivity.this, mServer.getUniqueID());

                }
            }

            // Statuses 52, 53 and 54 end the attempt. For an add, the newest server row is deleted
            // on a worker thread together with its certificate, and the IDs on mServer are
            // blanked. The handler is cancelled and mCancelLogin is set. 53 maps to ERROR_UNKNOWN,
            // 54 to ERROR_USERNAME_PASSWORD and 52 to ERROR_NONE for the error icons.
            if (status == 52 || status == 53 || status == 54) {
                if (mAddServer) {
                    //delete server from DB
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            QBW_ServerController controller = new QBW_ServerController(EditServerActivity.this);
                            String tempID = controller.getLatestServerUniqueID();
                            if (tempID != null && !tempID.equals("")) {
                                CertificateHelper.removeCertification(tempID, EditServerActivity.this);
                                controller.deleteServer(tempID);
                                mServer.setID("");
                                mServer.setUniqueID("");
                            }
                        }
                    }).start();
                }
                if (mNasLoginHandler != null) {
                    mNasLoginHandler.cancel();
                    mNasLoginHandler.disableProgressDialog();
                }
                mCancelLogin = true;
                Message mErrorMsg = new Message();
                switch (status) {
                    case 53:
                        mErrorMsg.what = ERROR_UNKNOWN;
                        break;
                    case 54:
                        mErrorMsg.what = ERROR_USERNAME_PASSWORD;
                        break;
                    default:
                        mErrorMsg.what = ERROR_NONE;
                        break;
                }

                if (mServer != null) {
                    // The remember flag is taken back from the session's server, so that
                    // setErrorMark sets the switch to match it.
                    mServer.setRememberPassword(session.getServer().getDoRememberPassword());
                }

                updateErrorIconHandler.sendMessage(mErrorMsg);
            } else if (status == 55) {
                updateServerAndCloseActivity();
            } else if (status == 60) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("targetServer", mServer);
                intent.putExtras(bundle);
                intent.setClass(EditServerActivity.this, QBW_QidLogin.class);
                startActivityForResult(intent, REQUEST_CODE_QID_LOGIN);
            } else if (status == 61) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("assignedQid", mServer.getQid());
                bundle.putString("qidLoginUrlSite", QCL_CloudUtil.getSigninSiteByQid(EditServerActivity.this, mServer.getQid()));
                bundle.putParcelable("targetServer", mServer);
                intent.putExtras(bundle);
                intent.setClass(EditServerActivity.this, QBW_QidLogin.class);
                startActivityForResult(intent, REQUEST_CODE_QID_LOGIN);
            } else {
                // Any other status keeps the session, publishes a copy, and writes the session's
                // server to the database. loginHandler is triggered only when the server still
                // exists (or is being added) and no failure was reported.
                mSession = session;
                CommonResource.setSessionInfo(new QCL_Session(session));
                if (mAddServer || checkServerExist()) {
                    new QBW_ServerController(EditServerActivity.this).updateServer(session.getServer().getUniqueID(), session.getServer());

                    if (!mCancelLogin) {
                        loginHandler.sendEmptyMessage(0);
                    }
                }
            }
        }

        @Override
        public void notifyBatteryInfo(String name, String value) {
        }

        @Override
        public void notifyTwoStepVerification(boolean show) {
            // Records whether the two-step verification dialog is showing, for onResume and
            // onPause.
            isShowDlg = show;
        }

        @Override
        public void updateServerAsForceSSL(QCL_Server server) {
            // A server that forces SSL switches the form to SSL, which also fires portChange and
            // refills the ports.
            mServer.setSSL("1");
            if (mUseSSLBox != null) {
                mUseSSLBox.setChecked(true);
            }
        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server mServer, QCL_IPInfoItem mIpInfo) {
        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server mServer, QCL_IPInfoItem mIpInfo) {
        }

        @Override
        public void notifyConnectionTypeChange(String connectionType) {
        }

        @Override
        public void sendInformation(String information) {
        }
    }

    /**
     * ----------------------------------
     * Thread handler
     * -----------------------------------
     */
    private Handler loginHandler = new Handler() {
        // A set mCancelLogin means the attempt was cancelled, so only cleanup runs. A session with
        // a non-empty sid is a success: the server is updated, the domain list is refreshed in the
        // background, and the main screen opens. Anything else removes the session and shows a
        // toast for the handler's error code. Both paths finish this screen and the search screen.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!mCancelLogin) {
                if (mSession != null && !mSession.getSid().equals("")) {
                    final String serverID = mSession.getServer().getUniqueID();

                    DebugLog.log("Login session established");
                    String nasAppVersion = mSession.getNASAppVersion();
                    // A server without a QID but with a device name is matched against the cloud
                    // device list, when that list is not empty, and the result is saved.
                    if (mServer.getQid().isEmpty() && !QCL_QNAPCommonResource.getDeviceNameFromServer(mServer).isEmpty()) {
                        QBW_QidController qidController = QidControllerManager.getInstance(EditServerActivity.this);
                        if (qidController.getCloudDeviceListCount() != 0) {
                            mServer = qidController.updateSimilarCloudDeviceToServer(mServer);
                            QBW_ServerController serverController = new QBW_ServerController(EditServerActivity.this);
                            serverController.updateServer(mServer.getUniqueID(), mServer);
                        }
                    }
                    mServer.setMusicStationAppVersion(nasAppVersion);
                    //存AuthLoginResultInfo
                    AuthLoginResultInfo authLoginResultInfo = (AuthLoginResultInfo) mSession.getExtraInfo("AuthLoginResultInfo");
                    // The login result carried in the session is handed to the mail API before the
                    // domain thread uses it.
                    mMailStationAPI.updateAuthLoginResultInfo(authLoginResultInfo);
                    // Get and Update domain page
                    mUpdateDomainListThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a worker thread using the saved server. It fills the device
                            // and vlink IDs when they are missing, fetches the domain list, and
                            // checks that it is the same NAS unless that was already confirmed. A
                            // match updates the server list on another thread; a mismatch shows a
                            // warning dialog for confirmation.
                            QBW_ServerController serverController = new QBW_ServerController(EditServerActivity.this);
                            QCL_Server server = serverController.getServer(serverID);
                                if (!QCL_QNAPCommonResource.getDeviceNameFromServer(server).isEmpty() && server.getVlinkId().isEmpty()) {
                                    VlinkController1_1 vlinkController1_1 = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(new QBW_VlinkInfoConfiguration.Builder()
                                            .setServer(server)
                                            .setLoginStatusListener(null)
                                            .setContext(EditServerActivity.this)
                                            .build(), mCommandResultController, true);
                                    if (vlinkController1_1 != null) {
                                        server.setDeviceId(vlinkController1_1.getSearchDeviceId());
                                        server.setVlinkId(vlinkController1_1.getCloudDeviceConnectionInfo().getVlinkId());
                                    }
                                }

                                QtsHttpCancelController mCancelCtrl = new QtsHttpCancelController();
                                QCL_DomainIPList domainIPList = CommonResource.covertDomainInfo(mMailStationAPI.getDomainList(mCancelCtrl));
                                String errorStr = "";

                                if (!server.isSameNasConfirmSuccess()) {
                                    errorStr = QCL_QNAPCommonResource.checkIsSameNAS(EditServerActivity.this, server, domainIPList);
                                }

                                if (errorStr.isEmpty()) { //same server

                                    //update server list
                                    Thread mUpdateServerListThread = new Thread(new CommonResource.updateServerList(EditServerActivity.this, server, server, mSession, serverID, domainIPList));
                                    mUpdateServerListThread.start();
                                } else {
                                    String header = getResources().getString(R.string.warning);
                                    CommonResource.showLoginProcessConfirmDialog(EditServerActivity.this, header, errorStr, server, server, mSession, serverID, domainIPList, 1, mCommandResultController);
                                }

                        }
                    });
                    mUpdateDomainListThread.start();
                    mEndTime = System.currentTimeMillis();
                    DebugLog.log("[Analysis] Login time: " + (mEndTime - mStartTime) + "ms");
                    DebugToast.show(EditServerActivity.this, "Login time: " + (mEndTime - mStartTime) + "ms", Toast.LENGTH_LONG);

                    // A successful login clears the new-server mark, saves it, flags the server
                    // list for refresh, and opens the main screen with FLAG_ACTIVITY_CLEAR_TOP.
                    if (!mCancelLogin) {
                        mServer.setIsNewServer(false);
                        new QBW_ServerController(EditServerActivity.this).updateServer(mServer.getUniqueID(), mServer);

                        SystemConfig.UPDATE_SERVERLIST = true;
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(EditServerActivity.this, MainNavigationDrawerActivity.class);
                        intent.putExtra("server", mSession.getServer());
                        startActivity(intent);
                        if (!DebugToast.getEnable()) {
                            Toast.makeText(EditServerActivity.this, getString(R.string.loginOK), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (!DebugToast.getEnable()) {
                            Toast.makeText(EditServerActivity.this, getString(R.string.cancel_login), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    // Error codes 1, 2, 3, 22 and 11 each get their own toast; every other code
                    // shows the connection-failed message.
                    if (mSession != null) {
                        QBW_SessionManager.getSingletonObject().removeSession(mSession);
                    }
                    mEndTime = System.currentTimeMillis();
                    DebugLog.log("[Analysis] Login failed time: " + (mEndTime - mStartTime) + "ms");
                    DebugToast.show(EditServerActivity.this, "Login time failed: " + (mEndTime - mStartTime) + "ms", Toast.LENGTH_LONG);
                    switch (mNasLoginHandler.getErrorCode()) {
                        case 1:
                            DebugLog.log("Can't access network");
                            Toast.makeText(EditServerActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            DebugLog.log("Can't connect to server");
                            Toast.makeText(EditServerActivity.this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            DebugLog.log("Wrong username or password");
                            Toast.makeText(EditServerActivity.this, R.string.str_permission_error, Toast.LENGTH_LONG).show();
                            break;
                        case 22:
                            DebugLog.log("Music station no permission");
                            Toast.makeText(EditServerActivity.this, getResources().getString(R.string.str_permission_error), Toast.LENGTH_LONG).show();
                            break;
                        case 11:
                            DebugLog.log("FW support version error");
                            Toast.makeText(EditServerActivity.this, getResources().getString(R.string.str_only_support_nas_firmware_version_and_above, DEFAULT_SERVER_FW), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            DebugLog.log("Can't connect to server");
                            Toast.makeText(EditServerActivity.this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
                    }
                }
                // Runs after both success and failure, so this screen and an open search screen
                // always close once a login result is handled.
                setResult(RESULT_OK);
                finish();
                // Close the search page too, if it is open
                if (SearchNasActivity.mInstance != null) {
                    SearchNasActivity.mInstance.finish();
                }

            } else {
                // Cancelled path: the flag is reset for the next attempt, the login is cancelled,
                // and a running domain thread is interrupted.
                mCancelLogin = false;
                if (mNasLoginHandler != null) {
                    mNasLoginHandler.cancel();
                }
                if (mUpdateDomainListThread != null) {
                    mUpdateDomainListThread.interrupt();
                }
            }
        }
    };

    private Handler updateErrorIconHandler = new Handler() {
        // Lets Login_listener route an error code through a main-thread message, so setErrorMark
        // is not called from the callback itself.
        public void handleMessage(Message msg) {
            setErrorMark(msg.what);
        }
    };

    private View.OnClickListener toggleCheckBoxItemEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            SwitchCompat switchTarget;
            // Each row toggles its own switch, which also fires that switch's change listener. The
            // SSL row does nothing while its switch is not shown.
            switch (view.getId()) {
                case R.id.remember_password:
                    switchTarget = mRememberPasswordBox;
                    if (switchTarget == null) {
                        return;
                    }
                    switchTarget.setChecked(!switchTarget.isChecked());
                    break;
                case R.id.safe_connection:
                    switchTarget = mUseSSLBox;
                    if (switchTarget == null || !switchTarget.isShown()) {
                        return;
                    }
                    switchTarget.setChecked(!switchTarget.isChecked());
                    break;
                case R.id.LoginImmediately:
                    switchTarget = mCheckBoxLoginImmediately;

                    if (switchTarget == null) {
                        return;
                    }
                    switchTarget.setChecked(!switchTarget.isChecked());
                    break;
                case R.id.AutoPort:
                    switchTarget = mUseAutoPortBox;
                    if (switchTarget == null) {
                        return;
                    }
                    switchTarget.setChecked(!switchTarget.isChecked());
                    break;
            }
        }
    };

    /**
     * Looks up mServer by unique ID. When the server is missing it dismisses any progress, shows a
     * dialog whose button closes this screen, and returns false. A missing server covers both no
     * row and a row with an empty ID.
     */
    private boolean checkServerExist() {
        QBW_ServerController serverController = new QBW_ServerController(EditServerActivity.this);
        QCL_Server newServer = serverController.getServerByUniqueID(mServer.getUniqueID());
        if (newServer == null || newServer.getUniqueID().equals("")) {
            if (progressDialogHandler != null) {
                progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
            }
            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.app_name), getString(R.string.server_not_found), 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeActivity();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Resets the timing, the cancel flag and both connection lists, then builds a fresh mail API
     * and login handler (launch behavior 2, redirects allowed). A saved server with no network
     * goes straight to the main screen offline, saving only a name change. Otherwise the login
     * starts through NASLoginWithUDP with Login_listener as the callback.
     */
    private void serverlogin() {
        try {
            mStartTime = System.currentTimeMillis();
            mCancelLogin = false;
            mServer.cleanAlreadyConnectList();
            mServer.cleanConnectList();
            if (mNasLoginHandler != null) {
                mNasLoginHandler = null;
            }

            mMailStationAPI = new MailStationAPI(this, mServer);
            mNasLoginHandler = new QBW_NASLoginHandlerV2.Builder(this).setQBW_AuthenticationAPI(mMailStationAPI)
                    .setLaunchBehavior(2)
                    .setSupportRedirect(true)
                    .create();
            if (!mServer.isNewServer() && !CommonResource.checkNetworkAvailable(this, mServer)) {
                Intent mWithOutLogin = new Intent();
                mWithOutLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mWithOutLogin.setClass(this, MainNavigationDrawerActivity.class);
                mWithOutLogin.putExtra("server", mServer);
                startActivity(mWithOutLogin);
                if (!mServer.getName().equals(mOriginalServer.getName())) {
                    new QBW_ServerController(this).updateServer(mServer.getUniqueID(), mServer);
                }
                finish();
                return;
            }

            mNasLoginHandler.NASLoginWithUDP(new EditServerActivity.Login_listener(), mServer, new QCL_IPInfoItem());
        } catch (Exception e) {
            DebugLog.log(e);
            // Any exception is logged, and the handler's progress dialog is disabled on the UI
            // thread so it does not stay on screen.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mNasLoginHandler != null) {
                        mNasLoginHandler.disableProgressDialog();
                    }
                }
            });

        }

    }
}
