package com.solvelin.appsupport.adapter.worker;

import java.util.ArrayList;

/**
 * Worker thread that executes tasks.
 * Will continue running until the shutdown method is called.
 */
public class WorkerThread extends Thread {
	private final ArrayList<Runnable> tasks = new ArrayList<>();
	private volatile boolean shutdown;

	public WorkerThread() {
	}

	public WorkerThread(String threadName) {
		super(threadName);
	}

	public void addTask(Runnable task) {
		if(task == null) {
			throw new Error("invalid task=" + task);
		}
		// notify is called while holding the lock and wakes the single worker waiting in run.
		synchronized(tasks) {
			tasks.add(task);
			tasks.notify();
		}
	}

	public void removeTask(Runnable task) { synchronized(tasks) {
		tasks.remove(task);
	}}

	/**
	 * Removes the item's task from the list, cancels it and clears it from the item for recycling.
	 * @param recycledItem
	 */
	public void cancelTask(WorkerRecycledItem recycledItem) {
		removeTask(recycledItem.thread);
		recycledItem.thread.cancel();
		recycledItem.thread = null;
	}

	public void shutdown() {
		// The flag is read only between tasks. A worker blocked in wait ends only when it is
		// interrupted or a task arrives.
		shutdown = true;
	}

	@Override
	public void run() {
		try {
			while(!shutdown) {
				// wait for task
				Runnable task;
				synchronized(tasks) {
					// The loop re-checks after each wakeup, so it exits only when a task is
					// available.
					while(tasks.size() == 0) {
						tasks.wait();
					}
					// Tasks run first in, first out, in the order they were added.
					task = tasks.remove(0);
				}
				// run task
				try {
					// The task runs outside the lock so addTask callers are not blocked meanwhile.
					// A throwing task is logged and the loop continues.
					task.run();
				}
				catch(Throwable e) {
					e.printStackTrace();
				}
			}
		}
		catch(InterruptedException e) {
			// must end the thread
		}
	}
}
