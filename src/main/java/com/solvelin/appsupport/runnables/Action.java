package com.solvelin.appsupport.runnables;

/**
 * An action with no argument and no result.
 */
public interface Action
{
	void call();
}
