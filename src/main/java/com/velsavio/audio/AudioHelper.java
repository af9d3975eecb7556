/*
 * Measures how long a stored sound lasts by preparing a throwaway MediaPlayer on it synchronously,
 * reading its duration, then releasing the player.
 */
package com.velsavio.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.velsavio.filesystem.FileManager;

public class AudioHelper {
    private static final String TAG = "AudioHelper";

    public static int getSoundDuration(int storageType, String relativePath){
        MediaPlayer mediaPlayer = null;
        int duration = -1;
        try {
            AssetFileDescriptor afd = FileManager.getAssetFileDescriptor(storageType, relativePath);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            // getDuration reports milliseconds; a zero or negative value, like any caught
            // exception, collapses to the single failure value -1.
            if(duration <= 0){
                duration = -1;
            }
        } catch(Exception e){
            //ignore
        } finally {
            // Null when the failure came before the player was constructed; otherwise the player
            // is released whether or not preparation succeeded.
            if(mediaPlayer != null){
                try {
                    mediaPlayer.release();
                } catch(Exception e){
                    //ignore
                }
            }
        }
        return duration;
    }
}
