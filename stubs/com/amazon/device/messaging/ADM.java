/*
 * Stand-in for Amazon Device Messaging, a push service that is not rebuilt here. Registering makes
 * an id on this device, keeps it in the app's preferences and broadcasts it to the app's ADM
 * receiver, as the service does; nothing reaches the network.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {
    public static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getRegistrationId() {
        return context.getSharedPreferences("adm", Context.MODE_PRIVATE).getString("registration_id", null);
    }

    public void startRegister() {
        String id = "amzn1.adm-registration." + UUID.randomUUID();
        context.getSharedPreferences("adm", Context.MODE_PRIVATE).edit().putString("registration_id", id).apply();
        Intent intent = new Intent(REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("registration_id", id);
        context.sendBroadcast(intent);
    }
}
