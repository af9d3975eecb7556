package com.selvilia.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velsavio.crashlytics.MCCrashlytics;
import com.velsavio.mcuseracquisition.MCAdjustWrapper;
import com.velsavio.mcuseracquisition.MCAppsFlyerWrapper;
import com.velsavio.useracquisition.MCUserAcquisition;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** Crash reporting and attribution, each from the entry that the engine calls, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
	/**
	 * Kept so the lifecycle test can pause and resume the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	@Rule
	public final EngineOutput engine = new EngineOutput();

	@Before
	public void start() throws Exception
	{
		// The wrappers start once per process, and Robolectric's sandbox keeps their statics between tests.
		for (Class<?> wrapper : new Class<?>[] {MCAdjustWrapper.class, MCAppsFlyerWrapper.class})
		{
			// Both wrappers keep a private static initialized flag; setting it false lets each
			// test start the wrapper again.
			Field initialized = wrapper.getDeclaredField("initialized");
			initialized.setAccessible(true);
			initialized.set(null, false);
		}
		// A null config means Adjust has not been started, which the config file test checks after
		// its failed starts.
		Adjust.config = null;
		Adjust.events.clear();
		Adjust.deepLinks.clear();
		// The intent's link is forwarded during setup, so it is already the first recorded deep
		// link.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("da2://open?gift=1"))).setup();
		activity = controller.get();
	}

	/** The engine calls these private members itself. */
	private static void engineCalls(String name, Class<?>[] types, Object... args) throws Exception
	{
		// The parameter types must match the declaration exactly, including the primitive double,
		// or getDeclaredMethod throws NoSuchMethodException.
		Method method = MCCrashlytics.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		// The null target works because the methods are static; an exception thrown inside arrives
		// wrapped in InvocationTargetException.
		method.invoke(null, args);
	}

	@Test
	public void crashlyticsKeepsKeysUserEventsAndNonFatals() throws Exception
	{
		MCCrashlytics.enableCrashReporting();
		MCCrashlytics.enableAnalyticsReporting();
		engineCalls("setString", new Class<?>[] {String.class, String.class}, "level", "12");
		engineCalls("setUserId", new Class<?>[] {String.class}, "player-7");
		engineCalls("logAdImpressionEvent", new Class<?>[] {String.class, String.class, String.class, String.class, String.class, double.class},
				"ironsource", "admob", "banner", "main", "USD", 0.02);
		RuntimeException failure = new RuntimeException("save failed");
		MCCrashlytics.logException(failure);

		// The key from setString is held on Crashlytics, while setUserId lands on Analytics twice:
		// as the user id and as the user_ingame_id property.
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		assertTrue(crashlytics.collectionEnabled);
		assertEquals("12", crashlytics.customKeys.get("level"));
		assertTrue(crashlytics.recordedExceptions.contains(failure));
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
		assertTrue(analytics.collectionEnabled);
		assertEquals("player-7", analytics.userId);
		assertEquals("player-7", analytics.userProperties.get("user_ingame_id"));
		// The impression is the latest analytics event; its Bundle keeps the ad source admob and
		// the value 0.02.
		Bundle impression = analytics.events.get(analytics.events.size() - 1).getValue();
		assertEquals("admob", impression.getString("ad_source"));
		assertEquals(0.02, impression.getDouble("value"), 0);
	}

	@Test
	public void adjustStartsFromThePlainPlistAssetAndReportsAttribution() throws Exception
	{
		// The callback ids are set before starting, so the attribution reported during the start
		// reaches the engine.
		MCAdjustWrapper.setAttributionChangedCallback(1, 2);
		MCAdjustWrapper.initializeAdjustWithConfigFile(activity, "adjust.plist", null);
		// The app token is read from the plain adjust.plist asset.
		assertEquals("localapptoken", Adjust.config.appToken);
		assertTrue(engine.calls(), engine.calls().contains("engine: MCAdjustWrapper.attributionChanged Organic Organic"));
	}

	@Test
	public void adjustEncryptedOrMissingFileLeavesItUnstarted() throws Exception
	{
		// With a password the plain asset cannot be read, and the missing file gives nothing to
		// read; neither call starts Adjust.
		MCAdjustWrapper.initializeAdjustWithConfigFile(activity, "adjust.plist", "secret");
		MCAdjustWrapper.initializeAdjustWithConfigFile(activity, "missing.plist", null);
		assertNull(Adjust.config);
		// A later plain start still works after both failures.
		MCAdjustWrapper.initializeAdjustWithConfigFile(activity, "adjust.plist", null);
		assertEquals("localapptoken", Adjust.config.appToken);
	}

	@Test
	public void adjustTracksEventsRevenueAndAnswersVerification() throws Exception
	{
		MCAdjustWrapper.initializeAdjustWithAppToken("token", "production", 1, 2);
		MCAdjustWrapper.trackSimpleEvent("level_up");
		MCAdjustWrapper.trackRevenueEvent("purchase", "1.99", "EUR");
		MCAdjustWrapper.trackAdRevenueImpression("ironsource_sdk", "0.01", "USD", "main", "admob");
		MCAdjustWrapper.setRegistrationId("push-1");
		// Events are recorded in call order: index 0 is the simple event, index 1 the revenue
		// event with 1.99 parsed from its string.
		assertEquals("level_up", Adjust.events.get(0).eventToken);
		assertEquals(1.99, Adjust.events.get(1).revenue, 0);
		// The ad revenue record keeps the last argument, admob, as its network.
		assertEquals("admob", Adjust.adRevenues.get(Adjust.adRevenues.size() - 1).network);
		assertEquals("push-1", Adjust.pushToken);

		MCAdjustWrapper.verifyPurchase("gems", "token-1", "payload", 3, 4);
		// With this setup, verifying gems prints notVerified.
		assertTrue(engine.calls(), engine.calls().contains("engine: MCAdjustWrapper.purchaseVerified gems notVerified"));
	}

	@Test
	public void appsFlyerStartsLogsEventsAndValidatesPurchasesAgainstTheKey() throws Exception
	{
		MCAppsFlyerWrapper.initializeAppsFlyerWithDevKey("devkey", "sandbox", 1, 2);
		assertEquals("devkey", AppsFlyerLib.getInstance().devKey);
		// An organic install is logged under the MCUserAcquisition tag as a conversion.
		assertTrue(ShadowLog.getLogsForTag("MCUserAcquisition").stream().anyMatch(log -> log.msg.equals("Conversion: This is an organic install.")));
		MCAppsFlyerWrapper.trackRevenueEvent("gems", "0.99", "USD");
		assertEquals("0.99", AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1).getValue().get("af_revenue"));
		MCAppsFlyerWrapper.trackAdRevenueImpression("ironsource", "0.01", "USD", "main", "admob");
		// The revenue line starts with the network, then via, then the mediation source.
		assertTrue(AppsFlyerAdRevenue.revenues.get(AppsFlyerAdRevenue.revenues.size() - 1).startsWith("admob via ironsource"));

		// A fresh RSA key pair signs the exact purchase JSON with SHA1withRSA, so only a signature
		// from this key verifies.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("{\"productId\":\"gems\"}".getBytes());
		// The public key goes in as Base64 without line breaks, the same encoding as the
		// signature.
		MCAppsFlyerWrapper.setGooglePlayPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		MCAppsFlyerWrapper.verifyPurchase("gems", "t1", "{\"productId\":\"gems\"}", Base64.encodeToString(signer.sign(), Base64.NO_WRAP), 0.99, "DE", 1, 2);
		// An empty signature fails verification for noads.
		MCAppsFlyerWrapper.verifyPurchase("noads", "t2", "{\"productId\":\"noads\"}", "", 2.99, "US", 1, 2);
		String calls = engine.calls();
		assertTrue(calls, calls.contains("engine: MCAppsFlyerWrapper.purchaseVerified gems passed"));
		// The latest logged event has currency EUR although the calls pass only the country codes
		// DE and US.
		assertEquals("EUR", AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1).getValue().get("af_currency"));
		assertTrue(calls, calls.contains("engine: MCAppsFlyerWrapper.purchaseVerified noads failed"));
	}

	@Test
	public void launcherForwardsItsDeepLinkAndLifecycleToAdjust() throws Exception
	{
		// The intent from start is already recorded, before the test calls anything.
		assertEquals(Uri.parse("da2://open?gift=1"), Adjust.deepLinks.get(0));
		MCUserAcquisition.trackDeepLink("da2://open?gift=2");
		// A null link is dropped, so only two links are recorded.
		MCUserAcquisition.trackDeepLink((String) null);
		assertEquals(Uri.parse("da2://open?gift=2"), Adjust.deepLinks.get(1));
		assertEquals(2, Adjust.deepLinks.size());

		// Adjust is started before the lifecycle calls; pausing clears resumed and resuming sets
		// it again.
		MCAdjustWrapper.initializeAdjustWithAppToken("token", "sandbox", 1, 2);
		controller.pause();
		assertFalse(Adjust.resumed);
		controller.resume();
		assertTrue(Adjust.resumed);
	}
}
