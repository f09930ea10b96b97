package com.solvelin.appsupport.runnables;

/**
 * A function of three arguments.
 */
public interface Func3<R, A, B, C>
{
	R call(A a, B b, C c);
}
