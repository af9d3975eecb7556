/*
 * Shows the Facebook game request dialog and passes its outcome to native code. The overload that
 * takes plain fields builds a GameRequestContent and hands it to the overload that creates the
 * dialog. That overload registers a callback on the shared callback manager from Manager, so the
 * result comes back through the activity result routed there. Each outcome is queued onto the Main
 * threading context before onNativeSuccess or onNativeFailure is called.
 */
package com.velsavio.facebook;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GameRequestModule {
    public static boolean canShow() {
        return GameRequestDialog.canShow();
    }

    public static void showGameRequestDialog(GameRequestContent gameRequestContent) {
        GameRequestDialog gameRequestDialog = new GameRequestDialog(Velsavio.getActivity());
        gameRequestDialog.registerCallback(Manager.getCallbackManager(), new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(final GameRequestDialog.Result result) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    public void run() {
                        // Recipients are copied into a HashSet, which drops duplicates, before
                        // they are passed to native code.
                        GameRequestModule.onNativeSuccess(result.getRequestId(), new HashSet<String>(result.getRequestRecipients()));
                    }
                });
            }

            public void onCancel() {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    public void run() {
                        // Cancellation is reported as a failure with isUserCancelled set to true
                        // and a fixed message, so native code can tell it apart from SDK errors.
                        GameRequestModule.onNativeFailure(true, "User Cancelled the dialog");
                    }
                });
            }

            public void onError(final FacebookException fe) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    public void run() {
                        // SDK errors pass false and the exception message, which can be null.
                        GameRequestModule.onNativeFailure(false, fe.getMessage());
                    }
                });
            }
        });
        gameRequestDialog.show(gameRequestContent);
    }

    public static void showGameRequestDialog(String title, String itemMessage, String objectId, HashSet<String> recipients, HashSet<String> suggestions, String data, GameRequestContent.ActionType gameRequestActionType, GameRequestContent.Filters gameRequestFilters) {
        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setTitle(title)
                .setMessage(itemMessage)
                .setObjectId(objectId)
                .setData(data)
                .setActionType(gameRequestActionType)
                .setFilters(gameRequestFilters);
        // Empty sets leave recipients and suggestions unset instead of passing empty lists.
        // Neither set may be null, because isEmpty is called on it.
        if (!recipients.isEmpty()) {
            builder.setRecipients(new ArrayList<String>(recipients));
        }
        if (!suggestions.isEmpty()) {
            builder.setSuggestions(new ArrayList<String>(suggestions));
        }
        GameRequestModule.showGameRequestDialog(builder.build());
    }

    public static native void onNativeSuccess(String requestId, Set<String> recipients);

    public static native void onNativeFailure(boolean isUserCancelled, String errorMessage);
}
