/*
 * Receives Amazon Device Messaging callbacks and stores the registration ID in a static field that
 * other code can read. It logs registration events and turns incoming messages whose
 * mc_message_type is game_message into a status-bar notification. onMessage copies the remaining
 * extras into a JSON user dictionary through jsonWrap, tags it with platform amazon and passes it
 * to showNotification. showNotification attaches that dictionary to the app's launch intent. Every
 * notification uses one fixed ID, so a new one replaces the one still shown.
 */
package com.velsavio.notifications.adm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.velsavio.notifications.MCNotification;
import com.velsavio.notifications.MCNotificationCompatManager;
import com.velsavio.notifications.Utils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCADMIntentService extends ADMMessageHandlerBase {

	private static final String TAG = "mcnotifications (" + MCADMIntentService.class.getSimpleName() + ")";
	/**
	 * Passed to both createNotification and notify; because the ID never changes, each new message
	 * replaces the previous notification instead of adding another.
	 */
	private static final int NOTIF_ID = 37820;

	/**
	 * Static, so it is shared by every service instance; it stays null until onRegistered runs or
	 * setRegistrationID is called.
	 */
	private static String RegistrationID = null;

	public MCADMIntentService() {
		super(MCADMIntentService.class.getName());
	}

	public MCADMIntentService(String className) {
		super(className);
	}

	public static String getRegistrationID() {
		return RegistrationID;
	}

	public static void setRegistrationID(String registrationID) {
		RegistrationID = registrationID;
	}

	/**
	 * Writes to the private GAME_INFO preferences (mode 0); apply updates the in-memory copy at
	 * once and writes to disk asynchronously.
	 */
	public void SharedPreferences_setInt(String key, int value) {
		SharedPreferences.Editor editor = getSharedPreferences("GAME_INFO", 0).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public void SharedPreferences_setString(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences("GAME_INFO", 0).edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * Converts a Bundle value into something JSONObject.put accepts: JSON types pass through,
	 * collections and arrays become JSONArray, maps become JSONObject, and boxed primitives and
	 * strings are returned as they are. Other java.* types become their toString; for example an
	 * int[] of {1, 2} yields [1,2], and a java.util.Date yields its string form. Anything else, or
	 * any exception while wrapping, gives null, which onMessage treats as a reason to skip that
	 * key.
	 */
	protected Object jsonWrap(Object o) {

		if (o == null) {
			return null;
		}

		if (o instanceof JSONArray || o instanceof JSONObject) {
			return o;
		}

		try {
			if (o instanceof Collection) {
				return new JSONArray((Collection) o);
			} else if (o.getClass().isArray()) {
				return new JSONArray(o);
			}

			if (o instanceof Map) {
				return new JSONObject((Map) o);
			}

			if (o instanceof Boolean ||
					o instanceof Byte ||
					o instanceof Character ||
					o instanceof Double ||
					o instanceof Float ||
					o instanceof Integer ||
					o instanceof Long ||
					o instanceof Short ||
					o instanceof String) {
				return o;
			}

			if (o.getClass().getPackage().getName().startsWith("java.")) {
				return o.toString();
			}

		} catch (Exception ignored) {
		}

		return null;
	}
	// onMessage method is called when a new message from the server arrives
	@Override
	protected void onMessage(Intent intent) {
		Bundle extras = intent.getExtras();

		try {
			// A missing extras bundle or a missing type key causes a NullPointerException here or
			// on the next line; the catch below prints it, and no notification is shown.
			String message_type = extras.getString("mc_message_type");

			// If the message is a game message
			if (message_type.contentEquals("game_message")) {
				String title = extras.getString("title");
				String message = extras.getString("message");
				JSONObject userDict = new JSONObject();
				// add all keys/values from the ADM message into the userDict
				for (String key : extras.keySet()) {
					// The three keys already used for the notification text are left out of the
					// user dictionary.
					if (!key.contentEquals("mc_message_type") &&
							!key.contentEquals("title") && !key.contentEquals("message")) {
						try {
							Object value = jsonWrap(extras.get(key));
							if (value != null)
								userDict.put(key, value);
						} catch (JSONException ignore) {
						}
					}
				}
				// Put after the copy loop, so it overrides any extra that is also named platform.
				userDict.put("platform", "amazon");
				// The ADM path passes no stack group, big title or summary, and uses priority 0.
				showNotification(title,message,userDict.toString(),"","","",0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onRegistered(String newRegistrationID) {
		// Kept in the static field so getRegistrationID can return it; a later registration
		// overwrites it, and onUnregistered does not clear it.
		RegistrationID=newRegistrationID;
		Log.i(TAG, "onRegistered: " + newRegistrationID);
	}

	@Override
	protected void onRegistrationError(String error) {
		Log.i(TAG, "onRegistrationError: " + error);

	}

	@Override
	protected void onUnregistered(String registrationID) {
		Log.i(TAG, "onUnregistered: " + registrationID);
	}

	public void showNotification(String title, String body, String userDict, String stackGroupID, String bigContentTitle,
								 String summaryText, int priority) {

		Context context = this.getApplicationContext();

		// Nothing is built or shown while push notifications are turned off for the app.
		if (!MCNotification.isPushNotificationsEnabled(context))
			return;
		// The default icon
		int icon_id = context.getResources().getIdentifier("icon_notification", "drawable", context.getPackageName());
		// The Notification Manager
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String package_name = context.getPackageName();
		final PackageManager pm = context.getPackageManager();
		Intent launch_intent = pm.getLaunchIntentForPackage(package_name);

		// The JSON user dictionary travels as the pushNotification string extra of the launch
		// intent, so the launched activity can read it.
		if (userDict != null)
			launch_intent.putExtra("pushNotification", userDict);

        PendingIntent launch_pending_intent = PendingIntent.getActivity(this, 0, launch_intent, Utils.getIntentFlags());

		// Build the notification and display it in the notification bar
		Notification notification = MCNotificationCompatManager.createNotification(context, NOTIF_ID, stackGroupID, "", title, body,
				icon_id, bigContentTitle, summaryText, System.currentTimeMillis(), launch_pending_intent, true, priority, null, userDict, null);

		nm.notify(NOTIF_ID, notification);

		Log.i(TAG, "showNotification: " + title + " " + body);
	}

	/**
	 * The receiver the ADM library uses to forward messages and registration events to this
	 * service class.
	 */
	public static class ADMReceiver extends ADMMessageReceiver {
		public ADMReceiver() {
			super(MCADMIntentService.class);
		}
	}
}
