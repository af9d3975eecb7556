/*
 * Stand-in for the User Messaging Platform's consent form. It draws nothing: shown over an
 * activity, it is dismissed at once as if every purpose had been accepted, stores the IAB TCF
 * values in the app's default preferences as the real form does, and marks consent obtained.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import androidx.preference.PreferenceManager;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        String record = "consent " + activity.getPackageName() + " " + System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_PurposeConsents", "11111111111")
                .putString("IABTCF_TCString", Base64.encodeToString(record.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                .apply();
        information.store.edit().putInt("status", ConsentInformation.ConsentStatus.OBTAINED).apply();
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
