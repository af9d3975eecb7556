/*
 * Loads the engine library, makes itself the activity that Velsavio hands out, and forwards its
 * lifecycle callbacks to the registered AbstractActivityListeners in the order they were added.
 */
package com.velsavio.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class VelsavioBaseActivity extends Activity
{
	static
	{
		// Loaded when the class initialises, before any instance exists, so the natives are bound
		// before onCreate.
		System.loadLibrary("game");
	}

	/**
	 * Kept in insertion order. addListener skips a listener that is already present by equals, so
	 * each runs once per event.
	 */
	private final List<AbstractActivityListener> listeners = new ArrayList<AbstractActivityListener>();

	public void addListener(AbstractActivityListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeListener(AbstractActivityListener listener)
	{
		// Removing a listener that is not registered does nothing.
		listeners.remove(listener);
	}

	/** A copy, so a listener may add or remove listeners from inside a callback. */
	private List<AbstractActivityListener> listeners()
	{
		return new ArrayList<AbstractActivityListener>(listeners);
	}

	public void queueEvent(ThreadingContext context, Runnable task)
	{
		// The context is not consulted. runOnUiThread runs the task at once when called from the
		// UI thread, and posts it otherwise.
		runOnUiThread(task);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered after the platform's onCreate, so a subclass that calls super first can use
		// Velsavio straight away.
		Velsavio.setActivity(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The super call comes first, so listeners see the activity already started.
		for (AbstractActivityListener listener : listeners()) listener.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (AbstractActivityListener listener : listeners()) listener.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for (AbstractActivityListener listener : listeners()) listener.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		for (AbstractActivityListener listener : listeners()) listener.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Listeners are notified but not cleared, and Velsavio still returns this activity.
		for (AbstractActivityListener listener : listeners()) listener.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		for (AbstractActivityListener listener : listeners()) listener.onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		for (AbstractActivityListener listener : listeners()) listener.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for (AbstractActivityListener listener : listeners()) listener.onActivityResult(requestCode, resultCode, data);
	}
}
