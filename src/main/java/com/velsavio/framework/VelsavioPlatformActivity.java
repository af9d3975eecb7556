/*
 * Turns pointer-class generic motion events into input-manager calls. A hover move becomes a mouse
 * event at the pointer position, and a scroll becomes a scaled scroll-wheel event. Both are queued
 * onto the Main threading context rather than run inline. Every pointer-class event is consumed
 * here, and events from other sources go to the base activity.
 */
package com.velsavio.framework;

import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.velsavio.input.InputManager;

public class VelsavioPlatformActivity extends VelsavioBaseActivity
{
    /**
     * Maps the action button to an index: primary 0, tertiary 1, secondary 2. Anything else, or
     * any device below API 23, gives -1.
     */
    private int getButtonId(MotionEvent theEvent)
    {
        // getActionButton() is only available from Marshmallow onwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            switch (theEvent.getActionButton())
            {
                case MotionEvent.BUTTON_PRIMARY: return 0;
                case MotionEvent.BUTTON_SECONDARY: return 2;
                case MotionEvent.BUTTON_TERTIARY: return 1;
                default: return -1;
            }
        }
        else
        {
            return -1;
        }
    }

    public final boolean isButtonPressed(MotionEvent theEvent, int theButton)
    {
        // A zero mask would always match, because (state & 0) == 0, so zero is treated as never
        // pressed.
        if (theButton == 0)
        {
            return false;
        }
        else
        {
            // Every bit in theButton must be set; for example, state 0b011 with mask 0b010 gives
            // true, and mask 0b110 gives false.
            return (theEvent.getButtonState() & theButton) == theButton;
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent theEvent)
    {
        // A pointer event returns true even when its action is neither hover nor scroll, so such
        // events never reach the superclass.
        if ((theEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
        {
            switch (theEvent.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_HOVER_MOVE:
                    // Coordinates are copied into finals now because the runnable reads them later
                    // on the queued thread.
                    final float x = theEvent.getX();
                    final float y = theEvent.getY();
                    queueEvent(ThreadingContext.Main, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            InputManager.mouseEvent(0, x, y, -1);
                        }
                    });
                    break;
                case MotionEvent.ACTION_SCROLL:
                    final float hScroll = theEvent.getAxisValue(MotionEvent.AXIS_HSCROLL);
                    final float vScroll = theEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    queueEvent(ThreadingContext.Main, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Axis values are multiplied by 5, so a one-notch vertical scroll of
                            // 1.0 is reported as 5.0; the third axis is always 0.
                            InputManager.scrollWheelEvent(hScroll * 5.0f, vScroll * 5.0f, 0.0f);
                        }
                    });
                    break;
            }

            return true;
        }

        return super.onGenericMotionEvent(theEvent);
    }
}
