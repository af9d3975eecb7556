/*
 * Shows consent only when it is needed, choosing one of three paths. If BaconSDK.isConsentRequired
 * is false, the success callback goes straight to BaconSDK.invoke. If a form is already held, it
 * is presented through presentConsentForm. Otherwise a RequestConsentAfterLoad is scheduled to
 * load the form and show it.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.velsavio.oneringandroid.logger.LogLevel

internal class RequestConsentIfRequiredAction(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val onSuccess: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val consentRequired = BaconSDK.isConsentRequired(consentInformation)
        if (!consentRequired) {
            // Do not show ConsentForm.
            BaconSDK.logger.log(LogLevel.DEBUG, "requestConsentIfRequired success: Consent is not required.")
            BaconSDK.invoke(onSuccess, activity)
        } else {
            // Reading consentForm into a local keeps the null check and the presentConsentForm
            // call working on the same form.
            val form = BaconSDK.consentForm
            if (form != null) {
                BaconSDK.logger.log(LogLevel.DEBUG, "requestConsentIfRequired: Consent is required, presenting existing consent form...")
                BaconSDK.presentConsentForm(form, activity, onSuccess, onFailure)
            } else {
                BaconSDK.logger.log(
                    LogLevel.DEBUG,
                    "requestConsentIfRequired: Consent is required, no existing consent form, loading and presenting consent form...",
                )
                // Only make this call if there is an activity available in the scope
                BaconSDK.scheduleToMainThreadWithValidActivity(
                    activity,
                    RequestConsentAfterLoad(activity, onSuccess, onFailure),
                    onFailure,
                )
            }
        }
    }
}
