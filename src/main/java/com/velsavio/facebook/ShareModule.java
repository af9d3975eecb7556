/*
 * Shares content through the Facebook share dialog and reports the outcome to native code.
 * shareLinkContent builds link content with an optional hashtag and opens a ShareDialog in
 * automatic mode on the current activity. It registers a callback from createFacebookCallback on
 * Manager's shared callback manager. That callback queues success, cancel or error onto the Main
 * context before calling the matching native method. createSharePhoto is a separate helper that
 * turns encoded image bytes into a SharePhoto.
 */
package com.velsavio.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class ShareModule extends AbstractActivityListener {
    /**
     * Decodes the whole byte array into a mutable bitmap. BitmapFactory returns null for data it
     * cannot decode, and that null is handed to the builder unchanged.
     */
    public static SharePhoto createSharePhoto(byte[] photo, boolean userGenerated) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
        return new SharePhoto.Builder()
                .setBitmap(bitmap)
                .setUserGenerated(userGenerated)
                .build();
    }

    private static FacebookCallback<Sharer.Result> createFacebookCallback() {
        // A new callback is created for each dialog. Only the error case carries data, the
        // exception message, which can be null.
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnSuccess();
                    }
                });
            }

            @Override
            public void onCancel() {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnCancel();
                    }
                });
            }

            @Override
            public void onError(final FacebookException error) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        nativeOnError(error.getMessage());
                    }
                });
            }
        };
    }

    public static void shareLinkContent(final String contentUrl, final String hashtag) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl));
        // An empty hashtag means none is attached; a null hashtag throws here.
        if(!hashtag.isEmpty()) {
            ShareHashtag shareHashtag = new ShareHashtag.Builder()
                    .setHashtag(hashtag)
                    .build();
            builder.setShareHashtag(shareHashtag);
        }

        ShareDialog shareDialog = new ShareDialog(Velsavio.getActivity());
        shareDialog.registerCallback(Manager.getCallbackManager(), createFacebookCallback());
        // AUTOMATIC mode lets the SDK choose how the dialog is presented on this device.
        shareDialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC);
    }


    public native static void nativeOnSuccess();

    public native static void nativeOnCancel();

    public native static void nativeOnError(String message);
}
