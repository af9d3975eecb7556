/*
 * The outcome that each consent call hands to its caller: whether consent was given, or the
 * failure's code and message.
 */
package com.velsavio.baconandroidsdk

sealed class ConsentResult {
    class Success(val consentGiven: Boolean) : ConsentResult()

    class Failure(val code: Int, val message: String) : ConsentResult()
}
