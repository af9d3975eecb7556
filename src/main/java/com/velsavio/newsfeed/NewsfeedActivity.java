/*
 * Shows a full-screen translucent dialog that hosts a NewsfeedView and pages through a list of
 * NewsfeedMessage items. The constructor only stores the list and schedules setViews on the UI
 * thread. setViews sizes the popup from the first bitmap that matches the screen orientation,
 * builds the view, shows the dialog, and wraps that in native will-appear and did-appear calls.
 * showNext and showPrevious post index changes to the main looper, and the index wraps around the
 * list. dismissBoard stops any video, reports the current message, fires will-disappear and queues
 * the dismissal; the dismiss listener then clears showingNews and newsfeedDialog and fires did-disappear.
 */
package com.velsavio.newsfeed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.mcservices.R;

import java.util.ArrayList;
import java.util.List;

public class NewsfeedActivity extends AbstractActivityListener {

    /**
     * Returns before anything is shown, because the view and dialog are built later on the UI
     * thread, so isShowingNewsfeed stays false until setViews finishes. The boolean from setViews
     * is dropped, so a failed setup only leaves showingNews false.
     */
    public NewsfeedActivity(final NewsfeedStyleAndroid style, List<NewsfeedMessage> messages, final INewsfeedMediaManager manager){
        this.messages = messages;

        NewsfeedUtils.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setViews(style, manager);
            }
        });
    }

    /**
     * Returns true only after the dialog has shown and showingNews has been set.
     */
    private boolean setViews(NewsfeedStyleAndroid style, INewsfeedMediaManager manager)
    {
        // A null or empty list shows nothing, and this check runs before activity is assigned.
        if(messages == null || messages.isEmpty() == true)
            return false;

        // Must be assigned before calculatePopupDimensions, which reads the display and resources
        // through this field.
        activity = Velsavio.getActivity();
        showingNews = false;

        // The orientation picks which bitmap set, portrait or landscape, sizes the popup, and it
        // is passed on to the view.
        boolean isLandscape = Velsavio.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Point popupSize = calculatePopupDimensions(isLandscape);
        // Null when no message has a bitmap for this orientation, so nothing is shown.
        if(popupSize == null)
            return false;

        float titleHeight = activity.getResources().getDimension(R.dimen.newsfeed_frame_title_height);
        float padding = activity.getResources().getDimension(R.dimen.newsfeed_frame_padding);

        // Half the screen height left outside the popup, less one pixel: a 1920-pixel screen with
        // a 1200-pixel popup gives (1920 - 1200) / 2 - 1 = 359.
        float buttonHeight = (activity.getWindowManager().getDefaultDisplay().getHeight() - (float)popupSize.y) / 2 - 1.0f;
        // popupSize.y / 2 is integer division done before the float title height is added: a title
        // of 48 and a popup height of 1201 give 48 + 600 = 648.
        int verticalCenter = (int) (titleHeight + popupSize.y / 2);

        NewsfeedMessage firstMessage = messages.get(0);
        newsfeedView = new NewsfeedView(activity, null, style, this, manager, popupSize, firstMessage, messages.size(), isLandscape);
        if(newsfeedView.isValid() == false)
        {
            android.util.Log.e("Newsfeed", "NewsfeedView couldn't be created/isn't valid. Newsfeed will not show");
            return false;
        }
        newsfeedView.setArrowsCenterY(verticalCenter);
        // Three paddings come off the spare height: 359 with a padding of 10 gives a cap of 329.
        newsfeedView.setButtonMaxHeight((int)(buttonHeight - padding * 3));

        // Sent before the dialog exists, so if setupDialog or show throws, native code has had
        // will-appear but never did-appear.
        newsfeedBoardWillAppear();

        try {

            setupDialog();
            newsfeedDialog.show();

            newsfeedBoardDidAppear();

            // Set only after show returned without throwing; the catch below leaves it false.
            showingNews = true;
            Velsavio.addListener(this);

            return true;

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the popup size in pixels, or null when no message has a bitmap for the orientation.
     * The first such bitmap is scaled to fill the screen along its wider-than-tall or otherwise
     * its height side. It is then shrunk, keeping its ratio, to fit the screen minus the frame's
     * title, bottom strip, arrows and paddings.
     */
    protected Point calculatePopupDimensions(boolean isLandscape)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        int imageWidth = 0;
        int imageHeight = 0;

        if(isLandscape == false)
        {
            // Stops at the first message whose portrait bitmap is set, and that one bitmap's size
            // sizes the popup for every message.
            for(int i = 0; (imageWidth == 0) && i < messages.size(); i++)
            {
                NewsfeedMessage message = messages.get(i);
                if(message.messageBitmapPortrait != null)
                {
                    imageWidth = message.messageBitmapPortrait.getWidth();
                    imageHeight = message.messageBitmapPortrait.getHeight();
                }
            }
        }
        else
        {
            // Same first-match search over the landscape bitmaps.
            for(int i = 0; (imageWidth == 0) && i < messages.size(); i++)
            {
                NewsfeedMessage message = messages.get(i);
                if(message.messageBitmapLandscape != null)
                {
                    imageWidth = message.messageBitmapLandscape.getWidth();
                    imageHeight = message.messageBitmapLandscape.getHeight();
                }
            }

        }

        if(imageWidth == 0 || imageHeight == 0)
            return null;

        float scaleTo;
        float ratio = (float)imageWidth / (float)imageHeight;
        // A wider-than-tall image is scaled to the screen width, and any other to the screen
        // height: a 600x300 image on a 1080-wide screen gets scaleTo 1.8, giving 1080x540.
        if(ratio > 1)
        {
            //Landscape image
            scaleTo = (float)screenWidth / (float)imageWidth;
        }
        else
        {
            //Portrait image
            scaleTo = (float)screenHeight / (float)imageHeight;
        }

        float dimensionHeight = activity.getResources().getDimension(R.dimen.newsfeed_frame_title_height);
        // Despite its name, this sum (dot width and margin, bottom button height, small-device
        // margin and padding) is added to the vertical overhead in frameDifferenceHeight.
        float dimensionWidth = NewsfeedUtils.DEFAULT_DOT_WIDTH + NewsfeedUtils.DEFAULT_DOT_MARGIN;
        dimensionWidth += activity.getResources().getDimension(R.dimen.newsfeed_bottom_button_height) + NewsfeedUtils.DEFAULT_SMALL_DEVICES_MARGIN;
        dimensionWidth += activity.getResources().getDimension(R.dimen.newsfeed_frame_padding);

        float arrowsWidth = NewsfeedUtils.DEFAULT_ARROW_WIDTH + NewsfeedUtils.DEFAULT_ARROW_MARGIN * 3;
        float frameDifferenceWidth = arrowsWidth + activity.getResources().getDimension(R.dimen.newsfeed_frame_padding);
        float frameDifferenceHeight = dimensionHeight + dimensionWidth + (activity.getResources().getDimension(R.dimen.newsfeed_frame_padding) * 6);
        // The horizontal overhead counts once per side: arrow width plus three arrow margins plus
        // a padding, on the left and on the right.
        int thresholdImageMaxWidth = Math.round(screenWidth - frameDifferenceWidth * 2);
        int thresholdImageMaxHeight = Math.round(screenHeight - frameDifferenceHeight);


        float resizeImageToWidth = imageWidth * scaleTo;
        float resizeImageToHeight = imageHeight *scaleTo;
        float resizeToWidth;
        float resizeToHeight;
        // Both sides were scaled by the same factor, so this ratio matches the source image's
        // ratio up to float rounding.
        float ratioRToScreen = resizeImageToWidth / resizeImageToHeight;

        // Width is capped first and height follows at the same ratio; if the height then exceeds
        // its limit, both are refitted from the height. With 1080x540 and a width limit of 900,
        // the height becomes 900 / 1080 * 540 = 450, giving 900x450.
        if(ratioRToScreen > 1)
        {
            //square or landscape
            resizeToWidth = thresholdImageMaxWidth;
            if(resizeImageToWidth > resizeToWidth)
            {
                resizeToHeight = (resizeToWidth / resizeImageToWidth) * resizeImageToHeight;
            }
            else
            {
                resizeToWidth = resizeImageToWidth;
                resizeToHeight = resizeImageToHeight;
            }

            if(resizeToHeight > thresholdImageMaxHeight)
            {
                float height = thresholdImageMaxHeight;
                float percentage = height / resizeImageToHeight;
                resizeToWidth = percentage * resizeImageToWidth;
                resizeToHeight = height;
            }
        }
        else
        {
            //portrait
            resizeToHeight = thresholdImageMaxHeight;
            // Mirror of the branch above with height capped first: 700x1400 with a height limit of
            // 1000 gives a width of 1000 / 1400 * 700 = 500.
            if(resizeImageToHeight > resizeToHeight)
            {
                resizeToWidth = (resizeToHeight / resizeImageToHeight) * resizeImageToWidth;
            }
            else
            {
                resizeToHeight = resizeImageToHeight;
                resizeToWidth = resizeImageToWidth;
            }

            if(resizeToWidth > thresholdImageMaxWidth)
            {
                float width = thresholdImageMaxWidth;
                float percentage =  width / resizeImageToWidth;
                resizeToWidth = width;
                resizeToHeight = percentage * resizeImageToHeight;
            }
        }

        // The casts truncate toward zero, so 450.9 becomes 450.
        return new Point((int)resizeToWidth, (int)resizeToHeight);

    }

    /**
     * Creates a new Dialog on each call and stores it in newsfeedDialog. Its content is the already-built
     * newsfeedView, so setViews must build the view first.
     */
    protected void setupDialog()
    {
        newsfeedDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        newsfeedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newsfeedDialog.setContentView(newsfeedView);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        lp.copyFrom(newsfeedDialog.getWindow().getAttributes());
        newsfeedDialog.getWindow().setAttributes(lp);
        // Changes the pixel format of the host activity's own window, not the dialog's.
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Hide UI
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;	// hide nav bar and status bar
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            }

            final View decorView = newsfeedDialog.getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
        }

        // Runs however the dialog is dismissed, so this is where showingNews is cleared even when
        // dismissBoard was not the cause, and where newsfeedDialog is released.
        newsfeedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                showingNews = false;
                Velsavio.removeListener(NewsfeedActivity.this);
                newsfeedBoardDidDisappear();
                newsfeedDialog =null;
            }
        });
    }

    public boolean isShowingNewsfeed(){
        return showingNews;
    }


    /**
     * Posting to the main looper lets this be called from any thread, while the index change and
     * view update run on the UI thread.
     */
    public void showNext()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onClickedNextButton();
            }
        });
    }

    public void showPrevious()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onClickedPreviousButton();
            }
        });
    }

    public void setStyle(NewsfeedStyleAndroid style)
    {
        if(newsfeedView != null)
            newsfeedView.setStyle(style);
    }

    /**
     * Each failure path logs. A missing view or an empty list also dismisses the board, and an
     * out-of-range index falls back to the first message.
     */
    void displayMessage(boolean isSwipeRight)
    {
        if(newsfeedView == null)
        {
            android.util.Log.e("Newsfeed", "Can't display messages - newsfeedView is null!");
            dismissBoard();
            return;
        }
        if(messages.isEmpty())
        {
            android.util.Log.e("Newsfeed", "List of sorted messages is empty");
            dismissBoard();
            return;
        }
        if(messageIndex >= messages.size())
        {
            android.util.Log.e("Newsfeed", "Messages index out of bounds -- going back to 0");
            messageIndex = 0;
        }

        NewsfeedMessage message = messages.get(messageIndex);
        newsfeedView.displayMessage(message, isSwipeRight);
    }

    protected void onClickedNextButton(){
        // Wraps past the end: with three messages, index 2 becomes 3 and then 0.
        messageIndex = messageIndex + 1;
        if(messageIndex >= messages.size()) {
            messageIndex = 0;
        }

        displayMessage(true);
    }

    protected void onClickedPreviousButton()
    {
        // Wraps before the start: with three messages, index 0 becomes -1 and then 2.
        messageIndex = messageIndex - 1;
        if(messageIndex < 0) {
            messageIndex = messages.size() - 1;
        }

        displayMessage(false);
    }

    /**
     * The showingNews guard makes a second call a no-op, for example onStop after a manual
     * dismiss. Clearing the flag before queueing the dismissal stops a call that arrives in
     * between from reporting again.
     */
    public void dismissBoard(){
        if(showingNews == false)
            return;

        if(newsfeedView.isPlayingVideo())
        {
            newsfeedView.stopVideo();
            newsfeedView.newsfeedBoardFinishedShowingVideo();
        }

        showingNews = false;
        // Reports the message on screen as the board closes, but only when the index is in range.
        if(messageIndex < messages.size() && messageIndex >= 0)
            newsfeedView.newsfeedMessageDisplayed(messages.get(messageIndex).messageID);

        if(newsfeedDialog != null){
            newsfeedBoardWillDisappear();
            // Captured because the dismiss listener sets newsfeedDialog to null; the queued task
            // dismisses this dialog whatever the field holds by then.
            final Dialog finalDialog = newsfeedDialog;
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    if(finalDialog != null) {
                        finalDialog.dismiss();
                    }
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only stops video, and the board stays open until onStop dismisses it.
        newsfeedView.stopVideo();
    }

    @Override
    public void onStop(){
        dismissBoard();
    }

    protected void onClickedGetItNowButton()
    {
        // Reports the ID of the message at the current index to native code.
        newsfeedMessageGetItPressed(messages.get(messageIndex).messageID);
    }

    public native void showMoreGames();

    /**
     * Native callbacks fired around the board's appearance, the get-it-now press and the board's
     * disappearance.
     */
    private native void newsfeedBoardWillAppear();
    private native void newsfeedBoardDidAppear();
    private native void newsfeedMessageGetItPressed(int messageID);
    private native void newsfeedBoardWillDisappear();
    private native void newsfeedBoardDidDisappear();

    /**
     * True from a successful show until dismissBoard or the dismiss listener clears it.
     */
    protected boolean showingNews = false;
    private Dialog newsfeedDialog;
    private List<NewsfeedMessage> messages = new ArrayList<NewsfeedMessage>();
    NewsfeedView newsfeedView;
    /**
     * Index into messages of the message on screen, kept in range by the wrap-around in the click
     * handlers.
     */
    private int messageIndex = 0;
    private Activity activity;
}
