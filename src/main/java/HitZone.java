/*
 * Marks one lamp or target on the table at a fixed pixel position; its sprite starts hidden and is
 * shown or hidden by setDestroyed, following the destroyed flag.
 */
import javax.microedition.lcdui.Image;

public class HitZone
{
	final static int STATE_IDLE = 1;
	final static int STATE_HIT = 2;
	int x, y, width;
	private boolean destroyed = false;
	byte[] cache = null;
	int radius;
	int timer = 0;
	Sprite sprite;
	byte[] buffer;
	public HitZone(int _x, int _y, Image sprt)
	{
		x = _x;
		y = _y;
		sprite = new Sprite(sprt);
		sprite.setVisible(false);
		sprite.setPosition(x, y);
		destroyed = false;
		cache = null;
	}
	public void setDestroyed(boolean b)
	{
		destroyed = b;
		sprite.setVisible(destroyed);
	}
	public boolean isDestroyed()
	{
		return destroyed;
	}
}
