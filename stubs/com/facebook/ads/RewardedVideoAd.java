/*
 * Stand-in for Facebook Audience Network (see FullScreenAd): showing it reports it completed and
 * closed, as a player who watched it to the end.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd {
    public RewardData rewardData;

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public boolean show() {
        return present(() -> {
            RewardedVideoAdListener rewardedListener = (RewardedVideoAdListener) listener;
            rewardedListener.onRewardedVideoCompleted();
            rewardedListener.onRewardedVideoClosed();
        });
    }

    public class LoadConfigBuilder {
        public LoadConfigBuilder withAdListener(RewardedVideoAdListener adListener) {
            listener = adListener;
            return this;
        }

        public LoadConfigBuilder withRewardData(RewardData data) {
            rewardData = data;
            return this;
        }

        public LoadConfigBuilder build() {
            return this;
        }
    }
}
