public class Cannonball
{
	Rect bounds;
	int exitX;
	int exitY;
	int exitVx;
	int exitVy;
	int lastCapture;
	int triggerId;
	int triggerArg;
	Sprite sprite = null;
	public Cannonball(int posX, int posY, int sizeX, int sizeY, int exitX,
			int exitY, int exitVx, int exitVy, int triggerId, int triggerArg)
	{
		// Position, size and exit point become 8.8 fixed point, e.g. 9 gives 2304; the exit velocity
		// is stored as given.
		bounds = new Rect(posX << 8, posY << 8, sizeX << 8, sizeY << 8);
		this.exitX = exitX << 8;
		this.exitY = exitY << 8;
		this.exitVx = exitVx;
		this.exitVy = exitVy;
		this.triggerId = triggerId;
		this.triggerArg = triggerArg;
	}
	public boolean contains(int x, int y)
	{
		return bounds.contains(x, y);
	}
}
