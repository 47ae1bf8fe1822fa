/*
 * Stand-in for the phone's DirectUtils (the phone's UI API, served by no registry): a working
 * DirectGraphics on top of MIDP's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // Every format is read as 4444 ARGB and only the two flip bits of manipulation are
            // used; Nokia's DirectGraphics also takes other pixel formats and rotations.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                // only the part inside the clip is drawn: drawRGB refuses pixels off the screen
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (left >= right || top >= bottom) {
                    return;
                }
                int w = right - left;
                int h = bottom - top;
                int[] rgb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    int sy = top - y + row;
                    if ((manipulation & 0x4000) != 0) {
                        sy = height - 1 - sy;
                    }
                    for (int col = 0; col < w; col++) {
                        int sx = left - x + col;
                        if ((manipulation & 0x2000) != 0) {
                            sx = width - 1 - sx;
                        }
                        int p = pixels[offset + sy * scanlength + sx];
                        int argb = ((p >> 12 & 0xf) * 0x11) << 24 | ((p >> 8 & 0xf) * 0x11) << 16
                                | ((p >> 4 & 0xf) * 0x11) << 8 | (p & 0xf) * 0x11;
                        rgb[row * w + col] = transparency ? argb : argb | 0xff000000;
                    }
                }
                g.drawRGB(rgb, 0, w, left, top, w, h, true);
            }
        };
    }
}
