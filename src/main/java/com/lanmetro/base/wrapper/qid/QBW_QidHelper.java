package com.lanmetro.base.wrapper.qid;

import android.content.Context;

import com.zendavel.cloud.QnapCloud;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/** Keeps the stored data of the signed-in cloud accounts (profile and device lists) current. */
public class QBW_QidHelper {

    /** Refreshes every signed-in cloud account in the background (at app start). */
    public static void updateAllQIDInfoByThread(Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> qidList = QCL_CloudUtil.getQidListFromDB(appContext);
                    if (qidList == null || qidList.isEmpty() || !QCL_NetworkCheck.networkIsAvailable(appContext)) {
                        return;
                    }
                    for (String qid : qidList) {
                        updateQidInfo(appContext, new VlinkController1_1(appContext), qid);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }).start();
    }

    /**
     * Reads the account's profile and its own and shared device lists from the cloud (with the
     * stored tokens of qid) and stores them. Blocks; false when the cloud did not answer.
     */
    public static boolean updateQidInfo(Context context, VlinkController1_1 vlinkController, String qid) {
        if (!vlinkController.fetchQidMeInfo(qid, "")) {
            DebugLog.log("updateQidInfo " + qid + " failed, code " + vlinkController.getErrorCode());
            return false;
        }
        QnapCloud.Credential credential = QnapCloud.Companion.getCredentialModel(context).getCredential(qid);
        QCL_CloudUtil.saveQidInfoToDB(context, qid, credential.getAccessToken(), credential.getRefreshToken(),
                vlinkController.getQIDDisplayName(), vlinkController.getQIDEmail(), vlinkController.getQIDSite());

        QCL_CloudInfo cloudInfo = new QCL_CloudInfo("", qid, "");
        ArrayList<CloudDeviceInfo> devices = new ArrayList<>();
        boolean mine = vlinkController.fetchMyDeviceList(cloudInfo);
        if (mine) {
            devices.addAll(vlinkController.getMyDeviceList());
        }
        boolean shared = vlinkController.fetchSharedDeviceList(cloudInfo);
        if (shared) {
            devices.addAll(vlinkController.getSharedToMeDeviceList());
        }
        // a list the cloud did not give keeps what was stored (belong type 0 mine, 1 shared)
        if (mine != shared) {
            ArrayList<CloudDeviceInfo> stored = QCL_CloudUtil.getCloudDeviceListFromDB(context).get(qid);
            if (stored != null) {
                for (CloudDeviceInfo device : stored) {
                    if (device.getBelongType() == (mine ? 1 : 0)) {
                        devices.add(device);
                    }
                }
            }
        }
        if (mine || shared) {
            QCL_CloudUtil.saveCloudDeviceListToDB(context, qid, devices);
        }
        return true;
    }
}
