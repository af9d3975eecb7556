/*
 * Adapts a failure callback so that each failure goes to BaconSDK.publicMethodLeaveWithSetupState,
 * together with a FailureCallbackInvoker that delivers that same failure to onFailure.
 */
package com.velsavio.baconandroidsdk

internal class PublicLeaveFailureHandler(
    private val onFailure: (ConsentResult.Failure) -> Unit,
) : (ConsentResult.Failure) -> Unit {
    override fun invoke(failure: ConsentResult.Failure) {
        BaconSDK.publicMethodLeaveWithSetupState(failure, FailureCallbackInvoker(onFailure, failure))
    }
}
