/*
 * Runs allocations with one retry after an OutOfMemoryError. The error triggers the onTrimMemory
 * callback, and then the work is attempted again.
 */
package com.zalvotec.AnyFileManager.utils;

import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Func;

public final class MemoryTrimmer
{
	public static Action onTrimMemory;

	/**
	 * Without a callback the error is rethrown. A second failure after trimming propagates
	 * uncaught.
	 */
	public static <T> T create(Func<T> create)
	{
		T ret = null;

		try
		{
			ret = create.call();
		}
		catch (OutOfMemoryError e)
		{
			if (onTrimMemory == null)
				throw e;
			onTrimMemory.call();
			ret = create.call();
		}

		return ret;
	}

	/**
	 * Adapts an Action to the Func path and returns null.
	 */
	public static void create(final Action create)
	{
		create(new Func<Void>()
		{
			@Override
			public Void call()
			{
				create.call();
				return null;
			}
		});
	}

	public static int[] createIntArray(final int length)
	{
		return create(new Func<int[]>()
		{
			@Override
			public int[] call()
			{
				return new int[length];
			}
		});
	}
}
