/*
 * Schedules the game's local notifications as alarms and posts each one when its alarm fires.
 * Every scheduled notification is kept, as JSON under its id, in the Local_Notifications
 * preferences until it fires or is cancelled, so that a reboot, which drops all alarms, can arm
 * them again. A posted notification opens the app with its payload as the localNotification extra.
 */
package com.velsavio.notifications.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velsavio.notifications.MCNotificationCompatManager;
import com.velsavio.notifications.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationBootReceiver extends BroadcastReceiver
{
    private static final String TAG = "mcnotifications (" + "LocalNotificationBootReceiver" + ")";
    private static final String FIRE_ACTION = "velsavio.intent.action.LOCAL_NOTIFICATION";
    private static final String NOTIFICATION_ID = "NotificationId";

    private static SharedPreferences alarms(Context context)
    {
        return context.getSharedPreferences("Local_Notifications", Context.MODE_PRIVATE);
    }

    private static PendingIntent alarmIntent(Context context, int id)
    {
        Intent intent = new Intent(context, LocalNotificationBootReceiver.class);
        intent.setAction(FIRE_ACTION);
        intent.putExtra(NOTIFICATION_ID, id);
        return PendingIntent.getBroadcast(context, id, intent, Utils.getIntentFlags());
    }

    private static void arm(Context context, JSONObject alarm) throws JSONException
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getLong("when"), alarmIntent(context, alarm.getInt("id")));
    }

    /**
     * The call carries no time of its own: subText, which the built notification has no place
     * for, gives the delay in seconds, and a subText that is no number fires at once. A second
     * call with the same id replaces the first.
     */
    public static void setupAlarm(Context context, int id, String group, String channelId, String message, int icon, String notescroll, String title, String summaryInfoOrTicker, String payload, String subText, int priority, String sound)
    {
        long delay = 0;
        try
        {
            delay = Math.round(Double.parseDouble(subText) * 1000);
        }
        catch (NumberFormatException | NullPointerException e)
        {
            Log.w(TAG, "No delay in \"" + subText + "\", the notification fires at once");
        }

        try
        {
            JSONObject alarm = new JSONObject().put("id", id).put("group", group).put("channelId", channelId)
                    .put("message", message).put("icon", icon).put("notescroll", notescroll).put("title", title)
                    .put("summary", summaryInfoOrTicker).put("payload", payload).put("priority", priority)
                    .put("sound", sound).put("when", System.currentTimeMillis() + delay);
            alarms(context).edit().putString(String.valueOf(id), alarm.toString()).apply();
            arm(context, alarm);
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void removeAlarm(Context context, int id)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, id));
        alarms(context).edit().remove(String.valueOf(id)).apply();
    }

    public static void removeAllAlarms(Context context)
    {
        for (String id : alarms(context).getAll().keySet())
            removeAlarm(context, Integer.parseInt(id));
    }

    /**
     * After a boot every stored alarm is armed again; one whose time has passed fires at once.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            {
                for (Object alarm : alarms(context).getAll().values())
                    arm(context, new JSONObject((String) alarm));
            }
            else if (FIRE_ACTION.equals(intent.getAction()))
            {
                int id = intent.getIntExtra(NOTIFICATION_ID, 0);
                String stored = alarms(context).getString(String.valueOf(id), null);
                // A cancelled alarm has no entry left.
                if (stored == null)
                    return;
                alarms(context).edit().remove(String.valueOf(id)).apply();
                post(context, new JSONObject(stored));
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private static void post(Context context, JSONObject alarm) throws JSONException
    {
        int id = alarm.getInt("id");
        String payload = alarm.optString("payload", null);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("localNotification", payload);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, launchIntent, Utils.getIntentFlags());

        Notification notification = MCNotificationCompatManager.createNotification(context, id, alarm.getString("group"),
                alarm.optString("channelId", null), alarm.getString("message"), alarm.getString("notescroll"), alarm.getInt("icon"),
                alarm.getString("title"), alarm.optString("summary", null), alarm.getLong("when"), pendingIntent, true,
                alarm.getInt("priority"), null, true, payload, alarm.optString("sound", null));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
