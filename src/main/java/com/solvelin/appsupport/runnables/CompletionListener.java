package com.solvelin.appsupport.runnables;

/**
 * Callback for a finished operation, reporting success or failure.
 */
public class CompletionListener implements Runnable
{
	/**
	 * Throw error or call <code>onComplete</code> depending on the available listener.
	 * @param e error
	 * @param listener if it's not null, call onComplete(false, e), if null throw exception
	 */
	public static void propagateError(Throwable e, CompletionListener listener)
	{
		// With no listener, the error is wrapped in a RuntimeException so a caller without a
		// callback still sees the failure.
		if (listener == null)
			throw new RuntimeException(e);
		else
			listener.onComplete(false, e);
	}

	public final void onComplete(boolean success)
	{
		onComplete(success, null);
	}

	/**
	 * Call {@link #onSuccess()} or {@link #onFailure(Throwable)}.
	 * This method may be overridden for custom handling of the result.
	 * @param success whether the operation succeeded
	 * @param e error
	 */
	public void onComplete(boolean success, Throwable e)
	{
		if (success)
			onSuccess();
		else
			onFailure(e);
	}

	@Override
	public void run()
	{
		// Running this as a Runnable always reports success with no error, so it always ends in
		// onSuccess.
		onComplete(true, null);
	}

	protected void onSuccess()
	{

	}

	protected void onFailure(Throwable e)
	{

	}
}
