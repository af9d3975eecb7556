/*
 * Hooks the default accelerometer into the activity's lifecycle as a single shared listener. init
 * must run first: it fetches the sensor manager, the sensor and the current display rotation, then
 * adds the instance to the activity's listeners. Registration with the sensor manager happens only
 * while the listener is enabled, and is dropped on pause. On resume it waits for window focus, so
 * a resume that comes before focus is held until onWindowFocusChanged reports it.
 */
package com.velsavio.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.VelsavioAndroidActivity;

public class MCAccelerometer extends AbstractActivityListener
		implements SensorEventListener {

	private static MCAccelerometer instance = new MCAccelerometer();
    private static SensorManager mSensorManager;
    private static Sensor mAccelerometer;

    private static int mRotation = Surface.ROTATION_0;
    private static Display display = null;

    private static boolean isEnabled = false;
    private static boolean isRegistered = false;
    private static boolean mHasWindowFocus = false;
    /**
     * Set when onResume runs without window focus, so the register call is put off until focus
     * arrives.
     */
    private static boolean mResumeOnFocus = false;

    private MCAccelerometer() {
    	super();
    }

	public static void init(VelsavioAndroidActivity activity) {

		mRotation = Surface.ROTATION_90;
		// grab sensor manager and the default accelerometer
		mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		
		//Accelerometer for rotation
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		
		// If getDefaultDisplay or getRotation is missing at runtime, the NoSuchMethodError is
		// caught and mRotation keeps ROTATION_90.
		try
        {
            display = windowManager.getDefaultDisplay();
            mRotation = display.getRotation();
        } catch (NoSuchMethodError e)
        {
            e.printStackTrace();
        }
		
		activity.addListener(instance);
	}

	private void register() {
		// Both flags must agree: a disabled listener is never registered, even on resume, and the
		// isRegistered guard keeps repeated calls from registering twice.
		if(!isRegistered && isEnabled) {
			isRegistered = true;
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public static void setEnabled(boolean enabled) {
		// The flag is stored before acting, so a later onResume or focus change honours it.
		isEnabled = enabled;
		if(enabled) {
			instance.register();
		} else {
			instance.unregister();
		}
	}

	private void unregister() {
		if(isRegistered) {
			isRegistered = false;
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onPause() {
		unregister();
	}

	@Override
	public void onResume() {
		// Registers right away only when focus is already held; otherwise it defers.
		if(mHasWindowFocus) {
			mResumeOnFocus = false;
			register();
		} else {
			mResumeOnFocus = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		mHasWindowFocus = hasFocus;
		if(mHasWindowFocus && mResumeOnFocus) {
			mResumeOnFocus = false;
			register();
		}
	}

}
