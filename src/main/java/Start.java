import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *   The Start class. The MIDlet instantiated by the system first.
 */
final public class Start extends MIDlet {

    /** Reference to the display object */
    protected static Display display;
    /** Reference to the main canvas */
    protected static Canvas canvas;
    /** Reference to the running MIDlet */
    protected static MIDlet midlet;

    /**
     *   Constructor. Instantiates the main canvas. Called by system.
     */
    public Start() {
        // Filled before the canvas is built, so these static references are already set while its
        // constructor runs.
        midlet = this;
        display = Display.getDisplay(this);
        try {
            canvas = new PinballCanvas(this);
        } catch (Exception e) {
            // Passed on, so the system reports that the MIDlet could not start.
            throw new RuntimeException(e.toString());
        }
    }

    // Inherited abstract methods
    public void startApp() {
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }

    /** Quit the game. */
    public void quit() {  
        // The system does not call destroyApp after notifyDestroyed, so it is called here first.
        destroyApp(false);
        this.notifyDestroyed();

    }
   
}
