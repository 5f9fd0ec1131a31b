/*
 * Opens the menu from the title and picks Exit game. It then checks that the MIDlet ends and that
 * both option bytes were saved as 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitGameSavesTheOptionsAndEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Exit game");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Start.midlet);
        assertArrayEquals(new byte[] { 1, 1 }, Utils.readRecord("Options"));
    }
}
