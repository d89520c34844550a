/*
 * Tests what happens on the game surface, end to end. Taps and controller calls go in through
 * Phone, and results come from posted frame pixels, the SoundPool shadow, toasts, the wallpaper
 * shadow and private controller fields read by reflection. Which firework burst at a point is
 * found by matching a pixel against each type's first-frame colour. StartPoint, BitmapAnimation
 * and VButton are also checked directly, without a surface.
 */
package fireworks.ndroidz.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.MotionEvent;

import fireworks.ndroidz.com.animation.BitmapAnimation;
import fireworks.ndroidz.com.controllers.GameController;
import fireworks.ndroidz.com.objects.StartPoint;
import fireworks.ndroidz.com.objects.VButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What happens on the game surface, from Main through GameView and the controllers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceTest {
	/**
	 * Index i is type i, which is also the type's nibble position in the selection preference.
	 */
	private static final int[] TYPES = { R.drawable.fw_01, R.drawable.fw2_01, R.drawable.fw3_01, R.drawable.fw4_01,
			R.drawable.fw5_01, R.drawable.fw6_01, R.drawable.fw7_01, R.drawable.fw8_01 };
	/**
	 * Filled on first use, inside a running test, and reused after that.
	 */
	private static int[] typeColours;

	@After
	public void endSurface() {
		Phone.end();
	}

	/** The firework type (0-7) whose colour this is, or -1. */
	private static int type(int colour) {
		if (typeColours == null) {
			typeColours = Arrays.stream(TYPES).map(Phone::colour).toArray();
		}
		for (int i = 0; i < TYPES.length; i++) {
			// The first match wins, so if two types shared a centre colour the lower index would
			// be reported.
			if (typeColours[i] == colour) {
				return i;
			}
		}
		// -1 covers the background, trails and anything else.
		return -1;
	}

	private static void select(int bits) {
		// Committed before Phone.start, so Main reads this selection when it starts.
		Phone.prefs().edit().putInt(Main.PREFS_SELECTED_FW, bits).commit();
	}

	/** Taps at x, y and gives the type (0-7) that bursts there. */
	private static int burstAt(Main main, int x, int y) throws InterruptedException {
		Phone.touch(main, x, y, 0);
		int[] type = { -1 };
		// The predicate stores the matched type in a one-element array, since a lambda cannot
		// assign a local. Await gives up after 3 s.
		assertTrue(Phone.await(f -> (type[0] = type(f.getPixel(x, y))) >= 0, 3000));
		return type[0];
	}

	@Test
	public void tapSendsRocketUpFromBelowThatBurstsAtTheTapAndIsRemoved() throws Exception {
		Main main = Phone.start(false);
		int trail = Phone.colour(R.drawable.trail_01);
		Phone.touch(main, 160, 200, 0);
		// The trail shows first 10 px above the bottom edge, then at y 240 as the rocket rises.
		// Then a type colour appears at the tap, and the background returns once the burst is
		// removed.
		assertTrue(Phone.await(f -> f.getPixel(162, f.getHeight() - 10) == trail, 1000));
		assertTrue(Phone.await(f -> f.getPixel(162, 240) == trail, 2000));
		assertTrue(Phone.await(f -> type(f.getPixel(160, 200)) >= 0, 2000));
		int bg = Phone.colour(R.drawable.bg01);
		assertTrue(Phone.await(f -> f.getPixel(160, 200) == bg, 2000));
	}

	@Test
	public void aRocketStillShowsItsTrailAfterTheSurfaceIsRecreated() throws Exception {
		Main main = Phone.start(false);
		int trail = Phone.colour(R.drawable.trail_01);
		for (int i = 0; i < 2; i++) {
			Phone.touch(main, 160, 200, 0);
			assertTrue(Phone.await(f -> f.getPixel(162, 240) == trail, 2000));
			// Ending and syncing again recreates the surface, because end clears the shown view;
			// the second round must still draw a trail.
			Phone.end();
			Phone.pause(100);
			Phone.sync(main);
		}
	}

	@Test
	public void soundRisesAndBurstsWithTheMultipleBurstForTypeFourAndTheMenuTurnsItOff() throws Exception {
		// 0xf00f0000 sets the nibbles at bits 28 and 16, which select types 0 and 3.
		select(0xf00f0000);
		Main main = Phone.start(false);
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(
				ReflectionHelpers.getField(Phone.controller(main), "fwController"), "pool"));
		// Type 3 plays the up and multiple sounds instead of blow; the type 0 burst then plays
		// blow.
		assertEquals(3, burstAt(main, 100, 300));
		assertTrue(pool.wasResourcePlayed(R.raw.up));
		assertTrue(pool.wasResourcePlayed(R.raw.multiple));
		assertFalse(pool.wasResourcePlayed(R.raw.blow));
		assertEquals(0, burstAt(main, 220, 300));
		assertTrue(pool.wasResourcePlayed(R.raw.blow));

		shadowOf(main).clickMenuItem(R.id.sound);
		// The played list is cleared after sound is turned off, so any play from the next burst
		// would be counted.
		pool.clearPlayed();
		burstAt(main, 160, 300);
		assertTrue(pool.getResourcePlaybacks(R.raw.up).isEmpty());
		assertTrue(pool.getResourcePlaybacks(R.raw.blow).isEmpty() && pool.getResourcePlaybacks(R.raw.multiple).isEmpty());
	}

	@Test
	public void autoFireLaunchesIntoTheTopThirdWithNoTap() throws Exception {
		Main main = Phone.start(false);
		shadowOf(main).clickMenuItem(R.id.enable_auto);
		List<Integer> burstRows = new ArrayList<>();
		assertTrue(Phone.await(f -> {
			// Every fourth pixel in each direction is scanned, and each row that shows a type
			// colour is recorded, for up to 5 s.
			for (int y = 0; y < f.getHeight(); y += 4) {
				for (int x = 0; x < f.getWidth(); x += 4) {
					if (type(f.getPixel(x, y)) >= 0) {
						burstRows.add(y);
					}
				}
			}
			return !burstRows.isEmpty();
		}, 5000));
		int height = Phone.sync(main).frame.getHeight();
		for (int y : burstRows) {
			// Every burst row must lie above height / 3 + 50 + 32; a frame 480 high, for example,
			// gives 160 + 82 = 242.
			assertTrue(y < height / 3 + 50 + 32);
		}
	}

	@Test
	public void countdownToNewYearIsCentredAtTheTopAndRefreshedEachSecond() throws Exception {
		Main main = Phone.start(false);
		GameController game = Phone.controller(main);
		String text = game.newYearRemaind();
		// Days take two or three digits with "day" or "days"; the other fields are two digits;
		// fields are separated by two spaces.
		assertTrue(text, text.matches("\\d{2,3} days?  \\d\\d hours?  \\d\\d min  \\d\\d sec"));
		Calendar next = Calendar.getInstance();
		next.set(next.get(Calendar.YEAR) + 1, 0, 1, 0, 0, 0);
		String[] f = text.split("\\D+");
		// Splitting on non-digits gives days, hours, minutes and seconds, which are folded into a
		// count of seconds.
		long left = ((Long.parseLong(f[0]) * 24 + Long.parseLong(f[1])) * 60 + Long.parseLong(f[2])) * 60 + Long.parseLong(f[3]);
		// The count must be within 2 s of the time left until the next 1 January at midnight,
		// local time.
		assertTrue(Math.abs(left - (next.getTimeInMillis() - System.currentTimeMillis()) / 1000) <= 2);

		shadowOf(main).clickMenuItem(R.id.count);
		int[][] band = new int[2][];
		for (int i = 0; i < 2; i++) {
			int n = i;
			assertTrue(Phone.await(b -> {
				// The top 24 rows of each frame are copied; any white pixel there means the
				// countdown text is drawn.
				band[n] = new int[b.getWidth() * 24];
				b.getPixels(band[n], 0, b.getWidth(), 0, 0, b.getWidth(), 24);
				return Arrays.stream(band[n]).anyMatch(p -> p == Color.WHITE);
			}, 2000));
			// The 1.2 s gap makes the second sample cross a second boundary, so its text must
			// differ.
			Phone.pause(1200);
		}
		int width = band[0].length / 24, leftmost = width, rightmost = 0;
		for (int p = 0; p < band[0].length; p++) {
			if (band[0][p] == Color.WHITE) {
				// p % width gives the column of pixel p.
				leftmost = Math.min(leftmost, p % width);
				rightmost = Math.max(rightmost, p % width);
			}
		}
		// The left and right margins of the white text must agree within 4 px, which means the
		// text is centred.
		assertTrue(leftmost + " " + rightmost, Math.abs(leftmost - (width - 1 - rightmost)) <= 4);
		assertFalse(Arrays.equals(band[0], band[1]));
	}

	@Test
	public void countdownPadsWithZerosAndNamesDayAndHourInSingularAndPlural() throws Exception {
		GameController game = Phone.controller(Phone.start(false));
		// 90061 = 86400 + 3600 + 60 + 1, which is one of each unit.
		long[] seconds = { 90061, 2 * 86400 + 3 * 3600 + 4 * 60 + 5, 12 * 86400 + 13 * 3600 + 14 * 60 + 15 };
		String[] texts = { "01 day  01 hour  01 min  01 sec", "02 days  03 hours  04 min  05 sec",
				"12 days  13 hours  14 min  15 sec" };
		for (int i = 0; i < seconds.length; i++) {
			// The extra 500 ms keeps the time taken between this set and the read from lowering
			// the seconds shown.
			ReflectionHelpers.setField(game, "newYearMillis", System.currentTimeMillis() + seconds[i] * 1000 + 500);
			assertEquals(texts[i], game.newYearRemaind());
		}
	}

	@Test
	public void wallpaperModeAsksAfterALongPressAndYesSetsTheFrozenScene() throws Exception {
		Main main = Phone.start(false);
		shadowOf(main).clickMenuItem(R.id.wallpaper_mode);
		WallpaperManager wallpapers = WallpaperManager.getInstance(main);
		int bg = Phone.colour(R.drawable.bg01);
		int button = Phone.colour(R.drawable.button_active);
		int height = Phone.sync(main).frame.getHeight();

		// An 800 ms press shows the buttons (button colour at x 70) over a black band (at y height
		// - 60).
		Phone.touch(main, 160, 200, 800);
		assertTrue(Phone.await(f -> f.getPixel(70, height - 20) == button && f.getPixel(5, height - 60) == Color.BLACK, 2000));
		// Tapping x 210 on the button row declines: the band goes and no system wallpaper is set.
		Phone.touch(main, 210, height - 20, 0);
		assertTrue(Phone.await(f -> f.getPixel(5, height - 60) == bg, 2000));
		assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));

		Phone.touch(main, 160, 200, 800);
		assertTrue(Phone.await(f -> f.getPixel(70, height - 20) == button, 2000));
		// Tapping x 110 accepts: a toast appears and the wallpaper's corner shows the background
		// colour.
		Phone.touch(main, 110, height - 20, 0);
		assertEquals("Wallpaper is changed", ShadowToast.getTextOfLatestToast());
		assertEquals(bg, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(5, 5));
		assertTrue(Phone.await(f -> f.getPixel(5, height - 60) == bg, 2000));
	}

	@Test
	public void aRocketArrivesOnceItReachesOrPassesItsTarget() {
		StartPoint point = new StartPoint(10, 100, 10, 64);
		assertFalse(point.isEqualPoints());
		point.setY(64);
		assertTrue(point.isEqualPoints());
		// 46 is 64 minus one 18 px step; passing the target still counts as arrival.
		point.setY(46);
		assertTrue(point.isEqualPoints());
	}

	@Test
	public void atMostTenFireworksFlyAtOnce() throws Exception {
		Main main = Phone.start(false);
		for (int i = 0; i < 12; i++) {
			// Twelve ACTION_UP events go straight to the controller, but only ten fireworks are
			// kept in its private fires list.
			Phone.controller(main).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20 + 20 * i, 100, 0));
		}
		assertEquals(10, ((List<?>) ReflectionHelpers.getField(
				ReflectionHelpers.getField(Phone.controller(main), "fwController"), "fires")).size());
	}

	@Test
	public void noTypeBurstsTwiceInARowWhenMoreThanOneIsSelected() throws Exception {
		// 0x0ff00000 sets the nibbles at bits 24 and 20, which select types 1 and 2.
		select(0x0ff00000);
		Main main = Phone.start(false);
		int last = -1;
		for (int i = 0; i < 6; i++) {
			// Six taps run across the screen at y 360, from x 30 to x 290.
			int type = burstAt(main, 30 + 52 * i, 360);
			assertTrue(type == 1 || type == 2);
			assertTrue(type != last);
			last = type;
		}
	}

	@Test
	public void aOneShotAnimationStopsOnItsLastFrameWhileALoopingOneWraps() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AnimationDrawable burst = (AnimationDrawable) context.getResources().getDrawable(R.anim.anim1);
		AnimationDrawable trail = (AnimationDrawable) context.getResources().getDrawable(R.anim.fire_anim);
		BitmapAnimation once = new BitmapAnimation(burst);
		BitmapAnimation loop = new BitmapAnimation(trail);
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		// The loop draws six times, 170 ms apart. At the fourth draw the looping trail is back on
		// its first frame while the one-shot burst is still running. At the end the burst rests on
		// frame 3.
		for (int i = 0; i < 6; i++) {
			once.draw(canvas);
			loop.draw(canvas);
			if (i == 3) {
				assertFalse(once.isFinish());
				assertEquals(((BitmapDrawable) trail.getFrame(0)).getBitmap(), loop.getCurrentFrame());
			}
			Thread.sleep(170);
		}
		assertTrue(once.isFinish());
		assertFalse(loop.isFinish());
		assertEquals(((BitmapDrawable) burst.getFrame(3)).getBitmap(), once.getCurrentFrame());
	}

	@Test
	public void aButtonFiresOnceOnAPressInsideAndReleasesWhenLeft() {
		Bitmap normal = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		Bitmap pressed = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		normal.eraseColor(Color.BLUE);
		pressed.eraseColor(Color.RED);
		VButton button = new VButton("yes");
		button.setLayer1(normal);
		button.setLayer1Pressed(pressed);
		int[] presses = { 0 };
		button.setOnClickListener(b -> presses[0]++);
		Bitmap screen = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);

		// A press at x 150 lies outside the 100 px wide layer and does not count.
		button.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 10, 0));
		assertEquals(0, presses[0]);
		button.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		button.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 10, 0));
		// The press inside counts once, even after the finger moves within the button.
		assertEquals(1, presses[0]);
		button.onDraw(new Canvas(screen));
		// While pressed, the red pressed layer is drawn.
		assertEquals(Color.RED, screen.getPixel(50, 10));
		// Moving outside releases the button: the blue normal layer is drawn again and no further
		// click is counted.
		button.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 10, 0));
		button.onDraw(new Canvas(screen));
		assertEquals(Color.BLUE, screen.getPixel(50, 10));
		assertEquals(1, presses[0]);
	}
}
