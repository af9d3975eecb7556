/*
 * The game's OpenGL ES 2 view. Touches are queued to its ClearRenderer, which runs them on the GL
 * thread at the start of the next frame; pause and resume go to the renderer through the view's
 * own GL thread, which runs them while no frames are drawn.
 */
package com.velsavio.nativeJNI;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.velsavio.windowmanager.GraphicsManager;

public class GLSurfaceViewProfile extends GLSurfaceView implements GraphicsManager.VelsavioGraphicsView
{
	public interface Renderer extends GLSurfaceView.Renderer
	{
	}

	private final ClearRenderer mRenderer;

	public GLSurfaceViewProfile(Context context, ClearRenderer renderer)
	{
		super(context);
		mRenderer = renderer;
		setEGLContextClientVersion(2);
		setRenderer(renderer);
	}

	@Override
	public void onPause()
	{
		super.queueEvent(mRenderer::handleOnPause);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		super.queueEvent(mRenderer::handleOnResume);
	}

	@Override
	public void queueEvent(Runnable r)
	{
		mRenderer.queueEvent(r);
	}

	/** Copies the pointers now, because the queued events run later on the GL thread. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int count = event.getPointerCount();
		final int[] ids = new int[count];
		final float[] xs = new float[count];
		final float[] ys = new float[count];
		for (int i = 0; i < count; ++i)
		{
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
		final int index = event.getActionIndex();
		final int id = ids[index];
		final float x = xs[index];
		final float y = ys[index];

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				queueEvent(() -> mRenderer.handleActionDown(id, x, y));
				break;
			case MotionEvent.ACTION_MOVE:
				queueEvent(() -> mRenderer.handleActionMove(ids, xs, ys));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				queueEvent(() -> mRenderer.handleActionUp(id, x, y));
				break;
			case MotionEvent.ACTION_CANCEL:
				queueEvent(() -> mRenderer.handleActionCancel(ids, xs, ys));
				break;
		}
		return true;
	}
}
