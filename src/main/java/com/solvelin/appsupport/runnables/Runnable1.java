package com.solvelin.appsupport.runnables;

/**
 * A runnable with one argument.
 */
public interface Runnable1<A>
{
	void run(A a);
}
