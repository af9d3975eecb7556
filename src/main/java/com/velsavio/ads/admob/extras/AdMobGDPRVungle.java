/*
 * Maps the boolean consent onto Vungle's OPTED_IN or OPTED_OUT status, using the CCPA call for
 * CCPA and the mediation consent helper for GDPR. Constructing an instance registers it with the
 * ads wrapper.
 */
package com.velsavio.ads.admob.extras;

import com.velsavio.ads.admob.AdMobWrapper;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

public class AdMobGDPRVungle implements IAdMobDataProtectionExtra {

	public AdMobGDPRVungle()
	{
		AdMobWrapper.addDataProtectionExtra(this);
	}

	@Override
	public void forwardCCPA(boolean userConsent) {
		if(userConsent == true)
			Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
		else
			Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
	}

	@Override
	public void forwardGDPR(boolean userConsent) {
		// Each GDPR update carries the consent message version that the helper reports at the
		// moment of the call.
		if(userConsent == true)
			VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN, VungleConsent.getCurrentVungleConsentMessageVersion());
		else
			VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_OUT, VungleConsent.getCurrentVungleConsentMessageVersion());
	}
	
	@Override
	public void forwardNoDataProtection() {
		
	}

}
