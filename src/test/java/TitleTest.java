/*
 * Works the title screen and its menus through Phone, as a player would, on one MIDlet started
 * once. backToTitle leaves any running game through its New game item, then waits for state 2 with
 * the title shown, so each test starts from the title. menu reads the title canvas's private List
 * fields by name. Options and the top ten are checked both on screen and in the record store. One
 * test also captures standard output to see whether the Sound class printed anything during play.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title screen and its menus, as a player works them. */
public class TitleTest {
    static PinballCanvas title;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        title = Phone.title;
    }

    /** Each test ends back on the title screen. */
    @After
    public void backToTitle() throws Exception {
        // State 3 is a running game, the state that Phone.startGame waits for.
        if (Phone.state() == 3) {
            Phone.key(Phone.SOFT_LEFT);
            Phone.choose("New game");
        }
        Phone.waitFor(() -> Phone.state() == 2 && Phone.current() == title);
    }

    static List menu(String name) throws Exception {
        return (List) Phone.get(title, name);
    }

    @Test
    public void softKeyOnTheTitleOpensTheMenu() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        List menu = (List) Phone.current();
        // Item 0 starts a game, and items 1 and 2 show each option with its current value.
        assertEquals("Start game", menu.getString(0));
        // with no saved options both are on
        assertEquals("Sound (on)", menu.getString(1));
        assertEquals("Vibra (on)", menu.getString(2));
        // Back returns to the title canvas.
        Phone.command("Back");
        assertSame(title, Phone.current());
    }

    @Test
    public void keyOnTheTitleStartsAGame() throws Exception {
        Phone.startGame();
        // A new game starts with three balls.
        assertEquals(3, Phone.game.ballsLeft);
    }

    @Test
    public void startGameInTheMenuStartsAGame() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Start game");
        Phone.waitFor(() -> Phone.state() == 3 && Phone.current() == Phone.game);
    }

    @Test
    public void softKeyInAGamePausesItBackResumesAndNewGameEndsIt() throws Exception {
        Phone.startGame();
        Phone.key(Phone.SOFT_LEFT);
        assertSame(menu("gameMenu"), Phone.current());
        assertEquals("New game", menu("gameMenu").getString(0));
        // Opening the menu suspends the game.
        assertTrue(Phone.game.suspended);
        Phone.command("Back");
        Phone.waitFor(() -> Phone.current() == Phone.game && !Phone.game.suspended);
        // A frame that advances shows the loop really resumed, not just that the screen came back.
        int frame = Phone.game.frame;
        Phone.waitFor(() -> Phone.game.frame > frame);
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("New game");
        Phone.waitFor(() -> Phone.state() == 2 && Phone.current() == title);
        // After a game ends, the title's current menu is titleMenu again rather than gameMenu.
        assertSame(menu("titleMenu"), Phone.get(title, "currentMenu"));
    }

    @Test
    public void soundAndVibraFlipOnBothMenusAndAreSaved() throws Exception {
        // Item 0 is Sound and item 1 is Vibra, shown at list indexes 1 and 2 on both menus.
        for (int item = 0; item < 2; item++) {
            String label = item == 0 ? "Sound" : "Vibra";
            Phone.key(Phone.SOFT_LEFT);
            Phone.choose(label);
            assertEquals(label + " (off)", menu("titleMenu").getString(item + 1));
            assertEquals(label + " (off)", menu("gameMenu").getString(item + 1));
            // The record holds Sound then Vibra. Turning Sound off gives {0, 1}, and then turning
            // Vibra off gives {0, 0}.
            assertArrayEquals(new byte[] { 0, (byte) (1 - item) }, Utils.readRecord("Options"));
            Phone.command("Back");
        }
        // read back as at the next start
        PinballCanvas.soundOn = PinballCanvas.vibraOn = true;
        // Both flags were set to true first, so reading false proves that loadOptions took them
        // from the record.
        Phone.call(title, "loadOptions");
        assertFalse(PinballCanvas.soundOn);
        assertFalse(PinballCanvas.vibraOn);

        // with Sound off a game plays nothing
        PrintStream out = System.out;
        // System.out is redirected, because that is where the Sound class prints each line it
        // plays, starting with "Sound:".
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        System.setOut(new PrintStream(played, true));
        try {
            Phone.startGame();
            Phone.key(Canvas.KEY_NUM5);
            Phone.waitFor(() -> Phone.game.message.equals("Cannons fired"));
        } finally {
            // The real output is restored even if the game fails to reach the cannons.
            System.setOut(out);
        }
        assertFalse(played.toString(), played.toString().contains("Sound:"));

        // The game menu stays shown after a pick, so Sound and Vibra are turned back on one after
        // the other.
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Sound");
        Phone.choose("Vibra");
        assertEquals("Sound (on)", menu("gameMenu").getString(1));
        assertEquals("Vibra (on)", menu("titleMenu").getString(2));
        // Both options are saved as on again, which leaves the defaults in place for later tests.
        assertArrayEquals(new byte[] { 1, 1 }, Utils.readRecord("Options"));
        Phone.command("Back");
    }

    @Test
    public void instructionsAndAboutShowTheirFormAndBackReturns() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Instructions");
        Form f = (Form) Phone.current();
        assertEquals("Instructions", f.getTitle());
        assertTrue(((StringItem) f.get(0)).getText().startsWith("You have three balls"));
        Phone.command("Back");
        assertSame(title, Phone.current());

        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("About");
        f = (Form) Phone.current();
        // The About text opens with the name and version line.
        assertTrue(((StringItem) f.get(0)).getText().startsWith("Siege 1.0.0\n"));
        Phone.command("Back");
        assertSame(title, Phone.current());
    }

    @Test
    public void topTenShowsTheTableAndResetRestoresTheDefaults() throws Exception {
        SiegeCanvas game = Phone.game;
        game.names[0] = "ACE";
        game.scores[0] = 99999;
        Phone.key(Phone.SOFT_LEFT);
        // Reset puts back the default table, with MrG on 50000 at the top and 2000 at the bottom.
        // Reloading afterwards shows the defaults were stored as well.
        Phone.choose("Reset top ten");
        assertEquals("MrG", game.names[0]);
        assertEquals(50000, game.scores[0]);
        assertEquals(2000, game.scores[9]);
        game.names[0] = "ACE";
        Phone.call(game, "loadScores");
        assertEquals("MrG", game.names[0]);

        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Top ten");
        // The top ten is drawn as the title's current image, so the test polls for it to change.
        Phone.waitFor(() -> Phone.get(title, "currentImage") == game.scoreboardImage);
    }
}
