import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for device soft keys, vibration, tones, PNG loading and a one-record RecordStore
 * save.
 */
public class Utils
{
	private Utils(){}
	// left soft key, right soft key and select key codes
	public static boolean isSoftKey(int keycode)
	{
		if (keycode == -6 || 
			keycode == -7 ||
			keycode == -5)
			return true;
		return false;
	}
	public static void setPaused(boolean b){}
	public static void vibrate(int length)
    {
    	try
    	{
    		if (PinballCanvas.vibraOn)
    		{
    			// Stopping first restarts any running vibration at level 50 for length
    			// milliseconds.
    			com.nokia.mid.ui.DeviceControl.stopVibra();
    			com.nokia.mid.ui.DeviceControl.startVibra(50, length);
    		}
    	}
    	catch (Exception e)
    	{
  
    	}
    }
	public static void playTone(int freq, int duration)
	{
		new Sound(freq, duration).play(1);
	}
	public static Image loadImage(String ref)
	{
		try
		{
			// A name such as "pads" loads /pads.png; any failure returns null.
			return Image.createImage("/" + ref + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}
	public static byte[] readRecord(String ref) throws Exception
	{
		// Passing false means a missing store throws instead of being created.
		RecordStore s = RecordStore.openRecordStore(ref, false);
		byte[] temp = s.getRecord(1);
		s.closeRecordStore();
		return temp;
	}
	public static void writeRecord(String ref, byte[] data) throws Exception
	{
		RecordStore s = RecordStore.openRecordStore(ref, true);
		// Record 1 is rewritten when it is the only record; on a new empty store, addRecord
		// creates it as record 1 for readRecord.
		if (s.getNumRecords() == 1)
		s.setRecord(1, data, 0, data.length);
		else
		s.addRecord(data, 0, data.length);
		s.closeRecordStore();
	}
}
