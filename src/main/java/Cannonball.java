public class Cannonball
{
	Rect bounds;
	int offsetX;
	int offsetY;
	int gravity;
	int speedX;
	int speedY;
	int frames;
	int flags;
	Sprite sprite = null;
	public Cannonball(int posX, int posY, int sizeX, int sizeY, int offX,
			int offY, int grav, int sX, int frm, int fl)
	{
		// Position, size and offsets become 8.8 fixed point, e.g. 9 gives 2304; gravity and speed
		// are stored as given.
		bounds = new Rect(posX << 8, posY << 8, sizeX << 8, sizeY << 8);
		offsetX = offX << 8;
		offsetY = offY << 8;
		gravity = grav;
		speedX = sX;
		frames = frm;
		flags = fl;
	}
	public boolean contains(int x, int y)
	{
		return bounds.contains(x, y);
	}
}
