/*
 * Forwards a user's privacy choice to AdColony through the mediation adapter's shared app options,
 * and registers itself with the ads wrapper when constructed so the wrapper can call the forward
 * methods. Consent becomes the string "1" and refusal "0", and the updated options are pushed back
 * to the SDK.
 */
package com.velsavio.ads.admob.extras;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.velsavio.ads.admob.AdMobWrapper;

public class AdMobGDPRAdColony implements IAdMobDataProtectionExtra {

	public AdMobGDPRAdColony()
	{
		AdMobWrapper.addDataProtectionExtra(this);
	}

	@Override
	public void forwardCCPA(boolean userConsent) {
		AdColonyAppOptions appOptions = AdColonyMediationAdapter.getAppOptions();
		appOptions.setPrivacyFrameworkRequired("CCPA", true);
		appOptions.setPrivacyConsentString("CCPA", userConsent ? "1" : "0");
		AdColony.setAppOptions(appOptions);
	}

	@Override
	public void forwardGDPR(boolean userConsent) {
		AdColonyAppOptions appOptions = AdColonyMediationAdapter.getAppOptions();
        appOptions.setPrivacyFrameworkRequired("GDPR", true);
        appOptions.setPrivacyConsentString("GDPR", userConsent ? "1" : "0");
        AdColony.setAppOptions(appOptions);
	}	
	
	/**
	 * Empty, so no AdColony option changes when no privacy framework applies.
	 */
	@Override
	public void forwardNoDataProtection() {
		
	}

}
