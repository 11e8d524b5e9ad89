/*
 * Plain data holder for one support case: its header fields and its replies. Every field is public
 * and stays null until it is assigned.
 */
package com.zendavel.helpdesk.base.basic;

import java.util.List;

/** A support case with its replies, oldest first. */
public class TicketDetail {
    public String typeOfCustomer;
    public String timeZone;
    public String status;
    public String caseId;
    public String caseNo;
    public String country;
    public String productModel;
    public String ownerEmail;
    public String firmwareVersion;
    public String caseCreatedDate;
    public String caseClosedDate;
    public List<ReplyRecord> replyRecordList;
}
