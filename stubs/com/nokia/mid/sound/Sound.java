/*
 * Stand-in for the phone's tone player (the phone's sound API, served by no registry).
 * A device: it plays nothing here and always stands stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    /**
     * This is always stopped here, even right after play; on the phone the state follows playback.
     */
    public int getState() {
        return SOUND_STOPPED;
    }

    public void play(int loop) {
    }
}
