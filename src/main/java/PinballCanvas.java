/*
 * Runs the front end of a pinball game on a full-screen canvas. The constructor shows a logo with
 * a progress bar, and a worker thread then shows timed images, cycles an attract loop and hands
 * the display to the SiegeCanvas game until its loop returns. Key presses and menu commands arrive
 * on the UI thread and reach the worker through shared flags (finished, skipRequested, lastKey)
 * and notifyAll on inputLock, which wakes waitForKey. The state field orders this: 0 while
 * loading, 1 while the first image shows, 2 in the attract cycle and 3 while a game runs. The
 * sound and vibra settings are static and kept in the "Options" record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PinballCanvas extends FullCanvas
  implements Runnable, CommandListener
{

    /**
     * Starts the worker thread last, after the logo and the game object exist, because run and
     * paint use them.
     */
    public PinballCanvas(Start midlet)
        throws IOException
    {
        state = 0;
        skipRequested = false;
        finished = false;
        instructionsText = "You have three balls for conquering the enemy castle with cannons, catapults, assault towers and a battering ram. Shoot the targets to gain points and destroy towers to increase your score multiplier. Lights next to the opening walls indicate whether they are open or closed.\n \nIf the ball goes through the GATE, the battering ram gives you 100 points. If all GATE lights are lit, the GATE opens and you receive an extra 1,250 points. Getting the ball through the RIGHT RAMP gives you 1,000 points and after all the lights are lit, you get additional 10,000 points. Each TOWER light gives you 200 points. Once you have activated all lights, you receive an extra 2,000 points. The CATAPULT gives you 500 points. Once you have activated all lights, you receive an extra 3,000 points. The LEFT RAMP is worth 800 points. When all TOWER lights or lights in the RIGHT RAMP are lit, your multiplier increases by one. After that, the new multiplier is applied to the points you collect.\n \nControls:\nFlippers: Left and Right arrow keys or 1 and 3\nShoot: Up arrow key or 5\n \nTip: Use the upper flipper on the right side as well. The game does not tilt regardless of how often you push it.";
        menuLabels = (new String[] {
            "Start game", "Top ten", "Sound", "Vibra", "Instructions", "About", "Exit game", "", "New game", "Reset top ten"
        });
        onSuffix = " (on)";
        offSuffix = " (off)";
        okLabel = "Ok";
        backLabel = "Back";
        okCommand = new Command(okLabel, Command.OK, 0);
        backCommand = new Command(backLabel, Command.CANCEL, 0);
        progress = 0;
        // Starting at 1 keeps the division in paint defined before setProgressMax is called; with
        // progress 0 the bar fill is 0 pixels wide.
        progressMax = 1;
        inputLock = new Object();
        textLock = new Object();
        this.midlet = midlet;
        aboutText = (new StringBuffer()).append(midlet.getAppProperty("MIDlet-Name")).append(" ").append(midlet.getAppProperty("MIDlet-Version")).append("\nCopyright 2002\nExample Studio Ltd.\nwww.studio.example").toString();
        logoImage = Utils.loadImage("logo");
        game = new SiegeCanvas(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Replaces the first entry that starts with item by item plus suffix, so "Sound (on)" becomes
     * "Sound (off)". Nothing changes if no entry matches.
     */
    private void setItemSuffix(List m, String item, String suffix)
    {
        for(int i = 0; i < m.size(); i++)
            if(m.getString(i).startsWith(item))
            {
                m.set(i, (new StringBuffer()).append(item).append(suffix).toString(), null);
                return;
            }

    }

    /**
     * Menu choices are matched against menuLabels by their text. Any other command (Back on a list
     * or form, Ok on the text box) counts as closing a screen: it wakes promptText through
     * textLock and returns to previousDisplayable.
     */
    public void commandAction(Command c, Displayable d)
    {
        if(c == List.SELECT_COMMAND)
        {
            int idx = currentMenu.getSelectedIndex();
            String cmd = currentMenu.getString(idx);
            if(cmd.equals(menuLabels[7]))
                Start.display.setCurrent(previousDisplayable);
            else
            if(cmd.equals(menuLabels[0]))
            {
                game.onIdle();
                // Setting finished and notifying ends the worker's current wait, so showImageTimed
                // reports a key and run leaves the attract loop and starts a game.
                finished = true;
                synchronized(inputLock)
                {
                    inputLock.notifyAll();
                }
                Start.display.setCurrent(previousDisplayable);
            } else
            if(cmd.equals(menuLabels[8]))
                game.requestQuit();
            else
            if(cmd.equals(menuLabels[1]))
            {
                // During a game the game is asked to quit first. skipRequested then makes
                // showImageTimed return false, and the attract cycle restarts at images[0].
                if(state == 3)
                    game.requestQuit();
                skipRequested = true;
                synchronized(inputLock)
                {
                    inputLock.notifyAll();
                }
                Start.display.setCurrent(previousDisplayable);
            } else
            if(cmd.startsWith(menuLabels[2]))
            {
                // Both menus are updated so that either one shows the new state, and the setting
                // is saved at once.
                soundOn = !soundOn;
                setItemSuffix(titleMenu, menuLabels[2], soundOn ? onSuffix : offSuffix);
                setItemSuffix(gameMenu, menuLabels[2], soundOn ? onSuffix : offSuffix);
                saveOptions();
                if(!soundOn)
                    SoundPlayer.stopSounds();
            } else
            if(cmd.startsWith(menuLabels[3]))
            {
                vibraOn = !vibraOn;
                setItemSuffix(titleMenu, menuLabels[3], vibraOn ? onSuffix : offSuffix);
                setItemSuffix(gameMenu, menuLabels[3], vibraOn ? onSuffix : offSuffix);
                saveOptions();
            } else
            if(cmd.equals(menuLabels[4]))
                showInstructions();
            else
            if(cmd.equals(menuLabels[5]))
            {
                Form f = new Form(menuLabels[5]);
                f.append(aboutText);
                f.addCommand(backCommand);
                f.setCommandListener(this);
                Start.display.setCurrent(f);
            } else
            if(cmd.equals(menuLabels[6]))
            {
                // Clearing gameThread ends both loops in run at their next check of the condition.
                gameThread = null;
                game.requestExit();
                saveOptions();
                midlet.quit();
                return;
            } else
            if(cmd.equals(menuLabels[9]))
            {
                game.resetHighScores();
                if(state == 3)
                    game.requestQuit();
                skipRequested = true;
                synchronized(inputLock)
                {
                    inputLock.notifyAll();
                }
                Start.display.setCurrent(previousDisplayable);
            }
            // Keeps the chosen entry highlighted for the next time the menu is shown; the Exit
            // branch returns before this line.
            currentMenu.setSelectedIndex(idx, true);
        } else
        {
            synchronized(textLock)
            {
                textLock.notifyAll();
            }
            Start.display.setCurrent(previousDisplayable);
        }
    }

    /**
     * Must run after loadOptions, because the Sound and Vibra labels take their suffixes from the
     * loaded flags.
     */
    private void buildMenus()
    {
        // In an IMPLICIT list, choosing an item delivers List.SELECT_COMMAND.
        titleMenu = new List("Menu", List.IMPLICIT);
        titleMenu.append(menuLabels[0], null);
        titleMenu.append((new StringBuffer()).append(menuLabels[2]).append(soundOn ? onSuffix : offSuffix).toString(), null);
        titleMenu.append((new StringBuffer()).append(menuLabels[3]).append(vibraOn ? onSuffix : offSuffix).toString(), null);
        titleMenu.append(menuLabels[1], null);
        titleMenu.append(menuLabels[4], null);
        titleMenu.append(menuLabels[5], null);
        titleMenu.append(menuLabels[9], null);
        titleMenu.append(menuLabels[6], null);
        titleMenu.addCommand(backCommand);
        titleMenu.setCommandListener(this);
        gameMenu = new List("Menu", List.IMPLICIT);
        gameMenu.append(menuLabels[8], null);
        gameMenu.append((new StringBuffer()).append(menuLabels[2]).append(soundOn ? onSuffix : offSuffix).toString(), null);
        gameMenu.append((new StringBuffer()).append(menuLabels[3]).append(vibraOn ? onSuffix : offSuffix).toString(), null);
        gameMenu.append(menuLabels[4], null);
        gameMenu.append(menuLabels[5], null);
        gameMenu.append(menuLabels[6], null);
        gameMenu.addCommand(backCommand);
        gameMenu.setCommandListener(this);
        // titleMenu is the default. useGameMenu switches to gameMenu, and run switches back after
        // every game.
        currentMenu = titleMenu;
    }

    /**
     * Shows the current menu. parent is the screen that commandAction goes back to; keyPressed
     * passes this canvas.
     */
    public void showGame(Displayable parent)
    {
        previousDisplayable = parent;
        Start.display.setCurrent(currentMenu);
        currentMenu.setSelectedIndex(0, true);
        SoundPlayer.stopSounds();
    }

    /**
     * Writes the two flags in the order sound, vibra. Any failure is ignored, so the change then
     * lasts only until exit.
     */
    private void saveOptions()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibraOn);
            Utils.writeRecord("Options", baos.toByteArray());
        }
        catch(Exception exception) { }
    }

    /**
     * Reads the flags in the same order as saveOptions. If the record is missing or short, the
     * exception keeps the values not yet read, which start as true.
     */
    private void loadOptions()
    {
        try
        {
            byte b[] = Utils.readRecord("Options");
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            soundOn = dis.readBoolean();
            vibraOn = dis.readBoolean();
        }
        catch(Exception exception) { }
    }

    /**
     * Any exception ends the worker silently through the outer catch.
     */
    public void run()
    {
        try
        {
            // Polls until the canvas is visible, so the sizes used for the bar match the screen.
            for(; !super.isShown(); Thread.sleep(100L));
            Utils.setPaused(true);
            // Places a 44 by 8 bar below the centre; for a 128 by 128 screen barX is 64 - 27 + 5 =
            // 42 and barY is 94.
            barX = (super.getWidth() >> 1) - 27 + 5;
            barY = (super.getHeight() >> 1) + 30;
            barWidth = 44;
            barHeight = 8;
            // On short screens the bar is pulled up to fit; with a height of 64, 62 + 8 exceeds
            // 64, so barY becomes 56.
            if(barY + barHeight > super.getHeight())
            {
                barY = super.getHeight() - barHeight;
            }
            // state is still 0 during this call, so paint keeps drawing the logo and progress bar
            // and keyPressed ignores keys.
            game.init();
            mrgImage = Utils.loadImage("mrg");
            anyKeyImage = Utils.loadImage("any");
            // In state 1 a soft key does not open the menu while the first image shows.
            state = 1;
            loadOptions();
            buildMenus();
            showImageTimed(mrgImage, 2000);
            state = 2;
            Image images[] = game.getImages();
            finished = false;
            playIntroMusic();
            while(gameThread != null) 
            {
                // Cycle the logo and the images until a key is pressed or a game is started
attract:
                while(!finished && gameThread != null)
                {
                    // With the prompt on, the logo blinks the prompt image; a key or finished
                    // makes the call return true, and the break leaves the attract loop to start a
                    // game.
                    showingPrompt = true;
                    if(showImageTimed(logoImage, 3000))
                        break;
                    if(skipRequested)
                        skipRequested = false;
                    showingPrompt = false;
                    int i = 0;
                    while(true)
                    {
                        // After the last image, or once finished is set, the attract condition is
                        // checked again: finished leads to a game, otherwise the logo shows again.
                        if(i >= images.length || finished)
                            continue attract;
                        if(showImageTimed(images[i], 3000))
                            break;
                        if(skipRequested)
                        {
                            // Set to -1 so that the i++ below makes the next image images[0].
                            i = -1;
                            skipRequested = false;
                        }
                        i++;
                    }
                    // Reached only through the break after a key during an image, so that key also
                    // starts a game.
                    break;
                }
                playStartSound();
                showingPrompt = false;
                System.gc();
                Start.display.setCurrent(game);
                state = 3;
                // Blocks this thread until the game ends. The result is the index of an image to
                // show afterwards, or a negative value for none.
                int imageIndex = game.runGameLoop();
                SoundPlayer.stopSounds();
                state = 2;
                currentMenu = titleMenu;
                Start.display.setCurrent(this);
                finished = false;
                // A key during that image sets finished to true, so the attract loop is skipped
                // and a new game starts at once.
                if(imageIndex >= 0)
                    finished = showImageTimed(images[imageIndex], 3000);
            }
        }
        catch(Exception ex) { }
    }

    public void useGameMenu()
    {
        currentMenu = gameMenu;
    }

    public void paint(Graphics g)
    {
        // Subtraction binds tighter than >>, so the logo's y is (screen height - logo height) / 2.
        if(state == 0)
        {
            // Subtraction binds tighter than >>, so y is (screen height - logo height) / 2.
            g.drawImage(logoImage, super.getWidth() >> 1, super.getHeight() - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(0xffffff);
            g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
            g.setColor(0);
            // The fill grows with progress; 5 of 20 with barWidth 44 gives 5 * 40 / 20 = 10
            // pixels. Multiplying first keeps integer precision.
            g.fillRect(barX + 2, barY + 2, (progress * (barWidth - 4)) / progressMax, barHeight - 4);
        } else
        {
            // A negative imageY scrolls tall images upward. The prompt is drawn so that its bottom
            // edge is at y 65.
            g.setColor(0xffffff);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
            if(currentImage != null)
                g.drawImage(currentImage, super.getWidth() >> 1, imageY, Graphics.TOP | Graphics.HCENTER);
            if(showingPrompt)
                g.drawImage(anyKeyImage, super.getWidth() >> 1, 65 - anyKeyImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Returns true when a key ended the display or finished was set, and false on timeout or
     * skipRequested. An image taller than the screen waits half the time at the top, scrolls one
     * pixel per 10 ms until its bottom meets the screen, then waits the other half. For a 160
     * pixel image on a 128 pixel screen, delta is 32 and the loop draws y from 0 to -32.
     */
    private boolean showImageTimed(Image img, int millis)
    {
        boolean pressed = false;
        int delta = img.getHeight() - super.getHeight();
        if(delta > 0)
        {
            setImage(img, 0);
            if(!waitForKey(millis >> 1))
            {
                if(finished)
                    return true;
                if(skipRequested)
                    return false;
                for(int i = 0; i <= delta; i++)
                {
                    setImage(img, -i);
                    if(waitForKey(10))
                    {
                        pressed = true;
                        break;
                    }
                    if(finished)
                    {
                        pressed = true;
                        break;
                    }
                    if(skipRequested)
                    {
                        return false;
                    }
                }

                if(!pressed)
                {
                    if(waitForKey(millis >> 1))
                    {
                        pressed = true;
                    } else
                    {
                        if(finished)
                            return true;
                        if(skipRequested)
                            return false;
                    }
                }
            } else
            {
                // A key during the first half ends the display, and counts as pressed.
                pressed = true;
            }
        } else
        {
            // Hides the prompt for the first paint of the new image, then restores it for the
            // blink loop.
            boolean sp = showingPrompt;
            showingPrompt = false;
            // Centres the image vertically; for a 100 pixel image on 128 pixels, (28 + 1) >> 1
            // gives y 14.
            setImage(img, -delta + 1 >> 1);
            showingPrompt = sp;
            if(showingPrompt)
            {
                int t;
                // Toggles the prompt and repaints every 500 ms, so with 3000 ms it returns false
                // after six waits. It exits the loop on a key or finished and returns true, which
                // can leave showingPrompt false.
                for(t = 0; !waitForKey(500) && !finished;)
                {
                    refresh();
                    showingPrompt = !showingPrompt;
                    t += 500;
                    if(t >= millis || finished)
                        return false;
                    if(skipRequested)
                        return false;
                }

                return true;
            } else
            {
                // Polls in 10 ms steps, so finished and skipRequested are noticed within about one
                // step.
                int t = 0;
                while(t < millis) 
                {
                    if(waitForKey(10) || finished)
                        return true;
                    if(skipRequested)
                    {
                        return false;
                    }
                    t += 10;
                }
            }
        }
        return pressed;
    }

    private void setImage(Image img, int y)
    {
        imageY = y;
        currentImage = img;
        refresh();
    }

    /**
     * serviceRepaints waits until paint has run, so the frame is on screen before the caller goes
     * on.
     */
    public void refresh()
    {
        super.repaint();
        super.serviceRepaints();
        Thread.yield();
    }

    /**
     * Clamps progress so the fill never exceeds the bar.
     */
    public void setProgressMax(int max)
    {
        progressMax = max;
        if(progress > max)
            progress = max;
        refresh();
    }

    /**
     * Stops at progressMax, so further calls neither change nor redraw the bar.
     */
    public void incrementProgress()
    {
        if(progress < progressMax)
        {
            progress++;
            refresh();
        }
    }

    public void keyPressed(int key)
    {
        // During loading, every key is ignored.
        if(state == 0)
            return;
        if(Utils.isSoftKey(key))
        {
            // In state 1 soft keys are ignored; after that they open the menu over this canvas.
            if(state == 1)
                return;
            showGame(this);
        } else
        {
            synchronized(inputLock)
            {
                // A non-soft key is recorded as the pressed key and wakes waitForKey.
                lastKey = key;
                inputLock.notifyAll();
            }
        }
    }

    /**
     * Clears lastKey first, so only a key during this wait counts. A notify from a menu action
     * leaves lastKey at 0 and returns false, so callers then check finished and skipRequested.
     */
    private boolean waitForKey(int millis)
    {
        lastKey = 0;
        try
        {
            synchronized(inputLock)
            {
                inputLock.wait(millis);
            }
        }
        catch(InterruptedException interruptedexception) { }
        // keyPressed stores lastKey before notifying, so a key that ended the wait is set here.
        Thread.yield();
        return lastKey != 0;
    }

    /**
     * Blocks on this object's monitor until showNotify calls notifyAll or the thread is
     * interrupted.
     */
    private synchronized void pause()
    {
        try
        {
            this.wait();
        }
        catch(InterruptedException interruptedexception) { }
    }

    public void hideNotify()
    {
        hidden = true;
    }

    public void showNotify()
    {
        hidden = false;
        synchronized(this)
        {
            this.notifyAll();
        }
    }

    /**
     * Shows a text box of at most 4 characters and blocks the caller until a command on it
     * notifies textLock. The text box replaces previousDisplayable with the current screen, which
     * commandAction then shows again. Interruption returns an empty string.
     */
    public String promptText(String title, String initial)
    {
        TextBox tb = new TextBox(title, initial, 4, TextField.ANY);
        tb.addCommand(okCommand);
        tb.setCommandListener(this);
        previousDisplayable = Start.display.getCurrent();
        Start.display.setCurrent(tb);
        try
        {
            synchronized(textLock)
            {
                textLock.wait();
            }
            // The command shows the saved screen again; the caller goes on once it is shown, so
            // its next screen comes after it.
            for(; !previousDisplayable.isShown(); Thread.sleep(10L));
        }
        catch(InterruptedException e)
        {
            return "";
        }
        return tb.getString();
    }

    /**
     * Plays two tones 45 ms apart, only when sound is on.
     */
    public static void playStartSound()
    {
        if(soundOn)
        {
            Utils.playTone(1245, 50);
            try
            {
                Thread.sleep(45L);
            }
            catch(Exception exception) { }
            Utils.playTone(2489, 50);
        }
    }

    public static void playShortTone()
    {
        if(soundOn)
            Utils.playTone(2489, 50);
    }

    public static void playIntroMusic()
    {
        if(soundOn)
            SoundPlayer.playSound(0);
    }

    /**
     * Back on this form reaches the else branch of commandAction, which returns to
     * previousDisplayable.
     */
    public void showInstructions()
    {
        Form f = new Form(menuLabels[4]);
        f.append(instructionsText);
        f.addCommand(backCommand);
        f.setCommandListener(this);
        Start.display.setCurrent(f);
    }

    private Thread gameThread;
    private Image logoImage;
    private Image mrgImage;
    private Image anyKeyImage;
    /**
     * Takes the values 0 to 3 that run sets; paint and keyPressed branch on it.
     */
    private int state;
    /**
     * Set by menu actions to restart the image cycle; showImageTimed returns false when it sees
     * it.
     */
    private boolean skipRequested;
    /**
     * Set when a game should start; showImageTimed then returns true and the attract loop exits.
     */
    private boolean finished;
    private Start midlet;
    private SiegeCanvas game;
    /**
     * Screen restored after a menu, form or text box closes; showGame and promptText both
     * overwrite it.
     */
    private Displayable previousDisplayable;
    private String aboutText;
    private final String instructionsText;
    private String menuLabels[];
    private String onSuffix;
    private String offSuffix;
    private String okLabel;
    private String backLabel;
    final Command okCommand;
    final Command backCommand;
    /**
     * Static so that the static sound methods can read it and other code can check it without an
     * instance.
     */
    public static boolean soundOn = true;
    public static boolean vibraOn = true;
    private List currentMenu;
    private List titleMenu;
    private List gameMenu;
    private Image currentImage;
    private int imageY;
    private boolean showingPrompt;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int progress;
    private int progressMax;
    /**
     * Monitor that keyPressed and the menu handlers notify to wake waitForKey.
     */
    private Object inputLock;
    /**
     * Nonzero only when a key arrived during the current waitForKey call.
     */
    private int lastKey;
    private boolean hidden;
    /**
     * Monitor on which promptText waits until commandAction notifies it.
     */
    private Object textLock;



}
