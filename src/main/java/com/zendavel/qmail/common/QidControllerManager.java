/*
 * Lazily creates one shared controller; the synchronized getter stops concurrent first calls from
 * creating two, and only the first call's context is used.
 */
package com.zendavel.qmail.common;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;

public class QidControllerManager {

    private static QBW_QidController mQidController = null;

    public static synchronized QBW_QidController  getInstance(Context context) {
        if(mQidController==null){
            mQidController = new QBW_QidController(context);
        }
        return mQidController;
    }
}
