/*
 * Hosts the account re-validation screen: it reads the username and url intent extras, returns
 * false when either is empty, and otherwise passes both to a ValidateFragment shown in the main
 * container, with up navigation enabled.
 */
package com.zendavel.qmail.validate;

import android.os.Bundle;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

public class MailAccountValidateActivity extends QBU_Toolbar {
    private String mUsername = "";
    private String mUrl = "";

    @Override
    protected boolean initMainFrameControl(Bundle bundle){
        if(getIntent() != null){
            mUsername = getIntent().getStringExtra("username");
            mUrl = getIntent().getStringExtra("url");
        }
        // Both values are required, because the fragment builds its page address from the url and
        // returns the username with error results.
        if(mUsername.isEmpty() || mUrl.isEmpty()){
            return false;
        }
        ValidateFragment fragment = new ValidateFragment();
        fragment.setUserName(mUsername);
        fragment.setUrl(mUrl);
        replaceFragmentToMainContainer(fragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return super.getIdMainContentLayout();
    }

    @Override
    protected boolean processBackPressed(){
        return false;
    }
}
