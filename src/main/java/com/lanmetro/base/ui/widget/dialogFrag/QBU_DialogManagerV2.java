/*
 * Every show method builds its dialog inside a DialogFactory handed to showOnMainThread, either
 * directly or by delegating to a fuller overload with defaults. showOnMainThread checks canShow,
 * then either creates and shows the dialog at once on the main thread or posts that work to the
 * main thread. Building inside the factory keeps view and dialog creation on the main thread in
 * both cases. getWaitingDialogHandler works differently: it returns a main-thread Handler that
 * builds one transparent dialog lazily and shows or hides it per message, keeping that dialog
 * inside the handler.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.debugtools.DebugLog;

/**
 * The library's standard dialogs. Each method builds and shows the dialog and returns it; called
 * off the main thread, the dialog is shown on the main thread instead and null is returned.
 * Dialogs are not shown for a finishing activity.
 */
public class QBU_DialogManagerV2 {
    /**
     * Values of Message.what that the waiting-dialog handler reacts to; other values are ignored.
     */
    public static final int MSG_SHOW_WAITING_DIALOG = 1;
    public static final int MSG_HIDE_WAITING_DIALOG = 2;

    /**
     * Direction codes reported to the sorting listener; the current one also decides which button
     * gets the check mark.
     */
    public static final int SORTING_DIRECTION_ASCENDING = 0;
    public static final int SORTING_DIRECTION_DESCENDING = 1;

    /**
     * Defers construction so that it can run either immediately or later inside a posted Runnable.
     */
    private interface DialogFactory {
        Dialog create();
    }

    /**
     * The finishing check is made at call time. The posted task relies on its try/catch for any
     * failure when it runs later.
     */
    private static Dialog showOnMainThread(Context context, final DialogFactory factory) {
        if (!canShow(context)) {
            return null;
        }
        // Comparing loopers tells whether the caller is on the main thread. A thread without a
        // looper has a null myLooper and takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Dialog dialog = factory.create();
            dialog.show();
            return dialog;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    factory.create().show();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        // Callers off the main thread get null even though the dialog will appear, so they have no
        // reference with which to dismiss it.
        return null;
    }

    private static boolean canShow(Context context) {
        Activity activity = QBU_DialogMgr.findActivity(context);
        // When findActivity yields an activity, a finishing one blocks the dialog. Otherwise any
        // non-null context is accepted.
        return activity != null ? !activity.isFinishing() : context != null;
    }

    private static CharSequence text(String message, boolean html) {
        // A null message stays null, so no message text is set. With html set, the markup is
        // converted to styled text.
        if (message == null) {
            return null;
        }
        return html ? Html.fromHtml(message) : message;
    }

    /** A message with an optional check box under it (for "do not ask again" and the like). */
    private static View buildMessageWithCheckBox(Context context, String message, String checkBoxText,
                                                 CompoundButton.OnCheckedChangeListener checkListener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels: at density 3.0 the sides get 60 px, the top 30 px and the bottom 0.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, 0);
        if (!TextUtils.isEmpty(message)) {
            TextView tv = new TextView(context);
            tv.setText(message);
            layout.addView(tv);
        }
        // The check box is added even when the message is empty, and a null label becomes an empty
        // one.
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(checkBoxText != null ? checkBoxText : "");
        checkBox.setOnCheckedChangeListener(checkListener);
        layout.addView(checkBox);
        return layout;
    }

    /** A message with OK and Cancel. */
    public static Dialog showAlertDialog(final Context context, final String message, final int iconResId,
                                         final DialogInterface.OnClickListener okListener,
                                         final DialogInterface.OnClickListener cancelListener) {
        return showOnMainThread(context, new DialogFactory() {
            @Override
            public Dialog create() {
                // Neither a title nor cancelable is set here, so the builder's defaults apply.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, cancelListener);
                if (iconResId != 0) {
                    builder.setIcon(iconResId);
                }
                return builder.create();
            }
        });
    }

    /**
     * A titled message (HTML when htmlMessage) with OK, and Cancel when showNegative.
     */
    public static Dialog showAlertDialog3(final Context context, final String title, final String message, final int iconResId,
                                          final boolean htmlMessage, final DialogInterface.OnClickListener okListener,
                                          final DialogInterface.OnClickListener cancelListener,
                                          final DialogInterface.OnCancelListener onCancelListener,
                                          final boolean cancelable, final boolean showNegative) {
        return showOnMainThread(context, new DialogFactory() {
            @Override
            public Dialog create() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage(text(message, htmlMessage))
                        .setCancelable(cancelable)
                        .setOnCancelListener(onCancelListener)
                        .setPositiveButton(android.R.string.ok, okListener);
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                if (iconResId != 0) {
                    builder.setIcon(iconResId);
                }
                // cancelListener is only used when the Cancel button is shown.
                if (showNegative) {
                    builder.setNegativeButton(android.R.string.cancel, cancelListener);
                }
                AlertDialog dialog = builder.create();
                // Touching outside follows the same flag as back, so a non-cancelable dialog
                // closes only through its buttons.
                dialog.setCanceledOnTouchOutside(cancelable);
                return dialog;
            }
        });
    }

    /** A titled message with one button (text buttonResId, 0 for OK). */
    public static Dialog showMessageDialog(final Context context, final String title, final String message, final int buttonResId,
                                           final DialogInterface.OnClickListener listener) {
        return showOnMainThread(context, new DialogFactory() {
            @Override
            public Dialog create() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(buttonResId != 0 ? buttonResId : android.R.string.ok, listener);
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                return builder.create();
            }
        });
    }

    /**
     * A titled message with two named buttons; with showCheckBox a check box with checkBoxText is
     * shown under the message and reports to checkListener.
     */
    public static Dialog showMessageDialog2(final Context context, final String title, final String message,
                                            final boolean showCheckBox, final String checkBoxText,
                                            final CompoundButton.OnCheckedChangeListener checkListener,
                                            final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                            final String negativeText, final DialogInterface.OnClickListener negativeListener) {
        return showOnMainThread(context, new DialogFactory() {
            @Override
            public Dialog create() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                // With the check box, the message is drawn in the custom view above it instead of
                // through setMessage.
                if (showCheckBox) {
                    builder.setView(buildMessageWithCheckBox(context, message, checkBoxText, checkListener));
                } else {
                    builder.setMessage(message);
                }
                // A null positive text falls back to OK. A null negative text means there is no
                // negative button at all.
                builder.setPositiveButton(positiveText != null ? positiveText : context.getString(android.R.string.ok), positiveListener);
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, negativeListener);
                }
                return builder.create();
            }
        });
    }

    /** As showMessageDialog2 with OK and Cancel. */
    public static Dialog showMessageDialog3(Context context, String title, String message,
                                            boolean showCheckBox, String checkBoxText,
                                            CompoundButton.OnCheckedChangeListener checkListener,
                                            DialogInterface.OnClickListener okListener,
                                            DialogInterface.OnClickListener cancelListener) {
        // The OK and Cancel texts are resolved from the platform strings before delegating.
        return showMessageDialog2(context, title, message, showCheckBox, checkBoxText, checkListener,
                context.getString(android.R.string.ok), okListener, context.getString(android.R.string.cancel), cancelListener);
    }

    /**
     * A choice of one item under a title and message. Without positiveText a tap on an item
     * closes the dialog and reports the item to itemListener; with it, the tap only checks the
     * item and the button reports the checked item to positiveListener.
     */
    public static Dialog showSingleChoiceDialog(final Context context, final String title, final String message,
                                                final String[] items, final int checkedItem, final String positiveText,
                                                final DialogInterface.OnClickListener itemListener,
                                                final DialogInterface.OnClickListener positiveListener) {
        return showOnMainThread(context, new DialogFactory() {
            @Override
            public Dialog create() {
                // A one-element array lets the inner listeners write and read the checked index.
                // It starts at checkedItem, so pressing the button without tapping reports
                // checkedItem.
                final int[] checked = {checkedItem};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // With a message, a custom title header holds the title at 20 sp and the message
                // under it, above the list, instead of using setMessage.
                if (!TextUtils.isEmpty(message)) {
                    LinearLayout header = new LinearLayout(context);
                    header.setOrientation(LinearLayout.VERTICAL);
                    int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
                    header.setPadding(pad, pad, pad, pad / 2);
                    TextView titleView = new TextView(context);
                    titleView.setText(title);
                    titleView.setTextSize(20);
                    TextView messageView = new TextView(context);
                    messageView.setText(message);
                    header.addView(titleView);
                    header.addView(messageView);
                    builder.setCustomTitle(header);
                } else {
                    builder.setTitle(title);
                }
                builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked[0] = which;
                        // Without positiveText, a tap closes and reports at once. With it, the tap
                        // only records the choice for the button.
                        if (positiveText == null) {
                            dialog.dismiss();
                            if (itemListener != null) {
                                itemListener.onClick(dialog, which);
                            }
                        }
                    }
                });
                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (positiveListener != null) {
                                // The checked index is passed in the which argument in place of
                                // the button constant.
                                positiveListener.onClick(dialog, checked[0]);
                            }
                        }
                    });
                }
                // Cancel is always added and only closes the dialog.
                builder.setNegativeButton(android.R.string.cancel, null);
                return builder.create();
            }
        });
    }

    /** A titled choice of one item; a tap closes the dialog and reports the item. */
    public static Dialog showSingleChoiceDialog2(Context context, String title, String[] items, int checkedItem,
                                                 DialogInterface.OnClickListener listener) {
        return showSingleChoiceDialog(context, title, null, items, checkedItem, null, listener, null);
    }

    /**
     * The sorting choice: the types of arrayResId with the current one checked, and a button per
     * direction (0 ascending, 1 descending) that reports the checked type and the direction.
     */
    public static Dialog showSortingDialog(final Context context, final int arrayResId, final int type, final int direction,
                                           final QBU_SortingDialogOnClickListener listener) {
        return showOnMainThread(context, new DialogFactory() {
            @Override
            public Dialog create() {
                final String[] items = context.getResources().getStringArray(arrayResId);
                // A type outside the array falls back to the first item: type 5 with 3 items, or
                // type -1, checks item 0.
                final int[] checked = {(type >= 0 && type < items.length) ? type : 0};
                String ascending = context.getString(R.string.qbu_sort_ascending);
                String descending = context.getString(R.string.qbu_sort_descending);
                // The current direction is marked on its button.
                if (direction == SORTING_DIRECTION_DESCENDING) {
                    descending = "\u2713 " + descending;
                } else {
                    ascending = "\u2713 " + ascending;
                }
                // Either direction button closes the dialog and reports the type checked at that
                // moment with its direction.
                return new AlertDialog.Builder(context)
                        .setTitle(R.string.qbu_sort_by)
                        .setSingleChoiceItems(items, checked[0], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping an item only records it; the dialog stays open until a
                                // direction is chosen.
                                checked[0] = which;
                            }
                        })
                        .setPositiveButton(ascending, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onDirectionButtonClick(items[checked[0]], checked[0], SORTING_DIRECTION_ASCENDING);
                                }
                            }
                        })
                        .setNegativeButton(descending, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onDirectionButtonClick(items[checked[0]], checked[0], SORTING_DIRECTION_DESCENDING);
                                }
                            }
                        })
                        .create();
            }
        });
    }

    /**
     * A busy indicator (spinner and optional message) on a transparent background. Back closes
     * it only when cancelable; a tap outside only when canceledOnTouchOutside as well.
     */
    public static Dialog showTransparentDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside, String message) {
        return showTransparentDialog(context, cancelable, canceledOnTouchOutside, message, null);
    }

    /** As above; keyListener sees the keys (such as back) first. */
    public static Dialog showTransparentDialog(final Context context, final boolean cancelable, final boolean canceledOnTouchOutside,
                                               final String message, final DialogInterface.OnKeyListener keyListener) {
        return showOnMainThread(context, new DialogFactory() {
            @Override
            public Dialog create() {
                return createTransparentDialog(context, cancelable, canceledOnTouchOutside, message, keyListener);
            }
        });
    }

    private static Dialog createTransparentDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside,
                                                  String message, DialogInterface.OnKeyListener keyListener) {
        // A plain Dialog without a title area, with its content built in code.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!TextUtils.isEmpty(message)) {
            TextView tv = new TextView(context);
            tv.setText(message);
            tv.setTextColor(Color.WHITE);
            layout.addView(tv);
        }
        dialog.setContentView(layout);
        // The transparent window background leaves only the spinner and text visible, which is why
        // the text is white.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(cancelable);
        // A tap outside closes it only when both flags are set: cancelable false with
        // canceledOnTouchOutside true gives neither.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        return dialog;
    }

    /**
     * A handler (on the main thread) for a waiting dialog: message 1 shows it, message 2 hides it.
     * It may be sent to from any thread.
     */
    public static Handler getWaitingDialogHandler(final Context context, final String message, final boolean cancelable,
                                                  final DialogInterface.OnCancelListener cancelListener) {
        // Bound to the main looper, so handleMessage runs there whichever thread sends.
        // mWaitingDialog belongs to this handler, so each call returns a handler with its own
        // dialog.
        return new Handler(Looper.getMainLooper()) {
            private Dialog mWaitingDialog = null;

            @Override
            public void handleMessage(Message msg) {
                // Failures while showing or dismissing are logged instead of being thrown on the
                // main thread.
                try {
                    if (msg.what == MSG_SHOW_WAITING_DIALOG) {
                        // Created on the first show message and reused afterwards. Nothing is
                        // created while the activity is finishing.
                        if (mWaitingDialog == null) {
                            if (!canShow(context)) {
                                return;
                            }
                            // A tap outside never closes the waiting dialog; back follows
                            // cancelable.
                            mWaitingDialog = createTransparentDialog(context, cancelable, false, message, null);
                            mWaitingDialog.setOnCancelListener(cancelListener);
                        }
                        // The isShowing check makes repeated show messages harmless. canShow is
                        // checked again because the activity may have begun finishing since the
                        // dialog was created.
                        if (!mWaitingDialog.isShowing() && canShow(context)) {
                            mWaitingDialog.show();
                        }
                    } else if (msg.what == MSG_HIDE_WAITING_DIALOG) {
                        // A hide before any show, or a second hide, does nothing. The dialog
                        // object is kept for the next show.
                        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        };
    }
}
