/*
 * Loads eight tone-format sounds lazily from one bundled resource and plays them by index, sending
 * ids 16 to 18 to canvas tone methods instead. Calls return at once when the canvas flags are off,
 * and playback errors are swallowed.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final public class SoundPlayer
{
	static Sound[] sounds;
	/**
	 * Reads consecutive chunks of the listed byte lengths from one stream, so their order and
	 * sizes must match the resource layout.
	 */
	static void loadSounds()
	{
		try
		{
			sounds = new Sound[8];
			InputStream s = openResource("/m.ott");
			sounds[0] = new Sound(readBytes(s, 128), Sound.FORMAT_TONE);
			sounds[1] = new Sound(readBytes(s, 32), Sound.FORMAT_TONE);
			sounds[2] = new Sound(readBytes(s, 32), Sound.FORMAT_TONE);
			sounds[3] = new Sound(readBytes(s, 37), Sound.FORMAT_TONE);
			sounds[4] = new Sound(readBytes(s, 16), Sound.FORMAT_TONE);
			sounds[5] = new Sound(readBytes(s, 12), Sound.FORMAT_TONE);
			sounds[6] = new Sound(readBytes(s, 14), Sound.FORMAT_TONE);
			sounds[7] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
			s.close();
		}
		catch (Exception e)
		{
			
		}
	}
    public static void playSound(int s)
    {
        if (!PinballCanvas.soundOn) return;
        if (sounds == null) loadSounds();
        if (s == 17 || s == 18)
        {
        	PinballCanvas.playShortTone();
        	return;
        }
        else if (s == 16)
        {
        	PinballCanvas.playStartSound();
        	return;
        }
        // An index outside 0 to 7, or an entry left null by a failed load, throws here and is
        // silently ignored.
        try
    	{
    		sounds[s].play(1);
    	}
    	catch (Exception e)
    	{
    	}
    }
    public static void stopSounds()
    {
    	if (sounds != null)
    	{
	    	for (int i = 0; i < sounds.length; i++)
	    	{
	    		if (sounds[i] != null)
	    		sounds[i].stop();
	    	}
    	}
    }
    public static void vibrate(int d)
    {
    	if (!PinballCanvas.vibraOn) return;
    	Utils.vibrate(d);
    }
    private static byte[] readBytes(InputStream stream, int length)
    {
    	try
    	{
	    	byte[] buffer = new byte[length];
	    	// DataInputStream reads nothing ahead, so a new wrapper per call resumes where the
	    	// last one stopped; a short stream returns null.
	    	new DataInputStream(stream).readFully(buffer);
	    	return buffer;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }
    public static InputStream openResource(String path) throws IOException
    {
    	return path.getClass().getResourceAsStream(path);
    }
    public static void playEffect(int e)
    {
    	playSound(e);
    }
}
