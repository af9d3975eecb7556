/*
 * Stand-in for Google Mobile Ads (see MobileAds): the screen that its full-screen ads come in.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
