/*
 * Drives each ulam ad adapter through the calls the engine makes: start the network SDK, load and
 * show interstitials and rewarded videos, and check the engine lines that report each step.
 * starting, loading and showing build parameter objects that answer with a given app key or
 * placement id. assertCalled and count search the collected engine output. Most adapters print
 * GenericAdapter lines ending in the network's name, while AdTiming and MoPub are built around a
 * native object name and print under their own class. The tests also cover loads asked for before
 * start, empty placements, used ads shown a second time, and Vungle's retried start.
 */
package com.selvilia.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;
import com.velsavio.ads.ulam.AdColonyAdapter;
import com.velsavio.ads.ulam.AdTimingAdapter;
import com.velsavio.ads.ulam.AppLovinAdapter;
import com.velsavio.ads.ulam.FacebookAdapter;
import com.velsavio.ads.ulam.GoogleAdManagerAdapter;
import com.velsavio.ads.ulam.GoogleAdMobAdapter;
import com.velsavio.ads.ulam.IronSourceAdapter;
import com.velsavio.ads.ulam.MoPubAdapter;
import com.velsavio.ads.ulam.TapjoyAdapter;
import com.velsavio.ads.ulam.UnityAdsAdapter;
import com.velsavio.ads.ulam.VungleAdapter;
import com.velsavio.ads.ulam.utilities.AdapterInitialisationParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterLoadParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterShowParametersCompanion;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.AbstractMap;

/**
 * The ulam adapters, each from the entries that the engine calls, against the ad networks'
 * stand-ins; the tests hand over the settings that the engine's parameter objects would carry.
 */
@RunWith(RobolectricTestRunner.class)
public class UlamTest
{
	/**
	 * Return values of the load calls: REQUESTED when the request went out, REQUEST_FAILED when
	 * the adapter refused it at once.
	 */
	private static final int REQUESTED = 0;
	private static final int REQUEST_FAILED = 1;

	@Rule
	public final EngineOutput engine = new EngineOutput();

	@Before
	public void start()
	{
		// Every test starts from a newly built activity; statics on the adapters, such as
		// IronSourceAdapter's, are not reset here.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static AdapterInitialisationParametersCompanion starting(String appKey)
	{
		// Only the app key and the two ad kinds are overridden, with both kinds switched on; 0
		// goes to the companion's constructor unchanged.
		return new AdapterInitialisationParametersCompanion(0)
		{
			@Override
			public String getAppKey() { return appKey; }

			@Override
			public boolean shouldUseInterstitials() { return true; }

			@Override
			public boolean shouldUseRewardedVideos() { return true; }
		};
	}

	private static AdapterLoadParametersCompanion loading(String placementId)
	{
		// Only the placement id is overridden; showing must be given the same id for the show to
		// find the loaded ad.
		return new AdapterLoadParametersCompanion(0)
		{
			@Override
			public String getPlacementId() { return placementId; }
		};
	}

	private static AdapterShowParametersCompanion showing(String placementId)
	{
		return new AdapterShowParametersCompanion(0)
		{
			@Override
			public String getPlacementId() { return placementId; }
		};
	}

	private void assertCalled(String... calls) throws InterruptedException
	{
		// The output is read once, and each call is looked for as a substring of the whole text,
		// in any order.
		String printed = engine.calls();
		for (String call : calls)
			assertTrue(printed, printed.contains("engine: " + call));
	}

	private int count(String call) throws InterruptedException
	{
		// split with limit -1 keeps trailing empty pieces, so two printed lines give three pieces
		// and a count of 2.
		return engine.calls().split("engine: " + call, -1).length - 1;
	}

	@Test
	public void adColonyLoadsShowsAndRewardsByZone() throws Exception
	{
		AdColonyAdapter adapter = new AdColonyAdapter();
		assertTrue(adapter.initializeSDK(starting("app")));
		// Starting succeeds and reports adcolony with true.
		assertCalled("GenericAdapter.onNetworkSDKInitialised adcolony true");
		assertEquals(REQUESTED, adapter.loadInterstitial(loading("zone-i")));
		assertCalled("GenericAdapter.onInterstitialLoaded zone-i adcolony");
		assertTrue(adapter.showInterstitial(showing("zone-i")));
		assertCalled("GenericAdapter.onInterstitialShown zone-i adcolony", "GenericAdapter.onInterstitialDismissed zone-i adcolony");
		// A shown interstitial is used up, so showing it again returns false.
		assertFalse(adapter.showInterstitial(showing("zone-i")));

		AdColonyAdapter.setUserId("player");
		adapter.loadRewardedVideo(loading("zone-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded zone-r adcolony");
		assertTrue(adapter.showRewardedVideo(showing("zone-r")));
		assertCalled("GenericAdapter.onRewardedVideoShown zone-r adcolony", "GenericAdapter.onRewardedVideoRewarded zone-r reward 1 adcolony",
				"GenericAdapter.onRewardedVideoDismissed zone-r adcolony");
		// The user id reaches AdColony's app options with a fixed suffix after it.
		assertEquals("player___SEP___", AdColony.appOptions.userId);

		adapter.loadInterstitial(loading(""));
		// An empty zone fails by callback; the empty zone follows the message, hence the double
		// space.
		assertCalled("GenericAdapter.onInterstitialFailedToLoad AdColony Interstitial no fill  adcolony");
	}

	@Test
	public void appLovinLoadsShowsAndRewardsAndRefusesAnEmptyPlacement() throws Exception
	{
		AppLovinAdapter adapter = new AppLovinAdapter();
		adapter.initializeSDK(starting("key"));
		assertCalled("GenericAdapter.onNetworkSDKInitialised applovin true");
		// AppLovin refuses an empty placement at once with REQUEST_FAILED, while AdColony reports
		// it through a callback.
		assertEquals(REQUEST_FAILED, adapter.loadInterstitial(loading("")));
		assertEquals(REQUESTED, adapter.loadInterstitial(loading("zone-i")));
		assertCalled("GenericAdapter.onInterstitialLoaded zone-i applovin");
		assertTrue(adapter.showInterstitial(showing("zone-i")));
		assertCalled("GenericAdapter.onInterstitialShown zone-i applovin", "GenericAdapter.onInterstitialDismissed zone-i applovin");

		adapter.loadRewardedVideo(loading("zone-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded zone-r applovin");
		assertTrue(adapter.showRewardedVideo(showing("zone-r")));
		assertCalled("GenericAdapter.onRewardedVideoShown zone-r applovin", "GenericAdapter.onRewardedVideoRewarded zone-r reward 1 applovin",
				"GenericAdapter.onRewardedVideoDismissed zone-r applovin");
		// The rewarded ad was used by the show before, so a second show returns false.
		assertFalse(adapter.showRewardedVideo(showing("zone-r")));
	}

	@Test
	public void adTimingLoadsShowsAndRewardsForItsNativeObject() throws Exception
	{
		// AdTiming takes a native object name and plain strings instead of parameter objects, and
		// its lines carry the name timing.
		AdTimingAdapter adapter = new AdTimingAdapter("timing");
		adapter.initializeSDK("key");
		adapter.loadInterstitial("");
		// An empty placement fails by callback, printing the name and then an empty message.
		assertCalled("AdTimingAdapter.onInterstitialDidFailToLoadWithError timing ");
		adapter.loadInterstitial("placement-i");
		assertCalled("AdTimingAdapter.onInterstitialDidLoad timing");
		assertTrue(adapter.showInterstitial("placement-i"));
		assertCalled("AdTimingAdapter.onInterstitialDidOpen", "AdTimingAdapter.onInterstitialDidClose");
		// The interstitial was used by the first show, so the second one returns false.
		assertFalse(adapter.showInterstitial("placement-i"));

		adapter.loadRewardedVideo("placement-r");
		assertCalled("AdTimingAdapter.onRewardedVideoDidLoad");
		assertTrue(adapter.showRewardedVideo("placement-r"));
		assertCalled("AdTimingAdapter.onRewardedVideoDidOpen timing", "AdTimingAdapter.onRewardedVideoDidReward timing", "AdTimingAdapter.onRewardedVideoDidClose timing");
	}

	@Test
	public void facebookReplaysALoadAskedForBeforeItStarted() throws Exception
	{
		FacebookAdapter adapter = new FacebookAdapter();
		// Loading before initializeSDK still returns REQUESTED; the load waits and is replayed
		// after the start, which the next check shows.
		assertEquals(REQUESTED, adapter.loadInterstitial(loading("fb-i")));
		adapter.initializeSDK(starting(""));
		assertCalled("GenericAdapter.onNetworkSDKInitialised facebook true", "GenericAdapter.onInterstitialLoaded fb-i facebook");
		assertTrue(adapter.showInterstitial(showing("fb-i")));
		assertCalled("GenericAdapter.onInterstitialShown fb-i facebook", "GenericAdapter.onInterstitialDismissed fb-i facebook");
		assertFalse(adapter.showInterstitial(showing("fb-i")));

		adapter.loadRewardedVideo(loading("fb-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded fb-r facebook");
		assertTrue(adapter.showRewardedVideo(showing("fb-r")));
		// Facebook's reward has an empty name and amount 0, hence the double space.
		assertCalled("GenericAdapter.onRewardedVideoShown fb-r facebook", "GenericAdapter.onRewardedVideoRewarded fb-r  0 facebook",
				"GenericAdapter.onRewardedVideoDismissed fb-r facebook");

		adapter.loadInterstitial(loading(""));
		// An empty placement fails with 1001: No fill, followed by the empty placement.
		assertCalled("GenericAdapter.onInterstitialFailedToLoad 1001: No fill  facebook");
	}

	@Test
	public void adMobLoadsShowsAndRewardsAndReportsAShowWithoutAnAd() throws Exception
	{
		GoogleAdMobAdapter adapter = new GoogleAdMobAdapter();
		adapter.initializeSDK(starting(""));
		assertCalled("GenericAdapter.onNetworkSDKInitialised admob true");
		adapter.loadInterstitial(loading("ca-i"));
		assertCalled("GenericAdapter.onInterstitialLoaded ca-i admob");
		assertTrue(adapter.showInterstitial(showing("ca-i")));
		assertCalled("GenericAdapter.onInterstitialShown ca-i admob", "GenericAdapter.onInterstitialDismissed ca-i admob");

		adapter.loadRewardedVideo(loading("ca-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded ca-r admob");
		adapter.showRewardedVideo(showing("ca-r"));
		assertCalled("GenericAdapter.onRewardedVideoShown ca-r admob", "GenericAdapter.onRewardedVideoRewarded ca-r reward 1 admob",
				"GenericAdapter.onRewardedVideoDismissed ca-r admob");
		// Without a new load, a second rewarded show reports failure by callback instead of
		// returning false.
		adapter.showRewardedVideo(showing("ca-r"));
		assertCalled("GenericAdapter.onRewardedVideoFailedToShow Rewarded Video not loaded yet ca-r admob");

		adapter.loadInterstitial(loading(""));
		// The failure message carries error 1, then the empty placement.
		assertCalled("GenericAdapter.onInterstitialFailedToLoad Google AdMob Interstitial failed to load with error:1  admob");
	}

	@Test
	public void adManagerLoadsShowsAndRewards() throws Exception
	{
		GoogleAdManagerAdapter adapter = new GoogleAdManagerAdapter();
		// Unlike Facebook, Ad Manager refuses a load asked for before its start.
		assertEquals(REQUEST_FAILED, adapter.loadInterstitial(loading("gam-i")));
		adapter.initializeSDK(starting(""));
		engine.calls();
		assertEquals(REQUESTED, adapter.loadInterstitial(loading("gam-i")));
		assertCalled("GenericAdapter.onInterstitialLoaded gam-i googleadmanager");
		assertTrue(adapter.showInterstitial(showing("gam-i")));
		assertCalled("GenericAdapter.onInterstitialShown gam-i googleadmanager", "GenericAdapter.onInterstitialDismissed gam-i googleadmanager");

		adapter.loadRewardedVideo(loading("gam-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded gam-r googleadmanager");
		adapter.showRewardedVideo(showing("gam-r"));
		assertCalled("GenericAdapter.onRewardedVideoShown gam-r googleadmanager", "GenericAdapter.onRewardedVideoRewarded gam-r reward 1 googleadmanager",
				"GenericAdapter.onRewardedVideoDismissed gam-r googleadmanager");
		assertFalse(adapter.showRewardedVideo(showing("gam-r")));
	}

	@Test
	public void ironSourceLoadsShowsAndRewardsAndKeepsOneAdPerInstance() throws Exception
	{
		// IronSource is driven through static methods, so what it loads belongs to no adapter
		// instance.
		assertTrue(IronSourceAdapter.initializeSDK(starting("key")));
		assertCalled("GenericAdapter.onNetworkSDKInitialised ironsource true");
		assertEquals(REQUESTED, IronSourceAdapter.loadInterstitial(loading("is-i")));
		assertCalled("GenericAdapter.onInterstitialLoaded is-i ironsource");
		// A placement that already holds a loaded ad refuses a second load.
		assertEquals(REQUEST_FAILED, IronSourceAdapter.loadInterstitial(loading("is-i")));
		assertTrue(IronSourceAdapter.showInterstitial(showing("is-i")));
		assertCalled("GenericAdapter.onInterstitialShown is-i ironsource", "GenericAdapter.onInterstitialDismissed is-i ironsource");

		IronSourceAdapter.loadRewardedVideo(loading("is-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded is-r ironsource");
		assertTrue(IronSourceAdapter.showRewardedVideo(showing("is-r")));
		// IronSource's reward line has an empty name and amount 0.
		assertCalled("GenericAdapter.onRewardedVideoShown is-r ironsource", "GenericAdapter.onRewardedVideoRewarded is-r  0 ironsource",
				"GenericAdapter.onRewardedVideoDismissed is-r ironsource");
		assertFalse(IronSourceAdapter.showRewardedVideo(showing("is-r")));
	}

	@Test
	public void moPubLoadsShowsAndRewardsForItsNativeObject() throws Exception
	{
		MoPubAdapter adapter = new MoPubAdapter("mopub");
		// The unit id passed to start is an ad unit, separate from those loaded below.
		adapter.initializeSDK("unit");
		// Another native object asks for an interstitial while the SDK may still be starting.
		new MoPubAdapter("other").loadInterstitial("unit-o");
		assertCalled("MoPubAdapter.onInterstitialDidLoad other");
		adapter.loadInterstitial("unit-i");
		assertCalled("MoPubAdapter.onInterstitialDidLoad mopub");
		// showInterstitial takes no unit and shows what this native object loaded.
		assertTrue(adapter.showInterstitial());
		assertCalled("MoPubAdapter.onInterstitialDidOpen", "MoPubAdapter.onInterstitialDidClose");

		// The rewarded load carries the player id, and the show carries custom data.
		adapter.loadRewardedVideo("unit-r", "player");
		assertCalled("MoPubAdapter.onRewardedVideoDidLoad");
		assertTrue(adapter.showRewardedVideo("unit-r", "data"));
		assertCalled("MoPubAdapter.onRewardedVideoDidOpen mopub", "MoPubAdapter.onRewardedVideoDidReward mopub reward 1", "MoPubAdapter.onRewardedVideoDidClose mopub");
		// The video was used by the show, so showing it again returns false.
		assertFalse(adapter.showRewardedVideo("unit-r", "data"));

		// The player's choice reaches the SDK; a video that breaks off in play is reported.
		MoPubAdapter.setUserTargetedAdsConsent(false);
		// The consent choice lands on the personal information manager.
		assertEquals(false, MoPub.getPersonalInformationManager().consent);
		// The SDK's static listener is fetched by reflection to send a playback error as the
		// network would.
		java.lang.reflect.Field listener = MoPubRewardedVideos.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((MoPubRewardedVideoListener) listener.get(null)).onRewardedVideoPlaybackError("unit-r", MoPubErrorCode.VIDEO_NOT_AVAILABLE);
		// The error prints as code 2 and its name for the mopub object.
		assertCalled("MoPubAdapter.onRewardedVideoDidFailToShowWithError mopub 2: VIDEO_NOT_AVAILABLE");
	}

	@Test
	public void tapjoyLoadsAndShowsOnePlacementAtATime() throws Exception
	{
		TapjoyAdapter adapter = new TapjoyAdapter();
		adapter.initializeSDK(starting("token"));
		assertCalled("GenericAdapter.onNetworkSDKInitialised tapjoy true");
		adapter.loadInterstitial(loading("tj-i"));
		assertCalled("GenericAdapter.onInterstitialLoaded tj-i tapjoy");
		// A placement whose ad is loaded and not yet shown refuses another load.
		assertEquals(REQUEST_FAILED, adapter.loadInterstitial(loading("tj-i")));
		assertTrue(adapter.showInterstitial(showing("tj-i")));
		assertCalled("GenericAdapter.onInterstitialShown tj-i tapjoy", "GenericAdapter.onInterstitialDismissed tj-i tapjoy");

		// The reward for tj-r is set before loading, and it comes back as gems 5.
		Tapjoy.rewards.put("tj-r", new AbstractMap.SimpleEntry<>("gems", 5));
		adapter.loadRewardedVideo(loading("tj-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded tj-r tapjoy");
		assertTrue(adapter.showRewardedVideo(showing("tj-r")));
		assertCalled("GenericAdapter.onRewardedVideoShown tj-r tapjoy", "GenericAdapter.onRewardedVideoRewarded tj-r gems 5 tapjoy",
				"GenericAdapter.onRewardedVideoDismissed tj-r tapjoy");
		assertFalse(adapter.showRewardedVideo(showing("tj-r")));
	}

	@Test
	public void unityAdsReplaysEarlyLoadsAndRewardsACompletedVideo() throws Exception
	{
		// Like Facebook, an early load returns REQUESTED and is replayed after the start.
		assertEquals(REQUESTED, UnityAdsAdapter.loadInterstitial(loading("u-i")));
		UnityAdsAdapter.initializeSDK(starting("game"));
		assertCalled("GenericAdapter.onNetworkSDKInitialised unityads true", "GenericAdapter.onInterstitialLoaded u-i unityads");
		assertTrue(UnityAdsAdapter.showInterstitial(showing("u-i")));
		assertCalled("GenericAdapter.onInterstitialShown u-i unityads", "GenericAdapter.onInterstitialDismissed u-i unityads");
		UnityAdsAdapter.showInterstitial(showing("u-i"));
		// The used placement counts as not loaded, so the second show fails by callback.
		assertCalled("GenericAdapter.onInterstitialFailedToShow Placement is not loaded u-i unityads");

		UnityAdsAdapter.setUserId("player");
		UnityAdsAdapter.loadRewardedVideo(loading("u-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded u-r unityads");
		assertTrue(UnityAdsAdapter.showRewardedVideo(showing("u-r")));
		// Here the reward line, with an empty name and 0, may follow the dismissal; assertCalled
		// ignores the order.
		assertCalled("GenericAdapter.onRewardedVideoShown u-r unityads", "GenericAdapter.onRewardedVideoDismissed u-r unityads",
				"GenericAdapter.onRewardedVideoRewarded u-r  0 unityads");
		// The player id reaches the server_id metadata with RV_ in front and the same suffix
		// behind.
		assertEquals("RV_player___SEP___", MetaData.committed.get("player.server_id"));
	}

	@Test
	public void vungleRetriesItsStartWithGrowingDelaysThenLoadsShowsAndRewards() throws Exception
	{
		final String failed = "GenericAdapter.onNetworkSDKInitialised vungle false";
		// This interstitial asked for before any start waits through all of the failed attempts.
		assertEquals(REQUESTED, VungleAdapter.loadInterstitial(loading("v-i")));
		// An empty app key fails the start at once, and the adapter then retries on the main
		// looper.
		VungleAdapter.initializeSDK(starting(""));
		assertEquals(1, count(failed));
		for (int attempt = 2; attempt <= 8; attempt++)
		{
			// The delay doubles from 1000 ms: before attempt 2 it is 1000 ms, before attempt 8 it
			// is 1000 << 6 = 64000 ms.
			long delay = 1000L << (attempt - 2);
			// Idling one millisecond short proves the retry has not run yet; the final millisecond
			// below triggers it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
			assertEquals(attempt - 1, count(failed));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			assertEquals(attempt, count(failed));
		}
		// After the eighth failure, the interstitial asked for earlier fails with No app id.
		assertCalled("GenericAdapter.onInterstitialFailedToLoad No app id v-i vungle");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		// Ten more minutes bring no ninth attempt, so retries stop at eight.
		assertEquals(8, count(failed));

		// Started again with an app id, it loads the interstitial that waited for it.
		VungleAdapter.initializeSDK(starting("app"));
		// The start with an app id succeeds and loads the interstitial that was still waiting.
		assertCalled("GenericAdapter.onNetworkSDKInitialised vungle true", "GenericAdapter.onInterstitialLoaded v-i vungle");
		// A rewarded load under the id that holds the loaded interstitial is refused.
		assertEquals(REQUEST_FAILED, VungleAdapter.loadRewardedVideo(loading("v-i")));
		assertTrue(VungleAdapter.showInterstitial(showing("v-i")));
		assertCalled("GenericAdapter.onInterstitialShown v-i vungle", "GenericAdapter.onInterstitialDismissed v-i vungle");

		VungleAdapter.setUserId("player");
		VungleAdapter.loadRewardedVideo(loading("v-r"));
		assertCalled("GenericAdapter.onRewardedVideoLoaded v-r vungle");
		assertTrue(VungleAdapter.showRewardedVideo(showing("v-r")));
		assertCalled("GenericAdapter.onRewardedVideoShown v-r vungle", "GenericAdapter.onRewardedVideoRewarded v-r  0 vungle",
				"GenericAdapter.onRewardedVideoDismissed v-r vungle");
		// The user id reaches Vungle's incentivized user id with the same fixed suffix.
		assertEquals("player___SEP___", Vungle.incentivizedUserId);
	}
}
