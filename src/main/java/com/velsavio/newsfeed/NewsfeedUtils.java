/*
 * Provides static sizing and drawing helpers for the newsfeed: dp-based constants converted to
 * pixels, a translucent grey press paint, alpha replacement on colors, rounded image buttons and
 * text fitted to a box. The constants are computed when the class loads, using the host activity's
 * display metrics, so that activity must exist before the class is first used.
 */
package com.velsavio.newsfeed;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.ImageButton;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.velsavio.framework.Velsavio;

public class NewsfeedUtils {

    public static final float DEFAULT_CORNER_RADIUS = getPixelsFromDps(5);
    public static final float DEFAULT_BUTTON_ICON_WIDTH = getPixelsFromDps(18);
    public static final float DEFAULT_BUTTON_ICON_STROKE_WIDTH = getPixelsFromDps(1.5f);
    /**
     * Eight dp less two stroke widths of 1.5 dp, so five dp in pixels.
     */
    public static final float DEFAULT_ARROW_WIDTH = getPixelsFromDps(8) - DEFAULT_BUTTON_ICON_STROKE_WIDTH * 2;
    public static final float DEFAULT_ARROW_MARGIN = getPixelsFromDps(11);



    public static final float DEFAULT_SMALL_DEVICES_MARGIN = getPixelsFromDps(4);
    public static final float DEFAULT_DOT_WIDTH = getPixelsFromDps(10);
    public static final float DEFAULT_DOT_MARGIN = DEFAULT_DOT_WIDTH;
    public static final float DEFAULT_VIDEO_LOADING_LINE_WIDTH = getPixelsFromDps(10);
    public static final float DEFAULT_VIDEO_ICON_WIDTH = getPixelsFromDps(12);
    /**
     * A plain size, not pixels; setTextSize multiplies its scale by the display density.
     */
    public static final float DEFAULT_BUTTON_TITLE_SIZE = 12;
    public static final float DEFAULT_TITLE_SIZE = DEFAULT_BUTTON_TITLE_SIZE;

    public static final float DEFAULT_BORDER_STROKE_WIDTH = getPixelsFromDps(1);




    public static Activity getActivity()
    {
        return Velsavio.getActivity();
    }

    public static Paint getClickPaint()
    {
        Paint dragCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dragCirclePaint.setStyle(Paint.Style.FILL);
        // Grey at alpha 80 of 255.
        dragCirclePaint.setARGB(80,105,105,105);

        return dragCirclePaint;
    }

    public static int getColorWithAlpha(int hexColor, int alpha)
    {
        // Only alpha 1 to 254 replaces the top byte: 0xFF336699 with 128 gives 0x80336699, while
        // 0, 255 or any out-of-range alpha return the color unchanged.
        return (alpha >= 1 && alpha <= 254) ? (hexColor & 0x00FFFFFF) | (alpha << 24) : hexColor;
    }

    public static float getPixelsFromDps(float dps)
    {
        Resources r = Velsavio.getActivity().getResources();
        // On a display of density 2.0, 5 dp comes back as 10 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
    }

    public static void setMediaImage(ImageButton targetButton, Bitmap image, boolean isRound)
    {
        if(isRound == true)
        {
            RoundedBitmapDrawable circularImage = RoundedBitmapDrawableFactory.create(null, image);
            // Converts the corner radius from button pixels to image pixels, then divides by
            // density. A 10-pixel radius, a 400-pixel image and a 200-pixel button give 20, and
            // density 2 brings it to 10. The button must already have a width.
            float radius = DEFAULT_CORNER_RADIUS * image.getWidth() / targetButton.getWidth();
            radius = radius / Velsavio.getActivity().getResources().getDisplayMetrics().density;
            circularImage.setCornerRadius(radius);
            targetButton.setImageDrawable(circularImage);
        }
        else
        {
            targetButton.setImageBitmap(image);
        }

    }
    public static void setTextSize(float scale, String text, TextPaint textPaint, int width, int height)
    {
        // Sets the size to scale times density (12 at density 3 gives 36). Then, for a positive
        // box, it lowers the size one pixel at a time until the text bounds fit both the width and
        // the height.
        float scaledSize = scale * Velsavio.getActivity().getResources().getDisplayMetrics().density;
        textPaint.setTextSize(scaledSize);
        if(width <= 0 || height <= 0)
            return;

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        float scaledDownValue = scaledSize;
        while(bounds.width() > width || bounds.height() > height)
        {
            scaledDownValue = scaledDownValue - 1;
            textPaint.setTextSize(scaledDownValue);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
        }

    }
}
