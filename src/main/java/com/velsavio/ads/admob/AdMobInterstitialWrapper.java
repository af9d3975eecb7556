/*
 * Wraps one Google Mobile Ads interstitial for a single ad unit and reports its life cycle to
 * native code. load posts a request on the Android UI thread, adding consent extras taken from
 * AdMobWrapper, and the loaded ad is kept in one field that isReady checks. show attaches revenue
 * and full-screen callbacks before displaying the ad. Dismissal or a show failure clears the
 * field, so another load is needed. nativeDestroyed detaches the callback and drops the ad, also
 * on the UI thread.
 */
package com.velsavio.ads.admob;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class AdMobInterstitialWrapper
{
	/**
	 * Network name reported when there is no ad, no response info or no usable adapter class name.
	 */
	private static final String UNKNOWN_NETWORK = "UNKNOWN";

	/**
	 * The loaded ad, or null. It is set by the load callback and cleared after dismissal, after a
	 * show failure or by nativeDestroyed.
	 */
	private InterstitialAd interstitial;
	private String adUnitId;

	private static final String TAG = "AdMobInterstitialWrapper";

	/**
	 * Maps the mediation adapter class name to a short display name by case-insensitive substring
	 * checks. The checks run in order and the first match wins, so a name containing both adcolony
	 * and admob is reported as AdColony. Returns UNKNOWN for a null ad, missing response info, an
	 * empty name or no match.
	 */
	private static String findNetworkName(InterstitialAd interstitial) {

		String result = UNKNOWN_NETWORK;

		if(interstitial != null) {
			ResponseInfo responseInfo = interstitial.getResponseInfo();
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
	 * Native receivers for the life-cycle events raised in load and show below.
	 */
	private native void onInterstitialLoadFailed(String adNetwork, String errorDescription);
	private native void onInterstitialLoaded(String adNetwork);
	private native void onInterstitialShowFailed(String adNetwork, String errorDescription);
	private native void onInterstitialDismissed(String adNetwork);
	private native void onInterstitialShown(String adNetwork);
	private native void onInterstitialImpressionRevenue(String adNetwork, String adUnit, String currencyCode, double revenue);

	public AdMobInterstitialWrapper(long nativePointer, String adUnit) {
		adUnitId = adUnit;
	}

	public boolean isReady() {
		// True only while a loaded ad is held; it turns false again once that ad is dismissed,
		// fails to show or is destroyed.
		return (interstitial != null);
	}

	public void load()
	{
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
            	AdRequest.Builder request = new AdRequest.Builder();

				Bundle extras = new Bundle();

				// Allows personalized ads consent to be set as a network extra argument at ad load time
				if(AdMobWrapper.arePersonalizedAdsEnabled() != AdMobWrapper.Consent.UNKNOWN) {
					// npa is "0" when personalized consent is GRANTED and "1" when it is REVOKED;
					// UNKNOWN leaves the key out entirely.
					extras.putString("npa",  AdMobWrapper.arePersonalizedAdsEnabled()==AdMobWrapper.Consent.GRANTED ? "0" : "1");
				}

				// Allows the restricted data processing extra parameter to be set as a network extra argument at ad load time
				if(AdMobWrapper.isRestrictedDataProcessingEnabled() != AdMobWrapper.Consent.UNKNOWN) {
					// rdp follows the CCPA setting: 0 when GRANTED and 1 when REVOKED, stored as
					// an int where npa is a string.
					extras.putInt("rdp", AdMobWrapper.isRestrictedDataProcessingEnabled()==AdMobWrapper.Consent.GRANTED? 0 : 1);
				}

				request.addNetworkExtrasBundle(AdMobAdapter.class, extras);


				InterstitialAd.load(Velsavio.getActivity(), adUnitId, request.build(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						ResponseInfo responseInfo = error.getResponseInfo();
						// No ad object exists on failure, so the raw adapter class name is
						// reported instead of a short name, or UNKNOWN when the error carries no
						// response info.
						onInterstitialLoadFailed(responseInfo != null ? responseInfo.getMediationAdapterClassName() : UNKNOWN_NETWORK,"Google AdMob Interstitial failed to load with error: " + error.getCode());
					}

					@Override
					public void onAdLoaded(final InterstitialAd interstitialAd) {

						// The ad is stored before native code is notified, so isReady already
						// returns true when onInterstitialLoaded arrives.
						interstitial = interstitialAd;

						onInterstitialLoaded(findNetworkName(interstitialAd));
					}
				});
            }
        });
	}

	public void nativeDestroyed()
	{
		if(interstitial != null)
		{
			// The field is cleared inside a task on the UI thread, the same context in which show
			// reads it.
			Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
			{
			    @Override
			    public void run()
				{
					// Removing the callback stops later dismissal or failure events from reaching
					// native code; a dismissal may already have cleared the field.
					if(interstitial != null)
						interstitial.setFullScreenContentCallback(null);
					interstitial = null;
			    }
			});
		}
	}

	public void show()
	{
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
		{
            @Override
            public void run() {

				// With no loaded ad, show does nothing and no native callback fires.
				if(interstitial != null) {
					final InterstitialAd shown = interstitial;
					interstitial.setOnPaidEventListener(new OnPaidEventListener() {
						@Override
						public void onPaidEvent(AdValue adValue) {
							// Revenue arrives in micros; dividing by 1,000,000 gives currency
							// units, so 25000 micros becomes 0.025.
							onInterstitialImpressionRevenue(findNetworkName(interstitial), interstitial.getAdUnitId(), adValue.getCurrencyCode(), adValue.getValueMicros() / 1000000.0);
						}
					});
					interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent()
						{
							onInterstitialDismissed(findNetworkName(shown));

							// Clearing the field makes isReady false, so a new load is needed
							// before the next show; an ad loaded while this one was on screen
							// stays.
							if(interstitial == shown)
								interstitial = null;
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							onInterstitialShowFailed(findNetworkName(shown),"Google AdMob Interstitial failed to show with error: " + adError.getCode());
							if(interstitial == shown)
								interstitial = null;
						}

						@Override
						public void onAdShowedFullScreenContent() {
							onInterstitialShown(findNetworkName(interstitial));
						}
					});

					// Callbacks are attached before show so that the shown, failure and revenue
					// events for this display reach them.
					interstitial.show(Velsavio.getActivity());
				}
			}
        });
	}
}
