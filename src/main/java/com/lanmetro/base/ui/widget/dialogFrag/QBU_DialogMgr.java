package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetro.debugtools.DebugLog;

import java.lang.ref.WeakReference;

/**
 * Keeps the one dialog the app shows through it (closeDialog closes it). Dialogs need an
 * activity window: when the caller hands in an application context, the dialog is shown on the
 * activity that is in front, which the manager follows through the activity lifecycle callbacks
 * (registered the first time an activity is handed to it).
 */
public class QBU_DialogMgr {
    private static QBU_DialogMgr sInstance = null;

    private Dialog mDialog = null;
    private WeakReference<Activity> mTopActivity = new WeakReference<>(null);
    private boolean mCallbacksRegistered = false;

    private QBU_DialogMgr() {
    }

    public static synchronized QBU_DialogMgr getInstance() {
        if (sInstance == null) {
            sInstance = new QBU_DialogMgr();
        }
        return sInstance;
    }

    /** Remembers the activity in front; called by the library's activities when they resume. */
    public void setTopActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        mTopActivity = new WeakReference<>(activity);
        if (!mCallbacksRegistered) {
            mCallbacksRegistered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle b) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityResumed(Activity a) {
                    mTopActivity = new WeakReference<>(a);
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    if (mTopActivity.get() == a) {
                        mTopActivity = new WeakReference<>(null);
                    }
                    if (mDialog != null && mDialog.getContext() != null && findActivity(mDialog.getContext()) == a) {
                        mDialog = null;
                    }
                }
            });
        }
    }

    /** Starts a dialog (QBU_DialogDef.MessageDialog: the caller's view); finish it with show(). */
    public DialogBuilder createDialog(Context context, int dialogType) {
        Activity activity = findActivity(context);
        if (activity != null) {
            setTopActivity(activity);
        } else {
            activity = mTopActivity.get();
        }
        return new DialogBuilder(activity);
    }

    /** Closes the dialog shown last through the manager, if it is still up. */
    public void closeDialog() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        mDialog = null;
    }

    /** The activity behind the context, or null (an application context). */
    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public class DialogBuilder {
        private final Activity mActivity;
        private View mCustomView = null;
        private boolean mCancelable = true;

        DialogBuilder(Activity activity) {
            mActivity = activity;
        }

        public DialogBuilder setCustomView(View view) {
            mCustomView = view;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /** Shows the dialog (replacing the one shown before) and returns it; null without an activity. */
        public Dialog show() {
            if (mActivity == null || mActivity.isFinishing()) {
                DebugLog.log("QBU_DialogMgr: no activity to show the dialog on");
                return null;
            }
            closeDialog();
            if (mCustomView != null && mCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setView(mCustomView)
                    .setCancelable(mCancelable)
                    .create();
            dialog.setCanceledOnTouchOutside(mCancelable);
            dialog.show();
            mDialog = dialog;
            return dialog;
        }
    }
}
