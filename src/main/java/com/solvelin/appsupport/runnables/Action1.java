package com.solvelin.appsupport.runnables;

/**
 * An action on one argument.
 */
public interface Action1<A>
{
	void call(A a);
}
