package com.selvilia.da2;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.velsavio.platform.MCViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Android's part, launching the manifest's launcher activity, taking it through
 * create and resume, sending it a hover and a scroll, and printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch
{
	@Test
	public void launch() throws InterruptedException
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("launched " + activity.getComponentName().flattenToShortString()
				+ ", content: " + MCViewManager.getMainLayout().getClass().getSimpleName()
				+ ", landscape: " + MCViewManager.landscape + ", width: " + MCViewManager.displayWidth);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_SCROLL })
		{
			MotionEvent event = MotionEvent.obtain(now, now, action, 40, 60, 0);
			event.setSource(InputDevice.SOURCE_MOUSE);
			System.out.println("pointer " + MotionEvent.actionToString(action) + " handled: " + activity.onGenericMotionEvent(event));
		}
		AppTest.drainGlThread();
	}
}
