/**
 * Fires listener.trigger(triggerId, triggerArg) when the ball passes the targets in order, each
 * within window time units of the earlier ones.
 */
public class TargetSequence
{

    /**
     * Every lastHit entry starts at 0x80000000, the minimum int. Each target is then free at any
     * positive time and never counts as a recent earlier hit.
     */
    public TargetSequence(Rect targets[], Stage listener)
    {
        triggerId = -1;
        triggerArg = -1;
        window = 100;
        this.listener = listener;
        this.targets = targets;
        count = targets.length;
        lastHit = new int[count];
        for(int i = 0; i < count; i++)
            lastHit[i] = 0x80000000;

    }

    public TargetSequence(Rect targets[], Stage listener, int triggerId, int triggerArg)
    {
        this(targets, listener);
        this.triggerId = triggerId;
        this.triggerArg = triggerArg;
    }

    public TargetSequence(Rect targets[], Stage listener, int triggerId, int triggerArg, int window)
    {
        this(targets, listener, triggerId, triggerArg);
        this.window = window;
    }

    /**
     * A triggerId of -1 disables the sequence. A target registers only after window time units
     * since its own last hit, and only if every earlier target was hit within window. With window
     * 100, hits on A at 50 and B at 120 fire the trigger because 150 > 120.
     */
    public boolean check(PhysicsBody ball, int t)
    {
        if(triggerId == -1)
            return false;
        for(int i = 0; i < count; i++)
            if(lastHit[i] + window < t && targets[i].contains(ball.x, ball.y))
            {
                boolean hit = true;
                for(int j = 0; j < i; j++)
                    hit &= lastHit[j] + window > t;

                if(hit)
                {
                    lastHit[i] = t;
                    if(i == count - 1)
                    {
                        listener.trigger(triggerId, triggerArg);
                        return true;
                    }
                }
            }

        return false;
    }

    Rect targets[];
    int lastHit[];
    int count;
    int triggerId;
    int triggerArg;
    int window;
    Stage listener;
}
