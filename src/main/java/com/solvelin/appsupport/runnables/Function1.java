package com.solvelin.appsupport.runnables;

/**
 * A function of one argument.
 */
public interface Function1<R, A>
{
	R run(A a);
}
