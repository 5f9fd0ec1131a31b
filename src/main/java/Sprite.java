import javax.microedition.lcdui.Image;

/**
 *   Sprite.
 */
public class Sprite {

    /** Sprite images */
    Image image;
    /** Location */
    int x = 0;
    int y = 0;
    /** Whether sprite is visible (activated check points) */
    boolean visible = true;   
    
    public Sprite(Image strip) {
        image = strip;
    }

    public void setPosition (int xx, int yy) {
        x = xx;
        y = yy;
    }

    /**
     * Stage toggles this for checkpoint sprites; a new sprite starts visible at (0, 0).
     */
    public void setVisible(boolean v) {
        visible = v;
    }

    public boolean isVisible() {
        return visible;
    }

}
