/*
 * Hosts a SurfaceView whose surface and lifecycle are handed to native rendering code, and drives
 * native frames from the Choreographer. init reads the display refresh rate, creates the view,
 * wires surface changes to nSetSurface and nClearSurface, initializes the native side and starts
 * the frame loop. Touch input becomes Runnables stored in a shared static list; none of them runs
 * until runQueuedEvents drains the list, so native touch handlers run on whichever thread calls
 * it. start and stop pair the native start and stop with posting or removing the frame callback.
 */
package com.velsavio.windowmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.velsavio.framework.Velsavio;

import java.util.ArrayList;
import java.util.List;

public class NativeWindowRenderer implements GraphicsManager.VelsavioGraphicsRenderer {
    private static final String LOG_TAG = "NativeWindowRenderer";
    private static final long ONE_S_IN_NS = 1000000000;
    private static final long ONE_MS_IN_NS = 1000000;

    /**
     * Static, so it is shared by every renderer; both adding and draining synchronize on the list
     * itself.
     */
    private static List<Runnable> mQueuedEvents = new ArrayList<>();
    private NativeWindowView mSurfaceView;

    public class NativeWindowView extends SurfaceView implements GraphicsManager.VelsavioGraphicsView {
        private NativeWindowRenderer mRenderer;

        NativeWindowView(Context context, NativeWindowRenderer renderer) {
            super(context);
            mRenderer = renderer;
        }

        @Override
        public void onResume() {
            mRenderer.onResume();
        }

        @Override
        public void onPause() {
            mRenderer.onPause();
        }

        @Override
        public void queueEvent(final Runnable r) {
            mRenderer.queueEvent(r);
        }

        /**
         * Copies every pointer's id and position up front, because the queued Runnables run later,
         * after this event has been handed back to the framework.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int count = event.getPointerCount();
            int[] id = new int[count];
            float[] x = new float[count];
            float[] y = new float[count];

            for (int i = 0; i < count; ++i) {
                id[i] = event.getPointerId(i);
                x[i] = event.getX(i);
                y[i] = event.getY(i);
            }

            int flag = event.getFlags();
            final boolean isObscured = (flag & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
            final boolean isPartiallyObscured = (flag & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0;
            int action = event.getAction();

            // Masking strips the pointer index bits, so ACTION_POINTER_DOWN for a second finger
            // (action 0x105) still matches case 5.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final int idDown = event.getPointerId(0);
                    final float xDown = x[0];
                    final float yDown = y[0];

                    queueEvent(new Runnable() {
                        public void run() {
                            nativeTouchesBegin(idDown, xDown, yDown, isObscured, isPartiallyObscured);
                        }
                    });

                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Shifting out the low 8 bits gives the index of the pointer that changed,
                    // e.g. 0x105 >> 8 = 1, so that pointer's id and position are sent rather than
                    // the first one's.
                    final int pointerIndexDown = action >> 8;
                    final int pointerIdDown = event.getPointerId(pointerIndexDown);
                    final float pointerXDown = event.getX(pointerIndexDown);
                    final float pointerYDown = event.getY(pointerIndexDown);

                    queueEvent(new Runnable() {
                        public void run() {
                            nativeTouchesBegin(pointerIdDown, pointerXDown, pointerYDown, isObscured, isPartiallyObscured);
                        }
                    });

                    break;
                }

                // One MOVE event can carry several moved pointers, so the whole arrays built above
                // go to native code in a single call.
                case MotionEvent.ACTION_MOVE: {
                    queueEvent(new Runnable() {
                        public void run() {
                            nativeTouchesMove(id, x, y, isObscured, isPartiallyObscured);
                        }
                    });

                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndexUp = action >> 8;
                    final int pointerIdUp = event.getPointerId(pointerIndexUp);
                    final float pointerXUp = event.getX(pointerIndexUp);
                    final float pointerYUp = event.getY(pointerIndexUp);

                    queueEvent(new Runnable() {
                        public void run() {
                            nativeTouchesEnd(pointerIdUp, pointerXUp, pointerYUp, isObscured, isPartiallyObscured);
                        }
                    });

                    break;
                }

                case MotionEvent.ACTION_UP: {
                    final int idUp = event.getPointerId(0);
                    final float xUp = x[0];
                    final float yUp = y[0];

                    queueEvent(new Runnable() {
                        public void run() {
                            nativeTouchesEnd(idUp, xUp, yUp, isObscured, isPartiallyObscured);
                        }
                    });

                    break;
                }

                // A cancel ends every pointer at once, so it sends the full arrays instead of a
                // single pointer.
                case MotionEvent.ACTION_CANCEL: {
                    queueEvent(new Runnable() {
                        public void run() {
                            nativeTouchesCancel(id, x, y, isObscured, isPartiallyObscured);
                        }
                    });

                    break;
                }
            }

            // Returning true for every action, including unhandled ones, keeps the rest of the
            // gesture coming to this view.
            return true;
        }
    }

    public void init(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        float refreshRate = display.getRefreshRate();

        Log.i(LOG_TAG, String.format("Refresh rate: %.1f Hz", refreshRate));

        // Nanoseconds per refresh, computed in float because refreshRate is a float: at 60 Hz this
        // is about 16,666,667 ns.
        final long displayPeriod = (long) (ONE_S_IN_NS / refreshRate);

        mSurfaceView = new NativeWindowView(activity, this);
        // surfaceCreated does nothing because surfaceChanged always follows it and carries the
        // size that nSetSurface needs.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Surface surface = holder.getSurface();

                nSetSurface(surface, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                nClearSurface();
            }
        });

        // Passes Velsavio.getActivity() rather than the activity argument; has_context is false
        // only for the NoContext renderer type.
        nInit(Velsavio.getActivity(), GraphicsManager.getRendererType() != GraphicsManager.RendererType.NoContext);
        nSetPreference("refresh_period", String.valueOf(displayPeriod));
        // Fixed at 1000.0 / 60 whatever the measured refresh rate, sent as the string
        // "16.666666666666668".
        nSetPreference("swap_interval", String.valueOf(1000.0 / 60));
        nSetAutoSwapInterval(true);

        // The frame loop starts right away, without waiting for onResume.
        start();
    }

    /**
     * The one frame callback: start posts it, taking off a chain already running, and stop takes
     * it off.
     */
    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            NativeWindowRenderer.onChoreographer(frameTimeNanos);
            // Reposting from inside the callback runs it once per frame until stop removes the
            // pending post.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public void start() {
        nStart();

        // Choreographer exists only from API 16; below that only nStart runs and no frame
        // callbacks are posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Without this removal, a second start, such as onResume after init, would leave two
            // chains running and call onChoreographer twice per frame.
            Choreographer.getInstance().removeFrameCallback(mFrameCallback);
            Choreographer.getInstance().postFrameCallback(mFrameCallback);
        }
    }

    public void stop() {
        nStop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Choreographer.getInstance().removeFrameCallback(mFrameCallback);
        }
    }

    public void onResume() {
        start();
    }

    public void onPause() {
        stop();
    }

    @Override
    public boolean hasStarted() {
        // Reports started whether or not start or stop has run.
        return true;
    }

    public NativeWindowView view() {
        return mSurfaceView;
    }

    /**
     * Takes a snapshot under the lock and runs it outside, so queueEvent from another thread or
     * from a running event never blocks on or changes the list being iterated; events added during
     * the run wait for the next call.
     */
    public static void runQueuedEvents() {
        List<Runnable> events;

        synchronized (mQueuedEvents) {
            events = new ArrayList<>(mQueuedEvents);

            mQueuedEvents.clear();
        }

        for (Runnable e : events) {
            e.run();
        }
    }

    @Override
    public void queueEvent(Runnable r) {
        synchronized (mQueuedEvents) {
            mQueuedEvents.add(r);
        }
    }

    public static native void nativeTouchesBegin(int id, float x, float y, boolean is_obscured, boolean is_partially_obscured);
    public static native void nativeTouchesCancel(int[] id, float[] x, float[] y, boolean is_obscured, boolean is_partially_obscured);
    public static native void nativeTouchesEnd(int id, float x, float y, boolean is_obscured, boolean is_partially_obscured);
    public static native void nativeTouchesMove(int[] id, float[] x, float[] y, boolean is_obscured, boolean is_partially_obscured);

    public static native void onChoreographer(long frame_time_ns);

    public native void nInit(Activity mc_activity, boolean has_context);
    public native void nStart();
    public native void nStop();
    public native void nClearSurface();
    public native void nSetSurface(Surface surface, int width, int height);
    public native void nSetAutoSwapInterval(boolean enabled);
    public native void nSetPreference(String key, String value);
}
