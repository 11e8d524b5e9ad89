/*
 * Holds the header data, flags and content path of one mail in a list. Every field is a long, int,
 * boolean or String, so Java serialization can write the whole entry into a Bundle. String setters
 * turn null into "", and the numeric and boolean setters store values as given.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.io.Serializable;

/**
 * One mail of a list. Serializable: screens pass it in a Bundle.
 */
public class MMSMailEntry implements Serializable {

    /**
     * These are two separate long ids; no setter ties one to the other, so callers must set each.
     */
    private long mUid = 0;
    private long mId = 0;
    private String mFolder = "";
    private String mSubject = "";
    private String mFrom = "";
    /**
     * Address fields keep the raw text passed in; nothing here splits or parses it.
     */
    private String mTo = "";
    private String mCc = "";
    private String mBcc = "";
    private String mReplyTo = "";
    private String mEncoding = "";
    private String mCharset = "";
    private String mContentType = "";
    /**
     * Stored as a plain long; this class fixes no unit or time zone.
     */
    private long mTimeStamp = 0;
    private boolean mSeen = false;
    private boolean mFlagged = false;
    private boolean mHasAttachment = false;
    private boolean mDeleted = false;
    /**
     * Serialized together with the mail data, so a selection state travels with the entry through
     * a Bundle.
     */
    private boolean mSelected = false;
    private int mZoneType = 0;
    /**
     * Empty by default, and a null path is stored as "", so callers can test it with isEmpty
     * without a null check.
     */
    private String mMailContentPath = "";

    public long getUid() {
        return mUid;
    }

    public void setUid(long value) {
        mUid = value;
    }

    public long getId() {
        return mId;
    }

    public void setId(long value) {
        mId = value;
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String value) {
        mFolder = value == null ? "" : value;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String value) {
        mSubject = value == null ? "" : value;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String value) {
        mFrom = value == null ? "" : value;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String value) {
        mTo = value == null ? "" : value;
    }

    public String getCc() {
        return mCc;
    }

    public void setCc(String value) {
        mCc = value == null ? "" : value;
    }

    public String getBcc() {
        return mBcc;
    }

    public void setBcc(String value) {
        mBcc = value == null ? "" : value;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    public void setReplyTo(String value) {
        mReplyTo = value == null ? "" : value;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void setEncoding(String value) {
        mEncoding = value == null ? "" : value;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String value) {
        mCharset = value == null ? "" : value;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String value) {
        mContentType = value == null ? "" : value;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long value) {
        mTimeStamp = value;
    }

    public boolean isSeen() {
        return mSeen;
    }

    /**
     * Each flag setter overwrites its own flag only, so marking a mail seen leaves flagged and
     * deleted as they were.
     */
    public void setIsSeen(boolean value) {
        mSeen = value;
    }

    public boolean isFlagged() {
        return mFlagged;
    }

    public void setIsFlagged(boolean value) {
        mFlagged = value;
    }

    public boolean isHasAttachment() {
        return mHasAttachment;
    }

    public void setHasAttachment(boolean value) {
        mHasAttachment = value;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setIsDeleted(boolean value) {
        mDeleted = value;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setIsSelected(boolean value) {
        mSelected = value;
    }

    public int getZoneType() {
        return mZoneType;
    }

    /**
     * Stored unchecked; any int is accepted.
     */
    public void setZoneType(int value) {
        mZoneType = value;
    }

    public String getMailContentPath() {
        return mMailContentPath;
    }

    public void setMailContentPath(String value) {
        mMailContentPath = value == null ? "" : value;
    }
}
