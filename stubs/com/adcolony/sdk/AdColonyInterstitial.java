/*
 * Stand-in for AdColony (see AdColony): a filled ad. Showing it opens it, rewards a rewarded zone
 * with one "reward" and closes it, as a player who watched it to the end; an ad can be shown once.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private final AdColonyRewardListener rewardListener;
    private boolean used;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyRewardListener rewardListener) {
        this.zoneId = zoneId;
        this.listener = listener;
        this.rewardListener = rewardListener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isExpired() {
        return used;
    }

    public boolean show() {
        if (used)
            return false;
        used = true;
        AdColony.answer(() -> {
            listener.onOpened(this);
            if (rewardListener != null)
                rewardListener.onReward(new AdColonyReward(zoneId, "reward", 1));
            listener.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        used = true;
        return true;
    }
}
