package com.zendavel.qmail.model;

/**
 * One e-mail address from the device's contacts, offered when composing; selected marks the rows
 * the user ticked in the contact picker.
 */
public class DeviceContacts {
    private String mName = "";
    private String mEmail = "";
    private boolean mIsSelected = false;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
