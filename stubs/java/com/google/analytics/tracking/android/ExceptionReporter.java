/*
 * Stands in for Google Analytics' ExceptionReporter (com.google.analytics.tracking.android): an
 * outside analytics service. A plain stand-in: an uncaught exception becomes an exception hit on
 * the tracker, the local hits are dispatched (logged only, sent nowhere) and the exception goes
 * on to the handler that was there before (none: printed, as the thread's group does).
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker mTracker;
	private final GAServiceManager mServiceManager;
	private final Thread.UncaughtExceptionHandler mOriginalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		mTracker = tracker;
		mServiceManager = serviceManager;
		mOriginalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "exception");
		// The description here is only the class name and thread; the library's default parser
		// also names where the exception was thrown.
		hit.put("&exd", throwable.getClass().getSimpleName() + " (@" + thread.getName() + ")");
		hit.put("&exf", "1");
		mTracker.send(hit);
		mServiceManager.dispatchLocalHits();
		if (mOriginalHandler != null) {
			mOriginalHandler.uncaughtException(thread, throwable);
		} else {
			// what the thread's group does when no handler is set
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			throwable.printStackTrace(System.err);
		}
	}
}
