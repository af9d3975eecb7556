/*
 * Makes the game's renderer and its view for the activity. The type comes from the application's
 * manifest meta-data "com.velsavio.windowmanager.RendererType" (OpenGL when it is absent): OpenGL
 * draws through a ClearRenderer in a GLSurfaceViewProfile, and the others hand the engine a
 * NativeWindowRenderer's surface, on which it makes its own context unless the type is NoContext.
 * The view follows the activity's pause and resume.
 */
package com.velsavio.windowmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.nativeJNI.ClearRenderer;
import com.velsavio.nativeJNI.GLSurfaceViewProfile;

public class GraphicsManager
{
	public enum RendererType
	{
		OpenGL,
		NativeWindow,
		NoContext
	}

	public interface VelsavioGraphicsRenderer
	{
		void queueEvent(Runnable r);

		boolean hasStarted();
	}

	public interface VelsavioGraphicsView
	{
		void onResume();

		void onPause();

		void queueEvent(Runnable r);
	}

	private static RendererType rendererType = RendererType.OpenGL;

	public static RendererType getRendererType()
	{
		return rendererType;
	}

	/** Returns the view to put in the activity's layout. */
	public static View init(Activity activity)
	{
		Bundle metaData = activity.getApplicationInfo().metaData;
		String type = metaData == null ? null : metaData.getString("com.velsavio.windowmanager.RendererType");
		rendererType = type == null ? RendererType.OpenGL : RendererType.valueOf(type);

		final VelsavioGraphicsView view;
		if (rendererType == RendererType.OpenGL)
		{
			ClearRenderer clearRenderer = new ClearRenderer();
			view = new GLSurfaceViewProfile(activity, clearRenderer);
		}
		else
		{
			NativeWindowRenderer nativeWindowRenderer = new NativeWindowRenderer();
			nativeWindowRenderer.init(activity);
			view = nativeWindowRenderer.view();
		}

		Velsavio.addListener(new AbstractActivityListener()
		{
			@Override
			public void onPause()
			{
				view.onPause();
			}

			@Override
			public void onResume()
			{
				view.onResume();
			}
		});
		return (View) view;
	}
}
