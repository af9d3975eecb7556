/*
 * Connects the AdColony SDK to the generic adapter callbacks for interstitials and rewarded
 * videos. Initialisation is queued through a shared helper, which configures the SDK with the
 * shared app options and reports the elapsed seconds. Load calls only send a request and return
 * the Requested state; the result arrives later on one of two listener instances. A filled ad is
 * stored in the cache under its zone ID, and show calls look it up there by placement ID. Privacy
 * consent and the rewarded user ID are all written into one shared options object, which is pushed
 * to the SDK after each change.
 */
package com.velsavio.ads.ulam

import android.util.Log

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.velsavio.ads.AdCache
import com.velsavio.ads.NetworkInitialisationHelper
import com.velsavio.ads.ulam.utilities.AdapterInitialisationParametersCompanion
import com.velsavio.ads.ulam.utilities.AdapterLoadParametersCompanion
import com.velsavio.ads.ulam.utilities.AdapterShowParametersCompanion
import com.velsavio.ads.ulam.utilities.AdapterUtils
import com.velsavio.framework.Velsavio

import java.util.NoSuchElementException

class AdColonyAdapter : GenericAdapter() {
    /**
     * Filled ads keyed by zone ID. Both formats share this cache, so an interstitial and a
     * rewarded ad from the same zone use the same key.
     */
    private val cachedAds = AdCache<AdColonyInterstitial>()

    companion object {

        private const val LOG_TAG = "MCAds - AdColony"
        private const val NETWORK = "adcolony"

        private const val INTERSTITIAL_EXPIRED = "Can't show AdColony Interstitial because it expired"
        private const val INTERSTITIAL_NOT_LOADED_ERROR = "Can't show AdColony Interstitial because it's not yet loaded"
        private const val INTERSTITIAL_NO_FILL_ERROR = "AdColony Interstitial no fill"
        private const val REWARDED_VIDEO_EXPIRED = "Can't show AdColony Rewarded Video because it expired"
        private const val REWARDED_VIDEO_NOT_LOADED_ERROR = "Can't show AdColony Rewarded Video because it's not yet loaded"
        private const val REWARDED_VIDEO_NO_FILL_ERROR = "AdColony Rewarded Video no fill"

        // One options object shared by the consent setters, initialisation and the server-side
        // parameters. Each writer changes it and then re-applies the whole object, so earlier
        // settings are carried along.
        private val appOptions = AdColonyAppOptions()

        // Empty until setUserId is called. It is read only when a rewarded video is shown, where
        // it becomes the prefix of the SDK user ID.
        var customUserId: String = ""
            private set

        @JvmStatic
        fun setUserId(userId: String) {
            customUserId = userId
        }

        @JvmStatic
        fun setCCPADataProtectionPolicy(consent: Boolean) {
            // The framework is always marked as required; consent true is sent as "1" and false as
            // "0".
            appOptions.setPrivacyFrameworkRequired("CCPA", true)
            appOptions.setPrivacyConsentString("CCPA", if (consent) "1" else "0")
            AdColony.setAppOptions(appOptions)
        }

        @JvmStatic
        fun setGDPRDataProtectionPolicy(consent: Boolean) {
            appOptions.setPrivacyFrameworkRequired("GDPR", true)
            appOptions.setPrivacyConsentString("GDPR", if (consent) "1" else "0")
            AdColony.setAppOptions(appOptions)
        }
    }

    @Synchronized
    fun initializeSDK(initParameters: AdapterInitialisationParametersCompanion): Boolean {

        // The true returned below only means the block was queued. Configuration happens when the
        // helper runs the block, and the elapsed time is measured from the start of that block.
        NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock {
            val initStartTime = System.currentTimeMillis()
            AdColony.configure(Velsavio.getActivity(), appOptions, initParameters.appKey, *initParameters.zoneIds)

            onNetworkSDKInitialised(NETWORK, true, AdapterUtils.timeIntervalInSeconds(initStartTime))
        }
        return true
    }

    /**
     * The two instances differ only in format, and the format decides which generic callbacks each
     * one fires.
     */
    private var interstitialListener = AdColonyAdapterAdListener(AdColonyAdFormat.INTERSTITIAL)
    private var rewardedVideoListener = AdColonyAdapterAdListener(AdColonyAdFormat.REWARDED_INTERSTITIAL)


    fun loadInterstitial(loadParameters: AdapterLoadParametersCompanion): Int {
        AdColony.requestInterstitial(loadParameters.placementId, interstitialListener)

        return AdapterUtils.AdLoadState.Requested.value
    }

    fun loadRewardedVideo(loadParameters: AdapterLoadParametersCompanion): Int {
        // The SDK holds one global reward listener. It is set only if none is registered yet, so
        // an existing listener stays in place and receives the rewards.
        if (AdColony.getRewardListener() == null) {
            AdColony.setRewardListener(rewardedVideoListener)
        }
        AdColony.requestInterstitial(loadParameters.placementId, rewardedVideoListener)

        return AdapterUtils.AdLoadState.Requested.value
    }

    fun showInterstitial(showParameters: AdapterShowParametersCompanion): Boolean {

        // Ads were stored under their zone ID, so the placement ID must equal the AdColony zone ID
        // for the lookup to find anything. Null means no filled ad is held for that key.
        val interstitial = cachedAds.popAd(showParameters.placementId)

        if (interstitial == null) {
            Log.e(LOG_TAG, INTERSTITIAL_NOT_LOADED_ERROR)
            return false
        }

        if (interstitial.isExpired) {
            Log.w(LOG_TAG, INTERSTITIAL_EXPIRED)
            return false
        } else {
            interstitial.show()
            return true
        }
    }

    fun showRewardedVideo(showParameters: AdapterShowParametersCompanion): Boolean {

        val interstitial = cachedAds.popAd(showParameters.placementId)

        if (interstitial == null) {
            Log.e(LOG_TAG, REWARDED_VIDEO_NOT_LOADED_ERROR)
            return false
        }

        if (interstitial.isExpired) {
            Log.w(LOG_TAG, REWARDED_VIDEO_EXPIRED)
            return false
        } else {
            // Takes the first value of the map in its iteration order. An empty map throws
            // NoSuchElementException, and the custom data falls back to "".
            val customData = try {
                showParameters.customParameters.values.iterator().next()
            } catch (e: NoSuchElementException) {
                Log.e(LOG_TAG, "Failed to get customData string from CustomParameters map")
                ""
            }

            // Runs before show so the combined user ID is already in the SDK options when the ad
            // plays.
            setServerSideCustomParameters(customUserId, customData)

            interstitial.show()
            return true
        }
    }

    /**
     * Example: userId "u1" and customParameters "abc" give the user ID "u1___SEP___abc". The options
     * are the shared companion object's, so the change persists for later calls.
     */
    fun setServerSideCustomParameters(userId: String, customParameters: String) {
        appOptions.setUserID(
            "${userId}___SEP___$customParameters"
        )
        AdColony.setAppOptions(appOptions)
    }

    private enum class AdColonyAdFormat {
        INTERSTITIAL, REWARDED_INTERSTITIAL
    }


    /**
     * Serves as both the interstitial listener and the reward listener. Every ad callback branches
     * on adFormat to pick the interstitial or rewarded-video event.
     */
    private inner class AdColonyAdapterAdListener(private val adFormat: AdColonyAdFormat) : AdColonyInterstitialListener(), AdColonyRewardListener {

        override fun onClicked(adColonyInterstitial: AdColonyInterstitial) {
            when(adFormat) {
                AdColonyAdFormat.INTERSTITIAL -> {
                    onInterstitialClicked(adColonyInterstitial.zoneID, NETWORK)
                }
                AdColonyAdFormat.REWARDED_INTERSTITIAL -> {
                    onRewardedVideoClicked(adColonyInterstitial.zoneID, NETWORK)
                }
            }
        }

        override fun onClosed(adColonyInterstitial: AdColonyInterstitial) {
            when(adFormat) {
                AdColonyAdFormat.INTERSTITIAL -> {
                    onInterstitialDismissed(adColonyInterstitial.zoneID, NETWORK)
                }
                AdColonyAdFormat.REWARDED_INTERSTITIAL -> {
                    onRewardedVideoDismissed(adColonyInterstitial.zoneID, NETWORK)
                }
            }
            // Destroyed only after the dismissal event has been reported with its zone ID.
            adColonyInterstitial.destroy()
        }

        override fun onExpiring(ad: AdColonyInterstitial) {
            // Removed from the cache before it is destroyed, so a later show for this zone cannot
            // pick up the expiring ad.
            cachedAds.removeAd(ad.zoneID, ad)

            when(adFormat) {
                AdColonyAdFormat.INTERSTITIAL -> {
                    onInterstitialExpired(ad.zoneID, NETWORK)
                }
                AdColonyAdFormat.REWARDED_INTERSTITIAL -> {
                    onRewardedVideoExpired(ad.zoneID, NETWORK)
                }
            }

            ad.destroy()
        }

        override fun onOpened(adColonyInterstitial: AdColonyInterstitial) {
            when(adFormat) {
                AdColonyAdFormat.INTERSTITIAL -> {
                    onInterstitialShown(adColonyInterstitial.zoneID, NETWORK)
                }
                AdColonyAdFormat.REWARDED_INTERSTITIAL -> {
                    onRewardedVideoShown(adColonyInterstitial.zoneID, NETWORK)
                }
            }
        }

        override fun onRequestFilled(adColonyInterstitial: AdColonyInterstitial) {
            when(adFormat) {
                AdColonyAdFormat.INTERSTITIAL -> {
                    // Stored before the loaded event fires, so a show call made in response to
                    // that event finds the ad.
                    cachedAds.storeAd(adColonyInterstitial.zoneID, adColonyInterstitial)
                    onInterstitialLoaded(adColonyInterstitial.zoneID, NETWORK)
                }
                AdColonyAdFormat.REWARDED_INTERSTITIAL -> {
                    cachedAds.storeAd(adColonyInterstitial.zoneID, adColonyInterstitial)
                    onRewardedVideoLoaded(adColonyInterstitial.zoneID, NETWORK)
                }
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone) {
            when(adFormat) {
                AdColonyAdFormat.INTERSTITIAL -> {
                    // No ad object exists on a no-fill, so the zone ID comes from the zone and the
                    // message is fixed.
                    onInterstitialFailedToLoad(INTERSTITIAL_NO_FILL_ERROR, zone.zoneID, NETWORK)
                }
                AdColonyAdFormat.REWARDED_INTERSTITIAL -> {
                    onRewardedVideoFailedToLoad(REWARDED_VIDEO_NO_FILL_ERROR, zone.zoneID, NETWORK)
                }
            }
        }

        /**
         * Does not branch on adFormat. It fires only on the instance registered with
         * setRewardListener and passes the reward name and amount through as given.
         */
        override fun onReward(rewardFromAdColony: AdColonyReward) {
            onRewardedVideoRewarded(
                rewardFromAdColony.zoneID, rewardFromAdColony.rewardName,
                rewardFromAdColony.rewardAmount, NETWORK
            )
        }
    }
}
