/*
 * Process-wide singleton that holds background tasks, polls their status on one three-thread pool
 * and runs cancels on another. The list and both pools are created lazily by initialize, which
 * most public methods call first. Each poll is a runnable that queries one task, notifies
 * listeners and, while that task's status is -1 or it is processing, sleeps along the retry table
 * and resubmits itself. Polling stops only when stopUpdateStatus runs with no listeners left; it
 * shuts the poll pool down and the next initialize builds a fresh one.
 */
package com.zendavel.qmail.transferstatus;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskManager {

	/**
	 * Seconds slept before each repeat query of one task; the index stays at the last entry, so
	 * waits run 2, 2, 2, 4, 8, 30, 60, 120, 300, 600 and then 600 every time after.
	 */
	public static final int[] RETRY_INTERVAL_IN_SECONDS = { 2, 2, 2, 4, 8, 30, 60, 120, 300, 600 };
	private static final int DEFAULT_THREAD_POOL_SIZE = 3;
	private static BackgroundTaskManager instance;
	private List<BackgroundTask> taskList;
	private List<StatusUpdateListener> mStatusUpdateListenerList = new CopyOnWriteArrayList<>();
	/**
	 * Gate read by running polls; once false, a poll that finishes its query neither notifies nor
	 * resubmits.
	 */
	private boolean doUpdateTaskStatus = false;
	private Executor updateTaskExecutor;
	private Executor operateTaskExecutor;
	/**
	 * Its finalize calls deinitialize on the instance once this static object is collected.
	 */
	private static final Object FINALIZER = new Object() {
		protected void finalize() throws Throwable {
			DebugLog.log(BackgroundTaskManager.class.getClass().getName() + " being unloaded!!!");
			if (BackgroundTaskManager.instance != null) {
				BackgroundTaskManager.instance.deinitialize();
			}
			super.finalize();
		}
	};

	private BackgroundTaskManager() {
	}

	public static synchronized BackgroundTaskManager getInstance() {
		if (instance == null) {
			instance = new BackgroundTaskManager();
		}
		return instance;
	}

	/**
	 * Adds without a duplicate check and notifies listeners on the caller's thread; the new task
	 * is not polled until updateStatus runs again.
	 */
	public synchronized boolean add(BackgroundTask item) {

		initialize();

		boolean result = taskList.add(item);
		notifyStatusUpdateListener(item);
		return result;
	}

	public synchronized boolean remove(BackgroundTask item) {

		initialize();

		int index = taskList.indexOf(item);
		boolean result = false;

		if ((index != -1) && (index < taskList.size())) {
			// Removing by index drops only the first equal entry; the cancel itself then runs on
			// the operate pool, outside this lock.
			BackgroundTask itemToRemove = taskList.remove(index);
			if (itemToRemove != null) {
				operateTaskExecutor.execute(new CancelTaskRunnable(itemToRemove));
			}
			notifyStatusUpdateListener(item);
			result = true;
		}

		return result;
	}

	/**
	 * Unlike remove, keeps the task listed and only schedules its cancel; returns false when the
	 * task is not listed.
	 */
	public synchronized boolean cancel(BackgroundTask item) {

		initialize();

		int index = taskList.indexOf(item);
		boolean result = false;

		if ((index != -1) && (index < taskList.size())) {
			operateTaskExecutor.execute(new CancelTaskRunnable(item));
			result = true;
		}

		return result;
	}

	/**
	 * Cancels one task on an operate-pool thread, then notifies listeners from that same thread.
	 */
	private class CancelTaskRunnable implements Runnable {

		BackgroundTask mTask;

		public CancelTaskRunnable(BackgroundTask task) {
			mTask = task;
		}

		@Override
		public void run() {
			if (mTask != null) {
				mTask.cancel();
				notifyStatusUpdateListener(mTask);
			}
		}
	}

	/**
	 * The gate is set before scheduling so the submitted polls keep going; returns updateStatus's
	 * result, which is always false.
	 */
	public synchronized boolean startUpdateStatus() {
		doUpdateTaskStatus = true;
		return updateStatus();
	}

	private class QueryTaskStatusRunnable implements Runnable {

		/**
		 * Survives resubmission because the same instance is executed again, so the backoff keeps
		 * growing per task.
		 */
		private int mRetryThresholdIndex = 0;

		BackgroundTask mTask;

		public QueryTaskStatusRunnable(BackgroundTask task) {
			mTask = task;
		}

		@Override
		public void run() {
			if (mTask != null) {
				mTask.queryStatus();

				if (doUpdateTaskStatus) {
					notifyStatusUpdateListener(mTask);

					// Status -1 or processing means keep polling; any other state ends this
					// runnable's chain.
					if (((BackgroundTaskBase) mTask).getState().getStatus() == -1 || ((BackgroundTaskBase) mTask).isProcessing()) {
						try {
							// The sleep holds a pool thread, so at most three tasks are polled at
							// once and the rest wait in the queue.
							Thread.sleep(RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
							// stay on the last interval once the table is exhausted
							if (mRetryThresholdIndex < RETRY_INTERVAL_IN_SECONDS.length - 1) {
								mRetryThresholdIndex++;
							}
							// Checking the gate and pool under the manager's lock keeps
							// stopUpdateStatus from shutting or nulling the pool between the check
							// and execute.
							synchronized (BackgroundTaskManager.this) {
								if (doUpdateTaskStatus && (updateTaskExecutor != null) && (!((ExecutorService) updateTaskExecutor).isShutdown())) {
									updateTaskExecutor.execute(this);
								}
							}
						} catch (InterruptedException e) {
							// shutdownNow interrupts the sleep, which ends this chain without
							// resubmitting.
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	/**
	 * Schedules one poll per task whose status is -1 or that is processing; each call submits new
	 * runnables whatever chains are already running.
	 */
	public synchronized boolean updateStatus() {

		initialize();

		boolean result = false;

		for (BackgroundTask item : taskList) {
			if ((((BackgroundTaskBase) item).getState().getStatus() == -1) || ((BackgroundTaskBase) item).isProcessing()) {
				updateTaskExecutor.execute(new QueryTaskStatusRunnable(item));
			}
		}

		return result;
	}

	public synchronized boolean stopUpdateStatus() {

		boolean result = false;

		if (mStatusUpdateListenerList.size() > 0) {
			// at least one ui is still alive
			// don't stop update thread
			return result;
		}

		// Clearing the gate first stops polls that finish their query from notifying and
		// resubmitting.
		doUpdateTaskStatus = false;

		if (updateTaskExecutor != null) {
			((ExecutorService) updateTaskExecutor).shutdownNow();
			// Dropping the reference makes the next initialize build a new pool, since a shut-down
			// executor rejects new work.
			updateTaskExecutor = null;
		}

		return result;
	}

	/**
	 * Adds a listener at most once; enable false removes it, and stopUpdateStatus only goes ahead
	 * once the list is empty.
	 */
	public synchronized void setStatusUpdateListener(StatusUpdateListener listener, boolean enable) {
		if (enable == false) {
			mStatusUpdateListenerList.remove(listener);
		} else {
			if (!mStatusUpdateListenerList.contains(listener)) {
				mStatusUpdateListenerList.add(listener);
			}
		}
	}

	/**
	 * Runs both under the manager's lock and on pool threads; the copy-on-write list lets it
	 * iterate while listeners change.
	 */
	private void notifyStatusUpdateListener(BackgroundTask task) {
		if (mStatusUpdateListenerList.size() > 0) {
			for (StatusUpdateListener l : mStatusUpdateListenerList) {
				if (l != null) {
					l.onUpdate(task);
				}
			}
		}
	}

	/**
	 * True only when the first equal entry sits at the last index.
	 */
	public synchronized boolean isLastElement(BackgroundTask item) {

		boolean result = false;

		int index = taskList.indexOf(item);
		if ((index != -1) && (index < taskList.size()) && (index == (taskList.size() - 1))) {
			result = true;
		}

		return result;
	}

	/**
	 * Skips only tasks with status 1 that are not processing; for tasks with status 1 idle, status
	 * 1 processing and status -1 the count is 2.
	 */
	public synchronized int getIncompleteTaskCount() {
		
		initialize();

		int count = 0;

		for (BackgroundTask item : taskList) {
			if ((((BackgroundTaskBase) item).getState().getStatus() == 1) && (!((BackgroundTaskBase) item).getState().isProcessing())) {
				continue;
			}
			count++;
		}

		return count;
	}

	public synchronized int getCompletedTaskCount() {
		
		initialize();

		int count = 0;

		for (BackgroundTask item : taskList) {
			if (((BackgroundTaskBase) item).getState().hasCompleted()) {
				count++;
			}
		}

		return count;
	}

	public synchronized int getRunningTaskCount() {
		
		initialize();

		int count = 0;

		for (BackgroundTask item : taskList) {
			if (((BackgroundTaskBase) item).getState().isProcessing()) {
				count++;
			}
		}

		return count;
	}

	public synchronized int getTotalTaskCount() {
		
		initialize();

		return taskList.size();
	}

	/**
	 * Returns a new list, empty before the first initialize, so callers can't change the manager's
	 * own list.
	 */
	public synchronized ArrayList<BackgroundTask> getTaskList() {

		ArrayList<BackgroundTask> list = new ArrayList<BackgroundTask>();
		if (taskList != null) {
			list.addAll(taskList);
		}
		return list;
	}
	
	private synchronized void initialize() {
		if (taskList == null) {
			taskList = Collections.synchronizedList(new ArrayList<BackgroundTask>());
		}
		if (updateTaskExecutor == null) {
			LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
			// Three fixed threads with an unbounded queue, so extra work waits instead of being
			// rejected.
			updateTaskExecutor = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
		}
		if (operateTaskExecutor == null) {
			LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
			operateTaskExecutor = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
		}
	}
	
	/**
	 * Stops both pools and empties the list; the next method that calls initialize rebuilds all
	 * three.
	 */
	private synchronized void deinitialize() {
		doUpdateTaskStatus = false;
		if (operateTaskExecutor != null) {
			((ExecutorService) operateTaskExecutor).shutdownNow();
			operateTaskExecutor = null;
		}
		if (updateTaskExecutor != null) {
			((ExecutorService) updateTaskExecutor).shutdownNow();
			updateTaskExecutor = null;
		}
		if (taskList != null) {
			taskList.clear();
			taskList = null;
		}
	}

}
