/*
 * Tests the online high scores, both through GameScreen's menu flows that name the player, submit
 * a score and list ranks, and through RecordStorage requests made directly. Before each test a
 * Python score server starts on Host.PORT, appending its output to target/score_server.log, and
 * the test waits until the port accepts connections; the server is destroyed afterwards. Flows run
 * on a thread of their own through menu, so the test thread can answer their dialogs with keys and
 * then join the flow.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

// The online high scores through GameScreen's own flow, against the score service's stand-in.
public class RecordStorageTest {

    private Process server;

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
        Host.waitUntil("the menu", () -> GameScreen.screenId == 1 && !GameScreen.loading);
    }

    @Before
    public void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/score_server.py", String.valueOf(Host.PORT)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/score_server.log"))).start();
        Host.waitUntil("the score service listens", () -> {
            try {
                new Socket("127.0.0.1", Host.PORT).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // playerName is shared static state, so each test starts with no alias.
        GameMIDlet.playerName.setLength(0);
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        // waitFor makes sure the process has ended before the next test starts another on the same
        // port.
        server.waitFor();
    }

    // Runs menu state `state` on a thread of its own, as the game loop would.
    private static Thread menu(int state) {
        GameScreen.menuState = state;
        Thread flow = new Thread(() -> GameMIDlet.gameScreen.updateMenu());
        flow.start();
        return flow;
    }

    private static TextDialog await(String text) throws Exception {
        Host.waitUntil(text, () -> GameScreen.dialog != null && GameScreen.dialog.text.equals(text));
        return GameScreen.dialog;
    }

    private static void answer(String text, int key) throws Exception {
        TextDialog shown = await(text);
        Host.key(key);
        // The dialog is compared by identity, since the same text can come back in a new dialog,
        // as with the error shown twice.
        Host.waitUntil("the dialog closes", () -> GameScreen.dialog != shown);
    }

    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); ++i) {
            Host.key(digits.charAt(i));
        }
    }

    // A request straight through RecordStorage, as the player `name`.
    private static int request(int type, String name, byte[] body) throws Exception {
        // The request goes out under the global playerName and runs on the calling thread; the
        // tests expect resultCode 0 when it is accepted.
        GameMIDlet.playerName.setLength(0);
        GameMIDlet.playerName.append(name);
        RecordStorage request = new RecordStorage(type, new ByteArrayOutputStream());
        request.output.write(body);
        request.run();
        return request.resultCode;
    }

    private static byte[] score(long points) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The body is the bytes 1, 1, 3, then the points as an 8-byte big-endian long, then the
        // byte 9.
        out.write(new byte[]{1, 1, 3});
        out.writeLong(points);
        out.write(9);
        return bytes.toByteArray();
    }

    @Test
    public void namesThePlayerThenSubmitsAScore() throws Exception {
        String[] texts = GameMIDlet.highScoreLines;
        Thread flow = menu(15);
        answer(texts[2], Host.LEFT_SOFT);
        TextDialog entry = await(texts[5]);
        // Repeated presses of one key cycle its letters: "223" gives two letters, too short to
        // accept, and RIGHT_SOFT removes the last, leaving "B"; then "666" adds O and "22" adds B,
        // making "BOB".
        type("223");
        Host.key(Host.LEFT_SOFT);
        assertSame("a name of 2 letters is refused", entry, GameScreen.dialog);
        Host.key(Host.RIGHT_SOFT);
        assertEquals("B", GameScreen.textInput.buffer.toString());
        type("666");
        type("22");
        answer(texts[5], Host.LEFT_SOFT);
        flow.join(10000L);
        assertEquals("BOB", GameMIDlet.playerName.toString());
        assertEquals("BOB", GameMIDlet.gameScreen.highScores[0].name);

        GameScreen.score = 1234L;
        // Menu state 5 with score 1234 submits it and returns to state 15, where the table shows
        // it; loadPlayerName then finds the alias saved.
        menu(5).join(10000L);
        assertEquals(15, GameScreen.menuState);
        assertEquals(1234L, GameMIDlet.gameScreen.highScores[0].points);
        assertTrue("the alias is in the record store", GameMIDlet.loadPlayerName());
        assertEquals("BOB", GameMIDlet.playerName.toString());
    }

    @Test
    public void offersAFreeVariantOfATakenName() throws Exception {
        // Registering BOB directly with request type 2 takes the name, so the flow offers "BOB2"
        // in the texts[11] dialog instead.
        assertEquals(0, request(2, "", "BOB".getBytes()));
        String[] texts = GameMIDlet.highScoreLines;
        Thread flow = menu(15);
        answer(texts[2], Host.LEFT_SOFT);
        await(texts[5]);
        type("2266622");
        answer(texts[5], Host.LEFT_SOFT);
        answer(texts[11] + " BOB2", Host.LEFT_SOFT);
        flow.join(10000L);
        assertEquals("BOB2", GameMIDlet.playerName.toString());
    }

    @Test
    public void reportsTheServiceDownAndReturnsToTheMenu() throws Exception {
        // Stopped before the flow starts, so its first request fails: LEFT_SOFT brings the same
        // error again, and RIGHT_SOFT leaves the flow in menu state 0.
        stopServer();
        GameMIDlet.playerName.append("BOB");
        String[] texts = GameMIDlet.highScoreLines;
        String error = texts[7] + ". " + texts[14];
        Thread flow = menu(15);
        answer(error, Host.LEFT_SOFT);
        answer(error, Host.RIGHT_SOFT);
        flow.join(10000L);
        assertEquals(0, GameScreen.menuState);
    }

    @Test
    public void showsThePlayersRankBelowTheTable() throws Exception {
        // Ten players score 100 to 109 and LOW scores 5, so LOW is eleventh. The ten rows keep
        // rank 9 in row 8 and put LOW in the last row with rank 11.
        for (int i = 0; i < 10; ++i) {
            request(2, "", ("PLAYER" + i).getBytes());
            assertEquals(0, request(0, "PLAYER" + i, score(100 + i)));
        }
        request(2, "", "LOW".getBytes());
        request(0, "LOW", score(5));
        menu(16).join(10000L);
        GameScreen.ScoreEntry[] rows = GameMIDlet.gameScreen.highScores;
        assertEquals(10, rows.length);
        assertEquals(9, rows[8].rank);
        assertEquals("LOW", rows[9].name);
        assertEquals(11, rows[9].rank);
    }
}
