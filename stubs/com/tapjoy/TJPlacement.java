/*
 * Stand-in for Tapjoy (see Tapjoy): a placement whose content is an offerwall or a video. Showing
 * it reports it shown and then closed, as a player who looked and went back; a rewarded
 * placement's content requests its reward in between.
 */
package com.tapjoy;

import java.util.Map;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public boolean isContentReady() {
        return ready;
    }

    public void requestContent() {
        Tapjoy.answer(() -> {
            if (name == null || name.isEmpty()) {
                listener.onRequestFailure(this, new TJError(-1, "No placement name"));
                return;
            }
            ready = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        });
    }

    public void showContent() {
        ready = false;
        Tapjoy.answer(() -> {
            listener.onContentShow(this);
            Map.Entry<String, Integer> reward = Tapjoy.rewards.get(name);
            if (reward != null)
                listener.onRewardRequest(this, null, reward.getKey(), reward.getValue());
            listener.onContentDismiss(this);
        });
    }
}
