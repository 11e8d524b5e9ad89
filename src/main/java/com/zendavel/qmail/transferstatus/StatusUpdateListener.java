package com.zendavel.qmail.transferstatus;

public interface StatusUpdateListener {
	
	/**
	 * This method will be called when a background task changes status.
	 * @param task The background task that was updated.
	 */
	void onUpdate(BackgroundTask task);
}
