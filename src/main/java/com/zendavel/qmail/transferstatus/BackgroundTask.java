/*
 * Contract for a task the manager polls, cancels and draws as a list row.
 */
package com.zendavel.qmail.transferstatus;

public interface BackgroundTask {

	void queryStatus();

	void cancel();

	BackgroundTaskItemDrawer getItemDrawer();

}
