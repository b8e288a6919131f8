/*
 * Checks BitmapFont's line layout, its metrics and where its drawing methods put ink, using one
 * font loaded from a resource into FONT. width measures a string as the single row that layout
 * returns when nothing can wrap, and the layout tests compare rows of {start, length, width}
 * against it. The drawing tests paint through bounds onto a blue 240 by 320 image, which first
 * needs Host.start. They then compare the box of non-blue pixels with the anchor point, allowing
 * two pixels of slack.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {

    /**
     * Only the low 24 bits of each pixel are compared with this, so alpha is ignored; any ink in
     * exactly this blue would not count as drawn.
     */
    private static final int BACKGROUND = 0x0000FF;
    private static final BitmapFont FONT = BitmapFont.load(ResourceLoader.getInstance().readResource("BB_font_BW.nfont"));

    private static int width(String s) {
        // With Integer.MAX_VALUE as the box width nothing wraps, so row 0 spans the whole string
        // and its index 2 is the pixel width.
        return FONT.layout(s.toCharArray(), Integer.MAX_VALUE)[0][2];
    }

    private static short[] row(int start, int length, int width) {
        return new short[]{(short) start, (short) length, (short) width};
    }

    @Test
    public void layoutBreaksAtNewlinesAndSpaces() {
        // A box one pixel narrower than "ab cd" forces a break at the space, and the newline
        // forces another, giving three rows. Row starts skip the separator: "cd" starts at 3
        // rather than 2, and "ef" at 6, past the newline at 5.
        short[][] lines = FONT.layout("ab cd\nef".toCharArray(), width("ab cd") - 1);
        assertEquals(3, lines.length);
        assertArrayEquals(row(0, 2, width("ab")), lines[0]);
        assertArrayEquals(row(3, 2, width("cd")), lines[1]);
        assertArrayEquals(row(6, 2, width("ef")), lines[2]);
        assertEquals(width("a") + width("b"), width("ab"));
        // Empty text still yields one empty row rather than no rows.
        assertArrayEquals(new short[][]{row(0, 0, 0)}, FONT.layout(new char[0], 100));
    }

    @Test
    public void layoutBreaksAWordWiderThanTheBoxBetweenCharacters() {
        // With no space to break at, the row is cut between characters once the next one would
        // pass the width of "abc".
        short[][] lines = FONT.layout("abcdef".toCharArray(), width("abc"));
        assertEquals(2, lines.length);
        assertArrayEquals(row(0, 3, width("abc")), lines[0]);
        assertArrayEquals(row(3, 3, width("def")), lines[1]);
    }

    @Test
    public void sizesFitTheLayout() {
        // Six zeros must fit in 65 pixels, two lines in 46 pixels, and a line must be at least 14
        // pixels tall; the euro sign measures as wide as a space.
        assertTrue(width("000000") <= 65);
        assertTrue(FONT.lineHeight * 2 <= 46 && FONT.lineHeight >= 14);
        assertEquals(width(" "), width("\u20ac"));
    }

    // Draws onto a blue image and returns the bounds {left, top, right, bottom} of what was drawn.
    private static int[] bounds(Consumer<Graphics> draw) throws Exception {
        Host.start();
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 240, 320);
        draw.accept(g);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        // The box starts inverted, with left and top at the image size and right and bottom at -1,
        // so if nothing is drawn right stays below left; pixel i lies at x = i % 240 and y = i /
        // 240.
        int[] box = {240, 320, -1, -1};
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) != BACKGROUND) {
                box[0] = Math.min(box[0], i % 240);
                box[1] = Math.min(box[1], i / 240);
                box[2] = Math.max(box[2], i % 240);
                box[3] = Math.max(box[3], i / 240);
            }
        }
        return box;
    }

    private static void assertNear(int expected, int actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 2);
    }

    @Test
    public void anchorsPlaceTheText() throws Exception {
        int w = width("Hi");
        // Width w fits "Hi" but not "Hi Hi", so two lines are drawn. They are centred in the box
        // from x 20 of width w and from y 40 of height 100, whose middle is 40 + 100 / 2 = 90.
        int[] box = bounds(g -> FONT.drawWrapped(g, "Hi Hi", 20, 40, w, 100, Graphics.HCENTER | Graphics.VCENTER));
        assertNear(20 + w / 2, (box[0] + box[2]) / 2);
        assertNear(90, (box[1] + box[3]) / 2);
        assertTrue(box[3] - box[1] > FONT.lineHeight);
        box = bounds(g -> FONT.drawWrapped(g, "Hi\nHi", 20, 40, 200, 100, Graphics.RIGHT | Graphics.VCENTER));
        // RIGHT in the 200-wide box from x 20 puts the ink's right edge near 20 + 200 - 1 = 219.
        assertNear(219, box[2]);
        assertNear(90, (box[1] + box[3]) / 2);
        box = bounds(g -> FONT.drawText(g, "Hi", 120, 300, Graphics.HCENTER | Graphics.BOTTOM));
        assertNear(120, (box[0] + box[2]) / 2);
        // With BOTTOM the ink ends above y 300 but within half a character height of it.
        assertTrue(box[3] < 300 && box[3] > 300 - FONT.charHeight / 2);
        box = bounds(g -> FONT.drawText(g, "Hi", 10, 10, Graphics.LEFT | Graphics.TOP));
        assertNear(10, box[0]);
        assertTrue(box[1] >= 10 && box[1] < 10 + FONT.charHeight / 2);
    }

    @Test
    public void drawLinesDrawsOnlyTheRowsAsked() throws Exception {
        char[] text = "Hi\nHi".toCharArray();
        int[] box = bounds(g -> FONT.drawLines(g, text, FONT.layout(text, 240), 0, 100, 240, Graphics.HCENTER | Graphics.VCENTER, 1, 5));
        // The ink must lie within one line height below y 100, so only one of the two rows of
        // "Hi\nHi" may be drawn.
        assertTrue(box[1] >= 100 && box[3] < 100 + FONT.lineHeight);
    }
}
