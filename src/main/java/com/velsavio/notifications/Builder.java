/*
 * The game's hook over every notification that MCNotificationCompatManager builds: it gets the
 * compat builder and the record filled from the game's arguments, and may change the builder
 * before it is built. The game installs one through MCNotification.setBuilder.
 */
package com.velsavio.notifications;

import androidx.core.app.NotificationCompat;

public interface Builder
{
    void build(NotificationCompat.Builder builder, VelsavioNotification notification);
}
