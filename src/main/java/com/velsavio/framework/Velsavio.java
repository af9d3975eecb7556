/*
 * Static access to the running activity for code that the engine calls.
 */
package com.velsavio.framework;

public class Velsavio
{
	/**
	 * Set by VelsavioBaseActivity.onCreate. Until then it is null, so the forwarding methods need
	 * an activity created first.
	 */
	private static VelsavioBaseActivity activity;

	static void setActivity(VelsavioBaseActivity current)
	{
		activity = current;
	}

	public static VelsavioBaseActivity getActivity()
	{
		return activity;
	}

	/**
	 * The activity posts the task to the UI thread, whatever context is given.
	 */
	public static void queueEvent(ThreadingContext context, Runnable task)
	{
		activity.queueEvent(context, task);
	}

	public static void addListener(AbstractActivityListener listener)
	{
		activity.addListener(listener);
	}

	public static void removeListener(AbstractActivityListener listener)
	{
		activity.removeListener(listener);
	}
}
