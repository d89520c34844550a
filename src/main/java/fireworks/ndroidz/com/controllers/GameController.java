/*
 * Runs the fireworks scene on a SurfaceHolder. The thread started by onInit redraws roughly every
 * 66 ms. Each frame paints the background bitmap, the fireworks, an optional countdown to the next
 * New Year and, while paused, a prompt to save the scene as wallpaper. Touches add rockets or, in
 * wallpaper mode, open that prompt. The yes/no buttons and the wallpaper Handler end the pause.
 * onBackgroundChange must set a background before surfaceChanged or drawing, and onInit must build
 * the buttons before their positions are set. The pause, hideButtons and running flags are written
 * on the UI thread and read by the draw thread.
 */
package fireworks.ndroidz.com.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import fireworks.ndroidz.com.R;
import fireworks.ndroidz.com.objects.VButton;
import fireworks.ndroidz.com.view.GameView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class GameController implements Runnable {
	public final String tag = "fwlog";

	private Context context;
	private SurfaceHolder surfaceHolder;

	/**
	 * Updated on both down and up, so on an up event it holds the time of the matching press.
	 */
	private long lastPressed;

	private Paint gamePaint;
	private Paint wallpaperPaint;
	private boolean isAutoFire;
	private boolean isSound;
	private boolean isCountDownShow;
	private boolean wallpaperMode;

	private FireworksController fwController;
	private Random random = new Random();

	private String yearString;
	private long lastYearUpdate;
	/**
	 * Epoch millis of midnight on 1 January of next year in the default time zone; the countdown
	 * measures against it.
	 */
	private long newYearMillis;
	private boolean hideButtons;

	public GameController(GameView gameView, SurfaceHolder surfaceHolder, Context context) {

		this.context = context;
		this.surfaceHolder = surfaceHolder;

		Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/digits.ttf");

		gamePaint = new Paint();
		gamePaint.setAntiAlias(true);
		gamePaint.setColor(Color.WHITE);
		gamePaint.setStyle(Paint.Style.FILL);
		gamePaint.setTextSize(20);
		gamePaint.setTypeface(face);

		wallpaperPaint = new Paint();
		wallpaperPaint.setAntiAlias(true);
		wallpaperPaint.setColor(Color.WHITE);
		wallpaperPaint.setStyle(Paint.Style.FILL);
		wallpaperPaint.setTextSize(14);
		wallpaperPaint.setTypeface(face);

		fwController = new FireworksController(this);

		// midnight of January 1st of the next year
		GregorianCalendar newYearCalendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
		newYearCalendar.set(newYearCalendar.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0, 0);
		newYearMillis = newYearCalendar.getTimeInMillis();
		yearString = newYearRemaind();
	}

	public void onInit() throws Exception {
		// initLevel comes first because initScreen positions the buttons it creates; running is
		// set before the thread starts so its loop does not exit at once.
		initLevel();
		initScreen();
		this.running = true;
		new Thread(this).start();
	}

	public void onDestroy() {
		// The draw loop stops at its next check of running; the thread is not joined.
		running = false;
		fwController.onDestroy();
	}

	public Context getContext() {
		return context;
	}

	private Bitmap background;
	private int bgOffsetY;
	private boolean pause;

	private VButton yes;
	private VButton no;
	private Bitmap savedWallpaper;

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		bgOffsetY = height - background.getHeight();
		screenWidth = width;
		screenHeight = height;
		// Needs the background and the buttons to exist already.
		initScreen();
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			// in wallpaper mode a tap after a pause of 700 ms offers to save the scene as wallpaper
			if (wallpaperMode && !pause && (System.currentTimeMillis() - lastPressed) > 700) {
				try {
					pause = true;
					hideButtons = false;
					// Because ACTION_DOWN also stamps lastPressed, the 700 ms test measures how
					// long the finger was held; the snapshot holds the background and fireworks at
					// screen size, and draw() shows the prompt at once.
					savedWallpaper = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
					drawBackground(new Canvas(savedWallpaper));
					draw();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// All other up events, including taps while paused, launch a rocket at the touch
				// point.
				fwController.add((int) event.getX(), (int) event.getY());
			}
			lastPressed = System.currentTimeMillis();
		} else if (action == MotionEvent.ACTION_DOWN) {
			lastPressed = System.currentTimeMillis();
		}
		// While paused, both buttons see every event.
		if (pause) {
			yes.onTouch(event);
			no.onTouch(event);
		}
		return true;
	}

	public void onBackgroundChange(int resId) {
		background = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
	}

	private int screenWidth, screenHeight;

	private int yearX;

	private void initScreen() {
		// Centres the countdown: a 300 px string on a 480 px screen starts at x 90.
		yearX = (int) ((screenWidth - gamePaint.measureText(yearString)) / 2);
		// The two buttons sit side by side, centred, 10 px above the bottom: with 120 px buttons
		// on a 480 px screen, yes is at 120 and no at 240.
		yes.setX((screenWidth - yes.getWidth() * 2) / 2);
		no.setX(yes.getX() + yes.getWidth());
		yes.setY(screenHeight - yes.getHeight() - 10);
		no.setY(screenHeight - no.getHeight() - 10);
	}

	private void initLevel() throws Exception {
		yes = new VButton("yes");
		no = new VButton("no");

		Bitmap fon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.button_active)).getBitmap();

		yes.setLayer1(fon);
		no.setLayer1(fon);

		yes.setWidth(fon.getWidth());
		yes.setHeight(fon.getHeight() - 4);
		no.setWidth(fon.getWidth());
		no.setHeight(fon.getHeight() - 4);

		yes.setOnClickListener(new VButton.OnTouchListener() {

			@Override
			public void onPressed(VButton button) {
				// Setting the wallpaper goes through the Handler, and hideButtons swaps the prompt
				// for the wait text until it is done.
				setWall.sendEmptyMessage(0);
				hideButtons = true;

			}
		});

		no.setOnClickListener(new VButton.OnTouchListener() {

			@Override
			public void onPressed(VButton button) {
				pause = false;

			}
		});

	}

	private boolean running;

	private Canvas canvas = null;

	/**
	 * Runs on the thread that built the controller; the finally block ends the pause and restarts
	 * the hold timer even when setting the wallpaper fails.
	 */
	Handler setWall = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				context.setWallpaper(savedWallpaper);
				Toast.makeText(context, "Wallpaper is changed", 2000).show();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				pause = false;
				lastPressed = System.currentTimeMillis();
			}

		}
	};

	// draw and drawBackground are synchronized because the wallpaper snapshot in onTouchEvent also
	// runs them, on the UI thread.
	private synchronized void draw() {
		try {
			// If lockCanvas yields null, the drawing calls throw, the exception is printed, and
			// the null check in finally skips the post.
			canvas = surfaceHolder.lockCanvas();
			synchronized (surfaceHolder) {

				drawBackground(canvas);

				if (isCountDownShow) {
					canvas.drawText(yearString, yearX, 20, gamePaint);
				}
				if (pause) {
					if (savedWallpaper != null) {
						// While paused the frozen snapshot covers the live scene, so the prompt
						// sits over the image that would be saved.
						canvas.drawBitmap(savedWallpaper, 0, 0, null);
					}
					// The text baseline sits one text height plus 10 px above the buttons, and the
					// black band behind it spans two text lines.
					int y = (int) (yes.getY() - wallpaperPaint.getTextSize() - 10);
					wallpaperPaint.setColor(Color.BLACK);
					Rect r = new Rect(0, (int) (y - wallpaperPaint.getTextSize()), screenWidth, (int) (y + (wallpaperPaint.getTextSize() + 5)));
					canvas.drawRect(r, wallpaperPaint);
					wallpaperPaint.setColor(Color.WHITE);
					if (!hideButtons) {
						canvas.drawText(context.getString(R.string.wallpaper_answer),
								(canvas.getWidth() - wallpaperPaint.measureText(context
										.getString(R.string.wallpaper_answer))) / 2, y, wallpaperPaint);
						canvas.drawText(context.getString(R.string.wallpaper_answer2),
								(canvas.getWidth() - wallpaperPaint.measureText(context
										.getString(R.string.wallpaper_answer2))) / 2, y + wallpaperPaint.getTextSize(), wallpaperPaint);
						yes.onDraw(canvas);
						no.onDraw(canvas);
						// Each label is centred in its button both across and down.
						canvas.drawText(yes.getButtonName(), yes.getX() + (yes.getWidth() - wallpaperPaint.measureText(yes.getButtonName())) / 2, yes.getY()
								+ wallpaperPaint.getTextSize() + (yes.getHeight() - wallpaperPaint.getTextSize()) / 2, wallpaperPaint);
						canvas.drawText(no.getButtonName(), no.getX() + (no.getWidth() - wallpaperPaint.measureText(no.getButtonName())) / 2, no.getY() + wallpaperPaint.getTextSize()
								+ (yes.getHeight() - wallpaperPaint.getTextSize()) / 2, wallpaperPaint);
					} else {
						canvas.drawText(context.getString(R.string.wait), (canvas.getWidth() - wallpaperPaint.measureText(context.getString(R.string.wait))) / 2, y + 7, wallpaperPaint);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Synchronized like draw; the lock is reentrant, so draw can call it while already holding it.
	 */
	private synchronized void drawBackground(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(background, null, new Rect(0, 0, screenWidth, screenHeight), null);
		fwController.draw(canvas);
	}

	@Override
	public void run() {
		lastYearUpdate = System.currentTimeMillis();

		while (running) {
			draw();
			if (!pause) {
				// About one loop in seven fires a rocket, with x in [50, width−50) and y in [50,
				// height/3+50); this needs a screen wider than 100 px.
				if (isAutoFire && random.nextInt(7) == 0) {
					fwController.add(random.nextInt(screenWidth - 100) + 50, random.nextInt(screenHeight / 3) + 50);

				}
				// The countdown text is rebuilt once a second and stays frozen while paused.
				if ((System.currentTimeMillis() - lastYearUpdate) > 1000) {
					lastYearUpdate = System.currentTimeMillis();
					yearString = newYearRemaind();
				}
			}
			try {
				// The 66 ms sleep gives roughly 15 frames per second plus drawing time.
				Thread.sleep(66);
			} catch (InterruptedException e) {
			}
		}
	}

	public String newYearRemaind() {
		Date now = new Date();
		// Example: 90061 s gives 1501 min, 25 hours and 1 day, then the remainders give "01 day
		// 01 hour  01 min  01 sec".
		long sec = (newYearMillis - now.getTime()) / 1000;

		long min = sec / 60;
		long hours = min / 60;
		long days = hours / 24;
		sec = sec % 60;
		min = min % 60;
		hours = hours % 24;
		StringBuilder buf = new StringBuilder();
		if (days > 9) {
			buf.append(days);
		} else {
			buf.append("0").append(days);
		}

		// Only counts above 1 take the plural, so 0 reads "day" and "hour".
		if (days > 1) {
			buf.append(" days  ");
		} else {
			buf.append(" day  ");
		}

		if (hours > 9) {
			buf.append(hours);
		} else {
			buf.append("0").append(hours);
		}

		if (hours > 1) {
			buf.append(" hours  ");
		} else {
			buf.append(" hour  ");
		}

		if (min > 9) {
			buf.append(min);
		} else {
			buf.append("0").append(min);
		}
		buf.append(" min  ");

		if (sec > 9) {
			buf.append(sec);
		} else {
			buf.append("0").append(sec);
		}
		buf.append(" sec");

		return buf.toString();
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setAutoFire(boolean isAutoFire) {
		this.isAutoFire = isAutoFire;
	}

	public boolean isSound() {
		return isSound;
	}

	public void setSound(boolean sound) {
		// The pool is built before isSound turns true, so sound calls in the fireworks controller
		// always find one.
		fwController.setSound(sound);
		this.isSound = sound;
	}

	public boolean isAutoFire() {
		return isAutoFire;
	}

	public void setCountDownShow(boolean isCountDownShow) {
		this.isCountDownShow = isCountDownShow;
	}

	public boolean isCountDownShow() {
		return isCountDownShow;
	}

	public boolean isWallpaperMode() {
		return wallpaperMode;
	}

	public void setWallpaperMode(boolean wallpaperMode) {
		this.wallpaperMode = wallpaperMode;
	}

}
