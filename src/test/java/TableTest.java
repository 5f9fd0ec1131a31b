/*
 * Plays the table inside one game that is started once for the whole class. freshRound holds the
 * loop, resets the game and resumes before each test, so every test begins from a reset table.
 * Most tests use Phone.place to put a ball at a pixel with a speed, then resume the loop. They
 * then wait for the message, score, switch or tile that the play should produce. The waits poll
 * the game loop's fields from the test thread, and tests hold the loop before reading values that
 * the loop could change.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The table in play: the loop's pace, the shot, the flippers, the targets and the lights. */
public class TableTest {
    static SiegeCanvas game;
    static SiegeLevel board;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.startGame();
        game = Phone.game;
        board = Phone.board;
    }

    @Before
    public void freshRound() throws Exception {
        Phone.hold();
        // resetGame runs while the loop is held, so it never lands in the middle of a frame.
        game.resetGame();
        game.resume();
    }

    @Test
    public void gameLoopRunsAtTwentyFramesASecond() throws Exception {
        int first = game.frame;
        Thread.sleep(1000);
        int frames = game.frame - first;
        // The bounds of 5 to 40 around twenty tolerate timing jitter on a busy machine.
        assertTrue("frames in one second: " + frames, frames > 5 && frames < 40);
    }

    @Test
    public void shotClimbsTheRightLaneAndFiresTheCannons() throws Exception {
        // Key 5 launches the shot, which climbs the lane and reaches the cannons on its own.
        Phone.key(Canvas.KEY_NUM5);
        assertNotNull(game.shot);
        Phone.waitFor(() -> game.message.equals("Cannons fired"));
        assertEquals(1000, game.score);
        assertTrue(board.switches[4][0].isDestroyed());
    }

    @Test
    public void flippersKickABallInTheirHitBoxUpward() throws Exception {
        // key, flipper cell, a ball resting on that lowered flipper
        int[][] cases = { { '1', 0, 28, 138 }, { '3', 1, 51, 138 }, { '2', 0, 28, 138 }, { '2', 1, 51, 138 } };
        // Keys 1 and 3 each drive one flipper, and key 2 drives both, so key 2 is checked once for
        // each cell.
        for (int[] c : cases) {
            PhysicsBody ball = Phone.place(c[2], c[3], 0, 0);
            assertTrue(board.isInsideHitBox(board.hitBoxes[0][c[1]], ball.x, ball.y));
            Phone.press(c[0]);
            game.resume();
            // The ball must rise from pixel 138 to 134 or higher while the flipper cell shows
            // raised.
            Phone.waitFor(() -> board.cells[c[1]].isVisible() && ball.y >> 8 <= 134, 2000);
            Phone.release(c[0]);
            // The flipper is lowered again before the next case places its ball on it.
            Phone.waitFor(() -> !board.cells[c[1]].isVisible(), 2000);
        }
    }

    @Test
    public void kickerInsideTheTowerTrapLightsAPieceAndTheFifthDestroysIt() throws Exception {
        // The ball moves left into the tower trap at a vx of -1024.
        Phone.place(63, 40, -1024, 0);
        game.resume();
        Phone.waitFor(() -> board.switches[5][0].isDestroyed());
        Phone.hold();
        assertEquals(200, game.score);
        // The first hit lit piece 0 and pieces 1 to 3 are set by hand, so the next kick lights the
        // fifth piece.
        for (int i = 1; i < 4; i++)
            board.switches[5][i].setDestroyed(true);
        Phone.place(63, 40, -1024, 0);
        game.resume();
        Phone.waitFor(() -> game.message.equals("Tower destroyed"));
        Phone.hold();
        assertEquals(2, game.multiplier);
        // The first hit scores 200, the tower scores 2000, and the fifth kick scores 200 at the
        // new multiplier of 2, giving 400.
        assertEquals(200 + 2000 + 2 * 200, game.score);
        // Piece 4 is not left lit after the tower falls.
        assertFalse(board.switches[5][4].isDestroyed());
    }

    @Test
    public void gateOpensOnTheTriggerAboveAndScoresOnIt() throws Exception {
        // The gate tile starts in its alternate picture, the closed gate.
        assertTrue(board.tiles[4].showingAlt);
        // The ball falls from above onto the gate's trigger at a vy of 512.
        Phone.place(18, 35, 0, 512);
        game.resume();
        Phone.waitFor(() -> board.switches[0][0].isDestroyed());
        assertFalse(board.tiles[4].showingAlt);
        assertEquals("Gate destroyed", game.message);
        assertEquals(1350, game.score);
    }

    @Test
    public void catapultShootsTheBallAcrossTheMoat() throws Exception {
        Phone.place(5, 140, 0, 256);
        game.resume();
        Phone.waitFor(() -> game.message.equals("Catapult"));
        // The catapult scores 500, and crossing the moat adds 800 to reach 1300.
        assertEquals(500, game.score);
        assertTrue(board.switches[3][0].isDestroyed());
        Phone.waitFor(() -> game.message.equals("Moat crossed"));
        assertEquals(1300, game.score);
        // Crossing the moat opens tile 3 and lights switch [8][1].
        assertFalse(board.tiles[3].showingAlt);
        assertTrue(board.switches[8][1].isDestroyed());
    }

    @Test
    public void assaultTowerShootsTheBallRightAndItsLightFollowsTile3() throws Exception {
        // The ball starts at rest at pixel (12, 7), where the assault tower picks it up.
        Phone.place(12, 7, 0, 0);
        game.resume();
        Phone.waitFor(() -> game.message.equals("Assault tower"));
        assertFalse(board.tiles[3].showingAlt);
        assertTrue(board.switches[8][1].isDestroyed());
        // 200 frames later the path closes again, and its light goes out with it.
        Phone.place(40, 70, 0, 0);
        // Tile 3's switch time is moved back 201 frames, past its 200-frame open time. The ball is
        // kept at (40, 70), away from that path.
        board.tiles[3].switchedAt = game.frame - 201;
        game.resume();
        Phone.waitFor(() -> board.tiles[3].showingAlt, 2000);
        // This lets a frame run after the tile closes, so the light has been updated before it is
        // checked.
        Thread.sleep(100);
        assertFalse(board.switches[8][1].isDestroyed());
    }

    @Test
    public void aBallAtTheTopEdgeBouncesAsUnderAnyOtherWall() throws Exception {
        // Rows 0 and 1 are wall with the row above off the map; a closed gate's bar is the same
        // two rows of wall with open rows around it.
        PhysicsBody ball = Phone.place(40, 1, 0, -1024);
        // One move at the top edge records the velocity after the bounce. The next move does the
        // same under the gate's bar, and the two are compared within 40.
        board.move(ball);
        int vx = ball.vx, vy = ball.vy;
        ball = Phone.place(29, 44, 0, -1024);
        board.move(ball);
        assertEquals(ball.vx, vx, 40);
        assertEquals(ball.vy, vy, 40);
    }

    @Test
    public void theBounceTakesASlowBallAndOneSqueezedBetweenTwoWalls() throws Exception {
        PhysicsBody ball = Phone.place(40, 70, 10, 0);
        // limitSpeed raises a vx of 10 to at least 768.
        ball.limitSpeed(768);
        assertTrue(ball.vx >= 768);
        // Walls at columns 39 and 41 either side of the ball's centre: their normals cancel out.
        byte[] map = board.terrainBits.clone();
        // Walls are added in rows 68 to 72, at 20 bytes a row, either side of where the ball will
        // be.
        for (int y = 68; y <= 72; y++) {
            board.terrainBits[y * 20 + 9] |= 1 << 6;
            board.terrainBits[y * 20 + 10] |= 1 << 2;
        }
        ball = Phone.place(40, 70, 0, 512);
        try {
            // move reports the bounce even though the two walls' normals cancel out.
            assertTrue(board.move(ball));
        } finally {
            // The map is restored in finally, so a failure does not leave the added walls for the
            // tests that follow.
            System.arraycopy(map, 0, board.terrainBits, 0, map.length);
        }
    }
}
