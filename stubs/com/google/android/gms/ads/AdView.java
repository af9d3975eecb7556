/*
 * Stand-in for Google Mobile Ads (see MobileAds): a banner, shown as a plain grey box with the
 * word "Ad". A tap on it counts as a click.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike the real AdView, loadAd never throws when the size or unit id is unset. A null or empty
 * id only reports a failed load, and pause and resume do nothing.
 */
public class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setOnClickListener(v -> {
            if (listener != null)
                listener.onAdClicked();
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = this.listener;
        final LoadAdError error = MobileAds.loadError(adUnitId);
        MobileAds.answer(() -> {
            if (listener == null)
                return;
            if (error != null)
                listener.onAdFailedToLoad(error.getCode());
            else
                listener.onAdLoaded();
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;
    }
}
