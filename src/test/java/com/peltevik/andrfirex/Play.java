/*
 * Builds the activity under the same fakes the unit tests use, plus an already loaded shot sample,
 * then draws its content view repeatedly onto one bitmap. Each frame paints over the last, so only
 * the final picture is saved. No input is sent, so the sensors never report a tilt and no touches
 * arrive; only the game's own enemies and shots act.
 */
package com.peltevik.andrfirex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the game on Robolectric, its Android host here, doing only what a device would: an
 * accelerometer, media playback and loaded sound samples, then frames drawn one by one (system
 * property "frames", 400 by default). The last frame is written to target/screen.png.
 * Run with: mvn -q test -Dtest=Play
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Reports the shot sample as loaded, so that shots play their sound.
		shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.disparo, true);
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap screen = Bitmap.createBitmap((int) activity.xmax, (int) activity.ymax, Bitmap.Config.ARGB_8888);
		// Integer.getInteger falls back to 400 when the property is absent or not an integer. Zero
		// or a negative value draws nothing and leaves the image blank.
		for (int frames = Integer.getInteger("frames", 400); frames > 0; frames--)
			view.draw(new Canvas(screen));
		// Resolved against the working directory, which is the project root under Maven.
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Last frame: " + file);
	}
}
