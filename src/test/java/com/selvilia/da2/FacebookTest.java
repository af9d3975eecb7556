/*
 * Exercises the Facebook entries that the engine calls: Manager settings, login, link and photo
 * sharing, game requests and graph requests. Each dialog or login started for a result is checked
 * for the extras it carries and then answered through answer(). That answer is either a given
 * result intent or the code FacebookActivity produces itself, and the outcome is read back from
 * the engine lines that EngineOutput captured. start() wipes Manager's singleton and the static
 * FacebookSdk and AccessToken fields before building the activity, so each test begins with an
 * uninitialised SDK and no logged-in user.
 */
package com.selvilia.da2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.SharePhoto;
import com.velsavio.facebook.GameRequestModule;
import com.velsavio.facebook.GraphRequestBatchConfig;
import com.velsavio.facebook.GraphRequestConfig;
import com.velsavio.facebook.GraphRequestModule;
import com.velsavio.facebook.LoginModule;
import com.velsavio.facebook.Manager;
import com.velsavio.facebook.ShareModule;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** Facebook login, sharing, game requests and graph requests from the entries that the engine calls, against the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/**
	 * Kept so a test can rotate the activity; after configurationChange, controller.get() returns
	 * the new instance while the field activity still holds the old one.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	@Rule
	public final EngineOutput engine = new EngineOutput();

	@Before
	public void start() throws Exception
	{
		// Manager registers with the activity of its first call, and Robolectric keeps statics between tests.
		Field instance = Manager.class.getDeclaredField("_instance");
		// The field is private, so reflection needs access before the static is set to null.
		instance.setAccessible(true);
		instance.set(null, null);
		// Clears the static SDK fields that an earlier test's login or initialisation left behind,
		// so assertions such as canShow() being false start from nothing.
		AccessToken.setCurrentAccessToken(null);
		FacebookSdk.context = null;
		FacebookSdk.graphApiVersion = null;
		// Built after the reset so that Manager's first call in the test registers with this
		// activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** The login or dialog that was started, answered as the stand-in's screen answers it, or with the given result. */
	private Intent answer(Intent result) throws InterruptedException
	{
		// Takes the most recent activity launched for a result; if none was started, the next line
		// fails with a null pointer rather than an assertion.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
		int resultCode = Activity.RESULT_OK;
		// With no result given, the FacebookActivity is built from the launch intent and its own
		// result code is used; in these tests that is the cancel path, as the nativeOnCancel and
		// User Cancelled lines show.
		if (result == null)
			resultCode = shadowOf(Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get()).getResultCode();
		// Feeds the result back to the launching activity, and settle() lets the callback reach
		// the engine before the caller reads calls().
		shadowOf(activity).receiveResult(started.intent, resultCode, result);
		AppTest.settle();
		// The launch intent is returned so callers can check extras such as behavior, permissions,
		// hashtag or to.
		return started.intent;
	}

	@Test
	public void managerInitializesTheSdkAndPassesSettingsOn() throws Exception
	{
		// Before any Manager call the SDK has no context, so no game request dialog can be shown.
		assertFalse(GameRequestModule.canShow());
		Manager.setAppId("1234");
		Manager.setClientToken("client-token");
		Manager.setAutoLogAppEventsEnabled(false);
		Manager.setDataProcessingOptions(false, 1, 1000);
		// Settling is needed before reading FacebookSdk, since the setters' effects are only
		// checked after queued work has run.
		AppTest.settle();
		assertTrue(GameRequestModule.canShow());
		assertEquals("v3.2", FacebookSdk.graphApiVersion);
		assertEquals("1234", FacebookSdk.applicationId);
		assertEquals("client-token", FacebookSdk.clientToken);
		assertFalse(FacebookSdk.autoLogAppEventsEnabled);
		// With the first flag false, the options become the single entry LDU and the state is
		// stored as given, 1000.
		assertArrayEquals(new String[] {"LDU"}, FacebookSdk.dataProcessingOptions);
		assertEquals(1000, FacebookSdk.dataProcessingState);

		// With the flag true the same call clears the options to an empty array.
		Manager.setDataProcessingOptions(true, 1, 1000);
		AppTest.settle();
		assertEquals(0, FacebookSdk.dataProcessingOptions.length);
	}

	@Test
	public void loginIsCancelledThroughTheLaunchersActivityResult() throws Exception
	{
		LoginModule.loginWithReadPermissions(new HashSet<>(Arrays.asList("public_profile")), LoginBehavior.WEB_ONLY);
		// The WEB_ONLY behavior and the permission set travel to the login screen as intent
		// extras, checked on the returned launch intent.
		Intent started = answer(null);
		assertEquals("WEB_ONLY", started.getStringExtra("behavior"));
		assertEquals(Arrays.asList("public_profile"), started.getStringArrayListExtra("permissions"));
		assertTrue(engine.calls(), engine.calls().contains("engine: LoginModule.nativeOnCancel"));
	}

	@Test
	public void aRefusedLoginLogsOutBeforeItReportsAndLogoutClearsTheToken() throws Exception
	{
		// A token set beforehand shows that an error answer logs out, clearing the current token
		// before nativeOnError is reported.
		LoginModule.setAccessToken(new AccessToken("old"));
		LoginModule.loginWithReadPermissions(new HashSet<>(Arrays.asList("user_friends")), LoginBehavior.NATIVE_WITH_FALLBACK);
		answer(new Intent().putExtra("error", "permission refused"));
		assertNull(LoginModule.currentAccessToken());
		assertTrue(engine.calls(), engine.calls().contains("engine: LoginModule.nativeOnError permission refused"));

		LoginModule.loginWithReadPermissions(new HashSet<>(Arrays.asList("user_friends")), LoginBehavior.NATIVE_WITH_FALLBACK);
		// An access_token extra in the result makes the login succeed and become the current
		// token, which logout() then clears.
		answer(new Intent().putExtra("access_token", "new"));
		assertEquals("new", LoginModule.currentAccessToken().token);
		assertTrue(engine.calls(), engine.calls().contains("engine: LoginModule.nativeOnSuccess"));
		LoginModule.logout();
		assertNull(LoginModule.currentAccessToken());
	}

	@Test
	public void aLoginAnsweredAfterARotationStillReachesTheEngine() throws Exception
	{
		LoginModule.loginWithReadPermissions(new HashSet<>(Arrays.asList("public_profile")), LoginBehavior.WEB_ONLY);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Configuration rotated = new Configuration(activity.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Rotation recreates the activity, and the result is delivered to the new instance, so the
		// login callback must not depend on the activity that started it.
		controller.configurationChange(rotated);
		shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "kept"));
		AppTest.settle();
		assertTrue(engine.calls(), engine.calls().contains("engine: LoginModule.nativeOnSuccess"));
	}

	@Test
	public void shareLinkAttachesOnlyAGivenHashtagAndReportsEachOutcome() throws Exception
	{
		ShareModule.shareLinkContent("https://example.org/gift", "#gift");
		// A non-empty hashtag is attached as an extra; the empty string on the next share attaches
		// none.
		assertEquals("#gift", answer(null).getStringExtra("hashtag"));
		assertTrue(engine.calls(), engine.calls().contains("engine: ShareModule.nativeOnCancel"));

		ShareModule.shareLinkContent("https://example.org/gift", "");
		// A post_id in the result counts as success.
		assertFalse(answer(new Intent().putExtra("post_id", "p1")).hasExtra("hashtag"));
		assertTrue(engine.calls(), engine.calls().contains("engine: ShareModule.nativeOnSuccess"));

		// A URL without an http or https scheme is rejected before any screen opens, so no
		// answer() is needed and the error text goes straight to the engine.
		ShareModule.shareLinkContent("gift", "");
		assertTrue(engine.calls(), engine.calls().contains("engine: ShareModule.nativeOnError Content URL must be an http:// or https:// url: gift"));
		// A null hashtag is not treated like the empty string; it throws before any share starts.
		assertThrows(NullPointerException.class, () -> ShareModule.shareLinkContent("https://example.org", null));
	}

	@Test
	public void sharePhotoDecodesAMutableBitmap() throws Exception
	{
		Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Encodes a 4 by 3 PNG and decodes it again; the second argument sets userGenerated, and
		// the decoded bitmap must be mutable.
		SharePhoto photo = ShareModule.createSharePhoto(png.toByteArray(), true);
		assertTrue(photo.bitmap.isMutable());
		assertEquals(4, photo.bitmap.getWidth());
		assertTrue(photo.userGenerated);
	}

	@Test
	public void gameRequestLeavesEmptySetsUnsetAndReportsRecipientsOnce() throws Exception
	{
		// One recipient and an empty suggestion set: non-empty sets are sent as extras and empty
		// ones are left out entirely.
		GameRequestModule.showGameRequestDialog("Help", "Send me a life", "life", new HashSet<>(Arrays.asList("friend-1")), new HashSet<String>(),
				"level=3", GameRequestContent.ActionType.ASKFOR, null);
		// The result lists friend-1 twice; the engine receives it once, as [friend-1].
		Intent started = answer(new Intent().putExtra("request", "req-1").putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("friend-1", "friend-1"))));
		assertEquals(Arrays.asList("friend-1"), started.getStringArrayListExtra("to"));
		assertFalse(started.hasExtra("suggestions"));
		assertTrue(engine.calls(), engine.calls().contains("engine: GameRequestModule.onNativeSuccess req-1 [friend-1]"));

		GameRequestModule.showGameRequestDialog("Help", "Send me a life", "life", new HashSet<String>(), new HashSet<String>(), "", GameRequestContent.ActionType.ASKFOR, null);
		// Answering with no result takes the dialog's own cancel path, reported as a failure with
		// true and the cancel message.
		answer(null);
		assertTrue(engine.calls(), engine.calls().contains("engine: GameRequestModule.onNativeFailure true User Cancelled the dialog"));

		// An empty message fails at once with false and no dialog opens; the null action type and
		// the APP_USERS filter do not start a launch here.
		GameRequestModule.showGameRequestDialog("Help", "", null, new HashSet<String>(), new HashSet<String>(), "", null, GameRequestContent.Filters.APP_USERS);
		assertTrue(engine.calls(), engine.calls().contains("engine: GameRequestModule.onNativeFailure false A game request needs a message"));
	}

	@Test
	public void graphRequestsReportEachIdOnceWithTheirError() throws Exception
	{
		// The graph calls need the SDK initialised first, which gives the v3.2 prefix seen in the
		// failure messages.
		Manager.initFacebookSDK();
		HashMap<String, String> fields = new HashMap<>();
		fields.put("fields", "id,name");
		// The last constructor argument is the id that comes back at the end of each failure line,
		// here 7, 8 and 9.
		GraphRequestModule.graphRequest(new GraphRequestConfig("me", fields, "GET", 7));
		GraphRequestModule.graphRequestBatch(new GraphRequestBatchConfig(new ArrayList<>(Arrays.asList(
				new GraphRequestConfig("me/friends", new HashMap<String, String>(), "GET", 8),
				new GraphRequestConfig("me/scores", fields, "POST", 9)))));
		String calls = engine.calls();
		// With no network the failure carries an empty JSON body, the TRANSIENT category and -1
		// codes, followed by the request description and its id.
		assertTrue(calls, calls.contains("engine: GraphRequestModule.nativeOnGraphRequestResponseFailure {} TRANSIENT -1 -1 No network: GET v3.2/me with 1 parameters was not sent 7"));
		assertTrue(calls, calls.contains("POST v3.2/me/scores with 1 parameters was not sent 9"));
		// One single request plus a two-request batch gives three failures; splitting on the name
		// gives one more piece than occurrences, hence the minus 1.
		assertEquals(calls, 3, calls.split("nativeOnGraphRequestResponseFailure").length - 1);
		// This overload takes the method as a string, and the lowercase get is rejected with an
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> GraphRequestModule.graphRequest("me", fields, "get", 10));
	}
}
