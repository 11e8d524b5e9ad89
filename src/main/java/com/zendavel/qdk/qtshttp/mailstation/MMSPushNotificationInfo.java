package com.zendavel.qdk.qtshttp.mailstation;

import java.util.ArrayList;

/**
 * The push settings of each account (get_push_notification_config, key datas).
 */
public class MMSPushNotificationInfo {

    private ArrayList<MMSPushNotificationEntry> mEntryList = new ArrayList<>();

    public ArrayList<MMSPushNotificationEntry> getEntryList() {
        return mEntryList;
    }

    public void setEntryList(ArrayList<MMSPushNotificationEntry> value) {
        mEntryList = value;
    }
}
