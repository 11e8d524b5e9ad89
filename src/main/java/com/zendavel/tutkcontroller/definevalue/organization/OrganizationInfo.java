/*
 * Carries one organization's id, name, role and member list as filled by
 * ParserHelper.organizationResultParser. Only the id can be read back; the rest shows only through
 * toString.
 */
package com.zendavel.tutkcontroller.definevalue.organization;

import java.util.ArrayList;

/** A cloud organization the signed-in account belongs to, with its members. */
public class OrganizationInfo {
    private String mId = "";
    private String mName = "";
    private String mRole = "";
    private ArrayList<OrganizationUser> mUserList = new ArrayList<>();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setRole(String role) {
        mRole = role;
    }

    /**
     * Keeps the list itself. The parser puts that same list into its userActionMap, so a change
     * made there shows here.
     */
    public void setUserList(ArrayList<OrganizationUser> userList) {
        mUserList = userList;
    }

    @Override
    public String toString() {
        return "OrganizationInfo{" + mName + ", id=" + mId + ", role=" + mRole + ", users=" + mUserList + "}";
    }
}
