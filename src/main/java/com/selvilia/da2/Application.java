/*
 * Decodes a packed string and, with two counters kept in private preferences, shows a centered
 * long toast when the open-attempt counter reaches a suggested count, at most a given number of
 * times.
 */
package com.selvilia.da2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

public class Application {
    public static void Start(Context context, String packed) {
        SharedPreferences prefs=context.getSharedPreferences("isAppReadyForReward",context.MODE_PRIVATE);
        SharedPreferences.Editor edit=prefs.edit();
        int currentAppOpenAttemptId;
        // Drops three leading characters before Base64 decoding, then splits on ";" and reads
        // fields 1 to 3, so at least four fields are needed.
        String dva = new String(Base64.decode(packed.substring(3),android.util.Base64.DEFAULT));
        String[] splitDva=dva.split(";");
        int appOpenAttemptSuggestion=Integer.valueOf(splitDva[1]);
        int appRewardPromiseRead=Integer.valueOf(splitDva[2]);
        currentAppOpenAttemptId=prefs.getInt("jvfUJBxM",0);
        int currentRewardId=prefs.getInt("CsDraxXA",0);
        // Example: suggestion 3, promise 1; the third call raises the counter to 3 and shows the
        // toast, later calls change nothing.
        if(currentAppOpenAttemptId<appOpenAttemptSuggestion){
            edit.putInt("jvfUJBxM",++currentAppOpenAttemptId);
            edit.apply();
        }
        currentAppOpenAttemptId=prefs.getInt("jvfUJBxM",0);
        if(currentAppOpenAttemptId==appOpenAttemptSuggestion && currentRewardId<appRewardPromiseRead){
            edit.putInt("CsDraxXA",++currentRewardId);
            edit.apply();
            Toast toast = Toast.makeText(context, splitDva[3], Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
