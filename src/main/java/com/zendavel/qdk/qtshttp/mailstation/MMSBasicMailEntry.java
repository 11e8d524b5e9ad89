/*
 * Holds the fields of a mail the user composed. Every setter turns null into "", so all five
 * getters return non-null strings.
 */
package com.zendavel.qdk.qtshttp.mailstation;

/**
 * What the user wrote: recipients (comma-separated), subject and body.
 */
public class MMSBasicMailEntry {

    /**
     * Recipient fields keep the whole comma-separated text as given; nothing here splits, trims or
     * checks addresses.
     */
    private String mToEmailId = "";
    private String mCcEamilId = "";
    private String mBccEmailId = "";
    private String mSubject = "";
    private String mContent = "";

    public String getToEmailId() {
        return mToEmailId;
    }

    public void setToEmailId(String value) {
        mToEmailId = value == null ? "" : value;
    }

    public String getCcEamilId() {
        return mCcEamilId;
    }

    public void setCcEamilId(String value) {
        mCcEamilId = value == null ? "" : value;
    }

    public String getBccEmailId() {
        return mBccEmailId;
    }

    public void setBccEmailId(String value) {
        mBccEmailId = value == null ? "" : value;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String value) {
        mSubject = value == null ? "" : value;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * Body text is stored unchanged, with no length limit or encoding step.
     */
    public void setContent(String value) {
        mContent = value == null ? "" : value;
    }
}
