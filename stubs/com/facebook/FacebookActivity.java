/*
 * Stand-in for the Facebook SDK's login and dialog screen (see FacebookSdk). With no Facebook app
 * or network here, it answers every login and dialog that is started for a result as cancelled.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
