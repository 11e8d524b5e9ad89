package com.lanmetro.customerportallibrary.dataStruct;

/** A choice of the customer portal: the key the portal API takes and the text shown for it. */
public class QCP_DataObject {
    private final String API_KEY;
    private final String VALUE;

    public QCP_DataObject(String apiKey, String value) {
        API_KEY = apiKey;
        VALUE = value;
    }

    public String getAPI_KEY() {
        return API_KEY;
    }

    public String getVALUE() {
        return VALUE;
    }
}
