/*
 * Binds a failure value to a nullable failure callback so it can run later as a no-argument
 * action. A null callback makes invoke do nothing.
 */
package com.velsavio.baconandroidsdk

internal class FailureCallbackInvoker(
    private val onFailure: ((ConsentResult.Failure) -> Unit)?,
    private val failure: ConsentResult.Failure,
) : () -> Unit {
    override fun invoke() {
        onFailure?.invoke(failure)
    }
}
