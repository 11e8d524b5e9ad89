package com.lanmetro.base.ui.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A message with a title and one button.
 */
public class QBU_MessageDialog {

    public interface onClickPositiveButtonListener {
        void onClick(DialogInterface dialog, int which);
    }

    /** Shows the message with an OK button that only closes it. */
    public static AlertDialog show(Activity activity, int titleResId, int messageResId) {
        return show(activity, titleResId, messageResId, android.R.string.ok, null);
    }

    /** Shows the message with a button (text buttonResId, 0 for OK) that closes it and calls the listener. */
    public static AlertDialog show(Activity activity, int titleResId, int messageResId, int buttonResId,
                                   final onClickPositiveButtonListener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        builder.setCancelable(false);
        builder.setPositiveButton(buttonResId != 0 ? buttonResId : android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
