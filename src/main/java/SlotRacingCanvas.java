/*
 * Either drives the game's frame loop or fires one delayed command, depending on bit 0x1000 of
 * cmd. The constructor marks the parent alive and running, then starts a thread on run(). With the
 * bit set, key presses and releases go to the parent, and the thread keeps calling onRun and
 * repainting, with each frame taking at least 50 ms. Without the bit, the thread waits up to
 * timeout ms, or until a key release wakes it, then passes cmd with 0x400 set to onCommand. Hiding
 * and showing the canvas pause and resume the parent.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SlotRacingCanvas extends FullCanvas implements Runnable {

    private SlotRacing parent;
    private int timeout;
    private int cmd;
    private long delayTime;
    private long delay;

    public SlotRacingCanvas(final SlotRacing parent, final int timeout, final int cmd) {
        this.parent = parent;
        this.timeout = timeout;
        this.cmd = cmd;

        // These flags must be set before the thread starts, or the game loop would see alive as
        // false and exit at once.
        parent.alive = true;
        parent.running = true;

        // start loop
        new Thread(this).start();
    }

    protected void paint(final Graphics g) {
        parent.onPaint(g);
    }

    protected void keyPressed(final int keyCode) {
        if ((cmd & 0x1000) != 0) {
            parent.onKeyPressed(keyCode);
        }
    }

    protected void keyRepeated(final int keyCode) {
        if ((cmd & 0x1000) != 0) {
        }
    }

    protected void keyReleased(final int keyCode) {
        if ((cmd & 0x1000) != 0) {
            parent.onKeyReleased(keyCode);
        } else {
            // In command mode a key release ends the wait early and replaces the command, so
            // onCommand receives 4 | 0x400 = 0x404.
            cmd = 4;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public void run() {
        // flag 0x1000: run the game loop instead of a timed command
        if ((cmd & 0x1000) != 0) {
            while (parent.alive) {
                // run game
                if (parent.running) {
                    parent.onRun();
                }

                // paint
                this.repaint();
                this.serviceRepaints();

                // This inner loop exits only when alive turns false, and the outer loop then ends
                // too.
                while (parent.alive) {
                    // game loop
                    if (parent.running) {
                        parent.onRun();

                        this.repaint();
                        this.serviceRepaints();
                    }

                    // delayTime starts at 0, so the first pass measures a huge delay and does not
                    // sleep; after that, 20 ms of work gives a 30 ms sleep.
                    delay = System.currentTimeMillis() - delayTime;
                    if (delay < 50) {
                        try {
                            Thread.sleep(50 - delay);
                        } catch (Exception e) {
                        }
                    }
                    delayTime = System.currentTimeMillis();
                }
            }
        } else {
            // do a timeout as requested
            synchronized (this) {
                try {
                    // By Object.wait, a timeout of 0 waits until notifyAll from keyReleased.
                    wait(timeout);
                } catch (Exception e) {
                }
            }

            // call command handler
            parent.onCommand(cmd | 0x400, false);
        }
    }

    /**
     * Pause games.
     */
    public void hideNotify() {
        parent.pauseApp();
    }

    /**
     * Continue with games.
     */
    public void showNotify() {
        parent.startApp();
    }
}
