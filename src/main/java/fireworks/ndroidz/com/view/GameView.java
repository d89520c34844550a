/*
 * A SurfaceView that hands its surface lifecycle and touch input to a GameController it builds in
 * the constructor. Surface changes and destruction are forwarded directly. Surface creation calls
 * onInit, and any exception there is logged, shown in a Toast and printed, not rethrown.
 */
package fireworks.ndroidz.com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import fireworks.ndroidz.com.controllers.GameController;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {


    private SurfaceHolder surfaceHolder;
    private GameController gameController;

    public GameView(Context context, AttributeSet attrs) {
        super(context,attrs);
        surfaceHolder = getHolder();
        // Registering as the callback is what makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed run.
        surfaceHolder.addCallback(this);
        setFocusable(true);
        gameController = new GameController(this,surfaceHolder,context);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        gameController.surfaceChanged(holder,format,width,height);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            gameController.onInit();
        } catch (Exception e) {
            Log.i("sasa",e.toString());
            Toast.makeText(getContext(),e.toString(),10000).show();
            e.printStackTrace();
            e.fillInStackTrace();

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        gameController.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The controller's return value tells Android whether this view consumed the touch.
        return gameController.onTouchEvent(event);
    }

    public GameController getGameController() {
        return gameController;
    }
}
