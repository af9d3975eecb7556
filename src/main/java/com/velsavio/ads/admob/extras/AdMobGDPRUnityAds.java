/*
 * Writes consent into Unity Ads metadata built from the framework's current activity, with one key
 * per framework, and commits it at once. Each instance registers itself with the ads wrapper when
 * constructed.
 */
package com.velsavio.ads.admob.extras;

import com.velsavio.ads.admob.AdMobWrapper;
import com.velsavio.framework.Velsavio;
import com.unity3d.ads.metadata.MetaData;

public class AdMobGDPRUnityAds implements IAdMobDataProtectionExtra {

	public AdMobGDPRUnityAds()
	{
		AdMobWrapper.addDataProtectionExtra(this);
	}

	@Override
	public void forwardCCPA(boolean userConsent) {
		MetaData metaData = new MetaData(Velsavio.getActivity());
	    metaData.set("privacy.consent", userConsent);
	    metaData.commit();
	}

	@Override
	public void forwardGDPR(boolean userConsent) {
		MetaData metaData = new MetaData(Velsavio.getActivity());
	    metaData.set("gdpr.consent", userConsent);
	    metaData.commit();
	}		
	
	/**
	 * Empty, so neither metadata key is written when no framework applies.
	 */
	@Override
	public void forwardNoDataProtection() {
		
	}

}
