/**
 *   PhysicsBody class, for rounded objects (or objects treated as such).
 */
public class PhysicsBody {

    /** One pixel in fixed-point units (1 << SHIFT). */
    public static final int UNIT = 2048;
    /** Fixed-point shift of UNIT. */
    static final int SHIFT = 11;
    /** Center of circle (x) */
    public int x;
    /** Center of circle (y)*/
    public int y;
    /** X-velocity */
    public int vx;
    /** Y-velocity */
    public int vy;
    /** Stage the body moves on */
    Stage stage;
    /**
     *   Collision normals of the 5x5 cells around the centre, stored as
     *   (nx + 256) << 16 | (ny + 256); -1 marks cells that are ignored.
     */
    int[] cellMasks = {
        -1, 24248804, 16777728, 9306596, -1,
        31719794, 28639669, 16777728, 4915637, 1835378,
        33554688, 33554688, 256, 256, 256,
        31719566, 28639307, 16777216, 4915275, 1835150,
        -1, 24248348, 16777216, 9306140, -1
    };
    /** Saved x for location */
    int savedX;
    /** Saved y for location */
    int savedY;
    /** Whether held by a checkpoint */
    boolean captured;

    /**
     *   Constructor.
     */
    public PhysicsBody(int xx, int yy, Stage s) {
        x = xx;
        y = yy;
        savedX = xx;
        savedY = yy;
        stage = s;
        vx = 0;
        // Starts moving up at UNIT; the saved position equals the start, so an early restore stays
        // put.
        vy = (0 - UNIT);
        captured = false;
    }

    /**
     *   Save the state.
     */
    void saveState() {
        savedX = x;
        savedY = y;
    }
    /**
     *   Restore the state.
     */
    void restoreState() {
        x = savedX;
        y = savedY;
    }

    /**
     *   Move by the current velocity.
     */
    boolean moveByVelocity() {
        return moveInSteps(vx, vy);
    }
    /**
     * Move by Dx, Dy in one step and resolve collisions.
     */
    boolean move(int Dx, int Dy) {
        saveState();
        x += Dx;
        y += Dy;
        return stage.move(this);
    }
    /**
     *   Move by Dx, Dy in several steps, checking for collisions after each.
     */
    boolean moveInSteps(int Dx, int Dy) {
        // Saved once for the whole move, so a collision in any step restores the position from
        // before the move.
        saveState();
        // Steps grow with the larger component: one step below 512, three for 1024. Each step
        // checks triggers and collisions and stops at the first collision.
        int steps = (Math.max(Math.max(-Dx, Dx), Math.max(-Dy, Dy)) >> (SHIFT - 2)) + 1;
        for (int stepPhase = 0; stepPhase < steps; stepPhase++) {
            x += (Dx >> (steps - 1));
            y += (Dy >> (steps - 1));
            stage.updateTriggers(this);
            if (stepPhase == (steps - 1)) {
                return stage.move(this);
            } else if (stage.move(this) == true) {
                return true;
            }
        }
        return false;
    }


    /**
     *   Limit the speed to at most one pixel per frame, so the body
     *   cannot skip through the terrain.
     **/
    public void clampSpeed() {
        // Squares are shifted down 8 because isqrt shifts up 8; vx = 3000, vy = 4000 give vel
        // about 5000. Components must stay below 32768 for the squares to fit an int.
        int vel = isqrt(((vx * vx) + (vy * vy)) >> 8);
        if (vel >UNIT) {
            // Rescales to length UNIT: (3000, 4000) becomes about (1228, 1638).
            vx = (vx << SHIFT) / vel;
            vy = (vy << SHIFT) / vel;
        }
    }

    /**
     *   Raise the speed to at least min.
     **/
    public void limitSpeed(int min) {
        // A speed under 16 measures as 0, so it counts as 1; a body at rest stays at rest.
        int vel = Math.max(1, isqrt(((vx * vx) + (vy * vy)) >> 8));
        if (vel < min) {
            vx = (vx * min) / vel;
            vy = (vy * min) / vel;
        }
    }


    /**
     * Calculates the fixed-point square root of n
     * (the square root of n << 8).
     *
     * @param n value to calc square root for
     * @return square root of n << 8
     */
    public static int isqrt(int n){
        // Newton iteration on n << 8 starting from n; it stops once two estimates differ by less
        // than 256.
        int lastX=n;
        for (; ; ) {
            if (lastX == 0)      lastX = 1; /* input is zero, dont divide by zero */
            int quotient = (n << 8) / lastX;
            int nextX = (lastX + quotient) >> 1;
            if (lastX - nextX < 256 &&
                nextX - lastX < 256) {
                return nextX;
            }
            lastX = nextX;
        }
    }

}
