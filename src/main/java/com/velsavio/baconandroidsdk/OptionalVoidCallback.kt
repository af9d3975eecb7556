/*
 * Wraps a nullable no-argument callback: invoke calls it when it is present and otherwise does
 * nothing.
 */
package com.velsavio.baconandroidsdk

internal class OptionalVoidCallback(
    private val callback: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        callback?.invoke()
    }
}
