/*
 * Replays a scripted session against Main. Each step is split into words and sent to the activity
 * or to Phone. After each step the looper is synced, and the layout on show and the latest toast
 * are printed. Once all steps have run, the surface is ended and its last frame is saved as a PNG.
 */
package fireworks.ndroidz.com;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric hosts the app and Phone plays the phone. Run as
 * mvn -q test -Dtest=Launch -Dsteps="tap 160 200, wait 1500"; steps are tap X Y, hold X Y (800 ms),
 * menu NAME, click NAME, back and wait MS. The last frame of the surface lands in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		Main main = Phone.start(true);
		print("start", main);
		Menu menu = null;
		// An absent property gives one empty string, and an entry such as "a,,b" gives an empty
		// middle step; both reach case "" and are skipped without a sync or print.
		for (String step : System.getProperty("steps", "").split(",")) {
			// Trimming first matters: splitting " tap 1 2" on whitespace would make the first word
			// empty.
			String[] word = step.trim().split("\\s+");
			switch (word[0]) {
			case "":
				continue;
			case "tap":
			case "hold":
				// A tap is held 0 ms and a hold 800 ms; a step missing a coordinate throws
				// ArrayIndexOutOfBoundsException.
				Phone.touch(main, Integer.parseInt(word[1]), Integer.parseInt(word[2]), word[0].equals("tap") ? 0 : 800);
				break;
			case "menu":
				// The menu is built once and reused, so a later menu step sees the titles that
				// earlier toggles left behind.
				if (menu == null) {
					menu = new MenuBuilder(main);
					main.onCreateOptionsMenu(menu);
				}
				// A false result means the menu is not offered (on the selection screen, for one),
				// and the item is not selected then.
				if (main.onPrepareOptionsMenu(menu)) {
					main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id(word[1])));
					main.onOptionsMenuClosed(menu);
				}
				break;
			case "click":
				// An unknown name throws NoSuchFieldException from id.
				main.findViewById(id(word[1])).performClick();
				break;
			case "back":
				// Both key down and key up are sent, as a real key press would send them.
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "wait":
				Phone.pause(Long.parseLong(word[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			// Syncing gives a newly shown game view its surface before the next step and runs what
			// the step posted.
			Phone.sync(main);
			print(step.trim(), main);
		}
		// This stops the controller's thread; the result is null if no game view ever got a
		// surface.
		Bitmap frame = Phone.end();
		if (frame != null) {
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: target/screen.png");
		}
	}

	private static int id(String name) throws ReflectiveOperationException {
		// The id is looked up by the field name in R.id, so names match the resource ids exactly.
		return R.id.class.getField(name).getInt(null);
	}

	private static void print(String step, Activity main) {
		// Checked in this order: finishing, then the selection screen (fw1), then the game view;
		// anything else counts as the splash.
		String layout = main.isFinishing() ? "finished" : main.findViewById(R.id.fw1) != null ? "select_fw"
				: main.findViewById(R.id.gameView) != null ? "main" : "splash";
		System.out.println(step + " | layout: " + layout + " | toast: " + ShadowToast.getTextOfLatestToast());
	}
}
