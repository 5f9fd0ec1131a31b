/**
 *   Rect class, for convenience.
 */
public class Rect {

    /** X-coordinate */
    int x;
    /** Y-coordinate */
    int y;
    /** Width */
    int width;
    /** Height */
    int height;

    public Rect(int xc, int yc, int w, int h) {
        x = xc;   y = yc;
        width = w;   height = h;
    }

    /**
     *   Returns whether or not a point is inside the definition of
     *   a rectangle.
     */
    public boolean contains (int xc, int yc) {
        // Right and bottom edges are exclusive: Rect(0, 0, 4, 4) holds x and y from 0 to 3.
        if (xc >= x && yc >= y && xc < x + width && yc < y + height)
            return true;
        return false;
    }

}
