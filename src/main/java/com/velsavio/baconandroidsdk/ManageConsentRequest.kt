/*
 * Chooses how to open the manage-consent flow, depending on whether BaconSDK already holds a
 * consent form.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import com.google.android.ump.ConsentInformation

internal class ManageConsentRequest(
    private val activity: Activity,
    private val consentInformation: ConsentInformation,
    private val onSuccess: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // consentInformation is needed only on the load path, where
        // manageConsentLoadAndShowManually receives it along with both callbacks.
        if (BaconSDK.consentForm != null) {
            // An existing ConsentForm is available, show it for Manage Options.
            BaconSDK.manageConsentDirectly(activity, onSuccess, onFailure)
        } else {
            // Existing ConsentForm is not available, load it and show it.
            BaconSDK.manageConsentLoadAndShowManually(activity, consentInformation, onSuccess, onFailure)
        }
    }
}
