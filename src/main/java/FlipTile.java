/**
 *   FlipTile. Used to toggle between two different views.
 **/
public class FlipTile {

    /** Upper-left X-location of the tile */
    int x;
    /** Upper-left Y-location of the tile */
    int y;
    /** Width of the tile */
    int width;
    /** Height of the tile */
    int height;
    /** Tiles to be flipped. frames[0] is the initial one shown, frames[1] the alternate. */
    byte[][] frames;
    /** Was the last tile drawn the alternate one? */
    boolean showingAlt;
    /** Amount of time to wait before the tile is flipped back */
    int duration = 10000000;
    /** Time the tile was switched (counter value that is) */
    int switchedAt = 10000000;
    /**
     *   Constructor with the default duration.
     */
    public FlipTile (int xLoc, int yLoc, int tileWidth, int tileHeight,
            byte[] tile1, byte[] tile2)
    {
        // The default 10000000 equals the initial switchedAt, so refreshTile waits until the frame
        // passes 20000000 before a first flip.
        this(xLoc, yLoc, tileWidth, tileHeight, tile1, tile2, 10000000);
    }
    /**
     *   Constructor.
     */
    public FlipTile (int xLoc, int yLoc, int tileWidth, int tileHeight,
            byte[] tile1, byte[] tile2, int tileDuration) {
        frames = new byte[2][];
        frames[0] = tile1;  frames[1] = tile2;
        showingAlt = false;
        x = xLoc; y = yLoc;
        width = tileWidth; height = tileHeight;
        duration = tileDuration;
    }
    /**
     *   Draw the alternate tile.
     */
    public void drawAlt(byte[] terrainBits) {
        // Without a time, switchedAt becomes 10000000, which holds off refreshTile's next flip.
        drawAlt(terrainBits, 10000000);
    }    
    /**
     *   Draw the alternate tile.
     *   @param time The time at which the tile is switched
     */
    public void drawAlt(byte[] terrainBits, int time) {
        for (int cy = y; cy < y + height; cy++) {
            for (int cx = x >> 2; cx < (x + width) >> 2; cx++) {
                // Rows are width >> 2 bytes in frames and 20 bytes in terrainBits; x and width are
                // taken in whole bytes of four pixels, as in extractTiles.
                terrainBits[cy * 20 + cx] = frames[1][(cy - y)*(width>>2) + (cx -(x>>2))];
            }
        }
        showingAlt = true;
        switchedAt = time;
    }
    /**
     *   Draw the main / regular tile.
     */
    public void drawMain(byte[] terrainBits) {
        drawMain(terrainBits, 10000000);
    }    
    /**
     *   Draw the main / regular tile.
     *   @param time The time at which the tile is switched
     */
    public void drawMain(byte[] terrainBits, int time) {
        for (int cy = y; cy < y + height; cy++) {
            for (int cx = x >> 2; cx < (x + width) >> 2; cx++) {
                terrainBits[cy * 20 + cx] = frames[0][(cy - y)*(width>>2) + (cx-(x>>2))];
            }
        }
        showingAlt = false;
        switchedAt = time;
    }

}
