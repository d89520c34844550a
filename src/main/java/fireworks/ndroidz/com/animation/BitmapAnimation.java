/*
 * Plays an AnimationDrawable by hand onto a Canvas, stepping frames by wall-clock time instead of
 * the drawable's own scheduling. Each draw call starts playback on first use, advances the frame
 * index at most once if the current frame's duration has passed, then draws that frame's bitmap.
 * Looping animations wrap to frame 0, while one-shot ones stay on the last frame and report
 * isFinish. Every frame is expected to be a BitmapDrawable.
 */
package fireworks.ndroidz.com.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

public class BitmapAnimation {
	private int currentId;
	private AnimationDrawable anim;
	private long lastFrameTime;
	private boolean finish;
	private int numOfFrames;
	private int x, y;
	private boolean started;
	private int id;

	public BitmapAnimation(AnimationDrawable animation) {
		this(animation, 0, 0);
	}

	public BitmapAnimation(AnimationDrawable animation, int x, int y) {
		this.anim = animation;
		this.x = x;
		this.y = y;
		// The frame count is read once here, and start() only resets playback when it is above
		// zero.
		numOfFrames = anim.getNumberOfFrames();
	}

	/**
	 * Draws at the given position, ignoring the stored x and y.
	 */
	public void draw(Canvas canvas, int x, int y) {
		if (!started) {
			started = true;
			start();
		}
		// The frame advances before drawing, so each call moves forward by at most one frame
		// however much time has passed.
		nextFrame();

		Bitmap frame = getCurrentFrame();
		if (frame != null) {
			canvas.drawBitmap(frame, x, y, null);
		}
	}

	public void draw(Canvas canvas) {
		draw(canvas, x, y);
	}

	public Bitmap getCurrentFrame() {
		BitmapDrawable b = (BitmapDrawable) anim.getFrame(currentId);
		return b != null ? b.getBitmap() : null;
	}

	public void start() {
		if (numOfFrames > 0) {
			currentId = 0;
			finish = false;
			lastFrameTime = System.currentTimeMillis();
		}
	}

	public void reset() {
		currentId = 0;
	}

	private void nextFrame() {
		try {
			if (!finish) {
				long frameDuration = anim.getDuration(currentId);
				// Example: with a 100 ms frame and draws every 66 ms, the frame changes on the
				// second call, at about 132 ms.
				if ((System.currentTimeMillis() - lastFrameTime) >= frameDuration) {
					// On the last frame a looping animation wraps to 0; a one-shot sets finish and
					// keeps showing its last frame.
					if (currentId == numOfFrames - 1) {
						if (!anim.isOneShot()) {
							currentId = 0;
						} else {
							finish = true;
						}
					} else {
						currentId++;
					}
					// The timer restarts from now, not from when the frame was due, so late calls
					// lengthen each frame.
					lastFrameTime = System.currentTimeMillis();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		currentId = numOfFrames + 5;
		// the next draw starts the animation again from frame 0
		started = false;
	}

	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}

	public boolean isFinish() {
		return finish;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
