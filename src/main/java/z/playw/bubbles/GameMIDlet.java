/*
 * Starts the game and holds shared helpers and state. The constructor runs init, which resets
 * resource loading, restores the saved player name, and loads the saved game and the language
 * string tables. init then builds, loads and shows the GameScreen. Only after that does the
 * constructor start a thread whose run executes the game loop and quits when it returns. Static
 * helpers replace substrings, split text resources into string tables, and find or rewrite colours
 * inside a PNG's PLTE chunk, recomputing that chunk's CRC.
 */
package z.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.game.BitmapFont;
import app.game.GameScreen;
import app.game.LevelScreen;
import app.game.RecordStorage;
import app.game.ResourceLoader;
import app.game.SpriteSheet;
import app.game.TextTokenizer;

public class GameMIDlet extends MIDlet
        implements Runnable {

    public String versionTag = " " + getAppProperty("MIDlet-Version");
    public Display display;
    /**
     * Loaded when the class initializes, before the constructor runs; altFont is the same object
     * as mainFont.
     */
    public static final BitmapFont mainFont = BitmapFont.load(ResourceLoader.getInstance().readResource("BB_font_BW.nfont")), altFont = mainFont;
    public Thread gameThread;
    public static GameScreen gameScreen;

    public static boolean loadPlayerName() {
        // Cleared first because the name is inserted rather than assigned, and cleared again on
        // failure so callers see an empty name.
        GameMIDlet.playerName.delete(0, GameMIDlet.playerName.length());
        RecordStore rs = null;
        try {
            // false means a missing store throws instead of being created, which lands in the
            // catch and returns false.
            rs = RecordStore.openRecordStore("HiScoresData", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Reads whichever record the unsorted enumeration yields first.
            ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
            DataInputStream dis = new DataInputStream(bais);

            // The record bytes are already in memory, so the store can be closed before they are
            // decoded.
            rs.closeRecordStore();

            GameMIDlet.playerName.insert(0, dis.readUTF());

            dis.close();
        } catch (Exception e) {
            // an empty store throws before its close above
            RecordStorage.close(rs);
            GameMIDlet.playerName.delete(0, GameMIDlet.playerName.length());
            return false;
        }

        return true;
    }

    public static void savePlayerName() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF stores a two-byte length and then the encoded text, the form readUTF in
            // loadPlayerName expects; failures are only printed.
            dos.writeUTF(GameMIDlet.playerName.toString());
            RecordStorage.save("HiScoresData", baos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GameMIDlet() {
        // display must be set before init, which hands the screen to it; the thread starts last so
        // gameScreen exists when run calls gameLoop.
        display = Display.getDisplay(this);
        init();
        gameThread = new Thread(this);
        gameThread.start();
    }

    public static StringBuffer playerName = new StringBuffer("");
    /**
     * Seven rows of 21 values each; short keeps values up to 0xFF positive, which a Java byte
     * would not.
     */
    public static final short[][] colorTable = new short[][]{
                {0x11, 0x3D, 0x76, 0x1B, 0x79,
                    0xF1, 0x1F, 0x8D, 0xFF, 0x3D,
                    0x9C, 0xFF, 0xA1, 0xCF, 0xFF,
                    0xD3, 0xE8, 0xFF, 0xFF, 0xFF,
                    0xFF},
                {0x17, 0x52, 0x01, 0x29, 0x95,
                    0x01, 0x31, 0xB3, 0x01, 0x39,
                    0xCE, 0x01, 0x82, 0xFF, 0x53,
                    0xC4, 0xFF, 0xAE, 0xFF, 0xFF,
                    0xFF},
                {0x66, 0x04, 0x62, 0xBA, 0x10,
                    0xB3, 0xEA, 0x1A, 0xE8, 0xFF,
                    0x3C, 0xF7, 0xFF, 0xA0, 0xFB,
                    0xFF, 0xD3, 0xFD, 0xFF, 0xFF,
                    0xFF},
                {0x7E, 0x01, 0x10, 0xC3, 0x02,
                    0x1A, 0xE8, 0x02, 0x1E, 0xFF,
                    0x00, 0x20, 0xFD, 0x73, 0x84,
                    0xFD, 0xA6, 0xB0, 0xFF, 0xFF,
                    0xFF},
                {0x60, 0x3B, 0x02, 0x98, 0x5D,
                    0x01, 0xB6, 0x70, 0x01, 0xD1,
                    0x80, 0x01, 0xFF, 0xBE, 0x59,
                    0xFF, 0xE1, 0xB1, 0xFF, 0xFF,
                    0xFF},
                {0x75, 0x74, 0x07, 0x95, 0x93,
                    0x09, 0xC1, 0xBF, 0x0F, 0xE0,
                    0xDE, 0x1B, 0xFE, 0xFC, 0x34,
                    0xFE, 0xFF, 0x8D, 0xFF, 0xFF,
                    0xFF},
                {0x3C, 0x3C, 0x3C, 0x61, 0x61,
                    0x61, 0x6F, 0x6F, 0x6F, 0x8A,
                    0x8A, 0x8A, 0x95, 0x95, 0x95,
                    0xBA, 0xB9, 0xB9, 0xDD, 0xDD,
                    0xDD}
            };

    public final void startApp() throws MIDletStateChangeException {
        // All setup happens in the constructor, so starting or resuming only asks for a repaint.
        GameScreen.needsRedraw = true;
    }
    public static Random random = new Random(System.currentTimeMillis());

    public static final String replaceAll(String original, String remove, String change) {
        if (original.length() == 0) {
            return original;
        }

        int len = remove.length();

        // An empty remove string must return early: indexOf of an empty string is 0, so the loop
        // would never advance.
        if (len == 0) {
            return original;
        }

        int ofs;

        StringBuffer destination = new StringBuffer();

        // Example: original "a¬b¬", remove "¬", change "\n": the match at 1 appends "a\n" and
        // leaves "b¬", the next appends "b\n" and leaves "", giving "a\nb\n". Cutting the text
        // past each match means inserted text is never searched again.
        while ((ofs = original.indexOf(remove)) != -1) {
            if (ofs != 0) {
                destination.append(original.substring(0, ofs) + change);
            } else {
                destination.append(change);
            }
            original = original.substring(ofs + len);
        }
        destination.append(original);

        return destination.toString();
    }

    public static final String[] loadStringTable(String resourceFileName) {
        String[] destination;

        // The bytes are decoded with the platform's default encoding.
        String input = new String(ResourceLoader.getInstance().readResource(resourceFileName));

        TextTokenizer tokenizer = new TextTokenizer(input, '\n');

        destination = new String[tokenizer.tokenCount];

        for (int i = 0; i < destination.length; i++) {
            // A ¬ in the resource marks a line break inside a single entry.
            destination[i] = replaceAll(tokenizer.nextToken(), "¬", "\n");

            // Strips the carriage return left by files with CRLF line ends.
            if (destination[i].endsWith("\r")) {
                destination[i] = destination[i].substring(0, destination[i].length() - 1);
            }
        }

        return destination;
    }

    public final void pauseApp() {
        // game may be null, since init leaves it null once the screen is set up.
        if (GameScreen.game != null) {
            GameScreen.game.pause();
        }
    }

    public final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }

    public final void init() {
        ResourceLoader.getInstance().reset();
        // Record storage is initialized before anything reads the name or the saved game from it.
        RecordStorage.init(this);

        if (RecordStorage.available) {
            loadPlayerName();

            // With no saved name, the zedalias application property, when present, becomes the
            // name and is saved at once.
            if (GameMIDlet.playerName.toString().equals("")) {
                String alias = getAppProperty("zedalias");

                if (alias != null) {
                    GameMIDlet.playerName.insert(0, alias);
                    savePlayerName();
                }
            }
        }

        LevelScreen.loadSave();

        // -1 means no language has been chosen: index 0 is taken, its two tables are loaded
        // directly, and returnToMenu is set.
        if (GameScreen.languageIndex == -1) {
            GameScreen.returnToMenu = true;

            GameScreen.languageIndex = 0;

            langStrings = loadStringTable("langen.dat");
            highScoreLines = loadStringTable("HighScoresen.dat");
        } else {
            GameScreen.loadLanguage(GameScreen.languageIndex);
        }

        // A LevelScreen with loadPending set is installed only while the GameScreen is
        // constructed, loaded and entered, and game is cleared to null afterwards.
        GameScreen.game = new LevelScreen();
        LevelScreen.loadPending = true;

        gameScreen = new GameScreen(this);

        gameScreen.loadResources();
        gameScreen.enterState();

        display.setCurrent(gameScreen);

        GameScreen.game = null;
    }

    public static boolean applyPalette(byte[] png, short[][] palette) {
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, its data
        // and a 4-byte CRC, so the next chunk starts 12 + length bytes on; a 13-byte chunk at 8
        // puts the next one at 33.
        int seek = 8;

        while (seek < png.length) {
            int chunkLength = (png[seek] << 24) + (png[seek + 1] << 16)
                    + (png[seek + 2] << 8)
                    + (png[seek + 3] & 0xFF);

            int l = 4;

            // The pre-increments advance l only while the type keeps matching, so l is 7 after a
            // full PLTE match and the l++ below makes it 8, the offset of the chunk data.
            if (png[seek + l] == (byte) 'P'
                    && png[seek + (++l)] == (byte) 'L'
                    && png[seek + (++l)] == (byte) 'T'
                    && png[seek + (++l)] == (byte) 'E') {
                l++;

                for (int i = 0; i < palette.length; i++) {
                    // Each palette row is an entry index followed by red, green and blue; entry 2
                    // sits 6 bytes into the data. Indexes must lie within the chunk's entries.
                    int o = seek + l + (palette[i][0] * 3);

                    png[o] = (byte) (palette[i][1] & 0xFF);
                    png[o + 1] = (byte) (palette[i][2] & 0xFF);
                    png[o + 2] = (byte) (palette[i][3] & 0xFF);
                }

                // write checksum

                long checksum = SpriteSheet.crc32(png, seek + 4, chunkLength + 4);

                int crcpos = seek + 8 + chunkLength;

                png[crcpos] = (byte) ((checksum & 0xFF000000L) >> 24);
                png[crcpos + 1] = (byte) ((checksum & 0x00FF0000L) >> 16);
                png[crcpos + 2] = (byte) ((checksum & 0x0000FF00L) >> 8);
                png[crcpos + 3] = (byte) (checksum & 0x000000FFL);

                // Only the first PLTE chunk is changed.
                return true;
            }

            // move to the next chunk
            seek += 4 + chunkLength + 8;
        }

        // Reached when no PLTE chunk exists; the bytes are then left unchanged.
        return false;
    }

    public static byte[] recoloredCopy(byte[] png, short[][] palette) {
        // Works on a copy so the source bytes stay unchanged; returns null when the image has no
        // PLTE chunk.
        byte[] destination = new byte[png.length];

        System.arraycopy(png, 0, destination, 0, png.length);

        if (applyPalette(destination, palette)) {
            return destination;
        }

        return null;
    }

    public static short findPaletteIndex(byte[] png, short[] color) {
        int seek = 8;

        while (seek < png.length) {
            int chunkLength = (png[seek] << 24) + (png[seek + 1] << 16)
                    + (png[seek + 2] << 8)
                    + (png[seek + 3] & 0xFF);

            int l = 4;

            if (png[seek + l] == (byte) 'P'
                    && png[seek + (++l)] == (byte) 'L'
                    && png[seek + (++l)] == (byte) 'T'
                    && png[seek + (++l)] == (byte) 'E') {
                l++;

                int i = 0;

                // scan RGB triples from the start of the palette data
                while (i < chunkLength) {
                    // Components are compared after narrowing to byte, so 0xFF in color matches a
                    // stored 0xFF. The first match wins; a match at data offset 9 returns entry 3.
                    if (png[seek + l + i] == (byte) color[0]
                            && png[seek + l + i + 1] == (byte) color[1]
                            && png[seek + l + i + 2] == (byte) color[2]) {
                        return (short) (i / 3);
                    }
                    i += 3;
                }
            }

            // move to the next chunk
            seek += 4 + chunkLength + 8;
        }

        // -1 when there is no PLTE chunk or no entry matches.
        return -1;
    }

    public final void quit() {
        try {
            destroyApp(false);
            // Tells the application manager that the MIDlet is now destroyed.
            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled by init when no language had been chosen.
     */
    public static String[] langStrings;
    public static String[] highScoreLines;

    public final void run() {
        // gameLoop blocks this thread until the game ends, then the MIDlet exits.
        gameScreen.gameLoop();
        quit();
    }
}
