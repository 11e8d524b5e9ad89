package com.lanmetro.customerportallibrary.dataStruct;

/** A product model of the portal's model list: its model name and display name. */
public class QCP_ProductInfoObject {
    private String PRODUCTMODELNAME = "";
    private String DISPLAYNAME = "";

    public String getPRODUCTMODELNAME() {
        return PRODUCTMODELNAME;
    }

    public void setPRODUCTMODELNAME(String productModelName) {
        PRODUCTMODELNAME = productModelName;
    }

    public String getDISPLAYNAME() {
        return DISPLAYNAME;
    }

    public void setDISPLAYNAME(String displayName) {
        DISPLAYNAME = displayName;
    }
}
