/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws ARGB 4444 pixel arrays (format 4444)
 * onto a MIDP Graphics as an image, with transparency and the horizontal flip (manipulation 8192).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }

        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int[] argb = new int[width * height];

        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int pixel = pixels[offset + row * scanlength + column];
                int alpha = transparency ? (pixel >> 12 & 0xF) * 0x11 : 0xFF;
                int color = (pixel >> 8 & 0xF) * 0x110000 | (pixel >> 4 & 0xF) * 0x1100 | (pixel & 0xF) * 0x11;
                argb[row * width + (flip ? width - 1 - column : column)] = alpha << 24 | color;
            }
        }

        // an image, unlike MicroEmulator's drawRGB, keeps to the clip, the translation and the transparency
        this.graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
