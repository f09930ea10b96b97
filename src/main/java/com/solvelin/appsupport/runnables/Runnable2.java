package com.solvelin.appsupport.runnables;

/**
 * A runnable with two arguments.
 */
public interface Runnable2<A, B>
{
	void run(A a, B b);
}
