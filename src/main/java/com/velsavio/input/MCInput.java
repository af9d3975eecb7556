/*
 * Sends touch input to native code. Begin and end take one touch; cancel and move take parallel
 * arrays of ids and positions.
 */
package com.velsavio.input;

public class MCInput
{
	public static native void nativeTouchesBegin(int id, float x, float y);

	public static native void nativeTouchesEnd(int id, float x, float y);

	public static native void nativeTouchesCancel(int[] ids, float[] x, float[] y);

	public static native void nativeTouchesMove(int[] ids, float[] x, float[] y);
}
