/*
 * Builds a support mail from three input fields plus a device details text, and hands it to a
 * mail-app chooser. init wires the views, picks the description hint by mode and shows
 * getDeviceInfo. Send validates the fields, composes the subject and body, and launches the
 * chooser through the host activity. mWaitingForMailApp is set just before that launch and
 * consumed in the next onResume, which marks the return from the mail app. setIsGoToFeedback must
 * be called before init for the hint to follow it; it also decides the subject prefix at send
 * time.
 */
package com.lanmetro.base.ui.activity.userfeedback;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

/**
 * The contact form: the user's mail address, a subject and the description, with the device and
 * NAS details (from a host implementing QBU_INASDetailInfo) shown and sent along. Send hands the
 * message to a mail app (started for result by the host activity, which learns when the mail app
 * returns). setIsGoToFeedback(true) makes it a feedback message instead of a problem report;
 * setIsFromHelpFeedback(true) (opened from the help pages) goes back when the mail app returns.
 */
public class QBU_FeedbackEditFragment extends QBU_BaseFragment {
    /**
     * Passed to the host activity's startActivityForResult, so the activity's result callback
     * receives it, not this fragment.
     */
    public static final int REQUEST_CODE_SEND_FEEDBACK = 0x4642;

    private boolean mIsGoToFeedback = false;
    private boolean mIsFromHelpFeedback = false;
    private EditText mEmail = null;
    private EditText mSubject = null;
    private EditText mDescription = null;
    private TextView mDeviceInfo = null;
    /**
     * True from the chooser launch until the next onResume; it tells a return from the mail app
     * apart from any other resume.
     */
    private boolean mWaitingForMailApp = false;

    public void setIsGoToFeedback(boolean isGoToFeedback) {
        mIsGoToFeedback = isGoToFeedback;
    }

    public void setIsFromHelpFeedback(boolean isFromHelpFeedback) {
        mIsFromHelpFeedback = isFromHelpFeedback;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_feedback_edit_fragment;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mEmail = rootView.findViewById(R.id.qbu_feedback_email);
        mSubject = rootView.findViewById(R.id.qbu_feedback_subject);
        mDescription = rootView.findViewById(R.id.qbu_feedback_description);
        mDeviceInfo = rootView.findViewById(R.id.qbu_feedback_device_info);
        Button send = rootView.findViewById(R.id.qbu_feedback_send);
        // The hint is picked only here, so a later call to setIsGoToFeedback does not change it.
        mDescription.setHint(mIsGoToFeedback ? R.string.qbu_feedback_hint_feedback : R.string.qbu_feedback_hint_problem);
        mDeviceInfo.setText(getDeviceInfo());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        return true;
    }

    /** App, Android and NAS details that go with the message. */
    public String getDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // A detached fragment yields an empty string, so neither the screen nor the message
            // gets any details.
            return "";
        }
        // If the package lookup fails, the error is logged and the app line is dropped; the
        // Android line is still added.
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The first line is the app label, a space, versionName and a newline.
            sb.append(activity.getApplicationInfo().loadLabel(activity.getPackageManager())).append(' ').append(info.versionName).append('\n');
        } catch (Exception e) {
            DebugLog.log(e);
        }
        sb.append("Android ").append(Build.VERSION.RELEASE).append(", ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
        if (activity instanceof QBU_INASDetailInfo) {
            QBU_INASDetailInfo nas = (QBU_INASDetailInfo) activity;
            // The display name is used when it is non-empty; otherwise the model is used.
            appendLine(sb, getString(R.string.qbu_feedback_nas_model), !TextUtils.isEmpty(nas.getNASDisplay()) ? nas.getNASDisplay() : nas.getNASModel());
            appendLine(sb, getString(R.string.qbu_feedback_firmware), nas.getFirmwareVersion());
            // Here the station name itself is the label, so the line appears only when both name
            // and version are non-empty.
            appendLine(sb, nas.getStationName(), nas.getStationVersion());
        }
        return sb.toString();
    }

    private static void appendLine(StringBuilder sb, String label, String value) {
        // A line with an empty label or value is left out entirely rather than printed half blank.
        if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(value)) {
            sb.append('\n').append(label).append(": ").append(value);
        }
    }

    private void sendFeedback() {
        String email = mEmail.getText().toString().trim();
        String subject = mSubject.getText().toString().trim();
        String description = mDescription.getText().toString().trim();
        // The address is optional: only a non-empty one must match the pattern. On a mismatch the
        // error shows on the field and nothing is sent.
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.qbu_feedback_invalid_email));
            return;
        }
        // The description is required. It is checked after the address, so a bad address is
        // reported first.
        if (TextUtils.isEmpty(description)) {
            mDescription.setError(getString(R.string.qbu_feedback_empty_description));
            return;
        }
        String prefix = getString(mIsGoToFeedback ? R.string.qbu_feedback_subject_feedback : R.string.qbu_feedback_subject_problem);
        // A typed subject of "Crash" gives "<prefix>: Crash"; an empty subject gives the prefix
        // alone.
        String fullSubject = TextUtils.isEmpty(subject) ? prefix : prefix + ": " + subject;
        StringBuilder body = new StringBuilder(description);
        if (!TextUtils.isEmpty(email)) {
            body.append("\n\n").append(getString(R.string.qbu_feedback_reply_to)).append(": ").append(email);
        }
        // The device details are built again here rather than read from the TextView.
        body.append("\n\n").append(getDeviceInfo());

        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links; the chooser
        // lets the user pick one.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.qbu_feedback_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, fullSubject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            // The flag is set before the launch so the following resume sees it. The catch resets
            // it, so a failed launch does not trigger a back step later.
            mWaitingForMailApp = true;
            getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.qbu_feedback_send)), REQUEST_CODE_SEND_FEEDBACK);
        } catch (Exception e) {
            mWaitingForMailApp = false;
            DebugLog.log(e);
            Toast.makeText(getActivity(), R.string.qbu_feedback_no_mail_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is consumed on the first resume, so only one return is acted on, and only
        // help-page mode steps back.
        if (mWaitingForMailApp) {
            mWaitingForMailApp = false;
            if (mIsFromHelpFeedback && getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_contact_support);
    }
}
