/*
 * Holds a mail row's sender, subject, content, date, attachment and flag views, plus a public
 * position and selection flag, on top of ViewHolder.
 */
package com.zendavel.qmail.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qmail.downloadfoldermanager.ViewHolder;

public class EmailListViewHolder extends ViewHolder {
    protected TextView senderName;
    protected TextView emailSubject;
    protected TextView emailContent;
    protected TextView emailDate;
    protected ImageView emailAttachment;
    protected ImageView emailFavourite;

    public int position;
    public boolean mIsSelected;
}
