/*
 * Shows the manage-consent form through BaconSDK.consentFormManager and routes the result to the
 * caller's callbacks. invoke only forwards to manageConsent. The completion lambda in
 * manageConsent passes the nullable FormError to the companion handler, together with the stored
 * activity and callbacks.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import com.google.android.ump.FormError
import com.velsavio.oneringandroid.logger.LogLevel

internal class ManageConsentAction(
    private val activity: Activity,
    private val onSuccess: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit,
) : () -> Unit {
    override fun invoke() {
        manageConsent()
    }

    companion object {
        /**
         * Maps a nullable FormError to exactly one outcome. A non-null error logs its code and
         * message, then passes the failure callback, 3 and the error to BaconSDK.invoke. Null
         * passes the success callback and the activity instead. Unlike the present and load flows,
         * this success path leaves consentStored as it is.
         */
        fun handleManageConsentResult(
            onManageConsentSuccess: (ConsentResult.Success) -> Unit,
            activity: Activity,
            onManageConsentFailure: (ConsentResult.Failure) -> Unit,
            formError: FormError?,
        ) {
            if (formError != null) {
                BaconSDK.logger.log(LogLevel.DEBUG, "Error calling manage consent form, code: ${formError.errorCode}, message: ${formError.message}")
                BaconSDK.invoke(
                    onManageConsentFailure,
                    3,
                    formError,
                )
            } else {
                BaconSDK.logger.log(LogLevel.DEBUG, "Manage consent form shown successfully.")
                BaconSDK.invoke(
                    onManageConsentSuccess,
                    activity,
                )
            }
        }
    }

    fun manageConsent() {
        BaconSDK.consentFormManager.showManageConsentForm(activity) { formError ->
            handleManageConsentResult(onSuccess, activity, onFailure, formError)
        }
    }
}
