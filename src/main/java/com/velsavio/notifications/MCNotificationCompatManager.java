/*
 * Keeps in-memory stacking state for notifications and builds each Android notification from the
 * game's arguments. createNotification resolves an optional raw sound resource and records the
 * notification in a table keyed by group name, except when the group is marked unstackable and
 * already has entries. It then attaches actions and, for local notifications, a delete intent, and
 * lets the game's registered Builder adjust the result before building. The delete intent comes
 * back to this class as a broadcast receiver, which drops that whole group from the table. All
 * state is static, shared by every caller and lost when the process ends.
 */
package com.velsavio.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MCNotificationCompatManager extends BroadcastReceiver
{
    private static final String TAG = "mcnotifications (" + "MCNotificationCompatManager" + ")";

    /**
     * Maps a group name to the notifications posted under it; Hashtable rejects null keys, so a
     * null group makes containsKey throw.
     */
    static Hashtable<String, List<VelsavioNotification>> mNotificationTable = new Hashtable<String, List<VelsavioNotification>>();
    /**
     * Groups whose notifications are not stacked; addUnstackableGroup keeps it free of duplicates.
     */
    static ArrayList<String> mUnstackableNotifications = new ArrayList<String>();

    /**
     * Appends to the group's list, creating the list on first use; when the list already existed,
     * put stores the same object back.
     */
    static public void addNotification(VelsavioNotification notification)
    {
        List<VelsavioNotification> groupedNotifications = null;
        if (!mNotificationTable.containsKey(notification.group))
        {
            groupedNotifications = new ArrayList<VelsavioNotification>();
        }
        else
        {
            groupedNotifications = mNotificationTable.get(notification.group);
        }
        groupedNotifications.add(notification);
        mNotificationTable.put(notification.group, groupedNotifications);
    }

    static public void addUnstackableGroup(String groupId)
    {
        if (mUnstackableNotifications.contains(groupId))
            return;

        mUnstackableNotifications.add(groupId);
    }

    static public void clearUnstackableGroup()
    {
        mUnstackableNotifications.clear();
    }

    /**
     * Overload for non-local notifications, so no delete intent is attached.
     */
    static public android.app.Notification createNotification(Context context, int id, String group, String channelId, String message, String notescroll, int icon, String title, String summary, long when, PendingIntent pendingIntent, boolean isAutoCancel, int priority, List<NotificationCompat.Action> actions, String payload, String sound)
    {
        return createNotification(context, id, group, channelId, message, notescroll, icon, title, summary, when, pendingIntent, isAutoCancel, priority, actions, false, payload, sound);
    }

    static public android.app.Notification createNotification(Context context, int id, String group, String channelId, String message, String notescroll, int icon, String title, String summary, long when, PendingIntent pendingIntent, boolean isAutoCancel, int priority, List<NotificationCompat.Action> actions, boolean isLocal, String payload, String sound)
    {
        Uri soundUri = null;
        // Starts from all system defaults with no explicit URI; only a custom sound that resolves
        // to a resource changes these.
        int soundDefaultFlag = Notification.DEFAULT_ALL;
        if (sound == null)
        {
            Log.i(TAG, "Sound not specified, using default sound");
        }
        else if (sound.equals("default"))
        {
            Log.i(TAG, "Sound was set to \"default\", using default sound");
        }
        else
        {
            // remove the extension if present
            int dotIndex = sound.lastIndexOf('.');
            // For example "chime.ogg" becomes "chime", because raw resources are looked up by name
            // without an extension.
            if (dotIndex != -1)
            {
                sound = sound.substring(0, dotIndex);
            }

            int soundResourceId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            // getIdentifier returns 0 when no raw resource has that name, and the defaults then
            // stay in place.
            if (soundResourceId == 0)
            {
                Log.w(TAG, "Sound " + sound + " does not exist in \"raw\", using default sound");
            }
            else
            {
                // all defaults except the sound
                soundDefaultFlag = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
                StringBuilder soundString = new StringBuilder(128);
                soundString.append(ContentResolver.SCHEME_ANDROID_RESOURCE).append(File.pathSeparator).append(File.separator).append(File.separator).append(context.getPackageName()).append(File.separator).append("raw").append(File.separator).append(sound);
                soundUri = Uri.parse(soundString.toString());

                Log.i(TAG, "Using custom sound, URI is " + soundString);
            }
        }

        notescroll = notescroll.replace("%%", "%");
        message = message.replace("%%", "%");

        //Fill info to the interface
        VelsavioNotification mcnotification = new VelsavioNotification();
        mcnotification.id = id;
        mcnotification.group = group;
        mcnotification.channelId = channelId;
        // The message argument becomes the content title and notescroll becomes the content text.
        mcnotification.contentTitle = message;
        mcnotification.contentText = notescroll;
        mcnotification.smallIcon = icon;
        mcnotification.bigContentTitle = null;
        mcnotification.summaryText = null;
        mcnotification.when = when;
        mcnotification.autoCancel = isAutoCancel;
        mcnotification.priority = priority;
        mcnotification.payload = payload;

        mcnotification.actions = new ArrayList<VelsavioNotification.Action>();
        mcnotification.grouped = new ArrayList<VelsavioNotification>();
        mcnotification.soundUri = soundUri;

        Log.i(TAG, "Created notification: " + mcnotification.toString());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setDefaults(soundDefaultFlag)
                .setContentTitle(mcnotification.contentTitle)
                .setContentText(mcnotification.contentText)
                .setSmallIcon(mcnotification.smallIcon)
                .setGroup(mcnotification.group)
                .setWhen(mcnotification.when)
                .setAutoCancel(mcnotification.autoCancel)
                .setPriority(mcnotification.priority);

        if (mcnotification.soundUri != null)
        {
            builder.setSound(mcnotification.soundUri, AudioManager.STREAM_NOTIFICATION);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Channels exist only from Android O; older versions use the priority set above
            // instead.
            builder.setChannelId(mcnotification.channelId);
        }

        // Returns the live list stored in the table, or a new empty list for an unknown group,
        // before this notification is added.
        List<VelsavioNotification> groupedNotifications = MCNotificationCompatManager.getNotificationsOfGroup(mcnotification.group);

        // A stackable group with earlier entries gives the notification the summary and the shared
        // list, then appends it. Because grouped is that same list, the notification ends up
        // inside its own grouped list: two stored entries become three. An unstackable group that
        // already has entries is not recorded at all.
        if (!mUnstackableNotifications.contains(mcnotification.group) && !groupedNotifications.isEmpty())
        {
            mcnotification.summaryText = summary;
            mcnotification.grouped = groupedNotifications;

            MCNotificationCompatManager.addNotification(mcnotification);
        }
        else if (groupedNotifications.isEmpty())
        {
            MCNotificationCompatManager.addNotification(mcnotification);
        }

        // Each action goes onto the Android builder and is mirrored into mcnotification.actions
        // with its icon and title text, so the game's Builder sees them.
        if (actions != null)
        {
            for (int i = 0; i < actions.size(); ++i)
            {
                NotificationCompat.Action action = actions.get(i);
                builder.addAction(action);

                VelsavioNotification.Action mcaction = new VelsavioNotification.Action();
                mcaction.icon = action.getIcon();
                mcaction.title =  action.getTitle().toString();
                mcnotification.actions.add(mcaction);
            }
        }

        builder.setContentIntent(pendingIntent);

        // When a local notification is dismissed, DELETE_NOTIFICATION_ACTION is broadcast with the
        // group name, and onReceive then forgets that group.
        if (isLocal)
        {
            Intent deleteIntent = new Intent(context, MCNotificationCompatManager.class);
            deleteIntent.setAction(DELETE_NOTIFICATION_ACTION);
            deleteIntent.putExtra(GROUP_ID, group);

            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, id, deleteIntent, Utils.getIntentFlags());
            builder.setDeleteIntent(deletePendingIntent);
        }

        try
        {
            // The game's Builder may change the compat builder using the filled record; any
            // exception, including the one thrown when no Builder was set, is logged and the
            // notification is built as configured so far.
            MCNotification.builder.build(builder, mcnotification);
        }
        catch (Exception e)
        {
            // Use whatever we have up to now
            Log.e(TAG, "Exception thrown in the game notification builder, use whatever we have up to now", e);
            Log.e(TAG, e.getMessage(), e);
        }

        return builder.build();
    }

    /**
     * Never returns null: an unknown group yields a new empty list that is not stored in the
     * table.
     */
    public static List<VelsavioNotification> getNotificationsOfGroup(String group)
    {
        List<VelsavioNotification> result;
        if (!mNotificationTable.containsKey(group))
        {
            result = new ArrayList<VelsavioNotification>();
        }
        else
        {
            result = mNotificationTable.get(group);
        }

        return result;
    }

    static public boolean isNotificationStackable(String groupID)
    {
        return !mUnstackableNotifications.contains(groupID);
    }

    static public void removeAllGroups()
    {
        mNotificationTable.clear();
    }

    static public void removeGroup(String group)
    {
        if (!mNotificationTable.containsKey(group))
            return;

        mNotificationTable.remove(group);
    }

    /**
     * Drops the record of the notification with this id from every group, and a group that is
     * left empty.
     */
    static public void removeNotification(int id)
    {
        if (mNotificationTable.isEmpty())
        {
            return;
        }

        for (String group : new ArrayList<String>(mNotificationTable.keySet()))
        {
            List<VelsavioNotification> groupedNotifications = mNotificationTable.get(group);
            for (int i = groupedNotifications.size() - 1; i >= 0; --i)
            {
                if (groupedNotifications.get(i).id == id)
                {
                    groupedNotifications.remove(i);
                }
            }
            if (groupedNotifications.isEmpty())
            {
                mNotificationTable.remove(group);
            }
        }
    }

    static public void removeUnstackableGroup(String groupID)
    {
        if (!mUnstackableNotifications.contains(groupID))
            return;

        mUnstackableNotifications.remove(groupID);
    }

    /**
     * Clears both the unstackable set and the group table;
     * MCNotification.cancelAllCustomNotifications calls this.
     */
    static public void reset()
    {
        clearUnstackableGroup();
        removeAllGroups();
    }

    private static final String DELETE_NOTIFICATION_ACTION = "velsavio.intent.action.DELETE_NOTIFICATION";
    private static final String GROUP_ID = "GroupId";
    /**
     * Handles the delete broadcast set up in createNotification and removes the named group; other
     * actions are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(DELETE_NOTIFICATION_ACTION))
        {
            if (intent.hasExtra(GROUP_ID))
            {
                Bundle extra = intent.getExtras();
                String groupID = extra.getString(GROUP_ID);
                MCNotificationCompatManager.removeGroup(groupID);
            }
        }
    }
}
