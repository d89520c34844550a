/*
 * Shows a bitmap centred on a solid background, fades it in, holds it, then tells a listener it
 * has finished. The first onDraw starts a worker thread (run) that steps an index through 30 ticks
 * of 80 ms, changing the paint alpha and posting to the inval Handler, which invalidates the view
 * on the thread that created it. After the last tick it posts to the finish Handler, which calls
 * the listener, so setOnSplashFinish must be called before then.
 */
package fireworks.ndroidz.com.animation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import fireworks.ndroidz.com.R;

public class SplashView extends View implements Runnable {

	private Bitmap splash;

	private OnSplashFinish onSplashFinish;
	private boolean running;
	private int index;

	private Paint splashPaint;
	private int bgColor = Color.BLACK;

	Handler inval = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SplashView.this.invalidate();
		}
	};

	Handler finish = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the Handler's thread and needs a listener to have been set.
			onSplashFinish.onFinish();

		}

	};

	public interface OnSplashFinish {
		void onFinish();
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SplashView);

		// The image must be a bitmap drawable; the background color is black by default.
		splash = ((BitmapDrawable) a.getDrawable(R.styleable.SplashView_image)).getBitmap();
		bgColor = a.getColor(R.styleable.SplashView_backgrColor, Color.BLACK);
		a.recycle();

		splashPaint = new Paint();
		// The image starts fully transparent, so only the background shows at first.
		splashPaint.setAlpha(0);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The running flag keeps repeated redraws from starting more than one fade thread.
		if (!running) {
			running = true;
			new Thread(this).start();
		}
		canvas.drawColor(bgColor);
		if (splash != null) {
			// Centring example: on a 480 px wide canvas a 200 px bitmap is drawn at left 140.
			canvas.drawBitmap(splash, (canvas.getWidth() - splash.getWidth()) / 2, (canvas.getHeight() - splash.getHeight()) / 2, splashPaint);
		}

	}

	@Override
	public void run() {
		while (index < 30) {

			// Ticks 0 to 4 (about 400 ms) stay at alpha 0, ticks 5 to 14 raise it by 25 per tick
			// from 0 to 225, tick 15 sets 255, and from then on it stays opaque until the loop
			// ends.
			if (index >= 5) {
				if (index < 15) {
					splashPaint.setAlpha((index - 5) * 25);
				} else if (index < 20) {
					splashPaint.setAlpha(255);
				}
			}

			inval.sendEmptyMessage(0);
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {

			}

			index++;
		}
		// Alpha returns to 0 before the finish message, so any later redraw shows only the
		// background.
		splashPaint.setAlpha(0);
		finish.sendEmptyMessage(0);
	}

	public void setOnSplashFinish(OnSplashFinish onSplashFinish) {
		this.onSplashFinish = onSplashFinish;
	}

}
