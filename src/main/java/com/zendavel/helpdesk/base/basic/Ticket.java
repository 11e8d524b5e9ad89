package com.zendavel.helpdesk.base.basic;

/** A support case in the ticket list. title holds the case number, content the subject. */
public class Ticket {
    public String title;
    public String content;
    public String status;
    public String dateTime;
    public String caseId;
    public String caseNo;
}
