/*
 * Activity lifecycle callbacks that VelsavioBaseActivity forwards to every registered listener.
 * Each callback does nothing unless a subclass overrides it.
 */
package com.velsavio.framework;

import android.content.Intent;

public abstract class AbstractActivityListener
{
	public void onStart() {}

	public void onResume() {}

	public void onPause() {}

	public void onStop() {}

	public void onDestroy() {}

	public void onNewIntent(Intent intent) {}

	public void onWindowFocusChanged(boolean hasFocus) {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
