/*
 * Keeps a process-wide registry of MediaPlayer instances keyed by integer ids, so native code can
 * load, control and free sounds by id. load reserves an id, registers the player, prepares it
 * asynchronously and reports the outcome through nativeOnSoundLoaded. The control methods look the
 * player up under the map's lock, then act on it outside the lock and log any exception. A
 * listener added once at class load pauses each playing player when the activity pauses and
 * restarts those on resume.
 */
package com.velsavio.audio;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import com.velsavio.filesystem.FileManager;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPlayerWrapper {
    private static final String TAG = MediaPlayerWrapper.class.getSimpleName();

    /**
     * Every read and write of this map and of mediaPlayerLastId synchronizes on the map itself.
     */
    private static final Map<Integer, MediaPlayer> mediaPlayers = new HashMap<>();
    /**
     * Pre-incremented before use, so the first id handed out is 1 and the failure id -1 never
     * matches a real sound.
     */
    private static int mediaPlayerLastId;

    private static boolean initialized;

    static {
        init();
    }

    private static native void nativeOnSoundLoaded(int storageType, String relPath, int id, boolean success);

    public static void init() {
        // The static initializer already calls init, so an explicit later call only logs this
        // error and returns without adding a second listener.
        if (initialized){
            Log.e(TAG, "Already initialized!");
            return;
        }

        initialized = true;

        Velsavio.addListener(new AbstractActivityListener() {
            // Holds only the players that were playing at the last pause, so sounds the caller had
            // paused stay paused after resume.
            private List<MediaPlayer> toResume = new ArrayList<>();

            @Override
            public void onPause() {
                synchronized (mediaPlayers) {
                    for(MediaPlayer mediaPlayer : mediaPlayers.values()){
                        if(mediaPlayer.isPlaying()){
                            toResume.add(mediaPlayer);
                            mediaPlayer.pause();
                        }
                    }
                }
            }

            @Override
            public void onResume() {
                for(MediaPlayer mediaPlayer : toResume){
                    try {
                        mediaPlayer.start();
                    } catch(Exception e){
                        Log.e(TAG, "Exception caught onResume", e);
                    }
                }
                toResume.clear();
            }
        });
    }

    public static void load(final int storageType, final String relPath){
        final MediaPlayer mediaPlayer = new MediaPlayer();

        final int id;
        // The id is reserved and the player registered before any data source work, so both
        // failure paths below can free it through unload(id).
        synchronized (mediaPlayers){
            id = ++mediaPlayerLastId;
            mediaPlayers.put(id, mediaPlayer);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Dropping both listeners after success keeps a later playback error from
                // unloading the sound or reporting failure for a load already reported as
                // successful.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                nativeOnSoundLoaded(storageType, relPath, id, true);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                unload(id);
                // Failure is reported with id -1 because the reserved id has just been freed.
                nativeOnSoundLoaded(storageType, relPath, -1, false);
                Log.e(TAG, "onError: Error ("+what+","+extra+") when loading the sound: " + id + " path: " + relPath);
                // Returning false leaves the error unhandled, which by MediaPlayer's contract
                // leads to an OnCompletionListener call; none is set here.
                return false;
            }
        });

        boolean success;
        try {
            AssetFileDescriptor afd = FileManager.getAssetFileDescriptor(storageType, relPath);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Preparation finishes later on a callback; success here only means the request was
            // made, and the real outcome arrives through the listeners above.
            mediaPlayer.prepareAsync();
            success = true;
        } catch(Exception e){
            Log.e(TAG, "Loading sound caught an exception for path: " + relPath +  " - " + e.getMessage(), e);
            success = false;
        }
        
        if(!success){
            unload(id);
            nativeOnSoundLoaded(storageType, relPath, -1, false);
        }
    }

    public static void unload(int id){
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers) {
            // An unknown or already removed id yields null here; the call on it below then throws
            // and is caught and logged like any other failure.
            mediaPlayer = mediaPlayers.remove(id);
        }

        try {
            // Listeners are cleared before release so no prepared or error callback acts on a
            // freed player.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.release();
        } catch(Exception e){
            Log.e(TAG, "Exception caught when unloading sound: " + id, e);
        }
    }

    public static void start(int id){
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers){
            mediaPlayer = mediaPlayers.get(id);
        }

        try {
            mediaPlayer.start();
        } catch(Exception e){
            Log.e(TAG, "Exception caught sound: " + id, e);
        }
    }

    public static void pause(int id){
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers){
            mediaPlayer = mediaPlayers.get(id);
        }

        try {
            mediaPlayer.pause();
        } catch(Exception e){
            Log.e(TAG, "Exception caught sound: " + id, e);
        }
    }

    public static void resume(int id){
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers){
            mediaPlayer = mediaPlayers.get(id);
        }

        try {
            // Calling start on a paused MediaPlayer continues from the paused position, so this
            // matches start.
            mediaPlayer.start();
        } catch(Exception e){
            Log.e(TAG, "Exception caught sound: " + id, e);
        }
    }

    public static void seek(int id, int position, boolean pause){
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers){
            mediaPlayer = mediaPlayers.get(id);
        }

        try {
            // Pausing first leaves the sound stopped at the new position; otherwise a playing
            // sound jumps and keeps playing. Position is in milliseconds, as MediaPlayer.seekTo
            // expects.
            if(pause){
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(position);
        } catch(Exception e){
            Log.e(TAG, "Exception caught sound: " + id, e);
        }
    }

    public static void setVolume(int id, float left, float right) {
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers){
            mediaPlayer = mediaPlayers.get(id);
        }

        try {
            mediaPlayer.setVolume(left, right);
        } catch(Exception e){
            Log.e(TAG, "Exception caught sound: " + id, e);
        }
    }

    public static void setLooping(int id, boolean loop) {
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers){
            mediaPlayer = mediaPlayers.get(id);
        }

        try {
            mediaPlayer.setLooping(loop);
        } catch(Exception e){
            Log.e(TAG, "Exception caught sound: " + id, e);
        }
    }

    public static void setPlaybackParams(int id, float pitchFactor, float tempoFactor) {
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers){
            mediaPlayer = mediaPlayers.get(id);
        }

        try {
            // PlaybackParams needs API 23; on older devices this call does nothing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams playbackParams = new PlaybackParams();
                // If the device can't render the requested pitch or speed, the mute fallback plays
                // silence instead of failing.
                playbackParams.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
                playbackParams.setPitch(pitchFactor);
                playbackParams.setSpeed(tempoFactor);

                mediaPlayer.setPlaybackParams(playbackParams);
            }
        } catch(Exception e){
            Log.e(TAG, "Exception caught sound: " + id, e);
        }
    }
}
