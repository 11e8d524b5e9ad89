/*
 * Base class for the app's toolbar activities. It reads the selected server from the launching
 * intent, enables up navigation, sets up the download manager for that server, forces the overflow
 * menu button and subscribes to the EventBus. initMainFrameControl registers and onDestroy
 * unregisters, so onEvent is delivered between those two calls. onEvent handles message code 1,
 * which carries a server. It drops that server's certificate and download tasks, then goes back to
 * login, refreshes the login screen, or closes the activity, depending on the concrete class name.
 */
package com.zendavel.qmail.commonbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.transferstatus.DownloadManager;
import com.zendavel.qmail.transferstatus.DownloadService;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

public abstract class BaseActionBarActivity extends QBU_Toolbar {
    protected ActionBar mActionBar = null;
    protected QCL_Server mSelServer = null;
    /**
     * Both fields hold the activity itself, for calls that need a Context or an Activity.
     */
    protected Context mContext = this;
    protected Activity mActivity = this;

    protected DownloadManager mDownloadManager = null;

    protected TextView mDeviceNameTextView = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        // init server info
        Intent intent = getIntent();
        if (intent != null)
        {
            try {
                // If reading the extra fails, the error is logged and mSelServer stays null.
                mSelServer = intent.getParcelableExtra("server");
            } catch (Exception ex) {
                DebugLog.log(ex);
            }
        }

        // init actionbar
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }

        // mSelServer may still be null here when the intent had no usable "server" extra.
        mDownloadManager = DownloadManager.initialize(mActivity, mSelServer);

        getOverflowMenu();

        // greenrobot EventBus of this package finds handlers by the method name onEvent, so
        // onEvent below receives posted QCL_MessageEvent objects.
        EventBus.getDefault().register(this);

        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super.onDestroy so no event reaches an activity that is being torn
        // down.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Sets ViewConfiguration's private sHasPermanentMenuKey to false through reflection, so the
     * action bar shows its overflow button even on devices with a hardware menu key.
     * getDeclaredField throws if the field is absent, so such failures end in the catch and the
     * menu keeps its default behaviour.
     */
    private void getOverflowMenu()
    {
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);

            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);

                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the default branch exists, so every item, including home/up, goes to the
        // superclass.
        switch (id) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public QCL_Server getServer()
    {
        return mSelServer;
    }

    public void hideAllMenuItems(Menu menu)
    {
        // A null or empty menu is left alone. Only top-level items are hidden, and they stay in
        // the menu.
        if(menu != null && menu.size() > 0)
        {
            for(int i=0;i<menu.size();i++)
            {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
        }
    }

    /**
     * Only message code 1 is handled. Its obj is cast to QCL_Server and may be null, in which case
     * the cleanup is skipped but the navigation below still happens.
     */
    public void onEvent(QCL_MessageEvent event)
    {
        if (event != null) {
            Message msg = event.message;
            if (msg.what == 1)
            {
                QCL_Server server = (QCL_Server) msg.obj;

                if (server != null)
                {
                    // The certificate and queued downloads for the server are cleared before the
                    // screen changes.
                    CertificateHelper.removeCertification(server.getUniqueID(), mActivity);
                    DownloadService downloadService = DownloadManager.getInstance().getDownloadService();
                    if(downloadService != null) {
                        downloadService.removeAllServerTasks(server);
                    }
                }

                // Matched by a substring of the class name, so any class whose name contains it
                // takes this branch.
                if (mActivity.getClass().getName().contains("MainNavigationDrawerActivity"))
                {
                    // A new login screen starts only if none is running, and this activity
                    // finishes in both cases.
                    if(!ServerLoginActivity.activityIsRunning())
                    {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setClass(mActivity, ServerLoginActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
                else if (mActivity.getClass().getName().contains("ServerLoginActivity"))
                {
                    ((ServerLoginActivity) mActivity).updateView();
                }
                else
                {
                    // Every other activity simply closes.
                    finish();
                }
            }
        }
    }
}
