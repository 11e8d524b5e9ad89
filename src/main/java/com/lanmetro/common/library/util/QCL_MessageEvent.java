package com.lanmetro.common.library.util;

import android.os.Message;

/**
 * EventBus payload carrying an android Message (what = event type, obj = its object).
 */
public class QCL_MessageEvent {

    public Message message;
}
