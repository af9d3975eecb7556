/*
 * The board that NewsfeedActivity shows in its dialog: a dimmed screen holding a frame with the
 * style's title, the message's image or video between a previous and a next arrow, a dot per
 * message and the message's buttons. A message plays its video when the media manager allows it,
 * and shows its image otherwise. The view keeps the index of the message on screen, which the
 * arrows move with the board's own index, for the dots and the media manager.
 */
package com.velsavio.newsfeed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsavio.mcservices.R;
import com.velsavio.newsfeed.ui.NewsfeedVideoPlayer;

/**
 * Only isValid may be used on a view built as not valid, because the other members reach widgets
 * that its constructor never made.
 */
public class NewsfeedView extends FrameLayout {

    private final NewsfeedActivity board;
    private final INewsfeedMediaManager manager;
    private final boolean isLandscape;
    /**
     * Number of messages on the board: it gives one dot each and is the modulus that wraps index
     * in displayMessage.
     */
    private final int count;
    private final boolean valid;
    private TextView title;
    private LinearLayout frame;
    private TextView previous;
    private TextView next;
    private ImageButton image;
    private NewsfeedVideoPlayer video;
    private LinearLayout dots;
    private Button backToGame;
    private Button moreGames;
    private Button getItNow;
    /**
     * Kept so that show can apply it again for each message, which moves the dot highlight to the
     * new index.
     */
    private NewsfeedStyleAndroid style;
    /**
     * The message on screen, read at press time by the image and video callbacks.
     */
    private NewsfeedMessage current;
    /**
     * Position of current among count, starting at 0 for the first message; the dot with this
     * index gets the full text colour.
     */
    private int index = 0;

    /**
     * Not valid, and left empty, when the first message has no image for the orientation.
     */
    public NewsfeedView(Activity context, AttributeSet attrs, NewsfeedStyleAndroid style, NewsfeedActivity board, INewsfeedMediaManager manager, Point popupSize, NewsfeedMessage firstMessage, int count, boolean isLandscape) {
        super(context, attrs);
        this.board = board;
        this.manager = manager;
        this.isLandscape = isLandscape;
        this.count = count;
        // A null first message, or one without an image for this orientation, stops the
        // constructor here, before any widget is built and before newsfeedWasOpened is called.
        valid = firstMessage != null && firstMessage.imageIsValid(isLandscape);
        if (!valid)
            return;

        // One padding serves the frame's four sides and the top margin of every dot.
        int padding = (int) getResources().getDimension(R.dimen.newsfeed_frame_padding);
        frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setGravity(Gravity.CENTER_HORIZONTAL);
        frame.setPadding(padding, padding, padding, padding);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NewsfeedUtils.DEFAULT_TITLE_SIZE);
        // The title's height comes from a dimension, and setArrowsCenterY subtracts that same
        // height, so the two stay in step.
        frame.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.newsfeed_frame_title_height)));

        LinearLayout row = new LinearLayout(context);
        // The arrows only tell the board; the view's own index moves only when displayMessage is
        // called.
        previous = arrow("<", v -> board.onClickedPreviousButton());
        next = arrow(">", v -> board.onClickedNextButton());
        FrameLayout media = new FrameLayout(context);
        image = new ImageButton(context);
        image.setBackground(null);
        image.setPadding(0, 0, 0, 0);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // The lambda reads current and index when the click happens, so a press reports the
        // message shown then, not the first one.
        image.setOnClickListener(v -> manager.imageWasPressed(current, index));
        media.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Inflated with media as parent but not attached, so the layout's own parameters apply
        // when it is added below.
        video = (NewsfeedVideoPlayer) LayoutInflater.from(context).inflate(R.layout.newsfeed_video_player, media, false);
        video.init(style, manager, isLandscape, () -> {
            manager.videoWasPressed(current, index);
            return null;
        });
        // Added after the image, so it is drawn above it in the FrameLayout; show switches which
        // of the two is visible.
        media.addView(video);
        row.addView(previous);
        // The media area is exactly popupSize, and the buttons row below uses the same width.
        row.addView(media, new LinearLayout.LayoutParams(popupSize.x, popupSize.y));
        row.addView(next);
        frame.addView(row);

        dots = new LinearLayout(context);
        int dot = (int) NewsfeedUtils.DEFAULT_DOT_WIDTH;
        // One square dot per message. Half the margin on each side puts a full DEFAULT_DOT_MARGIN
        // between neighbours.
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dot, dot);
            params.setMargins((int) NewsfeedUtils.DEFAULT_DOT_MARGIN / 2, padding, (int) NewsfeedUtils.DEFAULT_DOT_MARGIN / 2, 0);
            dots.addView(new View(context), params);
        }
        frame.addView(dots);

        LinearLayout buttons = new LinearLayout(context);
        // Each button gets weight 1 at width 0, so the visible buttons share the row equally; when
        // getItNow is GONE the other two split it.
        backToGame = button(buttons, v -> board.dismissBoard());
        moreGames = button(buttons, v -> board.showMoreGames());
        getItNow = button(buttons, v -> board.onClickedGetItNowButton());
        frame.addView(buttons, new LinearLayout.LayoutParams(popupSize.x, LayoutParams.WRAP_CONTENT));
        addView(frame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Colour in ARGB form: black with alpha 0x99, laid behind the frame over the whole view.
        setBackgroundColor(0x99000000);

        // The style is applied before the first show, and newsfeedWasOpened comes before the
        // manager is asked about the first video. swipeState 0 marks the opening message, while
        // displayMessage passes 1 or -1.
        setStyle(style);
        manager.newsfeedWasOpened();
        show(firstMessage, 0);
    }

    /**
     * Width is the arrow plus two margins and height is twice the icon width. Only the left margin
     * is set here; setArrowsCenterY sets the top margin later.
     */
    private TextView arrow(String text, OnClickListener listener) {
        TextView arrow = new TextView(getContext());
        arrow.setText(text);
        arrow.setGravity(Gravity.CENTER);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NewsfeedUtils.DEFAULT_TITLE_SIZE * 2);
        arrow.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (NewsfeedUtils.DEFAULT_ARROW_WIDTH + NewsfeedUtils.DEFAULT_ARROW_MARGIN * 2), (int) NewsfeedUtils.DEFAULT_BUTTON_ICON_WIDTH * 2);
        params.leftMargin = (int) NewsfeedUtils.DEFAULT_ARROW_MARGIN;
        arrow.setLayoutParams(params);
        return arrow;
    }

    private Button button(LinearLayout buttons, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NewsfeedUtils.DEFAULT_BUTTON_TITLE_SIZE);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.newsfeed_bottom_button_height), 1);
        params.setMargins((int) NewsfeedUtils.DEFAULT_SMALL_DEVICES_MARGIN, (int) NewsfeedUtils.DEFAULT_SMALL_DEVICES_MARGIN, (int) NewsfeedUtils.DEFAULT_SMALL_DEVICES_MARGIN, 0);
        buttons.addView(button, params);
        return button;
    }

    /**
     * A null or empty string falls back. Any other string goes to Color.parseColor, which throws
     * IllegalArgumentException if it cannot read it.
     */
    private static int color(String hex, int fallback) {
        return hex == null || hex.isEmpty() ? fallback : Color.parseColor(hex);
    }

    /**
     * Dots pass rounded as false, since an oval needs no corner radius.
     */
    private static GradientDrawable shape(int shape, int color, boolean rounded) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        if (rounded)
            drawable.setCornerRadius(NewsfeedUtils.DEFAULT_CORNER_RADIUS);
        return drawable;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * y is the arrows' centre measured from the top of the frame's title.
     */
    public void setArrowsCenterY(int y) {
        // The arrows sit in the row below the title, so their margin is measured from the row's
        // top. Example: y 200, title height 60, arrow height 80 gives a top margin of 200 - 60 -
        // 40 = 100.
        for (TextView arrow : new TextView[] {previous, next}) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
            params.topMargin = y - title.getLayoutParams().height - params.height / 2;
            arrow.setLayoutParams(params);
        }
    }

    public void setButtonMaxHeight(int height) {
        for (Button button : new Button[] {backToGame, moreGames, getItNow})
            button.setMaxHeight(height);
    }

    /**
     * One text colour serves the title, both arrows, all three buttons and the dots. The frame and
     * button fallbacks are used when the style leaves those colours empty.
     */
    public void setStyle(NewsfeedStyleAndroid style) {
        this.style = style;
        int text = color(style.textHexColor, Color.WHITE);
        frame.setBackground(shape(GradientDrawable.RECTANGLE, color(style.frameHexColor, 0xFF1E2A38), style.roundedCorners));
        title.setText(style.title);
        title.setTextColor(text);
        previous.setTextColor(text);
        next.setTextColor(text);
        for (Button button : new Button[] {backToGame, moreGames, getItNow}) {
            button.setBackground(shape(GradientDrawable.RECTANGLE, color(style.buttonHexColor, 0xFF2E7D32), style.roundedCorners));
            button.setTextColor(text);
        }
        // The dot at index gets the plain text colour and every other dot gets the text colour run
        // through getColorWithAlpha with 80; this marks exactly one dot while index is below
        // count.
        for (int i = 0; i < dots.getChildCount(); i++)
            dots.getChildAt(i).setBackground(shape(GradientDrawable.OVAL, i == index ? text : NewsfeedUtils.getColorWithAlpha(text, 80), false));
    }

    /**
     * Moves the index one step the way the board went, wrapping as the board's does.
     */
    public void displayMessage(NewsfeedMessage message, boolean isSwipeRight) {
        // Adding count - 1 instead of subtracting 1 keeps the sum non-negative, because Java's %
        // keeps the sign of its left side. With count 3 and index 0, right gives 1 and left gives
        // (0 + 2) % 3 = 2. count must be positive here, since % 0 throws ArithmeticException.
        index = (index + (isSwipeRight ? 1 : count - 1)) % count;
        show(message, isSwipeRight ? 1 : -1);
    }

    /**
     * Button texts are set first, getItNow is hidden unless the message has an upsell link, and
     * setStyle runs again to move the dot highlight before the media is chosen.
     */
    private void show(NewsfeedMessage message, int swipeState) {
        current = message;
        backToGame.setText(message.backToGameButtonText);
        moreGames.setText(message.moreGamesButtonText);
        getItNow.setText(message.getItNowButtonText);
        getItNow.setVisibility(message.hasUpsellLink ? VISIBLE : GONE);
        setStyle(style);
        // The manager decides on every message change. INVISIBLE, rather than GONE, keeps both
        // children's layout space, so the media area does not change size.
        if (manager.shouldShowVideoForMessage(message, isLandscape, swipeState)) {
            image.setVisibility(INVISIBLE);
            video.setVisibility(VISIBLE);
            video.changeVideo(message);
        } else {
            // Hiding the player releases its video.
            video.setVisibility(INVISIBLE);
            image.setVisibility(VISIBLE);
            // The rounded image needs the button's laid-out width.
            image.post(() -> NewsfeedUtils.setMediaImage(image, message.getImage(isLandscape), style.roundedCorners && message.imageIsValid(isLandscape)));
        }
    }

    public boolean isPlayingVideo() {
        return video.isPlayingVideo();
    }

    public void stopVideo() {
        video.stopPlayer();
    }

    public void newsfeedBoardFinishedShowingVideo() {
        manager.finishedShowingVideoForMessage(current);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Reports the close when the view leaves its window, the counterpart of the
        // newsfeedWasOpened call in the constructor.
        manager.newsfeedWasClosed();
    }

    /**
     * Tells the game which message was on screen.
     */
    public native void newsfeedMessageDisplayed(int messageID);
}
