import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 *   The Stage class is the base collision detection class. It
 *   handles updating the sprites, collision detection, etc.
 **/
public abstract class Stage {

    /** Width of the stage */
    int width;
    /** Height of the stage */
    int height;
    int offsetX;
    int offsetY;
    int cellCount;

    /** Indices of the switchable tiles, in two groups */
    int[][] cellGroups;

    /** Locations for the map tiles */
    int[][] cellPositions;

    /** Sprites of the switchable tiles */
    Sprite[] cells;

    /** Start position of the ball, in pixels */
    int startX;
    int startY;
    /** Canvas providing the frame counter */
    SiegeCanvas clock;
    /** Array of checkpoint balls */
    Cannonball[] checkpoints;

    /** Hit boxes of the switchable tiles: [shown, hidden][tile index][three triangle corners, then bounding rectangle][x / y, or x / y / width / height] */
    int[][][][] hitBoxes;

    /** Array of flip tiles */
    FlipTile[] tiles;
    /** BackBuffer array... */
    byte[] backBuffer = null;
    /** Background image */
    Image backdrop;
    /** Two-bit pixel map, four pixels per byte, packed backwards (lowest bits first) */
    byte[] terrainBits;

    /**
     *   Array of decompressed tiles. [tile index][whether the tile is on or off][tile data] */
    byte[][][] tileFrames;

    HitZone shootAgainLight;
    HitZone[][] switches;
    TargetSequence[] triggers;
    TargetSequence[] traps;

    Random random = new Random();


    /**
     *   Check the body's current position for collisions and respond to them.
     **/
    boolean move(PhysicsBody p) {
        return resolveMovement(p, false);
    }
    /**
     *   Check the body's current position for collisions. If recheck is set,
     *   a collision only restores the saved position; otherwise the body bounces off.
     */
    boolean resolveMovement(PhysicsBody body, boolean recheck) {
        int xBumpLocSum = 0;  //sum of x-components of the touched cells' normals
        int yBumpLocSum = 0;   //sum of y-components of the touched cells' normals
        int bumpLocCount = 0;  //number of bumped cells (where image data != 00)
        int interiorCount = 0;       //number of times interior of body is bumped
        // Positions shifted right by 8 give the map cell; a body at x = 2560 checks columns 8 to
        // 12.
        int cellX = (body.x >> 8) - 2;  //left column of the 5x5 area around the body
        int cellY = (body.y >> 8) - 2;  //top row of the 5x5 area around the body
        int pCount = 0;
        boolean ice = false; // was a pixel of value 3 touched?
        boolean kicker = false; // was a pixel of value 2 touched?

        
        for (int pY = 0; pY < 5; pY++) {
            if (pY + cellY >= height)
                break;
            // width >> 2 is the byte count of one map row, four pixels per byte.
            int mapStartIndex = (pY+cellY) * (width >> 2);
            byte byte4;
            try {
                // A row whose index falls outside terrainBits, such as one above the map, is
                // skipped whole, and its five cell masks with it.
                byte4 = terrainBits[mapStartIndex + (cellX >> 2)];   //4 pixels per byte
           } catch (ArrayIndexOutOfBoundsException e) {
                    pCount += 5;
                    continue;
           }

            for (int pX = 0; pX < 5; pX++) {
                // + binds before &, so the byte switch and the mask both use column cellX + pX.
                // Column 2 of a byte gives mask 0x30; the value stays in place, hence the 0xAA and
                // 0x55 tests instead of comparing with 2 or 3.
                try {
                    // Fetch the next byte when crossing a four-pixel boundary
                    if ((cellX + pX & 3) == 0 && pX > 0)
                        byte4 = terrainBits[mapStartIndex + ((cellX+pX) >> 2)];
    
                    //get the two bit value for the given pixel to check, left in place
                    // (keep in mind that the values get packed backwards)
                    int pixel = byte4 & ( 3 << (((cellX + pX ) & 3) << 1));
    
                    // High bit set: value 2 or 3, a special surface
                    if ((pixel & 0xAA) != 0)
                    {
                        // Low bit also set means value 3 (ice); otherwise value 2 (kicker).
                        if ((pixel & 0x55) != 0)
                            ice = true;
                        else
                            kicker = true;
                    }
    
                    // Check the vertex status
                    int curPoint = body.cellMasks[pCount];
                    // Ignored cells (-1) and empty pixels still advance pCount, which keeps it in
                    // step with the 5x5 position.
                    if (curPoint < 0 || (pixel == 0)) {
                        pCount++;
                        continue;
                    }
                    // Subtracting 256 undoes the offset stored in cellMasks, giving a signed
                    // normal component.
                    xBumpLocSum += (curPoint >> 16) - 256;
                    yBumpLocSum += (curPoint & 0xFFFF) - 256;
                    bumpLocCount++;
                    // cell on the centre cross, excluding its outer ends
                    if ((pX == 2 && pY > 0 && pY < 4) || (pY == 2 && pX > 0 && pX < 4)) {
                        interiorCount++;
                    }
                    pCount++;
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    // cells outside the map are skipped
                }
            }
        }
        
        // Contact only on the outer ring is not a collision; the centre cross must be touched.
        if (interiorCount == 0)
            return false;
        // The follow-up check after a bounce only steps back, so the recursion below goes one
        // level deep.
        if (recheck) {
        	body.restoreState();
            return true;
        }
        // bumpLocCount is at least interiorCount, which is non-zero here.
        int xNormal = xBumpLocSum / bumpLocCount;  //x-component of average normal vectors
        int yNormal = yBumpLocSum / bumpLocCount;  //y-component of average normal vectors
        // Project the velocity onto the average normal; normals from opposite sides can cancel
        // to none, and the projection onto none is 0.
        long scalar = (xNormal == 0 && yNormal == 0) ? 0 : -((long) ((xNormal*body.vx)+(yNormal*body.vy))<<16)/((xNormal*xNormal)+(yNormal*yNormal));
        // A negative scalar means the velocity already points along the normal, away from the
        // surface; nothing changes and no collision is reported.
        if (scalar<0)
            return false;
        // (ox, oy) is the velocity part into the surface, negated. Adding it once stops that
        // motion; the branches add 3.5 times (kicker), 1.25 times (ice) or 1.5 times, each plus a
        // random -16 to 16.
        int ox = (int)((scalar*xNormal)>>16);
        int oy = (int)((scalar*yNormal)>>16);
        if (kicker) {
        	// Traps are checked before the position is restored, at the contact point. limitSpeed
        	// raises the speed to at least 768 before clampSpeed caps it.
        	updateTraps(body);
        	body.restoreState();
            body.vx += (((ox<<3)-ox)>>1) + randomRange(-16, 17);
            body.vy += (((oy<<3)-oy)>>1) + randomRange(-16, 17);
            body.limitSpeed(768);
            body.clampSpeed();
            SoundPlayer.playEffect(6);
            Utils.vibrate(50);
        } else if (ice) {
        	body.restoreState();
        	body.vx += ((((ox<<2)+ox)>>2)) + randomRange(-16, 17);
        	body.vy += ((((oy<<2)+oy)>>2)) + randomRange(-16, 17);
        	body.clampSpeed();
        } else {
        	body.restoreState();
        	body.vx += (((ox<<1)+ox)>>1) + randomRange(-16, 17);
        	body.vy += (((oy<<1)+oy)>>1) + randomRange(-16, 17);
        	
            body.clampSpeed();
        }
        // The body takes one step with the new velocity; the recheck only reverts that step if it
        // lands inside terrain again.
        body.x += body.vx;
        body.y += body.vy;
        resolveMovement(body, true);
        return true;
    }

    /**
     *   Load a map cell (tile) into the memory array.
     */
    void stampCell(int cell, int variant) {
        // - binds before >>, so x is rounded down to a multiple of 4 before becoming a byte
        // column; rows are 20 bytes. x = 13, y = 7 gives byte 3 + 140 = 143.
        int lp = (cellPositions[cell][0] - (cellPositions[cell][0] & 3)  >> 2) + (cellPositions[cell][1] * 20);
        // A tile is 12 rows of 5 bytes (20 pixels); adding 15 after each row's 5 bytes moves to
        // the same column one map row down.
        for (int row = 0, in = 0; row < 12; row++) {
            for (int pixel = 0; pixel < 5; pixel++, lp++, in++) {
                terrainBits[lp] = tileFrames[cell][variant][in];
            }
            lp += 15;
        }
    }

    /**
     *   Shows or hides the two groups of switchable tiles, selected by the
     *   bits of direction, and moves the ball out of any tile it ends up inside.
     */
    void activateCells(int direction, PhysicsBody ball)
    {
        boolean launched = false;
        // Each block runs only when direction has no bits outside its mask: 5 allows 0, 1, 4, 5; 6
        // allows 0, 2, 4, 6; 9 allows 0, 1, 8, 9; 0xA allows 0, 2, 8, 10. Blocks run in order, so
        // a later hide overrides an earlier show.
        if ((direction&5) == direction) {
	        for (int c=0;c<cellGroups[0].length;c++) {
	        	int cell = cellGroups[0][c]; //tile of the first group
	            stampCell(cell, 1);
	            cells[cell].setVisible(true);

	            // Move the ball out above the tile and launch it
	            if (ball != null && isInsideHitBox(hitBoxes[0][cell], ball.x, ball.y)) {
	            	launched = true;
		            // The launch scales with the ball's place across the bounding width. Width
		            // 8192 and the ball 3072 right of the left edge give vy = (|vy|/4 - 2048) * 16
		            // / 32, so -1024 from rest.
		            ball.y = hitBoxes[0][cell][3][1] - 512;
		            ball.vy = (Math.abs(ball.vy >> 2) - 2048) * (ball.x - hitBoxes[0][cell][3][0] + 1024 >> 8)
		            		/ (hitBoxes[0][cell][3][2] >> 8);
		            ball.vx = ball.vx * ((hitBoxes[0][cell][3][2] << 2) - 2 * (ball.x - hitBoxes[0][cell][3][0] + 1024) >> 8)
		            		/ (hitBoxes[0][cell][3][2] >> 8);
		            
		             ball.clampSpeed();
		            // clampSpeed may shrink vy, so the launch is kept at least 256 upward.
		            if (ball.vy > -256)
		            	ball.vy = -256;
	            }
            }
            if (launched)
            	SoundPlayer.playEffect(7);
        }
        if ((direction&6) == direction) {
            for (int c=0;c<cellGroups[1].length;c++) {
                int cell = cellGroups[1][c];  //tile of the second group
                stampCell(cell, 1);
                cells[cell].setVisible(true);

                // Move the ball out above the tile and launch it
                if (ball != null && isInsideHitBox(hitBoxes[0][cell], ball.x, ball.y)) {
                	launched = true;
		            ball.y = hitBoxes[0][cell][3][1] - 512;
		            // The second group mirrors the first: the distance is measured from the right
		            // edge of the bounding rectangle.
		            ball.vy = (Math.abs(ball.vy >> 2) - 2048)
		            		* (-ball.x + hitBoxes[0][cell][3][0] + hitBoxes[0][cell][3][2] + 1024 >> 8)
		            		/ (hitBoxes[0][cell][3][2] >> 8);
		            ball.vx = ball.vx
		            		* ((hitBoxes[0][cell][3][2] << 2) - 2 * (-ball.x + hitBoxes[0][cell][3][0] + hitBoxes[0][cell][3][2] + 1024) >> 8)
		            		/ (hitBoxes[0][cell][3][2] >> 8);
		            
		            ball.clampSpeed();
		            if (ball.vy > -256)
		            	ball.vy = -256;
		         }
            }
            if (launched)
            	SoundPlayer.playEffect(7);
       }
        if ((direction&9) == direction) {
	        for (int c=0;c<cellGroups[0].length;c++) {
	            int cell = cellGroups[0][c]; //tile of the first group
	            stampCell(cell, 0);
	            cells[cell].setVisible(false);

	            // Push the ball out below the tile
	            if (ball != null && isInsideHitBox(hitBoxes[1][cell], ball.x, ball.y)) {
		            // The ball goes 1024 below the hidden tile's bounding rectangle, heading down
		            // at no less than 256.
		            ball.y = hitBoxes[1][cell][3][1] + hitBoxes[1][cell][3][3] + 1024;
		            ball.vy = Math.abs(ball.vy);
		            ball.vx = ball.vx << 1;
		             ball.clampSpeed();
		            if (ball.vy < 256)
		            	ball.vy = 256;
	            }
	        }
        }
        if ((direction&0xA) == direction) {
	        for (int c=0;c<cellGroups[1].length;c++) {
	            int cell = cellGroups[1][c];  //tile of the second group
	            stampCell(cell, 0);
	            cells[cell].setVisible(false);

	            // Push the ball out below the tile
	            if (ball != null && isInsideHitBox(hitBoxes[1][cell], ball.x, ball.y)) {
		            ball.y = hitBoxes[1][cell][3][1] + hitBoxes[1][cell][3][3] + 1024;
		            ball.vy = Math.abs(ball.vy);
		            ball.vx = ball.vx << 1;
		             ball.clampSpeed();
		            if (ball.vy < 256)
		            	ball.vy = 256;
	            }
	        }
       }
    }

    /**
     *   Updates the checkpoint balls and captures the body when it touches one.
     */
    boolean checkCheckpoints(PhysicsBody p) {
        int checkpointsLength = checkpoints.length;
        for (int m = 0; m < checkpointsLength; m++)
        {
            Cannonball cannon = checkpoints[m];
            
            // Within 10 frames of this checkpoint's last capture the method returns at once,
            // skipping later checkpoints and leaving captured set.
            if (cannon.lastCapture+10 > clock.frame)
                return true;
            if (cannon.sprite != null)
            {
                // The sprite is shown until 16 frames after a capture and hidden after that;
                // exactly at 16 neither branch runs.
                if (cannon.sprite.isVisible() == false && 
                        cannon.lastCapture+16 > clock.frame)
                {
                    cannon.sprite.setVisible(true);
                } else if (cannon.sprite.isVisible() == true
                        && cannon.lastCapture+16 < clock.frame) {
                    cannon.sprite.setVisible(false);                    
                }
            }
            // A capture needs the body not captured and over 14 frames since this checkpoint's last
            // one. The body is then put at the checkpoint's exit with its exit velocity.
            if (!p.captured && cannon.lastCapture+14 < clock.frame && cannon.contains(p.x, p.y)) {
                cannon.lastCapture = clock.frame;
                p.x = cannon.exitX;
                p.y = cannon.exitY;
                p.vx = cannon.exitVx;
                p.vy = cannon.exitVy;
                p.captured = true;
                trigger(cannon.triggerId, cannon.triggerArg);
                SoundPlayer.playEffect(2);
                return true;
            }
        }
        
        // captured is cleared only when no checkpoint returned early.
        p.captured = false;
        return false;
    }

    void updateTriggers(PhysicsBody p) {
        if (p != null)
        for (int i = 0; i < triggers.length; i++) {
            triggers[i].check(p, clock.frame);
        }
    }
    void updateTraps(PhysicsBody p) {
        for (int i = 0; i < traps.length; i++) {
            // Stops at the first trap whose check returns true, so at most one trap responds per
            // call.
            if (traps[i].check(p, clock.frame))
                    return;
        }
    }

    /**
     *   Called when a trigger, trap or checkpoint fires.
     **/
    public abstract void trigger(int id, int value);

    /**
     *   Resets the stage.
     */
    public abstract void reset();

    /** Reset all switches */
    void resetSwitches() {
        setSwitches(false);
    }
    /** Set the state of all switches */
    void setSwitches(boolean lit) {
        // Every switch gets setDestroyed(lit); resetSwitches passes false.
        for (int row=0; row<switches.length; row++) {
                for (int col=0; col<switches[row].length; col++) {
                    switches[row][col].setDestroyed(lit);
                }
        }
    }
    /**
     *   Obtain a map chunk (makes map subdivision possible)
     */
    byte[] extractTiles(int x, int y, int width, int height) {
        // Output rows are width >> 2 bytes, source rows 20 bytes, in the layout FlipTile frames
        // use. x and width count in whole bytes: x = 8, width = 16 copies bytes 2 to 5 of each
        // row.
        byte[] pixels = new byte[(width >> 2) * height];
        for (int cy = y; cy < y + height; cy++) {
            for (int cx = x >> 2; cx < (x + width) >> 2; cx++) {
                pixels[(cy - y) * (width >> 2) + (cx - (x >> 2))] = terrainBits[cy * 20 + cx];
            }
        }
        return pixels;
    }

    /**
     *   Flip a tile once its duration has elapsed.
     */
    boolean refreshTile(int index) {
        // Flipping through drawMain or drawAlt without a time sets switchedAt to 10000000, so the
        // tile does not flip again until the frame exceeds 10000000 plus duration.
        if (clock.frame > tiles[index].switchedAt + tiles[index].duration) {
            if (tiles[index].showingAlt) {
                tiles[index].drawMain(terrainBits);
            } else {
                tiles[index].drawAlt(terrainBits);
            }
            return true;
        }
        return false;
    }

    /**
     *   Updates the stage once a frame.
     */
    public abstract void update();

    public int randomRange(int min, int max) {
        // Masking the sign bit keeps % non-negative; the result lies in [min, max - 1], so
        // randomRange(-16, 17) gives -16 to 16. max must exceed min.
        return ((random.nextInt()&0x7FFFFFFF)%(max-min))+min;
    }
    /**
     *   Point Within Triangle. Used to check for triangular collisions.
     */
    public boolean isInsideHitBox(int[][] hitBox, int x, int y)
    {
        Rect rect = new Rect(hitBox[3][0], hitBox[3][1],
                hitBox[3][2], hitBox[3][3]);
        // The bounding rectangle rejects most points before the three edge tests.
        if (!rect.contains(x,y))
            return false;
        // The point must lie on the non-negative side of all three edges, so the corners must
        // follow the matching winding order; points on an edge count as inside.
        if (sideOf(hitBox[0][0], hitBox[0][1], hitBox[1][0], hitBox[1][1], x, y)
            && sideOf(hitBox[1][0], hitBox[1][1], hitBox[2][0], hitBox[2][1], x, y)
            && sideOf(hitBox[2][0], hitBox[2][1], hitBox[0][0], hitBox[0][1], x, y))
        {
            return true;
        }
        return false;
    }


    private boolean sideOf(int x1, int y1, int x2, int y2, int x3, int y3){
       // Sign of the cross product of (p3 - p1) and (p3 - p2).
       return((x3-x1)*(y3-y2)-(x3-x2)*(y3-y1)>=0);
    }

}
