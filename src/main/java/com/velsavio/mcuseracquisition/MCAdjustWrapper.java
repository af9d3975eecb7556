/*
 * Configures the Adjust attribution SDK and its purchase-verification add-on, and relays their
 * results to native code. Setup reaches the three-argument initializeAdjustWithAppToken in one of
 * two ways: directly from native parameters, or through initializeAdjustWithConfigFile, which
 * reads a file, optionally decrypts it and validates it as a plist. All state is static: the
 * Activity, an initialized flag that turns later setup calls into no-ops, and the native
 * attribution callback pair. Attribution changes and purchase verification results are queued onto
 * the Main threading context before the native methods receive them.
 */
package com.velsavio.mcuseracquisition;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.purchase.ADJPConfig;
import com.adjust.sdk.purchase.ADJPLogLevel;
import com.adjust.sdk.purchase.ADJPVerificationInfo;
import com.adjust.sdk.purchase.AdjustPurchase;
import com.adjust.sdk.purchase.OnADJPVerificationFinished;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.velsavio.crypto.crypto;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class MCAdjustWrapper {
	/**
	 * Five numbers handed unchanged to AdjustConfig.setAppSecret; the config-file path supplies
	 * either all five or none.
	 */
	public static class AppSecretData {
		public long secretId;
		public long info1, info2, info3, info4;

		public AppSecretData(long secretId, long info1, long info2, long info3, long info4) {
			this.secretId = secretId;
			this.info1 = info1;
			this.info2 = info2;
			this.info3 = info3;
			this.info4 = info4;
		}
	}

	/**
	 * Result of parsing the config file; appSecretData is null when the plist contains none of the
	 * secret keys.
	 */
	private static class InitializationData {
		public String appToken;
		public AppSecretData appSecretData;

		public InitializationData(String appToken, AppSecretData appSecretData) {
			this.appToken = appToken;
			this.appSecretData = appSecretData;
		}
	}

	private static final String logDomain = "MCUserAcquisition";
	/**
	 * Set by init or initializeAdjustWithConfigFile. It is used for AdjustConfig, for reading
	 * files and assets, and for setPushToken.
	 */
	private static Activity _activity;
	/**
	 * Becomes true only after Adjust.onCreate and AdjustPurchase.init have been called; from then
	 * on every initialize overload returns at once.
	 */
	private static boolean initialized;

	// AppToken plist key
	private static final String appTokenKey = "appToken";

	// AppSecret plist keys
	private static final String secretIdKey = "secretId";
	private static final String info1Key = "info1";
	private static final String info2Key = "info2";
	private static final String info3Key = "info3";
	private static final String info4Key = "info4";

	// App Attribution callback
	private static long attributionChangedCallback;
	/**
	 * Opaque values from native code, stored by setAttributionChangedCallback and handed back
	 * unchanged to attributionChanged.
	 */
	private static long attributionChangedUserData;

	/**
	 * Called on the Main context with the stored callback pair followed by the attribution fields,
	 * passed as they are.
	 */
	public native static void attributionChanged(long callback, long userData,
												 String trackerToken,
												 String trackerName,
												 String network,
												 String campaign,
												 String adGroup,
												 String creative,
												 String clickLabel,
												 String adid);

	/**
	 * Receives the per-request callback and userData from verifyPurchase together with the mapped
	 * state string.
	 */
	public native static void purchaseVerified(String itemSku,
											   String itemToken,
											   String developerPayload,
											   long callback, long userData,
											   String verificationState,
											   long statusCode,
											   String message);

	/**
	 * Returns null, after logging the reason, on a parse error or any rule failure, so callers
	 * need only one null check.
	 */
	private static InitializationData getInitializationDataFromPlistData(byte[] plistData) {
		NSObject plistObj;
		try {
			plistObj = PropertyListParser.parse(plistData);
		}
		catch (Exception e) {
			Log.e(logDomain, String.format("Error deserializing plist data: %s", e.toString()));
			return null;
		}

		// Only a dictionary root can hold the named keys read below.
		if (!(plistObj instanceof NSDictionary)) {
			Log.e(logDomain, "Invalid plist data: root object is not a dictionary");
			return null;
		}

		NSDictionary plistDictionary = (NSDictionary) plistObj;

		// Describes one expected key: its exact plist class, whether it must be present and
		// whether it belongs to the app secret. The object field holds the validated value once
		// the first loop accepts it.
		class ConfigElement {
			public final String key;
			public final String name;
			public final Class objectClass;
			public final boolean mandatory;
			public final boolean partOfAppSecret;

			public NSObject object;

			public ConfigElement(
					final String key,
					final String name,
					final Class objectClass,
					final boolean mandatory,
					final boolean partOfAppSecret) {
				this.key = key;
				this.name = name;
				this.objectClass = objectClass;
				this.mandatory = mandatory;
				this.partOfAppSecret = partOfAppSecret;
			}
		}

		// Order matters, because the code after the loops reads these entries by index 0 to 5;
		// keep the array and those casts in step.
		ConfigElement[] configElements = {
			new ConfigElement(appTokenKey, "App Token", NSString.class, true, false),
			new ConfigElement(secretIdKey, "Secret Id", NSNumber.class, false, true),
			new ConfigElement(info1Key, "Info1", NSNumber.class, false, true),
			new ConfigElement(info2Key, "Info2", NSNumber.class, false, true),
			new ConfigElement(info3Key, "Info3", NSNumber.class, false, true),
			new ConfigElement(info4Key, "Info4", NSNumber.class, false, true)
		};

		boolean includesAppSecretElement = false;
		// First pass. A missing optional key is skipped; a missing mandatory key fails, and only
		// the app token is mandatory.
		for (ConfigElement configElement : configElements) {
			NSObject object = plistDictionary.objectForKey(configElement.key);
			if (object == null) {
				if (configElement.mandatory) {
					Log.e(logDomain, String.format("Invalid plist data: mandatory %s is not specified", configElement.name));
					return null;
				}
				continue;
			}

			// Uses an exact class match, not instanceof. The error text says "a string" for
			// NSString and "an integer" for anything else.
			if (!object.getClass().equals(configElement.objectClass)) {
				Log.e(logDomain, String.format(
					"Invalid plist data: %s object is not %s",
					configElement.name,
					(configElement.objectClass.equals(NSString.class) ? "a string" : "an integer")
				));
				return null;
			}

			if (object.getClass().equals(NSString.class)) {
				// An empty string fails just as a missing mandatory key would.
				if (((NSString) object).getContent().isEmpty()) {
					Log.e(logDomain, String.format("Invalid plist data: %s is empty", configElement.name));
					return null;
				}
			} else if (object.getClass().equals(NSNumber.class)) {
				// A non-integer number such as 3.5 is rejected, since only integers become the
				// long fields.
				if (!((NSNumber) object).isInteger()) {
					Log.e(logDomain, String.format("Invalid plist data: %s is not an integer", configElement.name));
					return null;
				}
			}

			// Remembers whether any secret key appeared, so the second pass can enforce all or
			// nothing.
			if (configElement.partOfAppSecret) {
				includesAppSecretElement = true;
			}

			configElement.object = object;
		}

		// All or nothing. For example, a plist with appToken and secretId but no info keys logs
		// each of Info1 to Info4, then "Parts of the App Secret are not specified (Info1, Info2,
		// Info3, Info4)", and returns null.
		if (includesAppSecretElement) {
			StringBuilder missingAppSecretElementsStrBuilder = null;
			for (ConfigElement configElement : configElements) {
				if (configElement.partOfAppSecret && configElement.object == null) {

					Log.e(logDomain, String.format("Invalid plist data: %s is not specified", configElement.name));

					if (missingAppSecretElementsStrBuilder == null) {
						missingAppSecretElementsStrBuilder = new StringBuilder(configElement.name);
					} else {
						missingAppSecretElementsStrBuilder.append(", ");
						missingAppSecretElementsStrBuilder.append(configElement.name);
					}
				}
			}

			if (missingAppSecretElementsStrBuilder != null) {
				Log.e(logDomain, String.format(
					"Invalid plist data: Parts of the App Secret are not specified (%s)",
					missingAppSecretElementsStrBuilder.toString())
				);
				return null;
			}
		}

		// Index 0 is non-null because the app token is mandatory. The five secret entries are
		// non-null whenever includesAppSecretElement is true, which is the only case where
		// longValue is called on them.
		final NSString appToken = (NSString) configElements[0].object;

		final NSNumber secretId = (NSNumber) configElements[1].object;
		final NSNumber info1 = (NSNumber) configElements[2].object;
		final NSNumber info2 = (NSNumber) configElements[3].object;
		final NSNumber info3 = (NSNumber) configElements[4].object;
		final NSNumber info4 = (NSNumber) configElements[5].object;

		InitializationData initializationData;
		if (includesAppSecretElement) {
			final AppSecretData appSecretData = new AppSecretData(
				secretId.longValue(),
				info1.longValue(),
				info2.longValue(),
				info3.longValue(),
				info4.longValue()
			);

			initializationData = new InitializationData(appToken.getContent(), appSecretData);
		} else {
			initializationData = new InitializationData(appToken.getContent(), null);
		}

		return initializationData;
	}


	/**
	 * Must run before the token-based initializers, which pass _activity to AdjustConfig.
	 */
	public static void init(Activity activityContext) {
		_activity = activityContext;
	}

	/**
	 * Stores the native callback pair only if not yet initialized, so a repeated call keeps the
	 * first pair; it then initializes without an app secret.
	 */
	public static void initializeAdjustWithAppToken(
			final String appToken,
			final String environment,
			final long attributionChangedCallback,
			final long attributionChangedUserData) {

		if (initialized) {
			return;
		}

		setAttributionChangedCallback(attributionChangedCallback, attributionChangedUserData);
		initializeAdjustWithAppToken(appToken, environment, null);
	}

	/**
	 * Same as the overload above, but packs the five secret numbers into AppSecretData first.
	 */
	public static void initializeAdjustWithAppToken(
			final String appToken,
			final String environment,
			final long secretId,
			final long info1,
			final long info2,
			final long info3,
			final long info4,
			final long attributionChangedCallback,
			final long attributionChangedUserData) {

		if (initialized) {
			return;
		}

		setAttributionChangedCallback(attributionChangedCallback, attributionChangedUserData);

		final AppSecretData appSecretData = new AppSecretData(
			secretId,
			info1,
			info2,
			info3,
			info4
		);

		initializeAdjustWithAppToken(appToken, environment, appSecretData);
	}

	public static void initializeAdjustWithAppToken(
			final String appToken,
			final String environment,
			final AppSecretData appSecretData) {

		if (initialized) {
			return;
		}

		AdjustConfig adjustConfig;
		ADJPConfig adjpConfig;

		// Any environment other than exactly "sandbox" selects production; environment must be
		// non-null because equals is called on it.
		if (environment.equals("sandbox")) {
			adjustConfig = new AdjustConfig(_activity, appToken, AdjustConfig.ENVIRONMENT_SANDBOX);
			adjustConfig.setLogLevel(LogLevel.VERBOSE);

			adjpConfig = new ADJPConfig(appToken, AdjustConfig.ENVIRONMENT_SANDBOX);
			adjpConfig.setLogLevel(ADJPLogLevel.VERBOSE);
		} else {
			adjustConfig = new AdjustConfig(_activity, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
			adjustConfig.setLogLevel(LogLevel.INFO);
			// Only the production branch sets the India URL strategy; sandbox leaves it unset.
			adjustConfig.setUrlStrategy(AdjustConfig.URL_STRATEGY_INDIA);

			adjpConfig = new ADJPConfig(appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
			adjpConfig.setLogLevel(ADJPLogLevel.INFO);
		}

		// The listener forwards to onAttributionChanged, which reads the callback pair stored
		// earlier.
		adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
			@Override
			public void onAttributionChanged(final AdjustAttribution attribution) {
				MCAdjustWrapper.onAttributionChanged(attribution);
			}
		});

		if (appSecretData != null) {
			adjustConfig.setAppSecret(
				appSecretData.secretId,
				appSecretData.info1,
				appSecretData.info2,
				appSecretData.info3,
				appSecretData.info4
			);
		}

		// initialized is set after both SDKs start and before resumeAdjust, whose own check would
		// otherwise skip Adjust.onResume.
		Adjust.onCreate(adjustConfig);
		AdjustPurchase.init(adjpConfig);

		initialized = true;

		resumeAdjust();

		// The secretId is logged in hex only when a secret was supplied.
		if (appSecretData != null) {
			Log.d(logDomain, String.format(
				"Adjust initialized, appToken=\"%s\" | environment=\"%s\" | secretId=%x",
				appToken, environment, appSecretData.secretId)
			);
		} else {
			Log.d(logDomain, String.format(
				"Adjust initialized, appToken=\"%s\" | environment=\"%s\"",
				appToken, environment)
			);
		}
	}

	/**
	 * Stores the Activity itself, so init need not run first. If loading fails it returns with
	 * initialized still false, so a later call can try again.
	 */
	public static void initializeAdjustWithConfigFile(Activity activityContext, String filename, String password) {
		if (initialized) {
			return;
		}

		_activity = activityContext;

		InitializationData initializationData = loadInitializationData(filename, password);

		if (initializationData == null) {
			Log.e(logDomain, String.format("Error loading initialization data, filename=\"%s\"", filename));
			return;
		}

		// A debuggable build uses sandbox and any other build uses production.
		boolean isDebuggable = (0 != (_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		String environment = (isDebuggable) ? "sandbox" : "production";

		initializeAdjustWithAppToken(initializationData.appToken, environment, initializationData.appSecretData);
	}

	 /**
	  * Looks first in Contents/Caches under the app's files directory, then in the bundled assets.
	  * It returns null after logging on any failure.
	  */
	 private static InitializationData loadInitializationData(String filename, String password) {


		 if (_activity == null) {
			 Log.e(logDomain, String.format("Activity not set, cannot load initialization data, filename=\"%s\"", filename));
			 return null;
		 }

		 if ((filename == null) || filename.isEmpty()) {
			 Log.e(logDomain, "filename cannot be null or empty");
			 return null;
		 }

		 byte[] initFileContent = null;
		 try {
			 final String directory = _activity.getFilesDir().getAbsolutePath() + "/Contents/Caches";
			 final File initFile = new File(directory + "/" + filename);
			 // A missing or unreadable cache file is not an error: initFileContent stays null and
			 // the asset lookup runs.
			 if (initFile.canRead() && initFile.isFile()) {
				 // The buffer is sized from the file length cast to int and filled by a single
				 // read call.
				 final int size = (int) initFile.length();
				 initFileContent = new byte[size];
				 FileInputStream fis = new FileInputStream(initFile);
				 fis.read(initFileContent, 0, size);
				 fis.close();
			 }
		 }
		 catch (Exception e) {
			 Log.e(logDomain, String.format("Error loading initialization file at TEMP, filename=\"%s\" | error=\"%s\"", filename, e.toString()));
			 return null;
		 }

		 if (initFileContent == null) {
			 // The empty entry tries the path "/" + filename, then "unpack/" + filename; the first
			 // path that opens wins and ends the loop.
			 final String[] initDirectories = {"", "unpack"};

			 final AssetManager assetManager = _activity.getAssets();
			 for (String directory : initDirectories) {
				 try {
					 InputStream is = assetManager.open(directory + "/" + filename, AssetManager.ACCESS_BUFFER);
					 // The buffer size comes from the stream's available() count.
					 final int size = is.available();
					 initFileContent = new byte[size];
					 is.read(initFileContent, 0, size);
					 is.close();
					 break;
				 }
				 catch (FileNotFoundException e) {
					 // Not in this directory, try the next one
				 }
				 catch (Exception e) {
					 Log.e(logDomain, String.format("Error loading initialization file at BUNDLE, filename=\"%s\" | error=\"%s\"", filename, e.toString()));
					 return null;
				 }
			 }
		 }

		 // Covers both cases: no file found in either place, and a zero-length file.
		 if ((initFileContent == null) || (initFileContent.length == 0)) {
			 Log.e(logDomain, String.format("Something went wrong loading initialization file, filename=\"%s\"", filename));
			 return null;
		 }

		 // A null password means the file is a plain plist. Otherwise a key is derived from the
		 // password with crypto.deriveKey, the bytes are decrypted with crypto.decryptAES128, and
		 // a null or empty result counts as failure.
		 if (password != null) {
			 initFileContent = crypto.decryptAES128(
				 initFileContent, crypto.deriveKey(password, 16, new byte[8], 20), new byte[16]
			 );

			 if (initFileContent == null || initFileContent.length == 0) {
				 Log.e(logDomain, String.format("Something went wrong decrypting initialization file, filename=\"%s\"", filename));
				 return null;
			 }
		 }

		 return getInitializationDataFromPlistData(initFileContent);
	 }


	/**
	 * Called from the Adjust listener; it logs first, then queues the native call.
	 */
	public static void onAttributionChanged(final AdjustAttribution attribution) {
		Log.d(logDomain,
				String.format("Attribution changed: callback=%x | userData=%x | trackerToken=\"%s\" | trackerName=\"%s\" | network=\"%s\" | campaign=\"%s\" | adGroup=\"%s\" | creative=\"%s\" | clickLabel=\"%s\" | adId=\"%s\"",
						attributionChangedCallback,
						attributionChangedUserData,
						attribution.trackerToken,
						attribution.trackerName,
						attribution.network,
						attribution.campaign,
						attribution.adgroup,
						attribution.creative,
						attribution.clickLabel,
						attribution.adid
						)
		);

		// The static callback pair is read when the event runs on Main, not when it is queued, so
		// a setAttributionChangedCallback call in between takes effect.
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
			public void run() {
				attributionChanged(attributionChangedCallback, attributionChangedUserData,
						attribution.trackerToken, attribution.trackerName,
						attribution.network, attribution.campaign,
						attribution.adgroup, attribution.creative,
						attribution.clickLabel, attribution.adid
				);
			}
		});
	}

	/**
	 * Forwards straight to Adjust.onPause and does not check the initialized flag.
	 */
	public static void pauseAdjust() {
		Adjust.onPause();
	}

	/**
	 * Does nothing until initialized, so lifecycle calls made before setup have no effect.
	 */
	public static void resumeAdjust() {
		if (initialized) {
			Adjust.onResume();
		}
	}

	/**
	 * Can be called at any time to replace the pair used by later attribution events.
	 */
	public static void setAttributionChangedCallback(
			final long attributionChangedCallback,
			final long attributionChangedUserData) {

		MCAdjustWrapper.attributionChangedCallback = attributionChangedCallback;
		MCAdjustWrapper.attributionChangedUserData = attributionChangedUserData;

		Log.d(logDomain, String.format("Attribution callback set, callback=%x | userData=%x",
				attributionChangedCallback,
				MCAdjustWrapper.attributionChangedUserData
				)
		);
	}

	/**
	 * Passes the push token to Adjust, using the stored Activity as the context.
	 */
	public static void setRegistrationId(final String registrationId) {
		Adjust.setPushToken(registrationId, _activity);
	}

	/**
	 * ad_network_string becomes the AdjustAdRevenue source, while network goes separately to
	 * setAdRevenueNetwork.
	 */
	public static void trackAdRevenueImpression(
			String ad_network_string,
			String ad_revenue_string,
			String currency,
			String placement,
			String network) {

		// Parsed with Double.parseDouble, so "0.25" gives 0.25, and a non-numeric string throws
		// NumberFormatException back to the caller.
		double ad_revenue = Double.parseDouble(ad_revenue_string);

		AdjustAdRevenue adRevenue = new AdjustAdRevenue(ad_network_string);
		adRevenue.setRevenue(ad_revenue, currency);
		adRevenue.setAdRevenuePlacement(placement);
		adRevenue.setAdRevenueNetwork(network);

		Adjust.trackAdRevenue(adRevenue);
	}

	/**
	 * A null Uri is ignored.
	 */
	public static void trackDeepLink(Uri deepLink) {
		if (deepLink != null) {
			Adjust.appWillOpenUrl(deepLink);
		}
	}

	public static void trackDeepLink(String deepLink) {
		trackDeepLink(Uri.parse(deepLink));
	}

	public static void trackRevenueEvent(String eventToken, String revenue_string, String currency) {

		// Same parsing rule as trackAdRevenueImpression: the revenue arrives as text and a
		// non-numeric string throws.
		double revenue = Double.parseDouble(revenue_string);

		AdjustEvent event = new AdjustEvent(eventToken);
		event.setRevenue(revenue, currency);
		Adjust.trackEvent(event);
	}

	public static void trackSessionEnd() {
		// Does nothing on Android.
	}

	public static void trackSessionStart() {
		// Does nothing on Android.
	}

	/**
	 * Sends an event with the token only, with no revenue attached.
	 */
	public static void trackSimpleEvent(String eventToken) {
		AdjustEvent event = new AdjustEvent(eventToken);
		Adjust.trackEvent(event);
	}

	/**
	 * callback and userData are not stored. Each request carries its own pair through the closures
	 * back to purchaseVerified, so overlapping verifications do not interfere.
	 */
	public static void verifyPurchase(
			final String itemSku,
			final String itemToken,
			final String developerPayload,
			final long callback,
			final long userData) {

		Log.d(logDomain, String.format("Verifying purchase of itemSku=\"%s\" | itemToken=\"%s\" | developerPayload=\"%s\" | callback=%x | userData=%x",
				itemSku,
				itemToken,
				developerPayload,
				callback,
				userData
				)
		);

		AdjustPurchase.verifyPurchase(itemSku, itemToken, developerPayload, new OnADJPVerificationFinished() {
			public void onVerificationFinished(final ADJPVerificationInfo verificationInfo) {
				String verificationState;

				// Maps each known verification state to a fixed string for native code; any other
				// value becomes "?".
				switch (verificationInfo.getVerificationState()) {
				case ADJPVerificationStatePassed: verificationState = "passed"; break;
				case ADJPVerificationStateFailed: verificationState = "failed"; break;
				case ADJPVerificationStateUnknown: verificationState = "unknown"; break;
				case ADJPVerificationStateNotVerified: verificationState = "notVerified"; break;
				default: verificationState = "?"; break;
				}

				Log.d(logDomain,
						String.format("Purchase verified: itemSku=\"%s\" | itemToken=\"%s\" | developerPayload=\"%s\" | callback=%x | userData=%x | state=\"%s\" | statusCode=%d | message=\"%s\"",
								itemSku,
								itemToken,
								developerPayload,
								callback,
								userData,
								verificationState,
								verificationInfo.getStatusCode(),
								verificationInfo.getMessage()
						)
				);

				// Copied into a final local so the inner Runnable can capture it.
				final String state = verificationState;
				Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
					public void run() {
						// The status code is converted with intValue() and widened to the long
						// parameter of purchaseVerified.
						purchaseVerified(
								itemSku, itemToken, developerPayload, callback, userData,
								state, verificationInfo.getStatusCode().intValue(), verificationInfo.getMessage()
						);
					}
				});
			}
		});
	}
}
