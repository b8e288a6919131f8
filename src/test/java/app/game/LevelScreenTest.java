/*
 * Tests LevelScreen's rules by setting its static state directly and letting the running game loop
 * act on it. play forces the level and lives and switches screens through GameScreen.nextScreen.
 * passIntro answers the intro, chain pauses play and swaps in a hand-built chain, and fire resumes
 * play and shoots a given colour or special from a given x. Results are read by polling bubble
 * states, where 5 or more is taken as burst, and scores, lives and phases. The @After hook pauses
 * any level left running so its chain does not keep moving.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

// Play through the game loop as GameMIDlet runs it; chains are laid on the last stretch of the first level's path, under which
// the shooter fires straight up. The game's dice always roll 3: the bubbles that it adds behind a chain are all of colour 3,
// which no test chain holds next to its rear, and carry no item, and no coin turns up by chance.
public class LevelScreenTest {

    // Plays `level`, from the main menu.
    private static LevelScreen play(int level) throws Exception {
        Host.start();
        // Only nextInt is replaced, with a fresh instance on every play.
        GameMIDlet.random = new Random() {
            public int nextInt() {
                return 3;
            }
        };
        // Menu state 0 and screen 1 come first, and the test waits for loading to finish before
        // asking for screen 2.
        GameScreen.menuState = 0;
        GameScreen.nextScreen = 1;
        Host.waitUntil("the menu", () -> GameScreen.screenId == 1 && !GameScreen.loading);
        // Stored one lower because the pending load moves it on by one: play(1) stores 0, and the
        // test calling it later finds level 1.
        LevelScreen.level = level - 1;
        LevelScreen.lives = 3;
        LevelScreen.loadPending = true;
        GameScreen.nextScreen = 2;
        passIntro();
        // A non-null head means the level's chain exists, so a test can replace it.
        Host.waitUntil("play", () -> GameScreen.game != null && !GameScreen.loading && LevelScreen.head != null);
        return GameScreen.game;
    }

    // The level's intro waits for a key once it shows "press a key".
    private static void passIntro() throws Exception {
        Host.waitUntil("the level's intro", () -> GameScreen.loading && GameScreen.titleText != null
                && GameScreen.statusText == GameMIDlet.langStrings[38]);
        Host.key(Host.SELECT);
    }

    // Pauses play and puts a chain of these colours in place of the one rolling.
    private static ActorNode[] chain(LevelScreen game, int cell, int... colours) throws Exception {
        game.pause();
        // The pause lets a frame in progress end before the chain is replaced under it.
        Thread.sleep(50L);
        ActorNode[] nodes = new ActorNode[colours.length];
        for (int i = 0; i < nodes.length; ++i) {
            // Bubbles sit SPACING cells apart from cell onwards, so nodes[0] is the head at the
            // lowest cell; updatePosition sets posX, which fire aims at, and the links run both
            // ways.
            nodes[i] = new ActorNode(0, colours[i], cell + LevelScreen.SPACING * i, 0, 0, -1);
            nodes[i].updatePosition();
            if (i > 0) {
                nodes[i].prevNode = nodes[i - 1];
                nodes[i - 1].nextNode = nodes[i];
            }
        }
        LevelScreen.head = nodes[0];
        return nodes;
    }

    private static void fire(LevelScreen game, int x, int colour) throws Exception {
        // lane holds the loaded shot: colours are 0 and up, and the tests fire -1 as a multicolour
        // and -2 as a bomb.
        game.lane = colour;
        // Moving the shooter to x makes the upward shot hit the bubble at that x.
        game.centerX = x;
        game.resume();
        Host.key(Host.SELECT);
    }

    @After
    public void pauseTheGame() {
        if (GameScreen.game != null && !GameScreen.loading) {
            GameScreen.game.pause();
        }
    }

    @Test
    public void aShotCompletingThreeOfAColourBurstsThemAndScores() throws Exception {
        LevelScreen game = play(0);
        // Chain 1, 0, 0, 2 hit by colour 0 at nodes[1] makes three 0s, which burst while the 1 and
        // the 2 beside them stay; three bubbles score 30, as the lightning test pins exactly.
        ActorNode[] nodes = chain(game, LevelScreen.trackEnd - 80, 1, 0, 0, 2);
        long score = game.score;
        fire(game, nodes[1].posX, 0);
        Host.waitUntil("the burst", () -> nodes[1].state >= 5 && nodes[2].state >= 5);
        assertTrue(nodes[0].state < 5 && nodes[3].state < 5);
        assertTrue(game.score >= score + 30);
        assertEquals(game.score, GameScreen.score);
        assertTrue(game.fillPercent > 0);
    }

    @Test
    public void theChainReachingTheFishCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        boolean online = RecordStorage.highScoresOffered;
        // Cleared for this test and restored in finally whatever the outcome, so other tests see
        // the earlier value.
        RecordStorage.highScoresOffered = false;
        try {
            LevelScreen game = play(0);
            LevelScreen.lives = 2;
            // A single bubble two cells from trackEnd reaches the end at once; phase 4 marks the
            // lost life and a phase below 4 the replay.
            chain(game, LevelScreen.trackEnd - 2, 0);
            game.resume();
            Host.waitUntil("a life lost", () -> game.phase == 4);
            Host.waitUntil("the level again", () -> game.phase < 4);
            assertEquals(1, LevelScreen.lives);
            chain(game, LevelScreen.trackEnd - 2, 0);
            game.resume();
            // Losing the last life returns to the main menu with level -1, menu state 0 and the
            // level's score carried into GameScreen.score.
            Host.waitUntil("the main menu", () -> GameScreen.screenId == 1 && !GameScreen.loading);
            assertEquals(-1, LevelScreen.level);
            assertEquals(0, GameScreen.menuState);
            assertEquals(game.score, GameScreen.score);
        } finally {
            RecordStorage.highScoresOffered = online;
        }
    }

    @Test
    public void clearingALevelLeadsToTheNextAndTheLastToTheEnding() throws Exception {
        // Starts on the second-to-last level; cheatUnlocked lets key '0' clear a level, and
        // finally turns it off again.
        LevelScreen game = play(LevelScreen.LEVELS.length - 2);
        GameScreen.cheatUnlocked = true;
        try {
            Host.key('0');
            Host.waitUntil("level complete", () -> game.phase == 3);
            long score = game.score;
            Host.waitUntil("the last level's intro", () -> GameScreen.loading && LevelScreen.level == LevelScreen.LEVELS.length - 1);
            // The score rises between phase 3 and the next intro.
            assertTrue(game.score > score);
            assertEquals(2, LevelScreen.background);
            passIntro();
            Host.waitUntil("play", () -> !GameScreen.loading);
            Host.key('0');
            // After the last level screen 3 shows, its intro also waits for a key, and then play
            // restarts at level 0.
            Host.waitUntil("the ending", () -> GameScreen.screenId == 3);
            passIntro();
            Host.waitUntil("a new round", () -> GameScreen.screenId == 2 && LevelScreen.level == 0 && LevelScreen.head != null);
        } finally {
            GameScreen.cheatUnlocked = false;
        }
    }

    @Test
    public void pauseResumesWhereItStoppedAndExitThenContinuePlaysTheLevelAgain() throws Exception {
        LevelScreen game = play(1);
        LevelScreen.lives = 2;
        // LEFT_SOFT pauses into menu state 13; LevelScreen.time must not move during 100 ms of
        // pause, and SELECT resumes it.
        Host.key(Host.LEFT_SOFT);
        assertTrue(game.paused);
        assertEquals(13, GameScreen.menuState);
        long time = LevelScreen.time;
        Thread.sleep(100L);
        assertEquals(time, LevelScreen.time);
        Host.key(Host.SELECT);
        Host.waitUntil("play goes on", () -> LevelScreen.time > time);

        // LEFT_SOFT, UP, SELECT leaves to the main menu; two SELECTs there continue the saved
        // game, which must keep level, lives and score.
        Host.key(Host.LEFT_SOFT);
        Host.key(Host.UP);
        Host.key(Host.SELECT);
        Host.waitUntil("the main menu", () -> GameScreen.screenId == 1 && !GameScreen.loading);
        Host.key(Host.SELECT);
        Host.key(Host.SELECT);
        passIntro();
        Host.waitUntil("play", () -> GameScreen.game != null && !GameScreen.loading);
        assertEquals(1, LevelScreen.level);
        assertEquals(2, LevelScreen.lives);
        assertEquals(game.score, GameScreen.game.score);
    }

    @Test
    public void saveGameAndLoadSaveRoundTrip() throws Exception {
        Host.start();
        int language = GameScreen.languageIndex;
        LevelScreen.level = 2;
        LevelScreen.lives = 1;
        GameScreen.score = 1234L;
        // The values are overwritten before loadSave so that only the record can restore them,
        // language included.
        LevelScreen.saveGame();
        LevelScreen.level = -1;
        LevelScreen.lives = 3;
        GameScreen.score = 0L;
        GameScreen.languageIndex = -1;
        LevelScreen.loadSave();
        assertEquals(language, GameScreen.languageIndex);
        assertEquals(2, LevelScreen.level);
        assertEquals(1, LevelScreen.lives);
        assertEquals(1234L, GameScreen.score);

        RecordStore.deleteRecordStore("BubblesSave");
        // With the record store deleted, loadSave sets language and level to -1 instead of leaving
        // them.
        LevelScreen.loadSave();
        assertEquals(-1, GameScreen.languageIndex);
        assertEquals(-1, LevelScreen.level);
        GameScreen.languageIndex = language;
    }

    @Test
    public void multicolourJoinsAnyColour() throws Exception {
        LevelScreen game = play(0);
        // Colour 3 is the dice colour; a multicolour shot at nodes[1] joins the two 3s and bursts
        // them.
        ActorNode[] nodes = chain(game, LevelScreen.trackEnd - 80, 1, 3, 3, 2);
        fire(game, nodes[1].posX, -1);
        Host.waitUntil("the burst", () -> nodes[1].state >= 5 && nodes[2].state >= 5);
    }

    @Test
    public void aBombBurstsTheBubblesNearWhereItHits() throws Exception {
        LevelScreen game = play(0);
        ActorNode[] nodes = chain(game, LevelScreen.trackEnd - 80, 0, 1, 2, 3, 4);
        // No two neighbours match, so only the bomb bursts anything: nodes[0] to nodes[2] go,
        // nodes[4] stays, and shakeUntil is set ahead of the game time.
        fire(game, nodes[1].posX, -2);
        Host.waitUntil("the blast", () -> nodes[1].state >= 5);
        assertTrue(nodes[0].state >= 5 && nodes[2].state >= 5 && nodes[4].state < 5);
        assertTrue(game.shakeUntil > LevelScreen.time);
    }

    @Test
    public void eachItemDoesWhatTheItemsPageSays() throws Exception {
        LevelScreen game = play(0);
        // Each round builds a fresh chain 0, 1, 2, 0, 0 with the item on the rear bubble; colour 0
        // shot at nodes[3] makes three 0s, so the item bubble bursts and its popup text must match
        // ITEM_TEXT.
        for (int item : new int[]{0, 2, 4, 3, 7, 8, 1}) {
            ActorNode[] nodes = chain(game, LevelScreen.trackEnd - 80, 0, 1, 2, 0, 0);
            nodes[4].extraSpriteId = item;
            int lives = LevelScreen.lives;
            fire(game, nodes[3].posX, 0);
            Host.waitUntil("the item's burst", () -> nodes[4].state >= 5);
            assertEquals(GameScreen.formatMessage(LevelScreen.ITEM_TEXT[item], 0, null), game.popupText);
            int cell = nodes[1].cellIndex;
            Thread.sleep(200L);
            // After 200 ms: item 0 keeps nodes[1] in its cell, 2 moves it back, and 4 bursts
            // nodes[0] but not nodes[1] and sets a delay. Items 3 and 7 load -2 and -1, 8 adds a
            // life, and item 1 has only its text checked.
            switch (item) {
                case 0:
                    assertEquals(cell, nodes[1].cellIndex);
                    break;
                case 2:
                    assertTrue(nodes[1].cellIndex < cell);
                    break;
                case 4:
                    assertTrue(nodes[0].state >= 5 && nodes[1].state < 5);
                    assertEquals(0, game.effectType[0]);
                    assertTrue(LevelScreen.delayUntil >= LevelScreen.time);
                    break;
                case 3:
                    assertEquals(-2, game.lane);
                    break;
                case 7:
                    assertEquals(-1, game.lane);
                    break;
                case 8:
                    assertEquals(lives + 1, LevelScreen.lives);
                    break;
                default:
                    break;
            }
        }
    }

    @Test
    public void aLightningAtTheFrontOfARunBurstsEachBubbleOnce() throws Exception {
        LevelScreen game = play(0);
        ActorNode[] nodes = chain(game, LevelScreen.trackEnd - 80, 1, 0, 0, 2);
        // The item sits on the front 0 of the run; exactly 30 points for three bubbles means none
        // is counted twice.
        nodes[1].extraSpriteId = 4;
        long score = game.score;
        fire(game, nodes[2].posX, 0);
        Host.waitUntil("the burst", () -> game.score != score);
        assertEquals(score + 30, game.score);
    }

    @Test
    public void aBurstThatAClosingGapCausesIsACombo() throws Exception {
        LevelScreen game = play(0);
        ActorNode[] nodes = chain(game, LevelScreen.trackEnd - 80, 1, 0, 0, 2, 2, 0, 3);
        // Colour 2 at nodes[3] bursts three 2s; the gap closing brings nodes[2] beside nodes[5],
        // and those three 0s burst as a combo of 2, while the 1 and the 3 at the ends stay.
        fire(game, nodes[3].posX, 2);
        Host.waitUntil("the combo", () -> nodes[5].state >= 5);
        assertTrue(nodes[1].state >= 5 && nodes[2].state >= 5 && nodes[0].state < 5 && nodes[6].state < 5);
        assertEquals(GameScreen.formatMessage(60, 2, null), game.comboBuf.toString());
    }

    @Test
    public void aCoinPaysWhenShotAndIsGone() throws Exception {
        LevelScreen game = play(0);
        // One bubble at cell 0 keeps the chain out of the way; coin 0 gets x 120, 240 in
        // coinPositions[1] and ten seconds to live, and the shot from x 120 must collect it,
        // ending it early and paying at least 100.
        chain(game, 0, 1);
        game.coinPositions[0] = 120;
        game.coinPositions[1] = 240;
        game.coinUntil[0] = LevelScreen.time + 10000L;
        long score = game.score;
        fire(game, 120, 0);
        Host.waitUntil("the coin paid", () -> game.coinUntil[0] < LevelScreen.time);
        assertTrue(game.score >= score + 100);
    }
}
