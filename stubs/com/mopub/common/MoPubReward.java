/*
 * Stand-in for MoPub (see MoPub): what a watched rewarded video earns.
 */
package com.mopub.common;

public class MoPubReward {
    private final String label;
    private final int amount;

    private MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(label, amount);
    }

    /**
     * Always true, because only success() builds one here; MoPub also has failure() for rewards
     * that were not earned.
     */
    public boolean isSuccessful() {
        return true;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
