/*
 * Stand-in for the phone's Nokia UI API: the emulator has no Nokia screen, so this is a plain
 * lcdui Canvas that takes the whole screen through MIDP 2's full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
