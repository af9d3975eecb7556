/*
 * Drives native rendering from the GL thread and passes surface, lifecycle and touch events to
 * native code. onSurfaceCreated runs nativeInit with the orientation, and onSurfaceChanged sends
 * the corrected size. Each onDrawFrame starts the game once, runs Runnables queued from other
 * threads, paces frames to sAnimationInterval, then calls nativeRender. The touch handlers forward
 * straight to MCInput.
 */
package com.velsavio.nativeJNI;

import android.util.Log;

import com.velsavio.input.MCInput;
import com.velsavio.platform.MCApplication;
import com.velsavio.platform.MCViewManager;
import com.velsavio.splashscreen.SplashScreen;
import com.velsavio.windowmanager.GraphicsManager;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ClearRenderer implements GLSurfaceViewProfile.Renderer, GraphicsManager.VelsavioGraphicsRenderer {
	// Fields
	private static long sAnimationInterval = 16666666L;
	private static final long NANOSECONDSPERSECOND = 1000000000L;
	private static final long NANOSECONDSPERMILLISECOND = 1000000;
	private long mLastTickInNanoSeconds;

	private int mScreenWidth;
	private int mScreenHeight;
    private List<Runnable> mQueuedEvents = new ArrayList<Runnable>();
	private boolean mNativeInitCompleted = false;
	public boolean hasStarted = false;

	@Override
	public void queueEvent(Runnable r) {
		synchronized (mQueuedEvents) {
			mQueuedEvents.add(r);
		}
	}

	public static void setAnimationInterval(double interval) {
		// Seconds to nanoseconds, truncated: 1/30.0 gives 33333333.
		sAnimationInterval = (long) (interval * NANOSECONDSPERSECOND);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public boolean hasStarted() {
		return hasStarted;
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {

		boolean isLandscape = MCViewManager.landscape;
		// Orientation code is 1 for portrait and 0 for landscape, the same encoding as in
		// onSurfaceChanged.
		ClearRenderer.nativeInit(!isLandscape ? 1 : 0);

		this.mLastTickInNanoSeconds = System.nanoTime();

		mNativeInitCompleted = true;
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		int orientation = !MCViewManager.landscape ? 1 : 0;

		Log.i("Dim", String.format("width: %d, height: %d", width, height));
		// A square size is ignored and nothing reaches native code for it.
		if (width == height) return; // Hack

		int realWidth = width;
		int realHeight = height;
		// In landscape a taller-than-wide size is swapped, so 720x1280 becomes 1280x720.
		if (MCViewManager.landscape && realHeight > realWidth) { // Hack
			realWidth = height;
			realHeight = width;
		}
		
		Log.i("After Hack Dim", String.format("width: %d, height: %d", realWidth, realHeight));
		if (MCViewManager.displayWidth > 799) {
				CocoJNI.MsetIsRetina(1);
		}
		ClearRenderer.nativeOnSurfaceChanged(realWidth, realHeight, orientation);
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		// After a fatal error no queued events run and nothing is rendered.
		if (MCApplication.hasFatalErrorOccurred()) return;
		
		boolean shouldStartGame = !hasStarted;
		if (shouldStartGame) {
			CocoJNI.Mrun();
			hasStarted = true;
		}
		
		/*
		 * These Runnables are executed inside onDrawFrame so that they
		 * run on the GL thread.
		 */
		List<Runnable> mLocalEvents;
		// The queue is copied and cleared under the lock, then run outside it, so a Runnable can
		// queue more without blocking; those run on the next frame.
		synchronized (mQueuedEvents) {
			mLocalEvents = new ArrayList<Runnable>(mQueuedEvents);
			mQueuedEvents.clear();
		}

		for (final Runnable r : mLocalEvents)
			r.run();

		// The default 16666666 is below 1/60 s (about 16666666.7), so it renders without sleeping.
		if (sAnimationInterval <= (1.0 / 60 * NANOSECONDSPERSECOND)) {
			nativeRender();
		} else {
			final long now = System.nanoTime();
			final long interval = now - mLastTickInNanoSeconds;

			if (interval < sAnimationInterval) {
				try {
					// With 33333333 and 10000000 ns elapsed, this sleeps 23 ms, as integer
					// division drops the rest.
					Thread.sleep((sAnimationInterval - interval) / NANOSECONDSPERMILLISECOND);
				} catch (final Exception e) {
				}
			}
			// The tick is taken after sleeping, so the next interval is measured from here.
			this.mLastTickInNanoSeconds = System.nanoTime();

			nativeRender();
		}

		// Only on the first frame, after its render, does an Auto splash screen give way to the GL
		// view.
		if (shouldStartGame && SplashScreen.getStatus() == SplashScreen.Status.Auto)
			MCViewManager.setContentToGl();
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public void handleOnPause() {
		// Native pause is skipped until nativeInit has run in onSurfaceCreated.
		if (!mNativeInitCompleted)
			return;
		nativeOnPause();
	}

	public void handleOnResume() {
		nativeOnResume();
	}
    public void handleActionDown(final int id, final float x, final float y) {
    	MCInput.nativeTouchesBegin(id, x, y);
    }

    public void handleActionUp(final int id, final float x, final float y) {
    	MCInput.nativeTouchesEnd(id, x, y);
    }

    public void handleActionCancel(final int[] ids, final float[] x, final float[] y) {
    	MCInput.nativeTouchesCancel(ids, x, y);
    }

    public void handleActionMove(final int[] ids, final float[] x,final float[] y) {
    	MCInput.nativeTouchesMove(ids, x,y);
    }

	private static native void nativeInit(int orientation);
	private static native void nativeOnSurfaceChanged(int width, int height, int orientation);
	private static native void nativeRender();
	private static native void nativeOnPause();
	private static native void nativeOnResume();

}
