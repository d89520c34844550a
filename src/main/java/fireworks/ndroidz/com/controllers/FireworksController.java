/*
 * Manages fireworks rockets: each add creates a Fire that rises from the bottom of the screen,
 * drawn with the shared fireAnim, and bursts at its target. The burst uses a randomly chosen
 * animation from the user's selection. The Fire is removed once that burst reports finished. draw
 * is called once per frame by GameController and moves every rocket through those two states.
 * Sounds play through a SoundPool built in setSound(true), and every sound call is guarded by the
 * controller's sound flag. The fires list is a CopyOnWriteArrayList, so the touch thread can add
 * while draw iterates and removes.
 */
package fireworks.ndroidz.com.controllers;

import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;

import fireworks.ndroidz.com.Main;
import fireworks.ndroidz.com.R;
import fireworks.ndroidz.com.animation.BitmapAnimation;
import fireworks.ndroidz.com.objects.Fire;
import fireworks.ndroidz.com.objects.StartPoint;

import java.util.BitSet;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class FireworksController {
	/**
	 * One rocket animation shared by every Fire and repositioned before each draw, so all rising
	 * rockets show the same frame; each new controller replaces it.
	 */
	static BitmapAnimation fireAnim;
	private GameController gameController;
	private CopyOnWriteArrayList<AnimationDrawable> anims;
	private CopyOnWriteArrayList<Fire> fires;
	private Random random = new Random();
	private int lastRand;
	/**
	 * Index in anims of the anim4 burst, or -1 when it is not selected; bursts with this index
	 * play the multiple-blast sound.
	 */
	private int multiId = -1;

	public int soundUpID;
	public int soundBlowID;
	public int soundMultiID;

	private SoundPool pool;

	public FireworksController(GameController gameController) {
		this.gameController = gameController;
		anims = new CopyOnWriteArrayList<AnimationDrawable>();
		fires = new CopyOnWriteArrayList<Fire>();
		fireAnim = new BitmapAnimation((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.fire_anim));
		loadFW();
	}

	public void loadFW() {
		anims.clear();
		// Bit i of the selection enables animation i+1, and anims keeps bit order, so indexes
		// shift with the selection; with bits 1 and 3 set, anims is [anim2, anim4] and multiId is
		// 1.
		BitSet bitset = Main.getSelectedFW();
		multiId = -1;
		if (bitset.get(0)) {
			anims.add((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.anim1));
		}
		if (bitset.get(1)) {
			anims.add((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.anim2));
		}
		if (bitset.get(2)) {
			anims.add((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.anim3));
		}
		if (bitset.get(3)) {
			anims.add((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.anim4));
			multiId = anims.size() - 1;
		}

		if (bitset.get(4)) {
			anims.add((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.anim5));
		}
		if (bitset.get(5)) {
			anims.add((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.anim6));
		}
		if (bitset.get(6)) {
			anims.add((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.anim7));
		}
		if (bitset.get(7)) {
			anims.add((AnimationDrawable) gameController.getContext().getResources().getDrawable(R.anim.anim8));
		}

	}

	public void add(int finalX, int finalY) {
		// At most 10 fires are in flight at once; further adds are ignored.
		if (fires.size() < 10) {

			// The point runs straight up from the screen bottom at finalX to the target.
			Fire f = new Fire(gameController, new StartPoint(finalX, gameController.getScreenHeight(), finalX, finalY));
			if (gameController.isSound()) {
				// The stream ID is kept so the rising sound can be stopped when the rocket bursts.
				f.setStreamID(pool.play(soundUpID, 1, 1, 1, 0, 1f));
			}
			fires.add(f);
		}
	}

	private BitmapAnimation addFire(int finalX, int finalY) {
		int rand;
		// pick a different animation than the previous one when possible
		do {
			// nextInt needs a positive bound, so at least one animation must be selected.
			rand = random.nextInt(anims.size());
		} while (lastRand == rand && anims.size() > 1);
		lastRand = rand;
		AnimationDrawable animation = anims.get(lastRand);
		int w = animation.getIntrinsicWidth();
		int h = animation.getIntrinsicHeight();
		// Centres the burst on the target: a 200×200 animation at (300, 150) gets left 200, top
		// 50.
		int left = finalX - w / 2;
		int top = finalY - h / 2;
		BitmapAnimation bm = new BitmapAnimation(animation, left, top);
		// The id records the anims index so draw can compare it with multiId.
		bm.setId(lastRand);
		return bm;
	}

	public void draw(Canvas canvas) {

		canvas.save();
		for (Fire fire : fires) {
			if (fire.getState() == Fire.STATE_POINT_ANIM) {
				// On reaching the target, the Fire swaps its point for a burst animation, stops
				// its rising sound and starts the blast sound, and draws the first burst frame in
				// the same pass.
				if (fire.getPoint().isEqualPoints()) {
					fire.setAnim(addFire(fire.getPoint().getFinalX(), fire.getPoint().getFinalY()));
					fire.setPoint(null);
					int streamID;
					if (gameController.isSound()) {
						pool.stop(fire.getStreamID());
						if (fire.getAnim().getId() == multiId) {
							streamID = pool.play(soundMultiID, 1, 1, 1, 0, 1f);
						} else {
							streamID = pool.play(soundBlowID, 1, 1, 1, 0, 1f);
						}
						fire.setStreamID(streamID);
					}
					fire.setState(Fire.STATE_FIRE_ANIM);
					fire.getAnim().draw(canvas);
				} else {
					// Rockets rise 18 px per draw call.
					fire.getPoint().setY(fire.getPoint().getY() - 18);
					fireAnim.setX(fire.getPoint().getX());
					fireAnim.setY(fire.getPoint().getY());
					fireAnim.draw(canvas);
				}
			} else if (fire.getState() == Fire.STATE_FIRE_ANIM) {
				fire.getAnim().draw(canvas);
				if (fire.getAnim().isFinish()) {
					if (gameController.isSound()) {
						pool.stop(fire.getStreamID());
					}
					// Removing inside the loop works because the CopyOnWriteArrayList iterator
					// walks a snapshot.
					fires.remove(fire);
				}
			}
		}

		canvas.restore();
	}

	public void onDestroy() {
		fireAnim.stop();
		for (Fire f : fires) {
			if (gameController.isSound()) {
				pool.stop(f.getStreamID());
			}
		}
		fires.clear();

	}

	public void setSound(boolean sound) {
		if (sound) {
			if (pool != null) {
				pool.release();
			}
			// Each enable releases any previous pool and reloads the three sounds into a new one
			// with up to 20 streams; disabling keeps the current pool.
			pool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
			soundUpID = pool.load(gameController.getContext(), R.raw.up, 1);
			soundBlowID = pool.load(gameController.getContext(), R.raw.blow, 1);
			soundMultiID = pool.load(gameController.getContext(), R.raw.multiple, 1);
		}

	}

}
