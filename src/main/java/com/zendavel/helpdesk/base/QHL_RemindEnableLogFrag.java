package com.zendavel.helpdesk.base;

import android.content.Context;
import android.view.ViewGroup;

import com.zendavel.deviceicon.imp.Setting;
import com.zendavel.helpdesk.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

/**
 * Shown when "Report a problem" is chosen while usage diagnostics are off: it explains that a
 * diagnostic log goes with the report and turns diagnostics on (the reverse of what the helpdesk
 * does after sending), then goes on to the ticket form.
 */
public class QHL_RemindEnableLogFrag extends QBU_BaseFragment {
    private FragCallBack mCallBack;

    public void setFragCallBack(FragCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qhl_helpdesk_remind_enable_log_frag;
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        setActionBarDisplayHomeAsCrossEnabled(false);
        viewGroup.findViewById(R.id.qhl_btn_enable_log).setOnClickListener(v -> {
            enableDiagnostics(v.getContext());
            if (mCallBack != null)
                mCallBack.onGotoCreateTicket();
        });
        return true;
    }

    private void enableDiagnostics(Context context) {
        try {
            context.getSharedPreferences("qbu_preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("diagnostic_log_enable_internal_debug_mode", true).commit();
            Setting.changeNASIconDebugMode(context, true);
            DebugLog.setEnable(true);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.qhl_helpdesk_report_problem);
    }

    public interface FragCallBack {
        void onGotoCreateTicket();
    }
}
