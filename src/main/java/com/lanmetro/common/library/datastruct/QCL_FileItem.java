package com.lanmetro.common.library.datastruct;

import android.graphics.Bitmap;

/**
 * A file or folder, on the NAS or on the device, and the state of its transfer when it is queued
 * for download or upload. Sizes and times are kept as text, as the lists show them.
 * Transfer states: 0 waiting, 1 in progress, 2 done, 3 failed, 4 paused, 6 skipped, 7 cancelled,
 * 12 certificate failure, 13 not enough space.
 */
public class QCL_FileItem {

    /** Type of a folder (see isFolderType). */
    private static final String FOLDER_TYPE = "Folder";

    private String mName = "";
    private String mExtention = "";
    private String mPath = "";
    private String mOriginalPath = "";
    private String mSearchPath = "";
    private String mTime = "";
    private String mSize = "0";
    private String mType = "";
    private boolean mLocalFile = false;
    private boolean mHasSubFolder = false;
    private boolean mIsSelected = false;
    private Bitmap mThumbnail = null;

    // media tags of local files
    private String mTitle = "";
    private String mAlbum = "";
    private String mAlbumArtist = "";
    private String mArtist = "";
    private String mDiscNumber = "";
    private String mTrackNumber = "";
    private String mDuration = "";
    private String mGenre = "";
    private String mYear = "";

    // transfer
    private String mTargetPath = "";
    private String mDownloadDestPath = "";
    private int mTransferStatus = 0;
    private String mInsertTime = "";
    private String mCompleteTime = "";
    private String mLinkID = "";
    /** 0 a file row; 1 the header of the unfinished transfers; 2 the header of the finished ones. */
    private int mListType = 0;

    public QCL_FileItem() {
    }

    public QCL_FileItem(String name, String extention, String path, String time, boolean localFile, String size) {
        setName(name);
        setExtention(extention);
        setPath(path);
        setTime(time);
        mLocalFile = localFile;
        setSize(size);
    }

    public QCL_FileItem(QCL_FileItem src) {
        if (src == null) {
            return;
        }
        mName = src.mName;
        mExtention = src.mExtention;
        mPath = src.mPath;
        mOriginalPath = src.mOriginalPath;
        mSearchPath = src.mSearchPath;
        mTime = src.mTime;
        mSize = src.mSize;
        mType = src.mType;
        mLocalFile = src.mLocalFile;
        mHasSubFolder = src.mHasSubFolder;
        mIsSelected = src.mIsSelected;
        mThumbnail = src.mThumbnail;
        mTitle = src.mTitle;
        mAlbum = src.mAlbum;
        mAlbumArtist = src.mAlbumArtist;
        mArtist = src.mArtist;
        mDiscNumber = src.mDiscNumber;
        mTrackNumber = src.mTrackNumber;
        mDuration = src.mDuration;
        mGenre = src.mGenre;
        mYear = src.mYear;
        mTargetPath = src.mTargetPath;
        mDownloadDestPath = src.mDownloadDestPath;
        mTransferStatus = src.mTransferStatus;
        mInsertTime = src.mInsertTime;
        mCompleteTime = src.mCompleteTime;
        mLinkID = src.mLinkID;
        mListType = src.mListType;
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public String getName() { return mName; }
    public void setName(String name) { mName = emptyIfNull(name); }
    public String getExtention() { return mExtention; }
    public void setExtention(String extention) { mExtention = emptyIfNull(extention); }
    public String getPath() { return mPath; }
    public void setPath(String path) { mPath = emptyIfNull(path); }
    public void setOriginalPath(String path) { mOriginalPath = emptyIfNull(path); }
    /** The folder a search hit lives in, "" for items of a plain folder listing. */
    public String getSearchPath() { return mSearchPath; }
    public String getTime() { return mTime; }
    public void setTime(String time) { mTime = emptyIfNull(time); }
    /** Size in bytes, as text. */
    public String getSize() { return mSize; }
    public void setSize(String size) { mSize = size == null || size.isEmpty() ? "0" : size; }
    public String getType() { return mType; }
    public void setType(String type) { mType = emptyIfNull(type); }
    public boolean isFolderType() { return FOLDER_TYPE.equalsIgnoreCase(mType); }
    public void setLocalFile(boolean localFile) { mLocalFile = localFile; }
    public void setHasSubFolder(boolean hasSubFolder) { mHasSubFolder = hasSubFolder; }
    public boolean isSelected() { return mIsSelected; }
    public void setIsSelected(boolean selected) { mIsSelected = selected; }
    public Bitmap getThumbnail() { return mThumbnail; }

    public void setTitle(String title) { mTitle = emptyIfNull(title); }
    public void setAlbum(String album) { mAlbum = emptyIfNull(album); }
    public void setAlbumArtist(String albumArtist) { mAlbumArtist = emptyIfNull(albumArtist); }
    public void setArtist(String artist) { mArtist = emptyIfNull(artist); }
    public void setDiscNumber(String discNumber) { mDiscNumber = emptyIfNull(discNumber); }
    public void setTrackNumber(String trackNumber) { mTrackNumber = emptyIfNull(trackNumber); }
    public void setDuration(String duration) { mDuration = emptyIfNull(duration); }
    public void setGenre(String genre) { mGenre = emptyIfNull(genre); }
    public void setYear(String year) { mYear = emptyIfNull(year); }

    /** Where the file is on the NAS (the download source, the upload target). */
    public String getTargetPath() { return mTargetPath; }
    public void setTargetPath(String path) { mTargetPath = emptyIfNull(path); }
    /** The local folder a download goes to. */
    public String getDownloadDestPath() { return mDownloadDestPath; }
    public void setDownloadDestPath(String path) { mDownloadDestPath = emptyIfNull(path); }
    public int getTransferStatus() { return mTransferStatus; }
    public void setTransferStatus(int status) { mTransferStatus = status; }
    public String getInsertTime() { return mInsertTime; }
    public void setInsertTime(String time) { mInsertTime = emptyIfNull(time); }
    public String getCompleteTime() { return mCompleteTime; }
    public void setCompleteTime(String time) { mCompleteTime = emptyIfNull(time); }
    public String getLinkID() { return mLinkID; }
    public void setLinkID(String linkID) { mLinkID = emptyIfNull(linkID); }
    public int getListType() { return mListType; }
    public void setListType(int listType) { mListType = listType; }
}
