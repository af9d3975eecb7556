/*
 * Stand-in for the Facebook SDK's GameRequestDialog (see com.facebook.FacebookSdk). A request
 * without a message fails at once; any other starts FacebookActivity for a result with the
 * request's fields, and a result with "request" and "to" extras is a sent request.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final int REQUEST_CODE = 0xFB03;

    public static class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /** The dialog needs the SDK to have been initialized. */
    public static boolean canShow() {
        return FacebookSdk.isInitialized();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
        ((CallbackManager.Results) callbackManager).register(REQUEST_CODE, callback,
                data -> new Result(data.getStringExtra("request"), data.getStringArrayListExtra("to")), FacebookException::new);
    }

    public void show(GameRequestContent content) {
        if (content.message == null || content.message.isEmpty()) {
            callback.onError(new FacebookException("A game request needs a message"));
            return;
        }
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra("title", content.title)
                .putExtra("message", content.message)
                .putExtra("object_id", content.objectId)
                .putExtra("data", content.data)
                .putExtra("action_type", content.actionType == null ? null : content.actionType.name())
                .putExtra("filters", content.filters == null ? null : content.filters.name());
        if (content.recipients != null)
            intent.putStringArrayListExtra("to", new ArrayList<>(content.recipients));
        if (content.suggestions != null)
            intent.putStringArrayListExtra("suggestions", new ArrayList<>(content.suggestions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
