/*
 * The consent SDK's entry. setup readies it; each public call (loadConsent,
 * requestConsentIfRequired, manageConsent) holds it busy until its answer, updates the consent
 * information first, and answers on the main thread. The action classes beside it do each step.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.velsavio.oneringandroid.logger.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * NOT_SETUP lasts until setup runs. SETUP is idle and admits a public call. BUSY holds while one
 * runs, and a second public call then fails at once with code 0.
 */
enum class SdkState { NOT_SETUP, SETUP, BUSY }

// In the order of the platform's status values, so that an ordinal is that value.
enum class ConsentStatus { UNKNOWN, NOT_REQUIRED, REQUIRED, OBTAINED }

/**
 * Writes to logcat under the tag BaconSDK, at the Android priority that matches the level.
 */
class BaconLogger {
    fun log(level: LogLevel, message: String) {
        val priority = when (level) {
            LogLevel.VERBOSE -> Log.VERBOSE
            LogLevel.DEBUG -> Log.DEBUG
            LogLevel.INFO -> Log.INFO
        }
        Log.println(priority, "BaconSDK", message)
    }
}

object BaconSDK {
    val lock = Any()
    var state = SdkState.NOT_SETUP
    /**
     * The main dispatcher delivers callbacks on the main thread, and SupervisorJob keeps one
     * failed coroutine from cancelling the others in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val logger = BaconLogger()
    /**
     * Every platform call below goes through this field, so replacing it replaces the platform for
     * all of them.
     */
    var consentFormManager: ConsentFormManager = ConsentManager()
    var consentForm: ConsentForm? = null
    var consentStored = false
    private var underAgeOfConsent = false
    private var testDeviceIdentifiers = listOf<String>()
    /**
     * The debug geography and test ids only reach the platform in the parameters built for the
     * next consent update.
     */
    private var debugGeography = ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED

    /**
     * Must run before any public call, because enter admits calls only in SETUP. Calling it again
     * also returns a BUSY SDK to SETUP.
     */
    fun setup(underAgeOfConsent: Boolean) {
        synchronized(lock) {
            this.underAgeOfConsent = underAgeOfConsent
            state = SdkState.SETUP
        }
    }

    /**
     * Unlike the other two public calls, success here carries no consent value.
     */
    fun loadConsent(activity: Activity, onSuccess: () -> Unit, onFailure: (ConsentResult.Failure) -> Unit) {
        val leave = PublicLeaveFailureHandler(onFailure)
        enter("loadConsent", onFailure) {
            updateConsentInformation(activity, leave) { info ->
                ConsentPreloadAction(activity, info, SetupThenLaunchAction(onSuccess), leave)()
            }
        }
    }

    fun requestConsentIfRequired(
        activity: Activity,
        onSuccess: (ConsentResult.Success) -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        // The update step and the action share one handler for failures after admission. A refusal
        // by enter goes to onFailure directly and leaves the state alone.
        val leave = PublicLeaveFailureHandler(onFailure)
        enter("requestConsentIfRequired", onFailure) {
            updateConsentInformation(activity, leave) { info ->
                RequestConsentIfRequiredAction(activity, info, SuccessSetupHandler(onSuccess), leave)()
            }
        }
    }

    fun manageConsent(activity: Activity, onSuccess: (ConsentResult.Success) -> Unit, onFailure: (ConsentResult.Failure) -> Unit) {
        val leave = PublicLeaveFailureHandler(onFailure)
        enter("manageConsent", onFailure) {
            updateConsentInformation(activity, leave) { info ->
                ManageConsentRequest(activity, info, SuccessSetupHandler(onSuccess), leave)()
            }
        }
    }

    /**
     * Skips enter, so there is no SETUP check and no BUSY state; only the main-thread scheduling
     * applies.
     */
    fun manageConsentDirectly(activity: Activity, onSuccess: (ConsentResult.Success) -> Unit, onFailure: (ConsentResult.Failure) -> Unit) {
        scheduleToMainThreadWithValidActivity(activity, ManageConsentAction(activity, onSuccess, onFailure), onFailure)
    }

    fun manageConsentLoadAndShowManually(
        activity: Activity,
        consentInformation: ConsentInformation,
        onSuccess: (ConsentResult.Success) -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        // ignoreAvailability is true, so the form is loaded even when the platform reports none
        // available.
        loadConsentForm(activity, consentInformation, true, PresentStoredConsentForm(this, activity, onFailure, onSuccess), onFailure)
    }

    fun loadConsentForm(
        activity: Activity,
        consentInformation: ConsentInformation,
        ignoreAvailability: Boolean,
        onSuccess: () -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        // Example: with ignoreAvailability false and no form available, onSuccess runs at once and
        // consentForm keeps its previous value.
        if (!ignoreAvailability && !consentInformation.isConsentFormAvailable) {
            logger.log(LogLevel.DEBUG, "No consent form available to load.")
            onSuccess()
            return
        }
        // A loaded form replaces consentForm before onSuccess runs. A load error reaches onFailure
        // as code 2 with the platform's message.
        consentFormManager.loadConsentForm(activity, { form ->
            consentForm = form
            onSuccess()
        }, { formError -> invoke(onFailure, 2, formError) })
    }

    fun presentConsentForm(
        consentForm: ConsentForm,
        activity: Activity,
        onSuccess: (ConsentResult.Success) -> Unit,
        onFailure: (ConsentResult.Failure) -> Unit
    ) {
        scheduleToMainThreadWithValidActivity(activity, ShowConsentFormAction(this, consentForm, activity, onSuccess, onFailure), onFailure)
    }

    fun scheduleToMainThreadWithValidActivity(activity: Activity, callback: () -> Unit, onFailure: (ConsentResult.Failure) -> Unit) {
        val action = RequireValidActivityAction(activity, callback, onFailure)
        // The callback runs later on the main thread, even when this is called from that thread.
        scope.launch { action() }
    }

    fun requireValidActivityState(activity: Activity, onFailure: (ConsentResult.Failure) -> Unit, callback: () -> Unit) {
        // For a finishing or destroyed activity, the callback is skipped and onFailure gets code
        // 1.
        if (activity.isFinishing || activity.isDestroyed) {
            onFailure(ConsentResult.Failure(1, "Activity is not in a valid state."))
        } else {
            callback()
        }
    }

    fun publicMethodLeaveWithSetupState(failure: ConsentResult.Failure, callback: () -> Unit) {
        logger.log(LogLevel.DEBUG, "Failed with code ${failure.code}: ${failure.message}")
        // The state returns to SETUP before the callback is scheduled, so a new public call may
        // start from inside the failure callback.
        synchronized(lock) {
            state = SdkState.SETUP
        }
        scope.launch { callback() }
    }

    fun invoke(onSuccess: (ConsentResult.Success) -> Unit, activity: Activity) {
        onSuccess(ConsentResult.Success(getConsentValue(activity)))
    }

    fun invoke(onFailure: (ConsentResult.Failure) -> Unit, code: Int, formError: FormError) {
        onFailure(ConsentResult.Failure(code, formError.message))
    }

    fun isConsentRequired(consentInformation: ConsentInformation): Boolean {
        return consentFormManager.readConsentStatus(consentInformation) == ConsentInformation.ConsentStatus.REQUIRED
    }

    fun getConsentValue(context: Context): Boolean = consentFormManager.hasPurposeConsents(context)

    fun getConsentStatus(context: Context): ConsentStatus {
        // The platform's int indexes the enum by ordinal: 2 gives REQUIRED and 3 gives OBTAINED.
        return ConsentStatus.values()[consentFormManager.readConsentStatus(consentFormManager.fetchConsentInformation(context))]
    }

    fun getPrivacyOptionsRequirementStatus(context: Context): ConsentInformation.PrivacyOptionsRequirementStatus {
        return consentFormManager.fetchConsentInformation(context).privacyOptionsRequirementStatus
    }

    fun getEncodedTCString(context: Context): String = consentFormManager.getTcString(context)

    fun setTestDeviceAdvertisingIdentifiers(activity: Activity, identifiers: List<String>) {
        // Takes effect at the next consent update, when requestParameters adds each id as a hashed
        // test device id.
        testDeviceIdentifiers = identifiers
    }

    fun setTestDeviceGeography(activity: Activity, geography: Int) {
        debugGeography = geography
    }

    // Runs a public call when the SDK is set up and idle, holding it busy; otherwise fails it on
    // the main thread and leaves the state as it is.
    private fun enter(name: String, onFailure: (ConsentResult.Failure) -> Unit, call: () -> Unit) {
        // The check and the switch to BUSY happen under one lock, so of two concurrent calls only
        // one is admitted.
        val ready = synchronized(lock) {
            (state == SdkState.SETUP).also { if (it) state = SdkState.BUSY }
        }
        if (ready) {
            call()
        } else {
            val failure = ConsentResult.Failure(0, "$name: the SDK is not set up or is busy.")
            logger.log(LogLevel.DEBUG, "Failed with code ${failure.code}: ${failure.message}")
            // Reported on the main thread after this returns.
            scope.launch { onFailure(failure) }
        }
    }

    private fun updateConsentInformation(
        activity: Activity,
        onFailure: (ConsentResult.Failure) -> Unit,
        onUpdated: (ConsentInformation) -> Unit
    ) {
        scheduleToMainThreadWithValidActivity(activity, {
            // Fetched on the main thread, and this same instance goes to onUpdated once the update
            // succeeds. An update error becomes code 1.
            val info = consentFormManager.fetchConsentInformation(activity)
            consentFormManager.requestConsentUpdate(info, activity, requestParameters(activity), { onUpdated(info) }) { formError ->
                invoke(onFailure, 1, formError)
            }
        }, onFailure)
    }

    private fun requestParameters(activity: Activity): ConsentRequestParameters {
        // Built afresh for each update, so changes to the geography, test ids or under-age flag
        // apply to the next call.
        val debugSettings = ConsentDebugSettings.Builder(activity).setDebugGeography(debugGeography)
        testDeviceIdentifiers.forEach { debugSettings.addTestDeviceHashedId(it) }
        return ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(underAgeOfConsent)
            .setConsentDebugSettings(debugSettings.build())
            .build()
    }
}
