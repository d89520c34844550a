package fireworks.ndroidz.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import fireworks.ndroidz.com.controllers.GameController;
import fireworks.ndroidz.com.view.GameView;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test side: plays the phone's part for Main under Robolectric. As a shadow of SurfaceView it gives the
 * game view the surface that Robolectric lacks: its holder keeps the callbacks, hands out a Canvas over a
 * Bitmap, keeps the last posted frame and calls surfaceCreated/Changed/Destroyed as the phone's window
 * does. start() brings the app to its main view with a surface, for Launch and the tests alike.
 */
@Implements(SurfaceView.class)
public class Phone extends ShadowSurfaceView {
	private static Phone shown;
	private static View shownView;

	private final ReentrantLock lock = new ReentrantLock();
	private int width, height;
	private Bitmap back;
	/** the last posted frame */
	public volatile Bitmap frame;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			if (width == 0) {
				return null;
			}
			lock.lock();
			if (back == null) {
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(back);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			Bitmap posted = back;
			back = frame;
			frame = posted;
			lock.unlock();
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Starts Main as the launcher does; with splash, draws the splash as the screen would and waits for its hand-over. */
	public static Main start(boolean splash) throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		if (splash) {
			main.findViewById(R.id.splashView).draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
			awaitMain(main);
		} else {
			main.showMainView();
		}
		sync(main);
		return main;
	}

	/** Waits, as the screen does, until the splash hands over to the main view. */
	public static void awaitMain(Activity main) throws InterruptedException {
		for (int i = 0; i < 100 && main.findViewById(R.id.gameView) == null; i++) {
			pause(50);
		}
	}

	/** Gives a newly shown game view its surface and ends the old one's, as the phone's window does. */
	public static Phone sync(Activity main) {
		shadowOf(Looper.getMainLooper()).idle();
		View view = main.findViewById(R.id.gameView);
		if (view != shownView) {
			end();
			shownView = view;
			if (view != null) {
				shown = Shadow.extract(view);
				shown.width = view.getWidth();
				shown.height = view.getHeight();
				for (SurfaceHolder.Callback c : shown.holder.getCallbacks()) {
					c.surfaceCreated(shown.holder);
					c.surfaceChanged(shown.holder, PixelFormat.RGBA_8888, shown.width, shown.height);
				}
			}
		}
		return shown;
	}

	/** Ends the shown surface (GameController's thread runs until then) and gives its last frame. */
	public static Bitmap end() {
		Phone ended = shown;
		shown = null;
		shownView = null;
		if (ended == null) {
			return null;
		}
		Bitmap last = ended.frame;
		for (SurfaceHolder.Callback c : ended.holder.getCallbacks()) {
			c.surfaceDestroyed(ended.holder);
		}
		ended.lock.lock();
		ended.width = 0;
		ended.lock.unlock();
		return last;
	}

	/** The app's preferences, as Main stores them. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The game controller of the shown game view. */
	public static GameController controller(Activity main) {
		return ((GameView) main.findViewById(R.id.gameView)).getGameController();
	}

	/** A press on the shown game view, held for the given time. */
	public static void touch(Activity main, int x, int y, long hold) throws InterruptedException {
		View view = main.findViewById(R.id.gameView);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pause(hold);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass while the main looper runs what is posted to it. */
	public static void pause(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(Math.min(20, ms));
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to ms for a posted frame that passes the test. */
	public static boolean await(Predicate<Bitmap> test, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; pause(10)) {
			Bitmap f = shown.frame;
			if (f != null && test.test(f)) {
				return true;
			}
		}
		return false;
	}

	/** The colour at the centre of a drawable: a background's, or a firework type's in its first frame. */
	public static int colour(int drawable) {
		Bitmap b = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}
}
