/*
 * Connects the activity lifecycle and device audio properties to native audio code.
 * registerEventCallbacks forwards pause straight to native on the callback's thread, but queues
 * resume onto the ThreadingContext.Main thread through Velsavio.queueEvent. getDeviceSoundInfo
 * reads low-latency support, output sample rate and frames per buffer, the latter two through
 * reflective calls to AudioManager.getProperty built on the two generic helpers, and hands the
 * result to nativeSetAudioDeviceInfo. The helpers log the reflection failures they catch and
 * return null.
 */
package com.velsavio.audio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Support {
    private static final String TAG = Support.class.getSimpleName();

    public static void registerEventCallbacks() {
        Velsavio.addListener(new AbstractActivityListener() {
            @Override
            public void onPause() {
                nativeOnPause();
            }
            @Override
            public void onResume() {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable(){
                    @Override
                    public void run() {
                        nativeOnResume();
                    }
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T getConstantValue(Class clz, String fieldName) {
        try {
            // getDeclaredField only sees fields declared on clz itself, not inherited ones, and
            // passing null to get reads the field statically; an instance field makes get throw,
            // which the final catch handles.
            Field field = clz.getDeclaredField(fieldName);
            return (T) field.get(null);
        } catch (NoSuchFieldException e) {
            Log.e("error", "can not find " + fieldName + " in " + clz.getName());
        } catch (IllegalAccessException e) {
            Log.e("error", fieldName + " is not accessible");
        }catch (IllegalArgumentException e)  {
            Log.e("error", "arguments error when get " + fieldName);
        } catch (Exception e) {
            Log.e("error", "can not get constant" + fieldName);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeInstanceMethod(Object instance, String methodName, Class[] parameterTypes, Object[] parameters) {
        // instance must be non-null: this call would throw before the try, and nothing here
        // catches it.
        Class clz = instance.getClass();
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match exactly.
            Method method = clz.getMethod(methodName, parameterTypes);
            // The cast is unchecked, so a result of the wrong type surfaces as a
            // ClassCastException where the caller assigns it.
            return (T) method.invoke(instance, parameters);
        } catch (NoSuchMethodException e) {
            Log.e("error", "can not find " + methodName + " in " + clz.getName());
        } catch (IllegalAccessException e) {
            Log.e("error", methodName + " is not accessible");
        }catch (IllegalArgumentException e)  {
            Log.e("error", "arguments are error when invoking " + methodName);
        } catch (InvocationTargetException e) {
            Log.e("error", "an exception was thrown by the invoked method when invoking " + methodName);
        }
        return null;
    }


    // Reads the device's low latency support, output sample rate and buffer size and passes them to native code
    public static void getDeviceSoundInfo() {
        final Activity activity = Velsavio.getActivity();

        boolean isSupportLowLatency = activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        Log.d(TAG, "isSupportLowLatency:" + isSupportLowLatency);

        // Defaults used below API 17 and whenever a property fails to parse.
        int nativeOutSampleRate = 44100;
        int nativeOutBufferSize = 192;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager am = (AudioManager) activity
                    .getSystemService(Context.AUDIO_SERVICE);
            // When either helper fails it returns null, and parseInt rejects null with a
            // NumberFormatException, so the defaults stay.
            String sampleRateProperty = invokeInstanceMethod(am, "getProperty",
                    new Class[] { String.class },
                    new Object[] { getConstantValue(AudioManager.class, "PROPERTY_OUTPUT_SAMPLE_RATE") }
            );
            String framesPerBufferProperty = invokeInstanceMethod(am, "getProperty",
                    new Class[] { String.class },
                    new Object[] { getConstantValue(AudioManager.class,
                            "PROPERTY_OUTPUT_FRAMES_PER_BUFFER") }
            );
            try {
                // The sample rate is assigned before the buffer size is parsed, so a failure there
                // keeps the parsed rate: "48000" and null give 48000 and 192.
                nativeOutSampleRate = Integer
                        .parseInt(sampleRateProperty);
                nativeOutBufferSize = Integer
                        .parseInt(framesPerBufferProperty);
            } catch (NumberFormatException e) {
                Log.e(TAG, "parseInt failed", e);
            }
            Log.d(TAG, "sampleRate: " + nativeOutSampleRate
                    + ", framesPerBuffer: " + nativeOutBufferSize);
        } else {
            Log.d(TAG, "android version is lower than 17");
        }
        nativeSetAudioDeviceInfo(isSupportLowLatency, nativeOutSampleRate,
                nativeOutBufferSize);
    }
    
    /**
     * Exposes the running API level.
     */
    public static int getSDKVersion(){
    	return android.os.Build.VERSION.SDK_INT;
    }

    private static native void nativeOnPause();
    private static native void nativeOnResume();
    private static native void nativeSetAudioDeviceInfo(boolean supportsLowLatency,
            int sampleRate, int framesPerBuffer);
}
