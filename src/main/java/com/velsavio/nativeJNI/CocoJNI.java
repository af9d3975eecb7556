/*
 * Declares two static native methods whose bodies live in native code.
 */
package com.velsavio.nativeJNI;

public class CocoJNI
{
	public static native void MsetIsRetina(int isRetina);

	public static native void Mrun();
}
