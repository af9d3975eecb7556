/*
 * Implements ConsentFormManager as a thin pass-through to the Google User Messaging Platform and
 * to IAB TCF values kept in the app's default shared preferences. The UMP methods work on the
 * ConsentInformation returned by fetchConsentInformation. Form loading, form showing and info
 * updates report back only through the listeners passed in, never through return values. The two
 * preference readers need no UMP objects and return defaults when nothing is stored.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

class ConsentManager : ConsentFormManager {
    override fun readConsentStatus(consentInformation: ConsentInformation): Int {
        // Returns the raw UMP status constant, with no mapping to an enum here.
        return consentInformation.consentStatus
    }

    override fun loadAndShowConsentForm(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        // UMP itself decides whether a form must be shown, so this call may finish without any UI
        // appearing.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity,
            onConsentFormDismissedListener
        )
    }

    override fun loadConsentForm(
        context: Context,
        successListener: UserMessagingPlatform.OnConsentFormLoadSuccessListener,
        failureListener: UserMessagingPlatform.OnConsentFormLoadFailureListener
    ) {
        UserMessagingPlatform.loadConsentForm(
            context,
            successListener,
            failureListener
        )
    }

    override fun showConsentForm(
        consentForm: ConsentForm,
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        // Expects a form handed to the success listener of loadConsentForm, and shows it over the
        // given activity.
        consentForm.show(activity, onConsentFormDismissedListener)
    }

    override fun requestConsentUpdate(
        consentInformation: ConsentInformation,
        activity: Activity,
        consentRequestParameters: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: ConsentInformation.OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener,
    ) {
        // The update's outcome reaches callers only through the two listeners. readConsentStatus
        // reads whatever the passed ConsentInformation holds at the time it is called.
        consentInformation.requestConsentInfoUpdate(
            activity,
            consentRequestParameters,
            onConsentInfoUpdateSuccessListener,
            onConsentInfoUpdateFailureListener
        )
    }

    // All 11 TCF purposes must be consented ('1') for this to be true
    override fun hasPurposeConsents(context: Context): Boolean {
        // A missing key or a stored null becomes an empty string, which yields false. For example,
        // "11111111111" gives true, while "11111111101" or any ten-character string gives false.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            "IABTCF_PurposeConsents",
            ""
        )
            .let { it ?: "" }
            .let { it.length == 11 && !it.contains("0") }
    }

    override fun fetchConsentInformation(context: Context): ConsentInformation {
        return UserMessagingPlatform.getConsentInformation(context)
    }

    override fun showPrivacyOptionsForm(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
    }

    override fun getTcString(context: Context): String {
        // Returns an empty string rather than null when no TC string is stored, so callers need no
        // null check.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", "")
            ?: ""
    }
}
