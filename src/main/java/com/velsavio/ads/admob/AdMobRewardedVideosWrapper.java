/*
 * Loads and shows rewarded ads through static methods, keying each loaded ad by a caller-chosen
 * unique identifier so several ads can be held at once. load checks its arguments, then on the
 * Android UI thread builds a request with consent extras from AdMobWrapper and stores the ad in a
 * shared map when it arrives. show looks up the ad by its identifier, sets server-side
 * verification data and the revenue and full-screen callbacks, then displays it. Dismissal or a
 * show failure removes the map entry. Each outcome is passed to native code together with the
 * identifier and a network name.
 */
package com.velsavio.ads.admob;

import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.HashMap;

public class AdMobRewardedVideosWrapper
{

	/**
	 * Loaded ads keyed by unique identifier. An entry is added on load success and removed when
	 * its ad is dismissed or fails to show. Loading again with the same identifier replaces the
	 * earlier ad.
	 */
	private static HashMap<String, RewardedAd> s_rewardedAdsContainer = new HashMap<String, RewardedAd>();
	private static final String UNKNOWN_NETWORK = "UNKNOWN";
	private static final String ADMOB_NETWORK = "AdMob";
	private static final String TAG = "AdMobRewardedVideosWrapper";
	
	/**
	 * Maps the adapter class name to a short network name by ordered, case-insensitive substring
	 * checks, where the first match wins. Returns UNKNOWN for a null ad, missing response info, an
	 * empty name or no match.
	 */
	private static String findNetworkName(RewardedAd rewardedAd) {

    	String result = UNKNOWN_NETWORK;

    	if(rewardedAd != null) {
			ResponseInfo responseInfo = rewardedAd.getResponseInfo();
			if(responseInfo != null) {
				String mediationName =  responseInfo.getMediationAdapterClassName();

				if(mediationName != null && !mediationName.isEmpty()) {
					String mediationNameLower = mediationName.toLowerCase();

					//AdColony
					if(mediationNameLower.contains("adcolony")) {
						result = "AdColony";
					}

					//Facebook
					else if(mediationNameLower.contains("facebook")) {
						result = "Facebook";
					}

					//Mopub
					else if(mediationNameLower.contains("mopub")) {
						result = "MoPub";
					}

					//IronSource
					else if(mediationNameLower.contains("ironsource")) {
						result = "IronSource";
					}

					//Tapjoy
					else if(mediationNameLower.contains("tapjoy")) {
						result = "Tapjoy";
					}

					//Unity
					else if(mediationNameLower.contains("unity")) {
						result = "Unity";
					}

					//Vungle
					else if(mediationNameLower.contains("vungle")) {
						result = "Vungle";
					}

					// If we detect that related object is pure AdMob - this object shall be equal to this string otherwise UNKNOWN
					else if(mediationNameLower.contains("admob")) {
						result = "AdMob";
					}
				}



			}
		}

    	return result;

	}
	
	/**
	 * Native receivers; each one takes the unique identifier that was passed to load or show.
	 */
	private static native void onRewardedVideoPlayFailure(String uniqueIdentifier, String adNetwork, String errorDesc);

	private static native void onRewardedVideoLoadFailure(String uniqueIdentifier, String adNetwork, String errorDesc);

	private static native void onRewardedVideoLoadSuccess(String uniqueIdentifier, String adNetwork);

	private static native void onRewardedVideoStarted(String uniqueIdentifier, String adNetwork);

	private static native void onRewardedVideoClosed(String uniqueIdentifier, String adNetwork);

	private static native void onRewardedVideoCompleted(String uniqueIdentifier, String adNetwork, String customId, int customValue);

	private static native void onRewardedVideoImpressionRevenue(String uniqueIdentifier, String adNetwork, String adUnitId, String currencyCode, double revenue);

	
	/**
	 * Returns true once a request is queued, not when the ad has loaded; the result arrives later
	 * through onRewardedVideoLoadSuccess or onRewardedVideoLoadFailure. A null or empty ad unit or
	 * identifier logs a message and returns false without queuing anything.
	 */
	public static boolean load(final String adUnitId, final String uniqueIdentifier)
	{
		if(adUnitId != null && !adUnitId.isEmpty())
		{
			if(uniqueIdentifier != null && !uniqueIdentifier.isEmpty())
			{
		        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
				{
		            @Override
		            public void run()
					{
		            	final AdRequest.Builder requestBuilder = new AdRequest.Builder();

						Bundle extras = new Bundle();

						// Allows personalized ads consent to be set as a network extra argument at ad load time
						if(AdMobWrapper.arePersonalizedAdsEnabled() != AdMobWrapper.Consent.UNKNOWN) {
							// npa is "0" when personalized consent is GRANTED and "1" when it is
							// REVOKED; it is omitted when UNKNOWN.
							extras.putString("npa",  AdMobWrapper.arePersonalizedAdsEnabled()==AdMobWrapper.Consent.GRANTED ? "0" : "1");
						}

						// Allows the restricted data processing extra parameter to be set as a network extra argument at ad load time
						if(AdMobWrapper.isRestrictedDataProcessingEnabled() != AdMobWrapper.Consent.UNKNOWN) {
							// rdp is 0 when the CCPA setting is GRANTED and 1 when it is REVOKED;
							// it is omitted when UNKNOWN.
							extras.putInt("rdp", AdMobWrapper.isRestrictedDataProcessingEnabled()==AdMobWrapper.Consent.GRANTED? 0 : 1);
						}

						requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

						RewardedAd.load(Velsavio.getActivity(), adUnitId, requestBuilder.build(), new RewardedAdLoadCallback() {

							@Override
							public void onAdFailedToLoad(LoadAdError error) {

								ResponseInfo responseInfo = error.getResponseInfo();
								// Only the error code is sent as the description, so a code of 3
								// is sent as "3". The raw adapter class name stands in for the
								// network name.
								onRewardedVideoLoadFailure(uniqueIdentifier, responseInfo != null ? responseInfo.getMediationAdapterClassName() : UNKNOWN_NETWORK, Integer.toString(error.getCode()));
							}

							@Override
							public void onAdLoaded(RewardedAd rewardedAd) {

								// The ad is stored before native code is notified, so a show
								// issued from the success callback already finds it.
								s_rewardedAdsContainer.put(uniqueIdentifier, rewardedAd);

								onRewardedVideoLoadSuccess(uniqueIdentifier,  findNetworkName(rewardedAd));

							}
						});
		            }
		        });
	        
				return true;
			}
			else
			{
				Log.d(TAG, "UniqueID is empty, please provide a valid unique identifier");
			}
		}
		else
		{
			Log.d(TAG, "AdUnit is empty, please provide a valid adUnit");
		}
		
		return false;
	}
		
	/**
	 * Returns true whenever the identifier is non-empty and the show is queued. Whether an ad
	 * exists is checked later on the UI thread, and a missing ad is reported through
	 * onRewardedVideoPlayFailure rather than through this return value.
	 */
	public static boolean show(final String uniqueIdentifier, final String userId, final String customData) {

		if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {
			Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
				@Override
				public void run()
				{
					if(s_rewardedAdsContainer.containsKey(uniqueIdentifier))
					{
						final RewardedAd rewardedAd = s_rewardedAdsContainer.get(uniqueIdentifier);

						// userId and customData are attached for server-side reward verification
						// each time show runs.
						ServerSideVerificationOptions options =
								new ServerSideVerificationOptions.Builder()
										.setCustomData(customData)
										.setUserId(userId).build();
						rewardedAd.setServerSideVerificationOptions(options);

						if (rewardedAd != null)
						{
							rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {

								@Override
								public void onPaidEvent(AdValue adValue) {
									// Micros are converted to currency units, so 1500000 micros
									// becomes 1.5.
									onRewardedVideoImpressionRevenue(uniqueIdentifier, findNetworkName(rewardedAd), rewardedAd.getAdUnitId(), adValue.getCurrencyCode(), adValue.getValueMicros()/1000000.0);
								}
							});

							rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback()
							{
								@Override
								public void onAdDismissedFullScreenContent()
								{
									onRewardedVideoClosed(uniqueIdentifier, findNetworkName(rewardedAd));
									// Once the entry is removed, the identifier needs a new load
									// before it can be shown again; an ad loaded for it meanwhile
									// stays.
									if(s_rewardedAdsContainer.get(uniqueIdentifier) == rewardedAd)
										s_rewardedAdsContainer.remove(uniqueIdentifier);
								}

								@Override
								public void onAdFailedToShowFullScreenContent(AdError adError) {
									onRewardedVideoPlayFailure(uniqueIdentifier, findNetworkName(rewardedAd), Integer.toString(adError.getCode()));
									if(s_rewardedAdsContainer.get(uniqueIdentifier) == rewardedAd)
										s_rewardedAdsContainer.remove(uniqueIdentifier);
								}

								@Override
								public void onAdShowedFullScreenContent() {
									onRewardedVideoStarted(uniqueIdentifier, findNetworkName(rewardedAd));
								}
							});

							rewardedAd.show(Velsavio.getActivity(), new OnUserEarnedRewardListener() {
								@Override
								public void onUserEarnedReward(RewardItem rewardItem) {
									// The reward item's type and amount are forwarded as customId
									// and customValue.
									onRewardedVideoCompleted(uniqueIdentifier, findNetworkName(rewardedAd), rewardItem.getType(), rewardItem.getAmount());
								}
							});
						}
						else
						{
							Log.e(TAG, "Error: RewardedVideo for uniqueID: " + uniqueIdentifier + " is not yet loaded - can't show!");
							onRewardedVideoPlayFailure(uniqueIdentifier,findNetworkName(rewardedAd) , "Ad not yet loaded");
						}
					}
					else
					{
						Log.e(TAG, "Error: RewardedVideo for uniqueID: " + uniqueIdentifier + " is not yet loaded - can't show!");
						// An identifier with no map entry, because it was never loaded, is still
						// loading or was already shown, fails here with UNKNOWN as the network.
						onRewardedVideoPlayFailure(uniqueIdentifier, UNKNOWN_NETWORK, "Ad not yet created");
					}
				}
			});
			
			return true;
		}
		else
		{
			Log.d(TAG, "AdUnit is empty, please provide a valid adUnit");
		}
		
		return false;
	}
}
