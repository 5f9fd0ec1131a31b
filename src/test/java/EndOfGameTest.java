/*
 * Checks how lost balls are counted and what follows game over, by driving the running MIDlet
 * through Phone. loseBall fires a shot, then holds the loop and puts the ball low on the table so
 * that it drains. playToGameOver starts a game on its last ball with shoot-again spent and a
 * chosen score, so a single loss ends it. Both tests share one SiegeCanvas taken once from Phone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Losing balls, the end of a game and the top ten. */
public class EndOfGameTest {
    static SiegeCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        game = Phone.game;
    }

    /** Shoots and lets the ball fall out below the table. */
    static void loseBall() throws Exception {
        Phone.key(Canvas.KEY_NUM5);
        Phone.place(40, 151, 0, 256);
        // place left the loop held. Without resume the ball never moves and the wait below times
        // out.
        game.resume();
        // The shot is cleared once the ball is lost, which is what the wait polls for.
        Phone.waitFor(() -> game.shot == null);
    }

    static void playToGameOver(int score) throws Exception {
        Phone.startGame();
        // With one ball left and shoot-again already used, the next loss is the last one.
        game.ballsLeft = 1;
        game.shootAgainUsed = true;
        // The loop is held while the score is written, so no frame runs in between.
        Phone.hold();
        game.score = score;
        loseBall();
        assertEquals("Game over", game.message);
        // Any key leaves the game-over screen.
        Phone.key('0');
    }

    @Test
    public void lostBallsShootAgainOnceThenCostABallUntilTheGameIsOver() throws Exception {
        // The first loss is a free shoot-again and keeps 3 balls. After that each loss costs one
        // ball, 3 to 2 to 1, and the fourth loss ends the game.
        Phone.startGame();
        loseBall();
        assertEquals("Shoot again", game.message);
        assertEquals(3, game.ballsLeft);
        loseBall();
        assertEquals("Siege failed", game.message);
        assertEquals(2, game.ballsLeft);
        loseBall();
        assertEquals(1, game.ballsLeft);
        loseBall();
        assertEquals("Game over", game.message);
        assertTrue(game.gameOver);
        Phone.key('0');
        Phone.waitFor(() -> Phone.state() == 2);
    }

    @Test
    public void aScoreThatMakesTheTableIsNamedAndSavedAboveEqualScores() throws Exception {
        playToGameOver(15000);
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        TextBox name = (TextBox) Phone.current();
        name.setString("ACE");
        Phone.command("Ok");
        Phone.waitFor(() -> Phone.state() == 2 && Phone.current() == Phone.title);
        // The new 15000 goes in at index 4, above the equal 15000 that moves to index 5. The old
        // last entry drops off, so index 9 becomes 4000.
        assertEquals("ACE", game.names[4]);
        assertEquals("MrG", game.names[5]);
        assertEquals(15000, game.scores[5]);
        assertEquals(4000, game.scores[9]);
        // The name is blanked in memory and reloaded with the private loadScores. That shows the
        // entry was written to the record store.
        game.names[4] = "";
        Phone.call(game, "loadScores");
        assertEquals("ACE", game.names[4]);
        assertEquals(15000, game.scores[4]);

        // a score below all ten asks nothing
        playToGameOver(1999);
        // 1999 is below the lowest score, 4000, so no TextBox appears and the game goes straight
        // back to the title.
        Phone.waitFor(() -> Phone.state() == 2);
        assertSame(Phone.title, Phone.current());
        assertEquals(4000, game.scores[9]);
    }
}
