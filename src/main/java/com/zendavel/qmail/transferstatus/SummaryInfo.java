package com.zendavel.qmail.transferstatus;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_FileSizeConvert;

/**
 * Display strings for the transfer summary; every field defaults to "" when its argument is null.
 */
public class SummaryInfo {
    private String mTotalCount = "";
    private String mCompletedCount = "";
    private String mFailedCount = "";
    private String mIncompleteCount = "";
    private String mTransferRate = "";
	
	public SummaryInfo() { }
	/**
	 * 
	 * @param totalCount total task count of uploading and downloading
	 * @param completeCount complete task count of uploading and downloading
	 * @param failedCount failed task count of uploading and downloading
	 * @param incompleteCount incomplete task count
	 * @param transferRate speed in bytes per second
	 */
	public SummaryInfo(Context context, String totalCount, String completeCount, String failedCount, String incompleteCount, String transferRate) {
		if (totalCount != null )
			this.mTotalCount = totalCount;
		if (completeCount != null)
			this.mCompletedCount = completeCount;
		if (failedCount != null)
			this.mFailedCount = failedCount;
		if(incompleteCount != null)
			this.mIncompleteCount = incompleteCount;
		if(transferRate != null)
			this.mTransferRate = QCL_FileSizeConvert.convertToStringRepresentation(context, (long) Float.parseFloat(transferRate)) + "/s";
	}
	
	public String getTotalCount() {
		return mTotalCount;
	}
	
	public String getCompletedCount() {
		return mCompletedCount;
	}
	
	public String getFailedCount() {
		return mFailedCount;
	}
	
	public String getIncompleteCount() {
		return mIncompleteCount;
	}

	public String getTransferRate() {
		return mTransferRate;
	}
	
	/**
	 * Throws NumberFormatException if any of the three counts is still "" or not an integer; e.g.
	 * 10 total, 6 completed, 1 failed gives "3".
	 */
	public String getInQueueCount() {
		return Integer.toString(Integer.valueOf(mTotalCount) - Integer.valueOf(mCompletedCount) - Integer.valueOf(mFailedCount));
	}
}
