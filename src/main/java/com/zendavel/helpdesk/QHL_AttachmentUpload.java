/*
 * Reports whether every attachment upload result is true, treating a null or empty list as
 * complete and any null entry as incomplete.
 */
package com.zendavel.helpdesk;

import java.util.List;

class QHL_AttachmentUpload {
    static boolean isSubmissionComplete(List<Boolean> attachmentSubmittedList) {
        if (attachmentSubmittedList == null || attachmentSubmittedList.isEmpty()) return true;
        for(Boolean eachResult : attachmentSubmittedList) {
            if (eachResult == null || !eachResult) return false;
        }
        return true;
    }
}
