/*
 * Binds IconifiedText rows to list item views. The caller swaps in a list with setListItems and
 * toggles check boxes or folder selection; each of these calls notifyDataSetChanged. getView then
 * redraws every part of a row from the item and the two flags.
 */
package org.openintents.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qmail.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a local file list (icon, name, size). With check boxes enabled, files show their selection;
 * folders show one only when folder selection is enabled too.
 */
public class IconifiedTextListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<IconifiedText> mItems = new ArrayList<>();
    private boolean mCheckBoxEnabled = false;
    private boolean mFolderSelectEnabled = true;

    public IconifiedTextListAdapter(Context context) {
        mContext = context;
    }

    /** hasTextFilter: the list view filters by typed text (rows are the same either way). */
    public void setListItems(List<IconifiedText> items, boolean hasTextFilter) {
        // Keeps the caller's list itself, not a copy. A null list becomes an empty one, so
        // getCount returns 0.
        mItems = items != null ? items : new ArrayList<IconifiedText>();
        notifyDataSetChanged();
    }

    public void enableCheckBox(boolean enable) {
        mCheckBoxEnabled = enable;
        notifyDataSetChanged();
    }

    public void enableFolderSelect(boolean enable) {
        mFolderSelectEnabled = enable;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so it changes when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the previous row's contents, which is why every widget below is
        // set again for each position.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.openintents_iconified_text_item, parent, false);
        }
        IconifiedText item = mItems.get(position);
        ((ImageView) view.findViewById(R.id.openintents_item_icon)).setImageDrawable(item.getIcon());
        ((TextView) view.findViewById(R.id.openintents_item_text)).setText(item.getText());
        TextView info = (TextView) view.findViewById(R.id.openintents_item_info);
        info.setText(item.getInfo());
        // The info line is hidden when it is null or empty, as for folders, which the scanner
        // builds with "".
        info.setVisibility(item.getInfo() == null || item.getInfo().isEmpty() ? View.GONE : View.VISIBLE);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.openintents_item_check);
        // Example: with check boxes on and folder selection off, a folder row gets no box and a
        // file row does. With check boxes off, no row gets one.
        boolean showCheck = mCheckBoxEnabled && (!item.isDirectory() || mFolderSelectEnabled);
        checkBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
        // Set even when the box is hidden, so a recycled row never carries another item's check
        // state.
        checkBox.setChecked(item.isSelected());
        return view;
    }
}
