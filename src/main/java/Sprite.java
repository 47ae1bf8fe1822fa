/*
 * Holds one sprite sheet cut into a grid of equal frames and draws the selected frame centred on a
 * position. The sheet is either an Image, loaded by name or passed in, or a raw pixel array drawn
 * through Nokia's DirectGraphics. Each constructor sets the frame size by dividing the sheet size
 * by the frame counts, where a count of 0 means one frame, and sets loaded only on success.
 * setFrame picks the frame and the centre offset, setPosition places the sprite, and paint draws
 * only when isVisible is true.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    /**
     * Stays false when an image fails to load, leaving data null and frame sizes at 0.
     */
    boolean loaded = false;
    protected int x, y;
    /**
     * Half the frame size, set only by setFrame; before that both are 0, so paint treats x and y
     * as the top-left corner.
     */
    private int cx, cy;
    protected boolean isVisible;
    protected boolean isCliped;
    public int curent_X_frame;
    public int curent_Y_frame;
    protected int frame_height;
    protected int frame_width;
    public int frame_Y_count;
    public int frame_X_count;
    public int mirror;
    public int mirrorFrame;
    Image data;
    private short[] nokia_frames;
    /**
     * When true, paint draws from nokia_frames instead of data.
     */
    private boolean useFrames = false;
    public String name;

    Sprite(short[] frames, int spriteWidth, int spriteHeight, int count_x,
            int count_y) {
        try {
            nokia_frames = frames;
            useFrames = true;
            frame_X_count = count_x;
            frame_Y_count = count_y;
            if (frame_X_count != 0) {
                // For example, a 64-pixel width with 4 columns gives 16-pixel frames.
                frame_width = spriteWidth / frame_X_count;
            } else {
                frame_width = spriteWidth;
            }
            if (frame_Y_count != 0) {
                frame_height = spriteHeight / frame_Y_count;
            } else {
                frame_height = spriteHeight;
            }
            loaded = true;
        } catch (Exception e) {
        }
    }

    Sprite(Image img, int count_x, int count_y) {
        try {
            data = img;
            frame_X_count = count_x;
            frame_Y_count = count_y;
            if (frame_X_count != 0) {
                frame_width = data.getWidth() / frame_X_count;
            } else {
                frame_width = data.getWidth();
            }
            if (frame_Y_count != 0) {
                frame_height = data.getHeight() / frame_Y_count;
            } else {
                frame_height = data.getHeight();
            }
            loaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * Single-column sheet: frame_X_count is fixed at 1, so the width check below always divides.
     */
    Sprite(String filename, int count_y) {
        this.name = filename;
        try {
            data = Image.createImage(filename);
        } catch (Exception e) {
            // On load failure the sprite is left with loaded false and data null.
            return;
        }
        frame_X_count = 1;
        frame_Y_count = count_y;
        if (frame_X_count != 0) {
            frame_width = data.getWidth() / frame_X_count;
        } else {
            frame_width = data.getWidth();
        }
        if (frame_Y_count != 0) {
            frame_height = data.getHeight() / frame_Y_count;
        } else {
            frame_height = data.getHeight();
        }
        loaded = true;
    }

    Sprite(String filename, int count_x, int count_y) {
        this.name = filename;
        try {
            data = Image.createImage(filename);
        } catch (Exception e) {
            return;
        }

        frame_X_count = count_x;
        frame_Y_count = count_y;
        if (frame_X_count != 0) {
            frame_width = data.getWidth() / frame_X_count;
        } else {
            frame_width = data.getWidth();
        }
        if (frame_Y_count != 0) {
            frame_height = data.getHeight() / frame_Y_count;
        } else {
            frame_height = data.getHeight();
        }
        loaded = true;
    }

    /**
     * Returns the row index, the same as getYFrame.
     */
    int getFrame() {
        return curent_Y_frame;
    }

    int getXFrame() {
        return curent_X_frame;
    }

    int getYFrame() {
        return curent_Y_frame;
    }

    void setFrame(int _x_frame, int _y_frame) {
        curent_X_frame = _x_frame;
        curent_Y_frame = _y_frame;
        // For example, a 16x12 frame gives cx 8 and cy 6.
        cx = frame_width / 2;
        cy = frame_height / 2;
    }

    void setFrame(int _y_frame) {
        setFrame(0, _y_frame);
    }

    void setPosition(int _x, int _y) {
        x = _x;
        y = _y;
        if (_y > 128
                || _y + frame_height < 0) {
            isCliped = true;
        } else {
            isCliped = false;
        }
        isCliped = false;
    }

    void setVisible(boolean _visible) {
        isVisible = _visible;
    }

    /**
     * 
     * @param g Graphics object
     * @param dg DirectGraphics
     */
    void paint(Graphics g, DirectGraphics dg) {
        if (isVisible) {
            if (!isCliped) {
                if (!useFrames) {
                    // The clip shows only one cell while the whole sheet is drawn shifted, so the
                    // chosen cell lands there; for a 16x16 frame at column 2, row 1, the image is
                    // drawn at x-cx-32, y-cy-16.
                    g.setClip(x - cx, y - cy, frame_width, frame_height);
                    g.drawImage(data, x - cx - curent_X_frame * frame_width, y - cy - curent_Y_frame * frame_height, Graphics.LEFT | Graphics.TOP);
                    // Resets the clip to a 128x128 area at the origin.
                    g.setClip(0, 0, 128, 128);
                } else {
                    // The offset skips mirrorFrame whole frames, so an 8x8 frame with mirrorFrame
                    // 2 starts at index 128; mirror is the manipulation argument and 4444 the
                    // pixel format.
                    dg.drawPixels(nokia_frames, true, mirrorFrame * frame_width * frame_height, frame_width, x - cx, y - cy, frame_width, frame_height, mirror, 4444);
                }
            }
        }
    }
}
