/*
 * Turns the JSON text of a case-detail answer into plain objects. parse walks the "responses"
 * array, then each item's "replyRecordList", then each record's "attachmentList". It builds one
 * Response, ReplyRecord or Attachment per element and appends it in the array's order. Any absent
 * string field becomes "" and any absent array leaves its list empty, so callers get non-null
 * strings and lists. parse throws JSONException only for text that is not a JSON object, or for an
 * array element that is not an object.
 */
package com.lanmetro.customerportallibrary.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal's case detail: {"responses": [{case fields, "replyRecordList": [{reply fields,
 * "attachmentList": [{attachmentId, attachmentName, attachmentLink}]}]}]}.
 */
public class hr_get_case_detial_information_response {
    /**
     * Filled in array order by parse; it stays empty when the answer has no "responses" array.
     */
    public List<Response> responses = new ArrayList<>();

    public static class Response {
        public String typeOfCustomer;
        public String timeZone;
        public String status;
        public String caseId;
        public String caseNo;
        public String country;
        public String productModel;
        public String ownerEmail;
        public String firmwareVersion;
        public String caseCreatedDate;
        public String caseClosedDate;
        /**
         * Never null: it is created here and only appended to, so a case without "replyRecordList"
         * has an empty list.
         */
        public List<ReplyRecord> replyRecordList = new ArrayList<>();
    }

    public static class ReplyRecord {
        public String replyRole;
        public String replyRecordId;
        public String recordOwner;
        public String QID;
        public String createdDate;
        public String content;
        /**
         * Likewise empty, not null, when the record has no "attachmentList".
         */
        public List<Attachment> attachmentList = new ArrayList<>();
    }

    public static class Attachment {
        public String attachmentId;
        public String attachmentName;
        public String attachmentLink;
    }

    public static hr_get_case_detial_information_response parse(String json) throws JSONException {
        hr_get_case_detial_information_response result = new hr_get_case_detial_information_response();
        // The JSONObject constructor throws if json is not a JSON object, while optJSONArray gives
        // null for an absent key or a non-array value, which the check below turns into an empty
        // result.
        JSONArray array = new JSONObject(json).optJSONArray("responses");
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws for an element that is not an object, which aborts the whole
            // parse rather than skipping that element.
            JSONObject item = array.getJSONObject(i);
            Response r = new Response();
            r.typeOfCustomer = item.optString("typeOfCustomer", "");
            r.timeZone = item.optString("timeZone", "");
            r.status = item.optString("status", "");
            r.caseId = item.optString("caseId", "");
            r.caseNo = item.optString("caseNo", "");
            r.country = item.optString("country", "");
            r.productModel = item.optString("productModel", "");
            r.ownerEmail = item.optString("ownerEmail", "");
            r.firmwareVersion = item.optString("firmwareVersion", "");
            r.caseCreatedDate = item.optString("caseCreatedDate", "");
            r.caseClosedDate = item.optString("caseClosedDate", "");
            JSONArray records = item.optJSONArray("replyRecordList");
            // The null test sits in the loop condition, so an absent reply list just skips the
            // loop; the same pattern guards the attachment loop below.
            for (int j = 0; records != null && j < records.length(); j++) {
                JSONObject recordObj = records.getJSONObject(j);
                ReplyRecord record = new ReplyRecord();
                record.replyRole = recordObj.optString("replyRole", "");
                record.replyRecordId = recordObj.optString("replyRecordId", "");
                record.recordOwner = recordObj.optString("recordOwner", "");
                record.QID = recordObj.optString("QID", "");
                record.createdDate = recordObj.optString("createdDate", "");
                record.content = recordObj.optString("content", "");
                JSONArray attachments = recordObj.optJSONArray("attachmentList");
                for (int k = 0; attachments != null && k < attachments.length(); k++) {
                    JSONObject attachmentObj = attachments.getJSONObject(k);
                    Attachment attachment = new Attachment();
                    attachment.attachmentId = attachmentObj.optString("attachmentId", "");
                    attachment.attachmentName = attachmentObj.optString("attachmentName", "");
                    attachment.attachmentLink = attachmentObj.optString("attachmentLink", "");
                    record.attachmentList.add(attachment);
                }
                r.replyRecordList.add(record);
            }
            result.responses.add(r);
        }
        return result;
    }
}
