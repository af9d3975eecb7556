/*
 * Drives MainActivity through launch, pointer input, the keyboard bar and sound playback in a
 * Robolectric test, printing each result instead of asserting it. It reuses AppTest's
 * drainGlThread, idleUntil and playerState, so GL-thread and main-looper work has run before each
 * value is read.
 */
package com.selvilia.da2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velsavio.audio.MediaPlayerWrapper;
import com.velsavio.keyboard.Keyboard;
import com.velsavio.platform.R;
import com.velsavio.platform.MCViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: plays Android's part, launching the manifest's launcher activity, taking it through
 * create and resume, sending it a hover and a scroll, typing into the keyboard bar, playing the
 * shipped sound, and printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch
{
	@Test
	public void launch() throws Exception
	{
		// setup() takes the activity through create, start and resume, so MCViewManager's layout,
		// landscape and width are read only after that.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("launched " + activity.getComponentName().flattenToShortString()
				+ ", content: " + MCViewManager.getMainLayout().getClass().getSimpleName()
				+ ", landscape: " + MCViewManager.landscape + ", width: " + MCViewManager.displayWidth);
		long now = SystemClock.uptimeMillis();
		// Both events use the same point (40, 60) and mouse source, and the printed result is
		// whatever onGenericMotionEvent returns for each.
		for (int action : new int[] { MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_SCROLL })
		{
			MotionEvent event = MotionEvent.obtain(now, now, action, 40, 60, 0);
			event.setSource(InputDevice.SOURCE_MOUSE);
			System.out.println("pointer " + MotionEvent.actionToString(action) + " handled: " + activity.onGenericMotionEvent(event));
		}
		// Runs what the two events queued on the GL-thread runner before the keyboard steps begin.
		AppTest.drainGlThread();

		Keyboard keyboard = Keyboard.getInstance();
		keyboard.initShowInputBar(true);
		keyboard.initCloseOnConfirm(true);
		// The OK button is looked up before show(), so the idleUntil conditions can poll its
		// visibility; idleUntil fails the run if the bar is not shown within five seconds.
		View ok = MCViewManager.getMainLayout().findViewById(R.id.text_ok_button);
		keyboard.show();
		AppTest.idleUntil(ok::isShown);
		System.out.println("keyboard bar open: " + ok.isShown());
		((EditText) MCViewManager.getMainLayout().findViewById(R.id.edit_text)).setText("hello");
		// With close-on-confirm set, confirming "hello" should hide the bar, so the GL-thread work
		// is drained first and then the looper is idled until the button is gone.
		ok.performClick();
		AppTest.drainGlThread();
		AppTest.idleUntil(() -> !ok.isShown());
		System.out.println("keyboard bar open: " + ok.isShown());

		// The device's media service: the shipped sound lasts 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The start, state check and unload that follow use id 1 for this sound, whereas AppTest
		// reads the id from the engine output.
		MediaPlayerWrapper.load(0, "sounds/beep.wav");
		// Runs what load queued on the main looper before start is called.
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayerWrapper.start(1);
		System.out.println("sound 1 playing: " + ShadowMediaPlayer.State.STARTED.equals(AppTest.playerState(1)));
		MediaPlayerWrapper.unload(1);
	}
}
