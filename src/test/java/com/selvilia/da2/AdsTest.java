/*
 * Robolectric tests that call each ad wrapper the way the engine does and check the engine
 * callbacks it sends back. Each test gets a fresh MainActivity from start, and the EngineOutput
 * rule gathers the callbacks as text, which assertCalled searches for "engine: " followed by each
 * expected call. Calls the engine makes from its own thread go through fromGlThread, which posts
 * them to MCViewManager's GL-thread handler and waits for their result. Banner tests look for the
 * ad's view anywhere under the activity window's decor view with find.
 */
package com.selvilia.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import admost.sdk.base.AdMost;

import com.adcolony.sdk.AdColony;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.sdk.controller.OpenUrlActivity;
import com.soomla.traceback.SoomlaTraceback;
import com.tapjoy.Tapjoy;
import com.tapr.sdk.TRReward;
import com.tapr.sdk.TapResearch;
import com.unity3d.ads.metadata.MetaData;
import com.velsavio.ads.SoomlaTracebackWrapper;
import com.velsavio.ads.admost.AdMostInterstitialsWrapper;
import com.velsavio.ads.admost.AdMostWrapper;
import com.velsavio.ads.admob.AdMobBannersWrapper;
import com.velsavio.ads.admob.AdMobInterstitialWrapper;
import com.velsavio.ads.admob.AdMobRewardedVideosWrapper;
import com.velsavio.ads.admob.AdMobWrapper;
import com.velsavio.ads.admob.extras.AdMobGDPRAdColony;
import com.velsavio.ads.admob.extras.AdMobGDPRTapjoy;
import com.velsavio.ads.admob.extras.AdMobGDPRUnityAds;
import com.velsavio.ads.admob.extras.AdMobGDPRVungle;
import com.velsavio.ads.clickreporting.GestureSignalTracker;
import com.velsavio.ads.clickreporting.UrlOpenSignalTracker;
import com.velsavio.ads.integrationvalidator.IntegrationValidator;
import com.velsavio.ads.ironsource.IronSourceBannersWrapper;
import com.velsavio.ads.ironsource.IronSourceInterstitialsWrapper;
import com.velsavio.ads.ironsource.IronSourceRewardedVideosWrapper;
import com.velsavio.ads.ironsource.IronSourceWrapper;
import com.velsavio.ads.mopub.MoPubInterstitialWrapper;
import com.velsavio.ads.mopub.MoPubRewardedVideosWrapper;
import com.velsavio.ads.mopub.MoPubWrapper;
import com.velsavio.ads.tapjoy.TapjoyOfferwallsWrapper;
import com.velsavio.ads.tapresearch.TapResearchSurveysWrapper;
import com.velsavio.platform.MCViewManager;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The ad wrappers, each from the entry that the engine calls, against the ad networks' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
	/**
	 * Collects what the wrappers report to the engine. assertCalled reads it, and the bare
	 * engine.calls() statements call it without checking the result.
	 */
	@Rule
	public final EngineOutput engine = new EngineOutput();
	/**
	 * Used to reach the window's views and the default preferences, and to put Velsavio's activity
	 * field back.
	 */
	private MainActivity activity;

	@Before
	public void start()
	{
		// setup takes the activity through create, start and resume before every test.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Each expected call must occur somewhere in the text as a substring after "engine: ". Order
	 * is not checked, and a call matches any line that contains it. The whole text is the failure
	 * message, so a failing assert shows every callback.
	 */
	private void assertCalled(String... calls) throws InterruptedException
	{
		String printed = engine.calls();
		for (String call : calls)
			assertTrue(printed, printed.contains("engine: " + call));
	}

	/** Calls an engine entry on the GL thread, as the engine does, and returns what it answers. */
	private static <T> T fromGlThread(Callable<T> entry) throws Exception
	{
		// The handler takes only Runnables. FutureTask carries the Callable's value or exception
		// back; get wraps a thrown exception in ExecutionException and throws TimeoutException
		// after five seconds.
		FutureTask<T> call = new FutureTask<>(entry);
		MCViewManager.runOnGlThread(call);
		return call.get(5, TimeUnit.SECONDS);
	}

	/**
	 * Depth-first pre-order search that returns the first view of the type, or null. A view that
	 * is not a ViewGroup fails the loop's instanceof test at once, so the cast is reached only for
	 * groups.
	 */
	private static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void adMobStartsAndHandsTheConsentToItsMediatedNetworks() throws Exception
	{
		// The engine makes the extras of the networks that it mediates through AdMob.
		new AdMobGDPRAdColony();
		new AdMobGDPRTapjoy();
		new AdMobGDPRUnityAds();
		new AdMobGDPRVungle();
		// The GDPR consent is set before init, and the asserts below read the consent value each
		// mediated network stored: "1" as a string for some, true or OPTED_IN for others.
		AdMobWrapper.setGDPRDataProtectionPolicy(true);
		AdMobWrapper.init("");
		assertCalled("AdMobWrapper.onSDKInitialized");
		assertEquals("1", AdColony.appOptions.privacyConsentString.get("GDPR"));
		assertEquals("1", Tapjoy.getPrivacyPolicy().userConsent);
		assertEquals(true, MetaData.committed.get("gdpr.consent"));
		assertEquals(Vungle.Consent.OPTED_IN, Vungle.consentStatus);
		assertEquals(true, IronSource.consent);

		// CCPA is changed after init, and every network still receives it, as do the default
		// preferences under gad_rdp.
		AdMobWrapper.setCCPADataProtectionPolicy(false);
		assertEquals("0", AdColony.appOptions.privacyConsentString.get("CCPA"));
		assertEquals("1YYN", Tapjoy.getPrivacyPolicy().usPrivacy);
		assertEquals(Vungle.Consent.OPTED_OUT, Vungle.ccpaStatus);
		assertEquals("true", IronSource.metaData.get("do_not_sell"));
		assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("gad_rdp", 0));
	}

	@Test
	public void adMobInterstitialAndRewardedVideoLoadShowAndReward() throws Exception
	{
		AdMobInterstitialWrapper interstitial = new AdMobInterstitialWrapper(0, "ca-app-pub-1/1");
		interstitial.load();
		assertCalled("AdMobInterstitialWrapper.onInterstitialLoaded AdMob");
		assertTrue(interstitial.isReady());
		interstitial.show();
		// One show reports shown, the impression revenue with the ad unit id, currency USD and
		// value 0, and then the dismissal. The wrapper is no longer ready afterwards, so an
		// interstitial serves once per load.
		assertCalled("AdMobInterstitialWrapper.onInterstitialShown AdMob", "AdMobInterstitialWrapper.onInterstitialImpressionRevenue AdMob ca-app-pub-1/1 USD 0",
				"AdMobInterstitialWrapper.onInterstitialDismissed AdMob");
		assertFalse(interstitial.isReady());

		// load returns whether the wrapper accepted the request; the loaded ad is then reported
		// under its placement name "video".
		assertTrue(AdMobRewardedVideosWrapper.load("ca-app-pub-1/2", "video"));
		assertCalled("AdMobRewardedVideosWrapper.onRewardedVideoLoadSuccess video AdMob");
		assertTrue(AdMobRewardedVideosWrapper.show("video", "player", "data"));
		assertCalled("AdMobRewardedVideosWrapper.onRewardedVideoStarted video AdMob",
				"AdMobRewardedVideosWrapper.onRewardedVideoCompleted video AdMob reward 1",
				"AdMobRewardedVideosWrapper.onRewardedVideoClosed video AdMob");
		// A second show without a new load fails with a play failure; its return value is not
		// checked here.
		AdMobRewardedVideosWrapper.show("video", "player", "data");
		assertCalled("AdMobRewardedVideosWrapper.onRewardedVideoPlayFailure video UNKNOWN Ad not yet created");

		// Without an ad unit id the rewarded wrapper refuses, and the interstitial's load fails.
		assertFalse(AdMobRewardedVideosWrapper.load("", "video"));
		new AdMobInterstitialWrapper(0, "").load();
		assertCalled("AdMobInterstitialWrapper.onInterstitialLoadFailed UNKNOWN Google AdMob Interstitial failed to load with error: 1");
	}

	@Test
	public void adMobBannerIsAddedToTheScreenAndRemovedThenASecondOneShows() throws Exception
	{
		// init comes before any banner load.
		AdMobBannersWrapper.init();
		AdMobBannersWrapper.load("banner", 5, true);
		assertCalled("AdMobBannersWrapper.onBannerLoaded banner AdMob");
		// Shown from the GL thread, as the engine calls it. The lambda returns null so that it
		// fits Callable.
		fromGlThread(() -> { AdMobBannersWrapper.show(); return null; });
		assertCalled("AdMobBannersWrapper.onBannerShown banner AdMob");
		// Searching from the decor view finds the banner wherever in the window the wrapper placed
		// it.
		AdView banner = find(activity.getWindow().getDecorView(), AdView.class);
		assertTrue(banner.isShown());
		banner.performClick();
		assertCalled("AdMobBannersWrapper.onBannerClicked banner AdMob");

		// removeBanner answers true for the loaded id, and afterwards no AdView is left in the
		// window.
		assertTrue(fromGlThread(() -> AdMobBannersWrapper.removeBanner("banner")));
		assertCalled("AdMobBannersWrapper.onBannerDismissed banner AdMob");
		assertNull(find(activity.getWindow().getDecorView(), AdView.class));

		AdMobBannersWrapper.load("second", 1, false);
		fromGlThread(() -> { AdMobBannersWrapper.show(); return null; });
		assertCalled("AdMobBannersWrapper.onBannerShown second AdMob");
		assertTrue(find(activity.getWindow().getDecorView(), AdView.class).isShown());

		// Shown again, and reloaded and shown from the engine's thread, one banner stays: the newest.
		fromGlThread(() -> { AdMobBannersWrapper.show(); AdMobBannersWrapper.load("third", 1, false); AdMobBannersWrapper.show(); return null; });
		assertCalled("AdMobBannersWrapper.onBannerShown third AdMob");
		// find returns the first AdView in depth-first order, so with a single banner left this
		// checks that it is "third".
		assertEquals("third", find(activity.getWindow().getDecorView(), AdView.class).getAdUnitId());
		// Loading a new banner from the test thread takes the shown one out of the window before
		// anything is shown.
		AdMobBannersWrapper.load("fourth", 1, false);
		assertNull(find(activity.getWindow().getDecorView(), AdView.class));
		assertTrue(fromGlThread(() -> AdMobBannersWrapper.removeBanner("fourth")));
		// Read for its effect only, after the last banner is removed.
		engine.calls();

		// Without an activity a banner is sized for a baseline screen.
		java.lang.reflect.Field current = com.velsavio.framework.Velsavio.class.getDeclaredField("activity");
		current.setAccessible(true);
		current.set(null, null);
		// With no activity the density is exactly 1; the delta of 0 allows no rounding.
		assertEquals(1f, com.velsavio.ads.BannerUtils.getScreenDensity(), 0);
		current.set(null, activity);
	}

	@Test
	public void ironSourceStartsAndShowsInterstitialsAndRewardedVideos() throws Exception
	{
		// The segment name passed here is checked below on IronSource's segment.
		IronSourceWrapper.initialize("app-key", "whales", new HashMap<>());
		IronSourceRewardedVideosWrapper.init("app-key");
		IronSourceInterstitialsWrapper.init("app-key");
		assertCalled("IronSourceWrapper.callSDKInitializedCallback", "IronSourceRewardedVideosWrapper.onRewardedVideoHasChangedAvailability UNKNOWN true");
		assertEquals("whales", IronSource.segment.segmentName);

		assertTrue(IronSourceRewardedVideosWrapper.load("Home"));
		// The third argument is the user id, checked below as IronSource's dynamicUserId.
		IronSourceRewardedVideosWrapper.show("Home", new HashMap<>(), "player");
		assertCalled("IronSourceRewardedVideosWrapper.onRewardedVideoDidOpen UNKNOWN", "IronSourceRewardedVideosWrapper.onRewardedVideoDidStart UNKNOWN",
				"IronSourceRewardedVideosWrapper.onDidReceiveRewardForPlacement UNKNOWN Home reward 1", "IronSourceRewardedVideosWrapper.onRewardedVideoDidClose UNKNOWN",
				"IronSourceWrapper.onRewardedVideoImpressionRegistered ironSource rewarded_video USD 0");
		assertEquals("player", IronSource.dynamicUserId);

		assertTrue(IronSourceInterstitialsWrapper.load("Level"));
		assertCalled("IronSourceInterstitialsWrapper.onInterstitialLoaded UNKNOWN");
		IronSourceInterstitialsWrapper.show("Level", new HashMap<>());
		assertCalled("IronSourceInterstitialsWrapper.onInterstitialShown UNKNOWN", "IronSourceInterstitialsWrapper.onInterstitialDismissed UNKNOWN",
				"IronSourceWrapper.onInterstitialImpressionRegistered ironSource interstitial USD 0");
	}

	@Test
	public void ironSourceBannerIsShownHiddenMovedAndDestroyed() throws Exception
	{
		// An empty segment name is accepted.
		IronSourceWrapper.initialize("app-key", "", new HashMap<>());
		IronSourceBannersWrapper banners = new IronSourceBannersWrapper();
		banners.init();
		banners.load("");
		// The expected text has two spaces because the empty placement name sits between them.
		assertCalled("IronSourceBannersWrapper.onBannerLoadFailed  UNKNOWN");
		banners.load("Bottom");
		assertCalled("IronSourceBannersWrapper.onBannerLoaded Bottom UNKNOWN");

		banners.show(5, 0, 0);
		assertCalled("IronSourceBannersWrapper.onBannerShown Bottom UNKNOWN");
		IronSourceBannerLayout banner = find(activity.getWindow().getDecorView(), IronSourceBannerLayout.class);
		assertTrue(banner.isShown());
		// Hiding leaves the same layout in the window, not shown, and the next show makes it
		// visible again without a new load.
		assertTrue(banners.hideBanner("Bottom"));
		engine.calls();
		assertFalse(banner.isShown());
		banners.show(1, 0, 0);
		engine.calls();
		assertTrue(banner.isShown());
		// Showing again with 1 moves the banner: its parent RelativeLayout's gravity becomes top
		// centre.
		assertEquals(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, ((android.widget.RelativeLayout) banner.getParent()).getGravity());

		// Removal goes through the GL thread, and afterwards no banner layout is left in the
		// window.
		assertTrue(fromGlThread(() -> banners.removeBanner("Bottom")));
		assertCalled("IronSourceBannersWrapper.onBannerDismissed Bottom UNKNOWN");
		assertNull(find(activity.getWindow().getDecorView(), IronSourceBannerLayout.class));
	}

	@Test
	public void moPubStartsAndShowsInterstitialsAndRewardedVideos() throws Exception
	{
		MoPubWrapper.initialize("unit");
		MoPubRewardedVideosWrapper.init();
		engine.calls();
		assertTrue(MoPubWrapper.isInitialized());
		MoPubRewardedVideosWrapper.load("video", "", "player");
		assertCalled("MoPubRewardedVideosWrapper.onRewardedVideoLoadSuccess video UNKNOWN");
		MoPubRewardedVideosWrapper.show("video", "data");
		assertCalled("MoPubRewardedVideosWrapper.onRewardedVideoStarted video UNKNOWN",
				"MoPubRewardedVideosWrapper.onRewardedVideoCompleted video UNKNOWN reward 1", "MoPubRewardedVideosWrapper.onRewardedVideoClosed video UNKNOWN");

		// The id 7 given here appears in each of the interstitial's callbacks.
		MoPubInterstitialWrapper interstitial = new MoPubInterstitialWrapper(7, "interstitial");
		interstitial.load();
		assertCalled("MoPubInterstitialWrapper.onInterstitialLoaded 7 UNKNOWN");
		assertTrue(interstitial.isReady());
		interstitial.show();
		assertCalled("MoPubInterstitialWrapper.onInterstitialShown 7 UNKNOWN", "MoPubInterstitialWrapper.onInterstitialDismissed 7 UNKNOWN");

		// Once the activity is destroyed, later calls from the engine do nothing.
		interstitial.onDestroy();
		interstitial.setKeywords("level");
		interstitial.load();
		interstitial.show();
		engine.calls();
		// After onDestroy the interstitial stays not ready, whatever is called on it.
		assertFalse(interstitial.isReady());
	}

	@Test
	public void tapjoyOfferwallAndTapResearchSurveyOpenAndClose() throws Exception
	{
		// The user id is set before initialize, and the check below finds it on Tapjoy's userId.
		TapjoyOfferwallsWrapper.setUserId("player");
		TapjoyOfferwallsWrapper.initialize("tapjoy-token");
		assertCalled("TapjoyOfferwallsWrapper.callSDKInitializedCallback");
		assertEquals("player", Tapjoy.userId);
		assertTrue(TapjoyOfferwallsWrapper.load("Offerwall"));
		assertCalled("TapjoyOfferwallsWrapper.onOfferwallLoadSuccess Offerwall Tapjoy");
		TapjoyOfferwallsWrapper.show("Offerwall");
		assertCalled("TapjoyOfferwallsWrapper.onOfferwallShown Offerwall Tapjoy", "TapjoyOfferwallsWrapper.onOfferwallClosed Offerwall Tapjoy");

		TapResearchSurveysWrapper.setUserId("surveyed-player");
		TapResearchSurveysWrapper.initialize("survey", "client-token");
		assertEquals("surveyed-player", TapResearch.getInstance().userIdentifier);
		// A survey finished right after the start earns its reward.
		TapResearch.getInstance().rewardListener.onDidReceiveReward(new TRReward("Surveys", "gems", 5));
		assertCalled("TapResearchSurveysWrapper.onSurveyRewarded Surveys TapResearch gems 5");
		TapResearchSurveysWrapper.load("Surveys");
		assertCalled("TapResearchSurveysWrapper.onSurveyLoadSuccess Surveys TapResearch");
		TapResearchSurveysWrapper.show();
		assertCalled("TapResearchSurveysWrapper.onSurveyShown Surveys TapResearch", "TapResearchSurveysWrapper.onSurveyClosed Surveys TapResearch");
	}

	@Test
	public void adMostStartsWithTheConsentAndShowsOnlyALoadedPlacement() throws Exception
	{
		// Consent and user id are set before init; the asserts below read both from the SDK
		// instance's configuration.
		AdMostWrapper.setUserTargetedAdsConsent(true);
		AdMostWrapper.setUserId("player");
		AdMostWrapper.init("admost-app");
		assertCalled("AdMostWrapper.onSDKInitialized");
		assertTrue(AdMostWrapper.isInitialized());
		assertEquals(true, AdMost.getInstance().configuration.userConsent);
		assertEquals("player", AdMost.getInstance().userId);

		// An empty placement is refused at load. At show, both an empty placement and one never
		// loaded return false.
		assertFalse(AdMostInterstitialsWrapper.load(""));
		assertTrue(AdMostInterstitialsWrapper.load("Level"));
		engine.calls();
		assertTrue(AdMostInterstitialsWrapper.isReady("Level"));
		assertFalse(AdMostInterstitialsWrapper.show(""));
		assertFalse(AdMostInterstitialsWrapper.show("Menu"));
		assertTrue(AdMostInterstitialsWrapper.show("Level"));
		engine.calls();
		// A shown placement is no longer ready until it is loaded again.
		assertFalse(AdMostInterstitialsWrapper.isReady("Level"));
		assertTrue(ShadowLog.getLogsForTag("MCAds - AdMost Int").toString().contains("Interstitial Level shown by AdMost"));
	}

	@Test
	public void soomlaStartsOnceItHasAUserId() throws Exception
	{
		// Nothing starts while the user id is empty, so appKey stays null. setUserId then starts
		// it with the key given here.
		SoomlaTracebackWrapper.initialize("soomla-key", "", true);
		engine.calls();
		assertNull(SoomlaTraceback.getInstance().appKey);
		SoomlaTracebackWrapper.setUserId("player");
		engine.calls();
		assertEquals("soomla-key", SoomlaTraceback.getInstance().appKey);
		assertEquals("player", SoomlaTraceback.getInstance().userId);
	}

	@Test
	public void clickReportingCountsTapsOnAdScreensAndOpenedLinks() throws Exception
	{
		// The engine starts both trackers; Android then starts the ad networks' screens.
		new GestureSignalTracker();
		new UrlOpenSignalTracker();
		// The activity is started directly, not through an ad wrapper, and the touch goes to the
		// first child of its content view.
		Activity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
		View overlay = ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (30, 40) with meta state 0 is enough for the gesture tracker to
		// report a click.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
		assertCalled("GestureSignalTracker.onClick");

		// Starting this activity on its own is enough for the URL tracker to report an open.
		Robolectric.buildActivity(OpenUrlActivity.class).setup();
		assertCalled("UrlOpenSignalTracker.onUrlOpen");
	}

	@Test
	public void integrationValidatorReportsTheNetworksFoundAndMissing()
	{
		// Validation returns true even though the report lists a network as missing.
		assertTrue(IntegrationValidator.validateIntegration());
		String report = ShadowLog.getLogsForTag("IntegrationValidator").toString();
		assertTrue(report, report.contains("+ Found: [AdMob] - stand-in"));
		assertTrue(report, report.contains("- Missing: [ironSource]"));
	}
}
