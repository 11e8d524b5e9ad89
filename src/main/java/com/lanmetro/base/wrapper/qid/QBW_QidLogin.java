/*
 * Runs the cloud sign-in on background threads and reports back on the UI thread. The password
 * path (signInWithPassword) and the WeChat path (onLoginSuccess) both end in
 * QBW_QidHelper.updateQidInfo, then bindTargetServer and finishSignedIn. Any failure shows an
 * error and re-enables the button through showLoadingCursor(false). mSigningIn is changed only by
 * showLoadingCursor, on the UI thread, and while it is set the back key does nothing. A WeChat
 * code handed over by the WeChat app is picked up in onResume.
 */
package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavel.cloud.QnapCloud;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.qid.weixin.QBU_QidWechatConfig;
import com.lanmetro.base.ui.activity.qid.weixin.QBU_QidWechatHelper;
import com.lanmetro.base.ui.activity.qid.weixin.QBU_WeChatAuthEvent;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

/**
 * Cloud account (QID) sign-in: with account and password, or with WeChat when that is set up.
 * On success the account's tokens, profile and device list are stored, the target server (extra
 * "targetServer") is bound to the account, and the page ends with RESULT_OK. An account given
 * as extra "assignedQid" is the only one that can sign in (a renewed sign-in).
 */
public class QBW_QidLogin extends AppCompatActivity implements QBU_QidWechatHelper.Callback {

    private EditText mAccountText = null;
    private EditText mPasswordText = null;
    private Button mSignInButton = null;
    private ProgressBar mProgress = null;
    private TextView mErrorText = null;
    private VlinkController1_1 mVlinkController = null;
    private QBU_QidWechatHelper mWechatHelper = null;
    /**
     * True from showLoadingCursor(true) until showLoadingCursor(false). It mirrors the progress
     * bar and the disabled sign-in button.
     */
    private volatile boolean mSigningIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_qid_login);
        setTitle(R.string.qbw_qid_title);
        // One controller serves every sign-in thread and the WeChat callbacks. Its results, such
        // as the display name, email, qid and error code, are read right after each fetch call.
        mVlinkController = new VlinkController1_1(this);
        initControl();
        // A fixed account is shown but locked, so the password path can only use that account. The
        // WeChat path checks for a match itself in onLoginSuccess.
        String assignedQid = getAssignedQid();
        if (!TextUtils.isEmpty(assignedQid)) {
            mAccountText.setText(assignedQid);
            mAccountText.setEnabled(false);
        }
    }

    /** Binds the views; subclasses read their extras after calling this. */
    protected boolean initControl() {
        mAccountText = findViewById(R.id.qbw_qid_account);
        mPasswordText = findViewById(R.id.qbw_qid_password);
        mSignInButton = findViewById(R.id.qbw_qid_sign_in);
        mProgress = findViewById(R.id.qbw_qid_progress);
        mErrorText = findViewById(R.id.qbw_qid_error);

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithPassword();
            }
        });
        Button wechat = findViewById(R.id.qbw_qid_wechat);
        // When WeChat login is disabled, the button keeps the visibility set by the layout and
        // gets no listener.
        if (QBU_QidWechatConfig.isWeChatLoginEnabled()) {
            wechat.setVisibility(View.VISIBLE);
            wechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Created on first use and kept, so onResume reuses the same helper to
                    // exchange a returned code.
                    if (mWechatHelper == null) {
                        mWechatHelper = new QBU_QidWechatHelper(QBW_QidLogin.this);
                    }
                    mWechatHelper.callNativeWeChatLogin();
                }
            });
        }
        return true;
    }

    /** The server to bind to the account (extra "targetServer"), or null. */
    protected QCL_Server getTargetServer() {
        // Null when the caller passed no "targetServer" extra, in which case bindTargetServer does
        // nothing.
        return getIntent().getParcelableExtra("targetServer");
    }

    /** The only account allowed to sign in (extra "assignedQid"), "" for any. */
    protected String getAssignedQid() {
        String qid = getIntent().getStringExtra("assignedQid");
        return qid != null ? qid : "";
    }

    /** Runs right before the page finishes. */
    protected void beforeActivityFinished() {
        if (mPasswordText != null) {
            QCL_ScreenUtil.hideSoftInput(this, mPasswordText.getWindowToken());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the WeChat app hands its result to QBU_WXEntryActivity, which parks it for us
        String code = QBU_QidWechatConfig.takePendingWeChatCode();
        // A code is present only when a WeChat result is waiting. If the WeChat button was never
        // pressed in this instance, the helper is created here.
        if (code != null) {
            if (mWechatHelper == null) {
                mWechatHelper = new QBU_QidWechatHelper(this);
            }
            mWechatHelper.exchangeWeChatCodeForToken(code);
        }
        // removeStickyEvent returns the event and clears it in the same step, so a failure is
        // shown once. A cancelled authorization shows no error.
        QBU_WeChatAuthEvent event = EventBus.getDefault().removeStickyEvent(QBU_WeChatAuthEvent.class);
        if (event != null && !event.isCancelled()) {
            showError(getString(R.string.qbw_qid_wechat_failed));
        }
    }

    @Override
    public void onBackPressed() {
        // Ignored while a sign-in runs, so the page cannot close before the background thread
        // either finishes it or shows an error.
        if (mSigningIn) {
            return;
        }
        beforeActivityFinished();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void signInWithPassword() {
        // The account is trimmed but the password is not, so spaces in a password are kept as
        // typed.
        final String account = mAccountText.getText().toString().trim();
        final String password = mPasswordText.getText().toString();
        if (account.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.qbw_qid_empty));
            return;
        }
        if (!QCL_NetworkCheck.networkIsAvailable(this)) {
            showError(getString(R.string.qbw_qid_no_network));
            return;
        }
        // Called on the UI thread, so runOnUiThread inside showLoadingCursor runs at once and the
        // button is disabled before the thread starts.
        showLoadingCursor(true);
        new Thread() {
            @Override
            public void run() {
                boolean signedIn = mVlinkController.signInQid("password", account, password, "", new QCL_CloudInfo("", account, ""));
                // updateQidInfo runs only after signInQid succeeds. Binding the server and
                // finishing happen only when both calls return true.
                if (signedIn && QBW_QidHelper.updateQidInfo(QBW_QidLogin.this, mVlinkController, account)) {
                    bindTargetServer(account);
                    finishSignedIn();
                    return;
                }
                // signedIn true with updateQidInfo false gives qbw_qid_cloud_unreachable, and
                // signedIn false gives qbw_qid_signin_failed, so the two failures can be told
                // apart.
                final String message = getString(signedIn ? R.string.qbw_qid_cloud_unreachable : R.string.qbw_qid_signin_failed);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingCursor(false);
                        showError(message);
                    }
                });
            }
        }.start();
    }

    /** Binds the target server to the account: the cloud device it is, else just the account. */
    private void bindTargetServer(String qid) {
        QCL_Server server = getTargetServer();
        if (server == null) {
            return;
        }
        server = new QBW_QidController(this).updateSimilarCloudDeviceQidInfoToServer(server);
        // The server returned by updateSimilarCloudDeviceQidInfoToServer may already carry a qid
        // from a matching cloud device. Only an empty qid is replaced by the signed-in account.
        if (server.getQid().isEmpty()) {
            server.setQid(qid);
        }
        QBW_ServerController controller = new QBW_ServerController(this);
        // Only a server already saved in the database is updated. For a target server that was
        // never saved, the qid change stays on this in-memory object.
        if (controller.getServer(server.getUniqueID()) != null) {
            controller.updateServer(server.getUniqueID(), server);
        }
    }

    private void finishSignedIn() {
        // Posted to the UI thread because both sign-in threads call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingCursor(false);
                beforeActivityFinished();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void showError(String message) {
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
    }

    // ---- WeChat (QBU_QidWechatHelper.Callback) ----

    @Override
    public String getAccOrigin() {
        // Built from the controller's account domain with an https scheme.
        return "https://" + mVlinkController.getAccountConnectionDomain();
    }

    @Override
    public String getAppId() {
        return mVlinkController.getAppId();
    }

    @Override
    public Activity getActivity() {
        // Null once the page is finishing, so the helper gets no activity from a closing page.
        return isFinishing() ? null : this;
    }

    @Override
    public void onWeChatNotInstalled() {
        Toast.makeText(this, R.string.qbw_qid_wechat_not_installed, Toast.LENGTH_LONG).show();
    }

    /** The WeChat sign-in gave cloud tokens: find out whose they are and store them under that account. */
    @Override
    public void onLoginSuccess(final String accessToken, final String refreshToken) {
        showLoadingCursor(true);
        new Thread() {
            @Override
            public void run() {
                String qid = "";
                // The profile is fetched with the WeChat access token alone (the qid argument is
                // ""). The account id is then the profile email, or the controller's qid when the
                // email is empty.
                if (mVlinkController.fetchQidMeInfo("", accessToken)) {
                    qid = TextUtils.isEmpty(mVlinkController.getQIDEmail()) ? mVlinkController.getQid() : mVlinkController.getQIDEmail();
                }
                final String assignedQid = getAssignedQid();
                if (!qid.isEmpty() && !TextUtils.isEmpty(assignedQid) && !assignedQid.equalsIgnoreCase(qid)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingCursor(false);
                            showError(getString(R.string.qbw_qid_wechat_failed));
                        }
                    });
                    return;
                }
                if (!qid.isEmpty()) {
                    // Stored first, under the found account, because updateQidInfo reads the
                    // access and refresh tokens back from the credential model for that qid.
                    QnapCloud.Companion.getCredentialModel(QBW_QidLogin.this).setCloudCredential(qid, accessToken, refreshToken);
                    if (QBW_QidHelper.updateQidInfo(QBW_QidLogin.this, mVlinkController, qid)) {
                        bindTargetServer(qid);
                        finishSignedIn();
                        return;
                    }
                }
                // Reached when no account was found for the token or when updateQidInfo failed.
                // Both cases show the cloud-unreachable message.
                DebugLog.log("QID WeChat sign-in: no account for the token, code " + mVlinkController.getErrorCode());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingCursor(false);
                        showError(getString(R.string.qbw_qid_cloud_unreachable));
                    }
                });
            }
        }.start();
    }

    @Override
    public void onLoginError(int code) {
        DebugLog.log("QID WeChat sign-in error " + code);
        showError(getString(R.string.qbw_qid_wechat_failed));
    }

    @Override
    public void showLoadingCursor(final boolean show) {
        // Always posts to the UI thread, so the sign-in threads may call it. Showing the progress
        // hides any earlier error, while hiding it leaves the error text as it is.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSigningIn = show;
                mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                mSignInButton.setEnabled(!show);
                if (show) {
                    mErrorText.setVisibility(View.GONE);
                }
            }
        });
    }
}
