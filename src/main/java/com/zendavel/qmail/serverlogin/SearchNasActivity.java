/*
 * Adapts the library's NAS search screen to this app by overriding its hooks: QID login is
 * required and goes through QBW_QidLogin, QR scanning is off, and adding or editing a server opens
 * EditServerActivity. Results from the edit page, and from request code 10, are passed on to this
 * activity's caller, and then it closes. Between onStart and onDestroy a device-icon data callback
 * stays registered, and it refreshes the server list adapter on the main thread.
 */
package com.zendavel.qmail.serverlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.qmail.R;
import com.zendavel.qmail.about.AboutQmailWithCommActivity;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.base.wrapper.searchnas.QBW_SearchNas;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SearchNasActivity extends QBW_SearchNas {
    /**
     * Request codes that goToEditNASPage uses to separate a server picked from the search results
     * from one added by hand; onActivityResult handles both the same way.
     */
    public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
    public static final int REQUESTCODE_ADDSERVERMANUALLY = 1;
    public static final int RESULT_JUMP_TO_ADDMANUALLY = 2;
    public static SearchNasActivity mInstance;
    private Context mContext;

    /**
     * The activity itself is kept as the Context that is passed to
     * EditServerActivity.createIntent.
     */
    public SearchNasActivity(){
        mContext = this;
    }

    @Override
    protected boolean isEndOfLifeApp() {
        return false;
    }

    @Override
    protected boolean isEndOfServiceApp() {
        return false;
    }

    @Override
    protected boolean isSupportScanDeviceQrCode() {
        return false;
    }

    @Override
    protected int getIDimgIcon() {
        return R.drawable.ic_launcher;
    }

    @Override
    protected boolean isNeedQidLogin() {
        return true;
    }

    @Override
    protected Class<?> getQidLoginPageClass() {
        return QBW_QidLogin.class;
    }

    @Override
    protected int getServerStateBackground() {
        return 0;
    }

    @Override
    protected int getBottomBottonStateBackground() {
        return 0;
    }

    /**
     * Null here, and from the startup wizard, NAS init and region setting hooks below, means this
     * app supplies no list or page for those hooks.
     */
    @Override
    protected ArrayList<Integer> getDynamicPermissionList(){
        return null;
    }

    @Override
    protected Class<?> getServerEditPageClass(){
        return EditServerActivity.class;
    }

    @Override
    protected Class<?> getStartupWizardPageClass() {
        return null;
    }

    @Override
    protected Class<?> getNasInitActivityClass() {
        return null;
    }

    @Override
    protected Class<?> getRegionSettingPageClass() {
        return null;
    }

    @Override
    protected Class<?> getAboutPageClass() {
        return AboutQmailWithCommActivity.class;
    }

    /**
     * A non-null server comes from the search results and is handed to createIntent; null opens
     * the edit page empty for manual entry. Each path sets its own intent action and request code.
     */
    @Override
    protected void goToEditNASPage(QCL_Server server){
        if(getServerEditPageClass() != null){
            if(server != null) {
                Intent intent = EditServerActivity.createIntent(mContext, server, true, 0);
                intent.setAction("addserverfromserversearch");
                this.startActivityForResult(intent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
            } else {
                Intent intent = EditServerActivity.createIntent(mContext, null, true, 0);
                intent.setAction("addservermanually");
                this.startActivityForResult(intent, REQUESTCODE_ADDSERVERMANUALLY);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a static field so other screens can reach the running instance; it is cleared
        // when this instance is destroyed.
        mInstance = this;
    }

    @Override
    protected void onDestroy() {
        if (mInstance == this) {
            mInstance = null;
        }
        // The callback holds this activity, so it is taken out of the icon observers' weak map.
        QnapDeviceIcon.observeDataChange(this, null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUESTCODE_ADDSERVERFROMSERVERSEARCH:
            case REQUESTCODE_ADDSERVERMANUALLY:
                // Both the custom result 100 and RESULT_OK are passed unchanged to this activity's
                // caller before it closes; a cancel or any other code keeps the search screen
                // open.
                if (resultCode != RESULT_CANCELED) {
                    if (resultCode == 100) {
                        setResult(100);
                        finish();
                    } else if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;

            // QID login page
            case 10:
                if (resultCode != RESULT_CANCELED) {
                    if (resultCode == RESULT_OK) {
                        // Sets the static UPDATE_SERVERLIST flag in SystemConfig before returning
                        // RESULT_OK; any other result leaves the flag untouched and the screen
                        // open.
                        SystemConfig.UPDATE_SERVERLIST = true;
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and removed only in onDestroy. The callback may run off the
        // main thread, so the adapter refresh is posted to the main looper, because list adapters
        // may only be changed on the UI thread.
        QnapDeviceIcon.observeDataChange(this, new IDeviceIcon.DataChangeCallback() {
            @Override
            public void onDeviceIconDataChanged() {
                DebugLog.log("DeviceIcon DB changed!!");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mServerListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
