/*
 * Carries a task's outcome: a ReturnCode that stays UNKNOWN until setError is called, optional
 * extra data and an exception, plus a file item the caller reads or writes directly.
 */
package com.zendavel.qmail.transferstatus;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

public class TaskResult {
	public enum ReturnCode {
		SUCCESS,
	    UNKNOWN,
	    FAILED,
	    CANCELED,
	    SKIPPED,
	    INVALID_PARAMETER,
	    AUTHENTICATION_FAILED,
	    CONNECT_FAILED,
	    EXCEPTION_THROWN,
	    INSUFFICIENT_SPACE,
	    FAILED_WIFI_ONLY,
	    FAILED_PERMISSION_DENIED,
	    SOURCE_FILE_DELETED,
	    UPLOAD_PAUSED,
	    FAILED_SSLCERTIFICATE
	}
	private ReturnCode returnCode = ReturnCode.UNKNOWN;
	private Object extraInfo = null;
	private Exception exception = null;
	/**
	 * Public with no accessor, unlike the other fields, so any holder can replace it directly.
	 */
	public QCL_FileItem mFileItem = null;
	
	public ReturnCode getError() {
		return returnCode;
	}
	public void setError(ReturnCode eC) {
		returnCode = eC;
	}
	public Object getExtraInfo() {
		return extraInfo;
	}
	public void setExtraInfo(Object extraInfo) {
		this.extraInfo = extraInfo;
	}
	public Exception getException() {
		return exception;
	}
	public void setException(Exception e) {
		exception = e;
	}
}
