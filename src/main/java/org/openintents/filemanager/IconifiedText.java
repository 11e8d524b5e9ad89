package org.openintents.filemanager;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * One row of a local file list: name, info line (size), icon, date, whether it is a folder, the folder it
 * lies in, and its selection in multi-pick mode.
 */
public class IconifiedText implements Comparable<IconifiedText> {

    private final String mText;
    private final String mInfo;
    private final Drawable mIcon;
    private final Date mDate;
    private final boolean mIsDirectory;
    private final String mAbsolutePath;
    private boolean mSelected = false;

    public IconifiedText(String text, String info, Drawable icon, Date date, boolean isDirectory, String absolutePath) {
        mText = text;
        mInfo = info;
        mIcon = icon;
        mDate = date;
        mIsDirectory = isDirectory;
        mAbsolutePath = absolutePath;
    }

    public String getText() {
        return mText;
    }

    public String getInfo() {
        return mInfo;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    /** The folder the entry lies in. */
    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public int compareTo(IconifiedText other) {
        return mText.compareToIgnoreCase(other.mText);
    }
}
