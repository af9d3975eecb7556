/*
 * Holds the shared consent state and starts the Google Mobile Ads SDK. Consent setters called
 * before the UI-thread task queued by init has run are held back and replayed just before
 * MobileAds.initialize. Their state is then in place for the load wrappers' request extras and for
 * the registered initialization extras, which receive the combined consent once the SDK reports
 * completion. Data protection extras and IronSource receive each consent change as it is applied.
 */
package com.velsavio.ads.admob;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.ironsource.mediationsdk.IronSource;
import com.velsavio.ads.admob.extras.IAdMobDataProtectionExtra;
import com.velsavio.ads.admob.extras.IAdMobInitializationExtra;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.ArrayList;

public class AdMobWrapper
{

	/**
	 * UNKNOWN means no choice has been recorded; load requests then leave out the matching extra.
	 */
	public static enum Consent
	{
		UNKNOWN,
		GRANTED,
		REVOKED;
	}
	private static final String TAG = "AdMobWrapper";
	private static boolean s_initialized = false;
	
	private static ArrayList<IAdMobInitializationExtra> initializationExtras = new ArrayList<>();
	private static ArrayList<IAdMobDataProtectionExtra> dataProtectionExtras = new ArrayList<>();
	private static ArrayList<MiniTask> preInitializationTasks = new ArrayList<>();
	/**
	 * Becomes true at the start of the task queued by init; until then the consent setters queue
	 * themselves in preInitializationTasks.
	 */
	private static boolean s_preInitializationReady = false;

	private static Consent s_personalizedAds = Consent.UNKNOWN;
	private static Consent s_sell_data = Consent.UNKNOWN;

	public static void addDataProtectionExtra(IAdMobDataProtectionExtra dataProtectionExtra)
	{
		dataProtectionExtras.add(dataProtectionExtra);
	}

	public static void addInitializationExtra(IAdMobInitializationExtra initializationExtra)
	{
		initializationExtras.add(initializationExtra);
	}

	/**
	 * Returns whether personalized ads are enabled or not based on a previously user given explicit consent.
	 *
	 */
	public static Consent arePersonalizedAdsEnabled()
	{
		return s_personalizedAds;
	}
	
	/**
	 * Returns true whether or not initialization has finished. s_initialized is set only in the
	 * completion callback, so a call made before then queues the task again.
	 */
	public static synchronized boolean init(String consentKey)
	{
		if(s_initialized)
		{
			return true;
		}
		
		
		
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() 
		{
            @Override
            public void run()
			{
				// The flag is set before replaying so that each replayed setter passes its check
				// and applies, instead of queuing itself again.
				s_preInitializationReady = true;

            	for(MiniTask task: preInitializationTasks)
				{
					task.run();
				}

            	preInitializationTasks.clear();
            	
            	MobileAds.initialize(Velsavio.getActivity(), new OnInitializationCompleteListener()
				{
		    		@Override
		    		public void onInitializationComplete(InitializationStatus initializationStatus)
					{
		    			s_initialized = true;

		    			for(IAdMobInitializationExtra initializationExtra: initializationExtras)
						{
							// When CCPA consent is known it decides personalizedAds, otherwise
							// GDPR does. For example, GDPR GRANTED with CCPA REVOKED gives
							// hasGivenConsent true and personalizedAds false.
							boolean hasGivenConsent = s_personalizedAds != Consent.UNKNOWN || s_sell_data != Consent.UNKNOWN;
							boolean personalizedAds = s_sell_data!=Consent.UNKNOWN ? s_sell_data==Consent.GRANTED : s_personalizedAds==Consent.GRANTED;
							initializationExtra.initialize(hasGivenConsent,personalizedAds);
						}
		    			
		    			AdMobWrapper.onSDKInitialized();
		    		}
		    	});

            	setupTestDevice();
		    }
		});
        
		return true;
	}
	
	public static boolean isInitialized()
	{
		return s_initialized;
	}
	
	public static native void onSDKInitialized();
	
	private static void setupTestDevice()
	{
	}
	
	public static void setCCPADataProtectionPolicy(final boolean consent)
	{
		if (!s_preInitializationReady)
		{
			preInitializationTasks.add(new MiniTask() {
				@Override
				public void run()
				{
					setCCPADataProtectionPolicy(consent);
				}
			});

			return;
		}

		// The rdp flag is also saved as gad_rdp in the default shared preferences, where the ads SDK
		// reads it, with 1 when consent is withheld and 0 when it is given.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(Velsavio.getActivity()).edit();

		prefs.putInt("gad_rdp", !consent ? 1 : 0);
		prefs.commit();

		s_sell_data = consent ? Consent.GRANTED : Consent.REVOKED;
		
		

		for(IAdMobDataProtectionExtra dataProtectionExtra: dataProtectionExtras)
		{
			dataProtectionExtra.forwardCCPA(consent);
		}
		
		// IronSource gets do_not_sell as "true" when consent is false, the inverse of the flag.
		IronSource.setMetaData("do_not_sell", consent ? "false" : "true");
	}

	public static Consent isRestrictedDataProcessingEnabled() {
		return s_sell_data;
	}
	
	public static void setGDPRDataProtectionPolicy(final boolean personalizedAds)
	{
		if (!s_preInitializationReady)
		{
			preInitializationTasks.add(new MiniTask()
			{
				@Override
				public void run()
				{
					setGDPRDataProtectionPolicy(personalizedAds);
				}
			});
			
			return;
		}

		s_personalizedAds = personalizedAds ? Consent.GRANTED : Consent.REVOKED;

		for(IAdMobDataProtectionExtra dataProtectionExtra: dataProtectionExtras)
		{
			dataProtectionExtra.forwardGDPR(personalizedAds);
		}

		IronSource.setConsent(personalizedAds);
	}
	
	public static void setNoDataProtectionPolicy()
	{
		if(!s_preInitializationReady)
		{
			preInitializationTasks.add(new MiniTask() {
				@Override
				public void run() {
					setNoDataProtectionPolicy();
				}
			});
			return;
		}

		// Only forwards to the data protection extras; the stored consent values and IronSource
		// are left unchanged.
		for(IAdMobDataProtectionExtra dataProtectionExtra: dataProtectionExtras)
		{
			dataProtectionExtra.forwardNoDataProtection();
		}
	}
	
	/**
	 * Minimal runnable used to defer the consent setters until pre-initialization is ready.
	 */
	private interface MiniTask
	{
		public void run();
	}
}
