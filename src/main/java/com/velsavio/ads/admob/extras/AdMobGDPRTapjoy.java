/*
 * Sends privacy state to Tapjoy's global privacy policy object, after registering with the ads
 * wrapper in the constructor. GDPR marks the user as subject and sets "1" or "0" consent, while
 * CCPA and the no-protection case clear the GDPR flag.
 */
package com.velsavio.ads.admob.extras;

import com.velsavio.ads.admob.AdMobWrapper;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.Tapjoy;

public class AdMobGDPRTapjoy implements IAdMobDataProtectionExtra {

	public AdMobGDPRTapjoy()
	{
		AdMobWrapper.addDataProtectionExtra(this);
	}

	@Override
	public void forwardCCPA(boolean userConsent) {
		TJPrivacyPolicy privPolicy = Tapjoy.getPrivacyPolicy();
		privPolicy.setSubjectToGDPR(false);
		// The two strings differ only in their third character, which is N when the user consented
		// and Y otherwise.
		privPolicy.setUSPrivacy(userConsent ? "1YNN" : "1YYN");
	}

	@Override
	public void forwardGDPR(boolean userConsent) {
		TJPrivacyPolicy privPolicy = Tapjoy.getPrivacyPolicy();
		privPolicy.setSubjectToGDPR(true);
		privPolicy.setUserConsent(userConsent ? "1" : "0");
	}	
	
	@Override
	public void forwardNoDataProtection() {
		TJPrivacyPolicy privPolicy = Tapjoy.getPrivacyPolicy();
		privPolicy.setSubjectToGDPR(false);
	}

}
