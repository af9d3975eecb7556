/*
 * Stand-in for the Facebook SDK's CallbackManager (see FacebookSdk). Logins and dialogs start
 * FacebookActivity for a result under their own request code and register how that result reaches
 * their callback; the activity that got the result hands it on through onActivityResult.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Results();
        }
    }

    /**
     * A result with an "error" extra fails with that message, a cancelled result cancels, and any
     * other result succeeds with what the caller makes of its data.
     */
    class Results implements CallbackManager {
        private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

        public <T> void register(int requestCode, FacebookCallback<T> callback, Function<Intent, T> success, Function<String, FacebookException> failure) {
            handlers.put(requestCode, (resultCode, data) -> {
                if (data != null && data.hasExtra("error"))
                    callback.onError(failure.apply(data.getStringExtra("error")));
                else if (resultCode == Activity.RESULT_CANCELED)
                    callback.onCancel();
                else
                    callback.onSuccess(success.apply(data));
            });
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
            if (handler != null)
                handler.accept(resultCode, data);
            return handler != null;
        }
    }
}
