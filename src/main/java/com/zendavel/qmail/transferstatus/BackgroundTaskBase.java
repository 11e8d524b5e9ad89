/*
 * Default task holding a session, pid, start time and state, with query and cancel that do nothing
 * and no item drawer. The manager casts listed tasks to this type to read their state, so any
 * other task type would fail those casts.
 */
package com.zendavel.qmail.transferstatus;

import com.lanmetro.common.library.datastruct.QCL_Session;

public class BackgroundTaskBase implements BackgroundTask {

	protected QCL_Session session = new QCL_Session();
	protected int pid = -1;
	protected String startTime ="";
	protected NasDaemonTaskState state = new NasDaemonTaskState();

	public BackgroundTaskBase(QCL_Session session, int pid, String startTime) {
		this.session = session;
		this.pid = pid;
		this.startTime = startTime;
	}

	public QCL_Session getSession() {
		return new QCL_Session(session);
	}

	public int getPid() {
		return pid;
	}
	
	public String getStartTime() {
		return startTime;
	}

	public NasDaemonTaskState getState() {
		return state;
	}
	
	public void setState(NasDaemonTaskState state) {
		this.state = state;
	}

	public boolean isProcessing() {
		return state.isProcessing();
	}

	@Override
	public void queryStatus() {}

	@Override
	public void cancel() {}

	@Override
	public BackgroundTaskItemDrawer getItemDrawer() {
		// The list adapter uses the drawer without a null check, so a task shown in the list needs
		// an override here.
		return null;
	}
	
	

}
