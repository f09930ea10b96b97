/*
 * Runs queued Runnables one at a time, in insertion order, on a single background thread. addTask
 * appends under the list's lock and wakes the loop; run takes the head task, runs it outside the
 * lock and waits while the list is empty. destroy() sets a flag that is checked before each task,
 * and an interrupt during the wait ends the loop.
 */
package com.zalvotec.AnyFileManager.document;

import java.util.ArrayList;

public class WorkerThread extends Thread
{

	ArrayList<Runnable> tasks = new ArrayList<Runnable>();
	protected boolean destroyed;

	public void addTask(Runnable task)
	{
		if (task == null)
			throw new Error("invalid task=" + task);

		synchronized (tasks)
		{
			tasks.add(task);
			tasks.notify();
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			if (destroyed)
				return;

			if (tasks.size() > 0)
			{
				Runnable task;
				synchronized (tasks)
				{
					task = tasks.get(0);
					if (task == null)
						throw new Error("invalid task=" + task);
					tasks.remove(task);
				}

				// Runs outside the lock so addTask can queue more work while a long task is in
				// progress.
				task.run();
			}
			else
			{
				try
				{
					synchronized (tasks)
					{
						// Checks again under the lock so a notify arriving between the unlocked
						// size check and wait() is not missed.
						if (tasks.size() == 0)
							tasks.wait();
					}
				}
				catch (InterruptedException ex)
				{
					break;
				}
			}
		}
	}

	public void destroy()
	{
		destroyed = true;

	}
}
