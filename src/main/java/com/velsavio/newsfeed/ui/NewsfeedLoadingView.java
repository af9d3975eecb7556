/*
 * The spinner that NewsfeedVideoPlayer shows while a video buffers: an open ring in the icon
 * colour, turning while it is shown.
 */
package com.velsavio.newsfeed.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.velsavio.newsfeed.NewsfeedUtils;

public class NewsfeedLoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Animates the view's own rotation property from 0 to 360 degrees.
     */
    private final ObjectAnimator spin = ObjectAnimator.ofFloat(this, "rotation", 0, 360);

    public NewsfeedLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(NewsfeedUtils.DEFAULT_VIDEO_LOADING_LINE_WIDTH / 2);
        // One full turn each second, repeated without end at a constant speed.
        spin.setDuration(1000);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also checks every ancestor, so hiding the video player stops the spin as well as
        // hiding this view.
        if (isShown())
            spin.start();
        else
            spin.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the ring inside the view's bounds. A 270-degree arc
        // leaves a quarter open, which makes the turning visible.
        float inset = paint.getStrokeWidth();
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0, 270, false, paint);
    }
}
