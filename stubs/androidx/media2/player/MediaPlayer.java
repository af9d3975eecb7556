/*
 * Stand-in for the AndroidX media2 player, which no registry here serves: it plays its item on
 * the platform's android.media.MediaPlayer and reports through each callback's executor.
 */
package androidx.media2.player;

import android.content.Context;
import android.view.SurfaceHolder;

import androidx.media2.common.MediaItem;
import androidx.media2.common.SessionPlayer;
import androidx.media2.common.UriMediaItem;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class MediaPlayer extends SessionPlayer {
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START;
    public static final int MEDIA_INFO_BUFFERING_START = android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START;
    public static final int MEDIA_INFO_BUFFERING_END = android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END;

    private final Context context;
    private final Map<SessionPlayer.PlayerCallback, Executor> callbacks = new ConcurrentHashMap<>();
    private android.media.MediaPlayer player;
    private MediaItem item;
    private SurfaceHolder display;
    private int state = PLAYER_STATE_IDLE;

    public MediaPlayer(Context context) {
        this.context = context;
    }

    private void tell(Consumer<SessionPlayer.PlayerCallback> call) {
        for (Map.Entry<SessionPlayer.PlayerCallback, Executor> callback : callbacks.entrySet())
            callback.getValue().execute(() -> call.accept(callback.getKey()));
    }

    private void failed(int what, int extra) {
        state = PLAYER_STATE_ERROR;
        tell(callback -> {
            if (callback instanceof PlayerCallback)
                ((PlayerCallback) callback).onError(this, item, what, extra);
        });
    }

    public void setMediaItem(MediaItem item) {
        this.item = item;
        player = new android.media.MediaPlayer();
        if (display != null)
            player.setDisplay(display);
        try {
            // The item is cast to UriMediaItem, so any other kind of MediaItem throws
            // ClassCastException here; AndroidX media2 also plays file and callback items.
            player.setDataSource(context, ((UriMediaItem) item).getUri());
        } catch (IOException e) {
            failed(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Nothing is returned, where media2's prepare returns a ListenableFuture with the result; here
     * the outcome arrives only through the registered callbacks.
     */
    public void prepare() {
        player.setOnPreparedListener(p -> {
            state = PLAYER_STATE_PAUSED;
            tell(callback -> callback.onBufferingStateChanged(this, item, BUFFERING_STATE_BUFFERING_AND_PLAYABLE));
        });
        player.setOnInfoListener((p, what, extra) -> {
            tell(callback -> {
                if (callback instanceof PlayerCallback)
                    ((PlayerCallback) callback).onInfo(this, item, what, extra);
            });
            // After a stall the item is playable again.
            if (what == MEDIA_INFO_BUFFERING_END)
                tell(callback -> callback.onBufferingStateChanged(this, item, BUFFERING_STATE_BUFFERING_AND_PLAYABLE));
            return true;
        });
        player.setOnErrorListener((p, what, extra) -> {
            failed(what, extra);
            return true;
        });
        player.setOnCompletionListener(p -> {
            state = PLAYER_STATE_PAUSED;
            tell(callback -> callback.onPlaybackCompleted(this));
        });
        player.prepareAsync();
    }

    /**
     * The state becomes PLAYING as soon as the platform player is started, and nothing is
     * returned; media2's play returns a ListenableFuture with the result.
     */
    public void play() {
        player.start();
        state = PLAYER_STATE_PLAYING;
    }

    public void setPlayerVolume(float volume) {
        player.setVolume(volume, volume);
    }

    /**
     * Releases the platform player; no callback comes after it.
     */
    public void close() {
        callbacks.clear();
        if (player != null)
            player.release();
    }

    public int getPlayerState() {
        return state;
    }

    public void registerPlayerCallback(Executor executor, SessionPlayer.PlayerCallback callback) {
        callbacks.put(callback, executor);
    }

    public void unregisterPlayerCallback(SessionPlayer.PlayerCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Where VideoView shows the picture; an item set later plays there too.
     */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (player != null)
            player.setDisplay(holder);
    }

    public abstract static class PlayerCallback extends SessionPlayer.PlayerCallback {
        public void onInfo(MediaPlayer player, MediaItem item, int what, int extra) {
        }

        public void onError(MediaPlayer player, MediaItem item, int what, int extra) {
        }
    }
}
