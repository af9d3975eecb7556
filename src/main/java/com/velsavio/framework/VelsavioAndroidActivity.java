/*
 * Gives registered input handlers first refusal on generic motion and key events, and sends queued
 * tasks to either the GL thread or the Android UI thread. Handlers live in a map keyed by an
 * integer order. The map sorts keys in descending order, so higher orders are asked first, and
 * handlers that share an order are asked in the order they were added. Motion events that no
 * handler consumes fall through to the parent activity's pointer handling. Key events, except the
 * volume keys, are always reported as handled.
 */
package com.velsavio.framework;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.velsavio.platform.MCViewManager;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class VelsavioAndroidActivity extends VelsavioPlatformActivity
{
  /**
   * Reverses natural ordering, so for orders 10 and 0 the handlers at 10 are consulted before
   * those at 0.
   */
  private static final Comparator<Comparable> REVERSE_ORDER = new Comparator<Comparable>()
  {
    @Override
    public int compare(Comparable obj1, Comparable obj2)
    {
      return obj2.compareTo(obj1);
    }
  };

	/**
	 * A LinkedHashSet per order rejects a duplicate within the same order, but the same handler
	 * can still be added under two different orders.
	 */
	private SortedMap<Integer, LinkedHashSet<InputHandler>> inputHandlers = new TreeMap<Integer, LinkedHashSet<InputHandler>>(REVERSE_ORDER);

	public boolean addInputHandler(InputHandler inputHandler, int order)
	{
		if (!inputHandlers.containsKey(order))
		{
			inputHandlers.put(order, new LinkedHashSet<InputHandler>());
		}

		// Returns false when the handler is already in this order's set; the set is created on
		// first use of an order.
		return inputHandlers.get(order).add(inputHandler);
	}

	public RelativeLayout getMainLayout()
	{
		return MCViewManager.getMainLayout();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        // Preload AsyncTask before anything else touches it
    	try
    	{
    		// Any failure to load the class is swallowed, so startup continues regardless.
    		Class.forName("android.os.AsyncTask");
    	}
    	catch (Throwable notFound)
    	{
    	}

        super.onCreate(savedInstanceState);

        MCViewManager.init(this);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
    	
    	// Stops at the first handler that returns true; if none does, the platform superclass
    	// turns pointer hovers and scrolls into input calls.
    	for (LinkedHashSet<InputHandler> set: inputHandlers.values())
    	{
    		for (InputHandler inputHandler : set)
    		{
    			if (inputHandler.onGenericMotionEvent(event))
    			{
    				return true;
    			}
    		}
    	}
    	
    	return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Let the default behaviour handle volume keys
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume keys skip the handlers entirely, so no handler can intercept them.
                return super.onKeyDown(keyCode, event);
            default:
                break;
        }

        // Stop at the first handler that consumes the event
        handlers:
        for (LinkedHashSet<InputHandler> set: inputHandlers.values())
        {
    		for (InputHandler inputHandler : set)
    		{
    			if (inputHandler.onKeyDown(keyCode, event))
    			{
    				break handlers;
    			}
    		}
    	}

    	// True is returned whether or not any handler consumed the key, so the default Activity
    	// handling never receives non-volume keys.
    	return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Let the default behaviour handle volume keys
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return super.onKeyUp(keyCode, event);
            default:
                break;
        }

        // Stop at the first handler that consumes the event
        handlers:
    	for (LinkedHashSet<InputHandler> set: inputHandlers.values())
    	{
    		for (InputHandler inputHandler : set)
    		{
                if (inputHandler.onKeyUp(keyCode, event))
                {
                    break handlers;
                }
            }
    	}

    	// As in onKeyDown, every non-volume key release is reported as consumed, even with no
    	// handlers registered.
    	return true;
    }

    @Override
    public void queueEvent(ThreadingContext context, Runnable task)
	{
    	// GlThread and Main share the GL thread, while UiThread and AndroidUi share the Activity's
    	// UI thread; any other context value runs nothing.
    	switch (context)
    	{
    		case GlThread: //same as main
    		case Main:
    			MCViewManager.runOnGlThread(task);
				break;

    		case UiThread: // same as android ui
    		case AndroidUi:
    			runOnUiThread(task);
				break;
    	}
	}

	/**
	 * Only the first set that contains the handler loses it, so a handler added under two orders
	 * needs two calls to be fully removed.
	 */
	public boolean removeInputHandler(InputHandler inputHandler)
	{
		for (LinkedHashSet<InputHandler> set: inputHandlers.values())
		{
			if (set.remove(inputHandler))
			{
                return true;
            }
        }

		return false;
	}
}
