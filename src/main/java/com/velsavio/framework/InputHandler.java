/*
 * Methods matching Android's generic motion and key callbacks, each returning whether the event
 * was handled.
 */
package com.velsavio.framework;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface InputHandler
{
	boolean onGenericMotionEvent(MotionEvent event);

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onKeyUp(int keyCode, KeyEvent event);
}
