package com.solvelin.appsupport.runnables;

/**
 * A function with no argument.
 */
public interface Func<R>
{
	R call();
}
