package com.lanmetro.customerportallibrary.parser;

import org.json.JSONException;
import org.json.JSONObject;

/** The portal's answer to a reply on a case: {result ("Success" when taken), replyRecordId, message}. */
public class hr_create_reply_record_msg_response {
    public String result;
    public String replyRecordId;
    public String message;

    public static hr_create_reply_record_msg_response parse(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        hr_create_reply_record_msg_response response = new hr_create_reply_record_msg_response();
        response.result = obj.optString("result", "");
        response.replyRecordId = obj.optString("replyRecordId", "");
        response.message = obj.optString("message", "");
        return response;
    }
}
