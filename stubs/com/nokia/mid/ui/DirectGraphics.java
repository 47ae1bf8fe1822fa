/*
 * Stand-in for the phone's pixel drawing interface (the phone's UI API, served by no registry).
 * DirectUtils.getDirectGraphics hands out the working implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Draws width x height pixels in format 4444 (16-bit ARGB), read from offset with scanlength
     * pixels to a row, at (x, y). With transparency the alpha is kept, else every pixel is opaque.
     * manipulation 0x2000 flips left to right, 0x4000 top to bottom.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
