/*
 * Connects the AppLovin SDK to the shared adapter callbacks for interstitials and rewarded videos.
 * Load calls start an asynchronous SDK request and return a request state at once. The SDK
 * listener then stores the result in one of two per-placement caches and reports it as loaded or
 * failed. Show calls take an ad from the matching cache and display it with listeners that forward
 * display, click and reward events under the network name. The show calls then report whether they
 * went ahead. Companion functions pass privacy consent and a user id to the SDK.
 */
package com.velsavio.ads.ulam

import android.util.Log

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.velsavio.ads.AdCache
import com.velsavio.ads.ulam.utilities.AdapterInitialisationParametersCompanion
import com.velsavio.ads.ulam.utilities.AdapterLoadParametersCompanion
import com.velsavio.ads.ulam.utilities.AdapterShowParametersCompanion
import com.velsavio.ads.ulam.utilities.AdapterUtils
import com.velsavio.framework.Velsavio

import kotlin.jvm.JvmStatic

class AppLovinAdapter : GenericAdapter() {

    /**
     * Keyed by placement id; loadInterstitial's success callback fills it and showInterstitial
     * takes from it.
     */
    private val cachedInterstitials = AdCache<AppLovinAd>()
    /**
     * Holds the incentivized interstitial object rather than the received AppLovinAd, because a
     * rewarded video is shown by calling show on that object.
     */
    private val cachedRewardedVideos = AdCache<AppLovinIncentivizedInterstitial>()

    /**
     * Returns true as soon as initialisation is requested. Completion is reported later from the
     * SDK callback, along with the seconds elapsed since initStartTime as measured by
     * AdapterUtils.timeIntervalInSeconds.
     */
    @Synchronized
    fun initializeSDK(initParameters: AdapterInitialisationParametersCompanion): Boolean {
        val initStartTime = System.currentTimeMillis()
        AppLovinSdk.initializeSdk(Velsavio.getActivity()) { onNetworkSDKInitialised(NETWORK, true, AdapterUtils.timeIntervalInSeconds(initStartTime)) }
        return true
    }

    /**
     * Returns RequestFailed without contacting the SDK when the placement id is null or empty.
     * Otherwise it returns Requested at once, and the outcome arrives later through one of the
     * listener methods below.
     */
    fun loadInterstitial(loadParameters: AdapterLoadParametersCompanion): Int {
        if(loadParameters.placementId.isNullOrEmpty()) {
            Log.e(LOG_TAG, PLACEMENT_ID_NOT_PRESENT_INTERSTITIAL)
            return AdapterUtils.AdLoadState.RequestFailed.value
        }

        //Request the next ad for the zone
        AppLovinSdk.getInstance(Velsavio.getActivity()).adService.loadNextAdForZoneId(loadParameters.placementId, object : AppLovinAdLoadListener {
            // The ad is cached under the placement id it was requested with, so a later
            // showInterstitial for that id can find it.
            override fun adReceived(ad: AppLovinAd) {
                //Store the received AppLovinAd so we can show it later
                cachedInterstitials.storeAd(loadParameters.placementId, ad)

                //Notify the delegate
                onInterstitialLoaded(loadParameters.placementId, NETWORK)
            }

            override fun failedToReceiveAd(errorCode: Int) {
                // The SDK error code is appended to the message; for example, code 5 gives
                // "AppLovin Interstitial failed to load with code: 5".
                onInterstitialFailedToLoad("$INTERSTITIAL_FAILED_TO_LOAD$errorCode", loadParameters.placementId, NETWORK)
            }
        })

        return AdapterUtils.AdLoadState.Requested.value
    }

    /**
     * A new incentivized interstitial is created on every load. It is cached only after preload
     * succeeds, so a failed preload adds nothing to the cache.
     */
    fun loadRewardedVideo(loadParameters: AdapterLoadParametersCompanion): Int {
        if(loadParameters.placementId.isNullOrEmpty()) {
            Log.e(LOG_TAG, PLACEMENT_ID_NOT_PRESENT_INTERSTITIAL)
            return AdapterUtils.AdLoadState.RequestFailed.value
        }

        val rewardedAd = AppLovinIncentivizedInterstitial.create(loadParameters.placementId, AppLovinSdk.getInstance(Velsavio.getActivity()))
        rewardedAd.preload(object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                //Save the reference to show it later
                cachedRewardedVideos.storeAd(loadParameters.placementId, rewardedAd)

                //Notify the delegate
                onRewardedVideoLoaded(loadParameters.placementId, NETWORK)
            }

            override fun failedToReceiveAd(errorCode: Int) {
                onRewardedVideoFailedToLoad("$REWARDED_VIDEO_FAILED_TO_LOAD$errorCode", loadParameters.placementId, NETWORK)
            }
        })

        return AdapterUtils.AdLoadState.Requested.value
    }

    /**
     * Returns false when the placement id is missing or nothing is cached for it. Otherwise it
     * starts the show and returns true, and the shown, closed and clicked events arrive later
     * through the listeners.
     */
    fun showInterstitial(showParameters: AdapterShowParametersCompanion): Boolean {
        if(showParameters.placementId.isNullOrEmpty()) {
            Log.e(LOG_TAG, PLACEMENT_ID_NOT_PRESENT_INTERSTITIAL)
            return false
        }

        if(!cachedInterstitials.hasAds(showParameters.placementId)) {
            Log.e(LOG_TAG, NO_INTERSTITIAL_IN_CACHE)
            return false
        }

        // hasAds is checked just above, which is what the non-null assertion on popAd's result
        // relies on.
        val ad = cachedInterstitials.popAd(showParameters.placementId)!!

        // A fresh dialog is built on every show, so its listeners report events only for this
        // placement id.
        val dialog: AppLovinInterstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(Velsavio.getActivity()), Velsavio.getActivity())
        dialog.setAdClickListener { onInterstitialClicked(showParameters.placementId, NETWORK) }
        dialog.setAdDisplayListener(object : AppLovinAdDisplayListener {
            override fun adDisplayed(ad: AppLovinAd) {
                onInterstitialShown(showParameters.placementId, NETWORK)
            }

            override fun adHidden(ad: AppLovinAd) {
                onInterstitialDismissed(showParameters.placementId, NETWORK)
            }
        })
        dialog.showAndRender(ad)

        return true
    }

    fun showRewardedVideo(showParameters: AdapterShowParametersCompanion): Boolean {
        if(showParameters.placementId.isNullOrEmpty()) {
            Log.e(LOG_TAG, PLACEMENT_ID_NOT_PRESENT_REWARDED)
            return false
        }

        if(!cachedRewardedVideos.hasAds(showParameters.placementId)) {
            Log.e(LOG_TAG, NO_REWARDED_VIDEO_IN_CACHE)
            return false
        }

        val interstitial = cachedRewardedVideos.popAd(showParameters.placementId)!!

        // The ad is shown only when the SDK reports it ready to display; otherwise it is dropped
        // and false is returned.
        if (interstitial.isAdReadyToDisplay) {
            interstitial.show(Velsavio.getActivity(), object : AppLovinAdRewardListener {
                // Over-quota, rejected and failed-validation responses do nothing here, so no
                // reward callback fires for them.
                override fun userOverQuota(ad: AppLovinAd, response: Map<String, String>) {}

                override fun userRewardRejected(ad: AppLovinAd, response: Map<String, String>) {}

                // A reward is reported only when it is verified. With both keys present, for
                // example currency "coins" and amount "50", the callback gets "coins" and 50. If
                // either key is absent, it gets an empty currency and 0.
                override fun userRewardVerified(ad: AppLovinAd, response: Map<String, String>) {
                    if (response.containsKey(CURRENCY) && response.containsKey(AMOUNT) ) {
                        onRewardedVideoRewarded(showParameters.placementId, response[CURRENCY], Integer.parseInt(response.get(AMOUNT)!!), NETWORK)
                    } else {
                        onRewardedVideoRewarded(showParameters.placementId, "", 0, NETWORK)
                    }
                }

                override fun validationRequestFailed(ad: AppLovinAd, errorCode: Int) {}
            }, null, object : AppLovinAdDisplayListener {
                override fun adDisplayed(ad: AppLovinAd) {
                    onRewardedVideoShown(showParameters.placementId, NETWORK)
                }

                override fun adHidden(ad: AppLovinAd) {
                    onRewardedVideoDismissed(showParameters.placementId, NETWORK)
                }
            }
            ) { onRewardedVideoClicked(showParameters.placementId, NETWORK) }
        } else {
            Log.e(LOG_TAG, NO_REWARDED_VIDEO_IN_CACHE)
            return false
        }

        return true
    }

    companion object {
        private const val LOG_TAG = "ULAM - AppLovin"

        private const val CURRENCY = "currency"
        private const val AMOUNT = "amount"

        /**
         * Passed as the network name in every callback this class makes.
         */
        private const val NETWORK = "applovin"

        private const val FAILED_TO_GET_CUSTOM_DATA = "Failed to get customData string from CustomParameters map"
        private const val NO_INTERSTITIAL_IN_CACHE = "Failed to find AppLovin interstitial incache"
        private const val NO_REWARDED_VIDEO_IN_CACHE = "Failed to find AppLovin interstitial incache"
        private const val PLACEMENT_ID_NOT_PRESENT_INTERSTITIAL = "Can't create AppLovin Interstitial because we are missing the Placement Id"
        private const val PLACEMENT_ID_NOT_PRESENT_REWARDED = "Can't create AppLovin Rewarded Video because we are missing the Placement Id"

        private const val INTERSTITIAL_FAILED_TO_LOAD = "AppLovin Interstitial failed to load with code: "
        private const val REWARDED_VIDEO_FAILED_TO_LOAD = "AppLovin Rewarded Video failed to load with code: "

        // GDPR
        @JvmStatic fun setGDPRDataProtectionPolicy(consent: Boolean) {
            // A consent value of true records that the user has given consent.
            AppLovinPrivacySettings.setHasUserConsent(consent, Velsavio.getActivity())
        }

        // CCPA
        @JvmStatic fun setCCPADataProtectionPolicy(consent: Boolean) {
            // Consent is inverted for the do-not-sell flag: consent true sets do-not-sell to
            // false, and consent false sets it to true.
            AppLovinPrivacySettings.setDoNotSell(!consent, Velsavio.getActivity())
        }

        @JvmStatic fun setUserId(userId: String) {
            // Sets the user identifier on the SDK instance obtained for the current activity.
            AppLovinSdk.getInstance(Velsavio.getActivity()).userIdentifier = userId
        }
    }

}
