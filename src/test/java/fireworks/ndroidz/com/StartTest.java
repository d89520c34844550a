/*
 * Starts Main directly through Robolectric, as the launcher would, and checks the whole start. It
 * asserts full screen, music volume raised and later restored on stop, and the default selection
 * of types 0 to 3. It then checks the splash drawing before and after its fade, and the hand-over
 * to the game view.
 */
package fireworks.ndroidz.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;

import java.util.BitSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start, through Main as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@After
	public void endSurface() {
		Phone.end();
	}

	@Test
	public void splashFadesInThenMainViewOpensWithMusicRaisedAndFourTypesSelected() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		ActivityController<Main> app = Robolectric.buildActivity(Main.class).setup();
		Main main = app.get();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The music stream must be at least 90% of its maximum once the activity is set up.
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= 0.9 * max);
		BitSet defaults = new BitSet();
		defaults.set(0, 4);
		assertEquals(defaults, Main.getSelectedFW());

		View splash = main.findViewById(R.id.splashView);
		// No game view exists while the splash is showing.
		assertNull(main.findViewById(R.id.gameView));
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		splash.draw(new Canvas(screen));
		// The first draw shows the starting colour at the centre, before the fade.
		assertEquals(0xff102040, screen.getPixel(160, 235));
		// After 1.8 s the centre shows the splash image's own colour.
		Thread.sleep(1800);
		splash.draw(new Canvas(screen));
		assertEquals(Phone.colour(R.drawable.splash), screen.getPixel(160, 235));
		// awaitMain polls up to 100 times at 50 ms until the game view appears.
		Phone.awaitMain(main);
		assertNotNull(main.findViewById(R.id.gameView));

		// Stopping the activity puts back the volume read before the start.
		app.stop();
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
