package com.zendavel.qdk.util;

import org.json.JSONObject;

/**
 * Reads top-level values of a JSON object answer.
 */
public class JsonParser {

    private final JSONObject mJson;

    public JsonParser(String json) throws Exception {
        mJson = new JSONObject(json);
    }

    /**
     * The value of a top-level key as text, or "" when it is missing.
     */
    public String getTagValue(String key) {
        Object value = mJson.opt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }
}
