/*
 * Holds one sender identity parsed by getSignatureInfo. Every setter turns null into "", so no
 * getter returns null, and the NAS values are kept as text, including the two flag-like fields.
 */
package com.zendavel.qdk.qtshttp.mailstation;

/**
 * A sender identity of an account with its signature (get_identities).
 */
public class MMSSignatureInfo {

    private String mIdentityId = "";
    private String mName = "";
    private String mEmail = "";
    private String mBcc = "";
    private String mSignature = "";
    /**
     * getSignatureInfo defaults this to "0" when the answer lacks html_signature, so in that case
     * it holds that text rather than "".
     */
    private String mHtmlSignature = "";
    /**
     * Likewise "0" when standard is missing; an empty string here comes only from the field
     * initializer or an explicit setter call.
     */
    private String mStandard = "";

    public String getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(String value) {
        mIdentityId = value == null ? "" : value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value == null ? "" : value;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String value) {
        mEmail = value == null ? "" : value;
    }

    public String getBcc() {
        return mBcc;
    }

    public void setBcc(String value) {
        mBcc = value == null ? "" : value;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String value) {
        mSignature = value == null ? "" : value;
    }

    public String getHtmlSignature() {
        return mHtmlSignature;
    }

    public void setHtmlSignature(String value) {
        mHtmlSignature = value == null ? "" : value;
    }

    public String getStandard() {
        return mStandard;
    }

    public void setStandard(String value) {
        mStandard = value == null ? "" : value;
    }
}
