/*
 * Stand-in for ironSource (see com.ironsource.mediationsdk.IronSource): the screen in which it
 * opens an ad's link.
 */
package com.ironsource.sdk.controller;

import android.app.Activity;

public class OpenUrlActivity extends Activity {
}
