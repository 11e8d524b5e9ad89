/*
 * Supplies the rows of a list from a folder list held by reference and not copied. Each row is the
 * platform's single-text layout, reused when Android passes one back. The row's text is set to the
 * folder's display name, and its typeface is chosen by comparing that name with the name given to
 * the constructor.
 */
package com.zendavel.qmail.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;

import java.util.ArrayList;

/**
 * Folder picker rows (the move dialog): one row per folder showing its display name; the folder
 * named highlightName is shown in bold.
 */
public class SelectFolderAdapater extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<MMSAccountFolderEntry> mFolderList;
    private final String mHighlightName;

    public SelectFolderAdapater(Context context, ArrayList<MMSAccountFolderEntry> folderList, String highlightName) {
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0 and getView and getItem never
        // dereference null.
        mFolderList = folderList != null ? folderList : new ArrayList<MMSAccountFolderEntry>();
        mHighlightName = highlightName;
    }

    @Override
    public int getCount() {
        return mFolderList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFolderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an id moves with its row when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text and typeface, so both are set again below; without the
        // NORMAL branch a reused bold row would stay bold.
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        MMSAccountFolderEntry folder = mFolderList.get(position);
        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        name.setText(folder.getDisplayNam());
        // The match is exact and case-sensitive, so "Inbox" bolds only "Inbox" and not "inbox"; a
        // null name bolds nothing.
        boolean highlight = mHighlightName != null && mHighlightName.equals(folder.getDisplayNam());
        name.setTypeface(null, highlight ? Typeface.BOLD : Typeface.NORMAL);
        return convertView;
    }
}
