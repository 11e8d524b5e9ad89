/*
 * Fills a page of app, phone and NAS facts from the host activity's environmentInfo, and hands the
 * region, language and model choosers to the host through FragCallBack. The host must be a
 * QHL_HelpdeskBaseActivity. It must set the callback before init, because init is the only place
 * the choosers are handed over. The shared environmentInfo object goes back to the host on Next
 * and again in deinit, so the host receives it twice when Next is used.
 */
package com.zendavel.helpdesk.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.helpdesk.R;
import com.zendavel.helpdesk.base.basic.EnvironmentInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * The environment a ticket is filed from: region, language and NAS model to choose (the host
 * fills the three choosers), and the app, phone and NAS facts to read. With the argument
 * showNext=1 a Next button goes on to the ticket form. The environment is handed back to the host
 * on Next and when the page closes.
 */
public class QHL_EnvironmentFrag extends QBU_BaseFragment {
    private QHL_HelpdeskBaseActivity mActivity;
    private FragCallBack mCallBack;

    public void setFragCallBack(FragCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qhl_helpdesk_environment_frag;
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        mActivity = (QHL_HelpdeskBaseActivity) getActivity();
        setActionBarDisplayHomeAsCrossEnabled(false);
        EnvironmentInfo info = mActivity.environmentInfo;
        // With no environmentInfo, the fact fields keep the text from the layout.
        if (info != null) {
            setInfoText(viewGroup, R.id.qhl_tv_env_app_version, info.appVersion);
            setInfoText(viewGroup, R.id.qhl_tv_env_device, info.deviceInfo);
            setInfoText(viewGroup, R.id.qhl_tv_env_os_version, info.osVersion);
            setInfoText(viewGroup, R.id.qhl_tv_env_firmware, info.firmwareVersion);
            setInfoText(viewGroup, R.id.qhl_tv_env_nas_model, info.nasModel);
        }

        View btnNext = viewGroup.findViewById(R.id.qhl_btn_env_next);
        Bundle arguments = getArguments();
        // Only an int argument equal to 1 shows Next; no arguments or any other value hides it.
        boolean showNext = arguments != null && arguments.getInt("showNext", 0) == 1;
        btnNext.setVisibility(showNext ? View.VISIBLE : View.GONE);
        btnNext.setOnClickListener(v -> {
            if (mCallBack != null) {
                // environmentInfo is read at tap time, so changes the host made through the
                // choosers are included.
                mCallBack.sendEnvironmentInfo(mActivity.environmentInfo);
                mCallBack.onGotoCreateTicket();
            }
        });

        if (mCallBack != null) {
            mCallBack.initialEnvironment((LinearLayout) viewGroup.findViewById(R.id.qhl_ll_env_region),
                    (LinearLayout) viewGroup.findViewById(R.id.qhl_ll_env_language),
                    (LinearLayout) viewGroup.findViewById(R.id.qhl_ll_env_model),
                    (TextView) viewGroup.findViewById(R.id.qhl_tv_env_region),
                    (TextView) viewGroup.findViewById(R.id.qhl_tv_env_language),
                    (TextView) viewGroup.findViewById(R.id.qhl_tv_env_model));
        }
        return true;
    }

    /**
     * A null or empty value shows the activity's stringNA text instead.
     */
    private void setInfoText(ViewGroup viewGroup, int id, String value) {
        ((TextView) viewGroup.findViewById(id)).setText(TextUtils.isEmpty(value) ? mActivity.stringNA : value);
    }

    @Override
    protected void deinit() {
        // Sends the environment when the page is torn down, so the choices reach the host even
        // when the user leaves without pressing Next.
        if (mCallBack != null && mActivity != null)
            mCallBack.sendEnvironmentInfo(mActivity.environmentInfo);
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.qhl_helpdesk_environment);
    }

    /**
     * Implemented by the host: it stores the environment, fills the three choosers and opens the
     * ticket form.
     */
    public interface FragCallBack {
        void sendEnvironmentInfo(EnvironmentInfo data);
        void initialEnvironment(LinearLayout linearLayoutRegionChooser, LinearLayout linearLayoutLanguageChooser, LinearLayout linearLayoutModelChooser, TextView tvRegionText, TextView tvLanguageText, TextView tvModelText);
        void onGotoCreateTicket();
    }
}
