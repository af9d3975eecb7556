/*
 * Defers a call to BaconSDK.requireValidActivityState, passing the stored activity, the failure
 * callback and the callback to run, in that order.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity

internal class RequireValidActivityAction(
    private val activity: Activity,
    private val callback: () -> Unit,
    private val onFailure: (ConsentResult.Failure) -> Unit,
) : () -> Unit {
    override fun invoke() {
        BaconSDK.requireValidActivityState(activity, onFailure, callback)
    }
}
