/*
 * What MCNotificationCompatManager records of a notification it builds: the game's arguments, the
 * actions mirrored from the Android builder, and the earlier notifications of its stacking group.
 */
package com.velsavio.notifications;

import android.net.Uri;

import java.util.List;

public class VelsavioNotification
{
    public int id;
    public String group;
    public String channelId;
    public String contentTitle;
    public String contentText;
    public int smallIcon;
    public String bigContentTitle;
    public String summaryText;
    public long when;
    public boolean autoCancel;
    public int priority;
    public String payload;
    public List<Action> actions;
    public List<VelsavioNotification> grouped;
    public Uri soundUri;

    public static class Action
    {
        public int icon;
        public String title;
    }

}
