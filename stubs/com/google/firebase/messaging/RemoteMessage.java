/*
 * Stand-in for a Firebase push message (part of the Firebase Messaging stand-in): the sender and
 * the data entries of the intent that brought it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet())
            if (!key.equals("from") && extras.get(key) instanceof String)
                data.put(key, extras.getString(key));
        return data;
    }
}
