/*
 * Launches MainActivity before each test and asserts how input, lifecycle, keyboard, sound,
 * rendering and sensor events reach the engine. The EngineOutput rule's text is searched or
 * counted for "engine: " lines once the work has run. Work posted to the GL-thread runner or the
 * main looper runs only when a test drains, idles or polls it, so each test does this before
 * reading results. Several static helpers here are also used by AppLaunch.
 */
package com.selvilia.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selvilia.core.ForwardScoutUtility;
import com.selvilia.core.InfoHarvester;
import com.velsavio.framework.InputHandler;
import com.velsavio.audio.AudioHelper;
import com.velsavio.audio.MediaPlayerWrapper;
import com.velsavio.audio.Support;
import com.velsavio.input.BackButtonHandler;
import com.velsavio.input.MCAccelerometer;
import com.velsavio.keyboard.Keyboard;
import com.velsavio.nativeJNI.ClearRenderer;
import com.velsavio.nativeJNI.GLSurfaceViewProfile;
import com.velsavio.windowmanager.GraphicsManager;
import com.velsavio.windowmanager.NativeWindowRenderer;
import com.velsavio.platform.R;
import com.velsavio.splashscreen.SplashScreen;
import com.velsavio.framework.Velsavio;
import com.velsavio.platform.MCViewManager;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/**
	 * A fresh activity from start() for each test; some tests build a second activity on top of
	 * it.
	 */
	private MainActivity activity;
	@Rule
	public final EngineOutput engine = new EngineOutput();

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs what the main and GL threads have queued, and what that queues in turn: a GL event that runs
	 * after the drain's latch may still hand work on, so each hop between the threads can take two rounds. */
	static void settle() throws InterruptedException
	{
		for (int i = 0; i < 8; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			drainGlThread();
		}
	}

	/** Waits until everything queued on the GL-thread runner so far has run. */
	static void drainGlThread() throws InterruptedException
	{
		// The countdown is queued behind all earlier GL-thread work, and await returns false after
		// five seconds, which fails the assertion rather than hanging the test.
		final CountDownLatch done = new CountDownLatch(1);
		MCViewManager.runOnGlThread(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void activityStartsWithMainLayout()
	{
		// All three checks require that setup registered this activity and its main layout with
		// Velsavio and MCViewManager as the very same objects.
		assertSame(activity, Velsavio.getActivity());
		assertSame(MCViewManager.getMainLayout(), activity.getMainLayout());
		assertSame(activity, MCViewManager.getMainLayout().getContext());
	}

	/**
	 * Appends its name to the shared log on every motion, key-down or key-up call and returns its
	 * fixed consumes flag, so the log records which handlers were asked and in what order.
	 */
	private static class Recorder implements InputHandler
	{
		final String name; final boolean consumes; final List<String> log;
		Recorder(String name, boolean consumes, List<String> log) { this.name = name; this.consumes = consumes; this.log = log; }
		public boolean onGenericMotionEvent(MotionEvent event) { log.add(name); return consumes; }
		public boolean onKeyDown(int keyCode, KeyEvent event) { log.add(name); return consumes; }
		public boolean onKeyUp(int keyCode, KeyEvent event) { log.add(name); return consumes; }
	}

	@Test
	public void inputHandlersAreAskedHighestOrderFirst()
	{
		List<String> log = new ArrayList<>();
		Recorder low = new Recorder("low", false, log);
		assertTrue(activity.addInputHandler(low, 0));
		assertTrue(activity.addInputHandler(new Recorder("high", false, log), 10));
		assertTrue(activity.addInputHandler(new Recorder("high2", true, log), 10));
		// Adding the same handler a second time must return false.
		assertFalse(activity.addInputHandler(low, 0));

		// Both order-10 handlers are asked in the order they were added, and high2 consumes the
		// key, so low at order 0 is never asked and the key-down returns true.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(List.of("high", "high2"), log);

		log.clear();
		// A volume key-up must reach no handler at all, leaving the log empty.
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(log.isEmpty());

		assertTrue(activity.removeInputHandler(low));
		// Removal returns true only while the handler is registered.
		assertFalse(activity.removeInputHandler(low));
	}

	@Test
	public void backButtonReachesTheEngineOncePerPress() throws InterruptedException
	{
		KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_KEYBOARD);
		// changeAction copies the down event with ACTION_UP, keeping its key code and keyboard
		// source.
		KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
		assertTrue(BackButtonHandler.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, down));
		// A repeated key-down without an up between returns false, so only the first down and the
		// up should reach the engine.
		assertFalse(BackButtonHandler.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, down));
		assertTrue(BackButtonHandler.getInstance().onKeyUp(KeyEvent.KEYCODE_BACK, up));
		drainGlThread();
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences:
		// "a X b X" split on "X" gives 3 pieces, meaning 2 calls.
		assertEquals(2, engine.toString().split("engine: BackButtonHandler.nativeKeyEvent", -1).length - 1);
	}

	@Test
	public void splashScreenStatusReachesTheEngineUnlessVetoed()
	{
		assertTrue(SplashScreen.setStatusInt(1));
		assertEquals(SplashScreen.Status.Visible, SplashScreen.getStatus());
		// The veto returns false only for Hidden, so setStatus(Hidden) is refused and the status
		// stays Visible. Only the first change, from setStatusInt(1), is expected to reach the
		// engine.
		SplashScreen.setSplashScreenControl(status -> status != SplashScreen.Status.Hidden);
		assertFalse(SplashScreen.setStatus(SplashScreen.Status.Hidden));
		SplashScreen.setSplashScreenControl(null);
		assertEquals(SplashScreen.Status.Visible, SplashScreen.getStatus());
		assertEquals(1, engine.toString().split("engine: SplashScreen.updateStatus", -1).length - 1);
		// Puts the status back to Auto after the engine count has been taken.
		SplashScreen.setStatus(SplashScreen.Status.Auto);
	}

	private static MotionEvent pointer(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0; the mouse source is set on the
		// next line.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		event.setSource(InputDevice.SOURCE_MOUSE);
		return event;
	}

	@Test
	public void pointerEventsReachInputManager() throws InterruptedException
	{
		// Both events must be reported as handled, and after the drain the engine must have seen a
		// mouse call and a scroll-wheel call.
		assertTrue(activity.onGenericMotionEvent(pointer(MotionEvent.ACTION_HOVER_MOVE, 10, 20)));
		assertTrue(activity.onGenericMotionEvent(pointer(MotionEvent.ACTION_SCROLL, 0, 0)));
		drainGlThread();
		String calls = engine.toString();
		assertTrue(calls, calls.contains("engine: InputManager.mouseEvent"));
		assertTrue(calls, calls.contains("engine: InputManager.scrollWheelEvent"));
	}

	@Test
	public void startShowsItsToastOnceOnTheNamedAttempt()
	{
		// The same packed string is passed three times, and the toast must appear only on the
		// second call and be shown once in total.
		String packed = "abc" + Base64.encodeToString("x;2;1;Welcome back".getBytes(), Base64.NO_WRAP);
		Application.Start(activity, packed);
		assertNull(ShadowToast.getLatestToast());
		Application.Start(activity, packed);
		assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
		Application.Start(activity, packed);
		assertEquals(1, shadowOf(activity.getApplication()).getShownToasts().size());
	}

	@Test
	public void coreUtilitiesAnswerFromTheDevice()
	{
		assertTrue(ForwardScoutUtility.hasApp(activity, activity.getPackageName()));
		assertFalse(ForwardScoutUtility.hasApp(activity, "no.such.app"));
		assertEquals("com.selvilia.da2", ForwardScoutUtility.getPackageName(activity));
		assertEquals("DA2", ForwardScoutUtility.getAppLabel(activity));
		// The report is built with null as its second argument and must begin with the resolution
		// line.
		String report = InfoHarvester.createFullReport(activity, null).toString();
		assertTrue(report, report.startsWith("Resolution: "));
		assertTrue(report, report.contains("SDK: 35"));
	}

	/** Runs the main looper until the condition holds, for up to five seconds. */
	static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Each round idles the looper and then sleeps 50 ms so other threads can progress. 100
		// rounds × 50 ms gives about five seconds, and the final assert fails the test if the
		// condition still does not hold.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void keyboardBarShowsSendsTextAndClosesButKeepsBlankText() throws InterruptedException
	{
		Keyboard keyboard = Keyboard.getInstance();
		keyboard.initShowInputBar(true);
		keyboard.initCloseOnConfirm(true);
		// Cancel-on-empty makes the first confirm, with blank text, cancel instead of closing, so
		// the bar stays visible.
		keyboard.initCancelOnEmptyTextAction(true);
		View ok = MCViewManager.getMainLayout().findViewById(R.id.text_ok_button);
		assertTrue(keyboard.show());
		idleUntil(() -> ok.isShown());

		// The timer that showed the bar has ended its thread.
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Timer-")));
		ok.performClick();
		drainGlThread();
		assertTrue(keyboard.isVisible());
		// The callback name followed by a space and an end of line is the cancel logged with empty
		// text.
		assertTrue(engine.toString().contains("engine: Keyboard.TextCanceledCallback \n"));

		((EditText) MCViewManager.getMainLayout().findViewById(R.id.edit_text)).setText("hello");
		// With "hello" entered, confirming must report the updated and entered text and a height
		// change, and close-on-confirm must hide the bar.
		ok.performClick();
		drainGlThread();
		idleUntil(() -> !ok.isShown());
		assertFalse(keyboard.isVisible());
		String calls = engine.toString();
		assertTrue(calls, calls.contains("engine: Keyboard.TextUpdatedCallback hello"));
		assertTrue(calls, calls.contains("engine: Keyboard.TextEnteredCallback hello"));
		assertTrue(calls, calls.contains("engine: Keyboard.KeyboardHeightChangedCallback"));
	}

	/** The player that MediaPlayerWrapper holds under the id, as the device's media service sees it. */
	static ShadowMediaPlayer.State playerState(int id) throws Exception
	{
		// get(null) reads the static field as a map keyed by sound id, and the int id is boxed for
		// the lookup.
		java.lang.reflect.Field players = MediaPlayerWrapper.class.getDeclaredField("mediaPlayers");
		players.setAccessible(true);
		return shadowOf((android.media.MediaPlayer) ((java.util.Map<?, ?>) players.get(null)).get(id)).getState();
	}

	@Test
	public void soundFromTheAssetsPlaysPausesResumesAndStops() throws Exception
	{
		// Every source is reported as 100 ms long with a 0 ms preparation delay, so the duration
		// check expects 100, and a missing asset gives -1.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		assertEquals(100, AudioHelper.getSoundDuration(0, "sounds/beep.wav"));
		assertEquals(-1, AudioHelper.getSoundDuration(0, "sounds/missing.wav"));

		MediaPlayerWrapper.load(0, "sounds/missing.wav");
		// A failed load is reported at once with id -1; a successful one is reported only after
		// the looper idles, and its id is parsed from that output.
		assertTrue(engine.toString().contains("nativeOnSoundLoaded id=-1 success=false"));
		MediaPlayerWrapper.load(0, "sounds/beep.wav");
		shadowOf(Looper.getMainLooper()).idle();
		java.util.regex.Matcher loaded = java.util.regex.Pattern.compile("id=(\\d+) success=true").matcher(engine.toString());
		assertTrue(engine.toString(), loaded.find());
		int id = Integer.parseInt(loaded.group(1));

		MediaPlayerWrapper.setVolume(id, 0.5f, 0.5f);
		MediaPlayerWrapper.start(id);
		assertEquals(ShadowMediaPlayer.State.STARTED, playerState(id));
		MediaPlayerWrapper.pause(id);
		assertEquals(ShadowMediaPlayer.State.PAUSED, playerState(id));
		MediaPlayerWrapper.resume(id);
		assertEquals(ShadowMediaPlayer.State.STARTED, playerState(id));
		MediaPlayerWrapper.unload(id);

		Support.getDeviceSoundInfo();
		assertTrue(engine.toString().contains("engine: Support.nativeSetAudioDeviceInfo"));
	}

	private static ClearRenderer renderer(GLSurfaceViewProfile view) throws Exception
	{
		// Reads the view's private mRenderer field and casts it to ClearRenderer.
		java.lang.reflect.Field renderer = GLSurfaceViewProfile.class.getDeclaredField("mRenderer");
		renderer.setAccessible(true);
		return (ClearRenderer) renderer.get(view);
	}

	@Test
	public void touchesOnTheGameViewReachTheEngineOnTheNextFrame() throws Exception
	{
		// With the default renderer, the first child of the main layout is the GL view.
		GLSurfaceViewProfile view = (GLSurfaceViewProfile) MCViewManager.getMainLayout().getChildAt(0);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL })
		{
			assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0)));
		}
		// The four touches are only queued, so nothing reaches the engine before a frame is drawn.
		assertFalse(engine.toString().contains("MCInput"));
		renderer(view).onDrawFrame(null);
		// The view's own GL thread may be the one that takes the queued touches to the engine.
		idleUntil(() -> engine.toString().contains("engine: MCInput.nativeTouchesCancel"));
		String calls = engine.toString();
		for (String touch : new String[] { "Begin", "Move", "End", "Cancel" })
		{
			assertTrue(calls, calls.contains("engine: MCInput.nativeTouches" + touch));
		}
	}

	@Test
	public void renderersAreMadeByTypeAndTheirCallbacksReachTheEngine() throws Exception
	{
		assertEquals(GraphicsManager.RendererType.OpenGL, GraphicsManager.getRendererType());
		ClearRenderer renderer = renderer((GLSurfaceViewProfile) MCViewManager.getMainLayout().getChildAt(0));
		// The surface is created and sized 480×800, and hasStarted stays false until the first
		// onDrawFrame.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		assertFalse(renderer.hasStarted());
		renderer.onDrawFrame(null);
		assertTrue(renderer.hasStarted());
		String calls = engine.toString();
		for (String call : new String[] { "ClearRenderer.nativeInit", "ClearRenderer.nativeOnSurfaceChanged", "CocoJNI.Mrun", "ClearRenderer.nativeRender" })
		{
			assertTrue(calls, calls.contains("engine: " + call));
		}

		android.os.Bundle metaData = new android.os.Bundle();
		// This meta-data key selects the NoContext renderer for the second activity built below;
		// the bundle is cleared at the end of the test.
		metaData.putString("com.velsavio.windowmanager.RendererType", "NoContext");
		activity.getApplicationInfo().metaData = metaData;
		// The display's frames: one each 16 ms of the looper's clock.
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
		org.robolectric.android.controller.ActivityController<MainActivity> windowed = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(GraphicsManager.RendererType.NoContext, GraphicsManager.getRendererType());
		NativeWindowRenderer.NativeWindowView view = (NativeWindowRenderer.NativeWindowView) MCViewManager.getMainLayout().getChildAt(0);
		// Calling every callback on the fake surface holder stands in for the surface changing to
		// 480×800.
		for (android.view.SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceChanged(view.getHolder(), 0, 480, 800);
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Delivers the queued touch, then 50 ms of looper time lets the first choreographer frames
		// fire.
		NativeWindowRenderer.runQueuedEvents();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		calls = engine.toString();
		for (String call : new String[] { "nInit", "nStart", "nSetSurface", "nativeTouchesBegin", "onChoreographer" })
		{
			assertTrue(calls, calls.contains("engine: NativeWindowRenderer." + call));
		}
		// The engine hears each of ten frames once, and none while the game is paused.
		assertEquals(10, framesIn(10));
		// After pause, ten more 16 ms steps must bring no frame to the engine.
		windowed.pause();
		assertEquals(0, framesIn(10));
		metaData.clear();
	}

	private int framesIn(int count)
	{
		// Counts pieces before and after, so the difference is the number of new onChoreographer
		// calls. With the 16 ms frame delay, each step is expected to add one, so 10 steps give
		// 10.
		int before = engine.toString().split("onChoreographer", -1).length;
		for (int frame = 0; frame < count; frame++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
		}
		return engine.toString().split("onChoreographer", -1).length - before;
	}

	@Test
	public void accelerometerListensOnlyWhileEnabledResumedAndFocused()
	{
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
		// The accelerometer is added before a second activity is built, so that activity can find
		// it.
		shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		MCAccelerometer.setEnabled(true);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		// After resume without window focus, no listener may be registered; the focus change
		// brings it back, and disabling removes it again.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.windowFocusChanged(true);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		MCAccelerometer.setEnabled(false);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
