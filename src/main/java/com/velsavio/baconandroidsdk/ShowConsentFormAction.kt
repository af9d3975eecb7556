/*
 * Shows one specific, already loaded ConsentForm on the given activity and reports the result.
 * invoke calls presentForm, which hands the form to BaconSDK.consentFormManager.showConsentForm.
 * The completion lambda passes the nullable FormError, along with the captured sdk, activity and
 * callbacks, to the companion handler.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError
import com.velsavio.oneringandroid.logger.LogLevel

internal class ShowConsentFormAction(
    private val sdk: BaconSDK,
    private val consentForm: ConsentForm,
    private val activity: Activity,
    private val onSuccess: (ConsentResult.Success) -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit,
) : () -> Unit {
    override fun invoke() {
        presentForm()
    }

    companion object {
        /**
         * A null formError counts as success: consentStored on the passed sdk is set to true, and
         * only then do the success callback and activity go to BaconSDK.invoke. A non-null error
         * logs its code and message and sends the failure callback, 3 and the error instead,
         * leaving consentStored untouched.
         */
        fun handlePresentConsentResult(
            sdk: BaconSDK,
            onPresentConsentFormSuccess: (ConsentResult.Success) -> Unit,
            activity: Activity,
            onPresentConsentFormFailure: (ConsentResult.Failure) -> Unit,
            formError: FormError?,
        ) {
            if (formError == null) {
                sdk.consentStored = true
                BaconSDK.logger.log(LogLevel.DEBUG, "Consent form successfully presented.")
                BaconSDK.invoke(
                    onPresentConsentFormSuccess,
                    activity,
                )
            } else {
                BaconSDK.logger.log(LogLevel.DEBUG, "Consent form show error: Code: ${formError.errorCode}, message: ${formError.message}")
                BaconSDK.invoke(
                    onPresentConsentFormFailure,
                    3,
                    formError,
                )
            }
        }
    }

    fun presentForm() {
        BaconSDK.consentFormManager.showConsentForm(consentForm, activity) { formError ->
            handlePresentConsentResult(sdk, onSuccess, activity, onFailure, formError)
        }
    }
}
