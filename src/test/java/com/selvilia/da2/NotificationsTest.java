/*
 * Covers local notifications scheduled through MCNotification and fired by AlarmManager, along
 * with their cancelling, dismissal and reboot handling. It also covers FCM and ADM pushes
 * delivered by starting their services directly. Alarms and posted notifications are read from
 * Robolectric's AlarmManager and NotificationManager shadows. Broadcasts only arrive once
 * deliver() idles the main looper, and opening a notification is simulated by handing its saved
 * intent to the activity and pausing and resuming it. The engine's side is read from the lines
 * that EngineOutput captured.
 */
package com.selvilia.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.velsavio.notifications.MCNotification;
import com.velsavio.notifications.MCNotificationCompatManager;
import com.velsavio.notifications.adm.MCADMIntentService;
import com.velsavio.notifications.fcm.MCFCMIntentService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local and push notifications, each from the entry that the engine or Android calls. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	@Rule
	public final EngineOutput engine = new EngineOutput();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void start()
	{
		// The controller is kept because opening a notification is replayed with newIntent on this
		// activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		notifications = shadowOf(activity.getSystemService(NotificationManager.class));
		// The compat manager keeps its records in static state, which Robolectric carries from
		// test to test, so it is emptied first.
		MCNotificationCompatManager.reset();
	}

	private static void schedule(int id, String payload, String delayInSeconds)
	{
		// The delay is passed in seconds as a string, and the payload is what the engine later
		// receives when the notification is opened.
		MCNotification.createCustomNotification(id, "energy", "game", "Energy is full", R.drawable.icon_notification,
				"Come back and play", "Energy", "", payload, delayInSeconds, 0, "default");
	}

	/** Android's part: the receiver's broadcasts and a started service's intent are delivered. */
	private static void deliver()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localNotificationIsPostedWhenItsAlarmFiresAndOpensTheAppWithItsPayload() throws Exception
	{
		MCNotification.createChannel("game", "Game", 3);
		// Read before scheduling, so a delay of "60" must give a trigger time at least 60 × 1000
		// ms later.
		long now = System.currentTimeMillis();
		schedule(7, "{\"reward\":\"energy\"}", "60");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= now + 60000);
		// Scheduling only arms an alarm; nothing is posted until it fires.
		assertTrue(notifications.getAllNotifications().isEmpty());

		alarms.fireAlarm(alarm);
		// The fired alarm sends a broadcast, which runs only once the main looper idles.
		deliver();
		Notification posted = notifications.getNotification(7);
		assertEquals("Energy is full", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("game", posted.getChannelId());

		// Opening the notification hands its saved intent to the activity, and the resume that
		// follows passes the payload to the engine.
		controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent()).pause().resume();
		assertTrue(engine.calls(), engine.calls().contains("engine: MCNotification.onReceivedLocalNotification {\"reward\":\"energy\"} true"));
	}

	@Test
	public void cancelledNotificationsNeverFireAndTheRestComeBackAfterBoot() throws Exception
	{
		schedule(1, "a", "10");
		schedule(2, "b", "20");
		schedule(3, "c", "30");
		// The alarm for id 2 is kept so its PendingIntent can still be sent after cancelling.
		ShadowAlarmManager.ScheduledAlarm second = alarms.getScheduledAlarms().get(1);
		MCNotification.cancelCustomNotification(2);
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Sending the cancelled alarm by hand must still post nothing, so cancelling also drops
		// the stored record and not just the alarm.
		second.operation.send();
		deliver();
		assertNull(notifications.getNotification(2));

		// A reboot drops every alarm; the boot broadcast arms the stored ones again.
		long firstTime = alarms.peekNextScheduledAlarm().triggerAtTime;
		// peekNextScheduledAlarm returns the earliest remaining alarm, so two cancels remove both
		// that are left.
		activity.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
		activity.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// The package is set so the broadcast reaches this app's receiver.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
		deliver();
		assertEquals(2, alarms.getScheduledAlarms().size());
		// The rearmed alarm keeps its original trigger time rather than restarting its delay from
		// the boot.
		assertEquals(firstTime, alarms.peekNextScheduledAlarm().triggerAtTime);

		MCNotification.cancelAllCustomNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/** A local notification in the group, posted when its alarm fires. */
	private Notification post(int id, String group)
	{
		// The doubled percent signs come out as single ones in the posted title and text, so the
		// text goes through format-style processing.
		MCNotification.createCustomNotification(id, group, "game", "Chest is ready, 50%% off", R.drawable.icon_notification,
				"Come back, 50%% bonus", "Chest", "", "", "1", 0, "default");
		// Every alarm here has the same 1 s delay, so the last in the list is the one just
		// created.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1));
		deliver();
		return notifications.getNotification(id);
	}

	@Test
	public void eachLocalNotificationKeepsItsOwnRecordAndShowsItsText() throws Exception
	{
		Notification chest = post(13, "chest");
		post(12, "energy");
		assertEquals("Chest is ready, 50% off", chest.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back, 50% bonus", chest.extras.getString(Notification.EXTRA_TEXT));

		// Dismissing one forgets only its group; cancelling one drops its record.
		chest.deleteIntent.send();
		// The delete intent is a broadcast, so deliver() must run before the group is checked.
		deliver();
		assertTrue(MCNotificationCompatManager.getNotificationsOfGroup("chest").isEmpty());
		// The energy notification's record survives, found by its id 12.
		assertEquals(12, MCNotificationCompatManager.getNotificationsOfGroup("energy").get(0).id);
		MCNotification.cancelCustomNotification(12);
		assertTrue(MCNotificationCompatManager.getNotificationsOfGroup("energy").isEmpty());
	}

	@Test
	public void fcmPushIsPostedWithItsActionsAndItsTokenAndPayloadReachTheEngine() throws Exception
	{
		MCNotification.registerFCM();
		MCNotification.getRegistrationTokenAsync(5);
		// The token arrives asynchronously, so the test waits until its engine line appears in the
		// raw output.
		AppTest.idleUntil(() -> engine.toString().contains("engine: MCNotification.gotRegistrationToken "));
		// The text after the first "gotRegistrationToken " is the token, and trim() drops the line
		// break that follows it.
		assertEquals(MCNotification.getRegistrationToken(), engine.calls().split("gotRegistrationToken ")[1].trim());

		// Stacking info is keyed by the push's user_dict type, here gift, and gives group 12, a
		// summary text and one Accept action.
		MCNotification.prepareNotificationStackingInfo("{\"gift\":{\"stackGroupID\":\"12\",\"summaryText\":\"Gifts\","
				+ "\"notificationActions\":{\"notificationActions\":[{\"title\":\"Accept\",\"actionName\":\"accept\"}]}}}");
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender").putExtra("velsavio",
				"{\"mc_message_type\":\"game_message\",\"title\":\"A gift\",\"message\":\"Open it\",\"user_dict\":{\"type\":\"gift\"}}");
		// The push is delivered by starting the FCM service directly with the messaging intent.
		Robolectric.buildService(MCFCMIntentService.class, push).create().startCommand(0, 1);
		// The stacked notification's id is the hash of its group string: "12".hashCode() is 49 ×
		// 31 + 50 = 1569.
		Notification posted = notifications.getNotification("12".hashCode());
		assertEquals("Open it", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Accept", posted.actions[0].title.toString());
		// Receiving the push already reports its payload to the engine, before the user opens
		// anything.
		assertTrue(engine.calls(), engine.calls().contains("onReceivedPushNotification {\"mc_message_type\":\"game_message\""));

		// The action opens the app with the payload and the choice.
		controller.newIntent(shadowOf(posted.actions[0].actionIntent).getSavedIntent()).pause().resume();
		// Opening through the action sends the user_dict contents with platform googleplay and the
		// action's name as choice.
		assertTrue(engine.calls(), engine.calls().contains("onReceivedPushNotification {\"user_dict\":{\"type\":\"gift\"},\"platform\":\"googleplay\",\"choice\":\"accept\"} true"));
	}

	@Test
	public void admRegistersAndItsMessageIsPosted()
	{
		// Registration starts a service intent, which deliver() lets through to the application's
		// started-service queue.
		MCNotification.registerADM();
		deliver();
		Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
		// The intent is then handed to the ADM service, which stores the registration id that
		// MCNotification reports.
		Robolectric.buildService(MCADMIntentService.class, registration).create().startCommand(0, 1);
		assertEquals(new ADM(activity).getRegistrationId(), MCNotification.getADMRegistrationID());

		// ADM carries the fields as top-level extras rather than as a JSON string.
		Intent message = new Intent(ADM.RECEIVE).putExtra("mc_message_type", "game_message").putExtra("title", "News")
				.putExtra("message", "A new level").putExtra("level", 12);
		Robolectric.buildService(MCADMIntentService.class, message).create().startCommand(0, 2);
		Notification posted = notifications.getNotification(37820);
		assertEquals("News", posted.extras.getString(Notification.EXTRA_TITLE));
		// The opened payload keeps only the extra fields, here level, and adds platform amazon;
		// the type, title and message are left out.
		assertEquals("{\"level\":12,\"platform\":\"amazon\"}", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("pushNotification"));
	}

	@Test
	public void disabledPushesAreNotPosted()
	{
		MCNotification.setPushNotifications(false);
		Intent message = new Intent(ADM.RECEIVE).putExtra("mc_message_type", "game_message").putExtra("title", "News").putExtra("message", "x");
		// With pushes disabled, the message reaches the service but no notification is posted.
		Robolectric.buildService(MCADMIntentService.class, message).create().startCommand(0, 1);
		assertTrue(notifications.getAllNotifications().isEmpty());
		// Turned back on because the setting is static and would otherwise carry into later tests.
		MCNotification.setPushNotifications(true);
	}
}
