package com.lanmetro.base.wrapper.loginmanager.datastruct;

/** State of a security (approval) login: authPass 1 once the NAS let it through. */
public class QBW_SecurityLoginInfo {
    private int mAuthPass = 0;

    public int getAuthPass() {
        return mAuthPass;
    }
}
