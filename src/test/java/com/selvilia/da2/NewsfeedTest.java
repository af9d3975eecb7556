/*
 * Opens the newsfeed board the way the engine does, by constructing a NewsfeedActivity from a
 * style, a list of messages and a media manager. The board is then driven through the views of the
 * dialog it shows. Helpers build messages with an optionally preloaded PNG, advance the main
 * looper's clock, and search the dialog's view tree depth-first by text or by class. Video tests
 * first tell ShadowMediaPlayer how long a source lasts, when it becomes ready and which info
 * events it fires, so the playback and timeout paths run on virtual time. Results are checked both
 * on the views and on the engine lines captured by EngineOutput.
 */
package com.selvilia.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavio.newsfeed.NewsfeedActivity;
import com.velsavio.newsfeed.NewsfeedMediaManager;
import com.velsavio.newsfeed.NewsfeedMessage;
import com.velsavio.newsfeed.NewsfeedStyleAndroid;
import com.velsavio.newsfeed.ui.NewsfeedMuteButton;
import com.velsavio.newsfeed.ui.NewsfeedVideoPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The newsfeed board as the engine opens it, against Android's dialog and media player. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest
{
	@Rule
	public final EngineOutput engine = new EngineOutput();
	private final NewsfeedStyleAndroid style = new NewsfeedStyleAndroid();

	@Before
	public void start()
	{
		// The board's constructor is given no activity, so a MainActivity is set up before each
		// test.
		Robolectric.buildActivity(MainActivity.class).setup();
		// The title text is what find(content, "NEWS") later looks for to prove the header is
		// visible.
		style.title = "NEWS";
	}

	/** A message as the engine makes it, with its portrait image preloaded unless withImage is false. */
	private static NewsfeedMessage message(int id, boolean upsell, String video, boolean withImage)
	{
		// Only the id, the upsell flag and the video are varied; an empty video string means a
		// message without video.
		NewsfeedMessage message = new NewsfeedMessage(id, upsell, "", "", "", video, "");
		if (withImage)
		{
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A 300 by 400 bitmap is taller than wide; without a preloaded image,
			// boardWithoutAnImageForTheScreenIsNotShown expects no board at all.
			Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			message.preloadImage(png.toByteArray(), false);
		}
		return message;
	}

	private static void idle(long millis)
	{
		// Moves the paused main looper's clock forward and runs every task due by then; idle(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static View find(View view, String text)
	{
		// Compares the displayed text exactly, so "GET IT NOW" must match case and spacing.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		// The loop condition also guards the cast, so for a leaf view no children are read and the
		// search falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		// Callers chain calls onto the result, so a missing view shows up as a
		// NullPointerException rather than an assertion failure.
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		// The root itself is tested first, so a view of the searched class at the top is returned
		// before any child.
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void boardShowsSeveralMessagesPagesBetweenThemAndCloses() throws Exception
	{
		// Three messages, of which only the first has the upsell link, so GET IT NOW shows only on
		// message 1.
		NewsfeedActivity board = new NewsfeedActivity(style, Arrays.asList(message(1, true, "", true), message(2, false, "", true),
				message(3, false, "", true)), new NewsfeedMediaManager());
		// Showing the dialog is posted to the main looper; before this idle, isShowingNewsfeed and
		// getLatestDialog would not see it.
		idle(0);
		assertTrue(board.isShowingNewsfeed());
		View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		assertTrue(find(content, "NEWS").isShown());
		find(content, "GET IT NOW").performClick();
		assertTrue(engine.calls(), engine.calls().contains("engine: NewsfeedActivity.newsfeedMessageGetItPressed 1"));

		board.showPrevious();
		idle(0);
		// From the first message the board wraps to the last one, which has no upsell link.
		assertFalse(find(content, "GET IT NOW").isShown());
		// Going forward from the last message wraps back to message 1, where the upsell link shows
		// again.
		find(content, ">").performClick();
		assertTrue(find(content, "GET IT NOW").isShown());

		find(content, "BACK TO GAME").performClick();
		// The dismissal and its lifecycle callbacks are posted too, so the looper runs before the
		// dialog is checked.
		idle(0);
		assertFalse(board.isShowingNewsfeed());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		String calls = engine.calls();
		// contains() checks each lifecycle call and the display of message 1, but not the order in
		// which they were printed.
		for (String call : new String[] { "newsfeedBoardWillAppear", "newsfeedBoardDidAppear", "newsfeedBoardWillDisappear",
				"NewsfeedView.newsfeedMessageDisplayed 1", "newsfeedBoardDidDisappear" })
			assertTrue(calls, calls.contains(call));
	}

	@Test
	public void videoMessagePlaysMutedUntilTheMuteButtonIsTapped() throws Exception
	{
		// The device's media service: the video lasts 10 s, shows its first frame after 100 ms and
		// stalls for a moment at 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The video lasts 10000 ms and is prepared without delay.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
			info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
			info.scheduleInfoAtOffset(3000, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
			info.scheduleInfoAtOffset(3100, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
			return info;
		});
		NewsfeedActivity board = new NewsfeedActivity(style, Arrays.asList(message(4, false, "https://videos.example.com/trailer.mp4", true)),
				new NewsfeedMediaManager());
		// One second passes the 100 ms rendering start, so the player counts as playing and the
		// engine is told a video will show.
		idle(1000);
		View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		NewsfeedVideoPlayer player = find(content, NewsfeedVideoPlayer.class);
		assertTrue(player.isPlayingVideo());
		assertTrue(engine.calls(), engine.calls().contains("engine: NewsfeedMediaManager.newsfeedWillShowVideo"));

		// Sound state is a private field with no accessor, so reflection reads it before and after
		// the tap.
		java.lang.reflect.Field soundOn = NewsfeedVideoPlayer.class.getDeclaredField("isSoundOn");
		soundOn.setAccessible(true);
		assertFalse(soundOn.getBoolean(player));
		NewsfeedMuteButton mute = find(content, NewsfeedMuteButton.class);
		assertTrue(mute.isShown());
		mute.performClick();
		assertTrue(soundOn.getBoolean(player));
		// Idling three more seconds runs through the stall from 3000 to 3100 ms; sound stays on
		// and the stall does not announce the video again.
		idle(3000);
		assertTrue(soundOn.getBoolean(player));
		// The -1 limit keeps a trailing empty piece, so the count stays right even if the output
		// ends with the name.
		assertEquals(1, engine.calls().split("newsfeedWillShowVideo", -1).length - 1);

		board.dismissBoard();
		// Dismissing the board stops playback synchronously, before any idle, and reports the end
		// of the video.
		assertFalse(player.isPlayingVideo());
		assertTrue(engine.calls(), engine.calls().contains("engine: NewsfeedMediaManager.newsfeedFinishedShowingVideo"));
	}

	@Test
	public void videoThatIsNotPlayableBeforeTheTimeoutIsLeftOut() throws Exception
	{
		// The device's media service prepares this video only after 6 s, past the 5 s timeout.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 6000));
		new NewsfeedActivity(style, Arrays.asList(message(6, false, "https://videos.example.com/slow.mp4", true)), new NewsfeedMediaManager());
		// Seven seconds take the clock past both the 5 s timeout and the 6 s preparation, so a
		// late prepare does not start the video.
		idle(7000);
		View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// The player view still exists in the board; it is only left without playback.
		assertFalse(find(content, NewsfeedVideoPlayer.class).isPlayingVideo());
		assertFalse(engine.calls().contains("newsfeedWillShowVideo"));
	}

	@Test
	public void boardWithoutAnImageForTheScreenIsNotShown() throws Exception
	{
		NewsfeedActivity board = new NewsfeedActivity(style, Arrays.asList(message(5, false, "", false)), new NewsfeedMediaManager());
		idle(0);
		assertFalse(board.isShowingNewsfeed());
		// Robolectric resets its dialog record between tests, so null here means this board
		// created no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(engine.calls().contains("newsfeedBoardWillAppear"));
	}
}
