package com.zendavel.tutkcontroller.definevalue.organization;

/** A member of a cloud organization and the role (action) it has there. */
public class OrganizationUser {
    private String mUserId = "";
    private String mAction = "";

    public OrganizationUser(String userId, String action) {
        mUserId = userId != null ? userId : "";
        mAction = action != null ? action : "";
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAction() {
        return mAction;
    }

    @Override
    public String toString() {
        return mUserId + ":" + mAction;
    }
}
