/*
 * Helpers shared by the notification classes.
 */
package com.velsavio.notifications;

import android.app.PendingIntent;
import android.os.Build;

public class Utils
{
    /**
     * Flags for the notifications' pending intents: a newer intent updates the extras of a
     * matching one, and from Android 6 on the intent is immutable, as Android 12 requires.
     */
    public static int getIntentFlags()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
