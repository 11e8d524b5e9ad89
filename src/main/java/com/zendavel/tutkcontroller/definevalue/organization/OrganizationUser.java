package com.zendavel.tutkcontroller.definevalue.organization;

/** A member of a cloud organization and the role (action) it has there. */
public class OrganizationUser {
    private final String mUserId;
    private final String mAction;

    public OrganizationUser(String userId, String action) {
        mUserId = userId;
        mAction = action;
    }

    @Override
    public String toString() {
        return mUserId + ":" + mAction;
    }
}
