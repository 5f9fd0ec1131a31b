package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 *   Stand-in for the phone's Nokia UI API FullCanvas: a Canvas that takes the whole screen.
 *   In full screen mode the emulator hands the soft keys to keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

}
