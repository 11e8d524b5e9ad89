package com.zendavel.helpdesk.base.basic;

/** A file attached to a reply, with its link on the portal. */
public class Attachment {
    public String attachmentName;
    public String attachmentLink;
    public String attachmentId;

    @Override
    public String toString() {
        return "Attachment{" + attachmentName + ", " + attachmentLink + "}";
    }
}
