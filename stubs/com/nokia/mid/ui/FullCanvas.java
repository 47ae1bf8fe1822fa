/*
 * Stand-in for the phone's own full-screen canvas (the phone's UI API, served by no registry).
 * A MIDP 2.0 Canvas in full-screen mode, so the soft keys reach keyPressed as key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands stay allowed here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
