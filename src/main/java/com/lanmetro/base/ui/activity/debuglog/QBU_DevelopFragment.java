/*
 * Developer options page. A switch mirrors and sets the DebugLog enable flag, and a report button
 * calls the handler stored by enableCustomerPortal. That handler must be given before init builds
 * the view, because the button's visibility is decided only there.
 */
package com.lanmetro.base.ui.activity.debuglog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

/**
 * Developer options: turns the debug log on and off and, when enableCustomerPortal was given a
 * handler, offers to report a problem (which opens the help desk through it).
 */
public class QBU_DevelopFragment extends QBU_BaseFragment {

    /** Opens the help desk. */
    public interface OnCustomerPortal {
        void onStart();
    }

    private OnCustomerPortal mOnCustomerPortal = null;

    public void enableCustomerPortal(OnCustomerPortal onCustomerPortal) {
        mOnCustomerPortal = onCustomerPortal;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_develop_fragment;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        SwitchCompat debugLog = rootView.findViewById(R.id.qbu_develop_debug_log);
        // The switch is set before its listener is attached, so showing the current state does not
        // call DebugLog.setEnable again.
        debugLog.setChecked(DebugLog.getEnable());
        debugLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.setEnable(getActivity(), isChecked);
            }
        });
        Button report = rootView.findViewById(R.id.qbu_develop_report_problem);
        report.setVisibility(mOnCustomerPortal != null ? View.VISIBLE : View.GONE);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time, because mOnCustomerPortal can be set back to null
                // after the view is built.
                if (mOnCustomerPortal != null) {
                    mOnCustomerPortal.onStart();
                }
            }
        });
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_developer_options);
    }
}
