/*
 * An on-screen button drawn on a Canvas from up to two bitmap layers, each offset from the
 * top-left corner. Touches passed to onTouch are hit-tested against the x, y, width and height
 * box. In button mode a press swaps in the pressed bitmaps and tells the listener, and a release
 * or a move out of the box restores the normal bitmaps.
 */
package fireworks.ndroidz.com.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

public class VButton {


    private Bitmap layer1;
    private Bitmap layer2;

    /**
     * These are the bitmaps actually drawn. Each points at either the normal or the pressed layer,
     * and stays null until setLayer1 or setLayer2 is called.
     */
    private Bitmap layer1Draw;
    private Bitmap layer2Draw;

    private Bitmap layer1Pressed;
    private Bitmap layer2Pressed;

    private int x;
    private int y;
    private int width;
    private int height;
    private String buttonName;
    /**
     * True selects press-and-release handling in onTouch; false makes every event inside the box
     * call the listener.
     */
    private boolean button;
    private int layer1OffsetX;
    private int layer1OffsetY;
    private int layer2OffsetX;
    private int layer2OffsetY;


    /**
     * Uses a 100 by 20 box at the origin.
     */
    public VButton(String buttonName) {
        this(buttonName,0,0,100,20);
        this.button = true;
    }

    /***
     *
     * @param buttonName
     * @param x - left side
     * @param y - top side
     * @param width
     * @param height
     */
    public VButton(String buttonName, int x, int y, int width, int height) {

        this.buttonName = buttonName;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.button = true;
    }


    /**
     * Layer 2 is drawn after layer 1, so it appears on top; a null layer is skipped.
     */
    public void onDraw(Canvas canvas) {
        if(layer1Draw != null) {
            canvas.drawBitmap(layer1Draw,x+layer1OffsetX,y+layer1OffsetY,null);
        }
        if(layer2Draw != null) {
            canvas.drawBitmap(layer2Draw,x+layer2OffsetX,y+layer2OffsetY,null);
        }
    }

    public void onTouch(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        int eventAction = e.getAction();

        if(button) {
            // Rect.contains treats right and bottom as exclusive, so a box at x 0 with width 100
            // accepts touches from 0 to 99.
            if(new Rect(this.x,this.y,this.x+this.width,this.y+this.height).contains(x,y)) {
                if(eventAction == MotionEvent.ACTION_DOWN) {// при нажатии
                    onKeyDown();
                    if(listener != null) {
                        listener.onPressed(this);
                    }
                } else if(eventAction == MotionEvent.ACTION_MOVE){

                }  else {
                    // Any other action inside the box, such as ACTION_UP or ACTION_CANCEL,
                    // restores the normal look.
                    onKeyUp();
                }
            } else if(eventAction != MotionEvent.ACTION_DOWN) {
                // A move or release outside the box also resets the look, so dragging off a
                // pressed button unpresses it without calling the listener.
                onKeyUp();
            }
        } else {

            // Without press tracking, the listener is called for down, move and up alike, so one
            // gesture inside the box can call it several times.
            if(listener != null) {
                if(new Rect(this.x,this.y,this.x+this.width,this.y+this.height).contains(x,y))
                    listener.onPressed(this);
            }

        }

    }



    public interface OnTouchListener {
        void onPressed(VButton button);
    }
    private OnTouchListener listener;


    /**
     * A layer is reset only if its normal bitmap exists. onKeyDown likewise swaps only the layers
     * that have a pressed bitmap, so a layer without one keeps its current look.
     */
    public void onKeyUp() {
        if(layer1 != null) {
            layer1Draw = layer1;
        }
        if(layer2 != null) {
            layer2Draw = layer2;
        }
    }
    public void onKeyDown() {
        if(layer1Pressed != null) {
            layer1Draw = layer1Pressed;
        }
        if(layer2Pressed != null) {
            layer2Draw = layer2Pressed;
        }
    }


    /**
     * Set width and height first. For a 480 by 800 display and a 100 by 20 box, x becomes 380 and
     * y becomes 780.
     */
    public void setXYRightBottomCorner(int displayW,int displayH) {
        this.x = displayW - width;
        this.y = displayH - height;
    }

    public void setOnClickListener(OnTouchListener listener) {
        this.listener = listener;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    /**
     * Also replaces the drawn bitmap, which drops any pressed look until the next key event.
     */
    public void setLayer1(Bitmap image) {
        this.layer1 = image;
        layer1Draw = layer1;
    }

    public void setLayer2(Bitmap layer2) {
        this.layer2 = layer2;
        layer2Draw = layer2;
    }

    public int getLayer1OffsetX() {
        return layer1OffsetX;
    }

    public void setLayer1OffsetX(int layer1OffsetX) {
        this.layer1OffsetX = layer1OffsetX;
    }

    public int getLayer1OffsetY() {
        return layer1OffsetY;
    }

    public void setLayer1OffsetY(int layer1OffsetY) {
        this.layer1OffsetY = layer1OffsetY;
    }

    public int getLayer2OffsetX() {
        return layer2OffsetX;
    }

    public void setLayer2OffsetX(int layer2OffsetX) {
        this.layer2OffsetX = layer2OffsetX;
    }

    public int getLayer2OffsetY() {
        return layer2OffsetY;
    }

    public void setLayer2OffsetY(int layer2OffsetY) {
        this.layer2OffsetY = layer2OffsetY;
    }

    public Bitmap getLayer1Pressed() {
        return layer1Pressed;
    }

    public void setLayer1Pressed(Bitmap layer1Pressed) {
        this.layer1Pressed = layer1Pressed;
    }

    public Bitmap getLayer2Pressed() {
        return layer2Pressed;
    }

    public void setLayer2Pressed(Bitmap layer2Pressed) {
        this.layer2Pressed = layer2Pressed;
    }

    public Bitmap getLayer1() {
        return layer1;
    }

    public Bitmap getLayer2() {
        return layer2;
    }

    public void setButton(boolean button) {
        this.button = button;
    }
}
