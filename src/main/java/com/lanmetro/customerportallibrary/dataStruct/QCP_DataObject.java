package com.lanmetro.customerportallibrary.dataStruct;

/** A choice of the customer portal: the key the portal API takes and the text shown for it. */
public class QCP_DataObject {
    private String API_KEY = "";
    private String VALUE = "";

    public QCP_DataObject() {
    }

    public QCP_DataObject(String apiKey, String value) {
        API_KEY = apiKey;
        VALUE = value;
    }

    public String getAPI_KEY() {
        return API_KEY;
    }

    public void setAPI_KEY(String apiKey) {
        API_KEY = apiKey;
    }

    public String getVALUE() {
        return VALUE;
    }

    public void setVALUE(String value) {
        VALUE = value;
    }

    @Override
    public String toString() {
        return API_KEY + "=" + VALUE;
    }
}
