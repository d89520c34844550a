package fireworks.ndroidz.com.objects;

/**
 * A rising rocket's point and its target; it rises 18 px a frame, so it passes the target rather
 * than landing on it.
 */
public class StartPoint {

    private int x;
    private int y;
    private int finalX;
    private int finalY;

    public StartPoint(int x, int y, int finalX, int finalY) {
        this.x = x;
        this.y = y;
        this.finalX = finalX;
        this.finalY = finalY;
    }

    /**
     * True once the point has reached or passed its target on the way up.
     */
    public boolean isEqualPoints() {
        return y <= finalY;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getFinalX() {
        return finalX;
    }

    public int getFinalY() {
        return finalY;
    }
}
