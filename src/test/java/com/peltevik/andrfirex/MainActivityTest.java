/*
 * Runs MainActivity's game under Robolectric in landscape, one step at a time, by drawing its
 * content view onto a new bitmap-backed canvas and reading back the texts, lines and pixels drawn.
 * Each test gets a new activity with a fake accelerometer and media info for its players. It then
 * sets activity and view fields directly, or through reflection for planes and shots, advances
 * frames and checks positions, statuses, counters and HUD text. Touches and tilts go through the
 * same entry points the system uses. Gameplay checks call play() first, because the banner runs
 * before play and ignores touches.
 */
package com.peltevik.andrfirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {
	private SensorManager sensors;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MainActivity.myview view;
	/**
	 * Replaced by every frame() call, so pixel and drawn-event checks only ever see the latest
	 * frame.
	 */
	private Bitmap screen;
	private Canvas canvas;

	@Before
	public void start() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the activity is built, so the activity finds an accelerometer to register
		// with when it starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Gives every media data source a 300 ms duration and no preparation delay, so the players
		// the activity creates can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The game view is the first child of the content frame.
		view = (MainActivity.myview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// No random enemies or enemy shots unless a test places them.
		view.msalida = 0;
		view.msalidabalas = 0;
	}

	/** One game step; returns the texts it drew. */
	private List<String> frame() {
		// A new canvas each frame keeps the shadow's text history limited to this frame's texts.
		screen = Bitmap.createBitmap((int) activity.xmax, (int) activity.ymax, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
		view.draw(canvas);
		List<String> texts = new ArrayList<>();
		// Only the legacy shadow records text, so under NATIVE graphics this list stays empty.
		if (shadowOf(canvas) instanceof ShadowLegacyCanvas)
			for (int i = 0; i < ((ShadowLegacyCanvas) shadowOf(canvas)).getTextHistoryCount(); i++)
				texts.add(((ShadowLegacyCanvas) shadowOf(canvas)).getDrawnTextEvent(i).text);
		return texts;
	}

	/** Ends the banner and runs the first frame of play. */
	private void play() {
		// With espera at 1 the first frame is the last banner frame, and the second is the first
		// frame of play, with the plane at its start position.
		activity.espera = 1;
		frame();
		frame();
	}

	private void touch(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Dispatched through the activity, with meta state 0, so the game's touch handling
		// receives it like a real ACTION_DOWN.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private void tilt(float... values) {
		// Reaches only registered listeners, so after a pause the activity no longer sees tilts.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
	}

	/** A field of a plane (GraphicObject) or a shot (mBalas). */
	private static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		// setAccessible lets fields that are not public be read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Puts a plane or a shot at rest at x, y. */
	private static void place(Object o, float x, float y) throws Exception {
		set(o, "status", 1);
		set(o, "x", x);
		set(o, "y", y);
		set(o, "vx", 0f);
		set(o, "vy", 0f);
	}

	private float x(int plane) throws Exception {
		return (Float) get(activity.graphic[plane], "x");
	}

	private float y(int plane) throws Exception {
		return (Float) get(activity.graphic[plane], "y");
	}

	private String hud(List<String> texts) {
		// The HUD is the last text drawn in a frame; an empty list, as under NATIVE graphics,
		// throws here.
		return texts.get(texts.size() - 1);
	}

	@Test
	public void startShowsTheBannerOverTheScrollingSkyThenPlay() throws Exception {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		List<String> texts = frame();
		assertEquals("Level: 1", texts.get(0));
		assertEquals("Tilt the device to steer the plane", texts.get(1));
		assertEquals("Touch the left or right half to fire...", texts.get(2));
		assertEquals("Touch BOMB to destroy every enemy", texts.get(3));
		// The regex accepts any run of spaces between the HUD fields.
		assertTrue(hud(texts).matches("Kills: 0 +Level: 1 +Lives: 3"));
		frame();
		assertEquals(9, view.mlinea);
		// Each banner frame draws four banner lines plus the HUD; once espera reaches zero only
		// the HUD line is left.
		while (activity.espera > 0)
			assertEquals(5, frame().size());
		assertEquals(1, frame().size());
		// The plane starts centred, two half-widths above the bottom edge.
		assertEquals(activity.xmax / 2, x(0), 0);
		assertEquals(activity.ymax - 2 * activity.avionw2, y(0), 0);
	}

	@Test
	public void tiltSteersThePlaneWhileTheActivityRuns() throws Exception {
		assertTrue(shadowOf(sensors).hasListener(activity));
		play();
		float x = x(0);
		tilt(0, 3, 0);
		frame();
		assertTrue(x(0) > x);
		// Pausing must unregister the sensor listener.
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void sensorAxesAreMappedForEachRotation() {
		// Pairs for rotations 0 to 3 with the reading (1, 2), each scaled by 1/30. For example,
		// rotation 1 swaps the axes, so acelx = 2/30 and acely = 1/30.
		float[][] expected = {{-1, 2}, {2, 1}, {1, -2}, {-2, -1}};
		for (int r = 0; r < 4; r++) {
			shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(r);
			tilt(1, 2, 0);
			assertEquals(expected[r][0] / 30, activity.acelx, 1e-6);
			assertEquals(expected[r][1] / 30, activity.acely, 1e-6);
		}
	}

	@Test
	public void planeIsKeptInsideTheScreen() throws Exception {
		play();
		// An acceleration this large pushes the plane to its limits within ten frames. The bottom
		// limit equals the start height, and the right limit leaves three half-widths.
		activity.acelx = 50;
		activity.acely = 50;
		for (int i = 0; i < 10; i++)
			frame();
		assertEquals(activity.xmax - 3 * activity.avionw2, x(0), 0);
		assertEquals(activity.ymax - 2 * activity.avionw2, y(0), 0);
		activity.acelx = -50;
		activity.acely = -50;
		for (int i = 0; i < 10; i++)
			frame();
		assertEquals(activity.avionw2, x(0), 0);
		assertEquals(activity.avionw2, y(0), 0);
	}

	@Test
	public void touchHalvesFireFromTheirGunsWithTheShotSoundOnceLoaded() throws Exception {
		play();
		// A left-half touch fires from the left gun, a third of a half-width left of the plane. No
		// sound plays until the SoundPool reports the sample loaded.
		touch(10, 100);
		assertEquals(1, get(activity.mbal[0], "status"));
		assertEquals(x(0) - activity.avionw2 / 3, (Float) get(activity.mbal[0], "x"), 0);
		assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.disparo));
		shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.disparo, true);
		touch(activity.xmax - 10, 100);
		assertEquals(x(0) + activity.avionw2 / 3, (Float) get(activity.mbal[1], "x"), 0);
		assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.disparo));
	}

	@Test
	public void atMost25PlayerShotsFly() throws Exception {
		play();
		// Player shots use mbal slots 0 to 24, so the 26th touch finds no free slot.
		for (int i = 0; i < 26; i++)
			touch(10, 100);
		int flying = 0;
		for (MainActivity.mBalas shot : activity.mbal)
			flying += (Integer) get(shot, "status");
		assertEquals(25, flying);
	}

	@Test
	public void touchesInTheFirstBannerDoNothingAndTheBombSpotFiresWhenNoBombShows() throws Exception {
		// Touches during the first banner must not fire.
		frame();
		touch(10, 100);
		assertEquals(0, get(activity.mbal[0], "status"));
		play();
		activity.bomba = 0;
		// With bomba at 0, a touch on the bomb button's spot counts as an ordinary right-half
		// shot.
		touch(activity.xmax - activity.wboton2, activity.ymax / 2);
		assertEquals(0, activity.bomba);
		assertEquals(x(0) + activity.avionw2 / 3, (Float) get(activity.mbal[0], "x"), 0);
	}

	@Test
	public void enemiesEnterAtTheTopTurnFromTheEdgesFlyDownAndLeave() throws Exception {
		play();
		// Nineteen calls fill enemy slots 1 to 19. Each enemy enters at -avionw2; one in the left
		// quarter never heads left, and one in the right quarter never heads right.
		for (int i = 1; i < 20; i++)
			view.salida();
		for (int i = 1; i < 20; i++) {
			Object enemy = activity.graphic[i];
			assertEquals(1, get(enemy, "status"));
			assertEquals(-activity.avionw2, y(i), 0);
			if (x(i) < activity.xmax / 4)
				assertTrue((Float) get(enemy, "vx") >= 0);
			if (x(i) > 3 * activity.xmax / 4)
				assertTrue((Float) get(enemy, "vx") <= 0);
		}
		frame();
		for (int i = 1; i < 20; i++)
			assertTrue(y(i) > -activity.avionw2);
		set(activity.graphic[1], "y", activity.ymax + 1);
		frame();
		assertEquals(0, get(activity.graphic[1], "status"));
	}

	@Test
	public void enemiesShootBySlot() throws Exception {
		play();
		place(activity.graphic[1], 100, 50);
		place(activity.graphic[12], 200, 50);
		place(activity.graphic[16], 300, 50);
		// With msalidabalas at 1, enemies fire on this frame. Slot 1 fires its right gun, 12 its
		// left gun and 16 both, filling mbal 25 to 28 in that order and leaving 29 free.
		view.msalidabalas = 1;
		frame();
		int gun = activity.avionw2 / 3;
		float[] shots = {100 + gun, 200 - gun, 300 + gun, 300 - gun};
		for (int i = 0; i < 4; i++)
			assertEquals(shots[i], (Float) get(activity.mbal[25 + i], "x"), 0);
		assertEquals(0, get(activity.mbal[29], "status"));
	}

	@Test
	public void playerShotDestroysAnEnemyWithExplosionSoundAndAKill() throws Exception {
		play();
		place(activity.graphic[1], 100, 100);
		place(activity.mbal[0], 100, 100);
		List<String> texts = frame();
		assertEquals(0, get(activity.graphic[1], "status"));
		assertEquals(0, get(activity.mbal[0], "status"));
		// mmt[1] is the player that must be playing after a hit.
		assertTrue(activity.mmt[1].mpFile.isPlaying());
		assertTrue(hud(texts).matches("Kills: 1 +Level: 1 +Lives: 3"));
		// After the hit, statfire counts down from 4 to 0, one step per frame.
		for (int fire = 4; fire > 0; fire--) {
			assertEquals(fire, get(activity.graphic[1], "statfire"));
			frame();
		}
		assertEquals(0, get(activity.graphic[1], "statfire"));
	}

	@Test
	public void shotsHitOnlyTheOtherSide() throws Exception {
		play();
		place(activity.graphic[1], 100, 100);
		// The player's own shot sits on the player and an enemy shot sits on the enemy, so neither
		// may hit.
		place(activity.mbal[0], x(0), y(0));
		place(activity.mbal[25], 100, 100);
		frame();
		assertEquals(1, get(activity.graphic[0], "status"));
		assertEquals(1, get(activity.graphic[1], "status"));
		assertEquals(0, view.caidos);
	}

	@Test
	public void everyTenKillsIsALevelAndTheFirstAndEveryOtherLevelUpAddsALife() throws Exception {
		play();
		// Lives start at 3. Levels 1 to 2 add one life (4), 2 to 3 adds none (4), and 3 to 4 adds
		// one (5). caidos is set one below each multiple of ten, so the single kill crosses it.
		int[] lives = {4, 4, 5};
		for (int level = 1; level <= 3; level++) {
			view.caidos = level * 10 - 1;
			place(activity.graphic[1], 100, 100);
			place(activity.mbal[0], 100, 100);
			List<String> texts = frame();
			assertEquals(lives[level - 1], view.mvidas);
			assertTrue(hud(texts).contains("Level: " + (level + 1)));
			// The level-up notice is the first text of the frame, drawn in pale green.
			assertEquals(Color.rgb(200, 255, 200), shadowOf(canvas).getDrawnTextEvent(0).paint.getColor());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bombFlashesWhiteAndItsKillsRaiseTheLevel() throws Exception {
		play();
		int sky = Color.red(screen.getPixel(5, 300));
		activity.bomba = 1;
		place(activity.graphic[1], 100, 100);
		place(activity.graphic[12], 200, 100);
		place(activity.graphic[16], 300, 100);
		// 8 kills plus the 3 bomb kills makes 11, which crosses ten. mnivel goes from 0 to 1, and
		// lives go from 3 to 4.
		view.caidos = 8;
		touch(activity.xmax - activity.wboton2, activity.ymax / 2);
		assertTrue(activity.mmt[2].mpFile.isPlaying());
		frame();
		int flash = Color.red(screen.getPixel(5, 300));
		assertTrue(flash > sky + 100);
		for (int i : new int[] {1, 12, 16})
			assertEquals(0, get(activity.graphic[i], "status"));
		assertEquals(11, view.caidos);
		assertEquals(1, view.mnivel);
		assertEquals(4, view.mvidas);
		for (int i = 0; i < 50; i++)
			frame();
		assertTrue(Color.red(screen.getPixel(5, 300)) < flash);
		// Once the bomb's countdown ends, its player in mmt[2] is released and cleared.
		while (activity.bomba > 0)
			frame();
		assertNull(activity.mmt[2].mpFile);
	}

	@Test
	public void shieldShowsAGreenLineAndStopsEnemyShotsUntilItEnds() throws Exception {
		play();
		view.escudo = 1;
		// ticsescudo at -2 keeps the shield up for this frame only. The second frame has no
		// shield, so the same enemy shot then hits.
		view.ticsescudo = -2;
		place(activity.mbal[25], x(0), y(0));
		frame();
		assertEquals(1, get(activity.graphic[0], "status"));
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		// The shield line is drawn 60 pixels above the plane.
		assertEquals(y(0) - 60, drawn.getDrawnLine(0).startY, 0);
		assertEquals(Color.GREEN, drawn.getDrawnLine(0).paint.getColor());
		frame();
		assertEquals(0, get(activity.graphic[0], "status"));
	}

	@Test
	public void lastLifeShotDownIsGameOverAndATouchAfterTheCountdownRestarts() throws Exception {
		play();
		view.mvidas = 1;
		view.caidos = 15;
		view.mnivel = 1;
		place(activity.mbal[25], x(0), y(0));
		List<String> texts = frame();
		assertEquals(0, get(activity.graphic[0], "status"));
		assertTrue(texts.contains("Shot down!"));
		assertTrue(texts.contains("Game over..."));
		// derrotado counts down the game-over screen. Touches only take effect once it reaches 1.
		while (activity.derrotado > 1)
			frame();
		// The first touch resets the counters but leaves the plane down; the second touch restarts
		// play.
		touch(10, 100);
		assertEquals(0, get(activity.graphic[0], "status"));
		assertTrue(frame().contains("Touch to play again"));
		assertEquals(0, view.caidos);
		assertEquals(0, view.mnivel);
		assertEquals(3, view.mvidas);
		touch(10, 100);
		assertEquals(1, get(activity.graphic[0], "status"));
		assertEquals("Level: 1", frame().get(0));
	}

	@Test
	public void shotDownWithLivesLeftKeepsTheScore() throws Exception {
		play();
		view.caidos = 5;
		place(activity.mbal[25], x(0), y(0));
		assertFalse(frame().contains("Game over..."));
		// Setting derrotado to 1 ends the shot-down pause on the next frame. With lives left, the
		// score stays and lives drop from 3 to 2.
		activity.derrotado = 1;
		frame();
		assertEquals(5, view.caidos);
		assertEquals(2, view.mvidas);
	}

	@Test
	public void backgroundFillsTheScreenAfterItWraps() {
		// mlinea is one step from wrapping and mticsfondo is 1, so the background scrolls on this
		// frame and wraps to hfondo - ymax.
		view.mlinea = 1 - (int) activity.ymax;
		view.mticsfondo = 1;
		frame();
		assertEquals(view.hfondo - (int) activity.ymax, view.mlinea);
		frame();
		assertEquals((int) activity.ymax, view.mdstfondo.bottom);
	}
}
