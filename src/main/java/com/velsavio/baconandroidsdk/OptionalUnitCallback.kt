/*
 * Wraps a nullable no-argument callback, so invoking it does nothing when the callback is null.
 */
package com.velsavio.baconandroidsdk

internal class OptionalUnitCallback(
    private val callback: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        callback?.invoke()
    }
}
