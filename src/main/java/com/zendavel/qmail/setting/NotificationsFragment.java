/*
 * Shows one row per mail account, each with an on/off switch and two check boxes for push
 * notifications, and saves the user's edits back to the mail service. On init it posts message 1
 * to a waiting-dialog handler and asks the service manager for the account config. The load
 * listener keeps the returned info and builds the rows on the UI thread in entry order, so row i
 * always maps to entry i. Done copies each row's widget state into that same info object, then
 * sends it from a background thread; the save listener posts message 2 and finishes the activity.
 * Back compares the rows with the stored info and asks before discarding any difference.
 */
package com.zendavel.qmail.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qdk.qtshttp.mailstation.MMSPushNotificationEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSPushNotificationInfo;
import com.zendavel.qmail.R;
import com.zendavel.qmail.main.IQmailServiceListener;
import com.zendavel.qmail.main.QmailServiceManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;

public class NotificationsFragment extends QBU_BaseFragment {

    private View mRootView = null;
    private Activity mActivity;
    private LinearLayout manageNotifications = null;
    /**
     * Created once by init and shared by init, the Done action and both listeners; the listeners
     * post message 2 when a request completes.
     */
    private Handler mProgressHandler = null;
    /**
     * Config last received from the service. It is null until the load listener runs, and
     * getManagerNotificationsStatus later overwrites its flags with the widget state, so after
     * Done it no longer holds the loaded values.
     */
    private MMSPushNotificationInfo mPushNotificationInfo = null;
    private QmailServiceManager manager = null;

    protected boolean init(ViewGroup rootView) {
        mActivity = getActivity();
        mRootView = rootView;
        // The null check keeps a single handler if init runs again for the same fragment instance.
        if (mProgressHandler == null) {
            mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), "", false, null);
        }
        // A failure to post here is only logged, so the config request below still goes out.
        try {
            if (mProgressHandler != null)
                mProgressHandler.sendEmptyMessage(1);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        manageNotifications = (LinearLayout) rootView.findViewById(R.id.manage_notifications);
        manager = QmailServiceManager.getInstance(mActivity);
        // When getInstance returns null no request is made, no rows are built and
        // mPushNotificationInfo stays null, so both getManagerNotificationsStatus and
        // isNotificationsStatusChange return early.
        if (manager != null) {
            manager.getPNAccountConfig(getPNAccountConfigListener);
        }
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_notifications;
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.notifications);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the menu holding only this fragment's items, not items added by
        // the host.
        menu.clear();
        inflater.inflate(R.menu.notifications_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Order matters for Done: the widget state must be copied into mPushNotificationInfo before
     * setAccountConfig, because that method hands the same object to the manager from another
     * thread. Any other item falls through to the base class handler.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        DebugLog.log("doOptionsItemSelected() call");
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {
            mProgressHandler.sendEmptyMessage(1);
            getManagerNotificationsStatus();
            setAccountConfig();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Returns true on both paths. With unsaved changes it shows a discard dialog whose positive
     * button finishes the activity and whose negative button only dismisses; otherwise it finishes
     * at once.
     */
    @Override
    public boolean processBackPressed() {
        DebugLog.log("processBackPressed() call");
        if (isNotificationsStatusChange()) {
            QBU_DialogManagerV2.showAlertDialog(mActivity, mActivity.getResources().getString(R.string.discard_chnages), 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // finish is posted to the UI thread, so the positive button works
                        // whichever thread delivers the click.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.finish();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return true;
        }
        mActivity.finish();
        return true;
    }

    /**
     * Receives the config loaded in init. It posts message 2 whether or not a result arrived, and
     * touches views only inside runOnUiThread.
     */
    private IQmailServiceListener getPNAccountConfigListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskInterrupted(String message) {

        }

        @Override
        public void onTaskComplete(boolean isEnd, Object result, int action, int errorCode) {
            DebugLog.log("isEnd = " + isEnd + ", result = " + result + ", arg1 = " + action + ",arg2 = " + errorCode);
            if (result != null) {
                try {
                    // If the result is not MMSPushNotificationInfo the cast throws before the
                    // field is assigned; the catch below logs it and no rows are built.
                    mPushNotificationInfo = (MMSPushNotificationInfo) result;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing before adding stops a second callback from appending
                            // duplicate rows, which would break the row-to-entry index match used
                            // on save.
                            manageNotifications.removeAllViews();
                            ArrayList<MMSPushNotificationEntry> entryList = mPushNotificationInfo.getEntryList();
                            for (int i = 0; i < entryList.size(); i++) {
                                View item = View.inflate(mActivity, R.layout.widget_notifications_item, null);
                                SwitchCompat switchCompat = (SwitchCompat) item.findViewById(R.id.switchCompat_Account);
                                final LinearLayout subItem = (LinearLayout) item.findViewById(R.id.linearLayout_notification_sub);
                                CheckBox checkBox_AllNewEmails = (CheckBox) subItem.findViewById(R.id.checkBox_AllNewEmails);
                                // Only the value 1 counts as on; any other value, such as 0 or 2,
                                // leaves the box unchecked.
                                if (entryList.get(i).getNewMail() == 1) {
                                    checkBox_AllNewEmails.setChecked(true);
                                } else {
                                    checkBox_AllNewEmails.setChecked(false);
                                }
                                CheckBox checkBox_SystemErrors = (CheckBox) subItem.findViewById(R.id.checkBox_SystemErrors);
                                if (entryList.get(i).getInvalidAccount() == 1) {
                                    checkBox_SystemErrors.setChecked(true);
                                } else {
                                    checkBox_SystemErrors.setChecked(false);
                                }
                                switchCompat.setText(entryList.get(i).getAccountName());
                                // The listener is attached before setChecked, but a new switch
                                // starts unchecked, so setChecked(false) fires nothing; the
                                // explicit visibility calls below cover both cases.
                                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            subItem.setVisibility(View.VISIBLE);
                                        } else {
                                            subItem.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                if (entryList.get(i).getEnabled() == 1) {
                                    switchCompat.setChecked(true);
                                    subItem.setVisibility(View.VISIBLE);
                                } else {
                                    switchCompat.setChecked(false);
                                    subItem.setVisibility(View.GONE);
                                }
                                // Rows are added in list order, so child index i corresponds to
                                // entryList index i.
                                manageNotifications.addView(item);
                            }
                        }
                    });
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
            // Sent right after posting the UI work, so the dialog can close before the rows
            // appear; also sent when no config came back, so the screen is never left blocked.
            mProgressHandler.sendEmptyMessage(2);
        }

        @Override
        public void onTaskProgress(int progress) {

        }
    };

    /**
     * Writes each row's switch and check boxes into the matching entry as 1 or 0. For example, a
     * row with the switch on, All New Emails off and System Errors on sets enabled=1, newMail=0,
     * invalidAccount=1. After it runs, isNotificationsStatusChange returns false because the
     * stored values equal the widgets.
     */
    public void getManagerNotificationsStatus() {
        if (manageNotifications == null || mPushNotificationInfo == null) {
            return;
        }
        for (int i = 0; i < manageNotifications.getChildCount(); i++) {
            View childAt = manageNotifications.getChildAt(i);
            SwitchCompat switchCompat_Account = (SwitchCompat) childAt.findViewById(R.id.switchCompat_Account);
            LinearLayout linearLayout_notification_sub = (LinearLayout) childAt.findViewById(R.id.linearLayout_notification_sub);
            CheckBox checkBox_AllNewEmails = (CheckBox) linearLayout_notification_sub.findViewById(R.id.checkBox_AllNewEmails);
            CheckBox checkBox_SystemErrors = (CheckBox) linearLayout_notification_sub.findViewById(R.id.checkBox_SystemErrors);
            mPushNotificationInfo.getEntryList().get(i).setEnabled(switchCompat_Account.isChecked() ? 1 : 0);
            mPushNotificationInfo.getEntryList().get(i).setNewMail(checkBox_AllNewEmails.isChecked() ? 1 : 0);
            mPushNotificationInfo.getEntryList().get(i).setInvalidAccount(checkBox_SystemErrors.isChecked() ? 1 : 0);
        }
    }

    /**
     * Runs the save on a new thread; completion is reported through setPNAccountConfigListener.
     * Any exception is logged and nothing else happens, so no message 2 is posted on that path.
     */
    public void setAccountConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (manager != null) {
                        manager.setPNAccountConfig(setPNAccountConfigListener, mPushNotificationInfo);
                    } else {
                        DebugToast.show(mActivity, "manager == null", Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }).start();
    }

    /**
     * Handles the save result. It ignores isEnd, result and errorCode except for logging, posts
     * message 2 and then finishes the activity in every case.
     */
    private IQmailServiceListener setPNAccountConfigListener = new IQmailServiceListener() {
        @Override
        public void onTaskStart() {

        }

        @Override
        public void onTaskInterrupted(String message) {

        }

        @Override
        public void onTaskComplete(boolean isEnd, Object result, int action, int errorCode) {
            DebugLog.log("isEnd = " + isEnd + ", result = " + result + ", arg1 = " + action + ",arg2 = " + errorCode);
            try {
                mProgressHandler.sendEmptyMessage(2);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        @Override
        public void onTaskProgress(int progress) {

        }
    };

    /**
     * Walks the rows in order and returns true on the first mismatch, checking enabled, then
     * newMail, then invalidAccount. For example, a stored enabled of 1 with the switch now off
     * gives 1 != 0 and returns true. It returns false when nothing has been loaded.
     */
    public boolean isNotificationsStatusChange() {
        if (manageNotifications == null || mPushNotificationInfo == null) {
            return false;
        }
        for (int i = 0; i < manageNotifications.getChildCount(); i++) {
            View childAt = manageNotifications.getChildAt(i);
            SwitchCompat switchCompat_Account = (SwitchCompat) childAt.findViewById(R.id.switchCompat_Account);
            LinearLayout linearLayout_notification_sub = (LinearLayout) childAt.findViewById(R.id.linearLayout_notification_sub);
            CheckBox checkBox_AllNewEmails = (CheckBox) linearLayout_notification_sub.findViewById(R.id.checkBox_AllNewEmails);
            CheckBox checkBox_SystemErrors = (CheckBox) linearLayout_notification_sub.findViewById(R.id.checkBox_SystemErrors);
            int switchCompat_Account_isChecked = switchCompat_Account.isChecked() ? 1 : 0;
            if (mPushNotificationInfo.getEntryList().get(i).getEnabled() != switchCompat_Account_isChecked) {
                return true;
            }
            int checkBox_AllNewEmails_isChecked = checkBox_AllNewEmails.isChecked() ? 1 : 0;
            if (mPushNotificationInfo.getEntryList().get(i).getNewMail() != checkBox_AllNewEmails_isChecked) {
                return true;
            }
            int checkBox_SystemErrors_isChecked = checkBox_SystemErrors.isChecked() ? 1 : 0;
            if (mPushNotificationInfo.getEntryList().get(i).getInvalidAccount() != checkBox_SystemErrors_isChecked) {
                return true;
            }
        }
        return false;
    }


}
