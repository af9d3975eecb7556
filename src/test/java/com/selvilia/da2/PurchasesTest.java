/*
 * Drives the two purchase APIs that the engine calls under Robolectric: the static InAppPurchases
 * entry and the older MCInAppPurchases one. Each test checks the lines they print for the engine,
 * which the EngineOutput rule collects. start resets the static store fields and refills the
 * BillingClient and PurchasingService catalogs, and launch then sets the installer package and
 * builds MainActivity. In these tests the installer decides which store the InAppPurchases entry
 * talks to. Each test registers products first, then asks for prices, purchases, finishing or
 * restoring, and reads each outcome with last, which waits for queued work before it searches the
 * output.
 */
package com.selvilia.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.velsavio.inapppurchases.InAppPurchases;
import com.velsavio.inapppurchases.MCInAppPurchases;
import com.velsavio.inapppurchases.Provider;
import com.velsavio.inapppurchases.SubscriptionGrouping;
import com.velsavio.inapppurchases.providers.StubProvider;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** Both purchase generations, each from the entry that the engine calls, against the store stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest
{
	/**
	 * The activity from the latest launch, handed to performPurchase; tests that never launch
	 * never read it.
	 */
	private MainActivity activity;
	/**
	 * Collects every line printed for the engine; last and count search its text, so one test's
	 * lines never leak into another.
	 */
	@Rule
	public final EngineOutput engine = new EngineOutput();

	@Before
	public void start() throws Exception
	{
		// The entry points keep their store in statics, which outlive one test in Robolectric's sandbox.
		setStatic(InAppPurchases.class, "sProvider", new StubProvider());
		// Clearing both legacy handles keeps a provider registered by one test from answering the
		// calls of the next.
		setStatic(MCInAppPurchases.class, "_google", null);
		setStatic(MCInAppPurchases.class, "_amazon", null);
		// With paid false, a Google Play purchase ends as purchaseCancelledNative and nothing
		// becomes owned; tests that want a completed purchase set it true after registering.
		BillingClient.paid = false;
		BillingClient.owned.clear();
		BillingClient.history.clear();
		// The catalog is keyed by product id, and unknown is never put in, so every registration
		// that names it must report it as missing.
		BillingClient.catalog.clear();
		// Prices are in micros: 990000 divided by 1000000 is the 0.99 that getPrice returns, while
		// the legacy getItemPriceAmountMicros returns 990000 unchanged.
		for (ProductDetails details : new ProductDetails[] {
				new ProductDetails("gems", BillingClient.ProductType.INAPP, 990000, "USD", "$0.99"),
				new ProductDetails("noads", BillingClient.ProductType.INAPP, 2990000, "USD", "$2.99"),
				new ProductDetails("vip_silver", BillingClient.ProductType.SUBS, 4990000, "EUR", "4,99 €"),
				new ProductDetails("vip_gold", BillingClient.ProductType.SUBS, 9990000, "EUR", "9,99 €") })
			BillingClient.catalog.put(details.getProductId(), details);
		// The Amazon catalog holds coins only, with a price string but no currency; the tests
		// still expect USD for it.
		PurchasingService.catalog.clear();
		PurchasingService.catalog.put("coins", new Product("coins", ProductType.CONSUMABLE, "$1.99"));
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		// getDeclaredField finds private fields, but only those declared on this exact class, not
		// inherited ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The null target works only because each field written here is static.
		field.set(null, value);
	}

	private void launch(String installer)
	{
		// The installer is set before the activity is built; the restore test relies on this order
		// plus a fresh sProvider to switch from Google Play to Amazon.
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.selvilia.da2", installer);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The last line that the engine printed for the call, once the main and GL threads have run what was queued. */
	private String last(String call) throws InterruptedException
	{
		// Lets the main and GL threads run what was posted, so callbacks have printed before the
		// search starts.
		AppTest.settle();
		String found = null;
		// found is overwritten on each match, so the latest line wins; finishing one token twice
		// therefore shows the second outcome.
		for (String line : engine.toString().split("\n"))
			if (line.startsWith("engine: " + call)) found = line;
		// On failure the whole engine output goes into the message, showing what did arrive.
		assertTrue(call + " did not reach the engine:\n" + engine, found != null);
		return found;
	}

	private int count(String line)
	{
		// split with limit -1 keeps trailing empty pieces, so n matches always give n + 1 pieces
		// even when the text ends with the match; the argument is a regular expression, which the
		// plain ids used here don't disturb.
		return engine.toString().split(line, -1).length - 1;
	}

	private void registerOnGooglePlay()
	{
		launch("com.android.vending");
		// Three arrays: noads alone, gems with the uncatalogued unknown, and both subscriptions;
		// the call still returns true although unknown cannot be found.
		assertTrue(InAppPurchases.registerProducts(new String[] {"noads"}, new String[] {"gems", "unknown"}, new String[] {"vip_silver", "vip_gold"}));
	}

	@Test
	public void googlePlayRegistersKnownProductsAndReportsOnlyUnknownOnes() throws Exception
	{
		registerOnGooglePlay();
		String registered = last("MCInAppPurchasesNativeBridge.registerProductsCompleteNative");
		for (String id : new String[] {"noads", "gems", "vip_silver", "vip_gold"})
			assertTrue(registered, registered.contains(id));
		// The completion line lists the four catalogued ids and leaves out the one the store does
		// not know.
		assertFalse(registered, registered.contains("unknown"));

		// When every id is unknown the failure line names it; a null subscription array is
		// accepted.
		InAppPurchases.registerProducts(new String[] {"unknown"}, new String[0], null);
		assertEquals("engine: MCInAppPurchasesNativeBridge.registerProductsFailedNative unknown", last("MCInAppPurchasesNativeBridge.registerProductsFailed"));
	}

	@Test
	public void googlePlayAnswersPricesAndHistoryFromTheStore() throws Exception
	{
		// charge runs before registration, so noads is already in the history that
		// isProductInHistory and isAppReceiptDataEmpty read.
		BillingClient.charge("noads");
		registerOnGooglePlay();
		// 990000 micros give 0.99; the subscription vip_gold at 9990000 gives 9.99 in the same
		// way.
		assertEquals(0.99, InAppPurchases.getPrice("gems"), 1e-9);
		assertEquals("$0.99", InAppPurchases.getPriceString("gems"));
		assertEquals("EUR", InAppPurchases.getCurrencyCode("vip_silver"));
		assertEquals(9.99, InAppPurchases.getPrice("vip_gold"), 1e-9);
		// An unregistered id yields -1.0, and an empty id yields an empty currency code.
		assertEquals(-1.0, InAppPurchases.getPrice("unknown"), 0);
		assertEquals("", InAppPurchases.getCurrencyCode(""));
		assertTrue(InAppPurchases.isProductInHistory("noads"));
		assertFalse(InAppPurchases.isProductInHistory("gems"));
		assertFalse(InAppPurchases.isAppReceiptDataEmpty());
	}

	@Test
	public void unpaidPurchaseIsCancelledAndUnknownProductsAreRefused() throws Exception
	{
		launch(null);
		// With no installer and nothing registered, the request is answered Invalid right away.
		assertEquals(Provider.PurchaseRequestResult.Invalid, InAppPurchases.performPurchase(activity, "gems", "player"));
		registerOnGooglePlay();
		assertEquals(Provider.PurchaseRequestResult.Unknown, InAppPurchases.performPurchase(activity, "unknown", "player"));
		// OK only means the request went out; with paid false the outcome arrives afterwards as a
		// cancellation and nothing is owned.
		assertEquals(Provider.PurchaseRequestResult.OK, InAppPurchases.performPurchase(activity, "gems", "player"));
		assertEquals("engine: MCInAppPurchasesNativeBridge.purchaseCancelledNative gems", last("MCInAppPurchasesNativeBridge.purchaseCancelledNative"));
		assertTrue(BillingClient.owned.isEmpty());
	}

	@Test
	public void paidPurchaseCompletesAndFinishingItConsumesItOnce() throws Exception
	{
		registerOnGooglePlay();
		BillingClient.paid = true;
		InAppPurchases.performPurchase(activity, "gems", "player", true);
		// The completion line holds the product, an order id of GPA. followed by digits, and two
		// false flags.
		assertTrue(last("MCInAppPurchasesNativeBridge.purchaseCompleteNative").matches(".* gems GPA\\.\\d+ false false"));
		// A completed purchase enters the history at once, before it is finished.
		assertTrue(InAppPurchases.isProductInHistory("gems"));

		// The token is taken from the single owned purchase so finishTransaction can consume it.
		String token = BillingClient.owned.get(0).getPurchaseToken();
		InAppPurchases.finishTransaction(token);
		assertEquals("engine: MCInAppPurchasesNativeBridge.finishPurchaseCompleteNative gems", last("MCInAppPurchasesNativeBridge.finishPurchaseComplete"));
		assertTrue(BillingClient.owned.isEmpty());
		// The same token again finds no purchase, so the failure line has an empty id before
		// transaction not found.
		InAppPurchases.finishTransaction(token);
		assertEquals("engine: MCInAppPurchasesNativeBridge.finishPurchaseFailedNative  transaction not found", last("MCInAppPurchasesNativeBridge.finishPurchaseFailed"));

		InAppPurchases.performPurchase(activity, "noads", "player", false);
		// The second purchase is refused with code 7 and Product is already owned, because the
		// first noads is still owned.
		InAppPurchases.performPurchase(activity, "noads", "player", false);
		assertEquals("engine: MCInAppPurchasesNativeBridge.purchaseFailedNative noads 7 Product is already owned", last("MCInAppPurchasesNativeBridge.purchaseFailedNative"));
	}

	@Test
	public void forceUpdateReportsAnOwnedPurchaseUntilItIsAcknowledged() throws Exception
	{
		// noads is owned before the engine registers anything, and charge's returned purchase
		// supplies the token for finishing later.
		String token = BillingClient.charge("noads").getPurchaseToken();
		registerOnGooglePlay();
		// forceUpdate reports the unfinished owned noads as a completed purchase.
		InAppPurchases.forceUpdate();
		assertTrue(last("MCInAppPurchasesNativeBridge.purchaseCompleteNative").contains(" noads "));

		InAppPurchases.finishTransaction(token);
		assertEquals("engine: MCInAppPurchasesNativeBridge.finishPurchaseCompleteNative noads", last("MCInAppPurchasesNativeBridge.finishPurchaseComplete"));
		// Finishing noads acknowledges it and keeps it owned, where finishing gems in the previous
		// test removed it.
		assertTrue(BillingClient.owned.get(0).isAcknowledged());
		InAppPurchases.forceUpdate();
		// Still one: once acknowledged, noads is not reported again by forceUpdate.
		assertEquals(1, count("purchaseCompleteNative noads"));
	}

	@Test
	public void subscriptionChangeReplacesTheOwnedOneWithItsGroupsProrationMode() throws Exception
	{
		registerOnGooglePlay();
		SubscriptionGrouping grouping = new SubscriptionGrouping();
		// Putting both subscriptions in one group makes buying either replace the other when it is
		// owned.
		grouping.addGroup(new String[] {"vip_gold", "vip_silver"});
		InAppPurchases.registerSubscriptionGroups(grouping);
		// The expected log lines show mode 2 when vip_gold replaces vip_silver and mode 4 when
		// vip_silver replaces vip_gold.
		InAppPurchases.setSubscriptionProrationModes(Provider.SubscriptionProrationMode.ImmediateAndChargeProratedPrice, Provider.SubscriptionProrationMode.Deferred);
		BillingClient.paid = true;
		// silver is owned before the first change, so buying gold is a replacement.
		String silver = BillingClient.charge("vip_silver").getPurchaseToken();

		InAppPurchases.performPurchase(activity, "vip_gold", "player", false);
		assertTrue(last("MCInAppPurchasesNativeBridge.purchaseCompleteNative").contains(" vip_gold "));
		// The replacement leaves only one owned subscription, so index 0 holds gold's token.
		assertEquals(1, BillingClient.owned.size());
		String gold = BillingClient.owned.get(0).getPurchaseToken();
		InAppPurchases.performPurchase(activity, "vip_silver", "player", false);
		assertTrue(last("MCInAppPurchasesNativeBridge.purchaseCompleteNative").contains(" vip_silver "));

		// Each replacement is logged under the BillingClient tag in order: the first entry is gold
		// replacing silver, the second silver replacing gold.
		assertEquals("Replacing " + silver + " with proration mode 2", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
		assertEquals("Replacing " + gold + " with proration mode 4", ShadowLog.getLogsForTag("BillingClient").get(1).msg);
	}

	@Test
	public void restoreFailsOnGooglePlayAndCompletesOnAmazon() throws Exception
	{
		launch("com.android.vending");
		InAppPurchases.restorePurchases();
		// Google Play reports Not supported operation for restoring.
		assertEquals("engine: MCInAppPurchasesNativeBridge.restorePurchasesFailedNative Not supported operation", last("MCInAppPurchasesNativeBridge.restorePurchases"));

		// A fresh StubProvider drops the store chosen by the first launch so that the second
		// launch can pick Amazon.
		setStatic(InAppPurchases.class, "sProvider", new StubProvider());
		launch("com.amazon.venezia");
		InAppPurchases.restorePurchases();
		assertEquals("engine: MCInAppPurchasesNativeBridge.restorePurchasesCompleteNative", last("MCInAppPurchasesNativeBridge.restorePurchases"));
	}

	@Test
	public void amazonRegistersKnownProductsAndReportsAnUnpaidPurchaseAsFailed() throws Exception
	{
		launch("com.amazon.venezia");
		InAppPurchases.registerProducts(new String[] {"unknown"}, new String[0], new String[0]);
		// Registration on Amazon fails naming unknown when nothing else can be found.
		assertEquals("engine: MCInAppPurchasesNativeBridge.registerProductsFailedNative unknown", last("MCInAppPurchasesNativeBridge.registerProducts"));
		InAppPurchases.registerProducts(new String[] {"coins", "unknown"}, new String[0], new String[0]);
		// With coins added, the same call completes and lists only coins.
		assertEquals("engine: MCInAppPurchasesNativeBridge.registerProductsCompleteNative coins", last("MCInAppPurchasesNativeBridge.registerProducts"));
		assertEquals("$1.99", InAppPurchases.getPriceString("coins"));
		// start gave coins only the price string $1.99; the expected currency is USD.
		assertEquals("USD", InAppPurchases.getCurrencyCode("coins"));

		assertEquals(Provider.PurchaseRequestResult.Unknown, InAppPurchases.performPurchase(activity, "unknown", "player"));
		assertEquals(Provider.PurchaseRequestResult.OK, InAppPurchases.performPurchase(activity, "coins", "player"));
		// Unlike Google Play, Amazon reports the unpaid request as a failure with code 1 and
		// Unknown, not as a cancellation.
		assertEquals("engine: MCInAppPurchasesNativeBridge.purchaseFailedNative coins 1 Unknown", last("MCInAppPurchasesNativeBridge.purchaseFailedNative"));
	}

	@Test
	public void legacyGoogleRegistersCachesPricesCancelsUnpaidPurchaseAndRestores() throws Exception
	{
		launch(null);
		// The legacy entry picks its store by the name given, here google, with no installer set;
		// the later test passes Google capitalised.
		assertTrue(MCInAppPurchases.registerProvider("google", new String[] {"gems", "unknown"}, new String[] {"vip_silver"}, "key"));
		// The result carries true and, in brackets, the ids that could not be found.
		assertEquals("engine: MCInAppPurchases.onRegisterProviderResult true [unknown]", last("MCInAppPurchases.onRegisterProviderResult"));
		assertEquals("$0.99", MCInAppPurchases.getItemPrice("gems"));
		// The legacy API returns micros unchanged: 990000 rather than 0.99.
		assertEquals(990000, MCInAppPurchases.getItemPriceAmountMicros("gems"));
		assertEquals("EUR", MCInAppPurchases.getItemCurrencyCode("vip_silver"));
		assertFalse(MCInAppPurchases.isItemInHistory("gems"));

		MCInAppPurchases.requestPurchase("gems", false, false);
		// An unpaid legacy purchase answers response code 1 for gems.
		assertEquals("engine: MCInAppPurchases.onPurchaseResponse 1 gems", last("MCInAppPurchases.onPurchaseResponse"));
		MCInAppPurchases.restorePurchases();
		// Restoring on the legacy Google path reports true with an empty list, because nothing was
		// bought.
		assertEquals("engine: MCInAppPurchases.onPurchasesRestoredResult true []", last("MCInAppPurchases.onPurchasesRestoredResult"));
	}

	@Test
	public void legacyGooglePaidConsumableIsOwnedUntilFinishConsumesIt() throws Exception
	{
		launch(null);
		MCInAppPurchases.registerProvider("Google", new String[] {"gems"}, new String[0], "key");
		BillingClient.paid = true;
		MCInAppPurchases.requestPurchase("gems", false, false);
		// Once paid, the response code is 0 and gems stays owned until it is finished.
		assertEquals("engine: MCInAppPurchases.onPurchaseResponse 0 gems", last("MCInAppPurchases.onPurchaseResponse"));
		assertTrue(MCInAppPurchases.isItemOwned("gems"));

		MCInAppPurchases.finishPurchase("gems");
		// last is called only for its check that consume start and finish both reached the engine.
		last("MCInAppPurchases.onConsumeStart");
		last("MCInAppPurchases.onConsumeFinish");
		assertFalse(MCInAppPurchases.isItemOwned("gems"));
		// Consuming removes ownership but keeps gems in the history.
		assertTrue(MCInAppPurchases.isItemInHistory("gems"));
		assertTrue(BillingClient.owned.isEmpty());
	}

	@Test
	public void legacyAmazonRegistersCachesPricesFailsUnpaidPurchasesAndRestores() throws Exception
	{
		launch(null);
		// Amazon is registered with a null key.
		MCInAppPurchases.registerProvider("Amazon", new String[] {"coins", "unknown"}, new String[0], null);
		assertEquals("engine: MCInAppPurchases.onRegisterProviderResult true [unknown]", last("MCInAppPurchases.onRegisterProviderResult"));
		assertEquals("$1.99", MCInAppPurchases.getItemPrice("coins"));
		assertEquals("USD", MCInAppPurchases.getItemCurrencyCode("coins"));

		MCInAppPurchases.requestPurchase("coins", false, true);
		// Amazon answers code 2 for the unpaid but known coins and code 3 for the id it could not
		// register.
		assertEquals("engine: MCInAppPurchases.onPurchaseResponse 2 coins", last("MCInAppPurchases.onPurchaseResponse"));
		MCInAppPurchases.requestPurchase("unknown", false, true);
		assertEquals("engine: MCInAppPurchases.onPurchaseResponse 3 unknown", last("MCInAppPurchases.onPurchaseResponse"));
		MCInAppPurchases.restorePurchases();
		assertEquals("engine: MCInAppPurchases.onPurchasesRestoredResult true []", last("MCInAppPurchases.onPurchasesRestoredResult"));
	}
}
