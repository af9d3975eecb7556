/*
 * Drives the consent SDK through the static BaconWrapper entries that the engine calls. It then
 * checks two things: the callbacks printed to System.out, which the EngineOutput rule captures,
 * and the state left in the BaconSDK singleton. Most tests set the device geography, make wrapper
 * calls that only queue work, and then run the main looper through run() before asserting. Because
 * BaconSDK.INSTANCE outlives a single test, start() clears its form and sets it up again each
 * time.
 */
package com.selvilia.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velsavio.baconandroidsdk.BaconSDK;
import com.velsavio.baconandroidsdk.SdkState;
import com.velsavio.baconcppwrapper.BaconWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The consent SDK as the engine calls it through BaconWrapper; the stand-in places the device by its debug geography. */
@RunWith(RobolectricTestRunner.class)
public class BaconTest
{
	/**
	 * Geography codes handed to setTestDeviceGeography; the consent form is expected only for EEA,
	 * and NOT_EEA makes every form-based call end without one.
	 */
	private static final int EEA = 1;
	private static final int NOT_EEA = 2;

	@Rule
	public final EngineOutput engine = new EngineOutput();
	private Activity activity;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The singleton can still hold a form loaded by an earlier test, which would let
		// manageConsent succeed where it should fail.
		BaconSDK.INSTANCE.setConsentForm(null);
		BaconWrapper.setup(false);
	}

	/**
	 * Wrapper calls post their work to the main looper, so nothing is printed until idle() runs
	 * it; calls() then also waits for the threads that EngineOutput settles.
	 */
	private String run() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		return engine.calls();
	}

	@Test
	public void loadConsentPreloadsTheFormWhereConsentIsRequired() throws InterruptedException
	{
		BaconWrapper.setTestDeviceGeography(activity, EEA);
		BaconWrapper.loadConsent(activity);
		assertTrue(run().contains("engine: BaconWrapper.onConsentDialogLoaded"));
		// The form stays in the singleton after loading, which is what
		// manageConsentShowsTheLoadedForm relies on.
		assertTrue(BaconSDK.INSTANCE.getConsentForm() != null);
	}

	@Test
	public void requestConsentShowsTheFormAndStoresTheConsent() throws InterruptedException
	{
		BaconWrapper.setTestDeviceGeography(activity, EEA);
		// Registers this device as a test device, so the form can be shown and answered under
		// Robolectric.
		BaconWrapper.setTestDeviceAdvertisingIdentifiers(activity, new String[] { "test-device" });
		// Read before any request, the status is 0; after the form is answered it becomes 3 and a
		// non-empty TC string is stored.
		assertEquals(0, BaconWrapper.getConsentStatus(activity));
		BaconWrapper.requestConsent(activity);
		assertTrue(run().contains("engine: BaconWrapper.onRequestConsentFinished true"));
		assertEquals(3, BaconWrapper.getConsentStatus(activity));
		assertEquals(2, BaconWrapper.getPrivacyOptionsRequirementStatus(activity));
		assertTrue(BaconWrapper.getConsentValue(activity));
		assertFalse(BaconWrapper.getEncodedTCString(activity).isEmpty());
	}

	@Test
	public void requestConsentOutsideTheEeaShowsNothing() throws InterruptedException
	{
		BaconWrapper.setTestDeviceGeography(activity, NOT_EEA);
		BaconWrapper.requestConsent(activity);
		// Outside the EEA the request finishes with false, meaning no form was shown; the status
		// becomes 1 and the TC string stays empty rather than null.
		assertTrue(run().contains("engine: BaconWrapper.onRequestConsentFinished false"));
		assertEquals(1, BaconWrapper.getConsentStatus(activity));
		assertEquals("", BaconWrapper.getEncodedTCString(activity));
	}

	@Test
	public void manageConsentShowsTheLoadedForm() throws InterruptedException
	{
		BaconWrapper.setTestDeviceGeography(activity, EEA);
		BaconWrapper.loadConsent(activity);
		// This first run lets the form finish loading; without it, manageConsent would find no
		// form.
		run();
		BaconWrapper.manageConsent(activity);
		assertTrue(run().contains("engine: BaconWrapper.onManageConsentFinished true"));
	}

	@Test
	public void manageConsentWithoutAFormFails() throws InterruptedException
	{
		BaconWrapper.setTestDeviceGeography(activity, NOT_EEA);
		BaconWrapper.manageConsent(activity);
		// With no loaded form and no EEA geography, the failure carries code 2 and the SDK's
		// message text.
		assertTrue(run().contains("engine: BaconWrapper.onManageConsentFailed 2 No available form can be built."));
	}

	@Test
	public void aCallWhileAnotherRunsFailsAndLeavesItRunning() throws InterruptedException
	{
		BaconWrapper.setTestDeviceGeography(activity, EEA);
		// All three calls are queued before the looper runs, so the later two arrive while the
		// first holds the SDK in BUSY and are rejected with code 0.
		BaconWrapper.requestConsent(activity);
		BaconWrapper.loadConsent(activity);
		BaconWrapper.manageConsent(activity);
		assertEquals(SdkState.BUSY, BaconSDK.INSTANCE.getState());
		String calls = run();
		assertTrue(calls.contains("engine: BaconWrapper.onConsentDialogFailed 0"));
		assertTrue(calls.contains("engine: BaconWrapper.onManageConsentFailed 0"));
		assertTrue(calls.contains("engine: BaconWrapper.onRequestConsentFinished true"));
		// Only the first request completes, and its end returns the state to SETUP, not to BUSY or
		// NOT_SETUP.
		assertEquals(SdkState.SETUP, BaconSDK.INSTANCE.getState());
	}

	@Test
	public void aCallBeforeSetupFailsAndLeavesItNotSetUp() throws InterruptedException
	{
		// Forcing NOT_SETUP directly checks that a rejected call reports code 0 and does not
		// itself set the SDK up.
		BaconSDK.INSTANCE.setState(SdkState.NOT_SETUP);
		BaconWrapper.loadConsent(activity);
		assertTrue(run().contains("engine: BaconWrapper.onConsentDialogFailed 0"));
		assertEquals(SdkState.NOT_SETUP, BaconSDK.INSTANCE.getState());
	}
}
