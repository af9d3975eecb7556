/*
 * Sends mouse button and scroll wheel input to native code.
 */
package com.velsavio.input;

public class InputManager
{
	public static native void mouseEvent(int button, float x, float y, int state);

	public static native void scrollWheelEvent(float x, float y, float z);
}
