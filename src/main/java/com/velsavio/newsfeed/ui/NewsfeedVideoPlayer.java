/*
 * Shows a message's still image and, once its video becomes playable, cross-fades to a media2
 * VideoView playing it muted, then fades back to the image when playback completes or fails; if
 * the video is still not showing when the timeout ends, the player is released instead. init must
 * run first: it finds the child views, builds the background, colours the icons and wires the mute
 * and touch hooks. changeVideo then resets the views, installs a prepared MediaPlayer and starts
 * the timeout. Player callbacks are queued to the AndroidUi threading context and drive
 * showLoading, switchAnimation and the media manager notifications. The playerIsShowing flag and
 * the shared animations list tie these steps together and stop a fade from repeating.
 */
package com.velsavio.newsfeed.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.media2.common.MediaItem;
import androidx.media2.common.SessionPlayer;
import androidx.media2.common.UriMediaItem;
import androidx.media2.player.MediaPlayer;
import androidx.media2.widget.VideoView;

import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.mcservices.R;
import com.velsavio.newsfeed.INewsfeedMediaManager;
import com.velsavio.newsfeed.NewsfeedMessage;
import com.velsavio.newsfeed.NewsfeedStyleAndroid;
import com.velsavio.newsfeed.NewsfeedUtils;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class NewsfeedVideoPlayer extends RelativeLayout {

    private VideoView videoPlayer;
    private NewsfeedMuteButton muteButton;
    private NewsfeedLoadingView loadingView;
    private ImageButton imageButton;
    /**
     * Set only when the player reports it is buffered and playable, not when changeVideo creates
     * it. While null, muteChanged does nothing and isPlayingVideo returns false.
     */
    private MediaPlayer mPlayer;
    /**
     * The player that the VideoView holds; it is closed when another one takes its place.
     */
    private MediaPlayer attachedPlayer;
    private INewsfeedMediaManager mediaManager;
    /**
     * Holds the fades started by switchAnimation. It is created in init, so switchAnimation needs
     * init to have run first.
     */
    LinkedList<ObjectAnimator> animations;
    boolean isSoundOn;
    /**
     * Becomes true only when the show fade ends. switchAnimation uses it to ignore repeated
     * requests, and the timeout timer uses it to stand down.
     */
    boolean playerIsShowing;
    /**
     * Built in onSizeChanged when rounded corners are on, and used by dispatchDraw to clip the
     * child views.
     */
    private Path roundedCornersMaskPath;
    private boolean isLandscape;
    private NewsfeedMessage currentMessage;
    private boolean roundedCorners;
    private int iconColor;
    public NewsfeedVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void instantiatePlayer() {
        videoPlayer = findViewById(R.id.newsfeed_video_player_view);
        // Lets the VideoView run its own drawing pass, which a view group would otherwise skip.
        videoPlayer.setWillNotDraw(false);
    }

    /**
     * The toggle only takes effect once a playable player exists. Volume becomes 1.0 when sound is
     * on and 0.0 when it is off.
     */
    private void muteChanged() {
        if (mPlayer != null) {
            isSoundOn = !isSoundOn;
            mPlayer.setPlayerVolume(isSoundOn ? 1.0f : 0.0f);
        }
    }

    /**
     * Gives the VideoView a fresh, empty MediaPlayer, which detaches and closes the previous one,
     * and clears the mPlayer field. playerIsShowing is reset even when no VideoView exists yet.
     */
    private void releasePlayer() {
        if (videoPlayer != null) {
            MediaPlayer emptyPlayer = new MediaPlayer(Velsavio.getActivity());
            videoPlayer.setPlayer(emptyPlayer);
            if (attachedPlayer != null)
                attachedPlayer.close();
            attachedPlayer = emptyPlayer;
            mPlayer = null;
        }
        this.playerIsShowing = false;
    }

    /**
     * Each newly playable video starts muted. isSoundOn is kept in step, so the next mute tap
     * turns the sound on.
     */
    private void setDefaultVolume() {
        mPlayer.setPlayerVolume(0.0f);
        isSoundOn = false;
    }

    /**
     * The outer callback waits for the playable buffering state of the player that the VideoView
     * holds. The first time, it adopts the player as mPlayer, mutes it, starts playback, and only
     * after that registers the info callback. When playback completes, the info callback is
     * unregistered.
     */
    private void setVideoCallbacks(MediaPlayer player) {
        // Runs every player callback through Velsavio's AndroidUi queue, so the view changes below
        // happen in that context.
        final Executor executor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                Velsavio.queueEvent(ThreadingContext.AndroidUi, runnable);
            }
        };
        final MediaPlayer.PlayerCallback playerInfoCallback = new MediaPlayer.PlayerCallback() {
            @Override
            public void onInfo(MediaPlayer player, MediaItem item, int what, int extra) {
                super.onInfo(player, item, what, extra);

                // Buffering start shows the spinner. Buffering end hides it and falls through to
                // the first-frame case, which fades the video in; switchAnimation ignores that
                // request if the video is already showing.
                switch (what)
                {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        showLoading(true);
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        showLoading(false);
                        // fall through: buffering is over, show the video

                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        switchAnimation(true);
                        break;

                    default:
                        break;
                }
            }
        };

        player.registerPlayerCallback(executor, new MediaPlayer.PlayerCallback() {
            @Override
            public void onBufferingStateChanged(SessionPlayer sessionPlayer, MediaItem item, int buffState) {
                super.onBufferingStateChanged(sessionPlayer, item, buffState);
                MediaPlayer mediaPlayer = (MediaPlayer) sessionPlayer;
                if (buffState == MediaPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE && mediaPlayer == attachedPlayer && mediaPlayer != mPlayer) {
                    mPlayer = mediaPlayer;
                    setDefaultVolume();
                    videoFinishedLoading();
                    mediaPlayer.registerPlayerCallback(executor, playerInfoCallback);
                }
            }

            @Override
            public void onError(MediaPlayer player, MediaItem item, int what, int extra) {
                super.onError(player, item, what, extra);
                showLoading(false);
                // Fades back to the image only if the video had become visible; otherwise the
                // spinner is simply hidden.
                if (playerIsShowing == true) {
                    switchAnimation(false);
                }
            }

            @Override
            public void onPlaybackCompleted(SessionPlayer sessionPlayer) {
                super.onPlaybackCompleted(sessionPlayer);

                MediaPlayer mediaPlayer = (MediaPlayer) sessionPlayer;
                videoFinishedPlaying();
                if (mediaPlayer != null) {
                    mediaPlayer.unregisterPlayerCallback(playerInfoCallback);
                }
            }
        });
    }

    /**
     * Resets to the image at full opacity above a fully transparent video, with no spinner or mute
     * button.
     */
    private void setViewsDefaultState() {
        showLoading(false);
        showMuteButton(false);
        imageButton.setAlpha(1);
        videoPlayer.setAlpha(0);
        imageButton.bringToFront();
        this.invalidate();
    }

    private void showLoading(boolean show) {
        if (show) {
            loadingView.setVisibility(VISIBLE);
            loadingView.bringToFront();
        } else {
            loadingView.setVisibility(GONE);
        }
    }

    /**
     * The button is made visible at alpha 0 so that the fade in switchAnimation can bring it in.
     */
    private void showMuteButton(boolean show) {
        if (show) {
            muteButton.setAlpha(0);
            muteButton.setVisibility(VISIBLE);
            muteButton.videoChanged();
            muteButton.bringToFront();
        } else {
            muteButton.setVisibility(GONE);
        }
    }

    private void startAllAnimations() {
        if (animations == null) {
            return;
        }
        for (ObjectAnimator animation: animations) {
            animation.start();
        }
    }
    CountDownTimer videoTimeoutTimer;

    /**
     * Each call cancels any earlier timer first. The timeout is taken from the manager in seconds:
     * a value of 8 gives 8000 ms, and 0 or a negative value gives 5000 ms. Ticks come once per
     * second.
     */
    private void startTimeoutTimer() {
        if (videoTimeoutTimer != null) {
            videoTimeoutTimer.cancel();
        }
        int timeOutValue = mediaManager.getVideoTimeoutInSeconds();
        if (timeOutValue <= 0) {
            timeOutValue = 5000; // 5s
        } else {
            timeOutValue = timeOutValue * 1000;
        }
        videoTimeoutTimer = new CountDownTimer(timeOutValue, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stops counting as soon as the video is showing, so onFinish never runs for a
                // video that did play.
                if (playerIsShowing) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                // If the video still has not faded in when time runs out, the player is released
                // and the spinner hidden.
                if (playerIsShowing) {
                    return;
                }
                releasePlayer();
                showLoading(false);
            }
        };
        videoTimeoutTimer.start();
    }

    /**
     * Cancels every running fade and empties the list, so the next switchAnimation starts only its
     * own fades.
     */
    private void stopAllAnimations() {
        if (animations == null) {
            return;
        }
        for (ObjectAnimator animation: animations) {
            animation.cancel();
        }
        animations.clear();
    }

    /**
     * Builds three 500 ms alpha fades. hideView goes from 1 to 0 and showView from 0 to 1, while
     * the mute button fades in when showing and out when hiding. The listener on the hide fade
     * finishes the switch. The earlier switch's fades are dropped from the list, and the new
     * fades are then started.
     */
    private void switchAnimation(boolean show) {
        View showView;
        View hideView;
        ObjectAnimator muteButtonFade;
        AnimatorListenerAdapter listener;
        if (show) {
            // A show request is dropped while the video is already showing, and a hide request is
            // dropped while it is not.
            if (playerIsShowing == true) {
                return;
            }
            showMuteButton(true);
            showView = videoPlayer;
            hideView = imageButton;
            muteButtonFade = ObjectAnimator.ofFloat(muteButton, "alpha", 0, 1);
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    videoPlayer.setVisibility(VISIBLE);
                    muteButton.bringToFront();
                    videoPlayer.invalidate();
                    NewsfeedVideoPlayer.this.invalidate();
                    muteButton.invalidate();
                    videoPlayer.postInvalidate();
                    NewsfeedVideoPlayer.this.postInvalidate();
                    playerIsShowing = true;
                }
            };
            videoPlayer.setVisibility(VISIBLE);
        } else {
            if (playerIsShowing == false) {
                return;
            }
            showView = imageButton;
            hideView = videoPlayer;
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    try {
                        playerIsShowing = false;
                        releasePlayer();
                    } catch (Exception e) {
                        Log.e("Newsfeed", "videoPlayer had an error while releasing the player");
                    }
                }
            };
            muteButtonFade = ObjectAnimator.ofFloat(muteButton, "alpha", 1, 0);
        }
        ObjectAnimator hideFade = ObjectAnimator.ofFloat(hideView, "alpha", 1, 0);
        ObjectAnimator showFade = ObjectAnimator.ofFloat(showView, "alpha", 0, 1);
        hideFade.setDuration(500);
        showFade.setDuration(500);
        muteButtonFade.setDuration(500);
        hideFade.addListener(listener);
        stopAllAnimations();
        animations.add(hideFade);
        animations.add(showFade);
        animations.add(muteButtonFade);
        startAllAnimations();
    }

    /**
     * Tells the manager before playback starts. It needs mPlayer, which onBufferingStateChanged
     * sets just before calling here.
     */
    private void videoFinishedLoading() {
        mediaManager.willShowVideoForMessage(currentMessage);
        showLoading(false);
        videoPlayer.setVisibility(VISIBLE);
        mPlayer.play();
    }

    private void videoFinishedPlaying() {
        mediaManager.finishedShowingVideoForMessage(currentMessage);
        switchAnimation(false);
    }

    /**
     * The image is always set. If the message has no video URL, the method returns false and no
     * player or timer starts. Otherwise the player is prepared, given its callbacks, attached to
     * the view, and the timeout is started.
     */
    public boolean changeVideo(NewsfeedMessage message) {
        stopAllAnimations();
        setViewsDefaultState();
        releasePlayer();
        playerIsShowing = false;
        currentMessage = message;
        NewsfeedUtils.setMediaImage(imageButton, message.getImage(isLandscape), roundedCorners);
        String urlString = message.getVideoURL(isLandscape);
        if (urlString == null) {
            return false;
        }
        Uri newUri = Uri.parse(urlString);
        if (newUri == null) {
            return false;
        }
        showLoading(true);
        showMuteButton(false);
        UriMediaItem mediaItem = new UriMediaItem.Builder(newUri).build();
        // The new player is not stored in the mPlayer field. The field is filled only when
        // buffering reports the video as playable.
        MediaPlayer newPlayer = new MediaPlayer(Velsavio.getActivity());
        newPlayer.setMediaItem(mediaItem);
        newPlayer.prepare();
        setVideoCallbacks(newPlayer);
        videoPlayer.setPlayer(newPlayer);
        attachedPlayer.close();
        attachedPlayer = newPlayer;
        startTimeoutTimer();
        return true;
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (roundedCornersMaskPath != null) {
            // Clips every child, video included, to the rounded rectangle so the corners match the
            // background.
            canvas.clipPath(roundedCornersMaskPath);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * This method must run before changeVideo. An empty icon colour string falls back to white,
     * while a non-empty string that Color.parseColor cannot read throws.
     */
    public void init(NewsfeedStyleAndroid style, INewsfeedMediaManager manager, boolean landscape, Callable<Void> videoButtonPushCallback) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(NewsfeedUtils.DEFAULT_CORNER_RADIUS);
        background.setColor(Color.BLACK);
        // setBackground exists from API 16 (Jelly Bean); older devices use the earlier method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(background);
        } else {
            this.setBackgroundDrawable(background);
        }
        roundedCorners = style.roundedCorners;
        mediaManager = manager;
        isLandscape = landscape;
        if (!style.videoIconsHexColor.isEmpty()) {
            iconColor = Color.parseColor(style.videoIconsHexColor);
        } else {
            iconColor = Color.WHITE;
        }

        this.instantiatePlayer();

        imageButton = findViewById(R.id.newsfeed_video_image_view);

        // Fires the callback on the touch-down only. Returning false lets the image button still
        // handle the touch itself.
        imageButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (videoButtonPushCallback != null) {
                        try {
                            videoButtonPushCallback.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false; //propagate the event
            }
        });
        loadingView = findViewById(R.id.newsfeed_video_loading_view);
        loadingView.setColor(iconColor);
        isSoundOn = false;
        muteButton = findViewById(R.id.newsfeed_video_mute_view);
        muteButton.setInfo(iconColor, isSoundOn, new Callable<Void>() {
            @Override
            public Void call() {
                NewsfeedVideoPlayer.this.muteChanged();
                return null;
            }
        });
        animations = new LinkedList<ObjectAnimator>();
        // Runs once after the first layout, when the button has its size, and reapplies the
        // current message's image before removing itself.
        imageButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (imageButton.getVisibility() == VISIBLE && currentMessage != null) {
                    NewsfeedUtils.setMediaImage(imageButton, currentMessage.getImage(landscape), roundedCorners);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imageButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Returns false both before the player becomes playable and after it has been released.
     */
    public boolean isPlayingVideo() {
        return mPlayer != null && mPlayer.getPlayerState() == MediaPlayer.PLAYER_STATE_PLAYING;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (roundedCorners) {
            float curveRadius = NewsfeedUtils.DEFAULT_CORNER_RADIUS;
            roundedCornersMaskPath = new Path();
            roundedCornersMaskPath.addRoundRect(new RectF(0, 0, w, h), curveRadius, curveRadius, Path.Direction.CW);

        }
    }

    /**
     * Reacts only to INVISIBLE, not GONE. The manager is told the video ended only if it was
     * actually playing, and then the video is hidden and the player released.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (android.view.View.INVISIBLE == visibility && videoPlayer != null) {
            if (isPlayingVideo()) {
                mediaManager.finishedShowingVideoForMessage(currentMessage);
            }
            videoPlayer.setAlpha(0);
            releasePlayer();
        }
    }

    /**
     * Releases the player without touching the views or the animations.
     */
    public void stopPlayer() {
        releasePlayer();
    }
}
