package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.bubbles.GameMIDlet;

// The record store, and one request to the score service (run on its own thread while a dialog waits).
public final class RecordStorage implements Runnable {

    public static boolean available, highScoresOffered, moreGamesOffered;
    // the more-games payload: 3 digits, then hex
    public static String payload;
    private static MIDlet midlet;

    // the reply's code; -1 when the service could not be reached
    public int resultCode = -1;
    // the reply after its code
    public InputStream input;
    public ByteArrayOutputStream output;
    public HttpConnection connection;
    private final int type;

    public RecordStorage(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    public static void init(MIDlet owner) {
        midlet = owner;
        try {
            // Opened with create and closed at once only to learn whether the record store works;
            // when it fails, save() writes nothing.
            RecordStore.openRecordStore("HiScoresData", true).closeRecordStore();
            available = true;
        } catch (Exception e) {
            available = false;
        }

        payload = owner.getAppProperty("zedpayload");
        // Each offer depends only on the JAD holding the property; the more-games one also needs
        // the payload.
        highScoresOffered = buildUrl(0) != null;
        moreGamesOffered = buildUrl(1) != null && payload != null;
    }

    // Replaces the store's single record, creating the store when missing.
    public static void save(String store, ByteArrayOutputStream data) {
        if (!available) {
            return;
        }

        byte[] bytes = data.toByteArray();
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            re = rs.enumerateRecords(null, null, false);
            // Overwriting the first record keeps the store at a single record, the one loadSave
            // reads back.
            if (re.hasNextElement()) {
                rs.setRecord(re.nextRecordId(), bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The enumeration is released before the store closes, on failure too.
            if (re != null) {
                re.destroy();
            }
            close(rs);
        }
    }

    // Closes a store that a read or write opened, also when it failed.
    public static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 0: the score service, 1: the more-games page; null when the JAD has none.
    public static String buildUrl(int which) {
        return midlet.getAppProperty(which == 0 ? "zedscores" : "zedgames");
    }

    // A string as DataOutputStream.writeUTF writes it.
    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    public final void run() {
        try {
            this.connection = (HttpConnection) Connector.open(buildUrl(0));
            this.connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = this.connection.openDataOutputStream();
            // Body: the request type as one byte, the player name in writeUTF form, then the
            // caller's bytes as they stand.
            out.writeByte(this.type);
            out.writeUTF(GameMIDlet.playerName.toString());
            out.write(this.output.toByteArray());
            out.close();
            this.input = this.connection.openInputStream();
            // The reply's first byte is the code; an empty reply reads as -1, the same as an
            // unreachable service. The stream stays open just past the code for the caller.
            this.resultCode = this.input.read();
        } catch (Exception e) {
            this.resultCode = -1;
        }
    }
}
