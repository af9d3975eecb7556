/*
 * Sets up the game's launch activity. The base activity registers itself first. Then it sets up
 * back-button and accelerometer input and picks the purchase store from the installer. Last, it
 * starts notifications and user acquisition, and calls resumeAdjust and pauseAdjust on each resume
 * and pause.
 */
package com.selvilia.da2;

import android.os.Bundle;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.inapppurchases.InAppPurchases;
import com.velsavio.inapppurchases.providers.AmazonProvider;
import com.velsavio.inapppurchases.providers.GoogleProvider;
import com.velsavio.input.BackButtonHandler;
import com.velsavio.input.MCAccelerometer;
import com.velsavio.mcinapppurchases.MCInAppPurchasesNativeBridge;
import com.velsavio.notifications.MCNotification;
import com.velsavio.useracquisition.MCUserAcquisition;

public class MainActivity extends VelsavioAndroidActivity
{
	private static final String AMAZON_APPSTORE = "com.amazon.venezia";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This must come first. The base onCreate makes this the activity that Velsavio hands out,
		// and Velsavio.addListener below forwards to it.
		super.onCreate(savedInstanceState);
		BackButtonHandler.init(this);
		MCAccelerometer.init(this);

		// An install from the Amazon Appstore buys through Amazon, every other one through Google Play.
		MCInAppPurchasesNativeBridge bridge = new MCInAppPurchasesNativeBridge();
		if (AMAZON_APPSTORE.equals(getPackageManager().getInstallerPackageName(getPackageName())))
			InAppPurchases.registerProvider(new AmazonProvider(this, bridge));
		else
			InAppPurchases.registerProvider(new GoogleProvider(this, bridge));

		MCNotification.init(getIntent());
		MCUserAcquisition.init(this);
		// The launching intent's data may be null for a plain launch with no link.
		MCUserAcquisition.trackDeepLink(getIntent().getData());
		Velsavio.addListener(new AbstractActivityListener()
		{
			@Override
			public void onResume()
			{
				MCUserAcquisition.resumeAdjust();
			}

			@Override
			public void onPause()
			{
				MCUserAcquisition.pauseAdjust();
			}
		});
	}
}
