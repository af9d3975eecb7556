/*
 * The consent platform as BaconSDK sees it; ConsentManager implements it over the Google User
 * Messaging Platform.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * BaconSDK makes every platform call through these members, so another implementation changes the
 * platform behind all of them.
 */
interface ConsentFormManager {
    /**
     * Returns the platform's status as an int, which BaconSDK reads as a ConsentStatus ordinal.
     */
    fun readConsentStatus(consentInformation: ConsentInformation): Int

    fun loadAndShowConsentForm(activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener)

    /**
     * Delivers the form or its error through the platform's listeners; BaconSDK stores a loaded
     * form.
     */
    fun loadConsentForm(
        context: Context,
        successListener: UserMessagingPlatform.OnConsentFormLoadSuccessListener,
        failureListener: UserMessagingPlatform.OnConsentFormLoadFailureListener
    )

    fun showConsentForm(consentForm: ConsentForm, activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener)

    /**
     * The success listener gets no argument, so the caller reads the results from the
     * consentInformation it passed.
     */
    fun requestConsentUpdate(
        consentInformation: ConsentInformation,
        activity: Activity,
        consentRequestParameters: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: ConsentInformation.OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener,
    )

    fun hasPurposeConsents(context: Context): Boolean

    /**
     * BaconSDK fetches this on every status query instead of keeping it.
     */
    fun fetchConsentInformation(context: Context): ConsentInformation

    fun showPrivacyOptionsForm(activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener)

    fun getTcString(context: Context): String

    // The manage-consent form is the platform's privacy options form.
    fun showManageConsentForm(activity: Activity, onDismissed: (FormError?) -> Unit) {
        // Adapts the platform listener to a Kotlin function, passing the form error through, which
        // is null when none occurred.
        showPrivacyOptionsForm(activity) { onDismissed(it) }
    }
}
