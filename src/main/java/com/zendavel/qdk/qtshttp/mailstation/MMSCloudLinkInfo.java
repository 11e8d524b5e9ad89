/*
 * Holds an account's share-link settings: flags for link support and for a Google account, a list
 * of link hosts and a size cap in megabytes.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.util.ArrayList;
import java.util.List;

/**
 * Share-link state of an account: enabled, Google account, link hosts, largest normal attachment.
 */
public class MMSCloudLinkInfo {

    private long mMaxFileSizeMB = 0;
    private boolean mHasGoogleAccount = false;
    private boolean mCloudlinkEnabled = false;
    /**
     * Starts as an empty list. setHostList replaces the reference, so passing null makes
     * getHostList return null, unlike the string fields in this package.
     */
    private List<String> mHostList = new ArrayList<>();

    public long getMaxFileSizeMB() {
        return mMaxFileSizeMB;
    }

    public void setMaxFileSizeMB(long value) {
        mMaxFileSizeMB = value;
    }

    public boolean isHasGoogleAccount() {
        return mHasGoogleAccount;
    }

    public void setHasGoogleAccount(boolean value) {
        mHasGoogleAccount = value;
    }

    public boolean isCloudlinkEnabled() {
        return mCloudlinkEnabled;
    }

    public void setCloudlinkEnabled(boolean value) {
        mCloudlinkEnabled = value;
    }

    public List<String> getHostList() {
        return mHostList;
    }

    public void setHostList(List<String> value) {
        mHostList = value;
    }
}
