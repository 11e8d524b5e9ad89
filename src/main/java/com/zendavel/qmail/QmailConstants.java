/*
 * String filter values for mail lists; UNSEEN and FLAGGED match IMAP search keys.
 */
package com.zendavel.qmail;

public class QmailConstants {
    public static String EMAIL_FILTER_ALL = "ALL";
    public static String EMAIL_FILTER_UNREAD = "UNSEEN";
    public static String EMAIL_FILTER_FLAG = "FLAGGED";
    public static String EMAIL_FILTER_WITH_ATTACHMENT = "With_Attachment";
}
