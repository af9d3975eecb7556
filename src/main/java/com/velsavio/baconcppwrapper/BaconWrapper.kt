/*
 * Exposes BaconSDK consent calls as JVM-static methods so native code can invoke them without an
 * instance. Synchronous queries return plain values, with enums flattened to their ordinals.
 * Asynchronous operations send their success and failure results back into native code through the
 * external callback functions at the end of the object.
 */
package com.velsavio.baconcppwrapper

import android.app.Activity
import com.velsavio.baconandroidsdk.BaconSDK

object BaconWrapper {

    @JvmStatic
    fun setup(
        underAgeOfConsent: Boolean
    ) {
        BaconSDK.setup(underAgeOfConsent)
    }

    @JvmStatic
    fun requestConsent(
        activity: Activity
    ) {
        // Success forwards only whether consent was given. Failure forwards the error code and
        // message to the native side.
        BaconSDK.requestConsentIfRequired(
            activity,
            { onRequestConsentFinished(it.consentGiven) },
            { onRequestConsentFailed(it.code, it.message) })
    }

    @JvmStatic
    fun loadConsent(
        activity: Activity
    ) {
        // A successful load carries no data, so the native side only learns that the dialog is
        // ready.
        BaconSDK.loadConsent(
            activity,
            { onConsentDialogLoaded() },
            { onConsentDialogFailed(it.code, it.message) })
    }

    @JvmStatic
    fun manageConsent(
        activity: Activity
    ) {
        BaconSDK.manageConsent(
            activity,
            { onManageConsentFinished(it.consentGiven) },
            { onManageConsentFailed(it.code, it.message) })
    }

    @JvmStatic
    fun getConsentValue(
        activity: Activity
    ): Boolean {
        return BaconSDK.getConsentValue(activity)
    }

    @JvmStatic
    fun getConsentStatus(
        activity: Activity
    ): Int {
        // The native side receives the enum ordinal, so reordering the enum's constants changes
        // the integers it sees.
        return BaconSDK.getConsentStatus(activity).ordinal
    }

    @JvmStatic
    fun getPrivacyOptionsRequirementStatus(
        activity: Activity
    ): Int {
        // Follows the same ordinal contract as getConsentStatus.
        return BaconSDK.getPrivacyOptionsRequirementStatus(activity).ordinal
    }

    @JvmStatic
    fun getEncodedTCString(
        activity: Activity
    ): String {
        return BaconSDK.getEncodedTCString(activity)
    }

    @JvmStatic
    fun setTestDeviceAdvertisingIdentifiers(
        activity: Activity,
        deviceIdentifiers: Array<String>
    ) {
        // Converts the Java array passed from native code into the List that BaconSDK expects.
        BaconSDK.setTestDeviceAdvertisingIdentifiers(activity, deviceIdentifiers.toList())
    }

    @JvmStatic
    fun setTestDeviceGeography(
        activity: Activity,
        geography: Int
    ) {
        // The integer is passed through unchanged; BaconSDK defines what it means.
        BaconSDK.setTestDeviceGeography(activity, geography)
    }

    // External Methods

    external fun onRequestConsentFinished(consentGiven: Boolean)
    /**
     * Like every external callback here, this is resolved against native code when first called.
     * The native library must therefore be loaded before any result arrives, or an
     * UnsatisfiedLinkError is thrown.
     */
    external fun onRequestConsentFailed(errorCode: Int, message: String)
    external fun onConsentDialogLoaded()
    external fun onConsentDialogFailed(errorCode: Int, message: String)
    external fun onManageConsentFinished(consentGiven: Boolean)
    external fun onManageConsentFailed(errorCode: Int, message: String)
}
