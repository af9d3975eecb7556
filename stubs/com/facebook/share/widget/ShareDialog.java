/*
 * Stand-in for the Facebook SDK's ShareDialog (see com.facebook.FacebookSdk). A link that is not
 * http or https fails at once; any other starts FacebookActivity for a result with the link and
 * its hashtag, and a result with a "post_id" extra is a shared post.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB02;

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        ((CallbackManager.Results) callbackManager).register(REQUEST_CODE, callback, data -> new Sharer.Result(data.getStringExtra("post_id")), FacebookException::new);
    }

    public void show(ShareLinkContent content, Mode mode) {
        String scheme = content.contentUrl.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            callback.onError(new FacebookException("Content URL must be an http:// or https:// url: " + content.contentUrl));
            return;
        }
        Intent intent = new Intent(activity, FacebookActivity.class).putExtra("link", content.contentUrl.toString()).putExtra("mode", mode.name());
        if (content.shareHashtag != null)
            intent.putExtra("hashtag", content.shareHashtag.hashtag);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
