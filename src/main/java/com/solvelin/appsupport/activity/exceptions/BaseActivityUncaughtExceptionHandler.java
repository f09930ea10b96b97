/*
 * Forwards an uncaught exception first to a weakly held activity's handleException with the flag
 * true, then to the handler that was the default when this one was built. A failure inside the
 * activity's handling is sent as a non-fatal error and does not stop the default handler from
 * running.
 */
package com.solvelin.appsupport.activity.exceptions;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;

import java.lang.ref.WeakReference;

public class BaseActivityUncaughtExceptionHandler
		implements Thread.UncaughtExceptionHandler {

	/**
	 * Weak so this handler does not keep the activity alive; once it is collected, only the
	 * default handler is called.
	 */
	private final WeakReference<BaseActivity> activityRef;
	private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

	//
	// Construct
	//
	public BaseActivityUncaughtExceptionHandler(BaseActivity activity) {
		// Takes whatever default handler is installed at construction time; installing this object
		// as the default later does not change the stored value.
		this(activity, Thread.getDefaultUncaughtExceptionHandler());
	}

	public BaseActivityUncaughtExceptionHandler(BaseActivity activity, Thread.UncaughtExceptionHandler defaultExceptionHandler) {
		this.activityRef = new WeakReference<BaseActivity>(activity);
		this.defaultExceptionHandler = defaultExceptionHandler;
	}

	//
	// Interface
	//
	public Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
		return defaultExceptionHandler;
	}

	//
	// Inherit Thread.UncaughtExceptionHandler
	//
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		try {
			BaseActivity activity = activityRef.get();
			if(activity != null) {
				activity.handleException(exception, true);
			}
		} catch(Throwable e) {
			// log it
			A.sendNonFatalException(new Error("Unhandled exception handling error", e));
		}
		// invoke default (prevent infinite cycling)
		if(defaultExceptionHandler != null && defaultExceptionHandler != this) {
			defaultExceptionHandler.uncaughtException(thread, exception);
		}
	}

}
