/*
 * Handles a success result by setting BaconSDK.state to SETUP under BaconSDK.lock. It then
 * launches the caller's success callback, bound to that result, in BaconSDK.scope.
 */
package com.velsavio.baconandroidsdk

import kotlinx.coroutines.launch

internal class SuccessSetupHandler(
    private val onSuccess: (ConsentResult.Success) -> Unit,
) : (ConsentResult.Success) -> Unit {
    override fun invoke(success: ConsentResult.Success) {
        // The state write finishes inside the lock before launch is called, so the write precedes
        // the creation of the callback's coroutine.
        synchronized(BaconSDK.lock) {
            BaconSDK.state = SdkState.SETUP
        }
        val optionalCallback = OptionalUnitCallback(SuccessCallbackInvoker(onSuccess, success))
        BaconSDK.scope.launch {
            optionalCallback.invoke()
        }
    }
}
