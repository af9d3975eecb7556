/*
 * Connects Android notification services to native game code through static state. init stores the
 * activity, registers lifecycle callbacks, and buffers any notification payload carried by the
 * launch intent. Payloads from launch or later intents sit in two static strings until the next
 * resume queues them to native code on the main thread. A push that arrives while the activity is
 * started is forwarded straight away instead. FCM tokens reach callers through a one-shot latch
 * that blocks until the first successful fetch, and ADM registration is attempted separately.
 * Several methods dereference the stored activity, so init must run first.
 */
package com.velsavio.notifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.notifications.adm.MCADMIntentService;
import com.velsavio.notifications.local.LocalNotificationBootReceiver;

import java.util.concurrent.CountDownLatch;

public class MCNotification extends AbstractActivityListener
{
    private static final String TAG = "mcnotifications (" + "MCNotification" + ")";

    /**
     * Set by init from Velsavio.getActivity() and null until then, which
     * signalReceivedPushNotification uses as its test for not yet initialised.
     */
    private static Activity activity = null;
    private static boolean supportsGCM = false;
    /**
     * Becomes true only after registerADM has constructed an ADM client; until then
     * getADMRegistrationID answers with an empty string.
     */
    private static boolean supportsADM = false;

    /**
     * True between the activity's onStart and onStop, kept in step by the listener registered in
     * init; pushes received outside that window are not forwarded.
     */
    private static boolean isActive = false;
    /**
     * Intent payloads held until signalNotifications delivers and clears them on the main thread;
     * a newer intent overwrites an undelivered payload of the same kind.
     */
    private static String localNotificationData = null;
    private static String pushNotificationData = null;

    /**
     * One-shot latch opened by the first successful FCM token fetch; it is never recreated, so
     * later awaits return at once with whatever token is stored.
     */
    private static CountDownLatch registrationGate = new CountDownLatch(1);
    /**
     * Empty until the FCM completion listener stores a token; each successful fetch replaces it.
     */
    private static String registrationToken = "";

    /**
     * Game-supplied hook installed through setBuilder; MCNotificationCompatManager passes every
     * notification it creates through it before building.
     */
    static Builder builder;

    /**
     * Asks NotificationManagerCompat whether system settings let this app post notifications.
     */
    static private boolean appHasNotificationsEnabled()
    {
        if (activity != null)
        {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
            return notificationManagerCompat.areNotificationsEnabled();
        }

        // cannot check, let's assume it's on
        return true;
    }

    /**
     * Cancels every scheduled local alarm and drops all stacking groups and unstackable markers
     * held by MCNotificationCompatManager.
     */
    static public void cancelAllCustomNotifications()
    {
        LocalNotificationBootReceiver.removeAllAlarms(activity);
        MCNotificationCompatManager.reset();
    }

    /**
     * Cancels the scheduled alarm for this id, then asks the compat manager to drop its record of
     * it.
     */
    static public void cancelCustomNotification(int notificationId)
    {
        LocalNotificationBootReceiver.removeAlarm(activity, notificationId);
        MCNotificationCompatManager.removeNotification(notificationId);
    }

    /**
     * Maps the game's 0..4 importance scale onto NotificationManager levels, for example 4 to
     * IMPORTANCE_HIGH and 0 to IMPORTANCE_NONE.
     */
    static public void createChannel(String channelId, String channelName, int channelImportance)
    {
        // Notification channels exist only from Android O, so older versions skip the whole call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            switch (channelImportance)
            {
                case 4:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                case 3:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case 2:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;
                case 1:
                    importance = NotificationManager.IMPORTANCE_MIN;
                    break;
                case 0:
                    importance = NotificationManager.IMPORTANCE_NONE;
                    break;
                // Out-of-range values such as 5 or -1 are logged and keep the IMPORTANCE_DEFAULT
                // assigned above.
                default:
                    Log.e(TAG, String.format("Invalid importance value: %d", channelImportance));
                    break;
            }
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Schedules rather than shows: every argument is handed to
     * LocalNotificationBootReceiver.setupAlarm, keyed by id.
     */
    static public void createCustomNotification(int id, String group, String channelId, String message, int icon, String notescroll, String title, String summaryInfoOrTicker, String payload, String subText, int priority, String sound)
    {
        LocalNotificationBootReceiver.setupAlarm(activity, id, group, channelId, message, icon, notescroll, title, summaryInfoOrTicker, payload, subText, priority, sound);
    }

    /**
     * Returns an empty string unless registerADM got far enough to construct the ADM client;
     * otherwise returns the id held by MCADMIntentService.
     */
    static public String getADMRegistrationID()
    {
        if (supportsADM)
        {
            return MCADMIntentService.getRegistrationID();
        }
        else
        {
            return "";
        }
    }

    /**
     * Blocks the calling thread until registerFCM's listener opens the gate, so a call on the main
     * thread freezes it until a token arrives or the fetch fails.
     */
    static public String getRegistrationToken()
    {
        Log.d(TAG, "getRegistrationToken()");

        try
        {
            Log.d(TAG, "Waiting for the gate to open!");
            registrationGate.await();
            Log.d(TAG, "Gate opened");
        }
        catch (Exception e)
        {
            // On interruption the wait is abandoned and the current token is returned, which may
            // still be the empty initial value.
            Log.e(TAG, "Interrupted while waiting for the registration ID: " + e.getMessage(), e);
        }

        return registrationToken;
    }

    /**
     * Runs the blocking wait on a new background thread, then switches to the main thread to pass
     * the token and the opaque native callback handle back to native code.
     */
    static public void getRegistrationTokenAsync(final long callback)
    {
        Log.d(TAG, String.format("getRegistrationTokenAsync(%x)", callback));

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                final String token = getRegistrationToken();
                Log.d(TAG, String.format("Got token, calling callback on the main thread"));
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d(TAG, String.format("Calling callback"));
                        gotRegistrationToken(token, callback);
                        Log.d(TAG, String.format("Callback returned"));
                    }
                });
            }
        };
        // Each call starts its own thread, and all of them wait on the same latch.
        new Thread(runnable).start();
    }

    static private native void gotRegistrationToken(String token, long callback);

    /**
     * The listener buffers payloads from later intents, flushes them on every resume and tracks
     * visibility through onStart and onStop.
     */
    static public void init(Intent launchIntent)
    {
        activity = Velsavio.getActivity();

        Velsavio.addListener(new AbstractActivityListener()
        {
            @Override
            public void onNewIntent(Intent intent)
            {
                MCNotification.processNotification(intent);
            }

            @Override
            public void onResume()
            {
                MCNotification.signalNotifications();
            }

            @Override
            public void onStart()
            {
                isActive = true;
            }

            @Override
            public void onStop()
            {
                isActive = false;
            }
        });

        // The launch intent is parsed before the flush is queued, so its payload is delivered by
        // that flush.
        processNotification(launchIntent);
        signalNotifications();
    }

    /**
     * Reads the opt-out flag written by setPushNotifications; a missing key counts as enabled
     * because the default is 1.
     */
    static public boolean isPushNotificationsEnabled(Context context)
    {

        SharedPreferences prefs = context.getSharedPreferences("Push_Notifications", Activity.MODE_PRIVATE);
        return prefs.getInt("Enabled", 1) != 0;
    }

    /**
     * Checks whether any activity resolves the app-details settings screen for this package,
     * without launching it.
     */
    static private boolean mayRedirectToSettings()
    {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        ActivityInfo activityInfo = intent.resolveActivityInfo(activity.getPackageManager(), 0);
        return activityInfo != null;
    }

    /**
     * wasLaunch is true for payloads buffered from intents and false for pushes forwarded while
     * the game is in the foreground.
     */
    static private native void onReceivedLocalNotification(String userData, boolean wasLaunch);

    static private native void onReceivedPushNotification(String userData, boolean wasLaunch);

    /**
     * Stores the game's stacking string under GAME_INFO / NOTIFICATION_STACKING_INFO; apply writes
     * asynchronously, and failures, including a call before init, are logged rather than thrown.
     */
    static public void prepareNotificationStackingInfo(String stackingInfo)
    {
        try
        {
            SharedPreferences database = activity.getSharedPreferences("GAME_INFO", Activity.MODE_PRIVATE);
            SharedPreferences.Editor databaseEditor = database.edit();
            databaseEditor.putString("NOTIFICATION_STACKING_INFO", stackingInfo);
            databaseEditor.apply();
        }
        catch (Exception e)
        {
            Log.i(TAG, "prepareNotificationStackingInfo - Failed to set user defaults for value " + stackingInfo);
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Copies the localNotification and pushNotification extras into the pending fields; an absent
     * extra leaves any earlier undelivered payload in place.
     */
    static private void processNotification(Intent intent)
    {
        if (intent != null && intent.getExtras() != null)
        {
            Bundle extras = intent.getExtras();
            String localNotificationData = extras.getString("localNotification");
            if (localNotificationData != null)
                MCNotification.localNotificationData = localNotificationData;

            String pushNotificationData = extras.getString("pushNotification");
            if (pushNotificationData != null)
                MCNotification.pushNotificationData = pushNotificationData;
        }
    }

    /**
     * Opens the system app-details screen for this package; returns false when no activity can
     * handle it.
     */
    static private boolean redirectToSettings()
    {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try
        {
            activity.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException anfe)
        {
            Log.i(TAG, "Activity not found, could not redirect to settings.");
            Log.e(TAG, anfe.getMessage(), anfe);
            return false;
        }
    }

    /**
     * Class.forName throws when the ADM library is absent at runtime, so the catch logs and
     * supportsADM stays false.
     */
    static public void registerADM()
    {
        try
        {
            Class.forName("com.amazon.device.messaging.ADM");

            ADM adm = new ADM(activity);
            // Set before the id is read, so getADMRegistrationID consults the service even while
            // registration is still pending.
            supportsADM = true;

            final String registrationId = adm.getRegistrationId();
            if (registrationId == null)
            {
                //ADM supported, but no registration ID was found. Startup registration
                adm.startRegister();
            }
            else
            {
                //Already registered, keep the registration ID
                MCADMIntentService.setRegistrationID(registrationId);
            }

            Log.i(TAG, "ADM Supported");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in registerADM: " + e.getMessage(), e);
        }
    }

    /**
     * Initialises Firebase and fetches the token asynchronously; a failed fetch opens the gate
     * too, leaving the token as it was.
     */
    static public void registerFCM()
    {
        try
        {
            FirebaseApp.initializeApp(activity.getApplicationContext());
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
            {
                @Override
                public void onComplete(Task<String> task)
                {
                    if (!task.isSuccessful())
                    {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        // Waiters are let through with the token that there is.
                        registrationGate.countDown();
                        return;
                    }

                    // Get new FCM registration token
                    registrationToken = task.getResult();
                    // Counted down only after the token is stored, so a woken waiter reads the new
                    // value.
                    registrationGate.countDown();
                    Log.i(TAG, "Registration token is " + registrationToken);
                }
            });

        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in registerFCM: " + e.getMessage(), e);
        }
    }

    @Deprecated
    static public void registerGCM(String[] senderIDs)
    {
        // GCM is deprecated, forwards to FCM.
        registerFCM();
    }

    static public void setBuilder(Builder builder)
    {
        MCNotification.builder = builder;
    }

    /**
     * Disabling also cancels every notification this app currently shows; the flag is stored as 1
     * or 0 and read back by isPushNotificationsEnabled.
     */
    static public void setPushNotifications(boolean enable)
    {
        // Cancel any pending notifications in the notification tray when we disable them
        if (!enable)
        {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }

        SharedPreferences prefs = Velsavio.getActivity().getSharedPreferences("Push_Notifications", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("Enabled", (enable == true ? 1 : 0));
        editor.apply();
    }

    /**
     * Each pending payload is sent once with wasLaunch true and then cleared, so a second resume
     * does not resend it.
     */
    static private void signalNotifications()
    {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
        {
            @Override
            public void run()
            {
                if (localNotificationData != null)
                {
                    onReceivedLocalNotification(localNotificationData, true);
                    localNotificationData = null;
                }

                if (pushNotificationData != null)
                {
                    onReceivedPushNotification(pushNotificationData, true);
                    pushNotificationData = null;
                }
            }
        });
    }

    static public void signalReceivedPushNotification(final String notificationJSON)
    {
        //Nothing to signal before init
        if (activity == null)
        {
            return;
        }

        //Signal the game only when in front!
        if (!isActive)
        {
            return;
        }

        // Runs on the main thread; clearing pushNotificationData there also discards any buffered
        // intent payload that was not yet flushed.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable()
        {
            @Override
            public void run()
            {
                onReceivedPushNotification(notificationJSON, false);
                pushNotificationData = null;
            }
        });

        // Runs immediately on the caller's thread, so scheduled local alarms and stacking groups
        // are gone before the queued delivery runs.
        cancelAllCustomNotifications();
    }
}
