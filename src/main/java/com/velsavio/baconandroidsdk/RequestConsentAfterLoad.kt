/*
 * Loads and shows the consent form in a single call through
 * BaconSDK.consentFormManager.loadAndShowConsentForm. RequestConsentIfRequiredAction uses it when
 * no form is held yet. invoke calls loadAndPresent, whose completion lambda forwards the nullable
 * FormError to the companion handler to pick the success or failure path.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import com.google.android.ump.FormError
import com.velsavio.oneringandroid.logger.LogLevel

internal class RequestConsentAfterLoad(
    private val activity: Activity,
    private val onSuccess: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit,
) : () -> Unit {
    override fun invoke() {
        loadAndPresent()
    }

    companion object {
        /**
         * For a non-null formError, logs the error's code and message, then passes the failure
         * callback, 3 and the error to BaconSDK.invoke. For null, sets BaconSDK.consentStored to
         * true first, then passes the success callback and the activity to BaconSDK.invoke, so the
         * flag is already set when that call is made.
         */
        fun handleRequestConsentResult(
            onRequestConsentIfRequiredSuccess: (ConsentResult.Success) -> Unit,
            activity: Activity,
            onRequestConsentIfRequiredFailure: (ConsentResult.Failure) -> Unit,
            formError: FormError?,
        ) {
            if (formError != null) {
                BaconSDK.logger.log(
                    LogLevel.DEBUG,
                    "requestConsentIfRequired: Error loading and presenting consent for if required, code: ${formError.errorCode}, message: ${formError.message}.",
                )
                BaconSDK.invoke(
                    onRequestConsentIfRequiredFailure,
                    3,
                    formError,
                )
            } else {
                BaconSDK.consentStored = true
                BaconSDK.logger.log(LogLevel.DEBUG, "Finished loading and presenting consent successfully.")
                BaconSDK.invoke(onRequestConsentIfRequiredSuccess, activity)
            }
        }
    }

    fun loadAndPresent() {
        BaconSDK.consentFormManager.loadAndShowConsentForm(
            activity,
        ) { formError ->
            handleRequestConsentResult(onSuccess, activity, onFailure, formError)
        }
    }
}
