/*
 * Drives the running MIDlet through its menus by key presses and checks GameScreen's static state
 * after each step. Keys are handled by the game loop, so waitForMenu and waitForDialog poll that
 * state through Host.waitUntil, and choose steps a menu to an item by its text. The one test runs
 * strictly in order: language choice, sound toggled off, two submenus and a dialog, the version
 * dialog, then exit, which must end the game thread.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

public class GameMIDletTest {

    private static void waitForMenu(final int state) throws Exception {
        Host.waitUntil("menu " + state, new Callable<Boolean>() {
            public Boolean call() {
                // A menu counts as reached only with no dialog open and loading finished, so the
                // next key lands on the menu itself.
                return GameScreen.screenId == 1 && GameScreen.menuState == state && GameScreen.dialog == null && !GameScreen.loading;
            }
        });
    }

    private static void waitForDialog() throws Exception {
        Host.waitUntil("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.dialog != null;
            }
        });
    }

    // Steps right through the menu to the item with the given text, then selects it.
    private static void choose(String item) throws Exception {
        // The item count bounds the loop, so a missing item stops it after one full pass, and the
        // assertion below then fails.
        for (int i = 0; i < GameScreen.menuItems.length && !GameScreen.menuItems[GameScreen.selectedItem].startsWith(item); ++i) {
            Host.key(Host.RIGHT);
        }
        assertTrue(GameScreen.menuItems[GameScreen.selectedItem].startsWith(item));
        Host.key(Host.SELECT);
    }

    @Test
    public void firstStartWalksFromTheTitleThroughTheMenusToExit() throws Exception {
        Host.start();
        // SELECT is sent only while screen 0 is still showing; if the game has already moved on,
        // the key is skipped.
        if (GameScreen.screenId == 0) {
            Host.key(Host.SELECT);
        }
        waitForMenu(6);
        Host.key(Host.DOWN);
        // DOWN loads the strings of langes.dat and UP goes back to langen.dat; entry 19 is
        // compared with a freshly loaded table.
        assertEquals(GameMIDlet.loadStringTable("langes.dat")[19], GameMIDlet.langStrings[19]);
        Host.key(Host.UP);
        assertEquals(GameMIDlet.loadStringTable("langen.dat")[19], GameMIDlet.langStrings[19]);
        Host.key(Host.SELECT);
        waitForMenu(17);
        Host.key(Host.LEFT_SOFT);
        waitForMenu(0);
        assertTrue(GameScreen.musicOn);
        Host.waitUntil("the menu music", () -> SoundManager.getPlayingSlot() == GameScreen.menuMusicId);

        choose(GameMIDlet.langStrings[22]);
        waitForMenu(3);
        choose(GameMIDlet.langStrings[30]);
        assertFalse(GameScreen.musicOn);
        // A playing slot of -1 is what the test takes as silence.
        Host.waitUntil("the music stops", () -> SoundManager.getPlayingSlot() == -1);
        Host.key(Host.RIGHT_SOFT);
        waitForMenu(0);

        choose(GameMIDlet.langStrings[25]);
        waitForMenu(8);
        choose(GameMIDlet.langStrings[27]);
        waitForDialog();
        assertEquals(GameMIDlet.langStrings[34], GameScreen.dialog.text);
        Host.key(Host.RIGHT_SOFT);
        waitForMenu(8);
        choose(GameMIDlet.langStrings[28]);
        waitForMenu(11);
        Host.key(Host.DOWN);
        // One DOWN in menu 11 moves scrollPos to 10.
        assertEquals(10, GameMIDlet.gameScreen.scrollPos);
        Host.key(Host.RIGHT_SOFT);
        waitForMenu(0);

        choose(GameMIDlet.langStrings[29]);
        waitForDialog();
        // The text must contain the MIDlet-Version that Host.start writes into the JAD.
        assertTrue(GameScreen.dialog.text.indexOf(" 1.0.0") >= 0);
        Host.key(Host.RIGHT_SOFT);
        waitForMenu(0);

        choose(GameMIDlet.langStrings[2]);
        Host.waitUntil("the MIDlet closes", new Callable<Boolean>() {
            public Boolean call() {
                return !GameScreen.midlet.gameThread.isAlive();
            }
        });
    }
}
