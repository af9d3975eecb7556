/*
 * Decides, each time it is invoked, whether the consent form must be preloaded. When
 * BaconSDK.isConsentRequired returns true for the given ConsentInformation, both callbacks go to
 * BaconSDK.loadConsentForm. Otherwise the stored flag is set and onSuccess runs directly.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.velsavio.oneringandroid.logger.LogLevel

internal class ConsentPreloadAction(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val onSuccess: () -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val consentRequired = BaconSDK.isConsentRequired(consentInformation)
        if (consentRequired) {
            BaconSDK.logger.log(LogLevel.DEBUG, "LoadConsent: Consent is required, preloading form.")
            BaconSDK.loadConsentForm(activity, consentInformation, false, onSuccess, onFailure)
        } else {
            // consentStored is set before onSuccess, so the flag already reads true when the
            // caller's callback runs.
            BaconSDK.consentStored = true
            BaconSDK.logger.log(LogLevel.DEBUG, "Loaded consent successfully, preload consent not required.")
            onSuccess()
        }
    }
}
