/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player (a device), which no registry serves: it keeps the
 * state that SoundManager asks for and makes no sound.
 */
package com.nokia.mid.sound;

public final class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
    }

    public final void setGain(int gain) {
    }

    public final void play(int loop) {
        this.state = SOUND_PLAYING;
    }

    public final void stop() {
        this.state = SOUND_STOPPED;
    }

    public final int getState() {
        return this.state;
    }
}
