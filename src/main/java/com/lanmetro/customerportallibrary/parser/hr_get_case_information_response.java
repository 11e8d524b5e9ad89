/*
 * Parses the case-list answer into one Response per element of "responses", in array order, with
 * "" for any absent field. An absent or non-array "responses" yields an empty list rather than
 * null, and text that is not a JSON object throws JSONException.
 */
package com.lanmetro.customerportallibrary.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The portal's case list: {"responses": [{caseId, caseNo, caseSubject, caseStatus, createdDate}]}. */
public class hr_get_case_information_response {
    public List<Response> responses = new ArrayList<>();

    public static class Response {
        public String caseId;
        public String caseNo;
        public String caseSubject;
        public String caseStatus;
        public String createdDate;
    }

    public static hr_get_case_information_response parse(String json) throws JSONException {
        hr_get_case_information_response result = new hr_get_case_information_response();
        JSONArray array = new JSONObject(json).optJSONArray("responses");
        // optJSONArray returns null when the key is missing or not an array, so the list then
        // stays empty.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Response r = new Response();
                r.caseId = item.optString("caseId", "");
                r.caseNo = item.optString("caseNo", "");
                r.caseSubject = item.optString("caseSubject", "");
                r.caseStatus = item.optString("caseStatus", "");
                r.createdDate = item.optString("createdDate", "");
                result.responses.add(r);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Reports only the count; for example, three parsed cases give
        // "hr_get_case_information_response{3 cases}".
        return "hr_get_case_information_response{" + responses.size() + " cases}";
    }
}
