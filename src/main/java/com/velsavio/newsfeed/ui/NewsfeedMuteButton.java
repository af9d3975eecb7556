/*
 * The sound button over a newsfeed video: a speaker in the icon colour, crossed out while the
 * sound is off. A tap turns the sound over and calls back NewsfeedVideoPlayer.
 */
package com.velsavio.newsfeed.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velsavio.newsfeed.NewsfeedUtils;

import java.util.concurrent.Callable;

public class NewsfeedMuteButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isSoundOn;
    /**
     * Null until setInfo is called; a tap before then throws NullPointerException inside call,
     * which the catch below prints.
     */
    private Callable<Void> onChange;

    public NewsfeedMuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(NewsfeedUtils.DEFAULT_BUTTON_ICON_STROKE_WIDTH);
        setOnClickListener(v -> {
            // The state flips and a redraw is requested before the callback runs.
            isSoundOn = !isSoundOn;
            invalidate();
            try {
                onChange.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Does not run the callback; only a tap does.
     */
    public void setInfo(int color, boolean isSoundOn, Callable<Void> onChange) {
        paint.setColor(color);
        this.isSoundOn = isSoundOn;
        this.onChange = onChange;
        invalidate();
    }

    /**
     * A new video starts with its sound off.
     */
    public void videoChanged() {
        // Resets the icon without running the callback.
        isSoundOn = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The icon is a square of DEFAULT_VIDEO_ICON_WIDTH centred whatever the view's size: a
        // view 100 wide with a size of 40 gives left = 30.
        float size = NewsfeedUtils.DEFAULT_VIDEO_ICON_WIDTH;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        // The speaker is a box over the left third and a cone that widens to full height at two
        // thirds of the width.
        Path speaker = new Path();
        speaker.moveTo(left, top + size / 3);
        speaker.lineTo(left + size / 3, top + size / 3);
        speaker.lineTo(left + size * 2 / 3, top);
        speaker.lineTo(left + size * 2 / 3, top + size);
        speaker.lineTo(left + size / 3, top + size * 2 / 3);
        speaker.lineTo(left, top + size * 2 / 3);
        speaker.close();
        // The style is set to FILL on every draw for the path; drawLine is always stroked with the
        // paint's stroke width.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(speaker, paint);
        if (!isSoundOn) {
            // The slash runs corner to corner across the icon square, from top left to bottom
            // right.
            canvas.drawLine(left, top, left + size, top + size, paint);
        }
    }
}
