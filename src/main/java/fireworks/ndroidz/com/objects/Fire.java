/*
 * Holds the data for one firework: the StartPoint it belongs to, a BitmapAnimation, an integer
 * state and a stream ID, each read and written through plain getters and setters. The constructor
 * stores only the point, so the other fields start at null or 0.
 */
package fireworks.ndroidz.com.objects;

import fireworks.ndroidz.com.animation.BitmapAnimation;
import fireworks.ndroidz.com.controllers.GameController;

public class Fire {

    public static final int STATE_POINT_ANIM = 0;
    public static final int STATE_FIRE_ANIM = 1;

    private int streamID;
    private BitmapAnimation anim;
    private StartPoint point;
    /**
     * Starts at 0, which equals STATE_POINT_ANIM.
     */
    private int state;


    public Fire(GameController controller,StartPoint point) {
        this.point = point;
    }

    public StartPoint getPoint() {
        return point;
    }

    public void setPoint(StartPoint point) {
        this.point = point;
    }

    public BitmapAnimation getAnim() {
        return anim;
    }

    public void setAnim(BitmapAnimation anim) {
        this.anim = anim;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStreamID() {
        return streamID;
    }

    public void setStreamID(int streamID) {
        this.streamID = streamID;
    }
}
