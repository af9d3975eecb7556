/*
 * Stand-in for ironSource (see IronSource): a banner, shown as a plain grey box with the word
 * "Ad". A tap on it counts as a click.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

/**
 * The real ironSource banner is a FrameLayout that holds the network's ad view, while this one is
 * a TextView, so TextView calls made on it work here but not with the real class.
 */
public class IronSourceBannerLayout extends TextView {
    private final ISBannerSize size;
    private BannerListener listener;
    private String placementName;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setOnClickListener(v -> {
            if (listener != null)
                listener.onBannerAdClicked();
        });
    }

    void loaded(boolean success) {
        if (listener == null)
            return;
        if (success)
            listener.onBannerAdLoaded();
        else
            listener.onBannerAdLoadFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No banner for placement \"" + placementName + "\""));
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }

    public ISBannerSize getSize() {
        return size;
    }
}
