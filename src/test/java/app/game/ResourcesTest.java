/*
 * Checks the game's packed resources against how the code uses them. The blue bubble PNG must
 * recolour into each colour of GameMIDlet.colorTable, and palette entries must be found in a PNG's
 * PLTE chunk. Each .aej sprite sheet must have the sequences and palettes its callers draw, with
 * the end times drawAt reports. Results are read back pixel by pixel with getRGB.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

public class ResourcesTest {

    private static final String[] SHEETS = {"items", "alga0", "alga1", "alga2", "alga3", "pops", "coin", "jellyfish",
            "explosions", "bombs", "fish", "electric", "pifBigFish"};
    // sequences each sheet's callers draw, and the palettes (frameIndex) they select
    private static final int[] SEQUENCES = {9, 1, 1, 1, 1, 1, 1, 1, 1, 2, 5, 1, 1};
    /**
     * Index by index with SHEETS and compared with each sheet's frameCount, for example 6 palettes
     * for explosions.
     */
    private static final int[] PALETTES = {1, 1, 1, 1, 1, 1, 1, 1, 6, 1, 1, 1, 1};

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    private static SpriteSheet sheet(String name) {
        return new SpriteSheet(ResourceLoader.getInstance().readResource(name + ".aej"), null, true, 10000);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void blueBubbleRecoloursIntoEachBubbleColour() {
        byte[] png = ResourceLoader.getInstance().readResource("blueBubble.png");
        // colorTable[0] holds the blue tones, three shorts per entry; each triple is looked up in
        // the PNG to find its palette index, and that index gets the matching triple of the target
        // colour.
        short[] blue = GameMIDlet.colorTable[0];
        Set<Short> indices = new HashSet<>();
        for (int color = 0; color < GameMIDlet.colorTable.length; ++color) {
            short[] tones = GameMIDlet.colorTable[color];
            short[][] palette = new short[blue.length / 3][];
            for (int entry = 0; entry < palette.length; ++entry) {
                int o = entry * 3;
                short index = GameMIDlet.findPaletteIndex(png, new short[]{blue[o], blue[o + 1], blue[o + 2]});
                indices.add(index);
                palette[entry] = new short[]{index, tones[o], tones[o + 1], tones[o + 2]};
            }
            byte[] copy = GameMIDlet.recoloredCopy(png, palette);
            Image bubble = Image.createImage(copy, 0, copy.length);

            assertEquals(16, bubble.getWidth());
            // The centre pixel (8, 8) must be the third tone triple, fully opaque, and the corner
            // must be fully transparent.
            assertEquals(0xFF000000 | tones[6] << 16 | tones[7] << 8 | tones[8], pixel(bubble, 8, 8));
            assertEquals(0, pixel(bubble, 0, 0) >>> 24);
        }
        // All colours reuse the same blue lookups, which must land on seven distinct palette
        // indices.
        assertEquals(7, indices.size());
    }

    @Test
    public void findPaletteIndexMatchesWholeEntriesOfThePaletteOnly() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A minimal PNG: eight zero bytes where the signature goes, a PLTE chunk of six bytes
        // holding entries (10, 20, 30) and (40, 50, 60), a zero checksum, then an empty IEND
        // chunk.
        out.write(new byte[8]);
        out.writeInt(6);
        out.writeBytes("PLTE");
        out.write(new byte[]{10, 20, 30, 40, 50, 60});
        out.writeInt(0);
        out.writeInt(0);
        out.writeBytes("IEND");
        out.writeInt(0);
        byte[] png = bytes.toByteArray();

        assertEquals(1, GameMIDlet.findPaletteIndex(png, new short[]{40, 50, 60}));
        // bytes that straddle two entries, and a colour found only past the palette, in its checksum
        assertEquals(-1, GameMIDlet.findPaletteIndex(png, new short[]{20, 30, 40}));
        assertEquals(-1, GameMIDlet.findPaletteIndex(png, new short[]{0, 0, 0}));
    }

    @Test
    public void everySheetDrawsEachSequenceAndPaletteItsCallersUse() {
        for (int s = 0; s < SHEETS.length; ++s) {
            SpriteSheet sheet = sheet(SHEETS[s]);
            assertTrue(SHEETS[s], sheet.sequenceCount >= SEQUENCES[s]);
            assertEquals(SHEETS[s], PALETTES[s], sheet.frameCount);
            Set<Integer> colours = new HashSet<>();
            for (int sequence = 0; sequence < SEQUENCES[s]; ++sequence) {
                assertTrue(SHEETS[s], sheet.sequenceLengths[sequence] > 0);
                for (int frame = 0; frame < PALETTES[s]; ++frame) {
                    // frameIndex picks the palette the next drawAt uses.
                    sheet.frameIndex = (byte) frame;
                    Image image = Image.createImage(240, 320);
                    sheet.drawAt(image.getGraphics(), sequence, 0L, 100, 150, (byte) 0, true);
                    int[] rgb = new int[240 * 320];
                    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
                    // the first pixel off the white ground: the sprite's own colour (its transparent outside draws nothing)
                    int drawn = -1;
                    // A new Image is white, which getRGB reads as -1, so the loop stops at the
                    // first pixel of another colour.
                    for (int i = 0; i < rgb.length && drawn == -1; ++i) {
                        drawn = rgb[i];
                    }
                    assertNotEquals(SHEETS[s] + " " + sequence + "/" + frame, -1, drawn);
                    colours.add(drawn);
                }
            }
            // each item icon, bomb and explosion palette has a colour of its own (the fish's states share one)
            if (!SHEETS[s].equals("fish")) {
                // Each sequence and palette pair needs its own colour, for example 9 × 1 = 9 for
                // items and 1 × 6 = 6 for explosions.
                assertEquals(SHEETS[s], SEQUENCES[s] * PALETTES[s], colours.size());
            }
        }
    }

    @Test
    public void sequencesTimeAsTheCallersExpect() throws IOException {
        SpriteSheet jellyfish = sheet("jellyfish");
        // Ten milliseconds per tick: at exactly the sequence length drawAt returns 0, one
        // millisecond earlier 1.
        int length = jellyfish.sequenceLengths[0] * 10;
        Image image = Image.createImage(240, 320);
        assertEquals(0, jellyfish.drawAt(image.getGraphics(), 0, length, 100, 150, (byte) 1, true));
        assertEquals(1, jellyfish.drawAt(image.getGraphics(), 0, length - 1, 100, 150, (byte) 1, true));

        SpriteSheet fish = sheet("fish");
        for (int state = 0; state < 5; ++state) {
            // With false as the last argument, each of the fish's first five sequences returns -1
            // once its time has run out.
            assertEquals(-1, fish.drawAt(image.getGraphics(), state, fish.sequenceLengths[state] * 10, 100, 150, (byte) 0, false));
        }

        // a cell 200 pixels wide, one colour in runs of up to 256 pixels, shown for 200 ticks of 10 ms
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{0, 0, 1, (byte) 200, 100, 1, 1, 8});
        out.writeShort(0xF00F);
        out.writeInt(79);
        out.writeInt(0);
        for (int i = 0; i < 78; ++i) {
            out.write(255);
        }
        out.write(new byte[]{31, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, (byte) 200, 0});
        SpriteSheet large = new SpriteSheet(bytes.toByteArray(), null, true, 10000);
        // Drawn at (20, 20), the 200-wide cell reaches x 20 + 200 - 1 = 219 at blue, and at 200
        // ticks × 10 ms = 2000 it returns -1.
        assertEquals(0, large.drawAt(image.getGraphics(), 0, 1990L, 20, 20, (byte) 0, false));
        assertEquals(0xFF0000FF, pixel(image, 219, 119));
        assertEquals(-1, large.drawAt(image.getGraphics(), 0, 2000L, 20, 20, (byte) 0, false));

        SpriteSheet coin = sheet("coin");
        Image meter = ResourceLoader.getInstance().readImage("multiColor.png");
        // The coin cell must match the size of multiColor.png.
        assertEquals(meter.getWidth(), coin.cellSizes[0]);
        assertEquals(meter.getHeight(), coin.cellSizes[1]);
    }
}
