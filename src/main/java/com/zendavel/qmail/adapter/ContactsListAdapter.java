/*
 * Lists device contacts with a checkbox each and records every tick directly on the contact
 * object. Rows are recycled through a ViewHolder that also listens to its own checkbox. getView
 * puts the current contact into the checkbox tag so the listener knows which contact to update.
 * The selection state lives in the DeviceContacts objects themselves, which the caller still
 * shares, because only the list holding them is copied.
 */
package com.zendavel.qmail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.model.DeviceContacts;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter {

    private Context mContext;
    private List<DeviceContacts> contactsList = new ArrayList<>();

    public ContactsListAdapter(Context context, List<DeviceContacts> deviceContacts) {
        mContext = context;
        // Copies the references into the adapter's own list; a null argument makes addAll throw.
        contactsList.addAll(deviceContacts);
    }

    @Override
    public int getCount() {
        return contactsList == null ? 0 : contactsList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceContacts contacts = contactsList.get(position);

        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_conatcts_list, null);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // The tag must be set before setChecked below. setChecked fires onCheckedChanged, which
        // reads the tag, so with these two steps swapped a recycled row would write this contact's
        // state onto the contact it showed before.
        viewHolder.checkBox.setTag(contacts);

        viewHolder.name.setText(contacts.getName());
        viewHolder.email.setText(contacts.getEmail());

        //check whether selected or not
        viewHolder.checkBox.setChecked(contacts.isSelected());

        return convertView;
    }

    private class ViewHolder implements CompoundButton.OnCheckedChangeListener {

        private CheckBox checkBox;
        protected TextView name, email;

        ViewHolder(View v) {
            name = (TextView) v.findViewById(R.id.textview_contact_name);
            email = (TextView) v.findViewById(R.id.textview_contact_email);
            checkBox = (CheckBox) v.findViewById(R.id.cb_contact);
            // One listener serves the row for its whole life; which contact it edits follows the
            // tag set in getView.
            checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DeviceContacts devContacts = (DeviceContacts) buttonView.getTag();
            devContacts.setIsSelected(isChecked);
        }
    }
}
