/*
 * Binds a success value to its callback so it can be passed around and run later as a no-argument
 * action.
 */
package com.velsavio.baconandroidsdk

internal class SuccessCallbackInvoker(
    private val onSuccess: (ConsentResult.Success) -> Unit,
    private val success: ConsentResult.Success,
) : () -> Unit {
    override fun invoke() {
        onSuccess(success)
    }
}
