/*
 * Decodes a byte-array bitmap font once, noting where each char's glyph starts, then breaks text
 * into lines and draws it char by char. load must run before anything else. layout yields rows of
 * {start index, length, pixel width}, which drawText and drawLines consume, so text can be laid
 * out once and a window of its lines drawn later. Glyph images are built on first draw and cached
 * per char.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font in the .nfont format: charHeight, lineSpacing, above (rows glyphs reach above the line), range count,
// {first, last} char per range, then per char: advance, x offset (signed), width and width x (charHeight + above)
// 2-bit pixels (0 clear, 1 black, 2 white), four to a byte from the high bits.
public final class BitmapFont {
    public int charHeight;
    public int lineSpacing;
    public int lineHeight;
    private int above;
    private byte[] data;
    /**
     * Offset of each char's glyph record in data; 0 marks a char the font lacks, as the header
     * always comes before any record.
     */
    private int[] glyphs = new int[256];
    private Image[] images = new Image[256];

    public static BitmapFont load(byte[] data) {
        BitmapFont font = new BitmapFont();
        font.data = data;
        font.charHeight = data[0];
        font.lineSpacing = data[1];
        font.lineHeight = font.charHeight + font.lineSpacing;
        font.above = data[2];
        int rows = font.charHeight + font.above;
        // Glyph records begin right after the header and the range table, which takes two bytes
        // per range.
        int pos = 4 + data[3] * 2;
        for (int range = 4; range < 4 + data[3] * 2; range += 2) {
            for (int c = data[range] & 0xFF; c <= (data[range + 1] & 0xFF); ++c) {
                font.glyphs[c] = pos;
                // A record is three header bytes plus width times rows 2-bit pixels, rounded up to
                // whole bytes: width 5 and 10 rows give 50 pixels, (50+3)>>2 = 13 bytes, so the
                // next record starts 16 bytes on.
                pos += 3 + (data[pos + 2] * rows + 3 >> 2);
            }
        }

        return font;
    }

    // Offset of the char's glyph; a char the font lacks takes the space's.
    private final int glyph(char c) {
        return c < 256 && this.glyphs[c] != 0 ? this.glyphs[c] : this.glyphs[' '];
    }

    /**
     * Greedy wrap: takes chars until a newline, the end, or a char that would pass width, then
     * backs up to the last space, dropping it and its width. A word with no space is split
     * mid-word.
     */
    public final short[][] layout(char[] text, int width) {
        Vector rows = new Vector();
        int start = 0;
        do {
            int i = start;
            int lineWidth = 0;
            int space = -1;
            int spaceWidth = 0;
            while (i < text.length && text[i] != '\n') {
                int advance = this.data[this.glyph(text[i])];
                if (text[i] == ' ') {
                    space = i;
                    spaceWidth = lineWidth;
                } else if (lineWidth + advance > width && i > start) {
                    break;
                }

                lineWidth += advance;
                ++i;
            }

            int next = i + 1;
            // Stopped by width: "ab cd", advance 6 each, width 20, breaks at 'c' (18+6 > 20),
            // backs up to the space, giving line "ab" of width 12, and the next line starts at
            // 'c'.
            if (i < text.length && text[i] != '\n') {
                if (space >= 0) {
                    i = space;
                    next = i + 1;
                    lineWidth = spaceWidth;
                } else {
                    next = i;
                }
            }

            rows.addElement(new short[]{(short) start, (short) (i - start), (short) lineWidth});
            start = next;
        } while (start <= text.length);

        short[][] lines = new short[rows.size()][];
        rows.copyInto(lines);
        return lines;
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        // With no wrap and w, h of 0, a centre anchor centres on x and y themselves.
        this.drawText(g, text, x, y, 0, 0, anchor, this.layout(text, Integer.MAX_VALUE));
    }

    public final void drawWrapped(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        char[] text = s.toCharArray();
        this.drawText(g, text, x, y, w, h, anchor, this.layout(text, w));
    }

    public final void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
        // Gaps fall only between lines: 3 lines, charHeight 10, spacing 2 give 34.
        int height = lines.length * this.lineHeight - this.lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += h - height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        }

        this.drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    public final void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int firstLine, int count) {
        // A negative firstLine starts drawing at 0, but count still runs from firstLine, so fewer
        // lines draw.
        for (int i = Math.max(firstLine, 0); i < lines.length && i < firstLine + count; ++i) {
            short[] line = lines[i];
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left += w - line[2] >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left += w - line[2];
            }

            for (int j = line[0]; j < line[0] + line[1]; ++j) {
                // drawChar returns the advance, moving the pen.
                left += this.drawChar(g, text[j], left, y);
            }

            y += this.lineHeight;
        }
    }

    private final int drawChar(Graphics g, char c, int x, int y) {
        int pos = this.glyph(c);
        int width = this.data[pos + 2];
        // only glyphs the font has are ever wider than 0, so c indexes images here
        if (width > 0) {
            if (this.images[c] == null) {
                int[] rgb = new int[width * (this.charHeight + this.above)];
                for (int i = 0; i < rgb.length; ++i) {
                    // Four pixels per byte, the first in the top bits: pixel 5 reads byte 1
                    // shifted right by 4.
                    int pixel = this.data[pos + 3 + (i >> 2)] >> 6 - ((i & 3) << 1) & 3;
                    rgb[i] = pixel == 0 ? 0 : (pixel == 1 ? 0xFF000000 : 0xFFFFFFFF);
                }

                this.images[c] = Image.createRGBImage(rgb, width, this.charHeight + this.above, true);
            }

            // The image starts above rows higher, so parts reaching above the line land over y.
            g.drawImage(this.images[c], x + this.data[pos + 1], y - this.above, Graphics.TOP | Graphics.LEFT);
        }

        return this.data[pos];
    }
}
