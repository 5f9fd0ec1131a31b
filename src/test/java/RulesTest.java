/*
 * Tests single rules on the board and canvas of the MIDlet while it sits on the title, with no
 * game in play. at builds a body at a pixel position, shifted left by 8, which is the scale board
 * coordinates use. Several tests change shared state of the board or the canvas: the flip test
 * puts its tile back, and the input test leaves the queue processed.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, worked on the running MIDlet's own table between games. */
public class RulesTest {
    static SiegeCanvas game;
    static SiegeLevel board;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        game = Phone.game;
        board = Phone.board;
    }

    static PhysicsBody at(int x, int y) {
        // Shifting by 8 multiplies by 256, so pixel (4, 0) is x 1024 and lies in the second
        // target.
        return new PhysicsBody(x << 8, y << 8, board);
    }

    @Test
    public void targetSequenceFiresOnTheTargetsInOrderWithinItsWindow() {
        Rect[] targets = { new Rect(0, 0, 256, 256), new Rect(1024, 0, 256, 256) };
        // 99 and 0 are passed as given. The last argument acts as the window: hits 3 frames apart
        // fire, and hits 18 frames apart do not.
        TargetSequence seq = new TargetSequence(targets, board, 99, 0, 10);
        // Hitting the second target first starts nothing.
        assertFalse(seq.check(at(4, 0), 1));
        assertFalse(seq.check(at(0, 0), 2));
        assertTrue(seq.check(at(4, 0), 5));
        // the first target is too long ago
        assertFalse(seq.check(at(4, 0), 20));
        // x 512 is in neither target, so this hit counts for nothing.
        assertFalse(seq.check(at(2, 0), 21));
        // a sequence with no trigger never fires
        assertFalse(new TargetSequence(new Rect[] { targets[0] }, board).check(at(0, 0), 100));
    }

    @Test
    public void hitBoxIsTheTriangleWithinItsRectangle() {
        // Cell 0 of set 0 is the flipper that key '1' drives. Its resting ball at pixel (28, 138)
        // lies inside the triangle.
        int[][] left = board.hitBoxes[0][0];
        assertTrue(board.isInsideHitBox(left, 28 << 8, 138 << 8));
        // in the rectangle, above the triangle's top edge
        assertFalse(board.isInsideHitBox(left, 22 << 8, 135 << 8));
        // A point further right and lower is outside the hit box.
        assertFalse(board.isInsideHitBox(left, 40 << 8, 140 << 8));
    }

    @Test
    public void flipTileFlipsBackOnlyAfterItsDuration() {
        FlipTile tile = board.tiles[1];
        // Tile 1 was switched 400 frames ago. That age is not enough, but one frame more, at 401,
        // makes refreshTile flip the tile back and report true.
        tile.drawAlt(board.terrainBits, game.frame - 400);
        assertFalse(board.refreshTile(1));
        tile.switchedAt--;
        assertTrue(board.refreshTile(1));
        assertFalse(tile.showingAlt);
        // flipped without a time, it stays
        tile.drawAlt(board.terrainBits);
        assertFalse(board.refreshTile(1));
        assertTrue(tile.showingAlt);
        // The tile is put back so that later tests see the table as it was.
        tile.drawMain(board.terrainBits);
    }

    @Test
    public void inputQueueIsFirstInFirstOutAndDropsWhenFull() {
        // The two inputs are processed in the order they were queued, so the release comes last
        // and leftFire ends at 0.
        game.queueInput(SiegeCanvas.PRESS_BIT | SiegeCanvas.LEFT_BIT);
        game.queueInput(SiegeCanvas.RELEASE_BIT | SiegeCanvas.LEFT_BIT);
        game.processPending();
        assertEquals(0, game.leftFire);
        // Eight queued releases fill the queue, so the press after them is dropped and rightFire
        // stays 0.
        for (int i = 0; i < 8; i++)
            game.queueInput(SiegeCanvas.RELEASE_BIT | SiegeCanvas.RIGHT_BIT);
        game.queueInput(SiegeCanvas.PRESS_BIT | SiegeCanvas.RIGHT_BIT);
        game.processPending();
        assertEquals(0, game.rightFire);
    }

    @Test
    public void writeRecordKeepsOneRecordOverwritingIt() throws Exception {
        // The second write replaces the first, leaving one record that holds only the last bytes.
        Utils.writeRecord("rules", new byte[] { 1, 2 });
        Utils.writeRecord("rules", new byte[] { 3 });
        assertArrayEquals(new byte[] { 3 }, Utils.readRecord("rules"));
        RecordStore store = RecordStore.openRecordStore("rules", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
