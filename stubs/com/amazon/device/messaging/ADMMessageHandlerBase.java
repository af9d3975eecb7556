/*
 * Stand-in for the ADM handler service (part of the Amazon Device Messaging stand-in): it turns
 * each intent it is started with into the matching callback.
 */
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {
    public ADMMessageHandlerBase(String className) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Callbacks run here on the main thread, unlike ADM's handler, an IntentService that runs
        // them on a worker thread.
        if (intent != null && ADM.RECEIVE.equals(intent.getAction()))
            onMessage(intent);
        else if (intent != null && ADM.REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra("error"))
                onRegistrationError(intent.getStringExtra("error"));
            else if (intent.hasExtra("unregistered"))
                onUnregistered(intent.getStringExtra("unregistered"));
            else
                onRegistered(intent.getStringExtra("registration_id"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onUnregistered(String registrationId);
}
