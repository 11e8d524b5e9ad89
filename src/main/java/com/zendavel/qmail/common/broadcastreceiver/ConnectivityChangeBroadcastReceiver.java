/*
 * Tracks whether mobile data and Wi-Fi are connected, using connectivity broadcasts, and starts or
 * stops mail sync to match. onReceive copies the broadcast's network info into a holder and
 * updates the static flags that isWifiConnected and isMobileConnected return. On a connection it
 * posts one shared runnable to a static Handler 100 ms later, after removing any copy still
 * pending, so a burst of broadcasts restarts sync once. On a disconnection it stops sync unless
 * Wi-Fi is still flagged as up. The delayed runnable reads the static context that the last
 * broadcast stored.
 */
package com.zendavel.qmail.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;

import com.zendavel.qmail.main.QmailServiceManager;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.debugtools.DebugLog;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver
{
    private class NetInfo
    {
        String TypeName;
        String SubTypeName;
        String DetailedState;
        String SSID;
        State Status;
        int NetworkType;
    }

    /**
     * Static, so a later broadcast can cancel a restart that an earlier broadcast posted.
     */
    private static Handler startSyncHandler = new Handler();
    /**
     * Created on first need and then reused, so removeCallbacks matches the same object that
     * postDelayed queued.
     */
    private static Runnable syncRunnable = null;

    private NetInfo mNetInfo = null;

    /**
     * Only CONNECTED and DISCONNECTED broadcasts change these flags. Both stay false until such a
     * broadcast arrives in this process.
     */
    private static boolean sIsWifiConnected;
    private static boolean sIsMobileConnected;

    /**
     * Kept static for the delayed runnable, which runs after onReceive has returned. A null
     * context leaves the previous one in place.
     */
    private static Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if(context != null)
                mContext = context;

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                if(mNetInfo == null)
                {
                    mNetInfo = new NetInfo();
                }
                // A broadcast without this extra skips every step below, including the
                // network-info refresh.
                NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(ni != null)
                {
                    mNetInfo.TypeName = ni.getTypeName();
                    mNetInfo.SubTypeName = ni.getSubtypeName();
                    mNetInfo.Status = ni.getState();
                    mNetInfo.DetailedState = ni.getDetailedState().name();
                    mNetInfo.SSID = ni.getExtraInfo();
                    mNetInfo.NetworkType = ni.getType();

                    QmailServiceManager manager = QmailServiceManager.getInstance(context);

                    // Other states, such as CONNECTING, only record the info and refresh it.
                    if(mNetInfo.Status == State.CONNECTED)
                    {
                        // Types other than mobile and Wi-Fi set neither flag but still schedule
                        // the sync restart.
                        if (mNetInfo.NetworkType == ConnectivityManager.TYPE_MOBILE)
                            sIsMobileConnected = true;
                        else if (mNetInfo.NetworkType == ConnectivityManager.TYPE_WIFI)
                            sIsWifiConnected = true;

                        if (syncRunnable == null)
                            syncRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        // Uses mContext rather than the context passed in, so the
                                        // run picks up the context from the latest broadcast.
                                        QmailServiceManager.getInstance(mContext).restartSyncMailThread(true);
                                        QmailServiceManager.getInstance(mContext).notifyNASAfterNetworkEnable();
                                    }catch (Exception e)
                                    {
                                        DebugLog.log(e);
                                    }
                                }
                            };
                        if (startSyncHandler != null) {
                            startSyncHandler.removeCallbacks(syncRunnable);
                            // Example: two CONNECTED broadcasts arrive 50 ms apart. The second
                            // removes the first post, so the restart runs once, 100 ms after the
                            // second.
                            startSyncHandler.postDelayed(syncRunnable, 100);
                        }
                    }
                    else if(mNetInfo.Status == State.DISCONNECTED)
                    {
                        if(mNetInfo.NetworkType == ConnectivityManager.TYPE_MOBILE)
                            sIsMobileConnected = false;
                        else if(mNetInfo.NetworkType == ConnectivityManager.TYPE_WIFI)
                            sIsWifiConnected = false;

                        // Sync goes on while Wi-Fi is still up. Otherwise a pending restart is
                        // cancelled first so it cannot start the sync thread again after it has
                        // been stopped.
                        if(!sIsWifiConnected)
                        {
                            if(startSyncHandler!= null)
                                startSyncHandler.removeCallbacks(syncRunnable);
                            manager.stopSyncMailThread();
                        }
                    }

                    // Runs for every broadcast that carries network info, whatever its state.
                    QBW_NetworkUtil.updateNetworkInfo(context);
                }
            }
        } catch (Exception ex)
        {
            // Any failure is only printed, and the flags keep the values they had reached.
            ex.printStackTrace();
        }
    }

    /**
     * Reflects the last connectivity broadcast this receiver handled, not a live query.
     */
    public static boolean isWifiConnected() {
        return sIsWifiConnected;
    }

    public static boolean isMobileConnected() {
        return sIsMobileConnected;
    }
}
