/*
 * Stand-in for the AndroidX media2 video view, which no registry here serves: a surface that shows
 * the picture of the player it is given.
 */
package androidx.media2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media2.common.SessionPlayer;
import androidx.media2.player.MediaPlayer;

public class VideoView extends FrameLayout {
    private final SurfaceView surface;
    private SessionPlayer player;
    private boolean surfaceReady;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                show();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
    }

    private void show() {
        // Only a media2 MediaPlayer is given the surface, so any other SessionPlayer shows no
        // picture; media2's VideoView hands its surface to any SessionPlayer.
        if (surfaceReady && player instanceof MediaPlayer)
            ((MediaPlayer) player).setDisplay(surface.getHolder());
    }

    public void setPlayer(SessionPlayer player) {
        this.player = player;
        show();
    }
}
