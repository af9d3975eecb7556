/*
 * The manifest's application. An uncaught exception marks a fatal error, after which the
 * renderer stops running frames; the previous handler still receives the exception.
 */
package com.velsavio.platform;

import android.app.Application;

public class MCApplication extends Application
{
	private static volatile boolean fatalError = false;

	public static boolean hasFatalErrorOccurred()
	{
		return fatalError;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable error)
			{
				fatalError = true;
				if (previous != null) previous.uncaughtException(thread, error);
			}
		});
	}
}
