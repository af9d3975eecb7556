/*
 * Handles Firebase Cloud Messaging by parsing a JSON payload carried in one data entry; for
 * game_message types it builds a status-bar notification, which can be grouped and given action
 * buttons. Grouping, the big title, the summary, the priority and the actions come from
 * NOTIFICATION_STACKING_INFO in the GAME_INFO preferences, looked up by the type field of the
 * payload's user_dict. onMessageReceived assembles these values and calls showNotification, which
 * picks a random ID and sets up the launch intent, and then signals the payload to MCNotification.
 * Sender IDs are kept in a static array and are also stored colon-joined in the Push_Notifications
 * preferences, so getSenderIds can restore them.
 */
package com.velsavio.notifications.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velsavio.framework.Velsavio;
import com.velsavio.notifications.MCNotification;
import com.velsavio.notifications.MCNotificationCompatManager;
import com.velsavio.notifications.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCFCMIntentService extends FirebaseMessagingService {

	@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
	private static final String TAG = "mcnotifications (" + MCFCMIntentService.class.getSimpleName() + ")";

	/**
	 * Stores the IDs in the static field, then saves them joined by colons; for example {"111",
	 * "222"} becomes "111:222". A null or empty array is kept in memory, but nothing is written,
	 * so a list stored earlier survives. The preferences are reached through the activity returned
	 * by getActivity.
	 */
	public static void setSenderIds(String[] ids) {
		senderIds = ids;

		if((senderIds == null) || (senderIds.length == 0))
			return;

		final StringBuilder sb = new StringBuilder(64);

		sb.append(senderIds[0]);

		for(int i = 1; i < senderIds.length; ++i)
		{
			sb.append(':');
			sb.append(senderIds[i]);
		}

		Activity activity = Velsavio.getActivity();
		SharedPreferences preferences = activity.getSharedPreferences("Push_Notifications", 0);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("SenderIds", sb.toString());
		editor.apply();
	}
	public static String[] senderIds;

	/**
	 * Returns the in-memory IDs and reloads them from preferences, split on colons, when they are
	 * absent. If nothing was ever stored, splitting the empty default yields a one-element array
	 * holding an empty string, not an empty array.
	 */
	protected String[] getSenderIds(Context context)
	{
		if((senderIds == null) || (senderIds.length == 0))
		{
			String prefSenderIds = context.getSharedPreferences("Push_Notifications", 0).getString("SenderIds", "");

			senderIds = prefSenderIds.split(":");
		}

		return senderIds;
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		remoteMessage.getFrom();
		Map<String, String> dataMap = remoteMessage.getData();

		// Only messages whose data map carries the expected JSON entry are handled; all others are
		// logged and ignored.
		if (!dataMap.containsKey("velsavio")) {
			Log.w(TAG, "\"velsavio\" not found in the remote message");
			return;
		}

		if (!(dataMap.get("velsavio") instanceof String)) {
			Log.w(TAG, "\"velsavio\" is not a string in the remote message");
			return;
		}

		try {
			JSONObject data = new JSONObject(dataMap.get("velsavio"));

			// getString throws JSONException when the type, or later the title or message, is
			// missing; the catch at the end logs it, and nothing is shown.
			String message_type = data.getString("mc_message_type");
			String msg_channel = data.optString("mc_message_channel", "");

			if (message_type.contentEquals("game_message")) {
				String title = data.getString("title");
				String body = data.getString("message");
				JSONObject userDict = new JSONObject();
				// Starts as the user_dict type and becomes the stacking entry's stackGroupID when
				// one matches; it is what showNotification receives as the stack group.
				String stackKey = "";
				String stackGroup = null;
				String bigContentTitle = title;
				String summary = "";
				int priority = 0;
				ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
				String sound = null;

				if (data.has("user_dict")) {
					JSONObject userData = data.getJSONObject("user_dict");
					if (userData.has("type"))
						stackKey = userData.getString("type");

					userDict.put("user_dict", userData);
					userDict.put("platform", "googleplay");
					// This serialized wrapper is taken before any action choice is added and
					// becomes the pushNotification extra of the main tap intent. It stays null
					// when there is no user_dict, and then no extra is attached.
					stackGroup= userDict.toString();
					if (userData.has("sound"))
						sound = userData.getString("sound");
				}

				SharedPreferences sharedPref = getSharedPreferences("GAME_INFO", 0);
				String jSonStackInfo = sharedPref.getString("NOTIFICATION_STACKING_INFO", "");

				JSONObject notificationInfo = null;

				if(!jSonStackInfo.isEmpty()) {
					notificationInfo = new JSONObject(jSonStackInfo);
				}

				// Entries are keyed by notification type; an entry that exists but has no
				// bigContentTitle clears the default, which is the title.
				if(notificationInfo != null &&  notificationInfo.has(stackKey)) {
					JSONObject singlenotificationInfo = notificationInfo.getJSONObject(stackKey);

					// Required: getString throws when a matching entry has no stackGroupID.
					stackKey = singlenotificationInfo.getString("stackGroupID");

					if(singlenotificationInfo.has("bigContentTitle"))
						bigContentTitle = singlenotificationInfo.getString("bigContentTitle");
					else
						bigContentTitle = "";

					if(singlenotificationInfo.has("summaryText"))
						summary = singlenotificationInfo.getString("summaryText");

					if(singlenotificationInfo.has("priority"))
						priority = singlenotificationInfo.getInt("priority");


					if(singlenotificationInfo.has("notificationActions"))
					{
						// The action list is an array nested under the same key inside the
						// notificationActions object.
						JSONObject notificationActions = singlenotificationInfo.getJSONObject("notificationActions");

						JSONArray actionsArray = notificationActions.getJSONArray("notificationActions");

						for(int actionCounter = 0; actionCounter < actionsArray.length(); actionCounter++)
						{
							JSONObject actionObject = (JSONObject) actionsArray.get(actionCounter);

							String actionTitle = "";
							int imageID = 0;

							if(actionObject.has("title"))
								actionTitle = actionObject.getString("title");

							String intentString = "";

							if(actionObject.has("actionName"))
								intentString = actionObject.getString("actionName");

							// Overwritten for each action and serialized within the same
							// iteration, so each button's intent carries its own choice.
							userDict.put("choice",intentString);

							Context context = this;

							PackageManager packageManager = context.getPackageManager();
							String package_name = context.getPackageName();
							Intent launch_intent = packageManager.getLaunchIntentForPackage(package_name);
							launch_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// All buttons share one request code, so distinct action strings keep
							// their intents from matching; for stackGroupID "12" with the actions
							// accept and decline, both use request code 12, with actions ending in
							// accept and decline.
							launch_intent.setAction("com.velsavio."+intentString);

							PendingIntent launch_pending_intent = null;

							if (stackGroup != null)
								launch_intent.putExtra("pushNotification", userDict.toString());

							// stackKey must be a decimal integer string here; otherwise parseInt
							// throws NumberFormatException, which the JSONException handler does
							// not catch.
							launch_pending_intent = PendingIntent.getActivity(this, Integer.parseInt(stackKey), launch_intent, Utils.getIntentFlags());

							// getIdentifier returns 0 when no drawable has that name, which is the
							// same as giving no icon.
							if(actionObject.has("imageName"))
								imageID = context.getResources().getIdentifier(actionObject.getString("imageName"), "drawable", context.getPackageName());

							actions.add(new NotificationCompat.Action(imageID, actionTitle, launch_pending_intent));
						}
					}
				}


				showNotification(this, stackKey, msg_channel, title, body, stackGroup, bigContentTitle, summary, priority, actions, sound);

				// Runs after showNotification returns, including when it returned early because
				// notifications are disabled, so the payload is signalled either way.
				MCNotification.signalReceivedPushNotification(data.toString());
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onSendError(String msgId, Exception exception) {
		Log.e(TAG, "onSendError in message " + msgId, exception);
	}

	public void showNotification(Context context, String stackGroupID, String msg_channel, String title, String body, String userDict, String bigContentTitle,
								 String summaryText, int priority, List<NotificationCompat.Action> actions, String sound) {

		if (!MCNotification.isPushNotificationsEnabled(context))
			return;

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon_id = context.getResources().getIdentifier("icon_notification", "drawable", context.getPackageName());

		String package_name = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		Intent launch_intent = pm.getLaunchIntentForPackage(package_name);
		launch_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Using the title in the action makes tap intents with different titles differ as Intents.
		launch_intent.setAction("com.velsavio."+title);

		if (userDict != null)
			launch_intent.putExtra("pushNotification", userDict);

		Random rand = new Random();
		int randomID = rand.nextInt();
		// Forces the random value to zero or below; for example 12345 becomes -12345. It serves as
		// both the request code and the notification's ID, so each call gets its own
		// PendingIntent.
		int ms_id = Math.abs(randomID)*-1;

		PendingIntent launch_pending_intent = PendingIntent.getActivity(this, ms_id, launch_intent, Utils.getIntentFlags());

		Notification notification  = MCNotificationCompatManager.createNotification(context, ms_id, stackGroupID, msg_channel, title, body,
				icon_id, bigContentTitle, summaryText, System.currentTimeMillis(), launch_pending_intent, true, priority, actions, userDict, sound);

		// Lights are added on top of whatever defaults createNotification set.
		notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;

		Log.i(TAG, "Notification with ID = " + ms_id + " Title = " + title + " Message = " + body + " created");

		// stackable notifications share one ID per stack group
		if (MCNotificationCompatManager.isNotificationStackable(stackGroupID))
			ms_id = stackGroupID.hashCode();

		// Non-stackable messages keep the random negative ID and so appear as separate
		// notifications; the PendingIntent keeps the random request code in both cases.
		nm.notify(ms_id, notification);
		// areNotificationsEnabled exists only from API 24, so this check guards the log.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			Log.d(TAG, "areNotificationsEnabled = " + nm.areNotificationsEnabled());
		Log.i(TAG, "Notification with ID = " + ms_id + " displayed");

	}
}
