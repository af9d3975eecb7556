/*
 * Sets BaconSDK.state to SETUP under BaconSDK.lock, then launches the given callback in
 * BaconSDK.scope. The state write therefore happens before the callback is scheduled.
 */
package com.velsavio.baconandroidsdk

import kotlinx.coroutines.launch

internal class SetupThenLaunchAction(
    private val callback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        synchronized(BaconSDK.lock) {
            BaconSDK.state = SdkState.SETUP
        }
        val optionalCallback = OptionalUnitCallback(OptionalVoidCallback(callback))
        BaconSDK.scope.launch {
            optionalCallback.invoke()
        }
    }
}
