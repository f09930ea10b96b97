package com.solvelin.appsupport.adapter.worker;

/**
 * Recycled view holder whose content is loaded by a task on a {@link WorkerThread}.
 */
public class WorkerRecycledItem {

	/**
	 * Task queued on a WorkerThread that can be told to stop.
	 */
	public interface Task extends Runnable {
		void cancel();
	}

	/**
	 * Task loading this item's content, or null when none is pending.
	 */
	public Task thread;
}
