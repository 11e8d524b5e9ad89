/*
 * A plain mutable bean with one private String per case field and a getter and setter for each.
 * Nothing is validated or defaulted, so every field is null until it is set, and a setter stores
 * whatever it is given, null or empty included.
 */
package com.lanmetro.customerportallibrary.dataStruct;

/**
 * A support case as sent to the customer portal: who sends it (cloud account id, names, email,
 * contact), what it is about (subject, description, country, language, product model) and the
 * environment (app, phone, OS, NAS firmware/model, NAS app version). caseId and replyRecordId
 * are filled from the portal's answer.
 */
public class QCP_CaseData {
    /**
     * The fields are independent of each other. This class requires none of them, so the code that
     * builds a case decides which must be filled.
     */
    private String qid;
    private String displayName;
    private String lastName;
    private String email;
    private String contactId;
    private String issueSubject;
    /**
     * The spelling is kept by its getter and setter, so a bean-style mapper such as Jackson names
     * this property desception.
     */
    private String desception;
    private String country;
    private String language;
    private String productModel;
    /**
     * Holds app name and version as one string; this class neither splits nor checks it.
     */
    private String appNameVersion;
    private String deviceInfo;
    private String deviceOsVersion;
    /**
     * The NAS fields are only stored here; nothing in this class ties them together or to a
     * server.
     */
    private String firmwareVersion;
    private String nasModel;
    private String nasDisplay;
    private String qpkgVersion;
    /**
     * These two are plain setters like the rest; nothing here stops them from being set before a
     * case is sent.
     */
    private String caseId;
    private String replyRecordId;

    /**
     * Each getter returns the stored value as is: null when the field was never set.
     */
    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getIssueSubject() {
        return issueSubject;
    }

    public void setIssueSubject(String issueSubject) {
        this.issueSubject = issueSubject;
    }

    /**
     * Getter and setter keep the field's spelling, so renaming either changes the property name
     * that callers and any bean mapping use.
     */
    public String getDesception() {
        return desception;
    }

    public void setDesception(String desception) {
        this.desception = desception;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public String getAppNameVersion() {
        return appNameVersion;
    }

    public void setAppNameVersion(String appNameVersion) {
        this.appNameVersion = appNameVersion;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getNasModel() {
        return nasModel;
    }

    public void setNasModel(String nasModel) {
        this.nasModel = nasModel;
    }

    public String getNasDisplay() {
        return nasDisplay;
    }

    public void setNasDisplay(String nasDisplay) {
        this.nasDisplay = nasDisplay;
    }

    public String getQpkgVersion() {
        return qpkgVersion;
    }

    public void setQpkgVersion(String qpkgVersion) {
        this.qpkgVersion = qpkgVersion;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getReplyRecordId() {
        return replyRecordId;
    }

    /**
     * Like every setter here, it overwrites the previous value without a check.
     */
    public void setReplyRecordId(String replyRecordId) {
        this.replyRecordId = replyRecordId;
    }
}
