package com.zendavel.helpdesk.base.basic;

import java.util.List;

/** One message of a support case; replyRole "Customer" marks the user's own. content is HTML. */
public class ReplyRecord {
    public String replyRole;
    public String replyRecordId;
    public String recordOwner;
    public String QID;
    public String createdDate;
    public String content;
    public List<Attachment> attachmentList;
}
