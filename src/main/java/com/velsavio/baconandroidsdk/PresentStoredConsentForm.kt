/*
 * Presents the consent form held by the given BaconSDK instance, or fails at once when none is
 * held.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity

internal class PresentStoredConsentForm(
    private val sdk: BaconSDK,
    private val activity: Activity,
    private val onFailure: (ConsentResult.Failure) -> Unit,
    private val onSuccess: (ConsentResult.Success) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Reading the form into a local means the null check and the presentConsentForm call use
        // the same value. A null form yields Failure code 2 without touching the activity.
        val form = sdk.consentForm
        if (form == null) {
            onFailure(ConsentResult.Failure(2, "Failed loading form."))
        } else {
            BaconSDK.presentConsentForm(form, activity, onSuccess, onFailure)
        }
    }
}
