/*
 * Describes one attachment, whatever its source, with MIME part data, upload state and a type
 * string. The three predicates classify by that type: exact, case-sensitive matches for the two
 * link kinds, with everything else counted as a file.
 */
package com.zendavel.qdk.qtshttp.mailstation;

/**
 * An attachment: a part of a stored mail, an upload, or a share link.
 */
public class MMSMailAttachmentEntry {

    /**
     * These values are compared against mType by the predicates; TYPE_FILE itself is never
     * checked, since isFile is defined as not being a link.
     */
    public static final String TYPE_FILE = "file";
    public static final String TYPE_NAS_LINK = "nas_link";
    public static final String TYPE_GOOGLE_LINK = "google_link";

    private int mMimeID = 0;
    private String mMimeType = "";
    private String mFileName = "";
    private String mEncoding = "";
    private long mSize = 0;
    private long mUid = 0;
    private String mComposeID = "";
    private boolean mUploaded = false;
    private String mUploadAttachmentId = "";
    private String mType = "";

    public int getMimeID() {
        return mMimeID;
    }

    public void setMimeID(int value) {
        mMimeID = value;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String value) {
        mMimeType = value == null ? "" : value;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String value) {
        mFileName = value == null ? "" : value;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void setEncoding(String value) {
        mEncoding = value == null ? "" : value;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long value) {
        mSize = value;
    }

    public void setUid(long value) {
        mUid = value;
    }

    public String getComposeID() {
        return mComposeID;
    }

    public void setComposeID(String value) {
        mComposeID = value == null ? "" : value;
    }

    public boolean isUploaded() {
        return mUploaded;
    }

    public void setIsUploaded(boolean value) {
        mUploaded = value;
    }

    public String getUploadAttachmentId() {
        return mUploadAttachmentId;
    }

    public void setUploadAttachmentId(String value) {
        mUploadAttachmentId = value == null ? "" : value;
    }

    /**
     * Null becomes "", which classifies as a file.
     */
    public void setType(String value) {
        mType = value == null ? "" : value;
    }

    /**
     * The cache keeps the part number as the attachment id.
     */
    public void setAttachmentID(int attachmentID) {
        // Writes the same field as setMimeID, so whichever of the two is called last decides what
        // getMimeID returns.
        mMimeID = attachmentID;
    }

    public boolean isShareLink() {
        return TYPE_NAS_LINK.equals(mType);
    }

    public boolean isGoogleDrive() {
        return TYPE_GOOGLE_LINK.equals(mType);
    }

    /**
     * Examples: type "nas_link" makes isShareLink true and isFile false. Type "", "file" or
     * "NAS_LINK" makes isFile true, so an entry whose type was never set counts as a file.
     */
    public boolean isFile() {
        return !isShareLink() && !isGoogleDrive();
    }
}
