/*
 * Holds the activity's main layout with the game's view, the display facts the renderers read, and the GL-thread
 * runner on which tasks queued for the Main and GlThread contexts run in order.
 */
package com.velsavio.platform;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RelativeLayout;

import com.velsavio.windowmanager.GraphicsManager;

public class MCViewManager
{
	public static boolean landscape = false;
	public static int displayWidth = 0;

	private static RelativeLayout mainLayout;
	private static Handler glThread;

	public static void init(Activity activity)
	{
		landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		displayWidth = activity.getResources().getDisplayMetrics().widthPixels;

		if (glThread == null)
		{
			HandlerThread thread = new HandlerThread("GLThread");
			thread.start();
			glThread = new Handler(thread.getLooper());
		}

		mainLayout = new RelativeLayout(activity);
		mainLayout.addView(GraphicsManager.init(activity));
		activity.setContentView(mainLayout);
	}

	public static RelativeLayout getMainLayout()
	{
		return mainLayout;
	}

	public static void runOnGlThread(Runnable task)
	{
		glThread.post(task);
	}

	/** Shows the main layout, with the game's view, in place of whatever covered it. */
	public static void setContentToGl()
	{
		mainLayout.setVisibility(android.view.View.VISIBLE);
	}
}
