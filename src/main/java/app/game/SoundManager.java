/*
 * Keeps a fixed table of up to 12 preloaded sounds and plays one at a time. loadSound fills the
 * next slot with one of two kinds of sound: a realized media Player for WAV, AMR and MIDI data, or
 * a tone Sound for OTT data. It records the kind in soundTypes. play stops the current sound
 * before starting the requested slot, and getPlayingSlot lets a higher slot index block lower ones
 * unless the call is forced. The shared tables are static but are allocated by the private
 * constructor, so getInstance must run before the first loadSound.
 */
package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    private boolean enabled = true;
    /**
     * Percentage from 0 to 100, passed unchanged to a VolumeControl and scaled to the 0 to 255
     * gain for tone sounds.
     */
    public static int volume = 100;

    private static SoundManager instance;

    /**
     * Slot capacity, then the two kind tags kept in soundTypes; an unfilled slot keeps the default
     * 0, which matches neither kind.
     */
    public static final int SND_COUNT = 12, SND_OTT = 1, SND_JAR = 2;

    private static Player[] players;
    private static Sound[] sounds;
    private static int[] soundTypes;
    private static int loadedCount;
    private static int playingSlot = -1;

    private SoundManager() {
        players = new Player[SND_COUNT];
        sounds = new Sound[SND_COUNT];
        soundTypes = new int[SND_COUNT];
        // Starts at -1 because loadSound increments before storing, so the first load lands in
        // slot 0.
        loadedCount = -1;
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final void play(int pSound, boolean repeat, boolean forcePlay) {
        if (pSound >= SND_COUNT || pSound == -1 || !enabled) {
            return;
        }

        if (!forcePlay) {
            // Slot indexes double as priorities: with slot 5 playing, a request for slot 3 is
            // dropped, while a request for 5 or higher restarts it or replaces it.
            if (getPlayingSlot() > pSound) {
                // a higher priority sound is playing
                return;
            }
        }

        stopSlot(playingSlot);

        switch (soundTypes[pSound]) {
            case SoundManager.SND_JAR:
                VolumeControl vlc;
                boolean started = false;
                if ((vlc = (VolumeControl) players[pSound].getControl("VolumeControl")) != null) {
                    vlc.setLevel(volume);
                }

                // a loop count of -1 repeats forever
                players[pSound].setLoopCount(repeat ? -1 : 1);

                // Start is tried at most five times; if every attempt throws, playingSlot stays -1
                // from the stop above.
                for (int i = 0; !started && i < 5; i++) {
                    try {
                        // This starts a player.
                        players[pSound].start();
                        playingSlot = pSound;
                        started = true;
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }

                break;

            case SoundManager.SND_OTT:
                // This starts a sound; a loop count of 0 repeats forever.
                playingSlot = pSound;
                // Example: volume 60 gives 60 * 255 / 100 = 153.
                sounds[pSound].setGain(volume * 255 / 100);
                sounds[pSound].play(repeat ? 0 : 1);
                break;
        }
    }

    private static void stopSlot(int slot) {
        if (slot >= SND_COUNT || slot == -1) {
            return;
        }

        switch (soundTypes[slot]) {
            case SoundManager.SND_JAR:
                boolean stopped = false;
                // stopped is set before the rewind, so an exception from setMediaTime is printed
                // but does not repeat the stop; the rewind makes the next start play from the
                // beginning.
                while (!stopped) {
                    try {
                        players[slot].stop();
                        stopped = true;
                        players[slot].setMediaTime(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case SoundManager.SND_OTT:
                sounds[slot].stop();
                break;
        }
        playingSlot = -1;
    }

    public static int loadSound(String resource) {
        // Each call takes the next slot index up front, so a call that returns -1 still uses up a
        // slot.
        loadedCount++;

        if (resource == null) {
            return -1;
        }

        if (loadedCount >= SND_COUNT) {
            return -1;
        }

        // The resource name must contain a dot; the extension, dot included and lowercased, picks
        // the loader.
        String extension = resource.substring(resource.lastIndexOf('.')).toLowerCase();

        if (extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid")) {
            byte[] data = ResourceLoader.getInstance().readResource(resource);

            if (data != null) {
                try {
                    // load sampled sounds and MIDI

                    // first acquire pure byte array representation
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    String mediaType;

                    if (extension.equals(".mid")) {
                        mediaType = "audio/midi";
                    } else {
                        // Example: ".amr" becomes "audio/amr".
                        mediaType = "audio/" + extension.substring(1);
                    }

                    // create and configure the player
                    Player p = Manager.createPlayer(bais, mediaType);
                    p.realize();
                    players[loadedCount] = p;

                    soundTypes[loadedCount] = SND_JAR;

                    return loadedCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return -1;
        }

        if (extension.equals(".ott")) {
            byte[] data = ResourceLoader.getInstance().readResource(resource);
            if (data == null) {
                return -1;
            }
            Sound s = new Sound(data, Sound.FORMAT_TONE);
            sounds[loadedCount] = s;
            soundTypes[loadedCount] = SND_OTT;
            return loadedCount;
        }

        return -1;
    }

    public static int getPlayingSlot() {
        // The slot is cleared lazily: once its player or sound has finished on its own, the next
        // query resets it to -1, which lets lower slots play again.
        if (playingSlot != -1) {
            switch (soundTypes[playingSlot]) {
                case SoundManager.SND_JAR:
                    if (players[playingSlot].getState() != Player.STARTED) {
                        playingSlot = -1;
                    }
                    break;

                case SoundManager.SND_OTT:
                    if (sounds[playingSlot].getState() != Sound.SOUND_PLAYING) {
                        playingSlot = -1;
                    }
                    break;
            }
        }
        return playingSlot;
    }

    public final void stopAll() {
        // Covers slots 0 through loadedCount; with nothing loaded the loop is empty, and indexes
        // past the table are skipped by stopSlot.
        for (int i = 0; i <= loadedCount; i++) {
            stopSlot(i);
        }
    }
}
