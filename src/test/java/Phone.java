import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, as the phone would, and works its keys and
 * menus. One MIDlet a test class: each class runs in a JVM of its own.
 */
class Phone {
    static final int SOFT_LEFT = -6, SELECT = -5;
    static PinballCanvas title;
    static SiegeCanvas game;
    static SiegeLevel board;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "target/siege.jad", "Start" });
        waitFor(() -> Start.canvas != null && state() == 2);
        title = (PinballCanvas) Start.canvas;
        game = (SiegeCanvas) get(title, "game");
        board = (SiegeLevel) game.board;
    }

    static int state() throws Exception {
        return (Integer) get(Start.canvas, "state");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Start.midlet).getDisplayAccess();
    }

    static Displayable current() {
        return Start.display.getCurrent();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    static void key(int key) throws Exception {
        press(key);
        Thread.sleep(100);
        release(key);
        Thread.sleep(50);
    }

    /** Picks the item of the shown menu whose label starts with item, with the select key. */
    static void choose(String item) throws Exception {
        List menu = (List) current();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).startsWith(item)) {
                menu.setSelectedIndex(i, true);
                press(SELECT);
                Thread.sleep(150);
                return;
            }
        throw new AssertionError("no " + item + " in the menu");
    }

    static void command(String label) throws Exception {
        Displayable d = current();
        for (Command c : new Command[] { title.okCommand, title.backCommand })
            if (c.getLabel().equals(label))
                display().commandAction(c, d);
        Thread.sleep(100);
    }

    /** From the title screen into a running game, with a key as a player starts one. */
    static void startGame() throws Exception {
        // A key that comes between two waits of the attract loop is not seen: press until one is.
        waitFor(() -> {
            key('0');
            return state() == 3;
        });
        waitFor(() -> current() == game && !game.gameOver);
        Thread.sleep(200);
    }

    /** Stops the game loop between frames, so the test can set the table. */
    static void hold() throws Exception {
        game.pause();
        Thread.sleep(150);
    }

    /** Holds the loop and puts a ball at pixel (x, y) with the given velocity. */
    static PhysicsBody place(int x, int y, int vx, int vy) throws Exception {
        hold();
        game.fireShot();
        PhysicsBody ball = game.shot;
        ball.x = x << 8;
        ball.y = y << 8;
        ball.vx = vx;
        ball.vy = vy;
        return ball;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor(done, 10000);
    }

    static void waitFor(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object call(Object o, String method) throws Exception {
        Method m = o.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
