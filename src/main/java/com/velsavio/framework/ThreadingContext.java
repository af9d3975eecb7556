/*
 * Thread targets that Velsavio.queueEvent takes with each task.
 */
package com.velsavio.framework;

public enum ThreadingContext
{
	GlThread,
	Main,
	UiThread,
	AndroidUi
}
