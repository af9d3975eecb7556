/*
 * Stand-in for AndroidX media2 (see MediaItem): the player states and the callbacks common to
 * media2 players.
 */
package androidx.media2.common;

public abstract class SessionPlayer {
    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_PAUSED = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_ERROR = 3;
    public static final int BUFFERING_STATE_BUFFERING_AND_PLAYABLE = 1;

    public abstract static class PlayerCallback {
        public void onBufferingStateChanged(SessionPlayer player, MediaItem item, int buffState) {
        }

        public void onPlaybackCompleted(SessionPlayer player) {
        }
    }
}
