/*
 * Shows the stored region as a checked radio button and stores a new choice as soon as the user
 * picks it, with no separate save step.
 */
package com.lanmetro.base.ui.activity.startupwizard.region;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

/**
 * The region the cloud services are reached in: global or China (QCL_RegionUtil).
 */
public class QBU_RegionSettingActivity extends QBU_Toolbar {

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_region_setting;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.qbu_region);
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        RadioGroup group = findViewById(R.id.qbu_region_group);
        RadioButton china = findViewById(R.id.qbu_region_china_rb);
        RadioButton global = findViewById(R.id.qbu_region_global_rb);
        // The first button is checked before the listener is set, so showing the stored value does
        // not write it back.
        if (QCL_RegionUtil.isInChina(this)) {
            china.setChecked(true);
        } else {
            global.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than the China button stores the global region.
                QCL_RegionUtil.setInChina(QBU_RegionSettingActivity.this, checkedId == R.id.qbu_region_china_rb);
            }
        });
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        // Returning false leaves a back press unhandled here, so the base activity finishes.
        return false;
    }
}
