/*
 * Runs the MIDlet under MicroEmulator's headless runner and gives the tests keys and polling.
 * start writes a temporary JAD naming the MIDlet, its version and score and game addresses on
 * PORT, launches the emulator, and returns only once GameScreen reports the loop running. key and
 * waitUntil both sleep between steps so the game thread gets time to act.
 */
package app.game;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import z.playw.bubbles.GameMIDlet;

// Starts the MIDlet once per JVM in MicroEmulator without a window, and hands it keys as the phone does.
public final class Host {

    /**
     * The codes the emulated keypad sends for soft keys, select and arrows; digit keys are sent as
     * their character codes, such as '0'.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The system property scores.port overrides 8643; RecordStorageTest starts its score server on
     * the same value.
     */
    public static final int PORT = Integer.getInteger("scores.port", 8643).intValue();

    private static boolean started;

    public static synchronized void start() throws Exception {
        // started is set only once the game loop runs, so a start that fails is tried again by the
        // next caller; synchronized keeps two callers from launching it twice.
        if (started) {
            return;
        }

        File jad = File.createTempFile("bubbles", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Bubbles\nMIDlet-Vendor: playw\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Bubbles, , z.playw.bubbles.GameMIDlet\n"
                + "zedscores: http://127.0.0.1:" + PORT + "/scores\n"
                + "zedgames: http://127.0.0.1:" + PORT + "/games\n"
                + "zedpayload: 0010A1B2C3D4E5F60718\n");
        out.close();
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "z.playw.bubbles.GameMIDlet"});
        waitUntil("the game loop runs", new Callable<Boolean>() {
            public Boolean call() {
                return GameMIDlet.gameScreen != null && GameScreen.running;
            }
        });
        started = true;
    }

    // A key press and its release, as the phone's keypad sends them.
    public static void key(int keyCode) throws Exception {
        GameMIDlet.gameScreen.keyPressed(keyCode);
        GameMIDlet.gameScreen.keyReleased(keyCode);
        // Gives the game loop 60 ms to act on the key before the next one.
        Thread.sleep(60L);
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked every 20 ms; after 10 seconds fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(20L);
        }
    }
}
